/*
 * Adds, reads and applies the S/MIME compressed-data layer of an AS message. When the compression
 * scope bit is set, assembleHeader writes the pkcs7-mime headers, and compress runs
 * TElMessageCompressor at FLevel through a base64 or binary encoder chosen by the same FEncoding
 * test. On input, disassembleHeader checks those headers, sets FEnabled and FEncoding, and adds
 * the compression scope. decompress then either base64-decodes into an owner-supplied temp stream
 * first or reads the source directly. Progress from every stage goes through
 * internalProgressHandler, and FCancelled is checked after each stage to skip flushing,
 * decompression and error reporting.
 */
package ObnoRix.EDI;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBMessages;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMessageCompressor;
import ObnoRix.Base.TElMessageDecompressor;
import ObnoRix.Base.TElMessageProcessor;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElBinaryStream;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMimeEncodingStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElASSMIMECompression extends TElASCompression
{
  protected int FLevel;

  @Override
  protected void assembleHeader(TElMessageHeader Header, short scopesValue) {
    // The short is masked to 16 bits so the scope flags are tested as an unsigned bit set.
    final int Scopes = (scopesValue & 0xffff) & 0xffff;
    String S = "";
    TElMessageHeaderField Field = null;
    S = SBStrUtils.EmptyString;
    try {
      // Without the hsCompression bit the header is left untouched.
      if (((SBASCommon.hsCompression & 0xffff) & Scopes & 0xffff) != 0) {
        Field = Header.addField("Content-Type", "application/pkcs7-mime", false);
        Field.addParam("smime-type", "compressed-data");
        Field.addParam("name", "smime.p7z");
        // Any encoding other than ordinal 3 is written as base64, which matches the encoder chosen
        // in compress, so header and body always agree.
        if (FEncoding.fpcOrdinal() != 3) {
          S = "base64";
        }
        else {
          S = "binary";
        }
        Header.addField("Content-Transfer-Encoding", S, false);
        Field = Header.addField("Content-Disposition", "attachment", false);
        Field.addParam("filename", "smime.p7m");
      }
    }
    finally {
      Field = null;
      final String[] holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      final String[] copy = holder;
      copy[0] = S;
      SBUtils.releaseString(copy);
      S = copy[0];
    }
  }

  @Override
  protected void compress(TElStream Source, TElStream Dest) {
    TElMimeEncodingStream Encoder = null;
    TElMessageCompressor Compressor = null;
    // Reset per call so a cancel from an earlier run does not suppress this run's flush.
    this.FCancelled = false;
    Encoder = (FEncoding.fpcOrdinal() != 3) ? (new TElBase64Stream(Dest, -1, 0)) : (new TElBinaryStream(Dest, -1, 0));
    try {
      Compressor = new TElMessageCompressor(null);
      try {
        ((TElMessageProcessor) Compressor).setOnProgress((TSBProgressEvent) new TSBProgressEvent(this, "internalProgressHandler", new Class[] {TObject.class, long.class, long.class, TSBBoolean.class}));
        Compressor.setCompressionLevel(FLevel);
        // Asks the compressor not to use undefined-size encoding for its output.
        Compressor.setUseUndefSize(false);
        Compressor.compress(Source, Encoder, 0);
        // A cancelled run skips the flush, so whatever the encoder still buffers is not written.
        if (!this.FCancelled) {
          Encoder.flush();
        }
      }
      finally {
        final Object[] box = new Object[1];
        box[0] = Compressor;
        SBUtils.freeAndNil(box);
        Compressor = (TElMessageCompressor) box[0];
      }
    }
    finally {
      final Object[] box2 = new Object[1];
      box2[0] = Encoder;
      SBUtils.freeAndNil(box2);
      Encoder = (TElMimeEncodingStream) box2[0];
    }
  }

  @Override
  protected void decompress(TElStream Source, long Size, TElStream Dest) {
    // Set by requestTempStream and passed back to releaseTempStream so the owner decides whether
    // the temp stream is freed.
    TSBBoolean FreeTemp = new TSBBoolean();
    TElBase64Stream Decoder = null;
    TElMessageDecompressor Decompressor = null;
    int Res = 0;
    TElStream TempStream = null;
    TempStream = null;
    TSBBoolean.assign(false).fpcDeepCopy(FreeTemp);
    // For ordinal 4 the whole base64 body is decoded into a temp stream first, and decompression
    // then reads the decoded bytes.
    if (FEncoding.fpcOrdinal() == 4) {
      ((TElASMessage) this.FOwner).doStepStart(TSBASMessageProcessingStep.mpsDecodingCompressed, true);
      final TElStream[] streams = new TElStream[1];
      ((TElASMessage) this.FOwner).requestTempStream(streams, FreeTemp);
      TempStream = streams[0];
      try {
        Decoder = new TElBase64Stream(Source, (int) Size, 0);
        try {
          // Copies Size encoded bytes starting at offset 0 through the decoder, reporting progress
          // through the same handler as the decompressor.
          SBASUtils.copyStream(Decoder, TempStream, 0, Size, false, (TSBProgressEvent) new TSBProgressEvent(this, "internalProgressHandler", new Class[] {TObject.class, long.class, long.class, TSBBoolean.class}));
          if (!this.FCancelled) {
            Decoder.flush();
          }
        }
        finally {
          final Object[] box = new Object[1];
          box[0] = Decoder;
          SBUtils.freeAndNil(box);
          Decoder = (TElBase64Stream) box[0];
        }
        // On success Source and Size are swapped for the temp stream, rewound to 0 so the
        // decompressor reads it from the start.
        if (!this.FCancelled) {
          TempStream.setPosition(0);
          Source = TempStream;
          Size = TempStream.getLength();
        }
        else {
          // On cancel the temp stream is released here and the method returns, since the outer
          // finally further down is not reached.
          final TElStream[] streams4 = new TElStream[1];
          streams4[0] = TempStream;
          ((TElASMessage) this.FOwner).releaseTempStream(streams4, TSBBoolean.assign(FreeTemp));
          TempStream = streams4[0];
          return;
        }
      }
      catch (Throwable e) {
        // Any failure in the decode stage releases the temp stream before rethrowing, because the
        // outer finally does not yet cover this code.
        final TElStream[] streams2 = new TElStream[1];
        streams2[0] = TempStream;
        ((TElASMessage) this.FOwner).releaseTempStream(streams2, TSBBoolean.assign(FreeTemp));
        TempStream = streams2[0];
        throw e;
      }
    }
    // On the non-base64 path TempStream stays null and is still passed to releaseTempStream in the
    // finally below.
    try {
      if (this.FOwner != null && (this.FOwner instanceof TElASMessage)) {
        ((TElASMessage) this.FOwner).doStepStart(TSBASMessageProcessingStep.mpsDecrypting, true);
      }
      Decompressor = new TElMessageDecompressor(null);
      try {
        ((TElMessageProcessor) Decompressor).setOnProgress((TSBProgressEvent) new TSBProgressEvent(this, "internalProgressHandler", new Class[] {TObject.class, long.class, long.class, TSBBoolean.class}));
        try {
          // A result of 0 means success; any other value is treated as an error code.
          Res = Decompressor.decompress(Source, Dest, Size);
        }
        catch (EObnoRixError Err) {
          // Library errors become their error code instead of propagating, so they are reported
          // through doError below.
          Res = Err.getErrorCode();
        }
        catch (final java.lang.Exception E) {
          // Other exceptions are rethrown when the default handler says so; otherwise they are
          // mapped to the internal-error code.
          if (SBUtils.defaultExceptionHandler(E)) {
            throw E;
          }
          Res = SBMessages.SB_MESSAGE_ERROR_INTERNAL_ERROR;
        }
        // After a cancel a nonzero result is not reported.
        if (!this.FCancelled) {
          if (Res != 0) {
            final Object[] args = new Object[] {Res};
            doError(SBASConstants.SB_AS_ERROR_DECOMPRESSION_FAILED, SBStrUtils.format("Message decompression failed with error code: 0x%.4x", args), true, TSBASDispositionModifier.dmError);
          }
        }
      }
      finally {
        final Object[] box2 = new Object[1];
        box2[0] = Decompressor;
        SBUtils.freeAndNil(box2);
        Decompressor = (TElMessageDecompressor) box2[0];
      }
    }
    finally {
      final TElStream[] streams3 = new TElStream[1];
      streams3[0] = TempStream;
      ((TElASMessage) this.FOwner).releaseTempStream(streams3, TSBBoolean.assign(FreeTemp));
      TempStream = streams3[0];
    }
  }

  @Override
  protected void disassembleHeader(TElMessageHeader Header, short[] scopeRef) {
    String S1 = "";
    TElMessageHeaderField Field = null;
    int I = 0;
    S1 = SBStrUtils.EmptyString;
    try {
      // Runs only when the scope lacks the hsCompressed bit.
      if (((scopeRef[0] & 0xffff) & (SBASCommon.hsCompressed & 0xffff) & 0xffff) == 0) {
        // Cleared first so a part that is not pkcs7-mime leaves compression disabled.
        FEnabled = false;
        Field = Header.getField("Content-Type", 0);
        // Either content type is accepted.
        if (Field != null && (SBStrUtils.stringEquals(Field.getValue(), "application/pkcs7-mime", true) || SBStrUtils.stringEquals(Field.getValue(), "application/x-pkcs7-mime", true))) {
          I = Field.getParamIndexByName("smime-type");
          if (I < 0) {
            doError(SBASConstants.SB_AS_ERROR_NO_SMIME_TYPE, "No SMIME type specified", true, TSBASDispositionModifier.dmError);
          }
          S1 = Field.getParamValue(I);
          if (!SBStrUtils.sameText(S1, "compressed-data")) {
            final Object[] args = new Object[] {S1};
            doError(SBASConstants.SB_AS_ERROR_INVALID_SMIME_TYPE, SBStrUtils.format("'%s' is invalid or not supported SMIME type", args), true, TSBASDispositionModifier.dmError);
          }
          // Only reached after the smime-type checks; the compression scope bit is added so later
          // processing knows this layer is present.
          FEnabled = true;
          final short[] scopes = new short[1];
          // The scope is copied into an array because include updates it by reference, and the
          // result is written back to scopeRef.
          scopes[0] = (short) (scopeRef[0] & 0xffff);
          SBASUtils.include(scopes, (short) (SBASCommon.hsCompression & 0xffff));
          scopeRef[0] = (short) (scopes[0] & 0xffff);
          Field = Header.getField("Content-Transfer-Encoding", 0);
          if (Field != null) {
            S1 = Field.getValue();
            if (SBStrUtils.sameText(S1, "binary")) {
              FEncoding = TSBASDataTransferEncoding.dteBinary;
            }
            else if (SBStrUtils.sameText(S1, "base64")) {
              FEncoding = TSBASDataTransferEncoding.dteBase64;
            }
            else {
              final Object[] args2 = new Object[] {S1};
              doError(10006, SBStrUtils.format("'%s' is invalid or not supported transfer encoding for compressed data", args2), true, TSBASDispositionModifier.dmError);
            }
          }
          else {
            // A missing transfer encoding falls back to binary and is only reported as a warning.
            FEncoding = TSBASDataTransferEncoding.dteBinary;
            doError(SBASConstants.SB_AS_ERROR_NO_COMPRESSION_TRANSFER_ENCODING, "No transfer encoding specified for compressed message", false, TSBASDispositionModifier.dmWarning);
          }
          Field = Header.getField("Content-Disposition", 0);
          if (Field != null) {
            S1 = Field.getValue();
            // Only inline or attachment are accepted; a missing disposition further down is only a
            // warning.
            if (!SBStrUtils.sameText(S1, "inline") && !SBStrUtils.sameText(S1, "attachment")) {
              final Object[] args3 = new Object[] {S1};
              doError(SBASConstants.SB_AS_ERROR_INVALID_COMPRESSION_DISPOSITION, SBStrUtils.format("'%s' is invalid or not supported disposition for compressed data", args3), true, TSBASDispositionModifier.dmError);
            }
          }
          else {
            doError(SBASConstants.SB_AS_ERROR_NO_COMPRESSION_DISPOSITION, "No disposition specified for compressed message", false, TSBASDispositionModifier.dmWarning);
          }
        }
      }
    }
    finally {
      Field = null;
      final String[] holder = new String[1];
      system.fpc_initialize_array_unicodestring(holder, 0);
      final String[] copy = holder;
      copy[0] = S1;
      SBUtils.releaseString(copy);
      S1 = copy[0];
    }
  }

  /**
   * Progress handler used for the compressor, the decompressor and stream copying;
   * forwards to doProgressCancel.
   *
   * @param Sender the object which fired the event.
   * @param Total total amount of work.
   * @param Current amount of work already done.
   * @param Cancel receives true when the operation should be aborted.
   */
  protected final void internalProgressHandler(TObject Sender, long Total, long Current, TSBBoolean Cancel) {
    // The cancel decision is copied into the caller's Cancel object, which acts as the
    // by-reference output.
    doProgressCancel(Total, Current).fpcDeepCopy(Cancel);
  }

  protected void setLevel(int AValue) {
    // Setting the current value returns early without validation. For example, setLevel(0) throws
    // EElASCompressionError, while setLevel(9) stores 9.
    if (FLevel != AValue) {
      final int level = AValue;
      if (level < 1 || level > 9) {
        throw new EElASCompressionError("Compression level must be between 1 (lowest) and 9 (highest)", SBASConstants.SB_AS_ERROR_INVALID_COMPRESSION_LEVEL);
      }
      FLevel = AValue;
    }
  }

  protected int getLevel() {
    int result = 0;
    result = FLevel;
    return result;
  }

  public TElASSMIMECompression(TSBBaseObject AOwner) {
    super(AOwner);
    // The default compression level is 6, inside the 1 to 9 range that setLevel accepts.
    FLevel = 6;
  }

  @Override
  public void assign(TElASCompression Source) {
    // The level is copied only from another instance of this class; base fields are copied by
    // super.assign in every case.
    if ((Source instanceof TElASSMIMECompression)) {
      FLevel = ((TElASSMIMECompression) Source).FLevel;
    }
    super.assign(Source);
  }

  /**
   * FLevel keeps Java's default of 0 here instead of the 6 set by the owner constructor.
   */
  public TElASSMIMECompression() {
  }

  /**
   * Always builds this exact class regardless of cls.
   */
  public static TElASSMIMECompression create__fpcvirtualclassmethod__(Class cls, TSBBaseObject AOwner) {
    TElASSMIMECompression result = null;
    result = new TElASSMIMECompression(AOwner);
    return result;
  }

  public static TElASSMIMECompression create(Class cls, final TSBBaseObject AOwner) {
    final ClassMethodProcVar procVar = new ClassMethodProcVar();
    TElASSMIMECompression result = null;
    // Binds a procedure variable to the method named create__fpcvirtualclassmethod__ with these
    // parameter types on cls, then calls it with AOwner.
    new ClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TSBBaseObject.class}).fpcDeepCopy(procVar);
    result = procVar.invoke(AOwner);
    return result;
  }

  /**
   * Typed wrapper that lets create call the bound class method and get back a
   * TElASSMIMECompression.
   */
  private static final class ClassMethodProcVar extends FpcBaseProcVarType
  {
    public ClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }

    public ClassMethodProcVar(TMethod meth)
    {
      super(meth);
    }

    public ClassMethodProcVar()
    {
    }

    public final TElASSMIMECompression invoke(TSBBaseObject AOwner)
    {
      TElASSMIMECompression result = null;
      final Object[] box = new Object[1];
      box[0] = AOwner;
      // The argument is boxed into an Object array for invokeObjectFunc, and the untyped result is
      // cast back.
      result = (TElASSMIMECompression) invokeObjectFunc(box);
      return result;
    }

  }

}
