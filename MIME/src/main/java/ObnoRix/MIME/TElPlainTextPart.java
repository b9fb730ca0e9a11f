/*
 * Represents a MIME body part that reports itself as text, defaults to text/plain, and is never
 * multipart, message, image, audio or video. Parsing clears the part, runs the inherited
 * internalParse and, for a non-empty inline body, decodes that body at once; the getters then read
 * decoded data through internalGetData, or count its size by decoding into a null stream. Each
 * setter resets FData, FDataSize and fDataStream together, so only one body source is current at a
 * time. Whether the part is an attachment comes from its Content-Disposition header, and the only
 * attachment it can report is itself.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.system;

public class TElPlainTextPart extends TElMultiPartList
{

    /**
     * Sets type text and subtype plain, passing true as each setter's second argument, so a fresh
     * part describes itself as text/plain.
     */
    public TElPlainTextPart()
    {
        setContentType(SBMIME.cwsText, true);
        setContentSubtype(SBMIME.cwsPlain, true);
    }

    /**
     * Same defaults as the no-argument constructor, but the part is first tied to its message and
     * parent through the inherited constructor.
     */
    public TElPlainTextPart(TElMessage AMessage, TElMessagePart AParent)
    {
        super(AMessage, AParent);
        setContentType(SBMIME.cwsText, true);
        setContentSubtype(SBMIME.cwsPlain, true);
    }

    /**
     * Builds a new plain-text part under the same message and parent, then copies this part's
     * parameters into it with copyParam. When copyParam returns false, the new part goes through
     * freeAndNil via a one-element holder and the result is read back from that holder, so the
     * caller does not get the half-copied part.
     */
    public TElMessagePart clone_2()
    {
        TElMessagePart result = null;
        result = new TElPlainTextPart(fMessage, fParent);
        if (!copyParam((TElPlainTextPart)(result)))
        {
            Object[] resultHolder = new Object[1];
            resultHolder[0] = result;
            SBUtils.freeAndNil(resultHolder);
            result = (TElMessagePart)(resultHolder[0]);
        }
        return result;
    }

    public void assign(TElMessagePart Source)
    {
        // A null source or one that is not a plain-text part goes to the inherited assign.
        if (Source == null || !(Source instanceof TElPlainTextPart))
        {
            super.assign(Source);
        }
        else
        {
            // clear comes first so nothing from this part's previous content survives next to the
            // copied parameters.
            clear();
            copyParam((TElPlainTextPart)(Source));
        }
    }

    /**
     * The returned value is always internalParse's result, even when the later body conversion
     * fails; fParsingResult is where a conversion failure shows up.
     */
    public int parse(TElMessageHeader Header, TElStream Source, String Boundary, String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers)
    {
        String DataEnc = "";
        String OutputData = "";
        int result = 0;
        // Resetting first means a reused part starts empty; setOptions must run before
        // internalParse, because internalParse receives the options read back from the field.
        clear();
        setOptions(AOptions);

        OutputData = "";

        short fOptions = this.fOptions;
        // One-element arrays carry strings into and out of the call as by-reference parameters,
        // and the possibly changed value is copied back afterwards.
        String[] outputDataRef = new String[1];
        system.fpc_initialize_array_unicodestring(outputDataRef, 0);
        outputDataRef[0] = OutputData;
        result = internalParse(Header, Source, Boundary, HeaderCharset, BodyCharset, fOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, outputDataRef, false, bActivatePartHandlers);
        OutputData = outputDataRef[0];
        if (fParsingResult == 0)
            fParsingResult = result;
        // Only an inline body with data is decoded here; attachments and empty bodies skip this
        // step. The conversion result replaces fParsingResult, and if it is zero the internalParse
        // result is put back: parse 0 with conversion 5 leaves 5, while parse 3 with conversion 0
        // leaves 3.
        if (FDataSize > 0 && isAttachment() == false)
        {    
            OutputData = "";
            TElMessageHeader fHeader = this.fHeader;
            int fStreamPosBegin = this.fStreamPosBegin;
            int fBodyLen = this.fBodyLen;
            String[] outputDataRef1 = new String[1];
            system.fpc_initialize_array_unicodestring(outputDataRef1, 0);
            outputDataRef1[0] = OutputData;
            String[] dataEncRef = new String[1];
            system.fpc_initialize_array_unicodestring(dataEncRef, 0);
            dataEncRef[0] = DataEnc;
            fParsingResult = getConvertedData(fHeader, null, fStreamPosBegin, fBodyLen, null, outputDataRef1, dataEncRef, true, true, fDelayedData);
            OutputData = outputDataRef1[0];
            DataEnc = dataEncRef[0];
            String[] dataEncRef1 = new String[1];
            system.fpc_initialize_array_unicodestring(dataEncRef1, 0);
            dataEncRef1[0] = DataEnc;
            // DataEnc is not used after the conversion, so its string is released here.
            SBUtils.releaseString(dataEncRef1);
            DataEnc = dataEncRef1[0];
            if (fParsingResult == 0)
                fParsingResult = result;
        }

        return result;
    }

    public int assemble(TElStream Destination, String Charset, TElHeaderEncoding HeaderEncoding, String BodyEncoding, String AttachEncoding, boolean bAssembleSource)
    {
        int result = 0;
        result = super.internalAssemble(Destination, Charset, HeaderEncoding, BodyEncoding, AttachEncoding, "", TSBBoolean.assign(true), TSBBoolean.assign(bAssembleSource));
        return result;
    }

    /**
     * Reads the charset parameter of the first Content-Type header field, and returns an empty
     * string when there is no header or no such field.
     */
    public String getCharset()
    {
        String result = "";
        TElMessageHeaderField f = null;
        result = "";
        if (fHeader != null)
        {
            f = fHeader.getField(SBMIME.cwsContentType, 0);
            if (f != null)
                result = f.getParamValue(SBMIME.cwsCharset);
        }

        return result;
    }

    /**
     * When no Content-Type field exists, one is added with text/plain and the charset parameter.
     * Otherwise, any existing charset parameter is deleted before the new one is added.
     */
    public void setCharset(String Charset)
    {
        TElMessageHeaderField f = null;
        f = fHeader.getField(SBMIME.cwsContentType, 0);
        if (f == null)
        {
            f = fHeader.addField(SBMIME.cwsContentType, SBMIME.cwsTextPlain, false);
            if (f != null)
                f.addParam(SBMIME.cwsCharset, Charset);
        }
        else
        {
            f.deleteParam(SBMIME.cwsCharset);
            f.addParam(SBMIME.cwsCharset, Charset);
        }

    }

    /**
     * Empties AText, then lets internalGetData fill it and returns that call's status. Here the
     * text travels in the second reference slot with the flag true, whereas getData(TSBString)
     * uses the first slot and false.
     */
    public int getText(TSBString AText)
    {
        String OutputData = "";
        int result = 0;
        TSBString.assign("").fpcDeepCopy(AText);
        OutputData = "";
        String[] outputDataRef = new String[1];
        system.fpc_initialize_array_unicodestring(outputDataRef, 0);
        outputDataRef[0] = OutputData;
        String[] textRef = new String[1];
        system.fpc_initialize_array_unicodestring(textRef, 0);
        textRef[0] = AText.value;
        result = internalGetData(outputDataRef, textRef, true);
        OutputData = outputDataRef[0];
        AText.value = textRef[0];
        return result;
    }

    /**
     * Stores the bytes from wideBytesOf and drops any data stream; unlike setData(String), it
     * leaves fOptions unchanged.
     */
    public void setText(String AText)
    {
        FData = SBUtils.wideBytesOf(AText);
        FDataSize = (FData != null ? FData.length : 0);
        fDataStream = null;
    }

    public boolean isText()
    {
        boolean result = false;
        result = true;
        return result;
    }

    /**
     * isText is always true in this class, so the outcome depends only on the subtype: an empty
     * subtype, or one that does not match plain under wideSameText, gives false.
     */
    public boolean isTextPlain()
    {
        String wsContentSubType = "";
        boolean result = false;
        result = isText();
        if (result)
        {
            wsContentSubType = getContentSubtype();
            if (((wsContentSubType == null) ? 0 : wsContentSubType.length()) == 0 || SBMIME.wideSameText(wsContentSubType, SBMIME.cwsPlain) == false)
                result = false;
            else
                result = true;
            String[] subTypeRef = new String[1];
            system.fpc_initialize_array_unicodestring(subTypeRef, 0);
            subTypeRef[0] = wsContentSubType;
            SBUtils.releaseString(subTypeRef);
            wsContentSubType = subTypeRef[0];
        }

        return result;
    }

    public boolean isMessage()
    {
        boolean result = false;
        result = false;
        return result;
    }

    public boolean isImage()
    {
        boolean result = false;
        result = false;
        return result;
    }

    public boolean isAudio()
    {
        boolean result = false;
        result = false;
        return result;
    }

    public boolean isVideo()
    {
        boolean result = false;
        result = false;
        return result;
    }

    public boolean isMultipart()
    {
        boolean result = false;
        result = false;
        return result;
    }

    /**
     * Returns true when the first Content-Disposition field's value matches attachment. A part
     * with no header, or with no such field, is never an attachment.
     */
    public boolean isAttachment()
    {
        boolean result = false;
        TElMessageHeaderField f = null;
        result = false;
        if (fHeader != null)
        {
            f = fHeader.getField(SBMIME.cwsContentDisposition, 0);
            if (f != null)
            {
                if (SBMIME.wideSameText(f.getValue(), SBMIME.cwsAttachment))
                    result = true;
                else if (((f.getValue() == null) ? 0 : f.getValue().length()) == 0)
                {
                    // an empty disposition inside multipart/related also counts as an attachment
                    if (getParent() != null && SBMIME.wideSameText(TElMessagePart.getContentTypeForPart(getParent()), SBMIME.cwsMultipartRelated) == true)
                        result = true;
                }

            }

        }

        return result;
    }

    /**
     * Falls back to text when the inherited lookup yields an empty string, so the part reports
     * text even without a stored content type.
     */
    public String getContentType()
    {
        String result = "";
        result = super.getContentType();
        if (SBStrUtils.stringIsEmpty(result))
            result = SBMIME.cwsText;
        return result;
    }

    /**
     * Unlike getContentType there is no fallback: an empty subtype stays empty, which makes
     * isTextPlain return false.
     */
    public String getContentSubtype()
    {
        String result = "";
        result = super.getContentSubtype();
        return result;
    }

    /**
     * Takes one of two paths. When FDataSize is not negative and the data is not delayed, the size
     * is simply the length of FData. Otherwise the body is run through getConvertedData into a
     * null stream, whose final size becomes FDataSize and the reported size. The return value is
     * fParsingResult, which this call only sets while it is still zero, so an earlier nonzero code
     * is returned even when sizing succeeds.
     */
    public int getDataSize(TSBInteger Size)
    {
        String DataEnc = "";
        String OutputData = "";
        int result = 0;
        TNullMIMEStream NullStream = null;
        TElStream aStream = null;
        result = 0;
        if ((FDataSize >= 0) && (fDelayedData == false))
        {
            TSBInteger.assign((FData != null ? FData.length : 0)).fpcDeepCopy(Size);
        }
        else
        {
            aStream = null;
            NullStream = new TNullMIMEStream(0L);
            try
            {
                // Without a source stream, FData is copied into a temporary memory stream so
                // getConvertedData can read it. The finally block frees that temporary, but leaves
                // fStream to the part.
                if (fStream == null)
                {
                    aStream = new TElMemoryMIMEStream();
                    aStream.write(FData, 0, (FData != null ? FData.length : 0));
                }
                else
                    aStream = fStream;
                OutputData = "";
                TElMessageHeader fHeader = this.fHeader;
                TElStream stream = aStream;
                int fStreamPosBegin = this.fStreamPosBegin;
                int fBodyLen = this.fBodyLen;
                TNullMIMEStream stream1 = NullStream;
                String[] outputDataRef = new String[1];
                system.fpc_initialize_array_unicodestring(outputDataRef, 0);
                outputDataRef[0] = OutputData;
                String[] dataEncRef = new String[1];
                system.fpc_initialize_array_unicodestring(dataEncRef, 0);
                dataEncRef[0] = DataEnc;
                // A raw body (the source stream, or FData of delayed data) is decoded, so the size
                // counted is the decoded one; FData already decoded is copied as it is. Delayed
                // FData still holds the raw bytes, so the delayed flag that decoding clears is
                // restored.
                boolean bDelayed = fDelayedData;
                result = getConvertedData(fHeader, stream, fStreamPosBegin, fBodyLen, stream1, outputDataRef, dataEncRef, false, false, (fStream == null) && !fDelayedData);
                fDelayedData = bDelayed;
                OutputData = outputDataRef[0];
                DataEnc = dataEncRef[0];
                // The null stream's size after the conversion is the number of decoded bytes
                // written to it.
                FDataSize = (int)(NullStream.getSize());
                TSBInteger.assign(FDataSize).fpcDeepCopy(Size);
            }
            finally
            {
                {
                    Object[] nullHolder = new Object[1];
                    nullHolder[0] = NullStream;
                    SBUtils.freeAndNil(nullHolder);
                    NullStream = (TNullMIMEStream)(nullHolder[0]);
                }

                if (fStream == null)
                {
                    Object[] streamHolder = new Object[1];
                    streamHolder[0] = aStream;
                    SBUtils.freeAndNil(streamHolder);
                    aStream = (TElStream)(streamHolder[0]);
                }

            }
        }

        if (fParsingResult == 0)
            fParsingResult = result;
        result = fParsingResult;
        return result;
    }

    /**
     * Clears wsData, fills it through internalGetData with the flag false, and returns that call's
     * status.
     */
    public int getData(TSBString wsData)
    {
        String OutputData = "";
        int result = 0;
        TSBString.assign("").fpcDeepCopy(wsData);
        OutputData = "";
        String[] dataRef = new String[1];
        system.fpc_initialize_array_unicodestring(dataRef, 0);
        dataRef[0] = wsData.value;
        String[] outputDataRef = new String[1];
        system.fpc_initialize_array_unicodestring(outputDataRef, 0);
        outputDataRef[0] = OutputData;
        result = internalGetData(dataRef, outputDataRef, false);
        wsData.value = dataRef[0];
        OutputData = outputDataRef[0];
        return result;
    }

    /**
     * The buffer and its size pass through one-element arrays, so internalGetData may replace the
     * array and change the size; both are then written back to Buffer and BufferSize.
     */
    public int getData(TByteArrayConst Buffer, TSBInteger BufferSize)
    {
        String OutputData = "";
        int result = 0;
        OutputData = "";
        byte[][] bufferRef = new byte[1][];
        system.fpc_initialize_array_dynarr(bufferRef, 0);
        bufferRef[0] = Buffer.Data;
        int[] sizeRef = new int[1];
        sizeRef[0] = BufferSize.value;
        String[] outputDataRef = new String[1];
        system.fpc_initialize_array_unicodestring(outputDataRef, 0);
        outputDataRef[0] = OutputData;
        result = internalGetData(bufferRef, sizeRef, outputDataRef, false);
        Buffer.Data = bufferRef[0];
        BufferSize.value = sizeRef[0];
        OutputData = outputDataRef[0];
        return result;
    }

    /**
     * Empties FData, ORs 2 into fOptions and drops any earlier stream before taking the new data.
     * Without a copy, the stream itself is kept with the given size, so the caller's stream must
     * stay usable. With a copy, an empty stream or a DataSize of 0 or less leaves the part empty.
     */
    public void setData(TElStream Stream, int DataSize, boolean bMakeCopy)
    {
        byte[][] dataRef = new byte[1][];
        system.fpc_initialize_array_dynarr(dataRef, 0);
        dataRef[0] = FData;
        SBUtils.setLength(dataRef, 0);
        FData = dataRef[0];
        FDataSize = 0;
        fOptions = (short)(fOptions | 2);
        fDataStream = null;
        if (Stream != null)
        {
            if (bMakeCopy == false)
            {
                fDataStream = Stream;
                FDataSize = DataSize;
            }
            else if (Stream.getLength() > 0 && DataSize > 0)
            {
                byte[][] copyRef = new byte[1][];
                system.fpc_initialize_array_dynarr(copyRef, 0);
                copyRef[0] = FData;
                SBUtils.setLength(copyRef, DataSize);
                FData = copyRef[0];
                // FDataSize records the bytes actually read as a position difference. Starting at
                // 100 with DataSize 50 and only 30 bytes left, the position ends at 130, so
                // FDataSize is 30 while FData keeps length 50.
                FDataSize = (int)(Stream.getPosition());
                Stream.read(FData, 0, DataSize);
                FDataSize = (int)(Stream.getPosition() - (long)FDataSize);
            }

        }

    }

    public void setData(String wsData)
    {
        fOptions = (short)(fOptions | 2);
        FData = SBUtils.wideBytesOf(wsData);
        FDataSize = (FData != null ? FData.length : 0);
        fDataStream = null;
    }

    /**
     * A Count of 0, or any range that runs past the buffer, leaves the part empty. With length 10,
     * Offset 4 and Count 8, the range needs 12 bytes and is rejected. A null Buffer counts as
     * length 0.
     */
    public void setData(byte[] Buffer, int Offset, int Count)
    {
        fOptions = (short)(fOptions | 2);
        byte[][] dataRef = new byte[1][];
        system.fpc_initialize_array_dynarr(dataRef, 0);
        dataRef[0] = FData;
        SBUtils.setLength(dataRef, 0);
        FData = dataRef[0];
        FDataSize = 0;
        fDataStream = null;
        if (Count == 0 || (Buffer != null ? Buffer.length : 0) < Offset + Count)
            return;
        // Only a sub-range is copied. When the range is the whole buffer from offset 0, the array
        // is stored without copying, so later changes to the caller's array show in the part.
        if (Offset != 0 || (Buffer != null ? Buffer.length : 0) != Count)
            FData = SBStrUtils.copy(Buffer, Offset, Count);
        else
            FData = Buffer;
        FDataSize = (FData != null ? FData.length : 0);
    }

    /**
     * A plain-text part counts at most itself as an attachment: 1 when isAttachment holds,
     * otherwise 0.
     */
    public int getAttachmentsCount()
    {
        int result = 0;
        if (isAttachment() == false)
            result = 0;
        else
            result = 1;
        return result;
    }

    /**
     * Index 0 returns this part when it is an attachment; any other index, or any index when it is
     * not an attachment, returns null.
     */
    public TElMessagePart getAttachment(int Index)
    {
        TElMessagePart result = null;
        if (Index < 0 || getAttachmentsCount() <= Index)
            result = null;
        else
            result = this;
        return result;
    }

    public static TElPlainTextPart create__fpcvirtualclassmethod__(Class c)
    {
        TElPlainTextPart result = null;
        result = (TElPlainTextPart)(new TElPlainTextPart());
        return result;
    }

    /**
     * Builds a method reference to create__fpcvirtualclassmethod__, with a Class parameter,
     * resolved against class c, then invokes it. The factory that runs is therefore looked up on c
     * rather than fixed to this class.
     */
    public static TElPlainTextPart create(Class c)
    {
        CreateProcVar pv = new CreateProcVar();
        TElPlainTextPart result = null;
        Class[] cs = new Class[1];
        cs[0] = Class.class;
        ((CreateProcVar)new CreateProcVar(c, "create__fpcvirtualclassmethod__", cs)).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    public static TElPlainTextPart create__fpcvirtualclassmethod__(Class c, TElMessage AMessage, TElMessagePart AParent)
    {
        TElPlainTextPart result = null;
        result = (TElPlainTextPart)(new TElPlainTextPart(AMessage, AParent));
        return result;
    }

    /**
     * Like create(Class), but the looked-up factory takes a class, a message and a parent, and the
     * message and parent are forwarded to it.
     */
    public static TElPlainTextPart create(Class c, TElMessage AMessage, TElMessagePart AParent)
    {
        CreateWithArgsProcVar pv = new CreateWithArgsProcVar();
        TElPlainTextPart result = null;
        Class[] cs = new Class[3];
        cs[0] = Class.class;
        cs[1] = TElMessage.class;
        cs[2] = TElMessagePart.class;
        ((CreateWithArgsProcVar)new CreateWithArgsProcVar(c, "create__fpcvirtualclassmethod__", cs)).fpcDeepCopy(pv);
        result = pv.invoke(AMessage, AParent);
        return result;
    }

    /**
     * Wraps the looked-up factory method; invoke casts whatever invokeObjectFunc returns to
     * TElPlainTextPart.
     */
    private static final class CreateProcVar extends org.freepascal.rtl.FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(org.freepascal.rtl.TMethod meth)
        {
            super(meth);
        }

        public CreateProcVar()
        {
        }

        public final TElPlainTextPart invoke()
        {
            TElPlainTextPart result = null;
            Object[] args = new Object[0];
            result = (TElPlainTextPart)invokeObjectFunc(args);
            return result;
        }

    }

    /**
     * Like CreateProcVar, except invoke passes the message and parent as the call's two arguments.
     */
    private static final class CreateWithArgsProcVar extends org.freepascal.rtl.FpcBaseProcVarType
    {
        public CreateWithArgsProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateWithArgsProcVar(org.freepascal.rtl.TMethod meth)
        {
            super(meth);
        }

        public CreateWithArgsProcVar()
        {
        }

        public final TElPlainTextPart invoke(TElMessage AMessage, TElMessagePart AParent)
        {
            TElPlainTextPart result = null;
            Object[] args = new Object[2];
            args[0] = AMessage;
            args[1] = AParent;
            result = (TElPlainTextPart)invokeObjectFunc(args);
            return result;
        }

    }

}
