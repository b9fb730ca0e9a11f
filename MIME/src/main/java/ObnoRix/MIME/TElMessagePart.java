/*
 * Models one MIME body part: its header, where its raw body lies in a source stream, and its
 * decoded data, with option bits in fOptions deciding what is kept after parsing. Parsing records
 * the body range, using findBoundaryValue when a boundary is given. It lets registered part
 * handlers act at the before, body and after stages, and decodes through getConvertedData into
 * FData, or defers decoding when delayed data is requested. The data accessors decode on demand
 * from the kept stream or raw FData, and getDataSize counts decoded bytes through a null stream.
 * Assembly writes the header and then the encoded body into a temporary buffer, with shared state
 * passed in a TSBMIMEInternalAssembleVars record, and copies that buffer to the destination only
 * when no error occurred. createPartForHeader picks the part class and content-type handler from a
 * header, while the part-list and text members here give empty defaults.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElMessagePart extends TSBBaseObject
{
  /**
   * Owning message; bits of its FExtendedOptions set 7-bit passthrough and the header's long-line
   * and parameter-combining options, and setParent hands it to child parts.
   */
  protected TElMessage fMessage;
  /**
   * Starts as an empty header; internalParse frees it and adopts the header it is given, and
   * copyParam gives the target part a clone of it.
   */
  protected TElMessageHeader fHeader  =  new TElMessageHeader();
  /**
   * Parent part; isAttachment reads the parent's Content-Type to treat a part with an empty
   * disposition value inside a multipart/related parent as an attachment.
   */
  protected TElMessagePart fParent;
  /**
   * Option bits as the code uses them: 1 keeps fStream after parsing, 2 keeps FData, 4 keeps
   * FDataSize and lets parsing count the decoded size, 8 rethrows handler and file errors, 0x10
   * defers decoding so FData holds raw bytes.
   */
  protected short fOptions;
  /**
   * Stream the body was parsed from; freed by clear and copyParam only when FDisposeStream is set,
   * otherwise just dropped.
   */
  protected TElStream fStream  =  null;
  /**
   * Byte offset of the body in fStream; -1 means no range is recorded, as set by clear and by
   * parsing when option bit 1 is clear.
   */
  protected int fStreamPosBegin  =  -1;
  /**
   * Raw (still encoded) body length in fStream, measured by internalParse; -1 after clear.
   */
  protected int fBodyLen  =  -1;
  /**
   * When true, clear and copyParam free fStream instead of only dropping the reference.
   */
  protected boolean FDisposeStream;
  /**
   * When true, clear frees fDataStream; both constructors start it as true.
   */
  protected boolean FDisposeDataStream;
  /**
   * Stream given to setData(stream, ...) without copying; FDataSize then counts the bytes to take
   * from it, and FData stays empty.
   */
  protected TElStream fDataStream;
  /**
   * Decoded data size; -1 means unknown so getDataSize must compute it, 0 means no data, and
   * internalGetData skips all work when it is 0.
   */
  protected int FDataSize;
  /**
   * Decoded body bytes, or raw encoded bytes while fDelayedData is set; emptied by setOptions,
   * clear and the data readers whenever option bit 2 is clear.
   */
  protected byte [] FData;
  /**
   * True while FData or the kept stream still hold encoded bytes that must be decoded when read;
   * set during parsing from option bit 0x10 and cleared by non-delayed decoding.
   */
  protected boolean fDelayedData;
  /**
   * Content-Transfer-Encoding value found in the header during parsing; empty when the field is
   * absent.
   */
  protected String fDataEncoding;
  /**
   * First nonzero status seen by parsing and decoding; later steps set it only while it is still
   * 0, so the earliest failure is the one reported.
   */
  protected int fParsingResult;
  protected int fConvertResult;
  /**
   * Header charset passed to internalParse; clear resets it to empty.
   */
  protected String fHeaderCharset;
  /**
   * Charset used for the body when the header gives none or fIgnoreBodyNativeCharset is set; also
   * what getCharset returns and what assembly prefers over its Charset argument.
   */
  protected String fBodyCharset;
  protected boolean fIgnoreHeaderNativeCharset;
  /**
   * When true, getConvertedData ignores the charset parameter of Content-Type and uses
   * fBodyCharset or us-ascii.
   */
  protected boolean fIgnoreBodyNativeCharset;
  /**
   * Handler chosen for the part's content type; it receives the parse and assemble stage callbacks
   * and may mark a stage handled or stop it.
   */
  protected TElMessagePartHandler fMessagePartHandler;
  protected boolean fIsActivatedMessagePartHandler;
  /**
   * Handler chosen by probing the body in getMessageHandlerForBody; it gets the body-before parse
   * callback and the body-after assemble callback.
   */
  protected TElMessagePartHandler fMessageBodyPartHandler;
  
  /**
   * Unwraps the out-parameter of getDataSize into an int; computing the size can decode the body
   * and store the result in FDataSize.
   */
  protected final int getDataSizePrp()
  {
    int result = 0;
    TSBInteger t = new TSBInteger();

    getDataSize(t);
    result = TSBInteger.assign(t);
    return result;

  }
  /**
   * Returns the decoded bytes from getData; when option bit 2 is clear the field FData is emptied
   * after the read, but the returned array still holds the bytes.
   */
  protected final byte [] getDataPrp()
  {
    byte[]  result = new byte[0];
    TByteArrayConst Buf = new TByteArrayConst();
    TSBInteger BufSize = new TSBInteger();

    // The size out-parameter starts at 0; getData overwrites it with the array length when data is
    // found.
    TSBInteger.assign(0).fpcDeepCopy(BufSize);
    getData(Buf, BufSize);
    result = TByteArrayConst.assign(Buf);
    return result;

  }
  /**
   * A null array gives a count of 0, which setData treats as clearing the data.
   */
  protected final void setDataPrp(byte [] value)
  {
    setData(value, 0, ((value==null) ? 0 : value.length));
  }
  /**
   * Returns the value of the first Content-Type field of the given part, or an empty string when
   * the part or the field is missing; getContentType and getContentSubtype split this value.
   */
  protected static String getContentTypeForPart(TElMessagePart MsgPart)
  {
    String  result = "";
    TElMessageHeaderField f = null;

    if (MsgPart  !=  null)
    {
      f = MsgPart.getHeader().getField(SBMIME.cwsContentType, 0);
      if (f  !=  null)
        result = f.getValue();
    }
    return result;

  }
  /**
   * Scans Source from its current position for Boundary in a 64 KiB window and reports through
   * BoundaryLen the byte length of the boundary line found. On a match followed by optional "--",
   * spaces or tabs and CR LF, the stream is left right after that CR LF and the result is true
   * only if "--" was present. When nothing matches, the stream ends at its end, the length is 0
   * and the result is false. internalParse steps back BoundaryLen bytes to find where the body
   * ends.
   */
  protected static boolean findBoundaryValue(TElStream Source, String Boundary, int [] BoundaryLen)
  {
    byte[]  Buffer = new byte[0];
    byte[]  BoundaryArr = new byte[0];
    int Offset = 0;
    int BufferTail = 0;
    int Read = 0;
    int P = 0;
    boolean result = false;

    // The length out-parameter is 0 unless a boundary line is accepted, so a caller stepping back
    // by it stays at the stream end when nothing matched.
    result = false;
    BoundaryLen[0] = 0;
    // Boundaries of four characters or fewer are not searched at all: the else branch moves Source
    // to its end, so the whole rest of the stream becomes the body.
    if (((Boundary==null) ? 0 : Boundary.length()) > 4)
    {
      BoundaryArr = SBUtils.bytesOfString(Boundary);
      BoundaryLen[0] = ((BoundaryArr==null) ? 0 : BoundaryArr.length);
      byte[][] tmpRef1 = new byte[1][];
      tmpRef1[0] = Buffer;
      try
      {
        // The window is 65536 bytes; reads below always ask for the free space after BufferTail.
        SBUtils.setLength(tmpRef1, 65536);
      }
      finally 
      {
        Buffer = tmpRef1[0];
      }
      // The window is seeded with CR LF before the first read, so a match may include a line break
      // that comes before the stream's first byte.
      Buffer[0] = (byte) 13;
      Buffer[1] = (byte) 10;
      BufferTail = 2;
      Offset = 0;
      while (true)
      {
        // Each read appends after the bytes already in the window; a read of 0 bytes means the
        // stream is exhausted and ends the outer loop.
        Read = Source.read(Buffer, BufferTail, 65536 - BufferTail);
        if (Read  ==  0)
          break;
        BufferTail = BufferTail + Read;
        // Candidates are tried only while a full boundary can still fit after Offset; otherwise
        // more data is read first.
        while (BufferTail - BoundaryLen[0] > Offset)
        {
          // Cleared for every candidate so that a "--" seen after a rejected match does not count
          // for the next one.
          result = false;
          P = SBMIME.arrayIndexOf(Buffer, BoundaryArr, Offset, BufferTail - Offset);
          if (P < 0)
          {
            // With no match, the next search starts BoundaryLen - 1 bytes before the tail, so a
            // boundary split across two reads is still found; for tail 100 and length 20 Offset
            // becomes 81, the loop test 100 - 20 > 81 fails and more data is read.
            Offset = BufferTail - BoundaryLen[0] + 1;
            continue;
          }
          Offset = P;
          P = P + BoundaryLen[0];
          // Fewer than two bytes after the match cannot be judged yet, so scanning waits for the
          // next read.
          if (BufferTail - P < 2)
            break;
          // Two hyphens (byte 45) right after the boundary mark a closing delimiter; they are
          // skipped and the result becomes true.
          if (((Buffer)[P] & 0xff) == 45 && ((Buffer)[P + 1] & 0xff) == 45)
          {
            P = P + 2;
            result = true;
          }
          // Tabs (9) and spaces (32) after the boundary are skipped before the line end is
          // checked.
          while (P < BufferTail)
          {
            if ((((Buffer)[P] & 0xff) !=9) && (((Buffer)[P] & 0xff) !=32))
              break;
            P = P + 1;
          }
          // A closing boundary whose trailing blanks reach the end of the window records its
          // length measured so far and stops scanning this window.
          if (result && P  ==  BufferTail)
          {
            BoundaryLen[0] = P - Offset;
            break;
          }
          if (BufferTail - P < 2)
            break;
          // A boundary must end its line with CR LF (13, 10); anything else means the match was
          // inside ordinary text, so the search resumes one byte later.
          if (((Buffer)[P] & 0xff) != 13 || ((Buffer)[P + 1] & 0xff) != 10)
          {
            Offset = Offset + 1;
            continue;
          }
          // The length covers the match, an optional "--", blanks and CR LF; a 20-byte match with
          // "--" and no blanks gives 20 + 2 + 2 = 24.
          BoundaryLen[0] = P - Offset + 2;
          // Rewinds by the bytes read beyond the CR LF so the stream sits just after the boundary
          // line; with 500 bytes in the window and CR at index 230 it moves back 500 - 230 - 2 =
          // 268 bytes.
          Source.seek(- (BufferTail - P - 2), TSBSeekOrigin.soFromCurrent);
          byte[][] tmpRef2 = new byte[1][];
          tmpRef2[0] = Buffer;
          try
          {
            SBUtils.releaseArray(tmpRef2);
          }
          finally 
          {
            Buffer = tmpRef2[0];
          }
          byte[][] tmpRef3 = new byte[1][];
          tmpRef3[0] = BoundaryArr;
          try
          {
            SBUtils.releaseArray(tmpRef3);
          }
          finally 
          {
            BoundaryArr = tmpRef3[0];
          }
          return result;
        }
        // When less than 6553 bytes of free space remain, the last BoundaryLen bytes move to the
        // front so a boundary crossing the cut can still match after the next read.
        if (65536 - BufferTail < 6553)
        {
          SBUtils.sbMove(Buffer, BufferTail - BoundaryLen[0], Buffer, 0, BoundaryLen[0]);
          Offset = 0;
          BufferTail = BoundaryLen[0];
        }
      }
      // Without an accepted closing boundary the reported length is reset to 0.
      if (! result)
        BoundaryLen[0] = 0;
      byte[][] tmpRef4 = new byte[1][];
      tmpRef4[0] = Buffer;
      try
      {
        SBUtils.releaseArray(tmpRef4);
      }
      finally 
      {
        Buffer = tmpRef4[0];
      }
      byte[][] tmpRef5 = new byte[1][];
      tmpRef5[0] = BoundaryArr;
      try
      {
        SBUtils.releaseArray(tmpRef5);
      }
      finally 
      {
        BoundaryArr = tmpRef5[0];
      }
      return result;
    }
    else
      SBMIMEStream.seekStreamToEnd(Source);
    return result;

  }
  /**
   * Maps a Content-Transfer-Encoding value, compared without case, to the stream class that
   * decodes it; an empty value, the 8-bit name or any unrecognised name all give TEl8BitStream.
   */
  protected Class getEncodingStreamClass(String ContentTransferEncoding)
  {
    Class result = null;

    result = TEl8BitStream.class;
    if (((ContentTransferEncoding==null) ? 0 : ContentTransferEncoding.length()) > 0)
      if (! SBMIME.wideSameText(ContentTransferEncoding, SBMIME.cws8Bit))
        if (SBMIME.wideSameText(ContentTransferEncoding, SBMIME.cwsbase64))
          result = TElBase64Stream.class;
        else
          if (SBMIME.wideSameText(ContentTransferEncoding, SBMIME.cwsQuotedPrintable))
            result = TElQuotedPrintableStream.class;
          else
            if (SBMIME.wideSameText(ContentTransferEncoding, SBMIME.cws7Bit))
              result = TEl7BitStream.class;
            else
              if (SBMIME.wideSameText(ContentTransferEncoding, SBMIME.cwsBinary))
                result = TElBinaryStream.class;
    return result;

  }
  /**
   * Copies a body into OutStream and, for text parts, also converts it to a UTF-16 string. With no
   * SrcStream the bytes of FData are written as they are; with bDelayed the BodyLen raw bytes are
   * copied without decoding; otherwise they pass through the decoder chosen from the header's
   * Content-Transfer-Encoding. For text parts not delayed, the bytes written are read back through
   * a charset converter into ConvertedText, and bConvertToData also replaces FData with the UTF-16
   * bytes.
   */
  protected final int getConvertedData(TElMessageHeader Header, TElStream SrcStream, int StreamPosBegin, int BodyLen, TElCustomMIMEStream OutStream, String [] ConvertedText, String [] DataEncoding, boolean bNeedConvertedText, boolean bConvertToData, boolean bDelayed)
  {
    String wStr = "";
    String sSrcCharset = "";
    int result = 0;
    TElMimeEncodingStream smMimeEnc = null;
    TElConverter Conv = null;
    int iOutStreamPos = 0;
    int iOutStreamLastPos = 0;
    TElMessageHeaderField hField = null;
    TWideStringMIMEStream smWideStr = null;
    boolean bIsOutStream = false;

    result = 0;
    // DataEncoding stays empty when there is no source stream or no header, and in that case the
    // body is taken from FData.
    if (SrcStream  !=  null)
    {
      SrcStream.setPosition(StreamPosBegin);
      wStr  =  "";
      if (Header  !=  null)
      {
        hField = Header.getField(SBMIME.cwsContentTransferEncoding, 0);
        if (hField  !=  null)
          wStr = hField.getValue();
      }
    }
    DataEncoding[0] = wStr;
    // A caller that passes no OutStream gets a temporary string stream, freed in the finally
    // block, so only ConvertedText is produced.
    bIsOutStream  =  (OutStream != null);
    if (! bIsOutStream)
      OutStream = new TAnsiStringMIMEStream();
    try
    {
      // Output position at entry, so the charset conversion later reads back only the bytes
      // written by this call.
      iOutStreamPos = (int) (((TElStream)OutStream).getPosition());
      if (SrcStream  ==  null)
      {
        (OutStream).reserve(((FData==null) ? 0 : FData.length));
        // Bytes of FData are written unchanged here, since they are taken as already decoded.
        SBStreams.streamWrite((TElStream)OutStream, FData);
      }
      else
        if (! bDelayed)
        {
          // The decoder reads BodyLen bytes of SrcStream from StreamPosBegin, where the position
          // was set above.
          smMimeEnc = (TElMimeEncodingStream) TElMimeEncodingStream.create(getEncodingStreamClass(wStr), SrcStream, BodyLen, 0);
          try
          {
            // For 7-bit bodies, bit 1 of the message's FExtendedOptions switches on passthrough in
            // the decoder.
            if ((smMimeEnc) instanceof TEl7BitStream  &&  fMessage != null)
              ((TEl7BitStream)smMimeEnc).setPassthrough((((short)(fMessage.FExtendedOptions & 1)) ==  1));
            // Room for the decoded size is reserved only for a nonempty body.
            if (BodyLen > 0)
              (OutStream).reserve((smMimeEnc).getDecodedSize(BodyLen));
            (smMimeEnc)._CopyTo((TElStream)OutStream, 0);
          }
          finally 
          {
            Object[] tmpRef6 = new Object[1];
            tmpRef6[0] = smMimeEnc;
            try
            {
              SBUtils.freeAndNil(tmpRef6);
            }
            finally 
            {
              smMimeEnc = (TElMimeEncodingStream) tmpRef6[0];
            }
          }
        }
        else
          (OutStream).copyFrom(SrcStream, BodyLen);
      // Delayed copies keep the raw bytes, so the text conversion and the delayed-flag update
      // below are skipped for them.
      if (! bDelayed)
      {
        // Marks FData as decoded; getDataSize puts the previous value back after using this method
        // only to count bytes.
        fDelayedData  =  false;
        if ((bNeedConvertedText) || (bConvertToData))
          if (isText() || SBMIME.wideSameText(getContentType(), SBMIME.cwsText))
          {
            // Conversion runs only for text parts, judged by isText or by the main type matching
            // the text constant.
            ConvertedText[0]  =  "";
            sSrcCharset  =  "";
            // Charset order: the header's charset parameter (trimmed) unless native charsets are
            // ignored, then fBodyCharset, then us-ascii.
            if (! fIgnoreBodyNativeCharset)
              if (fHeader != null)
              {
                hField = fHeader.getField(SBMIME.cwsContentType, 0);
                if (hField != null)
                  sSrcCharset = SBStrUtils.stringTrim(hField.getParamValue(SBMIME.cwsCharset));
              }
            if (((sSrcCharset==null) ? 0 : sSrcCharset.length()) == 0)
              if (((fBodyCharset==null) ? 0 : fBodyCharset.length()) <= 0)
                sSrcCharset  =  "us-ascii";
              else
                sSrcCharset  =  fBodyCharset;
            smWideStr  =  null;
            Conv = new TElConverter(sSrcCharset, "utf-16");
            try
            {
              // The end position is saved, the output is rewound to where this call began writing,
              // and after conversion the end is restored so the caller sees the stream as written.
              iOutStreamLastPos = (int) (((TElStream)OutStream).getPosition());
              ((TElStream)OutStream).setPosition(iOutStreamPos);
              // Capacity is twice the bytes left to convert plus two; 100 decoded bytes reserve
              // 202 bytes of UTF-16 space.
              smWideStr = new TWideStringMIMEStream((((TElStream)OutStream).getSize() - ((TElStream)OutStream).getPosition() + 1) << 1);
              Conv.convert_2(OutStream, smWideStr, (short) 0, 0);
              ((TElStream)OutStream).setPosition(iOutStreamLastPos);
              ConvertedText[0] = (smWideStr).getWideData();
              // Replacing FData with the UTF-16 bytes makes the stored data the converted text,
              // and squeeze first trims spare capacity so FDataSize matches the array length.
              if (bConvertToData)
              {
                ((TElCustomMemoryMIMEStream)smWideStr).squeeze();
                FData = ((TElCustomMemoryMIMEStream)smWideStr).getMemory();
                FDataSize = ((FData==null) ? 0 : FData.length);
              }
            }
            finally 
            {
              Object[] tmpRef7 = new Object[1];
              tmpRef7[0] = Conv;
              try
              {
                SBUtils.freeAndNil(tmpRef7);
              }
              finally 
              {
                Conv = (TElConverter) tmpRef7[0];
              }
              Object[] tmpRef8 = new Object[1];
              tmpRef8[0] = smWideStr;
              try
              {
                SBUtils.freeAndNil(tmpRef8);
              }
              finally 
              {
                smWideStr = (TWideStringMIMEStream) tmpRef8[0];
              }
            }
          }
        // Only the first nonzero status is kept in fParsingResult.
        if (fParsingResult  ==  0)
          fParsingResult  =  result;
      }
    }
    finally 
    {
      if (! bIsOutStream)
      {
        Object[] tmpRef9 = new Object[1];
        tmpRef9[0] = OutStream;
        try
        {
          SBUtils.freeAndNil(tmpRef9);
        }
        finally 
        {
          OutStream = (TElCustomMIMEStream) tmpRef9[0];
        }
      }
    }
    return result;

  }
  /**
   * Copies this part's state into Part and returns false only for a null Part or a failed header
   * clone. Part's header is freed and replaced by a clone of this header, and Part's own stream is
   * freed first when Part owns it. The stream, range, data array, options and results are then
   * assigned by reference, so both parts share fStream and FData. Handlers are cloned and pointed
   * at Part, while fDataStream, charsets and the dispose flags of Part stay as they were.
   */
  protected final boolean copyParam(TElMessagePart Part)
  {
    boolean result = false;
    TElMessageHeader h = null;
    TElStream s = null;

    result = false;
    if (Part  !=  null)
    {
      // The target's header is detached before being freed so the field never refers to a freed
      // object.
      h = Part.fHeader;
      Part.fHeader  =  null;
      Object[] tmpRef11 = new Object[1];
      tmpRef11[0] = h;
      try
      {
        SBUtils.freeAndNil(tmpRef11);
      }
      finally 
      {
        h = (TElMessageHeader) tmpRef11[0];
      }
      if (fHeader != null)
      {
        // A failed clone leaves Part without a header and stops the copy with false.
        Part.fHeader = fHeader.clone_2();
        if (Part.fHeader == null)
          return result;
      }
      // Part's stream is freed only when Part owns it; otherwise the reference is simply replaced
      // below.
      if (Part.FDisposeStream)
      {
        s = Part.fStream;
        Part.fStream  =  null;
        Object[] tmpRef12 = new Object[1];
        tmpRef12[0] = s;
        try
        {
          SBUtils.freeAndNil(tmpRef12);
        }
        finally 
        {
          s = (TElStream) tmpRef12[0];
        }
      }
      // Part does not become the owner of the shared stream, since FDisposeStream is not copied.
      Part.fStream = fStream;
      Part.fStreamPosBegin = fStreamPosBegin;
      Part.fBodyLen = fBodyLen;
      Part.FDataSize = FDataSize;
      Part.FData = FData;
      Part.fDelayedData = fDelayedData;
      Part.fOptions = fOptions;
      Part.fConvertResult = fConvertResult;
      Part.fParsingResult = fParsingResult;
      // Each cloned handler is re-pointed at Part so its callbacks act on the copy, not on this
      // part.
      if (fMessagePartHandler != null)
      {
        Part.fMessagePartHandler = fMessagePartHandler.clone_2();
        Part.fMessagePartHandler.fElMessagePart = Part;
      }
      if (fMessageBodyPartHandler != null)
      {
        Part.fMessageBodyPartHandler = fMessageBodyPartHandler.clone_2();
        Part.fMessageBodyPartHandler.fElMessagePart = Part;
      }
      result = true;
    }
    return result;

  }
  /**
   * Makes Part a child of this part and gives it the same owning message; a null Part is ignored.
   */
  protected final void setParent(TElMessagePart Part)
  {
    if (Part  !=  null)
    {
      Part.fParent = this;
      Part.fMessage = fMessage;
    }

  }
  /**
   * Returns the charset parameter of the first Content-Type field, or an empty string when there
   * is no header or no such field.
   */
  protected final String getCharsetContentTypeField()
  {
    String  result = "";
    TElMessageHeaderField f = null;

    result = "";
    if (fHeader  !=  null)
    {
      f = fHeader.getField(SBMIME.cwsContentType, 0);
      if (f  !=  null)
        result = f.getParamValue(SBMIME.cwsCharset);
    }
    return result;

  }
  /**
   * Replaces the charset parameter of Content-Type with the trimmed value; with no Content-Type
   * field nothing is changed, and fHeader must not be null.
   */
  protected final void setCharsetContentTypeField(String AValue)
  {
    String tCharset = "";
    TElMessageHeaderField f = null;

    f = fHeader.getField(SBMIME.cwsContentType, 0);
    if (f  !=  null)
    {
      f.deleteParam(SBMIME.cwsCharset);
      tCharset  =  SBStrUtils.stringTrim(AValue);
      f.addParam(SBMIME.cwsCharset, tCharset);
      String[] tmpRef13 = new String[1];
      tmpRef13[0] = tCharset;
      try
      {
        SBUtils.releaseString(tmpRef13);
      }
      finally 
      {
        tCharset = tmpRef13[0];
      }
    }

  }
  /**
   * Parses the body that starts at Source's current position and adopts AHeader as this part's
   * header. It measures the body up to the boundary line, or to the stream end with no boundary,
   * and runs the part handler at its before, body-before, body-after and after stages. A body
   * handler found by probing may take over, and otherwise the body is decoded into FData, or just
   * counted, as the option bits request. Source is left just after the body, and the return value
   * is the handler's decode result when handlers are activated, otherwise the decoding status.
   */
  protected final int internalParse(TElMessageHeader AHeader, TElStream Source, String Boundary, String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, String [] ParsedText, boolean bNeedParsedText, boolean bActivatePartHandlers)
  {
    TSBBoolean bIsHandled = new TSBBoolean();
    TSBBoolean bStopParse = new TSBBoolean();
    String DataEnc = "";
    int result = 0;
    int Len = 0;
    int iPos = 0;
    TElCustomMIMEStream smOut = null;
    TElMemoryMIMEStream smMem = null;
    TElMemoryMIMEStream smSrc = null;
    long vStreamPosBegin = 0;
    long vSavePos = 0;
    boolean bNeedFinallyHandle = false;
    boolean bStopped = false;
    Class<? extends TElMessagePartHandler> PrevHandlerClass = null;


    Len = 0;
    DataEnc  =  "";
    result = 0;
    // clear resets all state and frees an owned stream, and setOptions then drops what the new
    // bits do not keep, so no data from an earlier parse survives.
    clear();
    setOptions(AOptions);
    // The current header is freed here; AHeader is adopted further down, so the part owns the
    // header passed in.
    Object[] tmpRef14 = new Object[1];
    tmpRef14[0] = fHeader;
    try
    {
      SBUtils.freeAndNil(tmpRef14);
    }
    finally 
    {
      fHeader = (TElMessageHeader) tmpRef14[0];
    }
    fHeaderCharset  =  HeaderCharset;
    fBodyCharset  =  BodyCharset;
    fIgnoreHeaderNativeCharset  =  IgnoreHeaderNativeCharset;
    fIgnoreBodyNativeCharset  =  IgnoreBodyNativeCharset;
    TSBBoolean.assign(false).fpcDeepCopy(bStopParse);
    // The pstAfter callback is promised only once a handler is present, and it is sent from the
    // finally block below.
    if (getMessagePartHandler()  ==  null)
      bNeedFinallyHandle  =  false;
    else
    {
      bNeedFinallyHandle  =  true;
      TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
      (getMessagePartHandler()).onParseSafe(Source, Boundary, HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, TElOnParseState.pstBefore, -1, bIsHandled, bStopParse);
      // A stop at the before stage adopts the header and returns 0 before the try block, so no
      // body is measured and pstAfter is not sent.
      if (TSBBoolean.assign(bStopParse))
      {
        fHeader  =  AHeader;
        return result;
      }
    }
    try
    {
      parseBody:
      {
        fHeader  =  AHeader;
        // The body starts at the current position, which the caller has left just past the header.
        vStreamPosBegin  =  Source.getPosition();
        fStream  =  Source;
        fStreamPosBegin  =  (int) vStreamPosBegin;
        fBodyLen  =  0;
        // With a boundary, findBoundaryValue leaves the stream after the boundary line and reports
        // its length, so stepping back that length gives the body end; starting at 1000, ending
        // the search at 1530 with a 30-byte line gives a 500-byte body.
        if (((Boundary==null) ? 0 : Boundary.length()) != 0)
        {
          int[] tmpRef15 = new int[1];
          tmpRef15[0] = Len;
          try
          {
            findBoundaryValue(Source, Boundary, tmpRef15);
          }
          finally 
          {
            Len = tmpRef15[0];
          }
          iPos  =  (int) Source.getPosition();
          Source.setPosition(iPos-Len);
          // When no boundary matched the length is 0 and the stream is at its end, so the body
          // runs to the end of the stream.
          fBodyLen  =  (int) (Source.getPosition() - vStreamPosBegin);
        }
        else
        {
          // Without a boundary the body is everything from the start position to the end of the
          // stream.
          fBodyLen  =  (int) Source.getPosition();
          SBMIMEStream.seekStreamToEnd(Source);
          fBodyLen  =  (int) (Source.getPosition() - fBodyLen);
        }
        TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
        if (getMessagePartHandler()  !=  null)
        {
          (getMessagePartHandler()).onParseSafe(Source, Boundary, HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, TElOnParseState.pstBodyBefore, -1, bIsHandled, bStopParse);
          // A stop here skips decoding, the final decode call and the dropping of the stream, but
          // the finally block still sends pstAfter.
          if (TSBBoolean.assign(bStopParse))
          {
            bStopped = true;
            break parseBody;
          }
        }
        TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
        // The probe restores the stream position when no handler matches, so the search leaves the
        // parse position unchanged.
        setMessageBodyPartHandler(getMessageHandlerForBody(null));
        // a body handler that drops itself during parsing hands over to the next registered one
        while (fMessageBodyPartHandler  !=  null)
        {
          PrevHandlerClass  =  (Class<? extends TElMessagePartHandler> ) fMessageBodyPartHandler.getClass();
          // The handler sees the stream at the body start; the saved position is put back
          // afterwards so the parse continues where measuring left it.
          vSavePos  =  fStream.getPosition();
          fStream.setPosition(vStreamPosBegin);
          fMessageBodyPartHandler.onParseSafe(Source, Boundary, HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, TElOnParseState.pstBodyBefore, -1, bIsHandled, bStopParse);
          fStream.setPosition(vSavePos);
          // A handler that cleared itself is replaced by the next registered handler after its
          // class, found from the same body start.
          if (fMessageBodyPartHandler  ==  null)
          {
            setMessageBodyPartHandler(getMessageHandlerForBody(PrevHandlerClass));
          }
          else
            break;
        }
        // Neither handled nor asked to keep data: nothing is stored, and inside this branch bit 2
        // is clear, so bit 4 alone decides whether the decoded size is counted.
        if (! (TSBBoolean.assign(bIsHandled) || (((short)(fOptions & 2)) ==  2)))
        {
          if ((((short)(fOptions & 4)) ==  4) && ((((short)(fOptions & 2)) ==  0) || (((short)(fOptions & 0x10)) ==  16)))
          {
            // A null stream counts the decoded bytes without keeping them, so FDataSize becomes
            // the decoded size at no memory cost.
            smOut = new TNullMIMEStream(0);
            try
            {
              int[] tmpRef24 = new int[1];
              tmpRef24[0] = result;
              String[] tmpRef25 = new String[1];
              tmpRef25[0] = ParsedText[0];
              String[] tmpRef26 = new String[1];
              tmpRef26[0] = DataEnc;
              try
              {
                tmpRef24[0] = getConvertedData(getHeader(), Source, (int) vStreamPosBegin, fBodyLen, smOut, tmpRef25, tmpRef26, false, false, fDelayedData);
              }
              finally 
              {
                result = tmpRef24[0];
                ParsedText[0] = tmpRef25[0];
                DataEnc = tmpRef26[0];
              }
              FDataSize = (int) ((TElStream)smOut).getSize();
            }
            finally 
            {
              Object[] tmpRef27 = new Object[1];
              tmpRef27[0] = smOut;
              try
              {
                SBUtils.freeAndNil(tmpRef27);
              }
              finally 
              {
                smOut = (TElCustomMIMEStream) tmpRef27[0];
              }
            }
          }
        }
        else
        {
          // A body taken by a handler forces option bit 2 so the decoded data stays in FData.
          if (TSBBoolean.assign(bIsHandled))
            fOptions  =  (short) (fOptions | 2);
          smMem = new TElMemoryMIMEStream();
          try
          {
            // With bit 0x10 the copy below keeps raw bytes and sets fDelayedData, so decoding
            // happens when the data is read.
            if (((short)(fOptions & 0x10)) !=  16)
              fDelayedData  =  false;
            else
              fDelayedData  =  true;
            // After clear FDataSize is -1, so the else branch runs only when data was set during
            // the handler callbacks of this parse, and that data is then run through the decoder
            // instead of the source.
            if (FDataSize < 0)
            {
              // The memory stream grows in steps of the body length, capped at 1024000 bytes; a
              // 300-byte body grows by 300, a 5 MB body by 1024000.
              if (fBodyLen > 1024000)
                ((TElCustomMemoryMIMEStream)smMem).setMemoryDelta(1024000);
              else
                ((TElCustomMemoryMIMEStream)smMem).setMemoryDelta(fBodyLen);
              int[] tmpRef16 = new int[1];
              tmpRef16[0] = result;
              String[] tmpRef17 = new String[1];
              tmpRef17[0] = ParsedText[0];
              String[] tmpRef18 = new String[1];
              tmpRef18[0] = fDataEncoding;
              try
              {
                tmpRef16[0] = getConvertedData(getHeader(), Source, (int) vStreamPosBegin, fBodyLen, smMem, tmpRef17, tmpRef18, bNeedParsedText, false, fDelayedData);
              }
              finally 
              {
                result = tmpRef16[0];
                ParsedText[0] = tmpRef17[0];
                fDataEncoding = tmpRef18[0];
              }
            }
            else
            {
              if (((FData==null) ? 0 : FData.length) > 1024000)
                ((TElCustomMemoryMIMEStream)smMem).setMemoryDelta(1024000);
              else
                ((TElCustomMemoryMIMEStream)smMem).setMemoryDelta(((FData==null) ? 0 : FData.length));
              smSrc = new TElMemoryMIMEStream();
              try
              {
                ((TElCustomMemoryMIMEStream)smSrc).setMemory(FData);
                int[] tmpRef19 = new int[1];
                tmpRef19[0] = result;
                String[] tmpRef20 = new String[1];
                tmpRef20[0] = ParsedText[0];
                String[] tmpRef21 = new String[1];
                tmpRef21[0] = fDataEncoding;
                try
                {
                  // FData is decoded as if it were a source stream starting at offset 0 and
                  // covering its whole size.
                  tmpRef19[0] = getConvertedData(getHeader(), (TElStream)smSrc, 0, (int) ((TElStream)smSrc).getSize(), smMem, tmpRef20, tmpRef21, bNeedParsedText, false, fDelayedData);
                }
                finally 
                {
                  result = tmpRef19[0];
                  ParsedText[0] = tmpRef20[0];
                  fDataEncoding = tmpRef21[0];
                }
              }
              finally 
              {
                Object[] tmpRef22 = new Object[1];
                tmpRef22[0] = smSrc;
                try
                {
                  SBUtils.freeAndNil(tmpRef22);
                }
                finally 
                {
                  smSrc = (TElMemoryMIMEStream) tmpRef22[0];
                }
              }
            }
            ((TElCustomMemoryMIMEStream)smMem).squeeze();
            // squeeze trims spare capacity first, so the length of FData equals the decoded size
            // stored next.
            FData = ((TElCustomMemoryMIMEStream)smMem).getMemory();
            FDataSize = (int) ((TElStream)smMem).getSize();
          }
          finally 
          {
            Object[] tmpRef23 = new Object[1];
            tmpRef23[0] = smMem;
            try
            {
              SBUtils.freeAndNil(tmpRef23);
            }
            finally 
            {
              smMem = (TElMemoryMIMEStream) tmpRef23[0];
            }
          }
        }
        // Source always ends just after the body, before any boundary line, whatever was decoded.
        Source.setPosition(vStreamPosBegin + fBodyLen);
        if (fParsingResult  ==  0)
          fParsingResult  =  result;
        if (getMessagePartHandler()  !=  null)
        {
          TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
          (getMessagePartHandler()).onParseSafe(Source, Boundary, HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, TElOnParseState.pstBodyAfter, -1, bIsHandled, bStopParse);
        }
      }
    }
    finally 
    {
      // pstAfter is sent even when an exception or a stop ended the body stage, once the before
      // stage passed.
      if (bNeedFinallyHandle)
      {
        TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
        (getMessagePartHandler()).onParseSafe(Source, Boundary, HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, TElOnParseState.pstAfter, -1, bIsHandled, bStopParse);
      }
    }
    if (! bStopped)
    {
      // decode runs only when part handlers are activated, and its result replaces the decoding
      // status as the return value.
      if ((getMessagePartHandler()  !=  null) && (bActivatePartHandlers))
      {
        TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
        result = (getMessagePartHandler()).decode(Source, Boundary, HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, bIsHandled, bStopParse);
      }
      // With option bit 1 clear the source is dropped, so later reads must rely on FData.
      if (((short)(fOptions & 1)) ==  0)
      {
        fStream  =  null;
        fStreamPosBegin  =  -1;
      }
    }
    return result;

  }
  /**
   * Fills wsData with the data as a string and returns fParsingResult. Data is decoded first when
   * the size is nonzero, no data stream is set, and FData is empty, delayed, or prepared text is
   * wanted for an attachment. The source is fStream, or a temporary stream holding FData. Data
   * coming from a data stream is read by the byte overload and turned into a string.
   */
  protected final int internalGetData(String [] wsData, String [] PreparedText, boolean bNeedPreparedText)
  {
    String DataEnc = "";
    int result = 0;
    TElMemoryMIMEStream smMem = null;
    TElStream aStream = null;

    result = 0;
    wsData[0]  =  "";
    PreparedText[0]  =  "";
    smMem  =  null;
    try
    {
      // FDataSize of -1 also passes the first test, so a part whose size is unknown is decoded to
      // learn it.
      if ((FDataSize != 0) && ((((FData==null) ? 0 : FData.length) == 0) || (fDelayedData) || ((bNeedPreparedText) && (isAttachment()))) && (fDataStream  ==  null))
      {
        aStream  =  null;
        smMem = new TElMemoryMIMEStream();
        try
        {
          // Without a kept source, FData is copied into a temporary stream, freed in the finally
          // block below; a kept fStream is never freed here.
          if (fStream  ==  null)
          {
            aStream = new TElMemoryMIMEStream();
            if (((FData==null) ? 0 : FData.length) > 0)
              SBStreams.streamWrite(aStream, FData);
          }
          else
            aStream  =  fStream;
          int[] tmpRef28 = new int[1];
          tmpRef28[0] = result;
          String[] tmpRef29 = new String[1];
          tmpRef29[0] = PreparedText[0];
          String[] tmpRef30 = new String[1];
          tmpRef30[0] = DataEnc;
          try
          {
            // Decoded bytes land in smMem, and the prepared text comes from the same pass when it
            // was asked for.
            tmpRef28[0] = getConvertedData(fHeader, aStream, fStreamPosBegin, fBodyLen, smMem, tmpRef29, tmpRef30, bNeedPreparedText, false, false);
          }
          finally 
          {
            result = tmpRef28[0];
            PreparedText[0] = tmpRef29[0];
            DataEnc = tmpRef30[0];
          }
          String[] tmpRef31 = new String[1];
          tmpRef31[0] = DataEnc;
          try
          {
            SBUtils.releaseString(tmpRef31);
          }
          finally 
          {
            DataEnc = tmpRef31[0];
          }
        }
        finally 
        {
          if (fStream  ==  null)
          {
            Object[] tmpRef32 = new Object[1];
            tmpRef32[0] = aStream;
            try
            {
              SBUtils.freeAndNil(tmpRef32);
            }
            finally 
            {
              aStream = (TElStream) tmpRef32[0];
            }
          }
        }
        // The decoded size replaces FDataSize, and FData is replaced only when at least one byte
        // was produced.
        FDataSize = (int) ((TElStream)smMem).getSize();
        if (FDataSize > 0)
        {
          ((TElCustomMemoryMIMEStream)smMem).squeeze();
          FData = ((TElCustomMemoryMIMEStream)smMem).getMemory();
        }
        // The prepared text already came from the decoding pass, so the string conversion below
        // must not overwrite it.
        bNeedPreparedText  =  false;
      }
      // FDataSize of 0 or -1, or an empty array, leaves wsData empty. Data set through a data
      // stream is read from that stream.
      if ((FDataSize > 0) && (fDataStream  !=  null) && (((FData==null) ? 0 : FData.length) == 0))
      {
        byte[][] tmpBuf = new byte[1][];
        int[] tmpBufSize = new int[1];
        // The byte overload reads the whole data stream, and its bytes are turned into a string
        // with wideStringOf.
        result = internalGetData(tmpBuf, tmpBufSize, PreparedText, false);
        if (tmpBufSize[0] > 0)
          wsData[0]  =  SBUtils.wideStringOf(tmpBuf[0]);
        if (bNeedPreparedText)
          PreparedText[0]  =  wsData[0];
      }
      else if ((FDataSize > 0) && (((FData==null) ? 0 : FData.length) > 0))
      {
        wsData[0]  =  SBUtils.wideStringOf(FData);
        if (bNeedPreparedText)
          PreparedText[0]  =  wsData[0];
      }
      // A nonzero status from decoding is kept only when no earlier one exists.
      if (fParsingResult  ==  0)
        fParsingResult  =  result;
    }
    finally 
    {
      Object[] tmpRef33 = new Object[1];
      tmpRef33[0] = smMem;
      try
      {
        SBUtils.freeAndNil(tmpRef33);
      }
      finally 
      {
        smMem = (TElMemoryMIMEStream) tmpRef33[0];
      }
      // With option bit 2 clear, FData is emptied after every read, so the next read decodes again
      // from the source.
      if (((short)(fOptions & 2)) ==  0)
      {
        byte[][] tmpRef34 = new byte[1][];
        tmpRef34[0] = FData;
        try
        {
          SBUtils.setLength(tmpRef34, 0);
        }
        finally 
        {
          FData = tmpRef34[0];
        }
      }
    }
    // The first recorded status is returned, not the status of this call.
    result = fParsingResult;
    return result;

  }
  /**
   * Returns the decoded bytes in Buffer and their count in BufferSize, with 0 returned and both
   * left empty when FDataSize is 0. Empty or delayed FData without a data stream is decoded from
   * fStream or from a copy of FData. A data stream is read whole: a memory stream hands over its
   * trimmed memory, and any other stream is read from position 0.
   */
  protected final int internalGetData(byte [][] Buffer, int [] BufferSize, String [] PreparedText, boolean bNeedPreparedText)
  {
    String DataEnc = "";
    int result = 0;
    TElMemoryMIMEStream smMem = null;
    TElStream aStream = null;

    // The out-parameters are reset first, so a size of 0 still returns an empty buffer.
    byte[][] tmpRef35 = new byte[1][];
    tmpRef35[0] = Buffer[0];
    try
    {
      SBUtils.setLength(tmpRef35, 0);
    }
    finally 
    {
      Buffer[0] = tmpRef35[0];
    }
    BufferSize[0]  =  0;
    if (FDataSize != 0)
    {
      if ((FDataSize != 0) && ((((FData==null) ? 0 : FData.length) == 0) || (fDelayedData)) && (fDataStream  ==  null))
      {
        smMem = new TElMemoryMIMEStream();
        try
        {
          if (fStream  ==  null)
          {
            aStream = new TElMemoryMIMEStream();
            if (((FData==null) ? 0 : FData.length) > 0)
              SBStreams.streamWrite(aStream, FData);
          }
          else
            aStream  =  fStream;
          try
          {
            int[] tmpRef36 = new int[1];
            tmpRef36[0] = result;
            String[] tmpRef37 = new String[1];
            tmpRef37[0] = PreparedText[0];
            String[] tmpRef38 = new String[1];
            tmpRef38[0] = DataEnc;
            try
            {
              // When decoding from a copy of FData the body starts at 0, since fStreamPosBegin
              // refers to a stream that is no longer kept.
              tmpRef36[0] = getConvertedData(fHeader, aStream, (fStream  ==  null) ? 0 : fStreamPosBegin, fBodyLen, smMem, tmpRef37, tmpRef38, bNeedPreparedText, false, false);
            }
            finally 
            {
              result = tmpRef36[0];
              PreparedText[0] = tmpRef37[0];
              DataEnc = tmpRef38[0];
            }
            String[] tmpRef39 = new String[1];
            tmpRef39[0] = DataEnc;
            try
            {
              SBUtils.releaseString(tmpRef39);
            }
            finally 
            {
              DataEnc = tmpRef39[0];
            }
          }
          finally 
          {
            if (fStream  ==  null)
            {
              Object[] tmpRef40 = new Object[1];
              tmpRef40[0] = aStream;
              try
              {
                SBUtils.freeAndNil(tmpRef40);
              }
              finally 
              {
                aStream = (TElStream) tmpRef40[0];
              }
            }
          }
          // The decoding status is recorded before the size is updated, keeping the first nonzero
          // result.
          if (fParsingResult  ==  0)
            fParsingResult  =  result;
          FDataSize = (int) ((TElStream)smMem).getSize();
          if (FDataSize > 0)
          {
            ((TElCustomMemoryMIMEStream)smMem).squeeze();
            // FData now holds the decoded bytes and Buffer refers to the same array.
            Buffer[0] = ((TElCustomMemoryMIMEStream)smMem).getMemory();
            FData = Buffer[0];
          }
        }
        finally 
        {
          Object[] tmpRef41 = new Object[1];
          tmpRef41[0] = smMem;
          try
          {
            SBUtils.freeAndNil(tmpRef41);
          }
          finally 
          {
            smMem = (TElMemoryMIMEStream) tmpRef41[0];
          }
        }
      }
      else
        if (fDataStream  ==  null)
          Buffer[0] = FData;
        else
          if (! ((fDataStream) instanceof TElCustomMemoryMIMEStream))
          {
            // A non-memory data stream is read entirely from position 0, whatever its position was
            // and whatever FDataSize says.
            byte[][] tmpRef42 = new byte[1][];
            tmpRef42[0] = Buffer[0];
            try
            {
              SBUtils.setLength(tmpRef42, (int) fDataStream.getLength());
            }
            finally 
            {
              Buffer[0] = tmpRef42[0];
            }
            fDataStream.setPosition(0);
            fDataStream.read(Buffer[0], 0, (int) fDataStream.getLength());
          }
          else
          {
            // The spare capacity is trimmed first, so the array holds the stream's bytes only.
            ((TElCustomMemoryMIMEStream)(fDataStream)).squeeze();
            (Buffer[0])= ((TElCustomMemoryMIMEStream)(fDataStream)).getMemory();
          }
      // The size out-parameter is the array length, not FDataSize.
      BufferSize[0]  =  ((Buffer[0]==null) ? 0 : Buffer[0].length);
      // With option bit 2 clear the field FData is emptied, while Buffer still refers to the bytes
      // read.
      if (((short)(fOptions & 2)) ==  0)
      {
        byte[][] tmpRef43 = new byte[1][];
        tmpRef43[0] = FData;
        try
        {
          SBUtils.setLength(tmpRef43, 0);
        }
        finally 
        {
          FData = tmpRef43[0];
        }
      }
      // Returns the first recorded status rather than this call's decoding result.
      result = fParsingResult;
    }
    else
      result = 0;
    return result;

  }
  /**
   * Writes this part to Destination. With bAssembleSource set, it copies the original bytes of the
   * header and body ranges from fStream. Otherwise the header and encoded body are built in a
   * temporary buffer through assembleHeader and assembleBody, with the part handler called before
   * and after. The buffer reaches Destination only when no exception occurred and the final
   * handler result is at most 1, and the return value is the last handler or header status.
   */
  protected final int internalAssemble(TElStream Destination, String Charset, TElHeaderEncoding HeaderEncoding, String BodyEncoding, String AttachEncoding, String AText, TSBBoolean tsbb, TSBBoolean tsbb1)
  {
    int result = 0;
    long iOutSize = 0;
    long iStartPos = 0;
    TSBBoolean bIsError = new TSBBoolean();
    TSBMIMEInternalAssembleVars nested = new TSBMIMEInternalAssembleVars();

    // The nested record carries every value shared by assembleHeader and assembleBody, including
    // the temporary output and the stop and changed flags.
    nested.AText = AText;
    tsbb.fpcDeepCopy(nested.bDataIsText);
    tsbb1.fpcDeepCopy(nested.bAssembleSource);
    nested.AttachEncoding = AttachEncoding;
    nested.BodyEncoding = BodyEncoding;
    nested.HeaderEncoding = HeaderEncoding;
    nested.self = this;
    if (TSBBoolean.assign(nested.bAssembleSource))
    {
      if (nested.self.fStream  !=  null)
      {
        // The header's recorded range gives the copy start and adds its length; a header at 0 of
        // 200 bytes and a body of 300 bytes copy 500 bytes from 0.
        if (nested.self.fHeader == null || nested.self.fHeader.fStreamPosBegin < 0)
        {
          iStartPos = -1;
          iOutSize = 0;
        }
        else
        {
          iStartPos = nested.self.fHeader.fStreamPosBegin;
          iOutSize = nested.self.fHeader.fBodyLen;
        }
        // Without a header range the copy starts at the body and covers the body only.
        if (iStartPos < 0)
          iStartPos = nested.self.fStreamPosBegin;
        iOutSize = iOutSize + nested.self.fBodyLen;
        if ((iStartPos >= 0) && (iOutSize > 0))
        {
          nested.self.fStream.setPosition(iStartPos);
          SBStreams.copyStream(nested.self.fStream, Destination, iStartPos, iOutSize, true);
        }
      }
      // In source mode nothing else is written; with no stream or an empty range Destination gets
      // no bytes and 0 is returned.
      return 0;
    }
    result = 0;
    nested.sTmp = SBUtils.emptyAnsiString();
    TSBBoolean.assign(false).fpcDeepCopy(bIsError);
    TSBBoolean.assign(false).fpcDeepCopy(nested.bStopAssemble);
    TSBBoolean.assign(false).fpcDeepCopy(nested.bHeaderChanged);
    // The part's own charset, when set, wins over the Charset argument.
    if (! SBStrUtils.stringIsEmpty(nested.self.getCharset()))
      nested.ActualCharset  =  nested.self.getCharset();
    else
      nested.ActualCharset  =  Charset;
    nested.smDestination = new TAnsiStringMIMEStream();
    try
    {
      try
      {
        try
        {
          assembleParts:
          {
            if (nested.self.fMessagePartHandler  !=  null)
            {
              TSBBoolean.assign(false).fpcDeepCopy(nested.bIsHandled);
              // A stop at astBefore skips both header and body, but the finally block still sends
              // astAfter.
              result = nested.self.fMessagePartHandler.onAssemble(nested.smDestination, nested.ActualCharset, nested.HeaderEncoding, nested.BodyEncoding, nested.AttachEncoding, TElOnAssembleState.astBefore, -1, SBStrUtils.EmptyString, nested.bIsHandled, nested.bStopAssemble);
              if (TSBBoolean.assign(nested.bStopAssemble))
                break assembleParts;
            }
            // level 1: no data set yet, the body is re-encoded from the parsed source
            if (((nested.self.FData==null) ? 0 : nested.self.FData.length) <= 0)
              if (((nested.AText==null) ? 0 : nested.AText.length()) > 0)
                nested.iAssembleLevel  =  0;
              else
                if ((nested.self.fDataStream  ==  null) || (nested.self.FDataSize <= 0))
                {
                  nested.iAssembleLevel  =  1;
                  nested.origEncoding  =  nested.self.getContentTransferEncoding();
                }
                else
                  nested.iAssembleLevel  =  0;
            else
              nested.iAssembleLevel  =  0;
            // The header is built before the body, and assembleBody may clear the buffer and build
            // the header again when encoding or charset change.
            int[] tmpRef91 = new int[1];
            tmpRef91[0] = result;
            assembleHeader(nested, tmpRef91);
            result = tmpRef91[0];
            if (TSBBoolean.assign(nested.bStopAssemble))
              break assembleParts;
            int[] tmpRef92 = new int[1];
            tmpRef92[0] = result;
            assembleBody(nested, tmpRef92);
            result = tmpRef92[0];
          }
        }
        catch (Throwable e)
        {
          // The error flag is set before rethrowing, so the finally blocks skip copying partial
          // output and the handler hears astAfter with handled and stop both set.
          TSBBoolean.assign(true).fpcDeepCopy(bIsError);
          throw (e);
        }
      }
      finally 
      {
        if (nested.self.fMessagePartHandler  !=  null)
        {
          TSBBoolean.assign(false).fpcDeepCopy(nested.bIsHandled);
          if (TSBBoolean.assign(bIsError))
          {
            TSBBoolean.assign(true).fpcDeepCopy(nested.bIsHandled);
            TSBBoolean.assign(true).fpcDeepCopy(nested.bStopAssemble);
          }
          try
          {
            result = nested.self.fMessagePartHandler.onAssemble(nested.smDestination, nested.ActualCharset, nested.HeaderEncoding, nested.BodyEncoding, nested.AttachEncoding, TElOnAssembleState.astAfter, -1, SBStrUtils.EmptyString, nested.bIsHandled, nested.bStopAssemble);
          }
          catch (Exception e)
          {
            TSBBoolean.assign(true).fpcDeepCopy(bIsError);
            throw (e);
          }
          // A handler result above 1 at astAfter counts as an error, so the buffer is then not
          // written out.
          TSBBoolean.assign(TSBBoolean.assign(bIsError) || (result > 1)).fpcDeepCopy(bIsError);
        }
      }
    }
    finally 
    {
      // Output reaches Destination in one write, and only when there was no error and the buffer
      // is not empty.
      if (TSBBoolean.not(bIsError) && (((TElStream)nested.smDestination).getSize() > 0))
        Destination.write(((TElCustomMemoryMIMEStream)nested.smDestination).getMemory(), 0, (int) ((TElStream)nested.smDestination).getSize());
      else
        if (TSBBoolean.assign(bIsError) && (nested.self.fMessagePartHandler  !=  null))
        {
          // On error the handler is given an error text through setError unless it already holds
          // one.
          if (((nested.self.fMessagePartHandler.fErrorText==null) ? 0 : nested.self.fMessagePartHandler.fErrorText.length()) == 0)
            nested.self.fMessagePartHandler.setError();
        }
      Object[] tmpRef44 = new Object[1];
      tmpRef44[0] = nested.smDestination;
      try
      {
        SBUtils.freeAndNil(tmpRef44);
      }
      finally 
      {
        nested.smDestination = (TAnsiStringMIMEStream) tmpRef44[0];
      }
    }
    return result;

  }
  /**
   * Builds the header into the shared buffer. Unless the handler marks the astHeaderBefore stage
   * handled, it updates the charset parameter and a missing transfer encoding, serializes fHeader,
   * and ends it with line breaks before writing. These header defaults are skipped when
   * assembleBody asks for a rewrite after changing the header. The result of astHeaderAfter, when
   * a handler exists, replaces Result.
   */
  public static final void assembleHeader(TSBMIMEInternalAssembleVars nested, int[] Result)
  {
    TElMessageHeaderField f = null;

    TSBBoolean.assign(false).fpcDeepCopy(nested.bIsHandled);
    if (nested.self.fMessagePartHandler  !=  null)
    {
      Result[0] = nested.self.fMessagePartHandler.onAssemble(nested.smDestination, nested.ActualCharset, nested.HeaderEncoding, nested.BodyEncoding, nested.AttachEncoding, TElOnAssembleState.astHeaderBefore, -1, SBStrUtils.EmptyString, nested.bIsHandled, nested.bStopAssemble);
      if (TSBBoolean.assign(nested.bStopAssemble))
        return;
    }
    // When the handler handled the header stage, no header bytes are written by this code.
    if (! TSBBoolean.assign(nested.bIsHandled))
    {
      if (! TSBBoolean.assign(nested.bHeaderChanged))
      {
        // Non-attachments get the charset parameter set to the actual charset, and attachments
        // lose it.
        if (((nested.ActualCharset==null) ? 0 : nested.ActualCharset.length()) > 0 && (! TSBBoolean.assign(nested.bAssembleSource)))
        {
          f = ((nested.self.getHeader())).getField(SBMIME.cwsContentType, 0);
          if (f != null)
            if (! nested.self.isAttachment())
              f.setParamValue("charset", nested.ActualCharset);
            else
              f.deleteParam("charset");
        }
        // A missing transfer encoding defaults to BodyEncoding, or to AttachEncoding for
        // attachments and for parts that are neither text nor message; empty defaults leave the
        // header unchanged.
        nested.sEncoding = nested.self.getContentTransferEncoding();
        if (SBStrUtils.stringIsEmpty(nested.sEncoding))
        {
          nested.sEncoding = nested.BodyEncoding;
          if ((nested.self.isAttachment()) || ( !nested.self.isText() && !nested.self.isMessage()))
            nested.sEncoding = nested.AttachEncoding;
          if (((nested.sEncoding==null) ? 0 : nested.sEncoding.length()) > 0)
            nested.self.setContentTransferEncoding(nested.sEncoding, false);
        }
      }
      nested.sTmp = SBUtils.emptyAnsiString();
      AnsistringClass[] tmpRef93 = new AnsistringClass[1];
      tmpRef93[0] = nested.sTmp;
      try
      {
        // The header is serialized into sTmp with the actual charset and header encoding, and the
        // handler is passed along to the header.
        nested.rTmp = nested.self.fHeader.assemble(tmpRef93, nested.ActualCharset, nested.HeaderEncoding, nested.self.fMessagePartHandler);
      }
      finally 
      {
        nested.sTmp = tmpRef93[0];
      }
      // The serialization status is kept only when no handler status was set before.
      if (Result[0]  ==  0)
        Result[0]  =  nested.rTmp;
      // A nonempty header gets CR LF appended; at level 1 another CR LF is added unless it already
      // ends with a blank line, so the body starts after an empty line.
      if (((nested.sTmp==null) ? 0 : nested.sTmp.length()) > 0)
        nested.sTmp = SBStrUtils.sbConcatAnsiStrings(nested.sTmp, AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short) 0));
      if ((nested.iAssembleLevel  !=  0) && (! SBUtils.arrayEndsWith(SBUtils.bytesOfAnsiString(nested.sTmp), TByteArrayConst.assign(SBConstants.CRLFCRLFByteArray))))
        nested.sTmp = SBStrUtils.sbConcatAnsiStrings(nested.sTmp, AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short) 0));
      SBMIMEStream.writeStringToStream(nested.sTmp, (TElStream)(nested.smDestination), 1, -1);
      AnsistringClass[] tmpRef94 = new AnsistringClass[1];
      tmpRef94[0] = nested.sTmp;
      try
      {
        SBUtils.releaseString(tmpRef94);
      }
      finally 
      {
        nested.sTmp = tmpRef94[0];
      }
    }
    if (nested.self.fMessagePartHandler  !=  null)
    {
      TSBBoolean.assign(false).fpcDeepCopy(nested.bIsHandled);
      Result[0] = nested.self.fMessagePartHandler.onAssemble(nested.smDestination, nested.ActualCharset, nested.HeaderEncoding, nested.BodyEncoding, nested.AttachEncoding, TElOnAssembleState.astHeaderAfter, -1, "", nested.bIsHandled, nested.bStopAssemble);
    }

  }
  /**
   * Builds the body into the shared buffer unless the handler marks the astBodyBefore stage
   * handled. The input is chosen from text, FData, the data stream, or the re-decoded current
   * content, and text is converted from UTF-16 to the actual charset. An encoder is chosen from
   * the transfer encoding or by autodetection. If the chosen encoding or charset differs from the
   * header, the buffer is cleared and the header written again before the encoded body follows.
   */
  public static final void assembleBody(TSBMIMEInternalAssembleVars nested, int[] Result)
  {
    TSBString wsText = new TSBString();
    byte[] bufData = new byte[0];
    String ACharset = "";

    try
    {
      bodyBlock:
      {
        TSBBoolean.assign(false).fpcDeepCopy(nested.bIsHandled);
        if (nested.self.fMessagePartHandler  !=  null)
        {
          Result[0] = nested.self.fMessagePartHandler.onAssemble(nested.smDestination, nested.ActualCharset, nested.HeaderEncoding, nested.BodyEncoding, nested.AttachEncoding, TElOnAssembleState.astBodyBefore, -1, SBStrUtils.EmptyString, nested.bIsHandled, nested.bStopAssemble);
          if (TSBBoolean.assign(nested.bStopAssemble))
            break bodyBlock;
        }
        if (! TSBBoolean.assign(nested.bIsHandled))
        {
          // The same transfer-encoding defaulting as in assembleHeader runs again, since
          // assembleHeader may have been skipped or handled by the handler.
          nested.sEncoding = nested.self.getContentTransferEncoding();
          if (SBStrUtils.stringIsEmpty(nested.sEncoding))
          {
            nested.sEncoding = nested.BodyEncoding;
            if ((nested.self.isAttachment()) || ( !nested.self.isText() && !nested.self.isMessage()))
              nested.sEncoding = nested.AttachEncoding;
            if (((nested.sEncoding==null) ? 0 : nested.sEncoding.length()) > 0)
              nested.self.setContentTransferEncoding(nested.sEncoding, false);
          }
          boolean doAssemble = true;
          if ((nested.iAssembleLevel  !=  0) && (((nested.sEncoding==null) ? 0 : nested.sEncoding.length()) <= 0))
          {
            // no encoding to apply: the source body is copied as it is
            doAssemble = false;
            if (nested.self.fStream  !=  null)
            {
              nested.self.fStream.setPosition(nested.self.fStreamPosBegin);
              // Bytes are copied only when the body is nonempty and the stream still has data
              // after the body start.
              if ((nested.self.fBodyLen > 0) && (nested.self.fStream.getLength() - nested.self.fStream.getPosition() > 0))
                SBMIMEStream.writeStreamToStream(nested.self.fStream, (TElStream)(nested.smDestination), nested.self.fBodyLen);
            }
          }
          if (doAssemble)
          {
            // Level 0 encodes FData; level 1 first decodes the current body, so the original
            // encoding is put back while reading and the new one restored afterwards.
            if (nested.iAssembleLevel  !=  1)
            {
              bufData = nested.self.FData;
            }
            else
            {
              nested.self.setContentTransferEncoding(nested.origEncoding, false);
              // Non-text parts are read as bytes through getData; text parts go through getText,
              // which this class answers with an empty string, and become UTF-16 bytes.
              if ( ! nested.self.isText())
                bufData = nested.self.getData();
              else
              {
                TSBString.assign("").fpcDeepCopy(wsText);
                Result[0] = nested.self.getText(wsText);
                bufData = SBUtils.wideBytesOf(TSBString.assign(wsText));
              }
              nested.self.setContentTransferEncoding(nested.sEncoding, false);
            }
            // Delayed data is raw and already encoded, so it is written unchanged in the else
            // branch.
            if ( ! nested.self.fDelayedData)
            {
              nested.smMimeEnc = null;
              nested.Conv = null;
              nested.smOut = null;
              nested.iDataLen = 0;
              nested.smInp = new TAnsiStringMIMEStream();
              try
              {
                // Input choice: data flagged as text with a known size is taken as is; otherwise
                // AText when given; otherwise FData, or FDataSize bytes of the data stream when
                // FData is empty; otherwise nothing.
                if (! (TSBBoolean.assign(nested.bDataIsText) && (nested.self.FDataSize >= 0)))
                  if (((nested.AText==null) ? 0 : nested.AText.length()) <= 0)
                    if (nested.self.FDataSize > 0)
                    {
                      if (((bufData==null) ? 0 : bufData.length) <= 0)
                      {
                        // The data stream position is saved and put back, so assembling twice
                        // reads the same bytes.
                        nested.iPos = (int) nested.self.fDataStream.getPosition();
                        try
                        {
                          ((nested.smInp)).setCapacity(nested.self.FDataSize);
                          if (nested.self.FDataSize > 0)
                            SBMIMEStream.writeStreamToStream(nested.self.fDataStream, (TElStream)(nested.smInp), nested.self.FDataSize);
                          ((TElStream)(nested.smInp)).setPosition(0);
                          nested.iDataLen = (int) (((TElStream)(nested.smInp)).getSize());
                        }
                        finally 
                        {
                          nested.self.fDataStream.setPosition(nested.iPos);
                        }
                        // Bytes from a stream are not text, so they are not converted to a charset
                        // below.
                        TSBBoolean.assign(false).fpcDeepCopy(nested.bDataIsText);
                      }
                      else
                      {
                        ((nested.smInp)).setMemory(bufData);
                        nested.iDataLen = nested.self.FDataSize;
                        TSBBoolean.assign(false).fpcDeepCopy(nested.bDataIsText);
                      }
                    }
                    else
                    {
                      nested.iDataLen = 0;
                      TSBBoolean.assign(false).fpcDeepCopy(nested.bDataIsText);
                    }
                  else
                  {
                    // AText is written as UTF-16, two bytes per character, and marked as text for
                    // the conversion below.
                    TSBBoolean.assign(true).fpcDeepCopy(nested.bDataIsText);
                    ((nested.smInp)).setCapacity((((nested.AText==null) ? 0 : nested.AText.length()) << 1));
                    SBMIMEStream.writeWideStringToStream(nested.AText, (TElStream)(nested.smInp));
                    ((TElStream)(nested.smInp)).setPosition(0);
                  }
                else
                {
                  ((nested.smInp)).setMemory(bufData);
                  nested.iDataLen = nested.self.FDataSize;
                }
                // Binary input is encoded as is, and text parts keep the charset already in their
                // header.
                if (! (TSBBoolean.assign(nested.bDataIsText)))
                {
                  if (nested.self.isText())
                    ACharset = nested.self.getCharsetContentTypeField();
                  nested.refDataStream = nested.smInp;
                }
                else
                {
                  // Text is converted from UTF-16 to the actual charset, or to us-ascii when none
                  // is known.
                  if (! SBStrUtils.stringIsEmpty(nested.ActualCharset))
                    ACharset = nested.ActualCharset;
                  else
                    ACharset = "us-ascii";
                  nested.Conv = new TElConverter("utf-16", ACharset);
                  try
                  {
                    // The output starts at half the input size, since UTF-16 input takes two bytes
                    // per character; 200 input bytes reserve 100.
                    nested.smOut = new TAnsiStringMIMEStream(((TElStream)(nested.smInp)).getSize() / 2);
                    // A failed conversion sets Result to 1 but assembly goes on with whatever was
                    // converted.
                    if (! (nested.Conv).convert_2(nested.smInp, nested.smOut, (short) 0, 0))
                    {
                      Result[0] = 1;
                    }
                  }
                  finally 
                  {
                    Object[] tmpRef45 = new Object[1];
                    tmpRef45[0] = nested.Conv;
                    try
                    {
                      SBUtils.freeAndNil(tmpRef45);
                    }
                    finally 
                    {
                      nested.Conv = (TElConverter) tmpRef45[0];
                    }
                  }
                  nested.iDataLen = (int) ((TElStream)(nested.smOut)).getSize();
                  ((TElStream)(nested.smOut)).setPosition(0);
                  nested.refDataStream = nested.smOut;
                }
                // Known encoding names are matched without case; any other name is replaced by an
                // encoding autodetected from the data.
                if (((nested.sEncoding==null) ? 0 : nested.sEncoding.length()) != 0)
                {
                  if (SBStrUtils.compareText(system.fpc_unicodestr_to_ansistr(nested.sEncoding, (short) 0), AnsistringClass.CreateFromLiteralStringBytes("base64", (short) 0)) == 0)
                    nested.DataEnc = TElDataEnc.deBase64;
                  else
                    if (SBStrUtils.compareText(system.fpc_unicodestr_to_ansistr(nested.sEncoding, (short) 0), AnsistringClass.CreateFromLiteralStringBytes("quoted-printable", (short) 0)) == 0)
                      nested.DataEnc = TElDataEnc.deQuotedPrintable;
                    else
                      if (SBStrUtils.compareText(system.fpc_unicodestr_to_ansistr(nested.sEncoding, (short) 0), AnsistringClass.CreateFromLiteralStringBytes("8bit", (short) 0)) == 0)
                        nested.DataEnc = TElDataEnc.de8Bit;
                      else
                        if (SBStrUtils.compareText(system.fpc_unicodestr_to_ansistr(nested.sEncoding, (short) 0), AnsistringClass.CreateFromLiteralStringBytes("7bit", (short) 0)) == 0)
                          nested.DataEnc = TElDataEnc.de7Bit;
                        else
                          nested.DataEnc = SBMIME.autodetectEnc(((TElCustomMemoryMIMEStream)(nested.refDataStream)).getMemory(), nested.iDataLen);
                }
                else
                {
                  // Without any encoding, non-text data gets base64 and text gets an autodetected
                  // encoding.
                  if ( !(nested.self.isText()) && !(SBStrUtils.sameText(nested.self.getContentType(), SBMIME.cwsText)))
                    nested.DataEnc = TElDataEnc.deBase64;
                  else
                    nested.DataEnc = SBMIME.autodetectEnc(((TElCustomMemoryMIMEStream)(nested.refDataStream)).getMemory(), nested.iDataLen);
                }
                nested.wStr = "";
                // The encoding's ordinal picks the encoder: 0 is 7-bit, 1 is 8-bit, 2 is base64,
                // and any other value quoted-printable.
                switch (nested.DataEnc.fpcOrdinal())
                {
                  case 0:
                    nested.smMimeEnc = new TEl7BitStream((TElStream)(nested.smDestination), -1, 0);
                    if (nested.self.fMessage  !=  null)
                      ((TEl7BitStream)(nested.smMimeEnc)).setPassthrough((((short)(nested.self.fMessage.FExtendedOptions & 1)) ==  1));
                    break;
                  case 1:
                    nested.smMimeEnc = new TEl8BitStream((TElStream)(nested.smDestination), -1, 0);
                    break;
                  case 2:
                    nested.smMimeEnc = new TElBase64Stream((TElStream)(nested.smDestination), -1, 0);
                    break;
                  default:
                    nested.smMimeEnc = new TElQuotedPrintableStream((TElStream)(nested.smDestination), -1, 0);
                }
                try
                {
                  // The header names the encoding actually used, so a mismatch with
                  // Content-Transfer-Encoding updates the field and marks the header as changed.
                  nested.sEncoding = SBStrUtils.stringToLower(TElMimeEncodingStream.getEncodingName((Class<? extends TElMimeEncodingStream>) (nested.smMimeEnc).getClass()));
                  if (! SBStrUtils.stringEquals(nested.sEncoding, nested.self.getContentTransferEncoding(), true))
                  {
                    nested.self.setContentTransferEncoding(nested.sEncoding, false);
                    TSBBoolean.assign(true).fpcDeepCopy(nested.bHeaderChanged);
                  }
                  // For text parts, a charset parameter differing from the one used for conversion
                  // is replaced and also marks the header as changed.
                  if (nested.self.isText() &&  (system.fpc_unicodestr_compare_equal(nested.self.getCharsetContentTypeField(), ACharset)  != 0))
                  {
                    nested.self.setCharsetContentTypeField(ACharset);
                    TSBBoolean.assign(true).fpcDeepCopy(nested.bHeaderChanged);
                  }
                  if (TSBBoolean.assign(nested.bHeaderChanged))
                  {
                    // the header written so far is outdated, so it is written again
                    ((nested.smDestination)).clear(((nested.smDestination)).getCapacity());
                    // The rewrite runs with bHeaderChanged set, so assembleHeader keeps the values
                    // just written instead of applying defaults again.
                    int[] tmpRef95 = new int[1];
                    tmpRef95[0] = Result[0];
                    assembleHeader(nested, tmpRef95);
                    Result[0] = tmpRef95[0];
                    if (TSBBoolean.assign(nested.bStopAssemble))
                      break bodyBlock;
                  }
                  // The whole input passes through the encoder, and flush pushes out any bytes it
                  // still buffers.
                  SBStreams.streamWrite((nested.smMimeEnc), ((TElCustomMemoryMIMEStream)(nested.refDataStream)).getMemory(), 0, (int) ((TElStream)(nested.refDataStream)).getSize());
                  ((nested.smMimeEnc)).flush();
                }
                finally 
                {
                  Object[] tmpRef46 = new Object[1];
                  tmpRef46[0] = nested.smMimeEnc;
                  try
                  {
                    SBUtils.freeAndNil(tmpRef46);
                  }
                  finally 
                  {
                    nested.smMimeEnc = (TElMimeEncodingStream) tmpRef46[0];
                  }
                }
                // Base64 output gets a closing CR LF.
                if (nested.DataEnc.fpcOrdinal() ==  2)
                  SBMIMEStream.writeStringToStream(AnsistringClass.CreateFromLiteralStringBytes("\r\n", (short) 0), (TElStream)(nested.smDestination), 1, -1);
              }
              finally 
              {
                // The temporary streams, converter and encoder are released here even when
                // encoding throws.
                Object[] tmpRef47 = new Object[1];
                tmpRef47[0] = nested.smInp;
                try
                {
                  SBUtils.freeAndNil(tmpRef47);
                }
                finally 
                {
                  nested.smInp = (TAnsiStringMIMEStream) tmpRef47[0];
                }
                Object[] tmpRef48 = new Object[1];
                tmpRef48[0] = nested.smOut;
                try
                {
                  SBUtils.freeAndNil(tmpRef48);
                }
                finally 
                {
                  nested.smOut = (TAnsiStringMIMEStream) tmpRef48[0];
                }
                Object[] tmpRef49 = new Object[1];
                tmpRef49[0] = nested.Conv;
                try
                {
                  SBUtils.freeAndNil(tmpRef49);
                }
                finally 
                {
                  nested.Conv = (TElConverter) tmpRef49[0];
                }
                Object[] tmpRef50 = new Object[1];
                tmpRef50[0] = nested.smMimeEnc;
                try
                {
                  SBUtils.freeAndNil(tmpRef50);
                }
                finally 
                {
                  nested.smMimeEnc = (TElMimeEncodingStream) tmpRef50[0];
                }
              }
            }
            else
              (nested.smDestination).write(nested.self.FData, 0, ((nested.self.FData==null) ? 0 : nested.self.FData.length));
          }
          // The body handler hears astBodyAfter only when the part handler did not handle the body
          // stage.
          if (nested.self.fMessageBodyPartHandler  !=  null)
          {
            TSBBoolean.assign(false).fpcDeepCopy(nested.bIsHandled);
            Result[0] = nested.self.fMessageBodyPartHandler.onAssemble(nested.smDestination, nested.ActualCharset, nested.HeaderEncoding, nested.BodyEncoding, nested.AttachEncoding, TElOnAssembleState.astBodyAfter, -1, SBStrUtils.EmptyString, nested.bIsHandled, nested.bStopAssemble);
          }
        }
        if (nested.self.fMessagePartHandler  !=  null)
        {
          TSBBoolean.assign(false).fpcDeepCopy(nested.bIsHandled);
          Result[0] = nested.self.fMessagePartHandler.onAssemble(nested.smDestination, nested.ActualCharset, nested.HeaderEncoding, nested.BodyEncoding, nested.AttachEncoding, TElOnAssembleState.astBodyAfter, -1, SBStrUtils.EmptyString, nested.bIsHandled, nested.bStopAssemble);
        }
      }
    }
    finally 
    {
      byte[][] tmpRef51 = new byte[1][];
      tmpRef51[0] = bufData;
      try
      {
        SBUtils.releaseArray(tmpRef51);
      }
      finally 
      {
        bufData = tmpRef51[0];
      }
    }

  }
  /**
   * Sets the owning message and parent, and takes the header's long-line and parameter-combining
   * settings from bits 2 and 4 of the message's FExtendedOptions.
   */
  protected final void initMessageAndParent(TElMessage AMessage, TElMessagePart AParent)
  {
    fMessage  =  AMessage;
    fParent  =  AParent;
    if (fMessage != null)
      if (fHeader != null)
      {
        fHeader.setAllowLongLines((((short)(fMessage.FExtendedOptions & 2)) ==  2));
        fHeader.setCombineParameters((((short)(fMessage.FExtendedOptions & 4)) ==  4));
      }

  }
  /**
   * Returns a new instance of the first registered handler, after PrevHandlerClass when one is
   * given, that claims this body, or null. Each candidate probes from the same stream position. A
   * failing probe is rethrown when defaultExceptionHandler says so, wrapped in
   * ElMimePartHandlerException when option bit 8 is set, and otherwise skipped. Without a match
   * the stream is put back where it was.
   */
  protected final TElMessagePartHandler getMessageHandlerForBody(Class<? extends TElMessagePartHandler> PrevHandlerClass)
  {
    TElMessagePartHandler result = null;
    int i = 0;
    int i0 = 0;
    Class<? extends TElMessagePartHandler> hc = null;
    String S = "";
    long vStreamPosBegin = 0;
    boolean bSupportedThisBody = false;
    TObject CreateParams = null;

    result = null;
    CreateParams = null;
    // Body start for every probe; fStream must be set, as internalParse does before calling.
    vStreamPosBegin  =  fStream.getPosition();
    try
    {
      // the search continues after the previously tried handler
      if (PrevHandlerClass  !=  null)
      {
        // If PrevHandlerClass is not registered, i0 stays at the count, so the search below finds
        // nothing.
        i0  =  SBMIME.RegisteredMessagePartHandlers.getHandlersCount();
        for (i = 0; i <= i0 - 1; i++)
        {
          hc = SBMIME.RegisteredMessagePartHandlers.getHandlerClass(i);
          if (PrevHandlerClass  ==  hc)
          {
            // The search resumes right after the previous handler; with handlers A, B, C and A
            // given, it starts at B.
            i0  =  i + 1;
            break;
          }
        }
      }
      else
        i0  =  0;
      for (i = i0; i <= SBMIME.RegisteredMessagePartHandlers.getHandlersCount() - 1; i++)
      {
        hc = SBMIME.RegisteredMessagePartHandlers.getHandlerClass(i);
        // Each probe starts from the same position, whatever the previous probe read.
        fStream.setPosition(vStreamPosBegin);
        // Parameters left by an earlier probe are freed before the next probe fills them.
        if (CreateParams != null)
        {
          Object[] tmpRef52 = new Object[1];
          tmpRef52[0] = CreateParams;
          try
          {
            SBUtils.freeAndNil(tmpRef52);
          }
          finally 
          {
            CreateParams = (TObject) tmpRef52[0];
          }
        }
        try
        {
          TObject[] tmpRef53 = new TObject[1];
          tmpRef53[0] = CreateParams;
          try
          {
            bSupportedThisBody = TElMessagePartHandler.isSupportedThisBody(hc, this, tmpRef53);
          }
          finally 
          {
            CreateParams = tmpRef53[0];
          }
          if (bSupportedThisBody)
          {
            // The parameters filled by the accepting probe go to the handler's creation.
            result = TElMessagePartHandler.create(hc, CreateParams);
            result.fElMessagePart  =  this;
            break;
          }
        }
        catch (Exception e)
        {
          if (SBUtils.defaultExceptionHandler(e))
            throw (e);
          else
            if (((short)(fOptions & 8)) ==  8)
            {
              try
              {
                S = TElMessagePartHandler.getDescription(hc);
                // An empty description, or the base class's default, is replaced by the class name
                // so the error names a concrete handler.
                if ((SBStrUtils.stringIsEmpty(S)) || ( system.fpc_unicodestr_compare_equal(S, TElMessagePartHandler.getDescription__fpcvirtualclassmethod__(TElMessagePartHandler.class))  == 0))
                  S  =  hc.getName();
              }
              catch (Throwable t)
              {
                S  =  hc.getName();
              }
              String[] tmpRef54 = new String[1];
              tmpRef54[0] = "";
              system.fpc_unicodestr_concat_multi(tmpRef54, new String[] {"MessagePartHandler \"", S, "\" error: ", e.getMessage()});
              throw new ElMimePartHandlerException(tmpRef54[0]);
            }
        }
      }
    }
    finally 
    {
      // Without a handler the stream returns to the body start; with one, internalParse restores
      // its own saved position.
      if (result  ==  null)
        fStream.setPosition(vStreamPosBegin);
      String[] tmpRef56 = new String[1];
      tmpRef56[0] = S;
      try
      {
        SBUtils.releaseString(tmpRef56);
      }
      finally 
      {
        S = tmpRef56[0];
      }
    }
    return result;

  }
  /**
   * Frees the current handler and adopts the new one, pointing it at this part; null just clears
   * it.
   */
  public final void setMessagePartHandler(TElMessagePartHandler AElMessagePartHandler)
  {
    Object[] tmpRef57 = new Object[1];
    tmpRef57[0] = fMessagePartHandler;
    try
    {
      SBUtils.freeAndNil(tmpRef57);
    }
    finally 
    {
      fMessagePartHandler = (TElMessagePartHandler) tmpRef57[0];
    }
    if (AElMessagePartHandler  !=  null)
    {
      fMessagePartHandler  =  AElMessagePartHandler;
      fMessagePartHandler.fElMessagePart  =  this;
    }

  }
  /**
   * Frees the current body handler and adopts the new one, pointing it at this part; null just
   * clears it.
   */
  public final void setMessageBodyPartHandler(TElMessagePartHandler AElMessageBodyPartHandler)
  {
    Object[] tmpRef58 = new Object[1];
    tmpRef58[0] = fMessageBodyPartHandler;
    try
    {
      SBUtils.freeAndNil(tmpRef58);
    }
    finally 
    {
      fMessageBodyPartHandler = (TElMessagePartHandler) tmpRef58[0];
    }
    if (AElMessageBodyPartHandler  !=  null)
    {
      fMessageBodyPartHandler  =  AElMessageBodyPartHandler;
      fMessageBodyPartHandler.fElMessagePart  =  this;
    }

  }
  /**
   * Creates the part object for a header without attaching the header, so the new part keeps its
   * own default header. With no Content-Type it chooses from the message's or library default
   * type, and with one it asks the registered handlers first. A matching handler decides between
   * multipart list, plain text and generic part and is attached to the result; otherwise the type
   * string decides. On a failure the handler is freed and null is returned, unless the parent's or
   * message's option bit 8 or defaultExceptionHandler calls for a rethrow.
   */
  public static TElMessagePart createPartForHeader(TElMessageHeader Header, TElMessage AMessage, TElMessagePart AParent)
  {
    TElMessagePart result = null;
    int i = 0;
    String wStr = "";
    String str = "";
    TElMessagePartHandler hp = null;
    boolean bIsSupportedContentType = false;
    Class<? extends TElMessagePartHandler> hc = null;
    TElMessageHeaderField f = null;

    result = null;
    hp = null;
    try
    {
      str  =  "";
      f = Header.getField(SBMIME.cwsContentType, 0);
      if (f  ==  null)
      {
        // The default type comes from the message when there is one, otherwise from the library
        // constant.
        if (AMessage  ==  null)
          wStr  =  SBMIME.cwsDefaultContentType;
        else
          wStr  =  AMessage.FDefaultContentType;
        // With an attachment header, a generic part is made whatever the default type; text/plain
        // gives a plain-text part, the XML types an XML part.
        if (! SBMIME.isAttachmentHeader(Header))
          if (! SBMIME.wideSameText(wStr, SBMIME.cwsTextPlain))
            if ((! SBMIME.wideSameText(wStr, SBMIME.cwsTextXml)) && (! SBMIME.wideSameText(wStr, SBMIME.cwsApplicationXml)) && (! SBMIME.wideSameText(wStr, SBMIME.cwsTextExternalXml)) && (! SBMIME.wideSameText(wStr, SBMIME.cwsApplicationExternalXml)))
              result = new TElMessagePart(AMessage, AParent);
            else
              result = new TElXmlPart(AMessage, AParent);
          else
            result = new TElPlainTextPart(AMessage, AParent);
        else
          result = new TElMessagePart(AMessage, AParent);
      }
      else
      {
        wStr = f.getValue();
        // The first registered handler accepting the content type wins; later handlers are not
        // asked.
        for (i = 0; i <= SBMIME.RegisteredMessagePartHandlers.getHandlersCount() - 1; i++)
        {
          hc = SBMIME.RegisteredMessagePartHandlers.getHandlerClass(i);
          bIsSupportedContentType = TElMessagePartHandler.isSupportedThisContentType(hc, wStr, f, Header);
          if (bIsSupportedContentType)
          {
            hp = TElMessagePartHandler.create(hc, null);
            break;
          }
        }
        if (hp  !=  null)
        {
          // The handler's class decides the kind: multipart gives a part list, plain text gives a
          // plain-text part unless the header marks an attachment.
          if (! TElMessagePartHandler.isMultipart(hp.getClass(), wStr, f, Header))
            if (TElMessagePartHandler.isTextPlain(hp.getClass(), wStr, f, Header) && (! SBMIME.isAttachmentHeader(Header)))
              result = new TElPlainTextPart(AMessage, AParent);
            else
              result = new TElMessagePart(AMessage, AParent);
          else
            result = new TElMultiPartList(AMessage, AParent);
          hp.fElMessagePart  =  result;
        }
        // Without a handler the main type decides; a multipart type yields a part list only when
        // the header carries a boundary.
        if (result  ==  null)
        {
          wStr = SBMIME.getContentTypePart(f.getValue());
          if (! SBMIME.wideSameText(wStr, SBMIME.cwsMultipart))
            if (! SBMIME.isAttachmentHeader(Header))
              if ((SBMIME.wideSameText(f.getValue(), SBMIME.cwsTextXml)) || (SBMIME.wideSameText(f.getValue(), SBMIME.cwsApplicationXml)) || (SBMIME.wideSameText(f.getValue(), SBMIME.cwsTextExternalXml)) || (SBMIME.wideSameText(f.getValue(), SBMIME.cwsApplicationExternalXml)))
                result = new TElXmlPart(AMessage, AParent);
              else
                if (! SBMIME.wideSameText(wStr, SBMIME.cwsText))
                  result = new TElMessagePart(AMessage, AParent);
                else
                  result = new TElPlainTextPart(AMessage, AParent);
            else
              result = new TElMessagePart(AMessage, AParent);
          else
          {
            str = SBMIME.getBoundaryFromHeader(Header);
            if (((str==null) ? 0 : str.length()) != 0)
              result = new TElMultiPartList(AMessage, AParent);
            else
              result = new TElMessagePart(AMessage, AParent);
          }
        }
        // The handler goes to the new part, and hp is cleared so the release below does not free
        // it.
        if (hp  !=  null)
        {
          result.fMessagePartHandler  =  hp;
          hp  =  null;
        }
      }
      Object[] tmpRef59 = new Object[1];
      tmpRef59[0] = hp;
      try
      {
        SBUtils.freeAndNil(tmpRef59);
      }
      finally 
      {
        hp = (TElMessagePartHandler) tmpRef59[0];
      }
    }
    catch (Exception e)
    {
      if (SBUtils.defaultExceptionHandler(e))
        throw (e);
      else
      {
        Object[] tmpRef60 = new Object[1];
        tmpRef60[0] = hp;
        try
        {
          SBUtils.freeAndNil(tmpRef60);
        }
        finally 
        {
          hp = (TElMessagePartHandler) tmpRef60[0];
        }
        // On a swallowed error no part is returned.
        result  =  null;
        if ((AParent  !=  null) && (((short)(AParent.fOptions & 8)) ==  8))
          throw (e);
        if ((AMessage  !=  null) && (((short)(AMessage.fOptions & 8)) ==  8))
          throw (e);
      }
    }
    return result;

  }
  public int getBodyLen()
  {
    int result = 0;

    result = fBodyLen;
    return result;

  }
  public TElStream getStream()
  {
    TElStream result = null;

    result = fStream;
    return result;

  }
  /**
   * Returns -1 when no source stream range is kept.
   */
  public int getStreamPosBegin()
  {
    int result = 0;

    result = fStreamPosBegin;
    return result;

  }
  /**
   * Decoded data; see getDataPrp for how FData is emptied when option bit 2 is clear.
   */
  public final byte [] getData()
  {
    byte[]  result = new byte[0];

    result = getDataPrp();
    return result;

  }
  public final void setData(byte [] value)
  {
    setDataPrp(value);
  }
  public TElStream getDataStream()
  {
    TElStream result = null;

    result = fDataStream;
    return result;

  }
  /**
   * Only stores the stream; unlike setData(stream, ...), FDataSize, FData and the options are left
   * unchanged.
   */
  public void setDataStream(TElStream Value)
  {
    fDataStream = Value;
  }
  /**
   * May decode the body to learn the size; see getDataSize(TSBInteger).
   */
  public final int getDataSize()
  {
    int result = 0;

    result = getDataSizePrp();
    return result;

  }
  /**
   * Sets the size directly; -1 makes the next getDataSize compute it, and 0 makes the data readers
   * return nothing.
   */
  public void setDataSize(int Value)
  {
    FDataSize = Value;
  }
  /**
   * Leaves the header without a Content-Type field, unlike the two-argument constructor.
   */
  public TElMessagePart()
  {
    fOptions  =  (short) 0;
    // Size unknown until data is set or measured.
    FDataSize  =  -1;
    byte[][] tmpRef61 = new byte[1][];
    tmpRef61[0] = FData;
    try
    {
      SBUtils.setLength(tmpRef61, 0);
    }
    finally 
    {
      FData = tmpRef61[0];
    }
    fParsingResult  =  0;
    fDataStream  =  null;
    setMessagePartHandler(null);
    FDisposeDataStream  =  true;

  }
  /**
   * Builds a part tied to a message and parent with Content-Type application/octet-stream: the
   * first call creates the field and the second writes the subtype again.
   */
  public TElMessagePart(TElMessage AMessage, TElMessagePart AParent)
  {
    fOptions  =  (short) 0;
    FDataSize  =  -1;
    byte[][] tmpRef62 = new byte[1][];
    tmpRef62[0] = FData;
    try
    {
      SBUtils.setLength(tmpRef62, 0);
    }
    finally 
    {
      FData = tmpRef62[0];
    }
    fParsingResult  =  0;
    fDataStream  =  null;
    setMessagePartHandler(null);
    FDisposeDataStream  =  true;
    // Runs after the header exists, so the message's header options reach it.
    initMessageAndParent(AMessage, AParent);
    setContentType(SBMIME.cwsApplication, true);
    setContentSubtype(SBMIME.cwsOctetStream, true);

  }
  /**
   * clear frees owned streams first, then the handlers, the header and the data array are
   * released.
   */
  public void Destroy()
  {
    clear();
    Object[] tmpRef63 = new Object[1];
    tmpRef63[0] = fMessagePartHandler;
    try
    {
      SBUtils.freeAndNil(tmpRef63);
    }
    finally 
    {
      fMessagePartHandler = (TElMessagePartHandler) tmpRef63[0];
    }
    Object[] tmpRef64 = new Object[1];
    tmpRef64[0] = fMessageBodyPartHandler;
    try
    {
      SBUtils.freeAndNil(tmpRef64);
    }
    finally 
    {
      fMessageBodyPartHandler = (TElMessagePartHandler) tmpRef64[0];
    }
    Object[] tmpRef65 = new Object[1];
    tmpRef65[0] = fHeader;
    try
    {
      SBUtils.freeAndNil(tmpRef65);
    }
    finally 
    {
      fHeader = (TElMessageHeader) tmpRef65[0];
    }
    byte[][] tmpRef66 = new byte[1][];
    tmpRef66[0] = FData;
    try
    {
      SBUtils.releaseArray(tmpRef66);
    }
    finally 
    {
      FData = tmpRef66[0];
    }
    super.Destroy();
  }
  public void assign(TElMessagePart Source)
  {
    clear();
    copyParam(Source);

  }
  /**
   * Resets the part for reuse: empties the header, drops or frees the streams, resets range,
   * options, size, data, status and charsets. fDelayedData, fDataEncoding, the handlers, the
   * message and the parent are left as they are, and fDataStream stays referenced when it is not
   * owned.
   */
  public void clear()
  {
    fConvertResult  =  0;
    if (fHeader != null)
    {
      fHeader.clear();
    }
    // The source stream is freed only when owned; the reference is dropped below in either case.
    if (FDisposeStream)
    {
      Object[] tmpRef67 = new Object[1];
      tmpRef67[0] = fStream;
      try
      {
        SBUtils.freeAndNil(tmpRef67);
      }
      finally 
      {
        fStream = (TElStream) tmpRef67[0];
      }
    }
    fStream  =  null;
    FDisposeStream  =  false;
    fStreamPosBegin  =  -1;
    fBodyLen  =  -1;
    // Option bits go to 0, so nothing is kept until a new parse or setData sets them.
    fOptions  =  (short) 0;
    FDataSize  =  -1;
    byte[][] tmpRef68 = new byte[1][];
    tmpRef68[0] = FData;
    try
    {
      SBUtils.setLength(tmpRef68, 0);
    }
    finally 
    {
      FData = tmpRef68[0];
    }
    fParsingResult  =  0;
    // The data stream is freed only when owned; an unowned one is still referenced afterwards.
    if (FDisposeDataStream)
    {
      Object[] tmpRef69 = new Object[1];
      tmpRef69[0] = fDataStream;
      try
      {
        SBUtils.freeAndNil(tmpRef69);
      }
      finally 
      {
        fDataStream = (TElStream) tmpRef69[0];
      }
    }
    fHeaderCharset  =  SBStrUtils.EmptyString;
    fBodyCharset  =  SBStrUtils.EmptyString;
    fIgnoreHeaderNativeCharset  =  false;
    fIgnoreBodyNativeCharset  =  false;

  }
  /**
   * Returns a new part for the same message and parent carrying this part's state through
   * copyParam, or null when copying fails.
   */
  public TElMessagePart clone_2()
  {
    TElMessagePart result = null;

    result = new TElMessagePart(fMessage, fParent);
    if (! copyParam(result))
    {
      Object[] tmpRef70 = new Object[1];
      tmpRef70[0] = result;
      try
      {
        SBUtils.freeAndNil(tmpRef70);
      }
      finally 
      {
        result = (TElMessagePart) tmpRef70[0];
      }
    }
    return result;

  }
  /**
   * Stores new option bits and drops what they no longer keep: bit 1 clear drops fStream without
   * freeing it, bit 2 clear empties FData, bit 4 clear sets FDataSize to -1.
   */
  public void setOptions(short NewOptions)
  {
    fOptions  =  NewOptions;
    if (((short)(fOptions & 1)) ==  0)
    {
      fStream  =  null;
    }
    if (((short)(fOptions & 2)) ==  0)
    {
      byte[][] tmpRef71 = new byte[1][];
      tmpRef71[0] = FData;
      try
      {
        SBUtils.setLength(tmpRef71, 0);
      }
      finally 
      {
        FData = tmpRef71[0];
      }
    }
    if (((short)(fOptions & 4)) ==  0)
      FDataSize  =  -1;

  }
  public short getOptions()
  {
    short result = 0;

    result = fOptions;
    return result;

  }
  /**
   * Parses without keeping the parsed text; see internalParse for stages and return value.
   */
  public int parse(TElMessageHeader Header, TElStream Source, String Boundary, String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers)
  {
    int result = 0;
    java.lang.String wsTmp = "";

    result = internalParse(Header, Source, Boundary, HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, new String[] {wsTmp}, false, bActivatePartHandlers);
    return result;

  }
  /**
   * Assembles without extra text; bAssembleSource copies the original bytes instead of
   * re-encoding.
   */
  public int assemble(TElStream Destination, String Charset, TElHeaderEncoding HeaderEncoding, String BodyEncoding, String AttachEncoding, boolean bAssembleSource)
  {
    int result = 0;

    result = internalAssemble(Destination, Charset, HeaderEncoding, BodyEncoding, AttachEncoding, "", TSBBoolean.assign(false), TSBBoolean.assign(bAssembleSource));
    return result;

  }
  public boolean getDisposeStream()
  {
    boolean result = false;

    result = FDisposeStream;
    return result;

  }
  public void setDisposeStream(boolean Value)
  {
    FDisposeStream = Value;
  }
  public boolean getDisposeDataStream()
  {
    boolean result = false;

    result = FDisposeDataStream;
    return result;

  }
  public void setDisposeDataStream(boolean Value)
  {
    FDisposeDataStream = Value;
  }
  public TElMessageHeader getHeader()
  {
    TElMessageHeader result = null;

    result = fHeader;
    return result;

  }
  public TElMessagePart getParent()
  {
    TElMessagePart result = null;

    result = fParent;
    return result;

  }
  public TElMessage getParentMessage()
  {
    TElMessage result = null;

    result = fMessage;
    return result;

  }
  /**
   * True for a non-multipart part whose main type is text, or whose content-type handler class
   * reports text for the Content-Type field.
   */
  public boolean isText()
  {
    String wsContentType = "";
    boolean result = false;
    TElMessageHeaderField f = null;

    result = false;
    if ( ! isMultipart())
    {
      wsContentType = getContentType();
      result = ((wsContentType==null) ? 0 : wsContentType.length()) != 0 && (SBMIME.wideSameText(wsContentType, SBMIME.cwsText));
      // The handler is asked only when the main type did not already answer.
      if ( ! result && getMessagePartHandler() != null)
      {
        f = getHeader().getField(SBMIME.cwsContentType, 0);
        result = f != null && (TElMessagePartHandler.isText(getMessagePartHandler().getClass(), f.getValue(), f, getHeader()));
      }
      String[] tmpRef72 = new String[1];
      tmpRef72[0] = wsContentType;
      try
      {
        SBUtils.releaseString(tmpRef72);
      }
      finally 
      {
        wsContentType = tmpRef72[0];
      }
    }
    else
      result = false;
    return result;

  }
  /**
   * True only for text parts whose subtype matches the plain constant, compared without case.
   */
  public boolean isTextPlain()
  {
    String wsContentSubType = "";
    boolean result = false;

    if ( ! isMultipart())
    {
      result = isText();
      if (result)
      {
        wsContentSubType = getContentSubtype();
        result = ((wsContentSubType==null) ? 0 : wsContentSubType.length()) != 0 && (SBMIME.wideSameText(wsContentSubType, SBMIME.cwsPlain));
        String[] tmpRef73 = new String[1];
        tmpRef73[0] = wsContentSubType;
        try
        {
          SBUtils.releaseString(tmpRef73);
        }
        finally 
        {
          wsContentSubType = tmpRef73[0];
        }
      }
    }
    else
      result = false;
    return result;

  }
  /**
   * True only for text parts whose subtype matches the html constant, compared without case.
   */
  public boolean isTextHtml()
  {
    String wsContentSubType = "";
    boolean result = false;

    if ( ! isMultipart())
    {
      result = isText();
      if (result)
      {
        wsContentSubType = getContentSubtype();
        result = ((wsContentSubType==null) ? 0 : wsContentSubType.length()) != 0 && (SBMIME.wideSameText(wsContentSubType, SBMIME.cwsHtml));
        String[] tmpRef74 = new String[1];
        tmpRef74[0] = wsContentSubType;
        try
        {
          SBUtils.releaseString(tmpRef74);
        }
        finally 
        {
          wsContentSubType = tmpRef74[0];
        }
      }
    }
    else
      result = false;
    return result;

  }
  /**
   * An empty content type also counts as message, so a part without Content-Type is treated that
   * way by the encoding defaults in assembly.
   */
  public boolean isMessage()
  {
    String wsContentType = "";
    boolean result = false;

    wsContentType = getContentType();
    result = ( ((wsContentType==null) ? 0 : wsContentType.length()) == 0) || (SBMIME.wideSameText(wsContentType, SBMIME.cwsMessage));
    return result;

  }
  /**
   * Compares the main type with the image constant; an empty type gives false.
   */
  public boolean isImage()
  {
    boolean result = false;
    java.lang.String wsContentType = "";

    wsContentType = getContentType();
    result = ( ((wsContentType==null) ? 0 : wsContentType.length()) != 0) && (SBMIME.wideSameText(wsContentType, SBMIME.cwsImage));
    return result;

  }
  public boolean isAudio()
  {
    java.lang.String wsContentType = "";
    boolean result = false;

    wsContentType = getContentType();
    result = ( ((wsContentType==null) ? 0 : wsContentType.length()) != 0) && (SBMIME.wideSameText(wsContentType, SBMIME.cwsAudio));
    return result;

  }
  public boolean isVideo()
  {
    boolean result = false;
    java.lang.String wsContentType = "";

    wsContentType = getContentType();
    result = ( ((wsContentType==null) ? 0 : wsContentType.length()) != 0) && (SBMIME.wideSameText(wsContentType, SBMIME.cwsVideo));
    return result;

  }
  /**
   * Base parts are never multipart; isText, isTextPlain, isTextHtml and isApplication depend on
   * this answer.
   */
  public boolean isMultipart()
  {
    boolean result = false;

    result = false;
    return result;

  }
  /**
   * True when Content-Disposition matches the attachment constant, or when its value is empty and
   * the parent's Content-Type is multipart/related.
   */
  public boolean isAttachment()
  {
    boolean result = false;
    TElMessageHeaderField f = null;

    result = false;
    if (fHeader  !=  null)
    {
      f = (fHeader).getField(SBMIME.cwsContentDisposition, 0);
      if (f  !=  null)
        if ( SBMIME.wideSameText(f.getValue(), SBMIME.cwsAttachment))
          result = true;
        else
          if ( (((f.getValue()==null) ? 0 : f.getValue().length()) == 0) && ( getParent() != null && (SBMIME.wideSameText(getContentTypeForPart(getParent()), SBMIME.cwsMultipartRelated))))
            result = true;
    }
    return result;

  }
  /**
   * Exactly the negation of isAttachment, so a part without Content-Disposition counts as inline.
   */
  public boolean isInline()
  {
    boolean result = false;

    if ( ! isAttachment())
      result = true;
    else
      result = false;
    return result;

  }
  /**
   * Compares the main type with the application constant, which the two-argument constructor sets.
   */
  public boolean isApplication()
  {
    java.lang.String wsContentType = "";
    boolean result = false;

    if ( ! isMultipart())
    {
      wsContentType = getContentType();
      result = ((wsContentType==null) ? 0 : wsContentType.length()) > 0 && (SBMIME.wideSameText(wsContentType, SBMIME.cwsApplication));
      java.lang.String[] tmpRef75 = new String[1];
      tmpRef75[0] = wsContentType;
      try
      {
        SBUtils.releaseString(tmpRef75);
      }
      finally 
      {
        wsContentType = tmpRef75[0];
      }
    }
    else
      result = false;
    return result;

  }
  /**
   * Returns the first field with the name, or null when there is no header or no such field.
   */
  final TElMessageHeaderField getHeaderField(String wsFieldName)
  {
    TElMessageHeaderField result = null;

    if (fHeader  ==  null)
      result = null;
    else
      result = (fHeader).getField(wsFieldName, 0);
    return result;

  }
  public final TElMessageHeaderField getHeaderFields(String wsFieldName)
  {
    TElMessageHeaderField result = null;

    result = getHeaderField(wsFieldName);
    return result;

  }
  public final TElMessageHeaderField getHeaderContentTypeField()
  {
    TElMessageHeaderField result = null;

    result = getHeaderFields(SBMIME.cwsContentType);
    return result;

  }
  public final TElMessageHeaderField getHeaderContentDispositionField()
  {
    TElMessageHeaderField result = null;

    result = getHeaderFields(SBMIME.cwsContentDisposition);
    return result;

  }
  public final TElMessageHeaderField getHeaderContentTransferEncodingField()
  {
    TElMessageHeaderField result = null;

    result = getHeaderFields(SBMIME.cwsContentTransferEncoding);
    return result;

  }
  public final TElMessageHeaderField getHeaderContentLocationField()
  {
    TElMessageHeaderField result = null;

    result = getHeaderFields(SBMIME.cwsContentLocation);
    return result;

  }
  /**
   * Returns the value of the first field with the name, or an empty string.
   */
  final String getFieldValue(String Name)
  {
    String result = "";
    TElMessageHeaderField f = null;

    result = "";
    if (fHeader  !=  null)
    {
      f = fHeader.getField(Name, 0);
      if (f  !=  null)
        result = f.getValue();
    }
    return result;

  }
  /**
   * Sets a field value, adding the field when missing; with ClearParams the parameters of an
   * existing field are deleted, last first, so indexes stay valid. fHeader must not be null.
   */
  public final void setFieldValue(String Name, String Value, boolean ClearParams)
  {
    TElMessageHeaderField f = null;
    int i = 0;

    f = fHeader.getField(Name, 0);
    if (f  ==  null)
      fHeader.setField(Name, Value, 0, false);
    else
    {
      f.setValue(Value);
      if (ClearParams)
      {
        for (i = f.getParamsCount() - 1; i >= 0; i--)
          f.deleteParam(i);
      }
    }

  }
  /**
   * Main type taken from the Content-Type value by getContentTypePart.
   */
  public String getContentType()
  {
    String result = "";

    result = SBMIME.getContentTypePart(getContentTypeForPart(this));
    return result;

  }
  /**
   * Replaces the main type and keeps the current subtype; a missing field is created with the
   * octet-stream subtype.
   */
  public final void setContentType(String AValue, boolean ClearParams)
  {
    TElMessageHeaderField f = null;
    int i = 0;

    f = fHeader.getField(SBMIME.cwsContentType, 0);
    if (f  ==  null)
    {
      String[] tmpRef96 = new String[1];
      tmpRef96[0] = "";
      system.fpc_unicodestr_concat_multi(tmpRef96, new String[] {AValue, "/", SBMIME.cwsOctetStream});
      fHeader.setField(SBMIME.cwsContentType, tmpRef96[0], 0, false);
    }
    else
    {
      String[] tmpRef97 = new String[1];
      tmpRef97[0] = "";
      system.fpc_unicodestr_concat_multi(tmpRef97, new String[] {AValue, "/", getContentSubtype()});
      f.setValue(tmpRef97[0]);
      if (ClearParams)
      {
        for (i = f.getParamsCount() - 1; i >= 0; i--)
          f.deleteParam(i);
      }
    }

  }
  /**
   * Subtype taken from the Content-Type value by getContentSubTypePart.
   */
  public String getContentSubtype()
  {
    String result = "";

    result = SBMIME.getContentSubTypePart(getContentTypeForPart(this));
    return result;

  }
  /**
   * Replaces the subtype and keeps the current main type; a missing field is created with the
   * application main type.
   */
  public final void setContentSubtype(String AValue, boolean ClearParams)
  {
    TElMessageHeaderField f = null;
    int i = 0;

    f = fHeader.getField(SBMIME.cwsContentType, 0);
    if (f  ==  null)
    {
      String[] tmpRef98 = new String[1];
      tmpRef98[0] = "";
      system.fpc_unicodestr_concat_multi(tmpRef98, new String[] {SBMIME.cwsApplication, "/", AValue});
      fHeader.setField(SBMIME.cwsContentType, tmpRef98[0], 0, false);
    }
    else
    {
      String[] tmpRef99 = new String[1];
      tmpRef99[0] = "";
      system.fpc_unicodestr_concat_multi(tmpRef99, new String[] {getContentType(), "/", AValue});
      f.setValue(tmpRef99[0]);
      if (ClearParams)
      {
        for (i = f.getParamsCount() - 1; i >= 0; i--)
          f.deleteParam(i);
      }
    }

  }
  public final String getContentTransferEncoding()
  {
    String result = "";

    result = getFieldValue(SBMIME.cwsContentTransferEncoding);
    return result;

  }
  public final void setContentTransferEncoding(String AValue, boolean ClearParams)
  {
    setFieldValue(SBMIME.cwsContentTransferEncoding, AValue, ClearParams);

  }
  /**
   * The stored value has its enclosing brackets removed by deleteParentheses before it is
   * returned.
   */
  public final String getContentID()
  {
    String result = "";

    result = getFieldValue(SBMIME.cwsContentID);
    String[] tmpRef100 = new String[1];
    tmpRef100[0] = result;
    try
    {
      SBMIME.deleteParentheses(tmpRef100);
    }
    finally 
    {
      result = tmpRef100[0];
    }
    return result;

  }
  /**
   * Values for which isInParentheses is false are wrapped in angle brackets before being stored.
   */
  public final void setContentID(String AValue, boolean ClearParams)
  {
    if ( ! SBMIME.isInParentheses(AValue))
    {
      String[] tmpRef101 = new String[1];
      tmpRef101[0] = "";
      system.fpc_unicodestr_concat_multi(tmpRef101, new String[] {"<", AValue, ">"});
      setFieldValue(SBMIME.cwsContentID, tmpRef101[0], ClearParams);
    }
    else
      setFieldValue(SBMIME.cwsContentID, AValue, ClearParams);

  }
  public final String getContentDisposition()
  {
    String result = "";

    result = getFieldValue(SBMIME.cwsContentDisposition);
    return result;

  }
  public final void setContentDisposition(String AValue, boolean ClearParams)
  {
    setFieldValue(SBMIME.cwsContentDisposition, AValue, ClearParams);

  }
  public final String getContentDescription()
  {
    String result = "";

    result = getFieldValue(SBMIME.cwsContentDescription);
    return result;

  }
  public final void setContentDescription(String AValue, boolean ClearParams)
  {
    setFieldValue(SBMIME.cwsContentDescription, AValue, ClearParams);

  }
  /**
   * Name of the part's file, from the first nonempty of: the filename parameter of
   * Content-Disposition, the name parameter of Content-Type, the last path segment of
   * Content-Location without its query, then Content-Description. Returns an empty string without
   * a header.
   */
  public final String getFileName()
  {
    String result = "";
    TElMessageHeaderField f = null;
    int iPosA = 0;
    int iPosB = 0;
    int iLen = 0;

    if (fHeader  !=  null)
    {
      f = fHeader.getField(SBMIME.cwsContentDisposition, 0);
      if (f  !=  null)
      {
        result = f.getParamValue(SBMIME.cwsFileName);
        if (((result==null) ? 0 : result.length()) != 0)
          return result;
      }
      f = fHeader.getField(SBMIME.cwsContentType, 0);
      if (f  !=  null)
      {
        result = f.getParamValue(SBMIME.cwsName);
        if (((result==null) ? 0 : result.length()) != 0)
          return result;
      }
      f = getHeaderContentLocationField();
      if (f  !=  null)
      {
        result = f.getValue();
        if (((result==null) ? 0 : result.length()) != 0)
        {
          // the last path segment of the location, without a query part
          iPosA = SBStrUtils.widePosLast("/", result);
          // Either slash counts as a separator, and the later one wins.
          iPosB = SBStrUtils.widePosLast("\\", result);
          if (iPosB > iPosA)
            iPosA = iPosB;
          if (iPosA < 1)
            iPosA = 1;
          // Positions are 1-based; for "dir/sub/file.txt?v=2" the last slash is at 8, leaving
          // "file.txt?v=2", and the question mark at 9 then leaves "file.txt".
          if (iPosA > 1)
            if (((result==null) ? 0 : result.length()) > iPosA)
              result = SBStrUtils.stringSubstring(result, iPosA + 1, ((result==null) ? 0 : result.length()) - iPosA);
          iLen = SBStrUtils.widePosEx("?", result, 1, -1);
          if (iLen > 1)
            result = SBStrUtils.stringSubstring(result, 1, iLen - 1);
          return result;
        }
      }
      result = getContentDescription();
    }
    else
      result = "";
    return result;

  }
  /**
   * Sets the filename parameter of Content-Disposition, creating an attachment disposition when
   * none exists; an empty name with no field does nothing.
   */
  public final void setFileName(String FileName)
  {
    TElMessageHeaderField f = null;

    if (fHeader  !=  null)
    {
      f = fHeader.getField(SBMIME.cwsContentDisposition, 0);
      if (f  ==  null)
      {
        if (((FileName==null) ? 0 : FileName.length()) == 0)
          return;
        f = fHeader.setField(SBMIME.cwsContentDisposition, SBMIME.cwsAttachment, 0, false);
      }
      else
        f.deleteParam(SBMIME.cwsFileName);
      f.addParam(SBMIME.cwsFileName, FileName);
    }

  }
  /**
   * Stores the decoded size in Size and returns fParsingResult. A known size of decoded data is
   * returned directly. Otherwise the body is decoded into a null stream that only counts bytes,
   * and the count becomes FDataSize.
   */
  public int getDataSize(TSBInteger Size)
  {
    int result = 0;
    String DataEnc = "";
    String OutputData = "";
    TNullMIMEStream NullStream = null;
    TElStream aStream = null;
    // Saved so the delayed flag can be put back after decoding clears it.
    boolean bDelayed = fDelayedData;

    result = 0;
    // A size of -1, or delayed raw bytes, needs decoding to learn the real size.
    if ((FDataSize >= 0) && (!fDelayedData))
      TSBInteger.assign(FDataSize).fpcDeepCopy(Size);
    else
    {
      aStream  =  null;
      NullStream = new TNullMIMEStream(0);
      try
      {
        // Without a kept source, FData is copied into a temporary stream, freed in the finally
        // block.
        if (fStream  ==  null)
        {
          aStream = new TElMemoryMIMEStream();
          SBStreams.streamWrite(aStream, FData);
        }
        else
          aStream  =  fStream;
        OutputData  =  "";
        {
          int[] tmpRef76 = new int[1];
          tmpRef76[0] = result;
          String[] tmpRef102 = new String[1];
          tmpRef102[0] = OutputData;
          String[] tmpRef103 = new String[1];
          tmpRef103[0] = DataEnc;
          try
          {
            // A raw body (the source stream, or FData of delayed data) is decoded, so the size
            // counted is the decoded one; FData already decoded is copied as it is. Delayed FData
            // still holds the raw bytes, so the delayed flag that decoding clears is restored.
            tmpRef76[0] = getConvertedData(fHeader, aStream, fStreamPosBegin, fBodyLen, NullStream, tmpRef102, tmpRef103, false, false, (fStream == null) && !fDelayedData);
          }
          finally 
          {
            fDelayedData = bDelayed;
            result = tmpRef76[0];
            OutputData = tmpRef102[0];
            DataEnc = tmpRef103[0];
          }
        }
        String[] tmpRef77 = new String[1];
        tmpRef77[0] = DataEnc;
        try
        {
          SBUtils.releaseString(tmpRef77);
        }
        finally 
        {
          DataEnc = tmpRef77[0];
        }
        // The counted bytes become FDataSize, so the next call returns without decoding unless the
        // data is still delayed.
        FDataSize = (int) ((TElStream)NullStream).getSize();
        TSBInteger.assign(FDataSize).fpcDeepCopy(Size);
      }
      finally 
      {
        Object[] tmpRef78 = new Object[1];
        tmpRef78[0] = NullStream;
        try
        {
          SBUtils.freeAndNil(tmpRef78);
        }
        finally 
        {
          NullStream = (TNullMIMEStream) tmpRef78[0];
        }
        if (fStream  ==  null)
        {
          Object[] tmpRef79 = new Object[1];
          tmpRef79[0] = aStream;
          try
          {
            SBUtils.freeAndNil(tmpRef79);
          }
          finally 
          {
            aStream = (TElStream) tmpRef79[0];
          }
        }
      }
    }
    if (fParsingResult  ==  0)
      fParsingResult  =  result;
    result = fParsingResult;
    return result;

  }
  /**
   * Returns the data as a string in wsData; the prepared text is not requested and is discarded.
   */
  public int getData(TSBString wsData)
  {
    int result = 0;
    String OutputData = "";

    TSBString.assign("").fpcDeepCopy(wsData);
    OutputData  =  "";
    {
      String[] tmpRef80 = new String[1];
      tmpRef80[0] = wsData.value;
      String[] tmpRef104 = new String[1];
      tmpRef104[0] = OutputData;
      try
      {
        result = internalGetData(tmpRef80, tmpRef104, false);
      }
      finally 
      {
        wsData.value = tmpRef80[0];
        OutputData = tmpRef104[0];
      }
    }
    return result;

  }
  /**
   * Returns the decoded bytes and their count through the wrapper arguments.
   */
  public int getData(TByteArrayConst Buffer, TSBInteger BufferSize)
  {
    int result = 0;
    String OutputData = "";

    OutputData  =  "";
    {
      byte[][] tmpRef81 = new byte[1][];
      tmpRef81[0] = Buffer.Data;
      int[] tmpRef82 = new int[1];
      tmpRef82[0] = BufferSize.value;
      String[] tmpRef83 = new String[1];
      tmpRef83[0] = OutputData;
      try
      {
        result = internalGetData(tmpRef81, tmpRef82, tmpRef83, false);
      }
      finally 
      {
        Buffer.Data = tmpRef81[0];
        BufferSize.value = tmpRef82[0];
        OutputData = tmpRef83[0];
      }
    }
    return result;

  }
  /**
   * Writes the decoded data to Stream and returns 3 for a null stream, 1 when the stream position
   * moved by other than the data length, otherwise the data status. Option bit 2 is forced on
   * while reading; when it was clear before, it is cleared again and FData emptied.
   */
  public int saveDataToStream(TElStream Stream)
  {
    int result = 0;
    boolean bLoadData = false;
    TSBInteger iBufferSize = new TSBInteger();
    TByteArrayConst B1 = new TByteArrayConst();

    try
    {
      if (Stream  ==  null)
        result  =  3;
      else
      {
        bLoadData  =  (((short)(fOptions & 2))) ==  2;
        fOptions  =  (short) (fOptions | 2);
        try
        {
          TSBInteger.assign(0).fpcDeepCopy(iBufferSize);
          result = getData(B1, iBufferSize);
          if (result  ==  0)
            if ( ((B1.Data==null) ? 0 : B1.Data.length) > 0)
            {
              TSBInteger.assign((int) Stream.getPosition()).fpcDeepCopy(iBufferSize);
              Stream.write(B1.Data, 0, ((B1.Data==null) ? 0 : B1.Data.length));
              // The bytes actually written are measured from the position change; writing 1000
              // bytes with a 900-byte move gives 1.
              TSBInteger.minus((int) Stream.getPosition(), iBufferSize).fpcDeepCopy(iBufferSize);
              if (TSBInteger.not_equal(iBufferSize, ((B1.Data==null) ? 0 : B1.Data.length)))
                result  =  1;
            }
        }
        finally 
        {
          if (! bLoadData)
          {
            fOptions  =  (short) (fOptions & ~2);
            byte[][] tmpRef86 = new byte[1][];
            tmpRef86[0] = FData;
            try
            {
              SBUtils.setLength(tmpRef86, 0);
            }
            finally 
            {
              FData = tmpRef86[0];
            }
          }
        }
      }
    }
    finally 
    {
      // The local array wrapper is released whether writing succeeded or not.
      TByteArrayConst.assign((byte[]) null).fpcDeepCopy(B1);
    }
    return result;

  }
  /**
   * Saves the decoded data to a file and returns 4 for an empty name or a failed open without
   * option bit 8, otherwise the result of saveDataToStream.
   */
  public int saveDataToFile(String wsFileName)
  {
    int result = 0;
    TElFileStream fs = null;

    result = 4;
    if (((wsFileName==null) ? 0 : wsFileName.length()) != 0)
    {
      try
      {
        fs = new TElFileStream(wsFileName, "rw", false);
      }
      catch (Exception e)
      {
        if (SBUtils.defaultExceptionHandler(e))
          throw (e);
        else
        {
          if (((short)(fOptions & 8)) ==  8)
            throw (e);
          else
            return result;
        }
      }
      try
      {
        // An existing file is truncated first, so no old bytes remain after the new data.
        fs.setLength(0);
        result = saveDataToStream(fs);
      }
      finally 
      {
        Object[] tmpRef87 = new Object[1];
        tmpRef87[0] = fs;
        try
        {
          SBUtils.freeAndNil(tmpRef87);
        }
        finally 
        {
          fs = (TElFileStream) tmpRef87[0];
        }
      }
    }
    return result;

  }
  /**
   * Sets the data from a stream: with bMakeCopy the bytes are read into FData, otherwise the
   * stream is kept as fDataStream and counted by FDataSize. Option bit 2 is set and delayed
   * decoding is off, so the data counts as already decoded.
   */
  public void setData(TElStream Stream, int DataSize, boolean bMakeCopy)
  {
    byte[][] tmpRef88 = new byte[1][];
    tmpRef88[0] = FData;
    try
    {
      SBUtils.setLength(tmpRef88, 0);
    }
    finally 
    {
      FData = tmpRef88[0];
    }
    FDataSize = 0;
    fDelayedData  =  false;
    fOptions  =  (short) (fOptions | 2);
    fDataStream  =  null;
    if (Stream  !=  null)
    {
      // A negative size means the rest of the stream from its current position.
      if (DataSize < 0)
        DataSize  =  (int) (SBStreams.streamSize(Stream) - SBStreams.streamPosition(Stream));
      // Without a copy the stream is only referenced; FDisposeDataStream decides whether clear
      // frees it.
      if (! bMakeCopy)
      {
        fDataStream  =  Stream;
        FDataSize  =  DataSize;
      }
      else
        if (DataSize > 0)
        {
          byte[][] tmpRef89 = new byte[1][];
          tmpRef89[0] = FData;
          try
          {
            SBUtils.setLength(tmpRef89, DataSize);
          }
          finally 
          {
            FData = tmpRef89[0];
          }
          // FDataSize is the number of bytes actually read: asking for 500 from a stream with 300
          // left gives a 500-byte FData and FDataSize 300.
          FDataSize = (int) Stream.getPosition();
          Stream.read(FData, 0, DataSize);
          FDataSize = (int) (Stream.getPosition() - FDataSize);
        }
    }

  }
  /**
   * Stores the string as its UTF-16 bytes from wideBytesOf, marking them as decoded data to keep.
   */
  public void setData(String wsData)
  {
    fOptions  =  (short) (fOptions | 2);
    FData = SBUtils.wideBytesOf(wsData);
    FDataSize = ((FData==null) ? 0 : FData.length);
    fDelayedData  =  false;
    fDataStream  =  null;

  }
  /**
   * Sets the data from Count bytes at Offset; a zero count or a range past the end clears the data
   * with FDataSize 0. A whole-buffer range shares the caller's array, and any other range is
   * copied, such as 5 bytes from offset 2 of a 10-byte buffer.
   */
  public void setData(byte [] Buffer, int Offset, int Count)
  {
    fOptions  =  (short) (fOptions | 2);
    byte[][] tmpRef90 = new byte[1][];
    tmpRef90[0] = FData;
    try
    {
      SBUtils.setLength(tmpRef90, 0);
    }
    finally 
    {
      FData = tmpRef90[0];
    }
    FDataSize = 0;
    fDelayedData  =  false;
    fDataStream  =  null;
    if ((Count != 0) && ( ((Buffer==null) ? 0 : Buffer.length) >= Offset + Count))
    {
      if ((Offset  ==  0) && (((Buffer==null) ? 0 : Buffer.length)  ==  Count))
        FData  =  Buffer;
      else
        FData  =  SBStrUtils.copy(Buffer, Offset, Count);
      FDataSize = ((FData==null) ? 0 : FData.length);
    }

  }
  /**
   * Same value as getBodyCharset; assembly uses it in place of its Charset argument when it is
   * set.
   */
  public String getCharset()
  {
    String result = "";

    result = fBodyCharset;
    return result;

  }
  public void setCharset(String Charset)
  {
    fBodyCharset  =  Charset;

  }
  public String getHeaderCharset()
  {
    String result = "";

    result = fHeaderCharset;
    return result;

  }
  public String getBodyCharset()
  {
    String result = "";

    result = fBodyCharset;
    return result;

  }
  /**
   * Base parts have no text: AText is set empty and 0 is returned, which assembleBody relies on
   * for text parts of this class.
   */
  public int getText(TSBString AText)
  {
    int result = 0;

    result = 0;
    TSBString.assign("").fpcDeepCopy(AText);
    return result;

  }
  public void setText(String AText)
  {

  }
  /**
   * Base parts hold no child parts; getPart, addPart, deletePart and the attachment members
   * likewise return null, 0 or do nothing here.
   */
  public int getPartsCount()
  {
    int result = 0;

    result = 0;
    return result;

  }
  public TElMessagePart getPart(int Index)
  {
    TElMessagePart result = null;

    result = null;
    return result;

  }
  public TElMessagePart addPart(TElMessagePart Part, boolean bMakeCopy, int PartIndex)
  {
    TElMessagePart result = null;

    result = null;
    return result;

  }
  /**
   * Adds without copying, at index -1; in this class the two-argument addPart does nothing.
   */
  public final void addPart(TElMessagePart Part)
  {
    addPart(Part, false, -1);

  }
  public void deletePart(int Index, boolean bDestroy)
  {

  }
  public void deletePart(TElMessagePart Part, boolean bDestroy)
  {

  }
  public int getAttachmentsCount()
  {
    int result = 0;

    result = 0;
    return result;

  }
  public TElMessagePart getAttachment(int Index)
  {
    TElMessagePart result = null;

    result = null;
    return result;

  }
  public TElMessagePartHandler getMessagePartHandler()
  {
    TElMessagePartHandler result = null;

    result = fMessagePartHandler;
    return result;

  }
  public TElMessagePartHandler getMessageBodyPartHandler()
  {
    TElMessagePartHandler result = null;

    result = fMessageBodyPartHandler;
    return result;

  }
  public boolean getIsActivatedMessagePartHandler()
  {
    boolean result = false;

    result = fIsActivatedMessagePartHandler;
    return result;

  }
  /**
   * Ignores c and always builds a plain TElMessagePart without header defaults.
   */
  public static TElMessagePart create__fpcvirtualclassmethod__(Class<? extends TElMessagePart> c)
  {
    TElMessagePart result = null;

    result = new TElMessagePart();
    return result;

  }
  /**
   * Builds a procedure variable for the static method named create__fpcvirtualclassmethod__ on
   * class c, taking a Class argument, and invokes it.
   */
  public static TElMessagePart create(Class<? extends TElMessagePart> c)
  {
    TElMessagePart result = null;

    CreateNoArgsProcVar pv = new CreateNoArgsProcVar();
    new CreateNoArgsProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(pv);
    result = (pv).invoke();
    return result;

  }
  /**
   * Ignores c and always builds a TElMessagePart tied to the message and parent.
   */
  public static TElMessagePart create__fpcvirtualclassmethod__(Class<? extends TElMessagePart> c, TElMessage AMessage, TElMessagePart AParent)
  {
    TElMessagePart result = null;

    result = new TElMessagePart(AMessage, AParent);
    return result;

  }
  /**
   * Same lookup as the no-argument create, with the method taking a class, a message and a parent,
   * and the two values passed on.
   */
  public static TElMessagePart create(Class<? extends TElMessagePart> c, TElMessage AMessage, TElMessagePart AParent)
  {
    TElMessagePart result = null;

    CreateWithArgsProcVar pv = new CreateWithArgsProcVar();
    new CreateWithArgsProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TElMessage.class, TElMessagePart.class}).fpcDeepCopy(pv);
    result = (pv).invoke(AMessage, AParent);
    return result;

  }
  /**
   * Wrapper that calls the looked-up method with no arguments and casts its result to
   * TElMessagePart.
   */
  private static final class CreateNoArgsProcVar extends FpcBaseProcVarType
  {
    public CreateNoArgsProcVar(Object inst, String methodName, Class<?>[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public CreateNoArgsProcVar(TMethod meth)
    {
      super(meth);
    }
    public CreateNoArgsProcVar()
    {
      super();
    }
    public final TElMessagePart invoke()
    {
      TElMessagePart result = null;

      result = (TElMessagePart) (invokeObjectFunc(new Object[] {}));
      return result;

    }
  }
  /**
   * Wrapper that passes the message and parent to the looked-up method and casts its result to
   * TElMessagePart.
   */
  private static final class CreateWithArgsProcVar extends FpcBaseProcVarType
  {
    public CreateWithArgsProcVar(Object inst, String methodName, Class<?>[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public CreateWithArgsProcVar(TMethod meth)
    {
      super(meth);
    }
    public CreateWithArgsProcVar()
    {
      super();
    }
    public final TElMessagePart invoke(TElMessage AMessage, TElMessagePart AParent)
    {
      TElMessagePart result = null;

      result = (TElMessagePart) (invokeObjectFunc(new Object[] {(Object)(AMessage), (Object)(AParent)}));
      return result;

    }
  }
}
