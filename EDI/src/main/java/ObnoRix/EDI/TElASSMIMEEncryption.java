/*
 * Adds and removes the S/MIME enveloped-data layer of an AS message. On the sending side,
 * assembleHeader writes the application/pkcs7-mime headers and encrypt runs the PKCS#7 message
 * encryptor through a base64 or binary encoding stream. On the receiving side, disassembleHeader
 * reads those headers and sets FEnabled, the encryption scope bit and FEncoding. decrypt then uses
 * FEncoding to decide whether to base64-decode into a temporary stream before decrypting. Progress
 * events from the codec and processor steps pass through internalProgressHandler, so the cancel
 * answer from doProgressCancel reaches the running operation.
 */
package ObnoRix.EDI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBMessages;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElMessageEncryptor;
import ObnoRix.Base.TElMessageProcessor;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertIDsEvent;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElBinaryStream;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMimeEncodingStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElASSMIMEEncryption extends TElASEncryption {
    /**
     * Algorithm identifier handed to the encryptor. setAlgorithm and validateSettings accept only
     * values from 28673 up to but not including 28706. decrypt overwrites it directly with the
     * algorithm the decryptor reports.
     */
    protected int FAlgorithm;
    /**
     * Key-alignment flag handed to the encryptor. It is refreshed from the decryptor after a
     * decryption that was not cancelled.
     */
    protected boolean FAlignEncryptedKey;
    /**
     * Key length in bits; valid values are 32 to 256 and a multiple of 8. For example, 192 passes,
     * while 100 fails because 100 % 8 = 4.
     */
    protected int FBitsInKey;
    /**
     * Certificate storage given to both the encryptor and the decryptor. validateSettings rejects
     * it when it is null or holds zero certificates.
     */
    protected TElCustomCertStorage FCertStorage;
    /**
     * Wrapper around the live decryptor, set only inside decrypt and freed before decrypt returns.
     * internalCertIDsHandler reads it, so cert-ID events depend on it being set.
     */
    protected TElASSMIMEMessageDecryptor FDecryptor;
    /**
     * Passed unchanged to the encryptor's undefined-size option before each encryption.
     */
    protected boolean FUseUndefSize;

    /**
     * Assembles the S/MIME message header.
     *
     * @param Header A destination header.
     * @param Scopes An input parameter. A set of header scopes to set.
     */
    @Override
    protected void assembleHeader(TElMessageHeader Header, short Scopes) {
        String S = "";
        TElMessageHeaderField Field = null;
        // Headers are written only for the message scope; any other scope bits leave Header
        // untouched.
        if ((Scopes & SBASCommon.hsMessage) != 0) {
            Field = Header.addField("Content-Type", "application/pkcs7-mime", false);
            Field.addParam("smime-type", "enveloped-data");
            Field.addParam("name", "smime.p7m");
            // Every encoding other than binary is announced as base64, matching encrypt, which
            // picks TElBase64Stream for every non-binary setting.
            if (FEncoding != TSBASDataTransferEncoding.dteBinary) {
                S = "base64";
            } else {
                S = "binary";
            }
            Header.addField("Content-Transfer-Encoding", S, false);
            Field = Header.addField("Content-Disposition", "attachment", false);
            Field.addParam("filename", "smime.p7m");
            Field = null;
            {
                // releaseString takes its argument through a one-element array, acting as a
                // by-reference parameter. The same pattern wraps the freeAndNil and temp-stream
                // calls throughout this class.
                String[] argS = new String[1];
                argS[0] = S;
                SBUtils.releaseString(argS);
                S = argS[0];
            }
        }
    }

    /**
     * The main decryption routine.
     *
     * @param Source Encrypted data
     * @param Size   Data size
     * @param Dest   Destination stream
     */
    @Override
    protected void decrypt(TElStream Source, long Size, TElStream Dest) {
        TSBBoolean FreeTemp = new TSBBoolean();
        TElBase64Stream Decoder = null;
        TElMessageDecryptor Decryptor = null;
        int Res = 0;
        TElStream TempStream = null;
        TempStream = null;
        // FreeTemp starts false and is passed to requestTempStream. The same flag is handed to
        // every releaseTempStream call below, so all releases see the value the owner set.
        TSBBoolean.assign(false).fpcDeepCopy(FreeTemp);
        // A base64 body is decoded in full into a temporary stream from the owning message first.
        // Source and Size are then redirected to that stream, so the decryptor always reads
        // decoded bytes.
        if (FEncoding == TSBASDataTransferEncoding.dteBase64) {
            if ((FOwner != null) && FOwner instanceof TElASMessage) {
                ((TElASMessage) FOwner).doStepStart(TSBASMessageProcessingStep.mpsDecodingEncrypted, true);
                {
                    TElStream[] argTempStream = new TElStream[1];
                    ((TElASMessage) FOwner).requestTempStream(argTempStream, FreeTemp);
                    TempStream = argTempStream[0];
                }
            }
            try {
                // Size bounds how many bytes of Source the decoder consumes.
                Decoder = new TElBase64Stream(Source, (int) Size, 0);
                try {
                    SBASUtils.copyStream(Decoder, TempStream
                            , 0, Size, false, new TSBProgressEvent(this, "internalProgressHandler", new Class[] { TObject.class, long.class, long.class, TSBBoolean.class}));
                    // On cancel, the temp stream is released here before returning. This return
                    // leaves before the try block whose finally releases the stream during
                    // decryption.
                    if (!FCancelled) {
                        Decoder.flush();
                    } else {
                        if (FOwner instanceof TElASMessage) {
                            TElStream[] argTempStream = new TElStream[1];
                            argTempStream[0] = TempStream;
                            ((TElASMessage) FOwner).releaseTempStream(argTempStream, TSBBoolean.assign(FreeTemp));
                            TempStream = argTempStream[0];
                        }
                        return;
                    }
                } finally {
                    {
                        Object[] argo = new Object[1];
                        argo[0] = Decoder;
                        SBUtils.freeAndNil(argo);
                        Decoder = (TElBase64Stream) argo[0];
                    }
                }
                // The stream is rewound so the decryptor reads from the start. Size becomes the
                // decoded length; for example, 4000 base64 characters with no line breaks decode
                // to 3000 bytes.
                TempStream.setPosition(0);
                Source = TempStream;
                Size = TempStream.getLength();
            } catch (Throwable e) {
                {
                    TElStream[] argTempStream = new TElStream[1];
                    argTempStream[0] = TempStream;
                    ((TElASMessage) FOwner).releaseTempStream(argTempStream, TSBBoolean.assign(FreeTemp));
                    TempStream = argTempStream[0];
                }
                throw e;
            }
        }
        try {
            if ((FOwner != null) && FOwner instanceof TElASMessage) {
                ((TElASMessage) FOwner).doStepStart(TSBASMessageProcessingStep.mpsDecrypting, true);
            }
            // The decryptor is created per call with no owner and freed in the matching finally.
            // FDecryptor wraps it meanwhile so the doDecrypting, doDecrypt and cert-ID hooks can
            // reach it.
            Decryptor = new TElMessageDecryptor(null);
            try {
                Decryptor.setCertStorage(FCertStorage);
                // Cert-ID requests from the decryptor are forwarded to doDecryptIDs through
                // internalCertIDsHandler.
                Decryptor.setOnCertIDs(new TSBCertIDsEvent(this, "internalCertIDsHandler", new Class[] { TObject.class, ArrayList.class }));
                ((TElMessageProcessor) Decryptor).setOnProgress(new TSBProgressEvent(this, "internalProgressHandler", new Class[] { TObject.class, long.class, long.class, TSBBoolean.class }));
                FDecryptor = new TElASSMIMEMessageDecryptor(Decryptor);
                try {
                    doDecrypting(FDecryptor);
                    // A nonzero Res is a decryptor error code. It is reported through doError with
                    // the code printed as hexadecimal padded to at least four digits.
                    Res = Decryptor.decrypt(Source, Dest, Size);
                    // A cancelled run returns without reporting errors or refreshing settings; the
                    // finally blocks still free both objects and release the temp stream.
                    if (!FCancelled) {
                        if (Res != 0) {
                            Object[] argo = new Object[1];
                            argo[0] = Res;
                            doError(SBASConstants.SB_AS_ERROR_DECRYPTION_FAILED, SBStrUtils.format("Message decryption failed with error code: 0x%.4x", argo), true, TSBASDispositionModifier.dmError);
                        }
                        // The settings the decryptor found are copied into the fields, so the
                        // getters describe the message just decrypted.
                        FAlgorithm = Decryptor.getAlgorithm();
                        FAlignEncryptedKey = ((TElMessageProcessor) Decryptor).getAlignEncryptedKey();
                        FBitsInKey = Decryptor.getBitsInKey();
                        doDecrypt(FDecryptor);
                    } else {
                        return;
                    }
                } finally {
                    {
                        // The wrapper is freed before the decryptor it wraps, so the wrapper never
                        // outlives the object it refers to.
                        Object[] argo = new Object[1];
                        argo[0] = FDecryptor;
                        SBUtils.freeAndNil(argo);
                        FDecryptor = (TElASSMIMEMessageDecryptor) argo[0];
                    }
                }
            } finally {
                Object[] argo = new Object[1];
                argo[0] = Decryptor;
                SBUtils.freeAndNil(argo);
                Decryptor = (TElMessageDecryptor) argo[0];
            }
        } finally {
            // The temp stream is released on every exit from decryption. TempStream is still null
            // here when no base64 step ran.
            if ((FOwner != null) && FOwner instanceof TElASMessage) {
                TElStream[] argTempStream = new TElStream[1];
                argTempStream[0] = TempStream;
                ((TElASMessage) FOwner).releaseTempStream(argTempStream, TSBBoolean.assign(FreeTemp));
                TempStream = argTempStream[0];
            }
        }
    }

    /**
     * Disassembles the S/MIME message header.
     * <b>Note</b> The Enabled property should be set during this call.
     *
     * @param Header A source header.
     * @param Scopes A set of header scopes; the encryption scope is added when the message is encrypted.
     */
    @Override
    protected void disassembleHeader(TElMessageHeader Header, short[] Scopes) {
        String S1 = "";
        TElMessageHeaderField Field = null;
        int I = 0;
        // Only the message scope is examined; other scopes return with nothing changed.
        if ((Scopes[0] & SBASCommon.hsMessage) != 0) {
            try {
                // FEnabled is cleared first, so each early return leaves the encryption layer
                // disabled. That covers a non-PKCS#7 content type and a different smime-type.
                FEnabled = false;
                Field = Header.getField("Content-Type", 0);
                // Both application/pkcs7-mime and application/x-pkcs7-mime are accepted, compared
                // case-insensitively.
                if ((Field != null) && (SBStrUtils.stringEquals(Field.getValue(), "application/pkcs7-mime", true)
                        || SBStrUtils.stringEquals(Field.getValue(), "application/x-pkcs7-mime", true))) {
                    I = Field.getParamIndexByName("smime-type");
                    if (I < 0) {
                        doError(SBASConstants.SB_AS_ERROR_NO_SMIME_TYPE, "No SMIME type specified", true, TSBASDispositionModifier.dmError);
                    }
                    S1 = Field.getParamValue(I);
                    // Only enveloped-data enables this layer. For example, smime-type=signed-data
                    // returns with FEnabled false and no encryption scope bit.
                    if (!SBStrUtils.stringEquals(S1, "enveloped-data", true)) {
                        return;
                    } else {
                        FEnabled = true;
                    }
                    // The encryption scope bit is written back through the array, so the caller
                    // sees it.
                    Scopes[0] = (short) (Scopes[0] | SBASCommon.hsEncryption);
                } else {
                    return;
                }
                // binary and base64 set FEncoding; any other value is reported as an error. A
                // missing header falls back to binary with only a warning.
                Field = Header.getField("Content-Transfer-Encoding", 0);
                if (Field != null) {
                    S1 = Field.getValue();
                    if (!SBStrUtils.sameText(S1, "binary")) {
                        if (!SBStrUtils.sameText(S1, "base64")) {
                            {
                                Object[] argo = new Object[1];
                                argo[0] = S1;
                                doError(SBASConstants.SB_AS_ERROR_INVALID_ENCRYPTION_TRANSFER_ENCODING, SBStrUtils.format("'%s' is invalid or not supported transfer encoding for encrypted data", argo), true, TSBASDispositionModifier.dmError);
                            }
                        } else {
                            FEncoding = TSBASDataTransferEncoding.dteBase64;
                        }
                    } else {
                        FEncoding = TSBASDataTransferEncoding.dteBinary;
                    }
                } else {
                    FEncoding = TSBASDataTransferEncoding.dteBinary;
                    doError(SBASConstants.SB_AS_ERROR_NO_ENCRYPTION_TRANSFER_ENCODING, "No transfer encoding specified for encrypted message", false, TSBASDispositionModifier.dmWarning);
                }
                Field = Header.getField("Content-Disposition", 0);
                if (Field != null) {
                    S1 = Field.getValue();
                    // Only inline and attachment are accepted as dispositions; a missing header is
                    // only a warning.
                    if (!SBStrUtils.sameText(S1, "inline") && !SBStrUtils.sameText(S1, "attachment")) {
                        {
                            Object[] argo = new Object[1];
                            argo[0] = S1;
                            doError(SBASConstants.SB_AS_ERROR_INVALID_ENCRYPTION_DISPOSITION, SBStrUtils.format("'%s' is invalid or not supported disposition for encrypted data", argo), true, TSBASDispositionModifier.dmError);
                        }
                    }
                } else {
                    doError(SBASConstants.SB_AS_ERROR_NO_ENCRYPTION_DISPOSITION, "No disposition specified for encrypted message", false, TSBASDispositionModifier.dmWarning);
                }
            } finally {
                {
                    // This finally runs on every path, including the early returns above.
                    String[] argS = new String[1];
                    argS[0] = S1;
                    SBUtils.releaseString(argS);
                    S1 = argS[0];
                }
                Field = null;
            }
        }
    }

    /**
     * The main encryption routine.
     *
     * @param Source Source stream
     * @param Dest   Destination stream
     */
    @Override
    protected void encrypt(TElStream Source, TElStream Dest) {
        TElMimeEncodingStream Encoder = null;
        TElMessageEncryptor Encryptor = null;
        TElASMessageEncryptor Proxy = null;
        int Res = 0;
        // FCancelled is reset, so a cancel from an earlier run cannot skip this one.
        FCancelled = false;
        // The encryptor writes into Encoder, which wraps Dest, so the output encoding matches the
        // Content-Transfer-Encoding that assembleHeader announces.
        if (FEncoding != TSBASDataTransferEncoding.dteBinary) {
            Encoder = new TElBase64Stream(Dest, -1, 0);
        } else {
            Encoder = new TElBinaryStream(Dest, -1, 0);
        }
        try {
            Encryptor = new TElMessageEncryptor(null);
            try {
                ((TElMessageProcessor) Encryptor).setOnProgress(new TSBProgressEvent(this, "internalProgressHandler", new Class[] { TObject.class, long.class, long.class, TSBBoolean.class }));
                Encryptor.setCertStorage(FCertStorage);
                Encryptor.setAlgorithm(FAlgorithm);
                ((TElMessageProcessor) Encryptor).setAlignEncryptedKey(FAlignEncryptedKey);
                Encryptor.setBitsInKey(FBitsInKey);
                Encryptor.setUseUndefSize(FUseUndefSize);
                // The proxy exposes the encryptor to the doEncrypting and doEncrypt hooks. It is
                // freed right after encryption, before Res is checked.
                Proxy = new TElASSMIMEMessageEncryptor(Encryptor);
                try {
                    doEncrypting(Proxy);
                    Res = Encryptor.encrypt(Source, Encoder, 0);
                    doEncrypt(Proxy);
                } finally {
                    Object[] argo = new Object[1];
                    argo[0] = Proxy;
                    SBUtils.freeAndNil(argo);
                    Proxy = (TElASMessageEncryptor) argo[0];
                }
                // When cancelled, neither an error is raised nor the encoder flushed; the finally
                // blocks still free everything.
                if (!FCancelled) {
                    if (Res != 0) {
                        // raisePKCS7Error throws for every code, so flush runs only when Res is 0.
                        raisePKCS7Error(Res);
                    }
                    // Pushes out any output the encoder still buffers before it is freed.
                    Encoder.flush();
                }
            } finally {
                Object[] argo = new Object[1];
                argo[0] = Encryptor;
                SBUtils.freeAndNil(argo);
                Encryptor = (TElMessageEncryptor) argo[0];
            }
        } finally {
            Object[] argo = new Object[1];
            argo[0] = Encoder;
            SBUtils.freeAndNil(argo);
            Encoder = (TElMimeEncodingStream) argo[0];
        }
    }

    /**
     * Sender and CertIDs are ignored; the current FDecryptor wrapper is passed to doDecryptIDs
     * instead.
     */
    protected final void internalCertIDsHandler(TObject Sender, ArrayList CertIDs) {
        doDecryptIDs(FDecryptor);
    }

    /**
     * Used to implement cancellation
     */
    protected final void internalProgressHandler(TObject Sender, long Total, long Current, TSBBoolean Cancel) {
        // The answer from doProgressCancel is copied into the caller's Cancel holder, which is how
        // a stream or processor learns to stop.
        doProgressCancel(Total, Current).fpcDeepCopy(Cancel);
    }

    /**
     * Maps a PKCS#7 encryptor result code to the matching exception.
     */
    protected final void raisePKCS7Error(int Code) {
        // Every branch throws, so callers never continue past this call. Missing certificate and
        // missing recipients share one message.
        switch (Code) {
            case SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE:
            case SBMessages.SB_MESSAGE_ERROR_NO_RECIPIENTS:
                throw new EElASSMIMEEncryptionError("No certificates for encryption specified", SBASConstants.SB_AS_ERROR_NO_ENCRYPTING_CERTIFICATES);
            case SBMessages.SB_MESSAGE_ERROR_UNSUPPORTED_ALGORITHM:
                throw new EElASSMIMEEncryptionError(SBASConstants.SB_AS_ERROR_INVALID_ENCRYPTION_ALGORITHM, "Invalid encryption algorithm: %d (0x%0:.4x)"
                    , FAlgorithm);
            case SBMessages.SB_MESSAGE_ERROR_INVALID_KEY_LENGTH:
                throw new EElASSMIMEEncryptionError(SBASConstants.SB_AS_ERROR_INVALID_BITS_NUMBER, "Invalid key length: %d. Value must be between 32 and 256 and should be multiple of 8"
                    , FBitsInKey);
            default:
                throw new EElASSMIMESignatureError("Internal error", SBASConstants.SB_AS_ERROR_INTERNAL);
        }
    }

    /**
     * Re-checks the same rules the setters enforce, because decrypt can store FAlgorithm and
     * FBitsInKey without going through the setters.
     */
    @Override
    protected void validateSettings(TElStream Data) {
        super.validateSettings(Data);
        if (FCertStorage != null) {
            if (FCertStorage.getCount() == 0) {
                throw new EElASSMIMEEncryptionError("No certificates for encryption specified", SBASConstants.SB_AS_ERROR_NO_ENCRYPTING_CERTIFICATES);
            }
        } else {
            throw new EElASSMIMEEncryptionError("No certificates for encryption specified", SBASConstants.SB_AS_ERROR_NO_ENCRYPTING_CERTIFICATES);
        }
        if ((FAlgorithm < 28673) || (FAlgorithm >= 28706)) {
            throw new EElASSMIMEEncryptionError(SBASConstants.SB_AS_ERROR_INVALID_ENCRYPTION_ALGORITHM, "Invalid encryption algorithm: %d (0x%0:.4x)"
                , FAlgorithm);
        }
        // For example, 40 passes, while 36 (not a multiple of 8) and 264 (above 256) both throw.
        if ((((FBitsInKey >= 32) && (FBitsInKey <= 256)) && ((FBitsInKey % 8) == 0))) {
        } else {
            throw new EElASSMIMEEncryptionError(SBASConstants.SB_AS_ERROR_INVALID_BITS_NUMBER, "Invalid key length: %d. Value must be between 32 and 256 and should be multiple of 8"
                , FBitsInKey);
        }
    }

    protected void setAlgorithm(int Value) {
        // Setting the current value is a no-op and is not validated.
        if (FAlgorithm != Value) {
            if ((Value < 28673) || (Value >= 28706)) {
                throw new EElASSMIMEEncryptionError(SBASConstants.SB_AS_ERROR_INVALID_ENCRYPTION_ALGORITHM, "Invalid encryption algorithm: %d (0x%0:.4x)"
                    , Value);
            }
            FAlgorithm = Value;
        }
    }

    protected void setBitsInKey(int Value) {
        if (FBitsInKey != Value) {
            if ((((Value >= 32) && (Value <= 256)) && ((Value % 8) == 0))) {
                FBitsInKey = Value;
            } else {
                throw new EElASSMIMEEncryptionError(SBASConstants.SB_AS_ERROR_INVALID_BITS_NUMBER, "Invalid key length: %d. Value must be between 32 and 256 and should be multiple of 8"
                    , Value);
            }
        }
    }

    /**
     * The storage is stored by reference; Destroy drops the reference through this setter.
     */
    protected void setCertStorage(TElCustomCertStorage Value) {
        if (FCertStorage != Value) {
            FCertStorage = Value;
        }
    }

    protected int getAlgorithm() {
        int result = 0;
        result = FAlgorithm;
        return result;
    }

    protected boolean getAlignEncryptedKey() {
        boolean result = false;
        result = FAlignEncryptedKey;
        return result;
    }

    protected void setAlignEncryptedKey(boolean value) {
        FAlignEncryptedKey = value;
    }

    protected int getBitsInKey() {
        int result = 0;
        result = FBitsInKey;
        return result;
    }

    protected TElCustomCertStorage getCertStorage() {
        TElCustomCertStorage result = null;
        result = FCertStorage;
        return result;
    }

    protected boolean getUseUndefSize() {
        boolean result = false;
        result = FUseUndefSize;
        return result;
    }

    protected void setUseUndefSize(boolean value) {
        FUseUndefSize = value;
    }

    /**
     * Defaults are algorithm 28675, which lies inside the accepted range, a 192-bit key, no
     * certificate storage and no undefined-size encoding.
     */
    public TElASSMIMEEncryption(TSBBaseObject AOwner) {
        super(AOwner);
        FAlgorithm = 28675;
        FAlignEncryptedKey = false;
        FBitsInKey = 192;
        FCertStorage = null;
        FDecryptor = null;
        FUseUndefSize = false;
    }

    @Override
    public void Destroy() {
        // Clears the storage reference and the decryptor wrapper before the base class is
        // destroyed.
        setCertStorage(null);
        FDecryptor = null;
        super.Destroy();
    }

    /**
     * Assigns one object to another.
     *
     * @param Source The source object to assign from.
     */
    @Override
    public void assign(TElASEncryption Source) {
        // Only the algorithm, key length and undefined-size flag are copied here; everything else
        // comes from super.assign.
        if (Source instanceof TElASSMIMEEncryption) {
            FAlgorithm = ((TElASSMIMEEncryption) Source).FAlgorithm;
            FBitsInKey = ((TElASSMIMEEncryption) Source).FBitsInKey;
            FUseUndefSize = ((TElASSMIMEEncryption) Source).FUseUndefSize;
        }
        super.assign(Source);
    }

    /**
     * Leaves every field at its Java default, so FAlgorithm and FBitsInKey are 0 and fail
     * validateSettings until they are set.
     */
    public TElASSMIMEEncryption() {
    }

    /**
     * Target that create looks up by name through reflection; it simply calls the owner
     * constructor.
     */
    public static TElASSMIMEEncryption create__fpcvirtualclassmethod__(Class c, TSBBaseObject AOwner) {
        TElASSMIMEEncryption result = null;
        result = new TElASSMIMEEncryption(AOwner);
        return result;
    }

    public static TElASSMIMEEncryption create(Class c, TSBBaseObject AOwner) {
        CreateProcVar procVar = new CreateProcVar();
        TElASSMIMEEncryption result = null;
        // The static creator is resolved by name through CreateProcVar and then invoked with
        // AOwner.
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TSBBaseObject.class}).fpcDeepCopy(procVar);
        result = procVar.invoke(AOwner);
        return result;
    }

    /**
     * Typed wrapper over a reflective method reference. invoke packs AOwner into a one-element
     * argument array and casts the returned object.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
                super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth) {
                super(meth);
        }

        public CreateProcVar() {
                super();
        }

        public final TElASSMIMEEncryption invoke(TSBBaseObject AOwner) {
            TElASSMIMEEncryption result = null;
            {
                Object[] argo = new Object[1];
                argo[0] = AOwner;
                result = (TElASSMIMEEncryption) invokeObjectFunc(argo);
            }
            return result;
        }
    }
}
