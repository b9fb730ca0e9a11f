/*
 * Models one message as a data payload plus optional signature, compression, encryption and
 * receipt-request layers, and turns it into or out of nested MIME entities. Saving fills unset
 * settings and then runs one of eight pipelines. Each pipeline writes the data, signature,
 * compression and encryption layers, often through temporary streams, and writes each header with
 * encodeHeader using scope flags that tell assembleHeader and the helper objects which fields
 * belong there. Loading runs the reverse path: decodeHeader and disassembleHeader read each
 * header, the helpers decrypt, decompress, decode and verify, and decodeData writes the payload.
 * Header and format errors, and those raised by the helpers, go through processError, which
 * records them in FErrors and throws unless the error is non-critical and left ignored; progress
 * and cancel answers go through doProgressCancel, whose FCancelled flag the pipelines check
 * between steps.
 */
package ObnoRix.EDI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.TEl7BitStream;
import ObnoRix.MIME.TEl8BitStream;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElBinaryStream;
import ObnoRix.MIME.TElCustomMIMEStream;
import ObnoRix.MIME.TElMessage;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMultiPartList;

import java.io.File;
import java.util.Date;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Subclasses supply the helper objects through the abstract create methods. The constructor calls
 * those factories before any of the plain fields below get their starting values, so a factory
 * still sees those fields at their Java defaults.
 */
public abstract class TElASMessage extends TSBBaseObject
{
  /**
   * Cancel answer from the most recent progress callback. doProgressCancel overwrites it on every
   * call, save resets it to false, and the pipelines skip their remaining steps while it is true.
   */
  protected boolean FCancelled;
  protected String FCharset;
  /**
   * Ordinal 0 makes decodeHeader parse without a preset charset. Any other ordinal hands FCharset
   * to the parser, and ordinal 1 also asks for strict charset handling there and in the part
   * parsing done by load.
   */
  protected TSBASCharsetMode FCharsetMode;
  protected TElASCompression FCompression;
  /**
   * Digests of the data entity as it was written or read. The save pipelines fill it through
   * TElASMessageContentDigestsStream proxies, load fills it through calcContentDigest, and
   * getContentDigest hands out copies of its values.
   */
  protected TElASMessageContentDigests FContentDigests;
  protected String FContentType;
  /**
   * Ordinal 0 is the unset value: validateSettings picks an encoding before save, and decodeData
   * falls back to dteBinary when a loaded header named none. Ordinals 1 to 4 pick the 7bit, 8bit,
   * binary and base64 cases of the switch statements below.
   */
  protected TSBASDataTransferEncoding FDataEncoding;
  protected Date FDate;
  protected TElASEncryption FEncryption;
  /**
   * Each call to processError adds an entry here, including warnings the error handler chose to
   * ignore, so load reports success only while this list stays empty.
   */
  protected TElASMessageErrorList FErrors;
  /**
   * Tokens for the EDIINT-Features header. assembleHeader joins them with ', ', and on load the
   * value is split on commas, trimmed, and empty items are dropped.
   */
  protected TElStringList FFeatures;
  protected Date FFileCreated;
  protected Date FFileModified;
  protected String FFileName;
  protected TSBASHeaderTransferEncoding FHeaderEncoding;
  /**
   * Suppresses only the warnings for a missing file name, creation date or modification date
   * parameter; a date that is present but unparsable is still reported.
   */
  protected boolean FIgnoreFileWarnings;
  protected String FMessageID;
  protected TElASReceiptRequest FReceiptRequest;
  protected TElASSignature FSignature;
  protected String FSubject;
  /**
   * When true, encodeHeader turns off long-line support in the header it builds, so the assembler
   * has to break long fields; when false, long lines are allowed.
   */
  protected boolean FUseFolding;
  /**
   * Subscriber events. The doX methods below fire each one only when a handler method is assigned,
   * and the helper objects reach several of them through the forwarding handlers the constructor
   * installs.
   */
  protected TSBASMessageDecryptEvent FOnDecrypt = new TSBASMessageDecryptEvent();
  protected TSBASMessageDecryptEvent FOnDecryptIDs = new TSBASMessageDecryptEvent();
  protected TSBASMessageDecryptEvent FOnDecrypting = new TSBASMessageDecryptEvent();
  protected TSBASMessageEncryptEvent FOnEncrypt = new TSBASMessageEncryptEvent();
  protected TSBASMessageEncryptEvent FOnEncrypting = new TSBASMessageEncryptEvent();
  protected TSBASMessageErrorEvent FOnError = new TSBASMessageErrorEvent();
  protected TSBASHeaderEvent FOnHeaderAssembled = new TSBASHeaderEvent();
  protected TSBASHeaderEvent FOnHeaderParsed = new TSBASHeaderEvent();
  protected TSBProgressEvent FOnProgress = new TSBProgressEvent();
  protected TSBASStreamReleaseEvent FOnTempRelease = new TSBASStreamReleaseEvent();
  protected TSBASStreamRequestEvent FOnTempRequest = new TSBASStreamRequestEvent();
  protected TSBASMessageSignEvent FOnSign = new TSBASMessageSignEvent();
  protected TSBASMessageSignEvent FOnSigning = new TSBASMessageSignEvent();
  protected TSBASProcessingStepStart FOnStepStart = new TSBASProcessingStepStart();
  protected TSBASMessageVerifyEvent FOnVerify = new TSBASMessageVerifyEvent();
  protected TSBASMessageVerifyEvent FOnVerifyIDs = new TSBASMessageVerifyEvent();
  protected TSBASMessageVerifyEvent FOnVerifying = new TSBASMessageVerifyEvent();

  /**
   * Fills Header with the fields of every scope bit present in scopeFlags1. One call can cover
   * several sections, so a scope of hsData|hsMessage writes the envelope fields and the content
   * fields into the same header.
   */
  protected void assembleHeader(TElMessageHeader Header, short scopeFlags1)
  {
    // Widens the short to its unsigned 16-bit value so that a set top bit does not sign-extend and
    // spoil the mask tests.
    int Scopes = scopeFlags1 & 0xffff;
    String S = "";
    TElMessageHeaderField Field = null;
    int I = 0;
    if ((((SBASCommon.hsMessage & 0xffff) & 0xffff) & Scopes & 0xffff) != 0)
    {
      // The date is written in HTTP time format. save has already run validateSettings, which
      // replaces an empty date with the current time.
      Header.addField("Date", TElHTTPUtils.dateTimeToHTTPTime(FDate), false);
      Header.addField("Message-ID", FMessageID, false);
      // Subject is optional and is left out when empty, whereas Date and Message-ID are written in
      // every message-scope header.
      if ((FSubject == null?0:FSubject.length()) != 0)
        Header.addField("Subject", FSubject, false);
      // The receipt request writes its own fields into the same header, and only when it is
      // enabled.
      if (FReceiptRequest.getEnabled())
        FReceiptRequest.save(Header);
      // The features field is written only when at least one token exists, so an empty list
      // produces no empty EDIINT-Features field.
      if (FFeatures.getCount() != 0)
      {
        S = SBStrUtils.EmptyString;
        {
          I = 0;
          int stop = FFeatures.getCount() - 1;
          if (I <= stop)
          {
            do
            {
              // The first token is taken as is and later ones are appended after ', ', so the
              // tokens A, B and C build the value 'A, B, C'.
              if (!(SBStrUtils.stringIsEmpty(S)))
              {
                String[] sHolder = new String[1];
                system.fpc_initialize_array_unicodestring(sHolder,0);
                String[] sHolderRef = sHolder;
                sHolderRef[0] = S;
                String[] sJoin = new String[3];
                system.fpc_initialize_array_unicodestring(sJoin,0);
                String[] sJoinRef = sJoin;
                String[] sJoinTarget = sJoinRef;
                sJoinTarget[0] = S;
                sJoinTarget[1] = ", ";
                sJoinTarget[2] = FFeatures.getString(I);
                // The concatenation writes its result back through the holder, which is why S is
                // reloaded from it on the next line.
                system.fpc_unicodestr_concat_multi(sHolderRef, sJoinRef);
                S = sHolderRef[0];
              }
              else
                S = FFeatures.getString(I);
              I++;
            } while(I != stop + 1);
          }
        }
        // The field is added once, after the loop, with the complete joined value. S is then
        // released because it is reused for the transfer encoding below.
        Header.addField("EDIINT-Features", S, false);
        {
          String[] sHolder = new String[1];
          system.fpc_initialize_array_unicodestring(sHolder,0);
          String[] sHolderRef = sHolder;
          sHolderRef[0] = S;
          SBUtils.releaseString(sHolderRef);
          S = sHolderRef[0];
        }
      }
    }
    // The data scope describes the payload entity itself: its content type, disposition and
    // transfer encoding.
    if ((((SBASCommon.hsData & 0xffff) & 0xffff) & Scopes & 0xffff) != 0)
    {
      if ((FContentType == null?0:FContentType.length()) != 0)
        Header.addField("Content-Type", FContentType, false);
      // Disposition is written as inline on save, although load also accepts attachment. The
      // returned field is kept so that parameters can be attached to it.
      Field = Header.addField("Content-Disposition", "inline", false);
      // File parameters are added only when a file name is set, and each date only when it is not
      // the empty date value. A message without a name therefore carries a bare 'inline'.
      if ((FFileName == null?0:FFileName.length()) != 0)
      {
        Field.addParam("filename", FFileName);
        if (!(SBUtils.isEmptyDateTime(FFileCreated)))
          Field.addParam("creation-date", SBUtils.universalDateTimeToRFC822DateTimeString(FFileCreated));
        if (!(SBUtils.isEmptyDateTime(FFileModified)))
          Field.addParam("modification-date", SBUtils.universalDateTimeToRFC822DateTimeString(FFileModified));
      }
      // The case index is the encoding ordinal minus one. validateSettings has replaced the unset
      // ordinal before save reaches this point, so one of the four tokens is chosen here.
      switch (FDataEncoding.fpcOrdinal() - 1)
      {
        case 0 :
          S = "7bit";
          break;
        case 1 :
          S = "8bit";
          break;
        case 2 :
          S = "binary";
          break;
        case 3 :
          S = "base64";
          break;
      }
      Header.addField("Content-Transfer-Encoding", S, false);
      String[] sHolder = new String[1];
      system.fpc_initialize_array_unicodestring(sHolder,0);
      String[] sHolderRef = sHolder;
      sHolderRef[0] = S;
      SBUtils.releaseString(sHolderRef);
      S = sHolderRef[0];
    }
    // Each enabled helper adds its own fields for the same scopes, in the order encryption,
    // compression, signature. The helpers decide from the scope bits which of their fields belong
    // in this header.
    if (FEncryption.getEnabled())
      FEncryption.assembleHeader(Header, (short)(Scopes));
    if (FCompression.getEnabled())
      FCompression.assembleHeader(Header, (short)(Scopes));
    if (FSignature.getEnabled())
      FSignature.assembleHeader(Header, (short)(Scopes));
    // The event fires last so that subscribers see the finished field set and can still add or
    // change fields before encodeHeader serialises the header.
    doHeaderAssembled(Header, (short)(Scopes));
  }

  /**
   * Feeds DataSize bytes from the current position of Data into FContentDigests, from init through
   * finish, and leaves the stream position where it found it.
   */
  protected void calcContentDigest(TElStream Data, long DataSize)
  {
    byte[] Buffer = new byte[0];
    long SavedPos = 0;
    int Done = 0;
    // The position is saved first because load parses the same bytes again right after the digest
    // is taken.
    SavedPos = Data.getPosition();
    try
    {
      // A negative size means digest everything up to the end: with length 10000 and position
      // 2000, the digest covers 8000 bytes.
      if (DataSize < 0)
        DataSize = Data.getLength() - SavedPos;
      {
        byte[][] bufferHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(bufferHolder,0);
        byte[][] bufferHolderRef = bufferHolder;
        bufferHolderRef[0] = Buffer;
        // Reads go through a fixed 8192-byte buffer, so the digest never needs the whole payload
        // in memory.
        SBUtils.setLength(bufferHolderRef, 8192);
        Buffer = bufferHolderRef[0];
      }
      FContentDigests.init();
      // Each pass asks for at most 8192 bytes, so a 20000-byte range is read as 8192, 8192 and
      // 3616 bytes.
      while (DataSize > 0)
      {
        Done = (int)(SBUtils.min((long)(8192), DataSize));
        Done = Data.read(Buffer, 0, Done);
        // Only the Done bytes actually returned by read are digested, so a short read does not
        // feed stale buffer content.
        FContentDigests.update(Buffer, 0, Done);
        DataSize -= Done;
      }
      // finish completes every digest in the set; getContentDigest then reads the values by
      // algorithm.
      FContentDigests.finish();
    }
    finally
    {
      byte[][] bufferHolder = new byte[1][];
      system.fpc_initialize_array_dynarr(bufferHolder,0);
      byte[][] bufferHolderRef = bufferHolder;
      bufferHolderRef[0] = Buffer;
      SBUtils.releaseArray(bufferHolderRef);
      Buffer = bufferHolderRef[0];
      // Restoring the position inside finally keeps it intact even when reading or hashing throws.
      Data.setPosition(SavedPos);
    }
  }

  /**
   * Error callback wired into the compression helper. Sender is dropped and the error takes the
   * same path as the message's own errors, so it lands in FErrors and may throw.
   */
  protected final void compressionErrorHandler(TObject Sender, int Code, String Description, boolean Critical, TSBASDispositionModifier Modifier)
  {
    processError(Modifier, Code, Description, Critical);
  }

  /**
   * Factory hooks for the subclass. The constructor calls the compression, encryption, receipt
   * request and signature factories once each, and the objects they return are owned by this
   * message and freed in Destroy.
   */
  protected abstract TElASCompression createCompression();

  protected abstract TElASEncryption createEncryption();

  protected abstract TElASReceipt createReceipt();

  protected abstract TElASReceiptRequest createReceiptRequest();

  protected abstract TElASSignature createSignature();

  /**
   * Copies Size bytes from Source, starting at Start, into Dest through a stream that undoes the
   * transfer encoding, and reports progress from 0 to Size.
   */
  protected void decodeData(TElStream Source, long Start, long Size, TElStream Dest)
  {
    Object Decoder = null;
    // A loaded header without Content-Transfer-Encoding leaves the unset ordinal 0, and the body
    // is then copied as binary, without decoding.
    if (FDataEncoding.fpcOrdinal() == 0)
      FDataEncoding = TSBASDataTransferEncoding.dteBinary;
    // The decoder reads from Source's current position, so Source is moved to the body start
    // before the decoder is built.
    Source.setPosition(Start);
    {
      // Each decoder wraps Source and is limited to Size bytes, so bytes after the body are not
      // consumed.
      switch (FDataEncoding.fpcOrdinal() - 1)
      {
        case 0 :
          Decoder = new TEl7BitStream(Source, (int)(Size), 0);
          break;
        case 1 :
          Decoder = new TEl8BitStream(Source, (int)(Size), 0);
          break;
        case 2 :
          Decoder = new TElBinaryStream(Source, (int)(Size), 0);
          break;
        case 3 :
          Decoder = new TElBase64Stream(Source, (int)(Size), 0);
          break;
      }
    }
    try
    {
      // A first progress callback with Current = 0 lets the subscriber cancel before anything is
      // written to Dest.
      if (TSBBoolean .assign(doProgressCancel(Size, 0)))
        return;
      // Intermediate progress goes through internalProgressHandler, which updates FCancelled and
      // hands the cancel answer back to the copy.
      SBASUtils.copyStream((TElStream)(Decoder), Dest, 0, Size, false, new TSBProgressEvent(this, "internalProgressHandler", new Class[] { TObject.class, long.class, long.class, TSBBoolean.class }));
      // final progress notification; its outcome does not change the result
      TSBBoolean.and(!(FCancelled), doProgressCancel(Size, Size));
    }
    finally
    {
      // The decoder is freed in finally whether the copy finishes, is cancelled or throws.
      Object[] holder = new Object[1];
      holder[0] = Decoder;
      SBUtils.freeAndNil(holder);
      Decoder = holder[0];
    }
  }

  /**
   * Reads the header block at the current position of Stream and parses it into a new header
   * object, which the caller owns and must free. A charset problem becomes a warning; any other
   * parse failure becomes a critical error.
   */
  protected TElMessageHeader decodeHeader(TElStream Stream)
  {
    AnsistringClass Buffer = null;
    String ACharset = "";
    TElMessageHeader result = null;
    int Res = 0;
    {
      String[] charsetHolder = new String[1];
      system.fpc_initialize_array_unicodestring(charsetHolder,0);
      String[] charsetHolderRef = charsetHolder;
      charsetHolderRef[0] = ACharset;
      SBUtils.setLength(charsetHolderRef, 0);
      ACharset = charsetHolderRef[0];
    }
    try
    {
      // The raw header bytes are read as an ANSI string and parsed below.
      Buffer = SBMIME.getHeaderFromStream(Stream);
      result = new TElMessageHeader();
      try
      {
        // Long lines are accepted as they are, and address fields are kept as plain text rather
        // than split into addresses.
        result.setAllowLongLines(true);
        result.setParseAddresses(false);
        // With charset mode ordinal 0 the parser gets an empty charset; any other mode supplies
        // FCharset.
        if (FCharsetMode.fpcOrdinal() != 0)
          ACharset = FCharset;
        else
        {
          String[] emptyHolder = new String[1];
          system.fpc_initialize_array_unicodestring(emptyHolder,0);
          String[] emptyHolderRef = emptyHolder;
          emptyHolderRef[0] = ACharset;
          SBUtils.setLength(emptyHolderRef, 0);
          ACharset = emptyHolderRef[0];
        }
        {
          String[] parseHolder = new String[1];
          system.fpc_initialize_array_unicodestring(parseHolder,0);
          String[] parseHolderRef = parseHolder;
          parseHolderRef[0] = ACharset;
          boolean strictCharset;
          // Strict charset handling is requested only for mode ordinal 1.
          if (FCharsetMode.fpcOrdinal() != 1)
            strictCharset = false;
          else
            strictCharset = true;
          // The parser may replace the charset through the holder, and ACharset takes the value
          // back.
          int parse = result.parse(Buffer, parseHolderRef, strictCharset);
          ACharset = parseHolderRef[0];
          Res = parse;
        }
        // Result 1 is a charset problem and is reported as a non-critical warning. Any other
        // nonzero result is critical, so processError throws and the catch below frees the
        // half-built header before rethrowing.
        if (Res != 0)
        {
          if (Res != 1)
            processError(TSBASDispositionModifier.dmError, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_HEADER, "Invalid message header", true);
          else
            processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_HEADER_CHARSET, "Invalid charset in message header", false);
        }
      }
      catch (Throwable e)
      {
        // On any failure the new header is freed here before the exception moves on, because the
        // caller never receives it.
        Object[] holder = new Object[1];
        holder[0] = result;
        SBUtils.freeAndNil(holder);
        result = (TElMessageHeader)holder[0];
        throw e;
      }
    }
    finally
    {
      {
        // The raw header text and the charset are released in finally on every path, including the
        // rethrow.
        AnsistringClass[] bufferHolder = new AnsistringClass[1];
        system.fpc_initialize_array_ansistring(bufferHolder,0);
        AnsistringClass[] bufferHolderRef = bufferHolder;
        bufferHolderRef[0] = Buffer;
        SBUtils.releaseString(bufferHolderRef);
        Buffer = bufferHolderRef[0];
      }
      {
        String[] charsetHolder = new String[1];
        system.fpc_initialize_array_unicodestring(charsetHolder,0);
        String[] charsetHolderRef = charsetHolder;
        charsetHolderRef[0] = ACharset;
        SBUtils.releaseString(charsetHolderRef);
        ACharset = charsetHolderRef[0];
      }
    }
    return result;
  }

  /**
   * Default charset that validateSettings uses when none is set. It returns utf-8 whatever the
   * message holds, and subclasses can override it.
   */
  protected String detectCharset()
  {
    String result = "";
    result = "utf-8";
    return result;
  }

  /**
   * Chooses a content type from the file name extension, compared without regard to case. '.edi'
   * gives application/edifact, '.x12' gives application/edi-x12 and '.xml' gives application/xml;
   * any other extension, or an empty file name, gives application/octet-stream.
   */
  protected String detectContentType()
  {
    String result = "";
    String S = "";
    if ((FFileName == null?0:FFileName.length()) != 0)
    {
      // The extension keeps its leading dot, so it is compared with '.edi' rather than 'edi'.
      S = SBStrUtils.sbExtractFileExt(FFileName);
      // Because sameText ignores case, a name such as 'ORDER.X12' still maps to
      // application/edi-x12.
      if (!(SBStrUtils.sameText(S, ".edi")))
        if (!(SBStrUtils.sameText(S, ".x12")))
          if (!(SBStrUtils.sameText(S, ".xml")))
            result = "application/octet-stream";
          else
            result = "application/xml";
        else
          result = "application/edi-x12";
      else
        result = "application/edifact";
      {
        String[] extHolder = new String[1];
        system.fpc_initialize_array_unicodestring(extHolder,0);
        String[] extHolderRef = extHolder;
        extHolderRef[0] = S;
        SBUtils.releaseString(extHolderRef);
        S = extHolderRef[0];
      }
    }
    else
      result = "application/octet-stream";
    return result;
  }

  /**
   * Picks the transfer encoding used when none was set: base64 when the payload will not be
   * encrypted, and binary when an enabled encryption layer will wrap it.
   */
  protected TSBASDataTransferEncoding detectDataEncoding(TElStream Data)
  {
    TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteAuto;
    if (!(FEncryption.getEnabled()))
      result = TSBASDataTransferEncoding.dteBase64;
    else
      result = TSBASDataTransferEncoding.dteBinary;
    return result;
  }

  /**
   * Header encoding used when none was set; validateSettings receives quoted-printable from it
   * unless a subclass overrides it.
   */
  protected TSBASHeaderTransferEncoding detectHeaderEncoding()
  {
    TSBASHeaderTransferEncoding result = TSBASHeaderTransferEncoding.hteAuto;
    result = TSBASHeaderTransferEncoding.hteQuotedPrintable;
    return result;
  }

  /**
   * Reads the fields of the scopes set in scopeFlags1[0] into this message. It writes back the
   * scope set, widened by whatever layers the header turns out to introduce, so the caller learns
   * which sections were present and which nested layer to expect next.
   */
  protected void disassembleHeader(TElMessageHeader Header, short[] scopeFlags1)
  {
    String S1 = "";
    String[] arrHolder = new String[0];
    system.fpc_initialize_array_unicodestring(arrHolder,0);
    String[] Arr = arrHolder;
    TElMessageHeaderField Field = null;
    int I = 0;
    S1 = SBStrUtils.EmptyString;
    try
    {
      {
        // Message scope: the outer envelope fields. After them the helpers are asked in turn
        // whether this header opens an encryption, compression or signature layer.
        if ((((SBASCommon.hsMessage & 0xffff) & 0xffff) & scopeFlags1[0] & 0xffff) != 0)
        {
          // The date is reset to the epoch first, so a missing Date field leaves a defined value
          // instead of the previous message's date.
          FDate = new Date(0);
          Field = Header.getField("Date", 0);
          if (Field != null)
          {
            try
            {
              // HTTP time is tried first; a parse exception falls through to the RFC 822 parser
              // below.
              FDate = TElHTTPUtils.httpTimeToDateTime(Field.getValue());
            }
            catch (Exception e)
            {
              // When the default exception handler asks for it, the exception is rethrown instead
              // of trying the fallback format.
              if (SBUtils.defaultExceptionHandler(e))
                throw e;
              String dateValue = Field.getValue();
              Date[] dates = new Date[1];
              dates[0] = FDate;
              // A non-critical warning is recorded only when the RFC 822 parse fails as well;
              // FDate then holds whatever the parser left in the holder.
              boolean parseRFC822TimeString = SBUtils.parseRFC822TimeString(dateValue, (Date[])(dates));
              FDate = dates[0];
              if (!(parseRFC822TimeString))
                processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_DATE, "Invalid message date", false);
            }
          }
          // A missing Message-ID is recorded as dmError but marked non-critical, so processError
          // returns unless the error handler clears Ignore.
          FMessageID = "";
          Field = Header.getField("Message-ID", 0);
          if (Field == null)
            processError(TSBASDispositionModifier.dmError, SBASConstants.SB_AS_ERROR_NO_MESSAGE_ID, "No message ID specified", false);
          else
            FMessageID = Field.getValue();
          FSubject = "";
          Field = Header.getField("Subject", 0);
          if (Field != null)
            FSubject = Field.getValue();
          // Features are cleared before refilling, so a second load on the same object does not
          // pile up tokens. An input value of ' A, ,B ' gives the two entries A and B.
          FFeatures.clear();
          Field = Header.getField("EDIINT-Features", 0);
          if (Field != null)
          {
            // char 44 is the comma; the split result is trimmed item by item below.
            Arr = SBStrUtils.stringSplit(Field.getValue(), (char)(44), true);
            {
              I = 0;
              int stop = (Arr != null?Arr.length:0) - 1;
              if (I <= stop)
              {
                do
                {
                  S1 = SBStrUtils.stringTrim(Arr[I]);
                  if (!(SBStrUtils.stringIsEmpty(S1)))
                    FFeatures.add(S1);
                  I++;
                } while(I != stop + 1);
              }
            }
          }
          // The receipt request helper reads its own fields from the envelope header.
          FReceiptRequest.load(Header);
          {
            // The helpers are asked in turn, encryption first, and each may add its own scope bit
            // through the holder. The chain stops at the first one that reports itself enabled; if
            // none does, hsData is added so that the content fields below are read from this same
            // header.
            short[] encFlags = new short[1];
            encFlags[0] = (short)(scopeFlags1[0] & 0xffff);
            FEncryption.disassembleHeader(Header, (short[])(encFlags));
            scopeFlags1[0] = (short)(encFlags[0] & 0xffff);
          }
          if (!(FEncryption.getEnabled()))
          {
            {
              short[] compFlags = new short[1];
              compFlags[0] = (short)(scopeFlags1[0] & 0xffff);
              FCompression.disassembleHeader(Header, (short[])(compFlags));
              scopeFlags1[0] = (short)(compFlags[0] & 0xffff);
            }
            if (!(FCompression.getEnabled()))
            {
              {
                short[] sigFlags = new short[1];
                sigFlags[0] = (short)(scopeFlags1[0] & 0xffff);
                FSignature.disassembleHeader(Header, (short[])(sigFlags));
                scopeFlags1[0] = (short)(sigFlags[0] & 0xffff);
              }
              if (!(FSignature.getEnabled()))
              {
                short[] dataFlags = new short[1];
                dataFlags[0] = (short)(scopeFlags1[0] & 0xffff);
                SBASUtils.include((short[])(dataFlags), (short)((SBASCommon.hsData & 0xffff) & 0xffff));
                scopeFlags1[0] = (short)(dataFlags[0] & 0xffff);
              }
            } 
          }
        } 
        // the layers found so far decide which nested layer is expected next
        int currentScopes = scopeFlags1[0] & 0xffff;
        // The chain below compares the whole flag set, not single bits. A set equal to hsEncrypted
        // alone asks compression, then signature, then falls back to data, while
        // hsSigned|hsCompressed goes straight to data. A set that still contains hsMessage or
        // hsData matches none of the branches.
        int encryptedBit = ((SBASCommon.hsEncrypted & 0xffff) & 0xffff);
        int signedBit = ((SBASCommon.hsSigned & 0xffff) & 0xffff);
        int compressedBit = ((SBASCommon.hsCompressed & 0xffff) & 0xffff);
        // Directly inside encryption any layer may follow, so compression, then signature, then
        // plain data are tried in that order.
        if (currentScopes == encryptedBit)
        {
          {
            short[] compFlags = new short[1];
            compFlags[0] = (short)(scopeFlags1[0] & 0xffff);
            FCompression.disassembleHeader(Header, (short[])(compFlags));
            scopeFlags1[0] = (short)(compFlags[0] & 0xffff);
          }
          if (!(FCompression.getEnabled()))
          {
            {
              short[] sigFlags = new short[1];
              sigFlags[0] = (short)(scopeFlags1[0] & 0xffff);
              FSignature.disassembleHeader(Header, (short[])(sigFlags));
              scopeFlags1[0] = (short)(sigFlags[0] & 0xffff);
            }
            if (!(FSignature.getEnabled()))
            {
              short[] dataFlags = new short[1];
              dataFlags[0] = (short)(scopeFlags1[0] & 0xffff);
              SBASUtils.include((short[])(dataFlags), (short)((SBASCommon.hsData & 0xffff) & 0xffff));
              scopeFlags1[0] = (short)(dataFlags[0] & 0xffff);
            }
          }
        }
        else
          if (currentScopes == signedBit || currentScopes == ((encryptedBit | signedBit) & 0xffff))
          {
            {
              // Inside a signed entity, on its own or under encryption, only the compression
              // helper is asked before falling back to data.
              short[] compFlags = new short[1];
              compFlags[0] = (short)(scopeFlags1[0] & 0xffff);
              FCompression.disassembleHeader(Header, (short[])(compFlags));
              scopeFlags1[0] = (short)(compFlags[0] & 0xffff);
            }
            if (!(FCompression.getEnabled()))
            {
              short[] dataFlags = new short[1];
              dataFlags[0] = (short)(scopeFlags1[0] & 0xffff);
              SBASUtils.include((short[])(dataFlags), (short)((SBASCommon.hsData & 0xffff) & 0xffff));
              scopeFlags1[0] = (short)(dataFlags[0] & 0xffff);
            }
          }
          else
            if (currentScopes == compressedBit || currentScopes == ((encryptedBit | compressedBit) & 0xffff))
            {
              {
                // Inside a compressed entity, on its own or under encryption, only the signature
                // helper is asked before falling back to data.
                short[] sigFlags = new short[1];
                sigFlags[0] = (short)(scopeFlags1[0] & 0xffff);
                FSignature.disassembleHeader(Header, (short[])(sigFlags));
                scopeFlags1[0] = (short)(sigFlags[0] & 0xffff);
              }
              if (!(FSignature.getEnabled()))
              {
                short[] dataFlags = new short[1];
                dataFlags[0] = (short)(scopeFlags1[0] & 0xffff);
                SBASUtils.include((short[])(dataFlags), (short)((SBASCommon.hsData & 0xffff) & 0xffff));
                scopeFlags1[0] = (short)(dataFlags[0] & 0xffff);
              }
            }
            else
              if (currentScopes == ((signedBit | compressedBit) & 0xffff) || currentScopes == ((encryptedBit | signedBit | compressedBit) & 0xffff))
              {
                // Once both signing and compression have been seen, no further layer is looked
                // for, and this header is treated as the data header.
                short[] dataFlags = new short[1];
                dataFlags[0] = (short)(scopeFlags1[0] & 0xffff);
                SBASUtils.include((short[])(dataFlags), (short)((SBASCommon.hsData & 0xffff) & 0xffff));
                scopeFlags1[0] = (short)(dataFlags[0] & 0xffff);
              }
        // Data scope: the payload's content type, its disposition with file parameters, and its
        // transfer encoding.
        if ((((SBASCommon.hsData & 0xffff) & 0xffff) & scopeFlags1[0] & 0xffff) != 0)
        {
          FContentType = "";
          Field = Header.getField("Content-Type", 0);
          if (Field == null)
            processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_NO_CONTENT_TYPE, "No content type specified", false);
          else
            FContentType = Field.getValue();
          Field = Header.getField("Content-Disposition", 0);
          if (Field != null)
          {
            S1 = Field.getValue();
            // Anything other than inline or attachment, compared without regard to case, is a
            // critical error and throws through processError.
            if (!(SBStrUtils.sameText(S1, "inline")) && !(SBStrUtils.sameText(S1, "attachment")))
              processError(TSBASDispositionModifier.dmError, SBASConstants.SB_AS_ERROR_INVALID_CONTENT_DISPOSITION, SBStrUtils.format("'%s' is invalid or not supported disposition", new Object[] { S1 }), true);
            // The file name and both dates are reset before reading, so absent parameters do not
            // keep values from an earlier message.
            FFileName = "";
            I = Field.getParamIndexByName("filename");
            if (I < 0)
            {
              if (!(FIgnoreFileWarnings))
                processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_NO_FILE_NAME, "No file name specified", false);
            }
            else
              FFileName = Field.getParamValue(I);
            // Reset to the epoch, which is also the value left in place when the parameter is
            // missing or cannot be parsed.
            FFileCreated = new Date(0);
            I = Field.getParamIndexByName("creation-date");
            if (I < 0)
            {
              if (!(FIgnoreFileWarnings))
                processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_NO_FILE_CREATION_DATE, "No file creation time specified", false);
            }
            else
            {
              S1 = Field.getParamValue(I);
              {
                Date[] dates = new Date[1];
                dates[0] = FFileCreated;
                // Parsed as an RFC 822 date converted to universal time; a failure records a
                // warning that quotes the raw value.
                boolean rfc822TimeStringToUniversalTime = SBUtils.rfc822TimeStringToUniversalTime(S1, (Date[])(dates));
                FFileCreated = dates[0];
                if (!(rfc822TimeStringToUniversalTime))
                  processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_INVALID_FILE_CREATION_DATE, SBStrUtils.format("'%s' is not valid file creation date", new Object[] { S1 }), false);
              }
            } 
            FFileModified = new Date(0);
            I = Field.getParamIndexByName("modification-date");
            if (I < 0)
            {
              if (!(FIgnoreFileWarnings))
                processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_NO_FILE_MODIFICATION_DATE, "No file modification time specified", false);
            }
            else
            {
              S1 = Field.getParamValue(I);
              {
                Date[] dates = new Date[1];
                dates[0] = FFileModified;
                boolean rfc822TimeStringToUniversalTime = SBUtils.rfc822TimeStringToUniversalTime(S1, (Date[])(dates));
                FFileModified = dates[0];
                if (!(rfc822TimeStringToUniversalTime))
                  processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_INVALID_FILE_MODIFICATION_DATE, SBStrUtils.format("'%s' is not valid file modification date", new Object[] { S1 }), false);
              }
            } 
          }
          else
            processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_NO_CONTENT_DISPOSITION, "No content disposition specified", false);
          // The encoding is reset to the unset value first. If the field is missing it stays
          // unset, and decodeData later treats the body as binary.
          FDataEncoding = TSBASDataTransferEncoding.dteAuto;
          Field = Header.getField("Content-Transfer-Encoding", 0);
          if (Field != null)
          {
            S1 = Field.getValue();
            // The token match ignores case, so 'BASE64' selects dteBase64. An unknown token is a
            // critical error that throws before the encoding is changed.
            if (!(SBStrUtils.sameText(S1, "7bit")))
              if (!(SBStrUtils.sameText(S1, "8bit")))
                if (!(SBStrUtils.sameText(S1, "binary")))
                  if (!(SBStrUtils.sameText(S1, "base64")))
                    processError(TSBASDispositionModifier .dmError, SBASConstants.SB_AS_ERROR_INVALID_CONTENT_TRANSFER_ENCODING, SBStrUtils.format("'%s' is invalid or not supported transfer encoding", new Object[] { S1 }), true);
                  else
                    FDataEncoding = TSBASDataTransferEncoding.dteBase64;
                else
                  FDataEncoding = TSBASDataTransferEncoding.dteBinary;
              else
                FDataEncoding = TSBASDataTransferEncoding.dte8Bit;
            else
              FDataEncoding = TSBASDataTransferEncoding.dte7Bit;
          }
          else
            processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_NO_CONTENT_TRANSFER_ENCODING, "No content transfer encoding specified", false);
        }
        // The signed and signature-data scopes let the signature helper read its own fields from
        // the header of a multipart part.
        if ((((SBASCommon.hsSigned & 0xffff) & 0xffff) & scopeFlags1[0] & 0xffff) != 0)
        {
          short[] sigFlags = new short[1];
          sigFlags[0] = (short)(scopeFlags1[0] & 0xffff);
          FSignature.disassembleHeader(Header, (short[])(sigFlags));
          scopeFlags1[0] = (short)(sigFlags[0] & 0xffff);
        }
        if ((((SBASCommon.hsSignatureData & 0xffff) & 0xffff) & scopeFlags1[0] & 0xffff) != 0)
        {
          short[] sigFlags = new short[1];
          sigFlags[0] = (short)(scopeFlags1[0] & 0xffff);
          FSignature.disassembleHeader(Header, (short[])(sigFlags));
          scopeFlags1[0] = (short)(sigFlags[0] & 0xffff);
        }
      }
    }
    finally
    {
      // Field only points into Header, which the caller owns, so it is just cleared here while the
      // scratch string is released.
      Field = null;
      {
        String[] s1Holder = new String[1];
        system.fpc_initialize_array_unicodestring(s1Holder,0);
        String[] s1HolderRef = s1Holder;
        s1HolderRef[0] = S1;
        SBUtils.releaseString(s1HolderRef);
        S1 = s1HolderRef[0];
      }
    }
  }

  /**
   * The doX methods that follow fire their event only when a handler method is assigned, and pass
   * this message as sender; with no handler each one does nothing.
   */
  protected void doDecrypt(TElASMessageDecryptor Decryptor)
  {
    if (FOnDecrypt.method.code != null)
      FOnDecrypt.invoke(this, Decryptor);
  }

  protected void doDecryptIDs(TElASMessageDecryptor Decryptor)
  {
    if (FOnDecryptIDs.method.code != null)
      FOnDecryptIDs.invoke(this, Decryptor);
  }

  protected void doDecrypting(TElASMessageDecryptor Decryptor)
  {
    if (FOnDecrypting.method.code != null)
      FOnDecrypting.invoke(this, Decryptor);
  }

  protected void doEncrypt(TElASMessageEncryptor Encryptor)
  {
    if (FOnEncrypt.method.code != null)
      FOnEncrypt.invoke(this, Encryptor);
  }

  protected void doEncrypting(TElASMessageEncryptor Encryptor)
  {
    if (FOnEncrypting.method.code != null)
      FOnEncrypting.invoke(this, Encryptor);
  }

  /**
   * The handler works on its own single-slot holders, seeded from the caller's modifier and report
   * tag, and whatever it leaves there is copied back. It may also change Ignore directly. Without
   * a handler all three stay as they were passed.
   */
  protected void doError(int Code, String Description, boolean Critical, TSBASDispositionModifier[] Modifier, String[] ReportTag, TSBBoolean Ignore)
  {
    if (FOnError.method.code != null)
    {
      {
        TSBASDispositionModifier[] modifiers = new TSBASDispositionModifier[1];
        system.fpc_initialize_array_object(modifiers,0,TSBASDispositionModifier . dmWarning);
        TSBASDispositionModifier[] modifiersRef = modifiers;
        modifiersRef[0] = Modifier[0];
        String[] reportTags = new String[1];
        system.fpc_initialize_array_unicodestring(reportTags,0);
        String[] reportTagsRef = reportTags;
        reportTagsRef[0] = ReportTag[0];
        FOnError.invoke(this, Code, Description, Critical, (TSBASDispositionModifier[])(modifiersRef), (String[])(reportTagsRef), Ignore);
        Modifier[0] = modifiersRef[0];
        ReportTag[0] = reportTagsRef[0];
      }
    }
  }

  /**
   * Scopes are passed on as the unsigned 16-bit value, so subscribers can test the same bits
   * assembleHeader used.
   */
  protected void doHeaderAssembled(TElMessageHeader Header, short scopeFlags1)
  {
    int Scopes = scopeFlags1 & 0xffff;
    if (FOnHeaderAssembled.method.code != null)
      FOnHeaderAssembled.invoke(this, Header, (short)(Scopes));
  }

  protected void doHeaderParsed(TElMessageHeader Header, short scopeFlags1)
  {
    int Scopes = scopeFlags1 & 0xffff;
    if (FOnHeaderParsed.method.code != null)
      FOnHeaderParsed.invoke(this, Header, (short)(Scopes));
  }

  /**
   * Hands a subscriber-supplied temporary stream back to its owner; releaseTempStream calls it
   * only for streams this message is not freeing itself.
   */
  protected void doReleaseTempStream(TElStream Stream)
  {
    if (FOnTempRelease.method.code != null)
      FOnTempRelease.invoke(this, Stream);
  }

  /**
   * The handler always starts from an empty slot, whatever Stream[0] held. It may supply a stream
   * and say through FreeStream whether this message should free it.
   */
  protected void doRequestTempStream(TElStream[] Stream, TSBBoolean FreeStream)
  {
    if (FOnTempRequest.method.code != null)
    {
      {
        TElStream[] streams = new TElStream[1];
        FOnTempRequest.invoke(this, (TElStream[])(streams), FreeStream);
        Stream[0] = streams[0];
      }
    }
  }

  protected void doSign(TElASMessageSigner Signer)
  {
    if (FOnSign.method.code != null)
      FOnSign.invoke(this, Signer);
  }

  protected void doSigning(TElASMessageSigner Signer)
  {
    if (FOnSigning.method.code != null)
      FOnSigning.invoke(this, Signer);
  }

  protected void doStepStart(TSBASMessageProcessingStep Step, boolean ProgressAvailable)
  {
    if (FOnStepStart.method.code != null)
      FOnStepStart.invoke(this, Step, ProgressAvailable);
  }

  /**
   * Asks the progress subscriber whether to cancel. The answer starts as false and the handler may
   * flip it; FCancelled is set to that answer on every call, so a later callback that answers
   * false clears an earlier cancel.
   */
  protected TSBBoolean doProgressCancel(long Total, long Current)
  {
    TSBBoolean result = new TSBBoolean();
    TSBBoolean .assign(false).fpcDeepCopy(result);
    if (FOnProgress.method.code != null)
      FOnProgress.invoke(this, Total, Current, result);
    FCancelled = TSBBoolean .assign(result);
    return result;
  }

  protected void doVerify(TElASMessageVerifier Verifier)
  {
    if (FOnVerify.method.code != null)
      FOnVerify.invoke(this, Verifier);
  }

  protected void doVerifyIDs(TElASMessageVerifier Verifier)
  {
    if (FOnVerifyIDs.method.code != null)
      FOnVerifyIDs.invoke(this, Verifier);
  }

  protected void doVerifying(TElASMessageVerifier Verifier)
  {
    if (FOnVerifying.method.code != null)
      FOnVerifying.invoke(this, Verifier);
  }

  /**
   * Transfer-encodes everything from Source's current position to its end into Dest, and reports
   * progress from 0 to the number of source bytes.
   */
  protected void encodeData(TElStream Source, TElStream Dest)
  {
    Object Encoder = null;
    long Size = 0;
    {
      switch (FDataEncoding.fpcOrdinal() - 1)
      {
        case 0 :
          Encoder = new TEl7BitStream(Dest, -1, 0);
          break;
        case 1 :
          Encoder = new TEl8BitStream(Dest, -1, 0);
          break;
        case 2 :
          Encoder = new TElBinaryStream(Dest, -1, 0);
          break;
        case 3 :
          Encoder = new TElBase64Stream(Dest, -1, 0);
          break;
      }
    }
    try
    {
      // Only the bytes after the current position count: length 5000 at position 1000 gives a Size
      // of 4000, which is both the progress total and the copy length.
      Size = Source.getLength() - Source.getPosition();
      if (TSBBoolean .assign(doProgressCancel(Size, 0)))
        return;
      // Copies into the encoder, which writes the encoded bytes to Dest. FDataEncoding must
      // already hold one of the four set values, which validateSettings ensures before save.
      SBASUtils.copyStream(Source, (TElStream)(Encoder), Source.getPosition(), Size, false, new TSBProgressEvent(this, "internalProgressHandler", new Class[] { TObject.class, long.class, long.class, TSBBoolean.class }));
      ((TElCustomMIMEStream)Encoder).flush();
      // final progress notification; its outcome does not change the result
      TSBBoolean.and(!(FCancelled), doProgressCancel(Size, Size));
    }
    finally
    {
      // The encoder was flushed at the end of the try block so its last bytes reach Dest; here it
      // is freed on every path.
      Object[] holder = new Object[1];
      holder[0] = Encoder;
      SBUtils.freeAndNil(holder);
      Encoder = holder[0];
    }
  }

  /**
   * Builds a fresh header for the given scopes, serialises it with FCharset and the header
   * encoding, writes it to Dest and ends it with an empty line, so the entity body can follow
   * directly.
   */
  protected void encodeHeader(short scopeFlags1, TElStream Dest)
  {
    int Scopes = scopeFlags1 & 0xffff;
    AnsistringClass Buffer = null;
    TElMessageHeader Header = null;
    int Res = 0;
    Header = new TElMessageHeader();
    try
    {
      // FUseFolding turns long-line support off, which leaves the assembler to fold long fields.
      Header.setAllowLongLines(!(FUseFolding));
      assembleHeader(Header, (short)(Scopes));
      {
        AnsistringClass[] bufferHolder = new AnsistringClass[1];
        system.fpc_initialize_array_ansistring(bufferHolder,0);
        AnsistringClass[] bufferHolderRef = bufferHolder;
        bufferHolderRef[0] = Buffer;
        // The header encoding ordinal indexes SBASCommon.Encodings to get the encoding handed to
        // the assembler. validateSettings has replaced the unset value with quoted-printable by
        // the time save gets here.
        int assemble = Header.assemble(bufferHolderRef, FCharset, SBASCommon .Encodings[FHeaderEncoding.fpcOrdinal()], null);
        Buffer = bufferHolderRef[0];
        Res = assemble;
      }
      // A failed assembly throws directly instead of going through processError, so an error
      // handler cannot ignore it; the message text includes the scope value.
      if (Res != 0)
        throw new EElASMessageError(SBStrUtils.format("Failed to assemble a message header. Scopes: %s", new Object[] { Scopes }), SBASConstants.SB_AS_ERROR_HEADER_ASSEMBLING_FAILED);
      // The assembled text is written as raw bytes; a null buffer writes zero bytes.
      Dest.write(SBUtils.bytesOfAnsiString(Buffer), 0, Buffer == null?0:Buffer.length());
      {
        AnsistringClass[] bufferHolder = new AnsistringClass[1];
        system.fpc_initialize_array_ansistring(bufferHolder,0);
        AnsistringClass[] bufferHolderRef = bufferHolder;
        bufferHolderRef[0] = Buffer;
        SBUtils.releaseString(bufferHolderRef);
        Buffer = bufferHolderRef[0];
      }
      // The empty line ends the header block, and the body written next starts right after it.
      SBASUtils.writeLine(Dest, "");
    }
    finally
    {
      Object[] holder = new Object[1];
      holder[0] = Header;
      SBUtils.freeAndNil(holder);
      Header = (TElMessageHeader)holder[0];
    }
  }

  /**
   * Forwarding handlers that the constructor installs in the helpers. Each drops the helper as
   * Sender and fires the matching message event, where subscribers see this message as the sender.
   */
  protected final void encryptionDecryptHandler(TObject Sender, TElASMessageDecryptor Decryptor)
  {
    doDecrypt(Decryptor);
  }

  protected final void encryptionDecryptIDsHandler(TObject Sender, TElASMessageDecryptor Decryptor)
  {
    doDecryptIDs(Decryptor);
  }

  protected final void encryptionDecryptingHandler(TObject Sender, TElASMessageDecryptor Decryptor)
  {
    doDecrypting(Decryptor);
  }

  protected final void encryptionEncryptHandler(TObject Sender, TElASMessageEncryptor Encryptor)
  {
    doEncrypt(Encryptor);
  }

  protected final void encryptionEncryptingHandler(TObject Sender, TElASMessageEncryptor Encryptor)
  {
    doEncrypting(Encryptor);
  }

  protected final void encryptionErrorHandler(TObject Sender, int Code, String Description, boolean Critical, TSBASDispositionModifier Modifier)
  {
    processError(Modifier, Code, Description, Critical);
  }

  /**
   * Returns a copy of the digest computed with the algorithm that getContentDigestAlgorithm
   * reports for the current signature.
   */
  protected byte[] getContentDigest()
  {
    byte[] result = new byte[0];
    result = getContentDigest(getContentDigestAlgorithm());
    return result;
  }

  /**
   * SHA-1 unless the signature is enabled and is a TElASSMIMESignature, in which case that
   * signature's own digest algorithm is used.
   */
  protected TSBASSignatureDigestAlgorithm getContentDigestAlgorithm()
  {
    TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm.sdaSHA1;
    if (!(FSignature.getEnabled()) || !(FSignature instanceof TElASSMIMESignature))
      result = TSBASSignatureDigestAlgorithm.sdaSHA1;
    else
      result = (((TElASSMIMESignature)FSignature)).getDigestAlgorithm();
    return result;
  }

  /**
   * Maps an error code to a disposition report tag by walking fixed code ranges; any code outside
   * them gets 'unexpected-processing-error'. Traced through the nested tests: 8194 and 8199 give
   * authentication-failed; 8203-8205, 8211-8212 and 8214-8215 give integrity-check-failed;
   * 10003-10004, 10006, 10008 and 10035 give decryption-failed; 10020-10023 give unsupported
   * format; 10024, 10026 and 10027 give unsupported mic-algorithms.
   */
  protected String getErrorReportTag(int Code, TSBASDispositionModifier Modifier, boolean Critical)
  {
    String result = "";
    {
      // Each level subtracts the width of the range just passed. For Code 8204: k2 = 10, which is
      // not 5, so k4 = 5, which is at least 4; then k6 = 1, which is at most 2, giving
      // integrity-check-failed.
      int k0 = Code;
      if (k0 >= 8194)
      {
        int k1 = k0;
        int k2 = k0 - 8194;
        if (k1 == 8194)
          {
            result = "authentication-failed";
            return result;
          }
          else
          {
            int k3 = k2;
            int k4 = k2 - 5;
            if (k3 == 5)
              {
                result = "authentication-failed";
                return result;
              }
            else
            {
              int k5 = k4;
              int k6 = k4 - 4;
              if (k5 >= 4)
              {
                int k7 = k6;
                int k8 = k6 - 2;
                if (k7 <= 2)
                  {
                    result = "integrity-check-failed";
                    return result;
                  }
                else
                {
                  int k9 = k8;
                  int k10 = k8 - 6;
                  if (k9 >= 6)
                  {
                    int k11 = k10;
                    int k12 = k10 - 1;
                    if (k11 <= 1)
                      {
                        result = "integrity-check-failed";
                        return result;
                      }
                    else
                    {
                      int k13 = k12;
                      int k14 = k12 - 2;
                      if (k13 >= 2)
                      {
                        int k15 = k14;
                        int k16 = k14 - 1;
                        if (k15 <= 1)
                          {
                            result = "integrity-check-failed";
                            return result;
                          }
                        else
                        {
                          // For Code 10003, k16 = 1788, which passes this test, and k18 = 0 gives
                          // decryption-failed. For 10035 the later subtractions leave k39 = 8,
                          // which gives decryption-failed as well, while 10025 drops out of every
                          // test and falls through to the default.
                          int k17 = k16;
                          int k18 = k16 - 1788;
                          if (k17 >= 1788)
                          {
                            int k19 = k18;
                            int k20 = k18 - 1;
                            if (k19 <= 1)
                              {
                                result = "decryption-failed";
                                return result;
                              }
                            else
                            {
                              int k21 = k20;
                              int k22 = k20 - 2;
                              if (k21 == 2)
                                {
                                  result = "decryption-failed";
                                  return result;
                                }
                              else
                              {
                                int k23 = k22;
                                int k24 = k22 - 2;
                                if (k23 == 2)
                                  {
                                    result = "decryption-failed";
                                    return result;
                                  }
                                else
                                {
                                  int k25 = k24;
                                  int k26 = k24 - 12;
                                  if (k25 >= 12)
                                  {
                                    int k27 = k26;
                                    int k28 = k26 - 1;
                                    if (k27 <= 1)
                                      {
                                        result = "unsupported format";
                                        return result;
                                      }
                                    else
                                    {
                                      int k29 = k28;
                                      int k30 = k28 - 1;
                                      if (k29 >= 1)
                                      {
                                        int k31 = k30;
                                        int k32 = k30 - 1;
                                        if (k31 <= 1)
                                          {
                                            result = "unsupported format";
                                            return result;
                                          }
                                        else
                                        {
                                          int k33 = k32;
                                          int k34 = k32 - 1;
                                          if (k33 == 1)
                                            {
                                              result = "unsupported mic-algorithms";
                                              return result;
                                            }
                                          else
                                          {
                                            int k35 = k34;
                                            int k36 = k34 - 2;
                                            if (k35 >= 2)
                                            {
                                              int k37 = k36;
                                              int k38 = k36 - 1;
                                              if (k37 <= 1)
                                                {
                                                  result = "unsupported mic-algorithms";
                                                  return result;
                                                }
                                              else
                                              {
                                                int k39 = k38;
                                                if (k39 == 8)
                                                  {
                                                    result = "decryption-failed";
                                                    return result;
                                                  }
                                              }
                                            }
                                          }
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
      }
    }
    result = "unexpected-processing-error";
    return result;
  }

  /**
   * Progress callback handed to copy loops and helpers. It goes through doProgressCancel, so
   * FCancelled is updated, and copies the answer into Cancel so the caller can stop.
   */
  protected final void internalProgressHandler(TObject Sender, long Total, long Current, TSBBoolean Cancel)
  {
    doProgressCancel(Total, Current).fpcDeepCopy(Cancel);
  }

  /**
   * Central error path. It derives a report tag, lets the error subscriber adjust the modifier,
   * the tag and Ignore, records the result in FErrors, and then either returns or throws
   * EElASMessageError with the description and code.
   */
  protected void processError(TSBASDispositionModifier Modifier, int Code, String Description, boolean Critical)
  {
    TSBBoolean Ignore = new TSBBoolean();
    String ReportTag = "";
    boolean notCritical;
    if (!(Critical))
      notCritical = true;
    else
      notCritical = false;
    // Ignore starts as the opposite of Critical, so without a handler a warning is recorded and
    // returned from, while a critical error throws.
    TSBBoolean .assign(notCritical).fpcDeepCopy(Ignore);
    // The tag is derived before the handler runs, so the subscriber sees it and may replace it.
    ReportTag = getErrorReportTag(Code, Modifier, Critical);
    {
      TSBASDispositionModifier[] modifiers = new TSBASDispositionModifier[1];
      system.fpc_initialize_array_object(modifiers,0,TSBASDispositionModifier . dmWarning);
      TSBASDispositionModifier[] modifiersRef = modifiers;
      modifiersRef[0] = Modifier;
      String[] reportTags = new String[1];
      system.fpc_initialize_array_unicodestring(reportTags,0);
      String[] reportTagsRef = reportTags;
      reportTagsRef[0] = ReportTag;
      doError(Code, Description, Critical, (TSBASDispositionModifier[])(modifiersRef), (String[])(reportTagsRef), Ignore);
      Modifier = modifiersRef[0];
      ReportTag = reportTagsRef[0];
    }
    // The error is recorded even when it will be ignored, which is why load returns false after
    // any warning.
    FErrors.add(Code, ReportTag, Description, Modifier, true);
    {
      String[] reportTags = new String[1];
      system.fpc_initialize_array_unicodestring(reportTags,0);
      String[] reportTagsRef = reportTags;
      reportTagsRef[0] = ReportTag;
      SBUtils.releaseString(reportTagsRef);
      ReportTag = reportTagsRef[0];
    }
    // Returns only for a non-critical error whose Ignore is still true. A critical error throws
    // whatever the handler set, and a warning also throws if the handler sets Ignore to false.
    if (!(Critical) && !(TSBBoolean .not(Ignore)))
      return;
    throw new EElASMessageError(Description, Code);
  }

  protected void receiptRequestErrorHandler(TObject Sender, int Code, String Description, boolean Critical, TSBASDispositionModifier Modifier)
  {
    processError(Modifier, Code, Description, Critical);
  }

  /**
   * Gives back a stream obtained from requestTempStream. If this message owns it, it is freed;
   * otherwise it goes back to the subscriber through the release event. The slot ends up cleared
   * either way, so a second call, such as the finally blocks make after an early release, finds
   * null and does nothing.
   */
  protected void releaseTempStream(TElStream[] Stream, boolean FreeStream)
  {
    if (Stream[0] != null)
    {
      if (!(FreeStream))
      {
        doReleaseTempStream(Stream[0]);
        Stream[0] = null;
      }
      else
      {
        Object[] holder = new Object[1];
        holder[0] = Stream[0];
        SBUtils.freeAndNil(holder);
        Stream[0] = (TElStream)holder[0];
      } 
    }
  }

  /**
   * Gets a scratch stream. A subscriber may provide one; if none is provided, a memory stream is
   * created and FreeStream is set to true so that releaseTempStream frees it.
   */
  protected void requestTempStream(TElStream[] Stream, TSBBoolean FreeStream)
  {
    Stream[0] = null;
    Stream[0] = null;
    // FreeStream is reset before the event, so a subscriber that leaves it alone keeps ownership
    // of its own stream.
    TSBBoolean .assign(false).fpcDeepCopy(FreeStream);
    {
      TElStream[] streams = new TElStream[1];
      streams[0] = Stream[0];
      doRequestTempStream(streams, FreeStream);
      Stream[0] = streams[0];
    }
    if (Stream[0] == null)
    {
      Stream[0] = new TElMemoryStream();
      TSBBoolean .assign(true).fpcDeepCopy(FreeStream);
    }
  }

  protected final void signatureErrorHandler(TObject Sender, int Code, String Description, boolean Critical, TSBASDispositionModifier Modifier)
  {
    processError(Modifier, Code, Description, Critical);
  }

  protected final void signatureSignHandler(TObject Sender, TElASMessageSigner Signer)
  {
    doSign(Signer);
  }

  protected final void signatureSigningHandler(TObject Sender, TElASMessageSigner Signer)
  {
    doSigning(Signer);
  }

  protected final void signatureVerifyHandler(TObject Sender, TElASMessageVerifier Verifier)
  {
    doVerify(Verifier);
  }

  protected final void signatureVerifyIDsHandler(TObject Sender, TElASMessageVerifier Verifier)
  {
    doVerifyIDs(Verifier);
  }

  protected final void signatureVerifyingHandler(TObject Sender, TElASMessageVerifier Verifier)
  {
    doVerifying(Verifier);
  }

  /**
   * Fills every setting still unset before save: for example, an empty content type with file name
   * 'data.xml' becomes application/xml, and an empty date becomes the current time. Enabled
   * helpers then check their own settings against the same data.
   */
  protected void validateSettings(TElStream Data)
  {
    if ((FCharset == null?0:FCharset.length()) == 0)
      FCharset = detectCharset();
    if ((FContentType == null?0:FContentType.length()) == 0)
      FContentType = detectContentType();
    if (FDataEncoding.fpcOrdinal() == 0)
      FDataEncoding = detectDataEncoding(Data);
    if (SBUtils.isEmptyDateTime(FDate))
      FDate = SBUtils.dateTimeNow();
    if (FHeaderEncoding.fpcOrdinal() == 0)
      FHeaderEncoding = detectHeaderEncoding();
    // A new message ID is generated and passed through quoteMessageID before it is stored.
    if ((FMessageID == null?0:FMessageID.length()) == 0)
      FMessageID = SBASUtils.quoteMessageID(TElMessage.generateMessageID());
    // Helpers are checked in the order receipt request, signature, encryption, and only when
    // enabled.
    if (FReceiptRequest.getEnabled())
      FReceiptRequest.validateSettings(Data);
    if (FSignature.getEnabled())
      FSignature.validateSettings(Data);
    if (FEncryption.getEnabled())
      FEncryption.validateSettings(Data);
  }

  /**
   * Writes signed, compressed and encrypted output, where the nesting of the inner layers depends
   * on the signature. Without a compressing TElASSMIMESignature, the data is compressed inside the
   * signed part; with one, the whole signed multipart is compressed. Either way the result is
   * encrypted into DestBody and the outer header goes to DestHeaders.
   */
  protected final void saveEncryptedCompressedSigned(TElStream Data, TElStream DestHeaders, TElStream DestBody)
  {
    TSBBoolean FreeEncoded = new TSBBoolean();
    TSBBoolean FreeSigned = new TSBBoolean();
    TSBBoolean FreeCompressed = new TSBBoolean();
    TElStream Encoded = null;
    TElStream Signed = null;
    TElStream Compressed = null;
    long SavedPos = 0;
    long Size = 0;
    TElASMessageContentDigestsStream Proxy = null;
    // License gate shared by every pipeline and by load and save; it throws before any output is
    // written.
    SBUtils.checkLicenseKey();
    if (!(SBUtils.getLicense().contains(TSBLicenseType.ltEDI)))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    // The branch follows the signature's own compressed setting; a signature that is not a
    // TElASSMIMESignature takes the first path.
    if (!((FSignature instanceof TElASSMIMESignature)) || !(((TElASSMIMESignature)FSignature).getCompressed()))
    {
      {
        doStepStart(TSBASMessageProcessingStep.mpsEncoding, true);
        {
          TElStream[] streams = new TElStream[1];
          requestTempStream(streams, FreeEncoded);
          Encoded = streams[0];
        }
        try
        {
          // The data entity, header included, is written into Encoded first. It is not digested
          // here, because in this path the digest covers the compressed entity instead.
          encodeHeader((short)(((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsData & 0xffff) | (SBASCommon.hsEncrypted & 0xffff) | (SBASCommon.hsCompressed & 0xffff)) & 0xffff), Encoded);
          encodeData(Data, Encoded);
          if (!(FCancelled))
          {
            {
              TElStream[] streams = new TElStream[1];
              requestTempStream(streams, FreeSigned);
              Signed = streams[0];
            }
            try
            {
              // Signed starts with the multipart header and the opening boundary; SavedPos then
              // marks where the signed content begins.
              encodeHeader((short)(((SBASCommon.hsEncrypted & 0xffff) | (SBASCommon.hsSignature & 0xffff)) & 0xffff), Signed);
              FSignature.writeBoundary(Signed, false);
              SavedPos = Signed.getPosition();
              doStepStart(TSBASMessageProcessingStep.mpsCompressing, true);
              // The proxy passes bytes on to Signed while feeding FContentDigests, so the digest
              // covers the compression header and the compressed bytes, the same span that is
              // signed below.
              Proxy = new TElASMessageContentDigestsStream(Signed, FContentDigests);
              try
              {
                encodeHeader((short)(((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsCompression & 0xffff) | (SBASCommon.hsEncrypted & 0xffff)) & 0xffff), Proxy);
                Encoded.setPosition(0);
                // Encoded was rewound just before, so compression reads the whole data entity from
                // its start.
                FCompression.compress(Encoded, Proxy);
              }
              finally
              {
                Object[] holder = new Object[1];
                holder[0] = Proxy;
                SBUtils.freeAndNil(holder);
                Proxy = (TElASMessageContentDigestsStream)holder[0];
              }
              // Encoded is no longer needed once compressed, so it is released before signing, and
              // the finally block's second release finds nothing to do.
              if (!(FCancelled))
              {
                {
                  TElStream[] streams = new TElStream[1];
                  streams[0] = Encoded;
                  releaseTempStream(streams, TSBBoolean .assign(FreeEncoded));
                  Encoded = streams[0];
                }
                doStepStart(TSBASMessageProcessingStep.mpsSigning, true);
                // The signed length is the number of bytes written since SavedPos: a boundary
                // ending at 120 and a position of 5120 give a Size of 5000. The stream is moved
                // back so that sign reads exactly that span.
                Size = Signed.getPosition() - SavedPos;
                Signed.setPosition(SavedPos);
                FSignature.sign(Signed, Size);
                if (!(FCancelled))
                {
                  FSignature.writeBoundary(Signed, false);
                  // After the separating boundary come the header of the signature part, the
                  // encoded signature and the closing boundary.
                  encodeHeader((short)(((SBASCommon.hsEncrypted & 0xffff) | (SBASCommon.hsSignatureData & 0xffff)) & 0xffff), Signed);
                  FSignature.encode(Signed);
                  if (!(FCancelled))
                  {
                    FSignature.writeBoundary(Signed, true);
                    doStepStart(TSBASMessageProcessingStep .mpsEncrypting, true);
                    // The outer header is written only once the body is ready to encrypt, so a
                    // cancelled run leaves DestHeaders untouched.
                    encodeHeader((short)(((SBASCommon.hsEncryption & 0xffff) | (SBASCommon.hsMessage & 0xffff)) & 0xffff), DestHeaders);
                    Signed.setPosition(0);
                    // Signed has been rewound, so the complete multipart is encrypted into
                    // DestBody.
                    FEncryption.encrypt(Signed, DestBody);
                  } 
                } 
              } 
            }
            finally
            {
              {
                TElStream[] streams = new TElStream[1];
                streams[0] = Signed;
                releaseTempStream(streams, TSBBoolean .assign(FreeSigned));
                Signed = streams[0];
              }
            }
          } 
        }
        finally
        {
          {
            TElStream[] streams = new TElStream[1];
            streams[0] = Encoded;
            releaseTempStream(streams, TSBBoolean .assign(FreeEncoded));
            Encoded = streams[0];
          }
        }
      }
    }
    else
    {
      {
        TElStream[] streams = new TElStream[1];
        requestTempStream(streams, FreeSigned);
        Signed = streams[0];
      }
      try
      {
        // In this path the multipart header also carries hsCompressed, because the whole multipart
        // will end up inside the compression layer.
        encodeHeader((short)(((SBASCommon.hsEncrypted & 0xffff) | (SBASCommon.hsSignature & 0xffff) | (SBASCommon.hsCompressed & 0xffff)) & 0xffff), Signed);
        FSignature.writeBoundary(Signed, false);
        SavedPos = Signed.getPosition();
        doStepStart(TSBASMessageProcessingStep.mpsEncoding, true);
        // Here the digest covers the data entity itself, header and encoded body, because that
        // entity is what gets signed.
        Proxy = new TElASMessageContentDigestsStream(Signed, FContentDigests);
        try
        {
          encodeHeader((short)(((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsData & 0xffff) | (SBASCommon.hsEncrypted & 0xffff) | (SBASCommon.hsCompressed & 0xffff)) & 0xffff), Proxy);
          encodeData(Data, Proxy);
        }
        finally
        {
          Object[] holder = new Object[1];
          holder[0] = Proxy;
          SBUtils.freeAndNil(holder);
          Proxy = (TElASMessageContentDigestsStream)holder[0];
        }
        if (!(FCancelled))
        {
          doStepStart(TSBASMessageProcessingStep.mpsSigning, true);
          // Same span arithmetic as in the other path: the bytes written since SavedPos.
          Size = Signed.getPosition() - SavedPos;
          Signed.setPosition(SavedPos);
          FSignature.sign(Signed, Size);
          if (!(FCancelled))
          {
            FSignature.writeBoundary(Signed, false);
            encodeHeader((short)(((SBASCommon.hsEncrypted & 0xffff) | (SBASCommon.hsSignatureData & 0xffff) | (SBASCommon.hsCompressed & 0xffff)) & 0xffff), Signed);
            FSignature.encode(Signed);
            if (!(FCancelled))
            {
              FSignature.writeBoundary(Signed, true);
              // With the signed multipart complete, it is compressed into a further temporary
              // stream, which is then encrypted.
              doStepStart(TSBASMessageProcessingStep.mpsCompressing, true);
              {
                TElStream[] streams = new TElStream[1];
                requestTempStream(streams, FreeCompressed);
                Compressed = streams[0];
              }
              try
              {
                // The compression header is written with hsEncrypted because this entity is the
                // one that goes inside the encryption layer.
                encodeHeader((short)(((SBASCommon.hsEncrypted & 0xffff) | (SBASCommon.hsCompression & 0xffff)) & 0xffff), Compressed);
                Signed.setPosition(0);
                FCompression.compress(Signed, Compressed);
                if (!(FCancelled))
                {
                  {
                    TElStream[] streams = new TElStream[1];
                    streams[0] = Signed;
                    // Signed is released early once compressed, and its outer finally release then
                    // has nothing left to free.
                    releaseTempStream(streams, TSBBoolean .assign(FreeSigned));
                    Signed = streams[0];
                  }
                  doStepStart(TSBASMessageProcessingStep.mpsEncrypting, true);
                  encodeHeader((short)(((SBASCommon.hsEncryption & 0xffff) | (SBASCommon.hsMessage & 0xffff)) & 0xffff), DestHeaders);
                  Compressed.setPosition(0);
                  FEncryption.encrypt(Compressed, DestBody);
                } 
              }
              finally
              {
                {
                  TElStream[] streams = new TElStream[1];
                  streams[0] = Compressed;
                  releaseTempStream(streams, TSBBoolean .assign(FreeCompressed));
                  Compressed = streams[0];
                }
              }
            } 
          } 
        } 
      }
      finally
      {
        {
          TElStream[] streams = new TElStream[1];
          streams[0] = Signed;
          releaseTempStream(streams, TSBBoolean .assign(FreeSigned));
          Signed = streams[0];
        }
      }
    } 
  }

  /**
   * Unsigned variant: the data entity is compressed and then encrypted, and the digest covers the
   * data entity before compression.
   */
  protected final void saveEncryptedCompressedUnsigned(TElStream Data, TElStream DestHeaders, TElStream DestBody)
  {
    TSBBoolean FreeTemp = new TSBBoolean();
    TSBBoolean FreeCompressed = new TSBBoolean();
    TElStream Temp = null;
    TElStream Compressed = null;
    TElASMessageContentDigestsStream Proxy = null;
    SBUtils.checkLicenseKey();
    if (!(SBUtils.getLicense().contains(TSBLicenseType.ltEDI)))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    {
      doStepStart(TSBASMessageProcessingStep.mpsEncoding, true);
      {
        TElStream[] streams = new TElStream[1];
        requestTempStream(streams, FreeTemp);
        Temp = streams[0];
      }
      try
      {
        // The proxy wraps Temp, so the digest covers the data entity header and its encoded body.
        Proxy = new TElASMessageContentDigestsStream(Temp, FContentDigests);
        try
        {
          encodeHeader((short)(((SBASCommon.hsCompressed & 0xffff) | (SBASCommon.hsData & 0xffff) | (SBASCommon.hsEncrypted & 0xffff)) & 0xffff), Proxy);
          encodeData(Data, Proxy);
        }
        finally
        {
          Object[] holder = new Object[1];
          holder[0] = Proxy;
          SBUtils.freeAndNil(holder);
          Proxy = (TElASMessageContentDigestsStream)holder[0];
        }
        if (!(FCancelled))
        {
          doStepStart(TSBASMessageProcessingStep.mpsCompressing, true);
          {
            TElStream[] streams = new TElStream[1];
            requestTempStream(streams, FreeCompressed);
            Compressed = streams[0];
          }
          try
          {
            // The compression entity header is written with hsEncrypted because it will sit inside
            // the encryption layer.
            encodeHeader((short)(((SBASCommon.hsEncrypted & 0xffff) | (SBASCommon.hsCompression & 0xffff)) & 0xffff), Compressed);
            Temp.setPosition(0);
            FCompression.compress(Temp, Compressed);
            if (!(FCancelled))
            {
              {
                TElStream[] streams = new TElStream[1];
                streams[0] = Temp;
                // Temp is released as soon as its compressed copy exists, so only the compressed
                // copy is held while encrypting.
                releaseTempStream(streams, TSBBoolean .assign(FreeTemp));
                Temp = streams[0];
              }
              doStepStart(TSBASMessageProcessingStep.mpsEncrypting, true);
              // The outer envelope header goes to DestHeaders only now, right before encryption
              // writes DestBody.
              encodeHeader((short)(((SBASCommon.hsEncryption & 0xffff) | (SBASCommon.hsMessage & 0xffff)) & 0xffff), DestHeaders);
              Compressed.setPosition(0);
              FEncryption.encrypt(Compressed, DestBody);
            } 
          }
          finally
          {
            {
              TElStream[] streams = new TElStream[1];
              streams[0] = Compressed;
              releaseTempStream(streams, TSBBoolean .assign(FreeCompressed));
              Compressed = streams[0];
            }
          }
        } 
      }
      finally
      {
        {
          TElStream[] streams = new TElStream[1];
          streams[0] = Temp;
          releaseTempStream(streams, TSBBoolean .assign(FreeTemp));
          Temp = streams[0];
        }
      }
    } 
  }

  /**
   * Signs the data inside a multipart and then encrypts the multipart. Unlike the other encrypted
   * paths, the outer envelope header goes to DestHeaders before any body work.
   */
  protected final void saveEncryptedUncompressedSigned(TElStream Data, TElStream DestHeaders, TElStream DestBody)
  {
    TSBBoolean FreeTemp = new TSBBoolean();
    TElStream Temp = null;
    long SavedPos = 0;
    long Size = 0;
    TElASMessageContentDigestsStream Proxy = null;
    SBUtils.checkLicenseKey();
    if (!(SBUtils.getLicense().contains(TSBLicenseType.ltEDI)))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    {
      doStepStart(TSBASMessageProcessingStep.mpsEncoding, true);
      encodeHeader((short)(((SBASCommon.hsEncryption & 0xffff) | (SBASCommon.hsMessage & 0xffff)) & 0xffff), DestHeaders);
      Temp = null;
      TSBBoolean .assign(false).fpcDeepCopy(FreeTemp);
      {
        TElStream[] streams = new TElStream[1];
        requestTempStream(streams, FreeTemp);
        Temp = streams[0];
      }
      try
      {
        // Temp receives the multipart header and the opening boundary; SavedPos marks the start of
        // the signed content.
        encodeHeader((short)(((SBASCommon.hsEncrypted & 0xffff) | (SBASCommon.hsSignature & 0xffff)) & 0xffff), Temp);
        FSignature.writeBoundary(Temp, false);
        SavedPos = Temp.getPosition();
        // The digest covers the data part header and its encoded body, which is the span that gets
        // signed.
        Proxy = new TElASMessageContentDigestsStream(Temp, FContentDigests);
        try
        {
          encodeHeader((short)(((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsData & 0xffff) | (SBASCommon.hsEncrypted & 0xffff)) & 0xffff), Proxy);
          encodeData(Data, Proxy);
        }
        finally
        {
          Object[] holder = new Object[1];
          holder[0] = Proxy;
          SBUtils.freeAndNil(holder);
          Proxy = (TElASMessageContentDigestsStream)holder[0];
        }
        if (!(FCancelled))
        {
          doStepStart(TSBASMessageProcessingStep.mpsSigning, true);
          // Size is the span written through the proxy; for example, a start of 150 and an end of
          // 4150 give 4000 bytes.
          Size = Temp.getPosition() - SavedPos;
          Temp.setPosition(SavedPos);
          FSignature.sign(Temp, Size);
          if (!(FCancelled))
          {
            FSignature.writeBoundary(Temp, false);
            encodeHeader((short)(((SBASCommon.hsEncrypted & 0xffff) | (SBASCommon.hsSignatureData & 0xffff)) & 0xffff), Temp);
            FSignature.encode(Temp);
            // After the signature part is written, the multipart is closed, and the whole of Temp,
            // rewound, is encrypted into DestBody.
            doStepStart(TSBASMessageProcessingStep.mpsEncrypting, true);
            FSignature.writeBoundary(Temp, true);
            Temp.setPosition(0);
            FEncryption.encrypt(Temp, DestBody);
          } 
        } 
      }
      finally
      {
        {
          TElStream[] streams = new TElStream[1];
          streams[0] = Temp;
          releaseTempStream(streams, TSBBoolean .assign(FreeTemp));
          Temp = streams[0];
        }
      }
    } 
  }

  /**
   * Plain encrypted variant: the data entity is built in Temp and digested on the way, then
   * encrypted into DestBody after the envelope header is written.
   */
  protected final void saveEncryptedUncompressedUnsigned(TElStream Data, TElStream DestHeaders, TElStream DestBody)
  {
    TSBBoolean FreeTemp = new TSBBoolean();
    TElStream Temp = null;
    TElASMessageContentDigestsStream Proxy = null;
    SBUtils.checkLicenseKey();
    if (!(SBUtils.getLicense().contains(TSBLicenseType.ltEDI)))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    {
      doStepStart(TSBASMessageProcessingStep.mpsEncoding, true);
      {
        TElStream[] streams = new TElStream[1];
        requestTempStream(streams, FreeTemp);
        Temp = streams[0];
      }
      try
      {
        Proxy = new TElASMessageContentDigestsStream(Temp, FContentDigests);
        try
        {
          encodeHeader((short)(((SBASCommon.hsEncrypted & 0xffff) | (SBASCommon.hsData & 0xffff)) & 0xffff), Proxy);
          encodeData(Data, Proxy);
        }
        finally
        {
          Object[] holder = new Object[1];
          holder[0] = Proxy;
          SBUtils.freeAndNil(holder);
          Proxy = (TElASMessageContentDigestsStream)holder[0];
        }
        if (!(FCancelled))
        {
          doStepStart(TSBASMessageProcessingStep.mpsEncrypting, true);
          // The envelope header is written only after the data entity is complete and the run was
          // not cancelled.
          encodeHeader((short)(((SBASCommon.hsEncryption & 0xffff) | (SBASCommon.hsMessage & 0xffff)) & 0xffff), DestHeaders);
          Temp.setPosition(0);
          FEncryption.encrypt(Temp, DestBody);
        } 
      }
      finally
      {
        {
          TElStream[] streams = new TElStream[1];
          streams[0] = Temp;
          releaseTempStream(streams, TSBBoolean .assign(FreeTemp));
          Temp = streams[0];
        }
      }
    } 
  }

  /**
   * Signed and compressed, without encryption. Without a compressing TElASSMIMESignature, the
   * multipart is written straight to DestBody with the compressed data as its signed part; with
   * one, the multipart is built in Temp and compressed as a whole into DestBody.
   */
  protected final void saveUnencryptedCompressedSigned(TElStream Data, TElStream DestHeaders, TElStream DestBody)
  {
    TSBBoolean FreeTemp = new TSBBoolean();
    TElStream Temp = null;
    long SavedPos = 0;
    long Size = 0;
    TElASMessageContentDigestsStream Proxy = null;
    SBUtils.checkLicenseKey();
    if (!(SBUtils.getLicense().contains(TSBLicenseType.ltEDI)))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    if (!((FSignature instanceof TElASSMIMESignature)) || !(((TElASSMIMESignature)FSignature).getCompressed()))
    {
      {
        doStepStart(TSBASMessageProcessingStep.mpsEncoding, true);
        // The multipart envelope header goes to DestHeaders and the opening boundary straight into
        // DestBody, so DestBody must allow seeking back to SavedPos for signing.
        encodeHeader((short)(((SBASCommon.hsSignature & 0xffff) | (SBASCommon.hsMessage & 0xffff)) & 0xffff), DestHeaders);
        FSignature.writeBoundary(DestBody, false);
        SavedPos = DestBody.getPosition();
        {
          TElStream[] streams = new TElStream[1];
          requestTempStream(streams, FreeTemp);
          Temp = streams[0];
        }
        try
        {
          // The data entity is written to Temp without digesting; only its compressed form,
          // written below, is the signed content.
          encodeHeader((short)(((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsData & 0xffff) | (SBASCommon.hsCompressed & 0xffff)) & 0xffff), Temp);
          encodeData(Data, Temp);
          if (!(FCancelled))
          {
            Temp.setPosition(0);
            doStepStart(TSBASMessageProcessingStep.mpsCompressing, true);
            // The proxy on DestBody digests the compression header and the compressed bytes as
            // they are written.
            Proxy = new TElASMessageContentDigestsStream(DestBody, FContentDigests);
            try
            {
              encodeHeader((short)(((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsCompression & 0xffff)) & 0xffff), Proxy);
              FCompression.compress(Temp, Proxy);
            }
            finally
            {
              Object[] holder = new Object[1];
              holder[0] = Proxy;
              SBUtils.freeAndNil(holder);
              Proxy = (TElASMessageContentDigestsStream)holder[0];
            }
          } 
        }
        finally
        {
          {
            TElStream[] streams = new TElStream[1];
            streams[0] = Temp;
            releaseTempStream(streams, TSBBoolean .assign(FreeTemp));
            Temp = streams[0];
          }
        }
        if (!(FCancelled))
        {
          doStepStart(TSBASMessageProcessingStep.mpsSigning, true);
          // Size is everything written to DestBody since the opening boundary, which is the signed
          // part only.
          Size = DestBody.getPosition() - SavedPos;
          DestBody.setPosition(SavedPos);
          FSignature.sign(DestBody, Size);
          if (!(FCancelled))
          {
            FSignature.writeBoundary(DestBody, false);
            // The signature part's header carries only hsSignatureData, because no encryption or
            // compression wraps this multipart.
            encodeHeader((short)((SBASCommon.hsSignatureData & 0xffff) & 0xffff), DestBody);
            FSignature.encode(DestBody);
            FSignature.writeBoundary(DestBody, true);
          } 
        } 
      }
    }
    else
    {
      {
        doStepStart(TSBASMessageProcessingStep.mpsEncoding, true);
        {
          TElStream[] streams = new TElStream[1];
          requestTempStream(streams, FreeTemp);
          Temp = streams[0];
        }
        try
        {
          // Second path: the multipart is built in Temp, with hsCompressed on its header because
          // the whole multipart will be compressed.
          encodeHeader((short)(((SBASCommon.hsCompressed & 0xffff) | (SBASCommon.hsSignature & 0xffff)) & 0xffff), Temp);
          FSignature.writeBoundary(Temp, false);
          SavedPos = Temp.getPosition();
          Proxy = new TElASMessageContentDigestsStream(Temp, FContentDigests);
          try
          {
            encodeHeader((short)(((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsData & 0xffff) | (SBASCommon.hsCompressed & 0xffff)) & 0xffff), Proxy);
            encodeData(Data, Proxy);
          }
          finally
          {
            Object[] holder = new Object[1];
            holder[0] = Proxy;
            SBUtils.freeAndNil(holder);
            Proxy = (TElASMessageContentDigestsStream)holder[0];
          }
          if (!(FCancelled))
          {
            doStepStart(TSBASMessageProcessingStep.mpsSigning, true);
            Size = Temp.getPosition() - SavedPos;
            Temp.setPosition(SavedPos);
            FSignature.sign(Temp, Size);
            if (!(FCancelled))
            {
              FSignature.writeBoundary(Temp, false);
              // The signature part's header also carries hsCompressed, matching the rest of the
              // multipart it sits in.
              encodeHeader((short)(((SBASCommon.hsSignatureData & 0xffff) | (SBASCommon.hsCompressed & 0xffff)) & 0xffff), Temp);
              FSignature.encode(Temp);
              if (!(FCancelled))
              {
                FSignature.writeBoundary(Temp, true);
                doStepStart(TSBASMessageProcessingStep .mpsCompressing, true);
                Temp.setPosition(0);
                // The compression envelope header is written to DestHeaders, and Temp, already
                // rewound, is compressed into DestBody.
                encodeHeader((short)(((SBASCommon.hsCompression & 0xffff) | (SBASCommon.hsMessage & 0xffff)) & 0xffff), DestHeaders);
                FCompression.compress(Temp, DestBody);
              } 
            } 
          } 
        }
        finally
        {
          {
            TElStream[] streams = new TElStream[1];
            streams[0] = Temp;
            releaseTempStream(streams, TSBBoolean .assign(FreeTemp));
            Temp = streams[0];
          }
        }
      }
    } 
  }

  /**
   * Compressed only: the data entity is built and digested in Temp, then compressed into DestBody
   * behind the compression envelope header.
   */
  protected final void saveUnencryptedCompressedUnsigned(TElStream Data, TElStream DestHeaders, TElStream DestBody)
  {
    TSBBoolean FreeTemp = new TSBBoolean();
    TElStream Temp = null;
    TElASMessageContentDigestsStream Proxy = null;
    SBUtils.checkLicenseKey();
    if (!(SBUtils.getLicense().contains(TSBLicenseType.ltEDI)))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    {
      doStepStart(TSBASMessageProcessingStep.mpsEncoding, true);
      {
        TElStream[] streams = new TElStream[1];
        requestTempStream(streams, FreeTemp);
        Temp = streams[0];
      }
      try
      {
        Proxy = new TElASMessageContentDigestsStream(Temp, FContentDigests);
        try
        {
          encodeHeader((short)(((SBASCommon.hsCompressed & 0xffff) | (SBASCommon.hsData & 0xffff)) & 0xffff), Proxy);
          encodeData(Data, Proxy);
        }
        finally
        {
          Object[] holder = new Object[1];
          holder[0] = Proxy;
          SBUtils.freeAndNil(holder);
          Proxy = (TElASMessageContentDigestsStream)holder[0];
        }
        if (!(FCancelled))
        {
          doStepStart(TSBASMessageProcessingStep.mpsCompressing, true);
          // The envelope header is written only after the data entity is complete and the run was
          // not cancelled.
          encodeHeader((short)(((SBASCommon.hsCompression & 0xffff) | (SBASCommon.hsMessage & 0xffff)) & 0xffff), DestHeaders);
          Temp.setPosition(0);
          FCompression.compress(Temp, DestBody);
        } 
      }
      finally
      {
        {
          TElStream[] streams = new TElStream[1];
          streams[0] = Temp;
          releaseTempStream(streams, TSBBoolean .assign(FreeTemp));
          Temp = streams[0];
        }
      }
    } 
  }

  /**
   * Signed only: the envelope header goes to DestHeaders, and the multipart, with the data part
   * first and then the signature part, is written directly into DestBody.
   */
  protected final void saveUnencryptedUncompressedSigned(TElStream Data, TElStream DestHeaders, TElStream DestBody)
  {
    long SavedPos = 0;
    long Size = 0;
    TElASMessageContentDigestsStream Proxy = null;
    SBUtils.checkLicenseKey();
    if (!(SBUtils.getLicense().contains(TSBLicenseType.ltEDI)))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    doStepStart(TSBASMessageProcessingStep.mpsEncoding, true);
    encodeHeader((short)(((SBASCommon.hsSignature & 0xffff) | (SBASCommon.hsMessage & 0xffff)) & 0xffff), DestHeaders);
    FSignature.writeBoundary(DestBody, false);
    // SavedPos marks the first byte after the opening boundary, which is the start of the signed
    // span.
    SavedPos = DestBody.getPosition();
    Proxy = new TElASMessageContentDigestsStream(DestBody, FContentDigests);
    try
    {
      // The data part header and the encoded body pass through the proxy, so the digest covers
      // exactly the signed span.
      encodeHeader((short)(((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsData & 0xffff)) & 0xffff), Proxy);
      encodeData(Data, Proxy);
    }
    finally
    {
      Object[] holder = new Object[1];
      holder[0] = Proxy;
      SBUtils.freeAndNil(holder);
      Proxy = (TElASMessageContentDigestsStream)holder[0];
    }
    if (!(FCancelled))
    {
      doStepStart(TSBASMessageProcessingStep.mpsSigning, true);
      // Size counts the bytes written through the proxy, and DestBody is moved back so that sign
      // reads that span.
      Size = DestBody.getPosition() - SavedPos;
      DestBody.setPosition(SavedPos);
      FSignature.sign(DestBody, Size);
      if (!(FCancelled))
      {
        FSignature.writeBoundary(DestBody, false);
        encodeHeader((short)((SBASCommon.hsSignatureData & 0xffff) & 0xffff), DestBody);
        FSignature.encode(DestBody);
        FSignature.writeBoundary(DestBody, true);
      } 
    } 
  }

  /**
   * No layers: the envelope header, carrying both message and data fields, goes to DestHeaders,
   * and the encoded payload goes to DestBody, digested on the way, so the digest covers only the
   * body bytes.
   */
  protected final void saveUnencryptedUncompressedUnsigned(TElStream Data, TElStream DestHeaders, TElStream DestBody)
  {
    TElASMessageContentDigestsStream Proxy = null;
    SBUtils.checkLicenseKey();
    if (!(SBUtils.getLicense().contains(TSBLicenseType.ltEDI)))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    doStepStart(TSBASMessageProcessingStep.mpsEncoding, true);
    encodeHeader((short)(((SBASCommon.hsData & 0xffff) | (SBASCommon.hsMessage & 0xffff)) & 0xffff), DestHeaders);
    Proxy = new TElASMessageContentDigestsStream(DestBody, FContentDigests);
    try
    {
      // No cancel check follows, because nothing else is written after the payload.
      encodeData(Data, Proxy);
    }
    finally
    {
      Object[] holder = new Object[1];
      holder[0] = Proxy;
      SBUtils.freeAndNil(holder);
      Proxy = (TElASMessageContentDigestsStream)holder[0];
    }
  }

  /**
   * The stored value changes only when the new name differs ignoring case, so setting 'UTF-8' over
   * 'utf-8' keeps the old spelling.
   */
  protected void setCharset(String Value)
  {
    if (!(SBStrUtils.sameText(Value, FCharset)))
      FCharset = Value;
  }

  protected void setCharsetMode(TSBASCharsetMode Value)
  {
    // Compared by ordinal; an equal mode leaves the field as it is.
    if (Value.fpcOrdinal() != FCharsetMode.fpcOrdinal())
      FCharsetMode = Value;
  }

  /**
   * Stored without comparison; setting the unset value makes validateSettings choose again on the
   * next save.
   */
  protected void setDataEncoding(TSBASDataTransferEncoding Value)
  {
    FDataEncoding = Value;
  }

  protected void setHeaderEncoding(TSBASHeaderTransferEncoding Value)
  {
    if (Value.fpcOrdinal() != FHeaderEncoding.fpcOrdinal())
      FHeaderEncoding = Value;
  }

  protected boolean getCancelled()
  {
    boolean result = false;
    result = FCancelled;
    return result;
  }

  protected String getCharset()
  {
    String result = "";
    result = FCharset;
    return result;
  }

  protected TSBASCharsetMode getCharsetMode()
  {
    TSBASCharsetMode result = TSBASCharsetMode.cmMessageDefined;
    result = FCharsetMode;
    return result;
  }

  protected String getContentType()
  {
    String result = "";
    result = FContentType;
    return result;
  }

  protected void setContentType(String value)
  {
    FContentType = value;
  }

  protected TSBASDataTransferEncoding getDataEncoding()
  {
    TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteAuto;
    result = FDataEncoding;
    return result;
  }

  protected Date getDate()
  {
    Date result = null;
    result = FDate;
    return result;
  }

  protected void setDate(Date value)
  {
    FDate = value;
  }

  /**
   * Returns the live list, so callers see errors added by later processing.
   */
  protected TElASMessageErrorList getErrors()
  {
    TElASMessageErrorList result = null;
    result = FErrors;
    return result;
  }

  /**
   * Returns the live list, so callers add or remove feature tokens on it directly.
   */
  protected TElStringList getFeatures()
  {
    TElStringList result = null;
    result = FFeatures;
    return result;
  }

  protected Date getFileCreated()
  {
    Date result = null;
    result = FFileCreated;
    return result;
  }

  protected void setFileCreated(Date value)
  {
    FFileCreated = value;
  }

  protected Date getFileModified()
  {
    Date result = null;
    result = FFileModified;
    return result;
  }

  protected void setFileModified(Date value)
  {
    FFileModified = value;
  }

  protected String getFileName()
  {
    String result = "";
    result = FFileName;
    return result;
  }

  protected void setFileName(String value)
  {
    FFileName = value;
  }

  protected TSBASHeaderTransferEncoding getHeaderEncoding()
  {
    TSBASHeaderTransferEncoding result = TSBASHeaderTransferEncoding.hteAuto;
    result = FHeaderEncoding;
    return result;
  }

  protected boolean getIgnoreFileWarnings()
  {
    boolean result = false;
    result = FIgnoreFileWarnings;
    return result;
  }

  protected void setIgnoreFileWarnings(boolean value)
  {
    FIgnoreFileWarnings = value;
  }

  protected String getMessageID()
  {
    String result = "";
    result = FMessageID;
    return result;
  }

  protected void setMessageID(String value)
  {
    FMessageID = value;
  }

  protected String getSubject()
  {
    String result = "";
    result = FSubject;
    return result;
  }

  protected void setSubject(String value)
  {
    FSubject = value;
  }

  protected boolean getUseFolding()
  {
    boolean result = false;
    result = FUseFolding;
    return result;
  }

  protected void setUseFolding(boolean value)
  {
    FUseFolding = value;
  }

  /**
   * The event getters return a copy of the stored handler, so changing the returned object does
   * not change the handler this message fires.
   */
  protected TSBASMessageDecryptEvent getOnDecrypt()
  {
    TSBASMessageDecryptEvent result = new TSBASMessageDecryptEvent();
    FOnDecrypt.fpcDeepCopy(result);
    return result;
  }

  /**
   * The event setters copy the given handler into the existing field object instead of keeping the
   * passed instance.
   */
  protected void setOnDecrypt(TSBASMessageDecryptEvent value)
  {
    value.fpcDeepCopy(FOnDecrypt);
  }

  protected TSBASMessageDecryptEvent getOnDecryptIDs()
  {
    TSBASMessageDecryptEvent result = new TSBASMessageDecryptEvent();
    FOnDecryptIDs.fpcDeepCopy(result);
    return result;
  }

  protected void setOnDecryptIDs(TSBASMessageDecryptEvent value)
  {
    value.fpcDeepCopy(FOnDecryptIDs);
  }

  protected TSBASMessageDecryptEvent getOnDecrypting()
  {
    TSBASMessageDecryptEvent result = new TSBASMessageDecryptEvent();
    FOnDecrypting.fpcDeepCopy(result);
    return result;
  }

  protected void setOnDecrypting(TSBASMessageDecryptEvent value)
  {
    value.fpcDeepCopy(FOnDecrypting);
  }

  protected TSBASMessageEncryptEvent getOnEncrypt()
  {
    TSBASMessageEncryptEvent result = new TSBASMessageEncryptEvent();
    FOnEncrypt.fpcDeepCopy(result);
    return result;
  }

  protected void setOnEncrypt(TSBASMessageEncryptEvent value)
  {
    value.fpcDeepCopy(FOnEncrypt);
  }

  protected TSBASMessageEncryptEvent getOnEncrypting()
  {
    TSBASMessageEncryptEvent result = new TSBASMessageEncryptEvent();
    FOnEncrypting.fpcDeepCopy(result);
    return result;
  }

  protected void setOnEncrypting(TSBASMessageEncryptEvent value)
  {
    value.fpcDeepCopy(FOnEncrypting);
  }

  protected TSBASMessageErrorEvent getOnError()
  {
    TSBASMessageErrorEvent result = new TSBASMessageErrorEvent();
    FOnError.fpcDeepCopy(result);
    return result;
  }

  protected void setOnError(TSBASMessageErrorEvent value)
  {
    value.fpcDeepCopy(FOnError);
  }

  protected TSBASHeaderEvent getOnHeaderAssembled()
  {
    TSBASHeaderEvent result = new TSBASHeaderEvent();
    FOnHeaderAssembled.fpcDeepCopy(result);
    return result;
  }

  protected void setOnHeaderAssembled(TSBASHeaderEvent value)
  {
    value.fpcDeepCopy(FOnHeaderAssembled);
  }

  protected TSBASHeaderEvent getOnHeaderParsed()
  {
    TSBASHeaderEvent result = new TSBASHeaderEvent();
    FOnHeaderParsed.fpcDeepCopy(result);
    return result;
  }

  protected void setOnHeaderParsed(TSBASHeaderEvent value)
  {
    value.fpcDeepCopy(FOnHeaderParsed);
  }

  protected TSBProgressEvent getOnProgress()
  {
    TSBProgressEvent result = new TSBProgressEvent();
    FOnProgress.fpcDeepCopy(result);
    return result;
  }

  protected void setOnProgress(TSBProgressEvent value)
  {
    value.fpcDeepCopy(FOnProgress);
  }

  protected TSBASMessageSignEvent getOnSign()
  {
    TSBASMessageSignEvent result = new TSBASMessageSignEvent();
    FOnSign.fpcDeepCopy(result);
    return result;
  }

  protected void setOnSign(TSBASMessageSignEvent value)
  {
    value.fpcDeepCopy(FOnSign);
  }

  protected TSBASMessageSignEvent getOnSigning()
  {
    TSBASMessageSignEvent result = new TSBASMessageSignEvent();
    FOnSigning.fpcDeepCopy(result);
    return result;
  }

  protected void setOnSigning(TSBASMessageSignEvent value)
  {
    value.fpcDeepCopy(FOnSigning);
  }

  protected TSBASProcessingStepStart getOnStepStart()
  {
    TSBASProcessingStepStart result = new TSBASProcessingStepStart();
    FOnStepStart.fpcDeepCopy(result);
    return result;
  }

  protected void setOnStepStart(TSBASProcessingStepStart value)
  {
    value.fpcDeepCopy(FOnStepStart);
  }

  protected TSBASStreamReleaseEvent getOnTempRelease()
  {
    TSBASStreamReleaseEvent result = new TSBASStreamReleaseEvent();
    FOnTempRelease.fpcDeepCopy(result);
    return result;
  }

  protected void setOnTempRelease(TSBASStreamReleaseEvent value)
  {
    value.fpcDeepCopy(FOnTempRelease);
  }

  protected TSBASStreamRequestEvent getOnTempRequest()
  {
    TSBASStreamRequestEvent result = new TSBASStreamRequestEvent();
    FOnTempRequest.fpcDeepCopy(result);
    return result;
  }

  protected void setOnTempRequest(TSBASStreamRequestEvent value)
  {
    value.fpcDeepCopy(FOnTempRequest);
  }

  protected TSBASMessageVerifyEvent getOnVerify()
  {
    TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
    FOnVerify.fpcDeepCopy(result);
    return result;
  }

  protected void setOnVerify(TSBASMessageVerifyEvent value)
  {
    value.fpcDeepCopy(FOnVerify);
  }

  protected TSBASMessageVerifyEvent getOnVerifyIDs()
  {
    TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
    FOnVerifyIDs.fpcDeepCopy(result);
    return result;
  }

  protected void setOnVerifyIDs(TSBASMessageVerifyEvent value)
  {
    value.fpcDeepCopy(FOnVerifyIDs);
  }

  protected TSBASMessageVerifyEvent getOnVerifying()
  {
    TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
    FOnVerifying.fpcDeepCopy(result);
    return result;
  }

  protected void setOnVerifying(TSBASMessageVerifyEvent value)
  {
    value.fpcDeepCopy(FOnVerifying);
  }

  /**
   * Creates the helpers through the subclass factories and wires each helper's error, progress and
   * crypto events to this message's forwarding handlers, then sets every plain field to its empty
   * or automatic starting value.
   */
  public TElASMessage()
  {
    super();
    // Compression errors and progress are routed into processError and internalProgressHandler, so
    // the compression helper's progress reaches the message's progress event and its cancel
    // answer.
    FCompression = createCompression();
    ((TSBASErrorNotifyEvent)new TSBASErrorNotifyEvent(this, "compressionErrorHandler", new Class[] { TObject.class, int.class, String.class, boolean.class, TSBASDispositionModifier.class })).fpcDeepCopy(FCompression.FOnError);
    ((TSBProgressEvent)new TSBProgressEvent(this, "internalProgressHandler", new Class[] { TObject.class, long.class, long.class, TSBBoolean.class })).fpcDeepCopy(FCompression.FOnProgress);
    // Encryption gets forwarders for its decrypt and encrypt events as well as for errors and
    // progress.
    FEncryption = createEncryption();
    ((TSBASMessageDecryptEvent)new TSBASMessageDecryptEvent(this, "encryptionDecryptHandler", new Class[] { TObject.class, TElASMessageDecryptor.class })).fpcDeepCopy(FEncryption.FOnDecrypt);
    ((TSBASMessageDecryptEvent)new TSBASMessageDecryptEvent(this, "encryptionDecryptIDsHandler", new Class[] { TObject.class, TElASMessageDecryptor.class })).fpcDeepCopy(FEncryption.FOnDecryptIDs);
    ((TSBASMessageDecryptEvent)new TSBASMessageDecryptEvent(this, "encryptionDecryptingHandler", new Class[] { TObject.class, TElASMessageDecryptor.class })).fpcDeepCopy(FEncryption.FOnDecrypting);
    ((TSBASMessageEncryptEvent)new TSBASMessageEncryptEvent(this, "encryptionEncryptHandler", new Class[] { TObject.class, TElASMessageEncryptor.class })).fpcDeepCopy(FEncryption.FOnEncrypt);
    ((TSBASMessageEncryptEvent)new TSBASMessageEncryptEvent(this, "encryptionEncryptingHandler", new Class[] { TObject.class, TElASMessageEncryptor.class })).fpcDeepCopy(FEncryption.FOnEncrypting);
    ((TSBASErrorNotifyEvent)new TSBASErrorNotifyEvent(this, "encryptionErrorHandler", new Class[] { TObject.class, int.class, String.class, boolean.class, TSBASDispositionModifier.class })).fpcDeepCopy(FEncryption.FOnError);
    ((TSBProgressEvent)new TSBProgressEvent(this, "internalProgressHandler", new Class[] { TObject.class, long.class, long.class, TSBBoolean.class })).fpcDeepCopy(FEncryption.FOnProgress);
    // The receipt request forwards only errors.
    FReceiptRequest = createReceiptRequest();
    ((TSBASErrorNotifyEvent)new TSBASErrorNotifyEvent(this, "receiptRequestErrorHandler", new Class[] { TObject.class, int.class, String.class, boolean.class, TSBASDispositionModifier.class })).fpcDeepCopy(FReceiptRequest.FOnError);
    // The signature forwards errors, progress, and its sign and verify events.
    FSignature = createSignature();
    ((TSBASErrorNotifyEvent)new TSBASErrorNotifyEvent(this, "signatureErrorHandler", new Class[] { TObject.class, int.class, String.class, boolean.class, TSBASDispositionModifier.class })).fpcDeepCopy(FSignature.FOnError);
    ((TSBProgressEvent)new TSBProgressEvent(this, "internalProgressHandler", new Class[] { TObject.class, long.class, long.class, TSBBoolean.class })).fpcDeepCopy(FSignature.FOnProgress);
    ((TSBASMessageSignEvent)new TSBASMessageSignEvent(this, "signatureSignHandler", new Class[] { TObject.class, TElASMessageSigner.class })).fpcDeepCopy(FSignature.FOnSign);
    ((TSBASMessageSignEvent)new TSBASMessageSignEvent(this, "signatureSigningHandler", new Class[] { TObject.class, TElASMessageSigner.class })).fpcDeepCopy(FSignature.FOnSigning);
    ((TSBASMessageVerifyEvent)new TSBASMessageVerifyEvent(this, "signatureVerifyHandler", new Class[] { TObject.class, TElASMessageVerifier.class })).fpcDeepCopy(FSignature.FOnVerify);
    ((TSBASMessageVerifyEvent)new TSBASMessageVerifyEvent(this, "signatureVerifyIDsHandler", new Class[] { TObject.class, TElASMessageVerifier.class })).fpcDeepCopy(FSignature.FOnVerifyIDs);
    ((TSBASMessageVerifyEvent)new TSBASMessageVerifyEvent(this, "signatureVerifyingHandler", new Class[] { TObject.class, TElASMessageVerifier.class })).fpcDeepCopy(FSignature.FOnVerifying);
    FCharset = SBStrUtils.EmptyString;
    FCharsetMode = TSBASCharsetMode.cmMessageDefined;
    FContentType = SBStrUtils.EmptyString;
    FDataEncoding = TSBASDataTransferEncoding.dteAuto;
    // Dates start as the empty date value, which validateSettings and assembleHeader recognise as
    // unset.
    FDate = SBUtils.emptyDateTime();
    FErrors = new TElASMessageErrorList();
    FFeatures = new TElStringList();
    FFileCreated = SBUtils.emptyDateTime();
    FFileModified = SBUtils.emptyDateTime();
    FFileName = SBStrUtils.EmptyString;
    FHeaderEncoding = TSBASHeaderTransferEncoding.hteAuto;
    FIgnoreFileWarnings = false;
    FMessageID = SBStrUtils.EmptyString;
    FSubject = SBStrUtils.EmptyString;
    FUseFolding = false;
    FContentDigests = new TElASMessageContentDigests();
  }

  /**
   * Frees everything the message owns. clear runs first because it calls into the helpers that are
   * freed right after it.
   */
  @Override
  public void Destroy()
  {
    clear();
    {
      Object[] holder = new Object[1];
      holder[0] = FSignature;
      SBUtils.freeAndNil(holder);
      FSignature = (TElASSignature)holder[0];
    }
    {
      Object[] holder = new Object[1];
      holder[0] = FReceiptRequest;
      SBUtils.freeAndNil(holder);
      FReceiptRequest = (TElASReceiptRequest)holder[0];
    }
    {
      Object[] holder = new Object[1];
      holder[0] = FEncryption;
      SBUtils.freeAndNil(holder);
      FEncryption = (TElASEncryption)holder[0];
    }
    {
      Object[] holder = new Object[1];
      holder[0] = FErrors;
      SBUtils.freeAndNil(holder);
      FErrors = (TElASMessageErrorList)holder[0];
    }
    {
      Object[] holder = new Object[1];
      holder[0] = FCompression;
      SBUtils.freeAndNil(holder);
      FCompression = (TElASCompression)holder[0];
    }
    {
      Object[] holder = new Object[1];
      holder[0] = FContentDigests;
      SBUtils.freeAndNil(holder);
      FContentDigests = (TElASMessageContentDigests)holder[0];
    }
    {
      Object[] holder = new Object[1];
      holder[0] = FFeatures;
      SBUtils.freeAndNil(holder);
      FFeatures = (TElStringList)holder[0];
    }
    {
      String[] charsetHolder = new String[1];
      system.fpc_initialize_array_unicodestring(charsetHolder,0);
      String[] charsetHolderRef = charsetHolder;
      charsetHolderRef[0] = FCharset;
      SBUtils.releaseString(charsetHolderRef);
      FCharset = charsetHolderRef[0];
    }
    {
      String[] contentTypeHolder = new String[1];
      system.fpc_initialize_array_unicodestring(contentTypeHolder,0);
      String[] contentTypeHolderRef = contentTypeHolder;
      contentTypeHolderRef[0] = FContentType;
      SBUtils.releaseString(contentTypeHolderRef);
      FContentType = contentTypeHolderRef[0];
    }
    {
      String[] fileNameHolder = new String[1];
      system.fpc_initialize_array_unicodestring(fileNameHolder,0);
      String[] fileNameHolderRef = fileNameHolder;
      fileNameHolderRef[0] = FFileName;
      SBUtils.releaseString(fileNameHolderRef);
      FFileName = fileNameHolderRef[0];
    }
    {
      String[] messageIdHolder = new String[1];
      system.fpc_initialize_array_unicodestring(messageIdHolder,0);
      String[] messageIdHolderRef = messageIdHolder;
      messageIdHolderRef[0] = FMessageID;
      SBUtils.releaseString(messageIdHolderRef);
      FMessageID = messageIdHolderRef[0];
    }
    {
      String[] subjectHolder = new String[1];
      system.fpc_initialize_array_unicodestring(subjectHolder,0);
      String[] subjectHolderRef = subjectHolder;
      subjectHolderRef[0] = FSubject;
      SBUtils.releaseString(subjectHolderRef);
      FSubject = subjectHolderRef[0];
    }
    super.Destroy();
  }

  /**
   * Copies the settings of Source into this message. The helpers, error list, feature list and
   * digests are copied through their own assign, so this message keeps its own helper instances
   * with the event wiring from its constructor. Event handlers, FUseFolding, FIgnoreFileWarnings
   * and FCancelled keep their current values.
   */
  public void assign(TElASMessage Source)
  {
    FCharset = Source.FCharset;
    FCharsetMode = Source.FCharsetMode;
    FContentType = Source.FContentType;
    FDataEncoding = Source.FDataEncoding;
    FDate = Source.FDate;
    FErrors.assign(Source.FErrors);
    FEncryption.assign(Source.FEncryption);
    FCompression.assign(Source.FCompression);
    FFeatures.assign(Source.FFeatures);
    FFileCreated = Source.FFileCreated;
    FFileModified = Source.FFileModified;
    FFileName = Source.FFileName;
    FHeaderEncoding = Source.FHeaderEncoding;
    FMessageID = Source.FMessageID;
    FReceiptRequest.assign(Source.FReceiptRequest);
    FSignature.assign(Source.FSignature);
    FSubject = Source.FSubject;
    FContentDigests.assign(Source.FContentDigests);
  }

  /**
   * Resets the per-message state before a load: the content type becomes application/octet-stream,
   * the dates become empty, the lists and digests are emptied and the helpers are cleared.
   * Charset, charset mode, encodings, subject and the receipt request keep their values.
   */
  public void clear()
  {
    FContentDigests.clear();
    FContentType = "application/octet-stream";
    FDate = SBUtils.emptyDateTime();
    FErrors.clear();
    FFeatures.clear();
    FFileCreated = SBUtils.emptyDateTime();
    FFileModified = SBUtils.emptyDateTime();
    FFileName = SBStrUtils.EmptyString;
    FMessageID = SBStrUtils.EmptyString;
    FCompression.clear();
    FEncryption.clear();
    FSignature.clear();
  }

  public final byte[] getContentDigest(TSBASSignatureDigestAlgorithm Algorithm)
  {
    byte[] result = new byte[0];
    // A cloned array is returned, so callers cannot alter the stored digest.
    result = SBUtils.cloneArray(FContentDigests.getValue(Algorithm));
    return result;
  }

  /**
   * Fills the file name, dates and content type from a file on disk; a missing file throws before
   * anything changes.
   */
  public void getFileOptions(String FilePath)
  {
    if (!(SBUtils.fileExists(FilePath)))
      throw new EElASMessageError(SBStrUtils.format("The file '%s' does not exist", new Object[] { FilePath }), SBASConstants.SB_AS_ERROR_FILE_NOT_EXISTS);
    FFileName = SBStrUtils.sbExtractFileName(FilePath);
    // The creation date is set to the epoch rather than read from the file.
    FFileCreated = new Date(0);
    // lastModified gives milliseconds since the epoch; the file's existence was checked above.
    FFileModified = new Date(new File(FilePath).lastModified());
    FContentType = detectContentType();
  }

  /**
   * Applies the message's modification time to a file. Only a time after the epoch is written, so
   * the epoch value left by a missing parameter changes nothing.
   */
  public void setFileOptions(String FilePath)
  {
    if (!(SBUtils.fileExists(FilePath)))
      throw new EElASMessageError(SBStrUtils.format("The file '%s' does not exist", new Object[] { FilePath }), SBASConstants.SB_AS_ERROR_FILE_NOT_EXISTS);
    if (FFileModified.getTime() > 0)
      new File(FilePath).setLastModified(FFileModified.getTime());
  }

  /**
   * Loads from a message file and, when DataFile is given, writes the payload to it. With an empty
   * DataFile only the headers are checked, because load gets a null data stream.
   */
  public final boolean load(String FileName, String DataFile)
  {
    boolean result = false;
    TElFileStream Source = null;
    TElFileStream Data = null;
    Source = null;
    Data = null;
    result = false;
    try
    {
      // A failure to open is rethrown unchanged when the default exception handler says so;
      // otherwise it is wrapped in an EElASMessageError naming the input file.
      Source = new TElFileStream(FileName, "r", false);
    }
    catch (Exception e)
    {
      if (!(SBUtils.defaultExceptionHandler(e)))
        throw new EElASMessageError(SBStrUtils.format("Cannot open input file: %s", new Object[] { FileName }), SBASConstants.SB_AS_ERROR_CANNOT_OPEN_INPUT);
      else
        throw e;
    }
    try
    {
      if ((DataFile == null?0:DataFile.length()) != 0)
      {
        try
        {
          // The output file is opened for reading and writing and truncated to zero, so an older,
          // longer file leaves no trailing bytes.
          Data = new TElFileStream(DataFile, "rw", false);
          Data.setLength(0);
        }
        catch (Exception e)
        {
          if (!(SBUtils.defaultExceptionHandler(e)))
            throw new EElASMessageError(SBStrUtils.format("Cannot open output file: %s", new Object[] { DataFile }), SBASConstants.SB_AS_ERROR_CANNOT_OPEN_OUTPUT);
          else
            throw e;
        }
      }
      try
      {
        result = load(Source, Data);
      }
      finally
      {
        {
          Object[] holder = new Object[1];
          holder[0] = Data;
          SBUtils.freeAndNil(holder);
          Data = (TElFileStream)holder[0];
        }
      }
      // The file's modification time is set from the loaded header after the data stream has been
      // freed.
      if ((DataFile == null?0:DataFile.length()) != 0)
        setFileOptions(DataFile);
    }
    finally
    {
      {
        Object[] holder = new Object[1];
        holder[0] = Source;
        SBUtils.freeAndNil(holder);
        Source = (TElFileStream)holder[0];
      }
    }
    return result;
  }

  /**
   * Parses a message from Source and writes its payload to Data, unwrapping encryption, then
   * compression, then a signature, each layer found from the header before it. It returns true
   * only when no error at all, warnings included, was recorded; critical errors throw instead.
   */
  public final boolean load(TElStream Source, TElStream Data)
  {
    TSBBoolean FreeTemp = new TSBBoolean();
    TSBBoolean FreeTemp2 = new TSBBoolean();
    boolean result = false;
    TElMessageHeader Header = null;
    TElMessagePart Mime = null;
    TElMultiPartList List = null;
    TElStream Temp = null;
    TElStream Temp2 = null;
    int Res = 0;
    int Scopes = 0;
    SBUtils.checkLicenseKey();
    if (!(SBUtils.getLicense().contains(TSBLicenseType.ltEDI)))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    TSBBoolean .assign(false).fpcDeepCopy(FreeTemp);
    TSBBoolean .assign(false).fpcDeepCopy(FreeTemp2);
    result = false;
    Temp = null;
    Temp2 = null;
    // clear resets the previous message's fields, errors and digests before parsing begins.
    clear();
    // This header belongs to the method; the finally block below frees it unless a part has
    // adopted it first.
    Header = decodeHeader(Source);
    try
    {
      {
        {
        // The outer header is read in the message scope, and disassembleHeader widens Scopes with
        // whatever layer it detects.
        Scopes = ((SBASCommon.hsMessage & 0xffff) & 0xffff);
        {
          short[] scopeFlags = new short[1];
          scopeFlags[0] = (short)(Scopes);
          disassembleHeader(Header, (short[])(scopeFlags));
          Scopes = scopeFlags[0] & 0xffff;
        }
        doHeaderParsed(Header, (short)(Scopes));
        // Without a data stream only the envelope is checked, and the result reflects the errors
        // found in that header alone.
        if (Data == null)
          {
            result = (FErrors.getCount() == 0);
            return result;
          }
        else
        {
          // Encrypted: the body of the outer entity is decrypted into a temporary stream, which
          // then becomes Source for the remaining steps.
          if (FEncryption.getEnabled())
          {
            {
              doStepStart(TSBASMessageProcessingStep .mpsDecrypting, true);
              {
                TElStream[] streams = new TElStream[1];
                requestTempStream(streams, FreeTemp);
                Temp = streams[0];
              }
              Mime = new TElMessagePart();
              try
              {
                {
                  boolean strictCharset;
                  if (FCharsetMode.fpcOrdinal() != 1)
                    strictCharset = false;
                  else
                    strictCharset = true;
                  // The part parse reuses the already decoded outer header and works out where the
                  // body begins and how long it is.
                  Res = Mime.parse(Header, Source, "", FCharset, "", (short)17, strictCharset, false, false);
                }
                // When the part has adopted the header object, the local reference is dropped, so
                // the header is freed with the part and not a second time by the finally block.
                if (Mime.getHeader() == Header)
                  Header = null;
                // Same result handling as in decodeHeader: 1 is a charset warning, and other
                // nonzero values are critical.
                if (Res != 0)
                {
                  if (Res != 1)
                    processError(TSBASDispositionModifier.dmError, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_FORMAT, "Invalid message format", true);
                  else
                    processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_CHARSET, "Invalid charset in message", false);
                }
                // Only the body bytes, from the part's start position for its body length, are
                // decrypted.
                Source.setPosition(Mime.getStreamPosBegin());
                FEncryption.decrypt(Source, Mime.getBodyLen(), Temp);
              }
              finally
              {
                Object[] holder = new Object[1];
                holder[0] = Mime;
                SBUtils.freeAndNil(holder);
                Mime = (TElMessagePart)holder[0];
              }
              // Temp becomes the new Source, rewound to its start; the caller's original Source is
              // not read after this.
              Temp.setPosition(0);
              Source = Temp;
              {
                // The outer header, if it is still owned here, is freed before the decrypted
                // entity's header replaces it.
                Object[] holder = new Object[1];
                holder[0] = Header;
                SBUtils.freeAndNil(holder);
                Header = (TElMessageHeader)holder[0];
              }
              // The digest covers the whole decrypted entity, header included, and the position is
              // restored afterwards, so decodeHeader reads from the same start.
              calcContentDigest(Source, -1);
              Header = decodeHeader(Source);
              // Headers inside the decrypted content are read in the hsEncrypted scope, which
              // makes disassembleHeader look for a nested compression or signature layer.
              Scopes = ((SBASCommon.hsEncrypted & 0xffff) & 0xffff);
              {
                short[] scopeFlags = new short[1];
                scopeFlags[0] = (short)(Scopes);
                disassembleHeader(Header, (short[])(scopeFlags));
                Scopes = scopeFlags[0] & 0xffff;
              }
              doHeaderParsed(Header, (short)(Scopes));
            }
          }
          // Compressed: the same steps run on the current Source, which is the decrypted stream
          // when encryption was present.
          if (FCompression.getEnabled())
          {
            {
              doStepStart(TSBASMessageProcessingStep .mpsDecompressing, true);
              {
                TElStream[] streams = new TElStream[1];
                requestTempStream(streams, FreeTemp2);
                Temp2 = streams[0];
              }
              Mime = new TElMessagePart();
              try
              {
                {
                  boolean strictCharset;
                  if (FCharsetMode.fpcOrdinal() != 1)
                    strictCharset = false;
                  else
                    strictCharset = true;
                  Res = Mime.parse(Header, Source, "", FCharset, "", (short)17, strictCharset, false, false);
                }
                if (Mime.getHeader() == Header)
                  Header = null;
                if (Res != 0)
                {
                  if (Res != 1)
                    processError(TSBASDispositionModifier.dmError, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_FORMAT, "Invalid message format", true);
                  else
                    processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_CHARSET, "Invalid charset in message", false);
                }
                Source.setPosition(Mime.getStreamPosBegin());
                FCompression.decompress(Source, Mime.getBodyLen(), Temp2);
              }
              finally
              {
                Object[] holder = new Object[1];
                holder[0] = Mime;
                SBUtils.freeAndNil(holder);
                Mime = (TElMessagePart)holder[0];
              }
              Temp2.setPosition(0);
              Source = Temp2;
              {
                TElStream[] streams = new TElStream[1];
                streams[0] = Temp;
                // The decrypted copy is no longer needed once its decompressed form exists; with
                // no encryption, Temp is null and nothing happens.
                releaseTempStream(streams, TSBBoolean .assign(FreeTemp));
                Temp = streams[0];
              }
              Temp2.setPosition(0);
              {
                Object[] holder = new Object[1];
                holder[0] = Header;
                SBUtils.freeAndNil(holder);
                Header = (TElMessageHeader)holder[0];
              }
              calcContentDigest(Source, -1);
              Header = decodeHeader(Source);
              // The inner header's scope records compression and, if present, encryption, so
              // disassembleHeader looks only for a signature or the data next.
              Scopes = ((SBASCommon.hsCompressed & 0xffff) & 0xffff);
              if (FEncryption.getEnabled())
              {
                short[] scopeFlags = new short[1];
                scopeFlags[0] = (short)(Scopes);
                SBASUtils.include((short[])(scopeFlags), (short)((SBASCommon.hsEncrypted & 0xffff) & 0xffff));
                Scopes = scopeFlags[0] & 0xffff;
              }
              {
                short[] scopeFlags = new short[1];
                scopeFlags[0] = (short)(Scopes);
                disassembleHeader(Header, (short[])(scopeFlags));
                Scopes = scopeFlags[0] & 0xffff;
              }
              doHeaderParsed(Header, (short)(Scopes));
            }
          }
          // Unsigned: the current header is the data header, and its body is decoded straight into
          // Data.
          if (!(FSignature.getEnabled()))
          {
            {
              doStepStart(TSBASMessageProcessingStep.mpsDecodingData, true);
              // The digest is taken here only when no earlier layer has already computed it over
              // the unwrapped entity.
              if (!(FEncryption.getEnabled()) && !(FCompression.getEnabled()))
                calcContentDigest(Source, -1);
              Mime = new TElMessagePart();
              try
              {
                {
                  boolean strictCharset;
                  if (FCharsetMode.fpcOrdinal() != 1)
                    strictCharset = false;
                  else
                    strictCharset = true;
                  Res = Mime.parse(Header, Source, "", FCharset, "", (short)17, strictCharset, false, false);
                }
                if (Mime.getHeader() == Header)
                  Header = null;
                if (Res != 0)
                {
                  if (Res != 1)
                    processError(TSBASDispositionModifier.dmError, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_FORMAT, "Invalid message format", true);
                  else
                    processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_CHARSET, "Invalid charset in message", false);
                }
                decodeData(Source, Mime.getStreamPosBegin(), Mime.getBodyLen(), Data);
                // Success means there is no error entry at all, so even an ignored warning makes
                // load return false.
                result = (FErrors.getCount() == 0);
              }
              finally
              {
                Object[] holder = new Object[1];
                holder[0] = Mime;
                SBUtils.freeAndNil(holder);
                Mime = (TElMessagePart)holder[0];
              }
            }
          }
          else
          {
            {
              // Signed: the content is a multipart whose first part is the signed data and whose
              // second part carries the signature.
              doStepStart(TSBASMessageProcessingStep.mpsDecodingData, true);
              List = new TElMultiPartList();
              try
              {
                {
                  boolean strictCharset;
                  if (FCharsetMode.fpcOrdinal() != 1)
                    strictCharset = false;
                  else
                    strictCharset = true;
                  Res = List.parse(Header, Source, "", FCharset, "", (short)17, strictCharset, false, false);
                }
                if (((TElMessagePart)(List)).getHeader() == Header)
                  Header = null;
                if (Res != 0)
                {
                  if (Res != 1)
                    processError(TSBASDispositionModifier.dmError, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_FORMAT, "Invalid message format", true);
                  else
                    processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_CHARSET, "Invalid charset in message", false);
                }
                // Exactly two parts are required; any other count is a critical error and throws.
                if (((TElMessagePart)(List)).getPartsCount() != 2)
                  processError(TSBASDispositionModifier.dmError, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_FORMAT, "Invalid message format", true);
                Mime = List.getPart(0);
                // The signed span starts at the first part's header and runs for the header length
                // plus the body length; the signature helper keeps both values.
                FSignature.FSignedDataStart = Mime.getHeader().getStreamPosBegin();
                FSignature.FSignedDataSize = Mime.getHeader().getBodyLen() + Mime.getBodyLen();
                Source.setPosition(FSignature.FSignedDataStart);
                // The content digest is taken over that same signed span.
                calcContentDigest(Source, FSignature.FSignedDataSize);
                Scopes = ((SBASCommon.hsSigned & 0xffff) & 0xffff);
                if (FEncryption.getEnabled())
                {
                  short[] scopeFlags = new short[1];
                  scopeFlags[0] = (short)(Scopes);
                  SBASUtils.include((short[])(scopeFlags), (short)((SBASCommon.hsEncrypted & 0xffff) & 0xffff));
                  Scopes = scopeFlags[0] & 0xffff;
                }
                if (FCompression.getEnabled())
                {
                  short[] scopeFlags = new short[1];
                  scopeFlags[0] = (short)(Scopes);
                  SBASUtils.include((short[])(scopeFlags), (short)((SBASCommon.hsCompressed & 0xffff) & 0xffff));
                  Scopes = scopeFlags[0] & 0xffff;
                }
                {
                  short[] scopeFlags = new short[1];
                  scopeFlags[0] = (short)(Scopes);
                  disassembleHeader(Mime.getHeader(), (short[])(scopeFlags));
                  Scopes = scopeFlags[0] & 0xffff;
                }
                doHeaderParsed(Mime.getHeader(), (short)(Scopes));
                // When the first part's header introduced a compression layer, its body is
                // decompressed first; otherwise it is the data entity and is decoded directly.
                if ((((SBASCommon.hsCompression & 0xffff) & 0xffff) & Scopes & 0xffff) == 0)
                  decodeData(Source, Mime.getStreamPosBegin(), Mime.getBodyLen(), Data);
                else
                {
                  {
                    TElStream[] streams = new TElStream[1];
                    requestTempStream(streams, FreeTemp2);
                    Temp2 = streams[0];
                  }
                  try
                  {
                    Source.setPosition(Mime.getStreamPosBegin());
                    FCompression.decompress(Source, Mime.getBodyLen(), Temp2);
                    Temp2.setPosition(0);
                    Header = decodeHeader(Temp2);
                    // The decompressed entity's header is read as the data header inside the
                    // signed and compressed layers.
                    Scopes = ((SBASCommon.hsSigned & 0xffff) | (SBASCommon.hsData & 0xffff) | (SBASCommon.hsCompressed & 0xffff)) & 0xffff;
                    if (FEncryption.getEnabled())
                    {
                      short[] scopeFlags = new short[1];
                      scopeFlags[0] = (short)(Scopes);
                      SBASUtils.include((short[])(scopeFlags), (short)((SBASCommon.hsEncrypted & 0xffff) & 0xffff));
                      Scopes = scopeFlags[0] & 0xffff;
                    }
                    {
                      short[] scopeFlags = new short[1];
                      scopeFlags[0] = (short)(Scopes);
                      disassembleHeader(Header, (short[])(scopeFlags));
                      Scopes = scopeFlags[0] & 0xffff;
                    }
                    doHeaderParsed(Header, (short)(Scopes));
                    Mime = new TElMessagePart();
                    try
                    {
                      {
                        boolean strictCharset;
                        if (FCharsetMode.fpcOrdinal() != 1)
                          strictCharset = false;
                        else
                          strictCharset = true;
                        Res = Mime.parse(Header, Temp2, "", FCharset, "", (short)17, strictCharset, false, false);
                      }
                      if (Mime.getHeader() == Header)
                        Header = null;
                      if (Res != 0)
                      {
                        if (Res != 1)
                          processError(TSBASDispositionModifier.dmError, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_FORMAT, "Invalid message format", true);
                        else
                          processError(TSBASDispositionModifier.dmWarning, SBASConstants.SB_AS_ERROR_INVALID_MESSAGE_CHARSET, "Invalid charset in message", false);
                      }
                      decodeData(Temp2, Mime.getStreamPosBegin(), Mime.getBodyLen(), Data);
                      result = (FErrors.getCount() == 0);
                    }
                    finally
                    {
                      Object[] holder = new Object[1];
                      holder[0] = Mime;
                      SBUtils.freeAndNil(holder);
                      Mime = (TElMessagePart)holder[0];
                    }
                  }
                  finally
                  {
                    {
                      TElStream[] streams = new TElStream[1];
                      streams[0] = Temp2;
                      releaseTempStream(streams, TSBBoolean .assign(FreeTemp2));
                      Temp2 = streams[0];
                    }
                  }
                } 
                // The signature part is handled only when the data step was not cancelled.
                if (!(FCancelled))
                {
                  doStepStart(TSBASMessageProcessingStep .mpsDecodingSignature, true);
                  Mime = List.getPart(1);
                  Scopes = ((SBASCommon.hsSignatureData & 0xffff) & 0xffff);
                  if (FEncryption.getEnabled())
                  {
                    short[] scopeFlags = new short[1];
                    scopeFlags[0] = (short)(Scopes);
                    SBASUtils.include((short[])(scopeFlags), (short)((SBASCommon.hsEncrypted & 0xffff) & 0xffff));
                    Scopes = scopeFlags[0] & 0xffff;
                  }
                  if (FCompression.getEnabled())
                  {
                    short[] scopeFlags = new short[1];
                    scopeFlags[0] = (short)(Scopes);
                    SBASUtils.include((short[])(scopeFlags), (short)((SBASCommon.hsCompressed & 0xffff) & 0xffff));
                    Scopes = scopeFlags[0] & 0xffff;
                  }
                  {
                    short[] scopeFlags = new short[1];
                    scopeFlags[0] = (short)(Scopes);
                    disassembleHeader(Mime.getHeader(), (short[])(scopeFlags));
                    Scopes = scopeFlags[0] & 0xffff;
                  }
                  doHeaderParsed(Mime.getHeader(), (short)(Scopes));
                  // The helper decodes the signature from the second part's body; verify is then
                  // given the same Source that holds the signed span recorded above.
                  FSignature.decode(Source, Mime.getStreamPosBegin(), Mime.getBodyLen());
                  if (!(FCancelled))
                  {
                    doStepStart(TSBASMessageProcessingStep .mpsVerifying, true);
                    // Verification runs only if decoding the signature left the run uncancelled.
                    FSignature.verify(Source);
                    result = (FErrors.getCount() == 0);
                  } 
                } 
              }
              finally
              {
                Object[] holder = new Object[1];
                holder[0] = List;
                SBUtils.freeAndNil(holder);
                List = (TElMultiPartList)holder[0];
              }
            }
          } 
        } 
        }
      }
    }
    finally
    {
      {
        // Cleanup runs on every path: the header still owned here is freed and both temporary
        // streams are released, with slots already cleared skipped.
        Object[] holder = new Object[1];
        holder[0] = Header;
        SBUtils.freeAndNil(holder);
        Header = (TElMessageHeader)holder[0];
      }
      {
        TElStream[] streams = new TElStream[1];
        streams[0] = Temp;
        releaseTempStream(streams, TSBBoolean .assign(FreeTemp));
        Temp = streams[0];
      }
      {
        TElStream[] streams = new TElStream[1];
        streams[0] = Temp2;
        releaseTempStream(streams, TSBBoolean .assign(FreeTemp2));
        Temp2 = streams[0];
      }
    }
    return result;
  }

  /**
   * Builds a message from DataFile and writes it to FileName. With an empty FileName no output
   * stream is opened, and save throws its no-output error.
   */
  public void save(String DataFile, String FileName)
  {
    TElFileStream Data = null;
    TElFileStream Stream = null;
    try
    {
      Data = new TElFileStream(DataFile, "r", false);
    }
    catch (Exception e)
    {
      if (!(SBUtils.defaultExceptionHandler(e)))
        throw new EElASMessageError(SBStrUtils.format("Cannot open input file: %s", new Object[] { DataFile }), SBASConstants.SB_AS_ERROR_CANNOT_OPEN_INPUT);
      else
        throw e;
    }
    try
    {
      if ((FileName == null?0:FileName.length()) != 0)
      {
        // File options are read from the data file only when no file name was set, and a failure
        // there is tolerated unless the default exception handler asks for a rethrow.
        if ((FFileName == null?0:FFileName.length()) == 0)
        {
          try
          {
            getFileOptions(DataFile);
          }
          catch (Exception e)
          {
            if (SBUtils.defaultExceptionHandler(e))
              throw e;
          }
        }
        try
        {
          Stream = new TElFileStream(FileName, "rw", false);
          // The output file is truncated so that a shorter message does not leave behind bytes
          // from an earlier one.
          Stream.setLength(0);
        }
        catch (Exception e)
        {
          if (!(SBUtils.defaultExceptionHandler(e)))
            throw new EElASMessageError(SBStrUtils.format("Cannot open output file: %s", new Object[] { FileName }), SBASConstants.SB_AS_ERROR_CANNOT_OPEN_OUTPUT);
          else
            throw e;
        }
      }
      try
      {
        save(Data, Stream);
      }
      finally
      {
        {
          Object[] holder = new Object[1];
          holder[0] = Stream;
          SBUtils.freeAndNil(holder);
          Stream = (TElFileStream)holder[0];
        }
      }
    }
    finally
    {
      {
        Object[] holder = new Object[1];
        holder[0] = Data;
        SBUtils.freeAndNil(holder);
        Data = (TElFileStream)holder[0];
      }
    }
  }

  /**
   * Writes the headers and the body to the same stream, one after the other.
   */
  public void save(TElStream Data, TElStream Dest)
  {
    save(Data, Dest, Dest);
  }

  /**
   * Main save entry point; the headers and the body may go to different streams.
   */
  public void save(TElStream Data, TElStream DestHeaders, TElStream DestBody)
  {
    SBUtils.checkLicenseKey();
    if (!(SBUtils.getLicense().contains(TSBLicenseType.ltEDI)))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    // The digests and the cancel flag are reset so that nothing from an earlier run carries over.
    FContentDigests.clear();
    FCancelled = false;
    if (DestHeaders == null || DestBody == null)
      throw new EElASMessageError("There is no output stream specified", SBASConstants.SB_AS_ERROR_NO_OUTPUT_STREAM);
    // Settings are filled before dispatch. detectDataEncoding looks at the encryption flag, so
    // base64 is chosen only when no encryption follows.
    validateSettings(Data);
    // The three enabled flags select one of eight pipelines; for example, signature on, encryption
    // off and compression on goes to saveUnencryptedCompressedSigned.
    if (!(FSignature.getEnabled()))
    {
      if (!(FEncryption.getEnabled()))
      {
        if (!(FCompression.getEnabled()))
          saveUnencryptedUncompressedUnsigned(Data, DestHeaders, DestBody);
        else
          saveUnencryptedCompressedUnsigned(Data, DestHeaders, DestBody);
      } 
      else
        if (!(FCompression.getEnabled()))
          saveEncryptedUncompressedUnsigned(Data, DestHeaders, DestBody);
        else
          saveEncryptedCompressedUnsigned(Data, DestHeaders, DestBody);
    } 
    else
      if (!(FEncryption.getEnabled()))
      {
        if (!(FCompression.getEnabled()))
          saveUnencryptedUncompressedSigned(Data, DestHeaders, DestBody);
        else
          saveUnencryptedCompressedSigned(Data, DestHeaders, DestBody);
      } 
      else
        if (!(FCompression.getEnabled()))
          saveEncryptedUncompressedSigned(Data, DestHeaders, DestBody);
        else
          saveEncryptedCompressedSigned(Data, DestHeaders, DestBody);
  }

  /**
   * Target that create looks up by name; the body declared here returns null.
   */
  public static TElASMessage create__fpcvirtualclassmethod__(Class<?  extends TElASMessage> Self)
  {
    TElASMessage result = null;
    return result;
  }

  /**
   * Calls the method named create__fpcvirtualclassmethod__ through a procedure variable bound to
   * the class in Self, and returns what that call yields.
   */
  public static TElASMessage create(Class<?  extends TElASMessage> Self)
  {
    VirtualCreateProcVar pv = new VirtualCreateProcVar();
    TElASMessage result = null;
    new VirtualCreateProcVar(Self, "create__fpcvirtualclassmethod__", new Class[] { ((Class)(Class.class)) }).fpcDeepCopy(pv);
    result = ((VirtualCreateProcVar)pv).invoke();
    return result;
  }

  /**
   * Procedure-variable type whose invoke calls a bound function with no arguments and casts its
   * result to TElASMessage.
   */
  private final static class VirtualCreateProcVar extends FpcBaseProcVarType
  {
    public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}

    public VirtualCreateProcVar(TMethod m){super(m);}

    public VirtualCreateProcVar(){super();}

    public final TElASMessage invoke()
    {
      TElASMessage result = null;
      Object[] __params = new Object[0];
      result = (TElASMessage)super.invokeObjectFunc(__params);
      return result;
    }

  }

}
