/*
 * Decodes and encodes S/MIME message parts, adding optional CAdES signature handling on top of the
 * base S/MIME handler. When parsing, onParse calls decoderDecode, which first clears earlier
 * decode results. A clear-signed multipart then goes to checkSignClearFormat, while PKCS data is
 * either checked as embedded SignedData through checkSignEmbedded or decrypted through
 * loadMessagePartBody and decryptPart. These paths meet in checkSignature and processRecursive;
 * processRecursive parses the recovered content as a new part and decodes nested CAdES handlers
 * against one shared root handler. The static helpers pass arguments and temporary streams through
 * a single TSBSMIMECAdESDecoderDecodeVars record, while sign builds CMS or CAdES signatures for
 * encoding.
 */
package ObnoRix.SMIMECAdES;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBMessages;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElMessageProcessor;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBInteger;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElCustomMIMEStream;
import ObnoRix.MIME.TElCustomMemoryMIMEStream;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMessagePartHandler;
import ObnoRix.MIME.TElMimeEncodingStream;
import ObnoRix.MIME.TElOnParseState;
import ObnoRix.PKI.TElCAdESSignatureProcessor;
import ObnoRix.PKI.TElCMSMessage;
import ObnoRix.PKI.TElCMSSignature;
import ObnoRix.PKI.TElSignedCMSMessage;
import ObnoRix.PKI.TSBCAdESCertValidatorFinishedEvent;
import ObnoRix.PKI.TSBCAdESSignatureValidity;
import ObnoRix.SMIME.ElSMimeException;
import ObnoRix.SMIME.SBSMIMECore;
import ObnoRix.SMIME.TElMessagePartHandlerSMime;
import ObnoRix.SMIME.TElSMimeBoolState;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElMessagePartHandlerSMimeCAdES extends TElMessagePartHandlerSMime
{
    
    /**
     * Holds the result of the last CAdES validation and is read through getCAdESValidity. It is
     * assigned only when UseCAdES is on and cadesProc.validate returns without throwing.
     */
    protected TSBCAdESSignatureValidity FCAdESValidity;
    
    /**
     * Holds the CAdES-path error code: the missing-revocation-info code, -1 for an exception that
     * is not EObnoRixError, or that error's own code. checkSignature only ever assigns it in those
     * cases, so it keeps its earlier value otherwise.
     */
    protected int FCAdESErrorCode;
    
    /**
     * Reason code stored by handleCertValidatorFinished, read through getCAdESReason. It is
     * overwritten on each callback, so it reflects the last certificate the validator reported.
     */
    protected int FCAdESReason;
    
    
    /**
     * Certificate validity stored by the same validator callback as FCAdESReason and read through
     * getCAdESCertValidity.
     */
    protected TSBCertificateValidity FCAdESCertValidity;
    
    /**
     * Switches both sign and checkSignature between plain CMS processing and CAdES processing. The
     * one-argument constructor sets it to false, and processRecursive copies it into every nested
     * CAdES handler.
     */
    protected boolean FUseCAdES;
    
    /**
     * Event holder fired by doSign. When no method is bound, sign sets the signing time and signs
     * by itself. Both constructors create the holder so that setOnSign always has an object to
     * deep-copy into.
     */
    protected ObnoRix.SMIMECAdES.TSBSMimeCAdESSign FOnSign;
    
    /**
     * Event holder fired by doBeforeValidateSign before a CAdES check. processRecursive copies it
     * into nested handlers so that inner signatures get the same setup.
     */
    protected ObnoRix.SMIMECAdES.TSBSMimeCAdESValidate FOnValidate;
    
    
    /**
     * Checks the first signature of the CMS SignedData in DataStream and writes the outcome into
     * the inherited decoder fields. An empty ContentStream means the content is embedded: it is
     * copied out of the SignedData into ContentStream so the caller can parse it next. A non-empty
     * ContentStream is treated as detached content. The sign state starts as smbsFalse and becomes
     * smbsTrue only when the chosen check succeeds.
     */
    protected final void checkSignature(TElMemoryStream DataStream, TElMemoryStream ContentStream)
    {
        byte[] buffer = new byte[0];
        TElCAdESSignatureProcessor cadesProc = null;
        TElCMSSignature sigObj = null;
        TElSignedCMSMessage sigMsg = null;
        // Starts out pessimistic, so an exception from open or from validate leaves the part
        // marked as not correctly signed.
        super.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsFalse;
        sigMsg = (TElSignedCMSMessage)new TElSignedCMSMessage();
        try
        {
            ((TElStream)(DataStream)).setPosition((long)((long)(0)));
            ((TElStream)(ContentStream)).setPosition((long)((long)(0)));
            /* If there is no detached content - data itself will be taken from DataStream */
            if (SBStreams.streamSize(ContentStream) <= (long)(0))
            {
                ((TElCMSMessage)(sigMsg)).open((TElStream)(DataStream), (TElStream)(null), (long)(0), (long)(0));
                /* Copy the embedded content into ContentStream */
                if (((TElCMSMessage)(sigMsg)).getContent().getSize() > (long)(0))
                {
                    // The stream length is set before its buffer is fetched, so the returned array
                    // can hold the whole read. For example, 1200 bytes of embedded content give
                    // ContentStream a length of 1200, and then exactly 1200 bytes are read into it
                    // from offset 0.
                    ContentStream.setLength((long)(((TElCMSMessage)(sigMsg)).getContent().getSize()));
                    buffer = ContentStream.getBuffer();
                    ((TElCMSMessage)(sigMsg)).getContent().read((byte[])(buffer), 0, (int)(((TElCMSMessage)(sigMsg)).getContent().getSize()), (long)(0));
                }
            } /* if stream size <= 0 */
            else
            {
                ((TElCMSMessage)(sigMsg)).open((TElStream)(DataStream), (TElStream)(ContentStream), (long)(0), (long)(0));
            } /* else */
            // Only signer index 0 is examined. Any further signer infos in the message have no
            // effect on the result.
            sigObj = sigMsg.getSignature(0);
            /* Plain CMS validation unless CAdES is enabled */
            if (!getUseCAdES())
            {
                // The part is marked correct only when validate returns a result whose ordinal is
                // 0. Every other result leaves smbsFalse in place.
                if (sigObj.validate().fpcOrdinal() == 0)
                {
                    super.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsTrue;
                }
            }
            else
            {
                // The processor wraps sigObj and is freed in the finally block below, whether
                // validation succeeds or throws.
                cadesProc = new TElCAdESSignatureProcessor(sigObj);
                try
                {
                    {
                        /* Initialize the CAdES signature processor */
                        Class[] cs = new Class[5];
                        // The five parameter types must match handleCertValidatorFinished exactly,
                        // because the event is bound by method name and argument types.
                        Class[] cs1 = cs;
                        cs1[0] = TObject.class;
                        cs1[1] = TElX509CertificateValidator.class;
                        cs1[2] = TElX509Certificate.class;
                        cs1[3] = TSBCertificateValidity.class;
                        cs1[4] = int.class;
                        // After this binding, every certificate validation the processor runs
                        // reports to handleCertValidatorFinished. That method stores the validity
                        // and reason in FCAdESCertValidity and FCAdESReason.
                        cadesProc.setOnCertValidatorFinished((TSBCAdESCertValidatorFinishedEvent)new TSBCAdESCertValidatorFinishedEvent(this, "handleCertValidatorFinished", cs));
                        /* Call custom handler if nesessary - user can set options of CAdES processor */
                        doBeforeValidateSign(cadesProc);
                        /* If for any reason revocation info was not provided, we provide error code for revocation check */
                        if (cadesProc.getPerformRevocationCheck() && ((TElCustomCRLStorage)(cadesProc.getCustomRevocationInfo().getCRLs())).getCount() == 0 && cadesProc.getCustomRevocationInfo().getOCSPResponseCount() == 0)
                        {
                            // This code is only a warning: validation still runs below. It is
                            // checked after doBeforeValidateSign, so any CRLs or OCSP responses
                            // the handler supplies are counted and prevent it. A later exception
                            // overwrites the code.
                            FCAdESErrorCode = SBSMIMECAdES.SB_SMIME_ERROR_NO_CADESREVOCATION_INFO;
                        }
                        /* Start validating the signature */
                        try
                        {
                            FCAdESValidity = cadesProc.validate();
                            // Any CAdES validity other than asvValid leaves the state at
                            // smbsFalse, even though FCAdESValidity records the exact outcome.
                            if (FCAdESValidity == TSBCAdESSignatureValidity.asvValid)
                            {
                                super.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsTrue;
                            }
                        }
                        catch (Exception exc)
                        {
                            // If defaultExceptionHandler returns true, the exception is rethrown.
                            // Otherwise the failure is turned into an error code: -1 for foreign
                            // exceptions, and the library's own code for EObnoRixError.
                            if (SBUtils.defaultExceptionHandler(exc))
                            {
                                // A rethrown exception passes through both finally blocks, so
                                // fDecoderSigned is not set at the end of the method.
                                throw exc;
                            }
                            else
                            {
                                if (!(exc instanceof EObnoRixError))
                                {
                                    FCAdESErrorCode = -1;
                                }
                                else
                                {
                                    FCAdESErrorCode = ((EObnoRixError)exc).getErrorCode();
                                }
                                // A swallowed exception always ends with an explicit false,
                                // whatever state the lines before it left.
                                super.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsFalse;
                            }
                        }
                    }
                }
                finally
                {
                    Object[] holder = new Object[1];
                    holder[0] = cadesProc;
                    // freeAndNil takes a one-element holder array, which stands in for a
                    // by-reference argument. The cleared slot is copied back, so the local
                    // variable is null after the release. The same pattern is used for every
                    // release in this file.
                    SBUtils.freeAndNil(holder);
                    cadesProc = (TElCAdESSignatureProcessor)holder[0];
                }
            } /* else CAdES */
        }
        finally
        {
            /* delete the SignedCMSMessage object */
            Object[] holder = new Object[1];
            holder[0] = sigMsg;
            SBUtils.freeAndNil(holder);
            sigMsg = (TElSignedCMSMessage)holder[0];
        }
        // Reached only when no exception escaped. It records that a signature was examined even if
        // the check failed.
        super.fDecoderSigned = true;
    }
    
    /**
     * Checks a clear-signed multipart. The first child part, header and body together, is copied
     * raw from the parent stream as the signed content, and the data of the last child part is the
     * signature. Both streams are freed in nested finally blocks, in reverse order of creation.
     */
    protected final void checkSignClearFormat(TElMessagePartHandlerSMimeCAdES RootHandler)
    {
        TElMessagePart messagePart = null;
        int contentSize = 0;
        TElMemoryStream ContentStream = null;
        TElMemoryStream DataStream = null;
        DataStream = new TElMemoryStream();
        try
        {
            ContentStream = new TElMemoryStream();
            try
            {
                /* Get the content */
                messagePart = this.fElMessagePart.getPart(0);
                // The signed content covers the child's header and body exactly as they appear in
                // the stream. For example, a 40-byte header and a 300-byte body give 340 bytes,
                // copied from the header's start position.
                contentSize = (messagePart.getBodyLen() + messagePart.getHeader().getBodyLen());
                // The stream is placed at the header start, and that same position is then passed
                // to copyStream as the source offset.
                this.fElMessagePart.getStream().setPosition((long)(messagePart.getHeader().getStreamPosBegin()));
                ContentStream = new TElMemoryStream();
                SBStreams.copyStream((TElStream)(this.fElMessagePart.getStream()), (TElStream)(ContentStream), (long)(this.fElMessagePart.getStream().getPosition()), (long)(contentSize), (boolean)true);
                /* Get the signature */
                messagePart = this.fElMessagePart.getPart((this.fElMessagePart.getPartsCount() - 1));
                // The signature comes from the last part, taken as its getData bytes rather than
                // raw stream bytes, and becomes the CMS input for checkSignature.
                SBStreams.streamWrite((TElStream)(DataStream), messagePart.getData());
                /* Validate the signature */
                checkSignature(DataStream, ContentStream);
            }
            finally
            {
                /* delete the content stream */
                Object[] holder = new Object[1];
                holder[0] = ContentStream;
                SBUtils.freeAndNil(holder);
                ContentStream = (TElMemoryStream)holder[0];
            }
        }
        finally
        {
            /* delete the signature stream */
            Object[] holder = new Object[1];
            holder[0] = DataStream;
            SBUtils.freeAndNil(holder);
            DataStream = (TElMemoryStream)holder[0];
        }
    }
    
    /**
     * Handles opaque signed data. The part's data is the whole SignedData; checkSignature both
     * checks it and extracts the embedded content into ContentStream, and processRecursive then
     * parses that content as a new MIME entity. Returns processRecursive's result, while the
     * signature outcome stays in the inherited fields.
     */
    protected final boolean checkSignEmbedded(TElMessagePartHandlerSMimeCAdES RootHandler, String HeaderCharSet, String BodyCharSet, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers, short AOptions)
    {
        boolean result = false;
        TElMemoryStream DataStream = null;
        TElMemoryStream ContentStream = null;
        DataStream = new TElMemoryStream();
        try
        {
            ContentStream = new TElMemoryStream();
            try
            {
                /* Get the message signature */
                SBStreams.streamWrite((TElStream)(DataStream), this.fElMessagePart.getData());
                /* Validate the signature and extract the content */
                checkSignature(DataStream, ContentStream);
                ((TElStream)(ContentStream)).setPosition((long)((long)(0)));
                // ContentStream was rewound just before this call, because checkSignature leaves
                // its position after the written content. Header parsing has to start at offset 0.
                result = processRecursive(RootHandler, (TElStream)(ContentStream), HeaderCharSet, BodyCharSet, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers);
            }
            finally
            {
                // Decides who owns the stream. If the decoded part now reads straight from
                // ContentStream, freeing the stream here would leave that part with a released
                // stream, so the part is told to dispose of it instead. In every other case the
                // stream is freed now.
                if (super.fDecoderDecodedPart == null || super.fDecoderDecodedPart.getStream() != ContentStream)
                {
                    /* delete the content stream */
                    Object[] holder = new Object[1];
                    holder[0] = ContentStream;
                    SBUtils.freeAndNil(holder);
                    ContentStream = (TElMemoryStream)holder[0];
                }
                else
                {
                    /* otherwise stream object is set as the DecodedPart, and will be deleted with it */
                    super.fDecoderDecodedPart.setDisposeStream(true);
                }
            }
        }
        finally
        {
            /* delete the signature stream  */
            Object[] holder = new Object[1];
            holder[0] = DataStream;
            SBUtils.freeAndNil(holder);
            DataStream = (TElMemoryStream)holder[0];
        }
        return result;
    }
    
    /**
     * Decodes one part and fills a shared vars record so the static helpers can read the call
     * arguments and exchange temporary streams. It first releases results from any earlier decode,
     * namely the decoded part, the decrypted stream and both certificate storages, and resets the
     * flags, so the fields always describe the latest call. A part that is neither clear-signed
     * nor PKCS data returns false without further work.
     */
    protected final boolean decoderDecode(String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers, TElMessagePartHandlerSMimeCAdES RootHandler)
    {
        TElCustomCertStorage[] storages = new TElCustomCertStorage[2];
        TSBSMIMECAdESDecoderDecodeVars vars = new TSBSMIMECAdESDecoderDecodeVars();
        boolean result = false;
        vars.bActivatePartHandlers = bActivatePartHandlers;
        vars.IgnoreBodyNativeCharset = IgnoreBodyNativeCharset;
        vars.IgnoreHeaderNativeCharset = IgnoreHeaderNativeCharset;
        vars.AOptions = AOptions;
        vars.BodyCharset = BodyCharset;
        vars.HeaderCharset = HeaderCharset;
        vars.RootHandler = RootHandler;
        vars.self = this;
        result = false;
        // The part is cached in vars because the static helpers reach it only through the record.
        vars.fElMessagePart = vars.self.fElMessagePart;
        {
            Object[] holder = new Object[1];
            // Results from a previous decode are released first, so that a second call on the same
            // handler cannot mix old parts or certificates into new results.
            holder[0] = vars.self.fDecoderDecodedPart;
            SBUtils.freeAndNil(holder);
            TElMessagePart part = (TElMessagePart)holder[0];
            vars.self.fDecoderDecodedPart = part;
        }
        {
            Object[] holder = new Object[1];
            holder[0] = vars.self.fDecryptedStream;
            SBUtils.freeAndNil(holder);
            TAnsiStringMIMEStream stream = (TAnsiStringMIMEStream)holder[0];
            vars.self.fDecryptedStream = stream;
        }
        {
            Object[] holder = new Object[1];
            holder[0] = vars.self.fDecoderSignCertStorage;
            SBUtils.freeAndNil(holder);
            TElCustomCertStorage storage = (TElCustomCertStorage)holder[0];
            vars.self.fDecoderSignCertStorage = storage;
        }
        {
            Object[] holder = new Object[1];
            holder[0] = vars.self.fDecoderCryptCertStorage;
            SBUtils.freeAndNil(holder);
            TElCustomCertStorage storage = (TElCustomCertStorage)holder[0];
            vars.self.fDecoderCryptCertStorage = storage;
        }
        vars.self.fDecoderSigned = false;
        vars.self.fDecoderCrypted = false;
        // smbsNull means no signature has been examined. This differs from smbsFalse, which
        // processRecursive treats as sticky when merging a child's state.
        vars.self.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsNull;
        // A clear-signed format is checked first and handled in the final else branch. Every other
        // path needs isApplicationPkcsData to be true.
        if (!vars.self.isSignedOnlyClearFormat(vars.fElMessagePart))
        {
            if (vars.self.isApplicationPkcsData(vars.fElMessagePart))
            {
                // Computed before any branch, but enforced only by checkIsCertStorages on the
                // decryption paths. Signed-only messages therefore decode without a certificate
                // storage.
                vars.bIsCertStorages = assignCertStorages(vars);
                // The three stream references start as null so the finally block can free them
                // uniformly, whatever loadMessagePartBody managed to create.
                vars.msgBody = null;
                vars.smBase64Encoder = null;
                vars.msgBody64 = null;
                try
                {
                    // false means this handler holds no body. The early return still runs the
                    // finally block, which frees the streams that are still null.
                    if (!loadMessagePartBody(vars))
                    {
                        return result;
                    }
                    // Signed-type PKCS data goes straight to signature handling in the else
                    // branch. For other PKCS data the second type check chooses between decrypting
                    // and trying the data as signed first.
                    if (!vars.self.isApplicationPkcsDataSMimeTypeSigned(vars.fElMessagePart))
                    {
                        if (!vars.self.isApplicationPkcsDataSMimeType(vars.fElMessagePart, ""))
                        {
                            // Decryption cannot start without a non-empty certificate storage;
                            // checkIsCertStorages throws ElSMimeException in that case.
                            checkIsCertStorages(vars);
                            result = decryptPart(vars, vars.fElMessagePart);
                        }
                        else
                        {
                            try
                            {
                                // The data is tried as SignedData first. If that throws and the
                                // library's default exception handler does not ask for a rethrow,
                                // the same bytes are decrypted instead, which then needs a
                                // certificate storage.
                                result = checkSignEmbedded(vars.RootHandler, vars.HeaderCharset, vars.BodyCharset, vars.IgnoreHeaderNativeCharset, vars.IgnoreBodyNativeCharset, vars.bActivatePartHandlers, vars.AOptions);
                            }
                            catch (Exception e)
                            {
                                if (SBUtils.defaultExceptionHandler(e))
                                {
                                    throw e;
                                }
                                else
                                {
                                    /* Decrypt the body */
                                    checkIsCertStorages(vars);
                                    result = decryptPart(vars, vars.fElMessagePart);
                                }
                            }
                        }
                    }
                    else
                    {
                        result = checkSignEmbedded(vars.RootHandler, vars.HeaderCharset, vars.BodyCharset, vars.IgnoreHeaderNativeCharset, vars.IgnoreBodyNativeCharset, vars.bActivatePartHandlers, vars.AOptions);
                    }
                    /* The root handler takes over the decoded part */
                    if (vars.self.fDecoderDecodedPart != null && vars.self == vars.RootHandler)
                    {
                        vars.self.fDecodedPart = vars.self.fDecoderDecodedPart;
                        vars.self.fDecoderDecodedPart = null;
                    }
                }
                finally
                {
                    // When the final decoded part reads from msgBody64, which holds the decrypted
                    // bytes, the part takes over disposing of it. Otherwise msgBody64 is freed
                    // here, even after a failure.
                    if (vars.self.fDecodedPart != null && vars.self.fDecodedPart.getStream() == vars.msgBody64)
                    {
                        vars.self.fDecodedPart.setDisposeStream(true);
                    }
                    else
                    {
                        /* delete the unused body 64 stream */
                        Object[] holder = new Object[1];
                        holder[0] = vars.msgBody64;
                        SBUtils.freeAndNil(holder);
                        vars.msgBody64 = (TAnsiStringMIMEStream)holder[0];
                    }
                    /* delete the unused convertion helpers */
                    Object[] holder = new Object[1];
                    // msgBody and the base64 decoder are only intermediates of
                    // loadMessagePartBody, so they are released on every exit.
                    holder[0] = vars.msgBody;
                    SBUtils.freeAndNil(holder);
                    vars.msgBody = (TAnsiStringMIMEStream)holder[0];
                    Object[] holder1 = new Object[1];
                    holder1[0] = vars.smBase64Encoder;
                    SBUtils.freeAndNil(holder1);
                    vars.smBase64Encoder = (TElBase64Stream)holder1[0];
                }
            } /* if isApplicationPkcsData(fElMessagePart) */
        } /* isSignedOnlyClearFormat(fElMessagePart) */
        else
        {
            // The part is marked as signed before the check, so a failed or throwing validation
            // still reports it as signed.
            vars.self.fDecoderSigned = true;
            vars.self.checkSignClearFormat(vars.RootHandler);
            // The result mirrors the sign state: both smbsNull and smbsFalse give false, and only
            // smbsTrue gives true.
            if (vars.self.fDecoderSignIsCorrectly != TElSMimeBoolState.smbsTrue)
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Guard run before decryption. It reads bIsCertStorages as set by assignCertStorages and
     * throws instead of returning a flag.
     */
    public static final void checkIsCertStorages(TSBSMIMECAdESDecoderDecodeVars vars)
    {
        if (!vars.bIsCertStorages)
        {
            throw new ElSMimeException("Certificate storage not specified or the storage is empty");
        }
    }
    
    /**
     * Makes sure the part's data holds the binary body. When no data is present but the part has a
     * stream and a body, it reads getBodyLen bytes from the body start, base64-decodes them and
     * installs the result as the data. Returns false only when isBody is false; an empty body
     * still returns true with no data.
     */
    public static final boolean loadMessagePartBody(TSBSMIMECAdESDecoderDecodeVars vars)
    {
        boolean result = false;
        result = false;
        if (vars.self.isBody())
        {
            // Any data stream is detached so that the part's data array set below is what later
            // steps read.
            vars.fElMessagePart.setDataStream((TElStream)(null));
            vars.msgBody = new TAnsiStringMIMEStream();
            // msgBody64 is created on every body path because decryptPart later uses it as its
            // output stream, even when no base64 decoding happens here.
            vars.msgBody64 = new TAnsiStringMIMEStream();
            // A part with data already present skips decoding, for example when this part's body
            // was set from an earlier decryption.
            if ((vars.fElMessagePart.getData() != null ? vars.fElMessagePart.getData().length : 0) <= 0)
            {
                if (vars.fElMessagePart.getStream() != null)
                {
                    if (vars.fElMessagePart.getBodyLen() > 0)
                    {
                        ((TElStream)(((TAnsiStringMIMEStream)(vars.msgBody64)))).setSize((long)(vars.fElMessagePart.getBodyLen()));
                        vars.fElMessagePart.getStream().setPosition((long)(vars.fElMessagePart.getStreamPosBegin()));
                        /* read the base64 encoded body */
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        byte[][] holder1 = holder;
                        holder1[0] = vars.Tmp;
                        // setLength works through the holder, as for a by-reference array, so
                        // vars.Tmp grows to exactly the encoded length before the stream reads
                        // into it.
                        SBUtils.setLength(holder1, (int)((TElStream)(((TAnsiStringMIMEStream)(vars.msgBody64)))).getSize());
                        vars.Tmp = holder1[0];
                        vars.fElMessagePart.getStream().read((byte[])(vars.Tmp), 0, (int)(((TElStream)(((TAnsiStringMIMEStream)(vars.msgBody64)))).getSize()));
                        ((TElCustomMemoryMIMEStream)(((TAnsiStringMIMEStream)(vars.msgBody64)))).setMemory((byte[])(vars.Tmp));
                        // The decoder reads from msgBody64. The output capacity on the next line
                        // is preset to size / 4 * 3, the most base64 can yield; for example, 1000
                        // encoded bytes give 250 * 3 = 750. Line breaks count in the input size,
                        // so squeeze trims the surplus after the copy.
                        vars.smBase64Encoder = new TElBase64Stream(vars.msgBody64, -1, 0);
                        ((TElCustomMIMEStream)(((TAnsiStringMIMEStream)(vars.msgBody)))).setCapacity((long)((((TElStream)(((TAnsiStringMIMEStream)(vars.msgBody64)))).getSize() >>> 2) * 3));
                        ((TElMimeEncodingStream)(vars.smBase64Encoder))._CopyTo(vars.msgBody, (long)(0));
                        ((TElCustomMemoryMIMEStream)(((TAnsiStringMIMEStream)(vars.msgBody)))).squeeze();
                        {
                            Object[] holder2 = new Object[1];
                            holder2[0] = vars.smBase64Encoder;
                            SBUtils.freeAndNil(holder2);
                            // The decoder is freed as soon as the copy finishes. decoderDecode's
                            // finally block then sees a null and frees nothing more.
                            vars.smBase64Encoder = (TElBase64Stream)holder2[0];
                        }
                        // The decoded bytes become the part's data, and the data size is then
                        // aligned with that array's length.
                        vars.fElMessagePart.setData(((TElCustomMemoryMIMEStream)(((TAnsiStringMIMEStream)(vars.msgBody)))).getMemory());
                        // Both streams are emptied afterward, so msgBody64 starts empty when
                        // decryptPart reuses it as its output buffer.
                        vars.fElMessagePart.setDataSize((vars.fElMessagePart.getData() != null ? vars.fElMessagePart.getData().length : 0));
                        ((TElCustomMemoryMIMEStream)(((TAnsiStringMIMEStream)(vars.msgBody)))).clear((long)(0));
                        ((TElCustomMemoryMIMEStream)(((TAnsiStringMIMEStream)(vars.msgBody64)))).clear((long)(0));
                    }
                }
            } /* else data is already present */
            else
            {
                // Data is already present, so only the recorded size is brought in line with the
                // array length.
                vars.fElMessagePart.setDataSize((vars.fElMessagePart.getData() != null ? vars.fElMessagePart.getData().length : 0));
            }
            result = true;
        }
        return result;
    }
    
    /**
     * Fills the two-slot CertStorages array. Slot 0 gets fCertificatesStorage when it exists and
     * holds at least one certificate; slot 1 always stays null. Returns true only when slot 0 was
     * filled, so a storage with 0 certificates gives false.
     */
    public static final boolean assignCertStorages(TSBSMIMECAdESDecoderDecodeVars vars)
    {
        boolean result = false;
        int i = 0;
        vars.CertStorages[0] = null;
        vars.CertStorages[1] = null;
        i = 0;
        if (vars.self.fCertificatesStorage != null && vars.self.fCertificatesStorage.getCount() > 0)
        {
            vars.CertStorages[i] = vars.self.fCertificatesStorage;
            i++;
        }
        if (i <= 0)
        {
            result = false;
        }
        else
        {
            result = true;
        }
        return result;
    }
    
    /**
     * Decrypts mp's data into msgBody64 and parses the plaintext as a new entity through
     * processRecursive. It first decrypts into an empty buffer to learn the required size, then
     * tries each storage slot into a buffer of that size. On success, the certificate used, and
     * optionally its issuers, are added to the root's fDecoderCryptCertStorage. Every decryption
     * failure raises ElSMimeException, and msgBody64 must already exist.
     */
    public static final boolean decryptPart(TSBSMIMECAdESDecoderDecodeVars vars, TElMessagePart mp)
    {
        TSBInteger outSize = new TSBInteger();
        byte[] vBuff = new byte[0];
        boolean result = false;
        boolean bBool = false;
        int i = 0;
        int iErrCode = 0;
        int iPos = 0;
        TElMessageDecryptor smDecryptor = null;
        TElMessageHeader h = null;
        TElX509Certificate cer = null;
        result = false;
        // The part is flagged as encrypted before anything can fail, so callers see the attempt
        // even when an exception follows.
        vars.self.fDecoderCrypted = true;
        h = null;
        /* Decrypt the data */
        smDecryptor = new TElMessageDecryptor((TObject)(null));
        ((TElMessageProcessor)(smDecryptor)).setCryptoProviderManager(vars.self.FCryptoProviderManager);
        try
        {
            /* First, get the buffer size */
            TSBInteger.assign(0).fpcDeepCopy(outSize);
            vBuff = SBUtils.emptyArray();
            // Size probe: no certificate storage is set yet, and an empty output buffer is passed,
            // so that outSize receives the length the decryptor needs.
            iErrCode = smDecryptor.decrypt(vars.fElMessagePart.getData(), vBuff, outSize);
            // Only BUFFER_TOO_SMALL together with a positive size lets the method go on. Any other
            // code, including 0, raises an exception carrying that code; BUFFER_TOO_SMALL with
            // outSize 0 raises the size-calculation message.
            if (iErrCode != SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL || !TSBInteger.greater(outSize, 0))
            {
                if (iErrCode != SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL)
                {
                    /* Here is one of other possible errors - a proper exception is raised */
                    Object[] holder = new Object[1];
                    holder[0] = iErrCode;
                    throw new ElSMimeException(SBStrUtils.format("Message decryption error code: %d", holder));
                }
                else
                {
                    if (TSBInteger.lower_or_equal(outSize, 0))
                    {
                        throw new ElSMimeException("Failed to decrypt message: cannot calculate destination buffer size");
                    }
                }
            }
            ((TElStream)(((TAnsiStringMIMEStream)(vars.msgBody64)))).setSize((long)(TSBInteger.assign(outSize)));
            // iPos keeps the probed size, because every decrypt attempt overwrites outSize with
            // the length it actually produced.
            iPos = TSBInteger.assign(outSize);
            bBool = false;
            iErrCode = 0;
            // The loop visits i = 0 and then i = 1 and stops after 1. Null slots are skipped, and
            // the first successful slot ends the loop through break.
            i = -1;
            do
            {
                i++;
                if (vars.CertStorages[i] != null)
                {
                    smDecryptor.setCertStorage(vars.CertStorages[i]);
                    /* restore the buffer size before each attempt */
                    TSBInteger.assign(iPos).fpcDeepCopy(outSize);
                    // decrypt writes into the stream's memory array. The array it hands back is
                    // stored again because the call may replace it.
                    vBuff = ((TElCustomMemoryMIMEStream)(((TAnsiStringMIMEStream)(vars.msgBody64)))).getMemory();
                    iErrCode = smDecryptor.decrypt(mp.getData(), vBuff, outSize);
                    ((TElCustomMemoryMIMEStream)(((TAnsiStringMIMEStream)(vars.msgBody64)))).setMemory((byte[])(vBuff));
                    // A failed attempt resets the stream size to 0 and keeps its code, so after
                    // the loop iErrCode holds the code of the last slot tried.
                    if (iErrCode == 0)
                    {
                        // The stream is trimmed to the real plaintext length now in outSize, which
                        // can be smaller than the probed size.
                        bBool = true;
                        ((TElStream)(((TAnsiStringMIMEStream)(vars.msgBody64)))).setSize((long)(TSBInteger.assign(outSize)));
                        break;
                    }
                    else
                    {
                        ((TElStream)(((TAnsiStringMIMEStream)(vars.msgBody64)))).setSize((long)((long)(0)));
                    }
                }
            }
            while (!(i >= 1));
            // When no slot was non-null, iErrCode stays 0 and the generic message is raised with
            // code 0.
            if (!bBool)
            {
                if (iErrCode == SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE)
                {
                    throw new ElSMimeException("Certificate needed to decode the message was not found");
                }
                else
                {
                    Object[] holder = new Object[1];
                    holder[0] = iErrCode;
                    throw new ElSMimeException(SBStrUtils.format("Message decryption error code: %d", holder));
                }
            }
            else
            {
                /* Remember the certificate used for decryption */
                if (smDecryptor.getUsedCertificate() >= 0)
                {
                    // The one-element array passes the root's storage by reference; whatever
                    // addCertificate leaves in the slot becomes the root's storage. Keeping
                    // certificates on the root gathers them across all nested parts.
                    TElCustomCertStorage[] storages = new TElCustomCertStorage[1];
                    storages[0] = vars.RootHandler.fDecoderCryptCertStorage;
                    SBSMIMECAdES.addCertificate(storages, smDecryptor.getCertStorage(), smDecryptor.getUsedCertificate());
                    vars.RootHandler.fDecoderCryptCertStorage = storages[0];
                    if (vars.self.getDecoderIncludeIssuerCertificates() && smDecryptor.getCertStorage() != null)
                    {
                        cer = smDecryptor.getCertStorage().getCertificate(smDecryptor.getUsedCertificate());
                        // Walks up the issuer chain inside the decryptor's storage and adds each
                        // issuer not yet present. The loop ends when getIssuerCertificate returns
                        // a negative index.
                        for (i = smDecryptor.getCertStorage().getIssuerCertificate(cer); i >= 0; i = smDecryptor.getCertStorage().getIssuerCertificate(cer))
                        {
                            cer = smDecryptor.getCertStorage().getCertificate(i);
                            if (!vars.RootHandler.fDecoderCryptCertStorage.isPresent(cer))
                            {
                                vars.RootHandler.fDecoderCryptCertStorage.add(cer, (boolean)false);
                            }
                        }
                    }
                }
                else
                {
                    // A successful decryption that reports no certificate index is still treated
                    // as a missing certificate.
                    throw new ElSMimeException("Certificate needed to decode the message was not found");
                }
            }
            /* Now process the decrypted message - supports encryption of multipart/* */
            result = vars.self.processRecursive(vars.RootHandler, (TElStream)(((TAnsiStringMIMEStream)(vars.msgBody64))), vars.HeaderCharset, vars.BodyCharset, vars.AOptions, vars.IgnoreHeaderNativeCharset, vars.IgnoreBodyNativeCharset, vars.bActivatePartHandlers);
        }
        finally
        {
            {
                /* delete the decryptor object */
                Object[] holder = new Object[1];
                holder[0] = smDecryptor;
                // The decryptor is freed in the finally block, so it is released even when
                // decryption or the recursive parse throws.
                SBUtils.freeAndNil(holder);
                smDecryptor = (TElMessageDecryptor)holder[0];
                /* delete the temporary header variable */
                Object[] holder1 = new Object[1];
                holder1[0] = h;
                SBUtils.freeAndNil(holder1);
                h = (TElMessageHeader)holder1[0];
            }
        }
        return result;
    }
    
    /**
     * Fires the validation event only when a method is bound; otherwise the processor keeps its
     * defaults. checkSignature calls this after binding the certificate callback and before
     * counting revocation info.
     */
    protected final void doBeforeValidateSign(TElCAdESSignatureProcessor Processor)
    {
        if (((TSBSMimeCAdESValidate)(FOnValidate)).method.code != null)
        {
            ((TSBSMimeCAdESValidate)(FOnValidate)).invoke(this, Processor);
        }
    }
    
    /**
     * Fires the signing event only when a method is bound. sign calls it with the processor
     * already holding the current signature, and on that path sign does not call signature.sign
     * itself.
     */
    protected final void doSign(TElCAdESSignatureProcessor Processor)
    {
        if (((TSBSMimeCAdESSign)(FOnSign)).method.code != null)
        {
            ((TSBSMimeCAdESSign)(FOnSign)).invoke(this, Processor);
        }
    }
    
    /**
     * Callback bound by name in checkSignature. Each call overwrites both fields, so after a chain
     * is validated they describe the last certificate reported.
     */
    protected final void handleCertValidatorFinished(TObject Sender, TElX509CertificateValidator CertValidator, TElX509Certificate Cert, TSBCertificateValidity Validity, int Reason)
    {
        FCAdESCertValidity = Validity;
        FCAdESReason = Reason;
    }
    
    /**
     * Parser hook. It acts only at the parse state whose ordinal is 15, and only when bIsHandled
     * and bStopParse are not both set. It returns 0 when it does nothing or decodes cleanly, 9
     * when decoderDecode fails, and 1 when decoding succeeded but fErrors is non-zero. It passes
     * itself as the root handler.
     */
    protected  int onParse(TElStream Source, String Boundary, String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers, TElOnParseState State, int Item, TSBBoolean bIsHandled, TSBBoolean bStopParse)
    {
        int result = 0;
        result = 0;
        // TSBBoolean.and combines the two flags, so the decode is skipped only when both are set.
        if (State.fpcOrdinal() == 15 && !TSBBoolean.and(bIsHandled, bStopParse))
        {
            /* Check if we are currently dealign with APPLICATION/PKCS7-MIME */
            if (!decoderDecode(HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, this))
            {
                /* Stop processing */
                result = 9;
            }
            else
            {
                if (super.fErrors != 0)
                {
                    result = 1;
                }
            }
        } /* header */
        return result;
    }
    
    /**
     * Parses InnerStream as a complete MIME entity. It reads and parses the header, creates a new
     * part under the same parent message and parent as this handler's part, and parses the body.
     * If the new part received a CAdES handler, that handler inherits this handler's storage and
     * settings: signed-only children add their sign state, and PKCS children are decoded
     * recursively against RootHandler.
     */
    protected final boolean processRecursive(TElMessagePartHandlerSMimeCAdES RootHandler, TElStream InnerStream, String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers)
    {
        AnsistringClass headerStr = null;
        String lCharSet = "";
        boolean result = false;
        TElMessageHeader header = null;
        TElMessagePartHandlerSMimeCAdES sMime = null;
        TElMessagePart mp = null;
        // InnerStream's position after this header read is used below as the header length when
        // the lowest option bit is set.
        headerStr = SBMIME.getHeaderFromStream(InnerStream);
        header = new TElMessageHeader();
        lCharSet = HeaderCharset;
        {
            String[] ss = new String[1];
            system.fpc_initialize_array_unicodestring(ss, 0);
            String[] ss1 = ss;
            ss1[0] = lCharSet;
            // The charset goes in through a one-element array, standing in for a by-reference
            // argument, so the header parser can change it.
            header.parse(headerStr, ss1, IgnoreHeaderNativeCharset);
            lCharSet = ss1[0];
        }
        {
            AnsistringClass[] acs = new AnsistringClass[1];
            system.fpc_initialize_array_ansistring(acs, 0);
            AnsistringClass[] acs1 = acs;
            acs1[0] = headerStr;
            // The raw header string is released once it has been parsed into the header object.
            SBUtils.releaseString(acs1);
            headerStr = acs1[0];
        }
        // With the lowest option bit set, the header is recorded as starting at 0 and as long as
        // the bytes already consumed. For example, a header that ends at offset 212 gets a body
        // length of 212.
        if ((short)(AOptions & 1) == 1)
        {
            /* Update header pos and length in the stream */
            header.setStreamPosBegin(0);
            header.setBodyLen(((int)(InnerStream.getPosition())));
        }
        
        // The new part becomes fDecoderDecodedPart. checkSignEmbedded and decoderDecode inspect
        // this field afterward to decide who owns the stream.
        super.fDecoderDecodedPart = TElMessagePart.createPartForHeader(header, this.fElMessagePart.getParentMessage(), (TElMessagePart)(this.fElMessagePart.getParent()));
        /* Parse the child data; an unsigned result of 2 or more is an error */
        if ((super.fDecoderDecodedPart.parse(header, InnerStream, "", HeaderCharset, BodyCharset, (short)(AOptions | 2), IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers) ^ 0x80000000) >= -2147483646)
        {
            // The XOR flips the sign bit, so the signed comparison acts as an unsigned one. Parse
            // results 0 and 1 become -2147483648 and -2147483647, both below the bound, and count
            // as success. A result of 2 becomes exactly -2147483646 and -1 becomes 2147483647, so
            // both count as errors.
            result = false;
        } /* if error - parse of the child data */
        else
        {
            result = true;
        }
        // Only CAdES handlers are followed further. A child with any other handler is left exactly
        // as parsed.
        if (super.fDecoderDecodedPart.getMessagePartHandler() instanceof TElMessagePartHandlerSMimeCAdES)
        {
            sMime = (TElMessagePartHandlerSMimeCAdES)super.fDecoderDecodedPart.getMessagePartHandler();
            // The child inherits the storage, UseCAdES and OnValidate, so inner signatures and
            // encryption are handled like the outer ones. OnSign is not copied.
            sMime.setCertificatesStorage(super.fCertificatesStorage);
            sMime.setUseCAdES(getUseCAdES());
            sMime.setOnValidate(getOnValidate());
            /* if Part is SMIME message, only then process it, otherwise - saved */
            if (!sMime.isApplicationPkcsData(super.fDecoderDecodedPart))
            {
                // When the child is neither PKCS data nor signed-only, result becomes true here
                // and replaces the parse check above.
                if (!((TElMessagePartHandlerSMime)sMime).decoderIsSignedOnly())
                {
                    result = true;
                }
                else
                {
                    super.fDecoderSigned = true;
                    // Merge rule: once this handler's state is smbsFalse it stays smbsFalse;
                    // otherwise it takes the child's state. For example, smbsNull with a child at
                    // smbsTrue gives smbsTrue, and smbsFalse with a child at smbsTrue stays
                    // smbsFalse.
                    if (super.fDecoderSignIsCorrectly != TElSMimeBoolState.smbsFalse)
                    {
                        super.fDecoderSignIsCorrectly = sMime.fDecoderSignIsCorrectly;
                    }
                    if (super.fDecoderSignIsCorrectly != TElSMimeBoolState.smbsTrue)
                    {
                        result = false;
                    }
                    else
                    {
                        result = true;
                    }
                }
            } /* if part is not application/pkcs data */
            else
            {
                // The child is decoded with the options value 7 and the same RootHandler, so
                // decryption certificates from every level collect in one place.
                result = sMime.decoderDecode(HeaderCharset, BodyCharset, (short)(7), IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, RootHandler);
                // An encrypted child marks this handler as encrypted too, so the flag reaches the
                // outer levels.
                if (sMime.decoderIsCrypted())
                {
                    super.fDecoderCrypted = true;
                }
                // The child's decoded part replaces the wrapper part held here. The child's
                // reference is cleared before the wrapper is freed, so the part never has two
                // owners.
                if (sMime.getDecoderDecodedPart() != null)
                {
                    // The sign state is merged only when the child actually examined a signature,
                    // using the same sticky smbsFalse rule as above.
                    if (sMime.fDecoderSigned)
                    {
                        /* sign data was checked in child part and is passed up */
                        super.fDecoderSigned = sMime.fDecoderSigned;
                        if (super.fDecoderSignIsCorrectly != TElSMimeBoolState.smbsFalse)
                        {
                            super.fDecoderSignIsCorrectly = sMime.fDecoderSignIsCorrectly;
                        }
                    }
                    mp = super.fDecoderDecodedPart;
                    super.fDecoderDecodedPart = sMime.getDecoderDecodedPart();
                    sMime.setDecoderDecodedPart((TElMessagePart)null);
                    {
                        Object[] holder = new Object[1];
                        holder[0] = mp;
                        SBUtils.freeAndNil(holder);
                        mp = (TElMessagePart)holder[0];
                    }
                    
                }
            } /* part is SMime message check recursiove */
        } /* if MessagePart is with MessagePartHandlerSMimeCAdES inside */
        return result;
    }
    
    /**
     * Writes Source to Dest as signed data. Without UseCAdES the base class does the work. With
     * it, the method needs a storage holding a certificate with a private key, creates a
     * SignedData over all of Source (detached when ClearFormat is set), and adds one signature per
     * private-key certificate. Each signature carries an S/MIME capabilities attribute and is
     * either signed here or handed to OnSign.
     */
    @Override
    protected void sign(TElStream Source, TElStream Dest, TElCustomCertStorage CertStorage, int DigestAlgorithm, boolean Embedded, boolean ClearFormat)
    {
        byte[] buffer = new byte[0];
        int index = 0;
        int found = 0;
        int size = 0;
        TElSignedCMSMessage signer = null;
        TElCAdESSignatureProcessor processor = null;
        TElCMSSignature signature = null;
        TElASN1ConstrainedTag capas = null;
        TElASN1ConstrainedTag tag = null;
        TElASN1SimpleTag subTag = null;
        if (!FUseCAdES)
        {
            super.sign(Source, Dest, CertStorage, DigestAlgorithm, Embedded, ClearFormat);
        }
        else
        {
            if (CertStorage == null)
            {
                // A null storage is rejected at once with a dedicated error code, before any
                // message object exists.
                throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_NO_SIGNING_CERTIFICATE_STORAGE, "No signing certificate storage");
            }
            found = 0;
            index = 0;
            // The first pass only counts certificates that have private keys. For example, three
            // certificates where only index 1 has a key give found = 1 and later one signature. An
            // empty storage gives last = -1, so the loop is skipped.
            int last = (CertStorage.getCount() - 1);
            if (last >= index)
            {
                // index is decremented first so that the do-while increments it to 0 before its
                // first check. The loop stops when index equals last, so it covers 0 to last
                // inclusive.
                index--;
                do
                {
                    index++;
                    if (CertStorage.getCertificate(index).getPrivateKeyExists())
                    {
                        found++;
                    }
                }
                while (!(last == index));
            }
            // found == 0 raises the no-signing-certificate error, before any signer or processor
            // is created.
            if (found == 0)
            {
                throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_NO_SIGNING_CERTIFICATE, "No signing certificate with private key available in the storage");
            }
            signer = new TElSignedCMSMessage();
            processor = new TElCAdESSignatureProcessor();
            try
            {
                ((TElCMSMessage)(signer)).setDetached(ClearFormat);
                ((TElCMSMessage)(signer)).createNew(Source, (long)((long)(0)), (long)(SBStreams.streamSize(Source)));
                // The second pass repeats the same walk, now creating a signature for each
                // certificate that has a key.
                index = 0;
                int last1 = (CertStorage.getCount() - 1);
                if (last1 >= index)
                {
                    index--;
                    do
                    {
                        index++;
                        if (CertStorage.getCertificate(index).getPrivateKeyExists())
                        {
                            // addSignature returns the new signature's index, which is used to
                            // fetch the signature and set its digest algorithm.
                            signature = signer.getSignature(signer.addSignature());
                            signature.setDigestAlgorithm(DigestAlgorithm);
                            // A fresh capabilities SEQUENCE is built for every signature. It gets
                            // one entry per algorithm, in the order written below, and is freed
                            // again in the finally block.
                            capas = TElASN1ConstrainedTag.createInstance();
                            try
                            {
                                /* 3DES (tag 48 = SEQUENCE, 6 = OBJECT, 2 = INTEGER) */
                                ((TElASN1CustomTag)(capas)).setTagId((byte)(48));
                                tag = (TElASN1ConstrainedTag)capas.getField(capas.addField(true));
                                ((TElASN1CustomTag)(tag)).setTagId((byte)(48));
                                subTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
                                ((TElASN1CustomTag)(subTag)).setTagId((byte)(6));
                                subTag.setContent(TByteArrayConst.assign((SBConstants.SB_OID_DES_EDE3_CBC)));
                                /* RC2 128 */
                                tag = (TElASN1ConstrainedTag)capas.getField(capas.addField(true));
                                ((TElASN1CustomTag)(tag)).setTagId((byte)(48));
                                subTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
                                ((TElASN1CustomTag)(subTag)).setTagId((byte)(6));
                                subTag.setContent(TByteArrayConst.assign((SBConstants.SB_OID_RC2_CBC)));
                                /* key length parameter - 128 bits */
                                subTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
                                ((TElASN1CustomTag)(subTag)).setTagId((byte)(2));
                                // The content is two bytes with a leading zero, which keeps the
                                // DER INTEGER 128 positive because its top bit would otherwise
                                // mark it negative.
                                subTag.setContent(SBUtils.bytesOfString("\0\u0080"));
                                /* AES128 */
                                tag = (TElASN1ConstrainedTag)capas.getField(capas.addField(true));
                                ((TElASN1CustomTag)(tag)).setTagId((byte)(48));
                                subTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
                                ((TElASN1CustomTag)(subTag)).setTagId((byte)(6));
                                subTag.setContent(TByteArrayConst.assign((SBConstants.SB_OID_AES128_CBC)));
                                /* AES192 */
                                tag = (TElASN1ConstrainedTag)capas.getField(capas.addField(true));
                                ((TElASN1CustomTag)(tag)).setTagId((byte)(48));
                                subTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
                                ((TElASN1CustomTag)(subTag)).setTagId((byte)(6));
                                subTag.setContent(TByteArrayConst.assign((SBConstants.SB_OID_AES192_CBC)));
                                /* AES256 */
                                tag = (TElASN1ConstrainedTag)capas.getField(capas.addField(true));
                                ((TElASN1CustomTag)(tag)).setTagId((byte)(48));
                                subTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
                                ((TElASN1CustomTag)(subTag)).setTagId((byte)(6));
                                subTag.setContent(TByteArrayConst.assign((SBConstants.SB_OID_AES256_CBC)));
                                /* RC2 64 */
                                tag = (TElASN1ConstrainedTag)capas.getField(capas.addField(true));
                                ((TElASN1CustomTag)(tag)).setTagId((byte)(48));
                                subTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
                                ((TElASN1CustomTag)(subTag)).setTagId((byte)(6));
                                subTag.setContent(TByteArrayConst.assign((SBConstants.SB_OID_RC2_CBC)));
                                /* key length parameter - 64 bits */
                                subTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
                                ((TElASN1CustomTag)(subTag)).setTagId((byte)(2));
                                // 64 has its top bit clear, so a single content byte encodes it.
                                subTag.setContent(SBUtils.getByteArrayFromByte((byte)(64)));
                                /* DES-CBC */
                                tag = (TElASN1ConstrainedTag)capas.getField(capas.addField(true));
                                ((TElASN1CustomTag)(tag)).setTagId((byte)(48));
                                subTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
                                ((TElASN1CustomTag)(subTag)).setTagId((byte)(6));
                                subTag.setContent(TByteArrayConst.assign((SBConstants.SB_OID_DES_CBC)));
                                /* RSA-PKCS1v15-SHA1 */
                                tag = (TElASN1ConstrainedTag)capas.getField(capas.addField(true));
                                ((TElASN1CustomTag)(tag)).setTagId((byte)(48));
                                subTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
                                ((TElASN1CustomTag)(subTag)).setTagId((byte)(6));
                                subTag.setContent(TByteArrayConst.assign((SBConstants.SB_OID_SHA1_RSA)));
                                // With size 0 and an empty buffer, the first saveToBuffer call is
                                // used to obtain the required size. The buffer is then resized to
                                // that size, and the second call writes the encoding. For example,
                                // a reported size of 120 gives a 120-byte buffer before the real
                                // save.
                                size = 0;
                                {
                                    byte[][] holder = new byte[1][];
                                    system.fpc_initialize_array_dynarr(holder, 0);
                                    byte[][] holder1 = holder;
                                    holder1[0] = buffer;
                                    SBUtils.setLength(holder1, size);
                                    buffer = holder1[0];
                                }
                                {
                                    byte[][] holder = new byte[1][];
                                    system.fpc_initialize_array_dynarr(holder, 0);
                                    byte[][] holder2 = holder;
                                    holder2[0] = buffer;
                                    int[] sizeHolder = new int[1];
                                    sizeHolder[0] = size;
                                    capas.saveToBuffer(holder2, 0, sizeHolder);
                                    buffer = holder2[0];
                                    size = sizeHolder[0];
                                }
                                {
                                    byte[][] holder = new byte[1][];
                                    system.fpc_initialize_array_dynarr(holder, 0);
                                    byte[][] holder3 = holder;
                                    holder3[0] = buffer;
                                    SBUtils.setLength(holder3, size);
                                    buffer = holder3[0];
                                }
                                {
                                    byte[][] holder = new byte[1][];
                                    system.fpc_initialize_array_dynarr(holder, 0);
                                    byte[][] holder4 = holder;
                                    holder4[0] = buffer;
                                    int[] sizeHolder = new int[1];
                                    sizeHolder[0] = size;
                                    capas.saveToBuffer(holder4, 0, sizeHolder);
                                    buffer = holder4[0];
                                    size = sizeHolder[0];
                                }
                            }
                            finally
                            {
                                Object[] holder = new Object[1];
                                holder[0] = capas;
                                SBUtils.freeAndNil(holder);
                                // capas is freed as soon as it is serialized, because buffer now
                                // holds its bytes.
                                capas = (TElASN1ConstrainedTag)holder[0];
                            }
                            // found is reused as the index of the next free attribute. The count
                            // grows by one, and then the capabilities OID and the encoded value
                            // are set at that index.
                            found = signature.getCustomSignedAttributes().getCount();
                            signature.getCustomSignedAttributes().setCount((found + 1));
                            signature.getCustomSignedAttributes().setAttribute(found, TByteArrayConst.assign((SBConstants.SB_OID_SMIME_CAPABILITIES)));
                            signature.getCustomSignedAttributes().getValue(found).add(buffer);
                            {
                                byte[][] holder = new byte[1][];
                                system.fpc_initialize_array_dynarr(holder, 0);
                                byte[][] holder5 = holder;
                                holder5[0] = buffer;
                                // buffer is released so that the next signature's capabilities
                                // start from an empty array.
                                SBUtils.releaseArray(holder5);
                                buffer = holder5[0];
                            }
                            // Without an OnSign handler, the signing time comes from
                            // EncoderSignTime when it is set and from the current UTC time
                            // otherwise, and the signature is made with the current certificate.
                            // With a handler, the processor wraps the signature and the handler
                            // does the signing.
                            if (((TSBSMimeCAdESSign)(FOnSign)).method.code == null)
                            {
                                if (!SBUtils.isEmptyDateTime(((TElMessagePartHandlerSMime)(this)).getEncoderSignTime()))
                                {
                                    signature.setSigningTime(SBUtils.dateTimeClone(((TElMessagePartHandlerSMime)(this)).getEncoderSignTime()));
                                }
                                else
                                {
                                    signature.setSigningTime(SBUtils.dateTimeUtcNow());
                                }
                                signature.sign(CertStorage.getCertificate(index), null);
                            } /* if no OnSign handler */
                            else
                            {
                                processor.setSignature(signature);
                                doSign(processor);
                            } /* else OnSign handler */
                        } /* if certificate has private key */
                    }
                    while (!(last1 == index));
                } /* foreach certificate */
                ((TElCMSMessage)signer).save(Dest);
            }
            finally
            {
                {
                    // The processor and signer are freed in the finally block, so they are
                    // released even when signing throws. Only what save wrote remains in Dest.
                    Object[] holder = new Object[1];
                    holder[0] = processor;
                    SBUtils.freeAndNil(holder);
                    processor = (TElCAdESSignatureProcessor)holder[0];
                    Object[] holder6 = new Object[1];
                    holder6[0] = signer;
                    SBUtils.freeAndNil(holder6);
                    signer = (TElSignedCMSMessage)holder6[0];
                }
            } /* try */
        } /* if use CAdES */
    }
    
    
    
    /**
     * Class-level description that identifies this handler type as SMIMECAdES.
     */
    public static String getDescription__fpcvirtualclassmethod__(Class c)
    {
        String result = "";
        result = "SMIMECAdES";
        return result;
    }
    
    
    /**
     * Returns a deep copy of the event holder, so changing the returned object does not rebind the
     * handler.
     */
    public  ObnoRix.SMIMECAdES.TSBSMimeCAdESSign getOnSign()
    {
        TSBSMimeCAdESSign result = new TSBSMimeCAdESSign();
        ((FpcBaseProcVarType)FOnSign).fpcDeepCopy(result);
        return result;
    }
    
    public  boolean getUseCAdES()
    {
        boolean result = false;
        result = FUseCAdES;
        return result;
    }
    
    /**
     * Copies Value's binding into the existing FOnSign holder rather than replacing the reference.
     * The Value holder must be non-null.
     */
    public  void setOnSign(ObnoRix.SMIMECAdES.TSBSMimeCAdESSign Value)
    {
        ((FpcBaseProcVarType)Value).fpcDeepCopy(FOnSign);
    }
    
    public  void setUseCAdES(boolean Value)
    {
        FUseCAdES = Value;
    }
    
    /**
     * Creates both event holders before any getter or setter can copy through them, and turns
     * CAdES off.
     */
    public TElMessagePartHandlerSMimeCAdES(TObject aParams)
    {
        super(aParams);
        TElMessagePartHandlerSMimeCAdES es = this;
        es.FOnSign = new ObnoRix.SMIMECAdES.TSBSMimeCAdESSign();
        es.FOnValidate = new ObnoRix.SMIMECAdES.TSBSMimeCAdESValidate();
        FUseCAdES = false;
    }
    
    public  ObnoRix.SMIMECAdES.TSBSMimeCAdESValidate getOnValidate()
    {
        // Returns a deep copy, which processRecursive passes to setOnValidate so that each nested
        // handler gets its own holder with the same binding.
        TSBSMimeCAdESValidate result = new TSBSMimeCAdESValidate();
        ((FpcBaseProcVarType)FOnValidate).fpcDeepCopy(result);
        return result;
    }
    
    public  TSBCAdESSignatureValidity getCAdESValidity()
    {
        // The initial value is replaced at once. The getter returns whatever the last CAdES
        // validation stored in the field.
        TSBCAdESSignatureValidity result = TSBCAdESSignatureValidity.asvValid;
        result = (TSBCAdESSignatureValidity)(FCAdESValidity);
        return result;
    }
    
    public  int getCAdESErrorCode()
    {
        int result = 0;
        // Exposes FCAdESErrorCode. Read it together with getCAdESValidity, because an exception
        // path sets the code without setting the validity.
        result = FCAdESErrorCode;
        return result;
    }
    
    /**
     * Copies Value's binding into the existing holder, as setOnSign does. The Value holder must be
     * non-null.
     */
    public  void setOnValidate(ObnoRix.SMIMECAdES.TSBSMimeCAdESValidate Value)
    {
        ((FpcBaseProcVarType)Value).fpcDeepCopy(FOnValidate);
    }
    
    public  TSBCertificateValidity getCAdESCertValidity()
    {
        TSBCertificateValidity result = TSBCertificateValidity.cvOk;
        // The cvOk initial value is always replaced by the field, which
        // handleCertValidatorFinished fills.
        result = (TSBCertificateValidity)(FCAdESCertValidity);
        return result;
    }
    
    public  int getCAdESReason()
    {
        int result = 0;
        // Exposes the reason code from the last validator callback, which is kept across
        // successive checks.
        result = FCAdESReason;
        return result;
    }
    
    /**
     * This and the class-method wrappers after it pass their arguments unchanged to the base
     * S/MIME class and return its answer, so this handler accepts the same content types.
     */
    protected static boolean isSupportedThisContentType__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isSupportedThisContentType__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isMultipart__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isMultipart__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isTextPlain__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isTextPlain__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isText__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isText__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isSupportedThisBody__fpcvirtualclassmethod__(Class c, TElMessagePart mp, TObject[] CreateParams)
    {
        boolean result = false;
        {
            TObject[] objects = new TObject[1];
            // CreateParams is handled as a by-reference slot: its first element goes in through a
            // fresh array, and whatever the base method leaves there is copied back.
            objects[0] = CreateParams[0];
            boolean supportedThisBody__fpcvirtualclassmethod__ = TElMessagePartHandlerSMime.isSupportedThisBody__fpcvirtualclassmethod__(c, mp, objects);
            CreateParams[0] = objects[0];
            result = supportedThisBody__fpcvirtualclassmethod__;
        }
        return result;
    }
    
    protected static boolean isMessage__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isMessage__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isImage__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isImage__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isAudio__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isAudio__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isVideo__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isVideo__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isAttachment__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isAttachment__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isInline__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isInline__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    /**
     * Creates both event holders. FUseCAdES is not assigned here, so it keeps the Java default of
     * false.
     */
    public TElMessagePartHandlerSMimeCAdES()
    {
        TElMessagePartHandlerSMimeCAdES es = this;
        es.FOnSign = new ObnoRix.SMIMECAdES.TSBSMimeCAdESSign();
        es.FOnValidate = new ObnoRix.SMIMECAdES.TSBSMimeCAdESValidate();
    }
    
    public static String getDescription(Class c)
    {
        String result = "";
        // Delegates to the base class with the same class argument instead of returning the
        // SMIMECAdES string directly.
        result = TElMessagePartHandlerSMime.getDescription(c);
        return result;
    }
    
    public static TElMessagePartHandlerSMimeCAdES create__fpcvirtualclassmethod__(Class c, TObject aParams)
    {
        TElMessagePartHandlerSMimeCAdES result = null;
        // Builds an instance through the one-argument constructor, so UseCAdES starts as false.
        result = new TElMessagePartHandlerSMimeCAdES(aParams);
        return result;
    }
    
    /**
     * Binds a CreateProcVar to create__fpcvirtualclassmethod__ by name and argument types on the
     * class c that is passed in, then invokes it with aParams. It does not call this class's
     * version directly.
     */
    public static TElMessagePartHandlerSMimeCAdES create(Class c, TObject aParams)
    {
        CreateProcVar pv = new CreateProcVar();
        TElMessagePartHandlerSMimeCAdES result = null;
        {
            Class[] cs = new Class[2];
            Class[] cs1 = cs;
            cs1[0] = Class.class;
            cs1[1] = TObject.class;
            ((CreateProcVar)new CreateProcVar(c, "create__fpcvirtualclassmethod__", cs)).fpcDeepCopy(pv);
            result = pv.invoke(aParams);
        }
        return result;
    }
    
    
    protected static boolean isSupportedThisContentType(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isSupportedThisContentType(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isMultipart(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isMultipart(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isTextPlain(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isTextPlain(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isText(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isText(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isSupportedThisBody(Class c, TElMessagePart mp, TObject[] CreateParams)
    {
        boolean result = false;
        {
            TObject[] objects = new TObject[1];
            objects[0] = CreateParams[0];
            boolean supportedThisBody = TElMessagePartHandlerSMime.isSupportedThisBody(c, mp, objects);
            CreateParams[0] = objects[0];
            result = supportedThisBody;
        }
        return result;
    }
    
    protected static boolean isMessage(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isMessage(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isImage(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isImage(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isAudio(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isAudio(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isVideo(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isVideo(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isAttachment(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isAttachment(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    protected static boolean isInline(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
    {
        boolean result = false;
        result = TElMessagePartHandlerSMime.isInline(c, wsContentType, ContentTypeField, Header);
        return result;
    }
    
    /**
     * Typed wrapper over the procedure-variable base. It lets create call the bound factory and
     * receive a TElMessagePartHandlerSMimeCAdES without casting at the call site.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }
        
        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }
        
        public CreateProcVar()
        {
            super();
        }
        
        public final TElMessagePartHandlerSMimeCAdES invoke(TObject aParams)
        {
            TElMessagePartHandlerSMimeCAdES result = null;
            Object[] holder = new Object[1];
            holder[0] = aParams;
            // The argument goes in through a one-element array, and the untyped result of
            // invokeObjectFunc is cast back to this handler type.
            result = (TElMessagePartHandlerSMimeCAdES)(((FpcBaseProcVarType)this).invokeObjectFunc(holder));
            return result;
        }
    }
}
