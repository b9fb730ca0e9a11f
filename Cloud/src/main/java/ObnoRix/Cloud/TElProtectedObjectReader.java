/*
 * Parses a container format in which an object begins with a fixed-size header and may carry
 * metadata in a prefix window before the object window or in a postfix window after it, and
 * extracts the metadata, an external metadata object name, a trailer and the object body. The
 * constructor picks one of two modes. In pull mode, readObjectInfo fetches bytes at chosen offsets
 * through the OnReadBlock handler via readBlock and doReadBlock. In push mode, callers feed bytes
 * to write, and processChunk runs a state machine that spools the header, prefix and postfix,
 * streams the body to writeToOutput and skips padding in the object window. Both modes rely on
 * processHeader to decode and check the header and on adjustProps to store the sizes that locate
 * the metadata. Input without the signature is treated as an unprotected object with no metadata.
 */
package ObnoRix.Cloud;

import static ObnoRix.Cloud.TSBProtectedObjectMetadataLocation.*;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Each instance holds the parsing state of one object: push mode keeps it across write calls, and
 * only reset() clears it, which the constructors and each pull-mode readObjectInfo call invoke
 * before any header is decoded.
 */
public class TElProtectedObjectReader extends TObject
{
    
    /**
     * True only for the DestStream constructor; write accepts bytes only when it is true and
     * readObjectInfo only when it is false, each throwing otherwise.
     */
    protected boolean FSyncMode;
    /**
     * Current processChunk step, one of the SB_READER_SYNCSTATE_ constants; the push-mode
     * constructor starts it at READ_HEADER, and no state ever moves back to an earlier step.
     */
    protected int FSyncState;

    /**
     * Destination of body bytes in push mode; may stay null, in which case requestOutputStream
     * asks OnOutputStreamNeeded for one and writeToOutput skips the stream but still raises
     * OnObjectBodyBlock and counts the bytes.
     */
    protected TElStream FDestStream;

    /**
     * Decoded from header byte 5; omlUnprotectedObject after reset and whenever the signature does
     * not match.
     */
    protected TSBProtectedObjectMetadataLocation FMetadataLocation;
    protected byte[] FMetadata;
    protected byte[] FTrailer;
    /**
     * Sizes of the windows before and after the object window, taken from the header; -1 means no
     * protected header has been read.
     */
    protected int FPrefixSize;
    protected int FPostfixSize;
    /**
     * Size of the window that holds the metadata: the prefix window for omlBeginning and
     * omlExternalObject, the postfix window for omlEnd, otherwise -1 from reset; pull mode uses it
     * to find where the object window starts.
     */
    protected int FMaxMetadataSize;
    /**
     * Full object window size; FObjectSize is the body length, which processHeader requires to be
     * no larger, and the difference is padding that push mode skips.
     */
    protected long FMaxObjectSize;
    protected long FObjectSize;
    protected int FMaxTrailerSize;
    protected String FExternalMetadataObjectName;

    /**
     * FMetadataProcessed is set for unprotected input and once the block-read pull path has
     * handled the metadata.
     */
    protected boolean FHeaderProcessed;
    protected boolean FMetadataProcessed;
    
    /**
     * Copy of all header bytes for a protected object and an empty array when the signature does
     * not match; processChunk tests its length to choose between parsing and pass-through.
     */
    protected byte[] FHeader;

    protected TSBProtectedObjectReadStrategy FReadStrategy;
    /**
     * Set to 2048 by reset; it sizes the first read of the block-read strategy and the extra
     * length-field read in its omlEnd case.
     */
    protected int FObjectInfoBlockSize;

    /**
     * Event holders are created once in the constructors and never replaced; setters copy into
     * them and callers test method.code to see whether a handler is assigned.
     */
    protected TSBProtectedObjectBlockReadEvent FOnReadBlock;
    protected TSBProtectedObjectStreamReadEvent FOnReadStream;
    protected TNotifyEvent FOnHeaderProcessed;
    protected TNotifyEvent FOnMetadataReceived;
    protected TNotifyEvent FOnMetadataObjectNameReceived;
    protected TNotifyEvent FOnTrailerReceived;
    protected TNotifyEvent FOnObjectBodyBegin;
    protected TNotifyEvent FOnObjectBodyEnd;
    protected TSBProtectedObjectBodyBlockEvent FOnObjectBodyBlock;
    protected TSBProtectedObjectOutputStreamNeededEvent FOnOutputStreamNeeded;

    /**
     * Pull-mode copy of object-window bytes that arrived in the same reads as the header and
     * metadata; reset does not clear it.
     */
    protected byte[] FCachedObjectPart;
    /**
     * Largest metadata size readObjectInfo will fetch; larger values raise "Metadata too long".
     * Set in the constructors and left alone by reset, so a caller's value survives later resets.
     */
    protected int FMetadataLengthThreshold;

    /**
     * Collects header, prefix or postfix bytes across write calls until the current state has all
     * it needs, then is emptied.
     */
    protected byte[] FSyncSpool;
    protected byte[] FPrefix;
    protected byte[] FPostfix;
    /**
     * Total bytes consumed by write, skipped padding included; READ_AFTER_OBJECT_SPACE compares it
     * with the end of the object window.
     */
    protected long FProcessed;
    /**
     * Total bytes handed to writeToOutput; for a protected object nothing else is written before
     * the body, so in READ_OBJECT it counts body bytes only.
     */
    protected long FWritten;

    protected TObject FTag;
    

    /**
     * Returns the per-object fields to their unknown state, with -1 for every size. It leaves the
     * event handlers, FMetadataLengthThreshold, FDestStream, FSyncMode, FSyncState and
     * FCachedObjectPart untouched.
     */
    protected final void reset()
    {
        FMetadataLocation = omlUnprotectedObject;
        FMetadata = SBUtils.emptyArray();
        FMaxMetadataSize = -1;
        FMaxObjectSize = -1;
        FMaxTrailerSize = -1;
        FObjectSize = -1;
        FPrefixSize = -1;
        FPostfixSize = -1;
        FExternalMetadataObjectName = "";
        FHeaderProcessed = false;
        FHeader = new byte[0];
        FReadStrategy = TSBProtectedObjectReadStrategy.orsMinimizeBlockReads;
        FObjectInfoBlockSize = 2048;
        FMetadataProcessed = false;
        FSyncSpool = new byte[0];
        FWritten = 0;
        FProcessed = 0;
        FMetadata = new byte[0];
        FTrailer = new byte[0];
    }

    /**
     * Calls OnReadBlock once, passing the array held in Buffer[0] for the handler to fill from
     * StartIndex with at most MaxSize bytes taken at Offset in the object. The count and Last
     * start at 0 and false, so with no handler assigned it reports zero bytes, which stops
     * readBlock.
     */
    protected final TSBInteger doReadBlock(long Offset, byte[][] Buffer, int StartIndex, int MaxSize, TSBBoolean Last /* out */)
    {
        TSBInteger result;
        result = new TSBInteger();

        TSBInteger.assign(0).fpcDeepCopy(result);
        TSBBoolean.assign(false).fpcDeepCopy(Last);

        if (FOnReadBlock.method.code != null)
            FOnReadBlock.invoke(this, Offset, Buffer[0], StartIndex, MaxSize, result, Last);

        return result;
    }
    
    /**
     * Repeats doReadBlock, advancing the offset and buffer index by each amount received, until
     * MaxSize bytes have arrived, a call returns nothing, the handler sets Last, or ReadAll is
     * false. With MaxSize 100 and a handler returning 60 then 40, it makes two calls and returns
     * 100; if the second returns 0 it returns 60, so callers compare the result with what they
     * asked for.
     */
    protected final int readBlock(long Offset, byte[][] Buffer, int StartIndex, int MaxSize, boolean ReadAll)
    {        
        int result;
        TSBBoolean Last;
        long CurrOffset;
        int CurrPtr;
        int Recv;

        result = 0;
        CurrOffset = Offset;
        CurrPtr = StartIndex;

        while (MaxSize > result)
        {
            Last = new TSBBoolean();
            TSBBoolean.assign(false).fpcDeepCopy(Last);

            TSBInteger integer = doReadBlock(CurrOffset, Buffer, CurrPtr, MaxSize - result, Last);
            Recv = TSBInteger.assign(integer);            

            // A zero or negative count adds nothing, so the running total never decreases.
            if (Recv > 0)
            {
                CurrPtr += Recv;
                result += Recv;
                CurrOffset += Recv;
            }

            // With ReadAll false exactly one call is made, whatever it returned.
            if ((Recv <= 0) || TSBBoolean.or(!ReadAll, Last))
                break;                
        }

        return result;
    }

    /**
     * Decodes a header of exactly SB_PROT_OBJECT_HEADER_LENGTH bytes. With the signature, the
     * version, location and four size fields are checked and passed to adjustProps; without it,
     * the bytes count as an unprotected object. Either way FHeaderProcessed is set and
     * OnHeaderProcessed fires, but a malformed protected header throws
     * EElProtectedObjectReaderError first.
     */
    protected final void processHeader(byte[] Buf, int StartIndex, int Size)
    {
        int Ptr;
        long WinASize;
        long WinObjSize;
        long WinBSize;
        long ObjSize;
        TSBProtectedObjectMetadataLocation ML;

        WinASize = 0;
        WinObjSize = 0;
        WinBSize = 0;
        ObjSize = 0;
        Ptr = 0;
        ML = omlUnprotectedObject;

        // Any Size other than the header length is rejected, even a larger one.
        if (SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH == Size)
        {
            Ptr = StartIndex;

            // protected objects start with a fixed four-byte signature
            if (((Buf[Ptr] & 0xFF) == 0xfd) && ((Buf[Ptr + 1] & 0xFF) == 0x20) && ((Buf[Ptr + 2] & 0xFF) == 0x6e) && ((Buf[Ptr + 3] & 0xFF) == 0x62))
            {
                // Byte 4 is the format version; only 1 is accepted.
                if (Buf[Ptr + 4] == 1)
                {
                    // Byte 5 selects the metadata location; codes 0 to 4 map onto the five
                    // protected locations, and anything else throws.
                    switch (Buf[Ptr + 5] & 0xFF)
                    {
                        case 0:
                            ML = omlNoMetadata;
                            break;

                        case 1:
                            ML = omlExternal;
                            break;

                        case 2:
                            ML = omlExternalObject;
                            break;

                        case 3:
                            ML = omlBeginning;
                            break;

                        case 4:
                            ML = omlEnd;
                            break;

                        default:
                            throw new EElProtectedObjectReaderError("Unsupported metadata location");
                    }

                    // Bytes 6 to 37 hold four big-endian 64-bit fields: prefix window, object
                    // window, postfix window and object size. For example, bytes 00 00 00 00 00 00
                    // 01 00 give 256.
                    WinASize =
                        ((long)(Buf[Ptr + 6] & 0xFF) << 56) |
                        ((long)(Buf[Ptr + 7] & 0xFF) << 48) |
                        ((long)(Buf[Ptr + 8] & 0xFF) << 40) |
                        ((long)(Buf[Ptr + 9] & 0xFF) << 32) |
                        ((long)(Buf[Ptr + 10] & 0xFF) << 24) |
                        ((long)(Buf[Ptr + 11] & 0xFF) << 16) |
                        ((long)(Buf[Ptr + 12] & 0xFF) << 8) |
                        (long)(Buf[Ptr + 13] & 0xFF);

                    WinObjSize =
                        ((long)(Buf[Ptr + 14] & 0xFF) << 56) |
                        ((long)(Buf[Ptr + 15] & 0xFF) << 48) |
                        ((long)(Buf[Ptr + 16] & 0xFF) << 40) |
                        ((long)(Buf[Ptr + 17] & 0xFF) << 32) |
                        ((long)(Buf[Ptr + 18] & 0xFF) << 24) |
                        ((long)(Buf[Ptr + 19] & 0xFF) << 16) |
                        ((long)(Buf[Ptr + 20] & 0xFF) << 8) |
                        (long)(Buf[Ptr + 21] & 0xFF);

                    WinBSize =
                        ((long)(Buf[Ptr + 22] & 0xFF) << 56) |
                        ((long)(Buf[Ptr + 23] & 0xFF) << 48) |
                        ((long)(Buf[Ptr + 24] & 0xFF) << 40) |
                        ((long)(Buf[Ptr + 25] & 0xFF) << 32) |
                        ((long)(Buf[Ptr + 26] & 0xFF) << 24) |
                        ((long)(Buf[Ptr + 27] & 0xFF) << 16) |
                        ((long)(Buf[Ptr + 28] & 0xFF) << 8) |
                        (long)(Buf[Ptr + 29] & 0xFF);

                    ObjSize =
                        ((long)(Buf[Ptr + 30] & 0xFF) << 56) |
                        ((long)(Buf[Ptr + 31] & 0xFF) << 48) |
                        ((long)(Buf[Ptr + 32] & 0xFF) << 40) |
                        ((long)(Buf[Ptr + 33] & 0xFF) << 32) |
                        ((long)(Buf[Ptr + 34] & 0xFF) << 24) |
                        ((long)(Buf[Ptr + 35] & 0xFF) << 16) |
                        ((long)(Buf[Ptr + 36] & 0xFF) << 8) |
                        (long)(Buf[Ptr + 37] & 0xFF);

                    // Each side window must be empty or large enough for the metadata length field
                    // and must fit an int; the object must fit its window and must not be
                    // negative. A field whose top byte is 0x80 or more reads as negative and fails
                    // these checks.
                    if (((WinASize == 0) || (WinASize >= SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH)) && ((WinBSize == 0) || (WinBSize >= SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH)) && (WinObjSize >= ObjSize) &&
                        (WinASize <= Integer.MAX_VALUE) && (WinBSize <= Integer.MAX_VALUE) && (ObjSize >= 0))
                    {
                        // Prefix-based locations need a prefix window, and omlEnd needs a postfix
                        // window and no prefix window, which lets pull mode place the omlEnd body
                        // right after the header.
                        if ((((ML == omlExternalObject) || (ML == omlBeginning)) && (WinASize == 0)) || ((ML == omlEnd) && (WinBSize == 0)) || ((ML == omlEnd) && (WinASize > 0)))
                            throw new EElProtectedObjectReaderError("Bad object header");

                        FHeader = SBUtils.cloneArray(Buf, StartIndex, Size);

                        // The int casts keep the value because both side windows were checked
                        // against Integer.MAX_VALUE; metadata and the external name stay empty
                        // until a window is read.
                        adjustProps(ML, SBUtils.emptyArray(), (int)WinASize, WinObjSize, ObjSize, (int)WinBSize, "");
                    }
                    else
                        throw new EElProtectedObjectReaderError("Bad object header");
                }
                else
                    throw new EElProtectedObjectReaderError("Unsupported protected object version");
            }
            else
            {
                // Without the signature the header bytes are ordinary content, all sizes become -1
                // and no metadata is expected, so FMetadataProcessed is set at once.
                adjustProps(omlUnprotectedObject,  SBUtils.emptyArray(), -1, -1, -1, -1, "");
                FHeader = SBUtils.emptyArray();
                FMetadataProcessed = true;
            }

            FHeaderProcessed = true;

            // Fires after every header field is stored, so a handler can already read the sizes
            // and location.
            if (FOnHeaderProcessed.method.code != null)
                FOnHeaderProcessed.invoke(this);
        }
        else
            throw new EElProtectedObjectReaderError("Bad object header");        
    }

    /**
     * Stores the decoded header values and derives the maximum metadata and trailer sizes from the
     * location. For omlBeginning and omlExternalObject the metadata fits the prefix window and the
     * trailer the postfix window; for omlEnd the metadata fits the postfix window; other locations
     * leave both maxima as they were.
     */
    protected final void adjustProps(TSBProtectedObjectMetadataLocation MetadataLocation, byte[] Metadata, int PrefixSize, long MaxObjectSize, long ObjectSize, int PostfixSize, String ExternalMetadataObjectName)
    {        
        FMetadataLocation = MetadataLocation;
        FPrefixSize = PrefixSize;
        FPostfixSize = PostfixSize;
        FMetadata = SBUtils.cloneArray(Metadata);

        if ((FMetadataLocation == omlExternalObject) || (FMetadataLocation == omlBeginning))
        {
            FMaxMetadataSize = PrefixSize;
            FMaxTrailerSize = PostfixSize;
        }
        else if (FMetadataLocation == omlEnd)
            FMaxMetadataSize = PostfixSize;

        FMaxObjectSize = MaxObjectSize;
        FObjectSize = ObjectSize;
        FExternalMetadataObjectName = ExternalMetadataObjectName;        
    }

    // states: 1 header, 2 prefix, 3 object body, 4 rest of object window, 5 postfix, 6 done, 7 unprotected pass-through
    protected final int processChunk(byte[] Buffer, int StartIndex, int Size, int[] Written /* out */)
    {
        int result;
        long Needed;
        long Len;
        long OldLen;
        int HeaderLen;

        // Consumes bytes for the current state and returns how many it took. This can be fewer
        // than Size when a state completes part way, or zero when a state has nothing to read;
        // write then calls again for the rest. Written[0] receives the number of bytes sent to the
        // output in this call.
        result = 0;
        Written[0] = 0;

        switch (FSyncState)
        {
            case SBDataStorageUtils.SB_READER_SYNCSTATE_READ_HEADER:
                Needed = SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH;
                // The spool may already hold part of the header from earlier calls, so only the
                // missing bytes are taken: with header length H, 10 bytes spooled and 500 offered,
                // H - 10 bytes are taken and the rest is left for the next state.
                OldLen = FSyncSpool == null ? 0 : FSyncSpool.length;
                Len = SBUtils.min(Needed - OldLen, Size);
                FSyncSpool = (byte[])system.fpc_setlength_dynarr_generic(FSyncSpool, new byte[(int)(OldLen + Len)], false, true);
                SBUtils.sbMove(Buffer, StartIndex, FSyncSpool, (int)OldLen, (int)Len);
                result = (int)Len;

                // Nothing is decoded until the whole header is present; if input stops earlier,
                // the bytes wait in the spool for flushCachedData.
                if (OldLen + Len == Needed)
                {
                    processHeader(FSyncSpool, 0, SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH);
                    HeaderLen = FHeader == null ? 0 : FHeader.length;

                    // A stored header marks a protected object; otherwise the bytes are plain
                    // content.
                    if (HeaderLen != 0)
                        FSyncState = SBDataStorageUtils.SB_READER_SYNCSTATE_READ_PREFIX;
                    else
                    {
                        // Pass-through: the spooled header bytes go out first, then the rest of
                        // this buffer after the part just spooled, and the whole buffer counts as
                        // consumed.
                        requestOutputStream();
                        writeToOutput(FSyncSpool, 0, SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH);
                        writeToOutput(Buffer, (int)(Len + StartIndex), (int)(Size - Len));
                        Written[0] = (int)(SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH + Size - Len);
                        result = Size;
                        FSyncState = SBDataStorageUtils.SB_READER_SYNCSTATE_OPAQUE_OBJECT;
                    }

                    // The spool is cleared in both branches so the next spooling state starts
                    // empty.
                    FSyncSpool = new byte[0];
                }

                break;

            case SBDataStorageUtils.SB_READER_SYNCSTATE_READ_PREFIX:
                // The prefix window is spooled whole, unused bytes after the metadata included, so
                // the body starts exactly where this state ends. When FPrefixSize is 0 the state
                // completes at once and returns 0.
                Needed = FPrefixSize;
                OldLen = FSyncSpool == null ? 0 : FSyncSpool.length;
                Len = SBUtils.min(Needed - OldLen, Size);
                FSyncSpool = (byte[])system.fpc_setlength_dynarr_generic(FSyncSpool, new byte[(int)(OldLen + Len)], false, true);
                SBUtils.sbMove(Buffer, StartIndex, FSyncSpool, (int)OldLen, (int)Len);
                result = (int)Len;

                if (OldLen + Len == Needed)
                {
                    // An empty prefix window has no length field to parse.
                    if ((FSyncSpool == null ? 0 : FSyncSpool.length) > 0)
                        processPrefix(FSyncSpool, 0, FSyncSpool == null ? 0 : FSyncSpool.length);
                    FPrefix = SBUtils.cloneArray(FSyncSpool);
                    FSyncSpool = new byte[0];
                    FSyncState = SBDataStorageUtils.SB_READER_SYNCSTATE_READ_OBJECT;
                    // The output stream is requested only once header and prefix are known, so an
                    // OnOutputStreamNeeded handler can already read them; OnObjectBodyBegin
                    // follows.
                    requestOutputStream();

                    if (FOnObjectBodyBegin.method.code != null)
                        FOnObjectBodyBegin.invoke(this);
                }

                break;

            case SBDataStorageUtils.SB_READER_SYNCSTATE_READ_OBJECT:
                // Needed is what remains of the body: with an object size of 1000, 900 already
                // written and 300 offered, 100 bytes are written, OnObjectBodyEnd fires, and the
                // other 200 reach the padding state on the next call.
                Needed = FObjectSize - FWritten;
                Written[0] = (int)SBUtils.min(Needed, Size);
                result = Written[0];
                writeToOutput(Buffer, StartIndex, Written[0]);
                
                // An empty object gives Needed 0, so this state ends at once after a zero-length
                // write, which still reaches OnObjectBodyBlock if it is assigned.
                if (Written[0] == Needed)
                {
                    if (FOnObjectBodyEnd.method.code != null)
                        FOnObjectBodyEnd.invoke(this);
                    FSyncState = SBDataStorageUtils.SB_READER_SYNCSTATE_READ_AFTER_OBJECT_SPACE;
                }

                break;

            case SBDataStorageUtils.SB_READER_SYNCSTATE_READ_AFTER_OBJECT_SPACE:
                // Skips the padding between the body and the end of the object window without
                // writing it. The window ends at header length plus FPrefixSize plus
                // FMaxObjectSize bytes from the start, and FProcessed counts all bytes consumed so
                // far; with a 4096-byte window holding a 1000-byte object, 3096 bytes are skipped.
                Needed = FPrefixSize + SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH + FMaxObjectSize - FProcessed;
                result = (int)SBUtils.min(Needed, Size);

                if (result == Needed)
                    FSyncState = SBDataStorageUtils.SB_READER_SYNCSTATE_READ_POSTFIX;

                break;

            case SBDataStorageUtils.SB_READER_SYNCSTATE_READ_POSTFIX:
                // The postfix window is spooled whole, length field and any unused tail included.
                Needed = FPostfixSize;
                OldLen = FSyncSpool == null ? 0 : FSyncSpool.length;
                Len = SBUtils.min(Needed - OldLen, Size);
                FSyncSpool = (byte[])system.fpc_setlength_dynarr_generic(FSyncSpool, new byte[(int)(OldLen + Len)], false, true);
                SBUtils.sbMove(Buffer, StartIndex, FSyncSpool, (int)OldLen, (int)Len);
                result = (int)Len;

                if (OldLen + Len == Needed)
                {
                    if ((FSyncSpool == null ? 0 : FSyncSpool.length) > 0)
                        processPostfix(FSyncSpool, 0, FSyncSpool == null ? 0 : FSyncSpool.length);
                    FPostfix = SBUtils.cloneArray(FSyncSpool);
                    FSyncSpool = new byte[0];
                    // After the postfix window, nothing more from the object is parsed.
                    FSyncState = SBDataStorageUtils.SB_READER_SYNCSTATE_OVER;
                }

                break;

            case SBDataStorageUtils.SB_READER_SYNCSTATE_OVER:
                // Bytes after the end of the postfix window are accepted and dropped.
                result = Size;
                break;

            case SBDataStorageUtils.SB_READER_SYNCSTATE_OPAQUE_OBJECT:
                // Unprotected input: every later byte goes straight to the output.
                writeToOutput(Buffer, StartIndex, Size);
                result = Written[0] = Size;
                break;
        }

        return result;
    }

    /**
     * Parses the prefix window for omlBeginning and omlExternalObject and does nothing for other
     * locations. The window opens with a length field of SB_PROT_OBJECT_MD_PREFIX_LENGTH bytes,
     * whose first four bytes give a big-endian data length; that much data follows, and the rest
     * of the window is ignored. For omlBeginning the data becomes the metadata; for
     * omlExternalObject it yields the name of the external metadata object.
     */
    protected final void processPrefix(byte[] Buffer, int StartIndex, int Size)
    {
        int MDLen;
        byte[] MDBuf;
        byte[] DecBuf;
        int TagID;

        MDLen = 0;
        TagID = 0;
        MDBuf = new byte[0];
        DecBuf = new byte[0];

        if ((FMetadataLocation == omlExternalObject) || (FMetadataLocation == omlBeginning))
        {
            // A window too short for the length field cannot be parsed.
            if (SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH > Size)
                throw new EElProtectedObjectReaderError("Bad object metadata");

            MDLen =
                ((Buffer[StartIndex] & 0xFF) << 24) |
                ((Buffer[StartIndex + 1] & 0xFF) << 16) |
                ((Buffer[StartIndex + 2] & 0xFF) << 8) |
                (Buffer[StartIndex + 3] & 0xFF);

            // A top byte of 0x80 or more makes the length negative, and a negative length is
            // rejected; the length must also fit after the field, so with a 256-byte window and
            // field length P at most 256 - P bytes are allowed.
            if ((MDLen >= 0) && (MDLen <= Size - SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH))
            {
                MDBuf = SBUtils.cloneArray(Buffer, StartIndex + SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH, MDLen);

                if (FMetadataLocation == omlBeginning)
                {
                    FMetadata = SBUtils.cloneArray(MDBuf);

                    if (FOnMetadataReceived.method.code != null)
                        FOnMetadataReceived.invoke(this);
                }
                else if (FMetadataLocation == omlExternalObject)
                {
                    // unformatAttributeValue returns the value bytes and reports a tag number
                    // through tempTagID; the value bytes are then read as UTF-8 to form the name.
                    int[] tempTagID = new int[1]; DecBuf = SBASN1Tree.unformatAttributeValue(SBUtils.cloneArray(Buffer, StartIndex + SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH,
                    MDLen), tempTagID); TagID = tempTagID[0];
                    FExternalMetadataObjectName = SBStrUtils.utf8ToStr(DecBuf);

                    if (FOnMetadataObjectNameReceived.method.code != null)
                        FOnMetadataObjectNameReceived.invoke(this);
                }
            }
            else
                throw new EElProtectedObjectReaderError("Bad object metadata");
        }
    }

    /**
     * Parses the postfix window with the same length-field layout as the prefix. For omlBeginning
     * the data is the trailer and OnTrailerReceived fires; for omlEnd it is the metadata and
     * OnMetadataReceived fires; for every other location, omlExternalObject included, nothing is
     * parsed.
     */
    protected final void processPostfix(byte[] Buffer, int StartIndex, int Size)
    {
        int MDLen;

        MDLen = 0;

        if ((FMetadataLocation == omlEnd) || (FMetadataLocation == omlBeginning))
        {
            if (SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH > Size)
                throw new EElProtectedObjectReaderError("Bad object metadata");

            MDLen =
                ((Buffer[StartIndex] & 0xFF) << 24) |
                ((Buffer[StartIndex + 1] & 0xFF) << 16) |
                ((Buffer[StartIndex + 2] & 0xFF) << 8) |
                (Buffer[StartIndex + 3] & 0xFF);

            if ((MDLen >= 0) && (MDLen <= Size - SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH))
            {
                if (FMetadataLocation != omlEnd)
                {
                    FTrailer = SBUtils.cloneArray(Buffer, StartIndex + SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH, MDLen);

                    if (FOnTrailerReceived.method.code != null)
                        FOnTrailerReceived.invoke(this);
                }
                else
                {
                    FMetadata = SBUtils.cloneArray(Buffer, StartIndex + SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH, MDLen);

                    if (FOnMetadataReceived.method.code != null)
                        FOnMetadataReceived.invoke(this);
                }
            }
            else
                throw new EElProtectedObjectReaderError("Bad object metadata");
        }
    }

    /**
     * Sends a piece of output to FDestStream if there is one and to OnObjectBodyBlock if assigned,
     * in that order. It then adds Size to FWritten even when neither exists, because READ_OBJECT
     * relies on that count to find the end of the body.
     */
    protected final void writeToOutput(byte[] Buffer, int StartIndex, int Size)
    {
        if (FDestStream != null)
            FDestStream.write(Buffer, StartIndex, Size);

        if (FOnObjectBodyBlock.method.code != null)
            FOnObjectBodyBlock.invoke(this, Buffer, StartIndex, Size);

        FWritten += Size;
    }

    /**
     * Asks OnOutputStreamNeeded for a stream only while none is set; the handler gets the current
     * value in a one-element array, and whatever it leaves there, possibly still null, becomes
     * FDestStream.
     */
    protected final void requestOutputStream()
    {
        if ((FDestStream == null) && (FOnOutputStreamNeeded.method.code != null))
        {
            TElStream[] tempWrapper = new TElStream[1];
            tempWrapper[0] = FDestStream;
            FOnOutputStreamNeeded.invoke(this, tempWrapper);
            FDestStream = tempWrapper[0];                        
        }
    }

    /**
     * Pull-mode constructor: data is fetched later through OnReadBlock by readObjectInfo. The
     * event holders are created before reset() and before any setter call, because the setters
     * copy into them instead of replacing them.
     */
    public TElProtectedObjectReader()
    {
        super();

        FOnReadBlock = new TSBProtectedObjectBlockReadEvent();
        FOnReadStream = new TSBProtectedObjectStreamReadEvent();
        FOnHeaderProcessed = new TNotifyEvent();
        FOnMetadataReceived = new TNotifyEvent();
        FOnMetadataObjectNameReceived = new TNotifyEvent();
        FOnTrailerReceived = new TNotifyEvent();
        FOnObjectBodyBegin = new TNotifyEvent();
        FOnObjectBodyEnd = new TNotifyEvent();
        FOnObjectBodyBlock = new TSBProtectedObjectBodyBlockEvent();
        FOnOutputStreamNeeded = new TSBProtectedObjectOutputStreamNeededEvent();
        FMetadataLengthThreshold = SBDataStorageUtils.SB_PROT_OBJECT_MD_THRESHOLD;
        reset();

        FSyncMode = false;
        FDestStream = null;
        FTag = null;
    }
    
    /**
     * Push-mode constructor: bytes arrive through write, starting in READ_HEADER. DestStream may
     * be null, in which case a stream is requested from OnOutputStreamNeeded when output first
     * begins.
     */
    public TElProtectedObjectReader(TElStream DestStream)
    {
        super();

        FOnReadBlock = new TSBProtectedObjectBlockReadEvent();
        FOnReadStream = new TSBProtectedObjectStreamReadEvent();
        FOnHeaderProcessed = new TNotifyEvent();
        FOnMetadataReceived = new TNotifyEvent();
        FOnMetadataObjectNameReceived = new TNotifyEvent();
        FOnTrailerReceived = new TNotifyEvent();
        FOnObjectBodyBegin = new TNotifyEvent();
        FOnObjectBodyEnd = new TNotifyEvent();
        FOnObjectBodyBlock = new TSBProtectedObjectBodyBlockEvent();
        FOnOutputStreamNeeded = new TSBProtectedObjectOutputStreamNeededEvent();
        FMetadataLengthThreshold = SBDataStorageUtils.SB_PROT_OBJECT_MD_THRESHOLD;
        reset();

        FSyncMode = true;
        FSyncState = SBDataStorageUtils.SB_READER_SYNCSTATE_READ_HEADER;
        FDestStream = DestStream;        
    }

    @Override
    public void Destroy()
    {
        super.Destroy();
    }

    /**
     * Pull-mode parser: resets state, reads the header and metadata through OnReadBlock, and fires
     * the header and metadata events. orsMinimizeBlockReads fetches one large block and reads more
     * only if the metadata does not fit; orsMinimizeTraffic fetches the header and length field,
     * then exactly the metadata. Object-window bytes that arrive along the way go into
     * FCachedObjectPart. Malformed data throws EElProtectedObjectReaderError, and a call in push
     * mode throws "Bad mode of operation".
     */
    public final void readObjectInfo(TSBProtectedObjectReadStrategy ReadStrategy)
    {
        byte[] Buf;
        byte[] MDBuf;
        byte[] AltBuf;
        int Recv;
        int ExtraRecv;
        int MDLen;
        int Len;
        int Needed;
        long MDOff;
        long ObjOff;
        int TagID;

        Buf = new byte[0];
        MDBuf = new byte[0];
        AltBuf = new byte[0];
        Recv = 0;
        ExtraRecv = 0;
        MDLen = 0;
        Len = 0;
        Needed = 0;
        TagID = 0;
        MDOff = 0;
        ObjOff = 0;

        if (!FSyncMode)
        {
            reset();
            // A block smaller than the header plus length field cannot serve the block strategy,
            // so the traffic strategy is used instead.
            if (SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH + SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH > FObjectInfoBlockSize)
                ReadStrategy = TSBProtectedObjectReadStrategy.orsMinimizeTraffic;

            switch (ReadStrategy)
            {
                case orsMinimizeBlockReads:
                    Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[FObjectInfoBlockSize], false, true);
                    // One read of up to FObjectInfoBlockSize bytes from offset 0; ReadAll keeps
                    // calling the handler until the block is full or the handler reports the end.
                    byte[][] tempWrapper2 = new byte[][] {null}; system.fpc_initialize_array_dynarr(tempWrapper2, 0); tempWrapper2[0] = Buf; Recv = readBlock(0, tempWrapper2, 0, Buf == null ? 0 : Buf.length, true); Buf = tempWrapper2[0];

                    // Fewer bytes than a header means the source ended early, and the data is
                    // handled as an unprotected object below.
                    if (SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH <= Recv)
                    {
                        // processHeader throws on a malformed protected header and sets
                        // omlUnprotectedObject when the signature is absent.
                        processHeader(Buf, 0, SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH);
                        switch (FMetadataLocation)
                        {
                            case omlExternalObject:
                            case omlBeginning:
                                // The length field sits right after the header, so both must lie
                                // inside the block.
                                if (SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH + SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH <= Recv)
                                {
                                    MDLen =
                                        ((Buf[SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH] & 0xFF) << 24) |
                                        ((Buf[SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH + 1] & 0xFF) << 16) |
                                        ((Buf[SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH + 2] & 0xFF) << 8) |
                                        (Buf[SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH + 3] & 0xFF);
                                    
                                    // If the metadata runs past the block, only the missing part
                                    // is fetched, and the threshold limits that missing part
                                    // rather than the whole length. With 2048 bytes received and
                                    // header, field and metadata totalling 2500, Needed is 452 and
                                    // the buffer grows to 2500.
                                    if (SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH + MDLen + SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH > Recv)
                                    {
                                        Needed = SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH + MDLen + SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH - Recv;

                                        if (FMetadataLengthThreshold >= Needed)
                                        {
                                            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(Recv + Needed)], false, true);
                                            // continue reading right after the bytes already received
                                            byte[][] tempWrapper7 = new byte[][] {null}; system.fpc_initialize_array_dynarr(tempWrapper7, 0); tempWrapper7[0] = Buf; ExtraRecv = readBlock((long)Recv, tempWrapper7, Recv, Needed, true); Buf = tempWrapper7[0];
                                            
                                            // A short read means the object ends inside its
                                            // metadata.
                                            if (Needed > ExtraRecv)
                                                throw new EElProtectedObjectReaderError("Bad object metadata");
                                            
                                            Recv += ExtraRecv;
                                        }
                                        else
                                            throw new EElProtectedObjectReaderError("Metadata too long");
                                    }

                                    if (FMetadataLocation == omlBeginning)
                                    {
                                        FMetadata = SBUtils.cloneArray(Buf, SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH + SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH, MDLen);

                                        if (FOnMetadataReceived.method.code != null)
                                            FOnMetadataReceived.invoke(this);
                                    }
                                    else if (FMetadataLocation == omlExternalObject)
                                    {
                                        int[] tempTagID = new int[1]; AltBuf = SBASN1Tree.unformatAttributeValue(SBUtils.cloneArray(Buf, SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH + SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH,
                                            MDLen), tempTagID); TagID = tempTagID[0];
                                        FExternalMetadataObjectName = SBStrUtils.utf8ToStr(AltBuf);

                                        if (FOnMetadataObjectNameReceived.method.code != null)
                                            FOnMetadataObjectNameReceived.invoke(this);
                                    }

                                    // The object window follows the header and the prefix window,
                                    // so anything received past them is its first part. With a
                                    // 512-byte prefix window and 2048 bytes received, 2048 - 512 -
                                    // header length bytes are cached, or none if that is not
                                    // positive.
                                    Len = Recv - SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH - FMaxMetadataSize;

                                    if (Len > 0)
                                        FCachedObjectPart = SBUtils.cloneArray(Buf, SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH + FMaxMetadataSize, Len);
                                    else
                                        FCachedObjectPart = new byte[0];
                                }
                                else
                                    throw new EElProtectedObjectReaderError("Bad object metadata");

                                break;

                            // omlEnd objects have no prefix window, as processHeader requires, so
                            // the body begins right after the header and the metadata window right
                            // after the object window.
                            case omlEnd:
                                ObjOff = SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH;
                                MDOff = SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH + FMaxObjectSize;

                                if (Recv > ObjOff)
                                {
                                    // Body bytes already in the block are cached, capped at the
                                    // object size so that padding is left out.
                                    FCachedObjectPart = (byte[])system.fpc_setlength_dynarr_generic(FCachedObjectPart, new byte[(int)SBUtils.min(Recv - ObjOff, FObjectSize)], false, true);
                                    SBUtils.sbMove(Buf, (int)ObjOff, FCachedObjectPart, 0, FCachedObjectPart == null ? 0 : FCachedObjectPart.length);
                                }

                                // Block bytes at or beyond the start of the postfix window are the
                                // beginning of the metadata window; a block that ends earlier
                                // contributes none.
                                if (Recv <= MDOff)
                                    MDBuf = new byte[0];
                                else
                                {
                                    MDBuf = (byte[])system.fpc_setlength_dynarr_generic(MDBuf, new byte[(int)(Recv - MDOff)], false, true);
                                    SBUtils.sbMove(Buf, (int)MDOff, MDBuf, 0, MDBuf == null ? 0 : MDBuf.length);
                                }

                                Len = (MDBuf == null ? 0 : MDBuf.length);

                                // Without the complete length field, MDBuf is filled up to
                                // FObjectInfoBlockSize bytes by reading from MDOff + Len into
                                // index Len, after the Len bytes already held.
                                if (SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH > Len)
                                {
                                    Needed = FObjectInfoBlockSize;
                                    MDBuf = (byte[])system.fpc_setlength_dynarr_generic(MDBuf, new byte[Needed], false, true);
                                    byte[][] tempWrapper3 = new byte[][] {null}; system.fpc_initialize_array_dynarr(tempWrapper3, 0); tempWrapper3[0] = MDBuf; Recv = readBlock(MDOff + Len, tempWrapper3, Len, (Needed - Len), true); MDBuf = tempWrapper3[0];
                                    Len += Recv;

                                    // The source ended before the length field was complete.
                                    if (SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH > Len)
                                        throw new EElProtectedObjectReaderError("Bad object metadata");
                                }
                                    
                                MDLen =
                                    ((MDBuf[0] & 0xFF) << 24) |
                                    ((MDBuf[1] & 0xFF) << 16) |
                                    ((MDBuf[2] & 0xFF) << 8) |
                                    (MDBuf[3] & 0xFF);
                                
                                // Here the threshold limits the whole metadata length, unlike the
                                // prefix case above.
                                if (FMetadataLengthThreshold >= MDLen)
                                {
                                    // If fewer than MDLen data bytes are held, MDBuf is sized to
                                    // exactly field plus metadata and the remainder is read from
                                    // where the held bytes end, and anything short of it is an
                                    // error. With Len 100, field length P and MDLen 300, 300 -
                                    // (100 - P) bytes are read.
                                    if (Len - SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH < MDLen)
                                    {
                                        MDBuf = (byte[])system.fpc_setlength_dynarr_generic(MDBuf, new byte[MDLen + SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH], false, true);
                                        byte[][] tempWrapper4 = new byte[][] {null}; system.fpc_initialize_array_dynarr(tempWrapper4, 0); tempWrapper4[0] = MDBuf; Recv = readBlock(MDOff + Len, tempWrapper4, Len, (MDLen - (Len - SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH)), true); MDBuf = tempWrapper4[0];
                                        
                                        if (MDLen - (Len - SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH) != Recv)
                                            throw new EElProtectedObjectReaderError("Bad object metadata");

                                        Len += Recv;
                                    }

                                    // Data starts after the length field, and held bytes beyond
                                    // MDLen are ignored.
                                    FMetadata = SBUtils.cloneArray(MDBuf, SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH, MDLen);

                                    if (FOnMetadataReceived.method.code != null)
                                        FOnMetadataReceived.invoke(this);
                                }
                                else
                                    throw new EElProtectedObjectReaderError("Metadata too long");
                                
                                break;

                            // Locations with no in-object metadata, and input without the
                            // signature, read nothing more: metadata stays empty, and block bytes
                            // after the first header-length bytes are cached.
                            default:
                                FMetadata = SBUtils.emptyArray();
                                FCachedObjectPart = (byte[])system.fpc_setlength_dynarr_generic(FCachedObjectPart, new byte[Recv - SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH], false, true);
                                SBUtils.sbMove(Buf, SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH, FCachedObjectPart, 0, FCachedObjectPart == null ? 0 : FCachedObjectPart.length);
                                break;
                        }

                        // Marks the metadata as handled for every location reached in the switch
                        // above.
                        FMetadataProcessed = true;
                    }
                    else
                    {
                        // The source is shorter than a header, so everything received is the
                        // object itself, cached whole with all sizes at -1.
                        adjustProps(omlUnprotectedObject, SBUtils.emptyArray(), -1, -1, -1, -1, "");
                        FCachedObjectPart = SBUtils.cloneArray(Buf, 0, Recv);
                        FMetadataProcessed = true;
                        FHeaderProcessed = true;

                        if (FOnHeaderProcessed.method.code != null)
                            FOnHeaderProcessed.invoke(this);

                    }
                    break;

                // Reads only the header and the length field first, so for the prefix locations no
                // body bytes are fetched at all.
                case orsMinimizeTraffic:
                    
                    Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH + SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH], false, true);
                    byte[][] tempWrapper6 = new byte[][] {null}; system.fpc_initialize_array_dynarr(tempWrapper6, 0); tempWrapper6[0] = Buf; Recv = readBlock(0, tempWrapper6, 0, Buf == null ? 0 : Buf.length, true); Buf = tempWrapper6[0];

                    if (SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH <= Recv)
                    {
                        processHeader(Buf, 0, SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH);
                        switch (FMetadataLocation)
                        {
                            case omlExternalObject:
                            case omlBeginning:
                                if (SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH + SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH <= Recv)
                                {
                                    MDLen =
                                        ((Buf[SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH] & 0xFF) << 24) |
                                        ((Buf[SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH + 1] & 0xFF) << 16) |
                                        ((Buf[SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH + 2] & 0xFF) << 8) |
                                        (Buf[SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH + 3] & 0xFF);
                                    
                                    // The threshold limits the whole metadata length before
                                    // anything more is read.
                                    if (FMetadataLengthThreshold >= MDLen)
                                    {
                                        MDBuf = (byte[])system.fpc_setlength_dynarr_generic(MDBuf, new byte[MDLen], false, true);
                                        // Exactly MDLen bytes are read from just after the length
                                        // field; a short read is an error.
                                        byte[][] tempWrapper1 = new byte[][] {null}; system.fpc_initialize_array_dynarr(tempWrapper1, 0); tempWrapper1[0] = MDBuf; Recv = readBlock((long)(SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH + SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH), tempWrapper1, 0, MDLen, true); MDBuf = tempWrapper1[0];
                                        
                                        if (MDLen == Recv)
                                        {
                                            if (FMetadataLocation == omlBeginning)
                                            {
                                                FMetadata = SBUtils.cloneArray(MDBuf, 0, MDLen);

                                                if (FOnMetadataReceived.method.code != null)
                                                    FOnMetadataReceived.invoke(this);
                                            }
                                            else if (FMetadataLocation == omlExternalObject)
                                            {
                                                int[] tempTagID = new int[1]; AltBuf = SBASN1Tree.unformatAttributeValue(SBUtils.cloneArray(MDBuf, 0, MDLen), tempTagID); TagID = tempTagID[0];
                                                FExternalMetadataObjectName = SBStrUtils.utf8ToStr(AltBuf);

                                                if (FOnMetadataObjectNameReceived.method.code != null)
                                                    FOnMetadataObjectNameReceived.invoke(this);
                                            }
                                        }
                                        else
                                            throw new EElProtectedObjectReaderError("Bad object metadata");
                                    }
                                    else
                                        throw new EElProtectedObjectReaderError("Metadata too long");
                                }
                                else
                                    throw new EElProtectedObjectReaderError("Bad object metadata");

                                break;

                            case omlEnd:
                                // For omlEnd, the bytes after the header in the first read are
                                // already body bytes and are cached as they are.
                                FCachedObjectPart = SBUtils.cloneArray(Buf, SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH, Recv - SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH);
                                MDOff = SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH + FMaxObjectSize;
                                MDBuf = (byte[])system.fpc_setlength_dynarr_generic(MDBuf, new byte[SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH], false, true);
                                // The length field is read directly at the start of the postfix
                                // window, then the metadata right after it, and each read must be
                                // complete.
                                byte[][] tempWrapper = new byte[][] {null}; system.fpc_initialize_array_dynarr(tempWrapper, 0); tempWrapper[0] = MDBuf; Recv = readBlock(MDOff, tempWrapper, 0, SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH, true); MDBuf = tempWrapper[0];

                                if (SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH == Recv)
                                {
                                    MDLen =
                                        ((MDBuf[0] & 0xFF) << 24) |
                                        ((MDBuf[1] & 0xFF) << 16) |
                                        ((MDBuf[2] & 0xFF) << 8) |
                                        (MDBuf[3] & 0xFF);
                                    
                                    if (FMetadataLengthThreshold >= MDLen)
                                    {
                                        MDBuf = (byte[])system.fpc_setlength_dynarr_generic(MDBuf, new byte[MDLen], false, true);
                                        byte[][] tempWrapper5 = new byte[][] {null}; system.fpc_initialize_array_dynarr(tempWrapper5, 0); tempWrapper5[0] = MDBuf; Recv = readBlock(MDOff + SBDataStorageUtils.SB_PROT_OBJECT_MD_PREFIX_LENGTH, tempWrapper5, 0, MDLen, true); MDBuf = tempWrapper5[0];

                                        if (MDLen == Recv)
                                        {
                                            FMetadata = SBUtils.cloneArray(MDBuf);

                                            if (FOnMetadataReceived.method.code != null)
                                                FOnMetadataReceived.invoke(this);
                                        }
                                        else
                                            throw new EElProtectedObjectReaderError("Bad object metadata");
                                    }
                                    else
                                        throw new EElProtectedObjectReaderError("Metadata too long");
                                }
                                else
                                    throw new EElProtectedObjectReaderError("Bad object metadata");
                                
                                break;

                            // As in the block path, nothing more is read and the bytes after the
                            // header length are cached.
                            default:
                                FMetadata = SBUtils.emptyArray();
                                FCachedObjectPart = (byte[])system.fpc_setlength_dynarr_generic(FCachedObjectPart, new byte[Recv - SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH], false, true);
                                SBUtils.sbMove(Buf, SBDataStorageUtils.SB_PROT_OBJECT_HEADER_LENGTH, FCachedObjectPart, 0, FCachedObjectPart == null ? 0 : FCachedObjectPart.length);
                                break;
                        }
                    }
                    else
                    {
                        // Shorter than a header: cached whole as an unprotected object.
                        adjustProps(omlUnprotectedObject, SBUtils.emptyArray(), -1, -1, -1, -1, "");
                        FCachedObjectPart = SBUtils.cloneArray(Buf, 0, Recv);
                        FMetadataProcessed = true;
                        FHeaderProcessed = true;

                        if (FOnHeaderProcessed.method.code != null)
                            FOnHeaderProcessed.invoke(this);
                    }
                    break;

                default:
                    throw new EElProtectedObjectReaderError("Unsupported read strategy");
            }
        }
        else
            throw new EElProtectedObjectReaderError("Bad mode of operation");
    }

    /**
     * Push-mode entry: feeds the buffer through processChunk until every byte is consumed, then
     * returns the count, which equals Size. States that finish without taking bytes return 0 but
     * change state, so the loop still advances.
     */
    public final int write(byte[] Buffer, int StartIndex, int Size)
    {
        int result;
        int Ptr;
        int Processed;
        int WrittenToOutput;

        result = 0;

        if (FSyncMode)
        {
            Ptr = StartIndex;
            
            while (Size > 0)
            {
                WrittenToOutput = 0;

                int[] tempWrapper = new int[] {WrittenToOutput}; Processed = processChunk(Buffer, Ptr, Size, tempWrapper); WrittenToOutput = tempWrapper[0];
                Ptr += Processed;
                Size -= Processed;
                // FProcessed is updated after each chunk because READ_AFTER_OBJECT_SPACE reads it
                // on the following call.
                FProcessed += Processed;
                result += Processed;
            }
        }
        else
            throw new EElProtectedObjectReaderError("Bad mode of operation");        
        
        return result;
    }

    /**
     * If input ended while the header was still being spooled, the partial bytes cannot form a
     * protected header and are sent to the output as plain content, with a stream requested first
     * if none is set. In every other state it does nothing, and clearing the spool makes a repeat
     * call write nothing.
     */
    public final void flushCachedData()
    {
        if (FSyncState == SBDataStorageUtils.SB_READER_SYNCSTATE_READ_HEADER)
        {
            if ((FSyncSpool == null ? 0 : FSyncSpool.length) > 0)
            {
                if (FDestStream == null)
                    requestOutputStream();
                
                writeToOutput(FSyncSpool, 0, FSyncSpool == null ? 0 : FSyncSpool.length);
                FSyncSpool = new byte[0];
            }
        }        
    }

    public TSBProtectedObjectMetadataLocation getMetadataLocation()
    {
        TSBProtectedObjectMetadataLocation result = omlUnprotectedObject;
        result = FMetadataLocation;
        return result;
    }

    /**
     * Returns the stored array itself; it stays empty until metadata has been read.
     */
    public byte[] getMetadata()
    {
        byte[] result = new byte[0];
        result = FMetadata;
        return result;
    }

    /**
     * Filled only by push-mode postfix processing for omlBeginning objects.
     */
    public byte[] getTrailer()
    {
        byte[] result = new byte[0];
        result = FTrailer;
        return result;
    }

    /**
     * -1 unless the location keeps its metadata in a window of the object.
     */
    public int getMaxMetadataSize()
    {
        int result = 0;
        result = FMaxMetadataSize;
        return result;
    }

    public long getMaxObjectSize()
    {
        long result = 0;
        result = FMaxObjectSize;
        return result;
    }

    /**
     * -1 until a protected header has been read, and it stays -1 for unprotected input.
     */
    public long getObjectSize()
    {
        long result = 0;
        result = FObjectSize;
        return result;
    }

    public int getMaxTrailerSize()
    {
        int result = 0;
        result = FMaxTrailerSize;
        return result;
    }

    /**
     * Empty unless an omlExternalObject prefix window has been parsed.
     */
    public String getExternalMetadataObjectName()
    {
        String result = "";
        result = FExternalMetadataObjectName;
        return result;
    }

    public int getMetadataLengthThreshold()
    {
        int result = 0;
        result = FMetadataLengthThreshold;
        return result;
    }

    /**
     * Takes effect for later readObjectInfo calls, since reset does not touch it.
     */
    public void setMetadataLengthThreshold(int value)
    {        
        FMetadataLengthThreshold = value;        
    }

    public TObject getTag()
    {
        TObject result = null;
        result = FTag;
        return result;
    }

    /**
     * Stored for the caller; the reader itself never reads it.
     */
    public void setTag(TObject value)
    {
        FTag = value;
    }

    /**
     * In push mode this may be null until OnOutputStreamNeeded supplies a stream.
     */
    public TElStream getDestStream()
    {
        TElStream result = null;
        result = FDestStream;
        return result;
    }

    public int getObjectInfoBlockSize()
    {
        int result = 0;
        result = FObjectInfoBlockSize;
        return result;
    }

    public void setObjectInfoBlockSize(int value)
    {
        FObjectInfoBlockSize = value;
    }

    /**
     * Returns a new holder filled from the stored one with fpcDeepCopy; the stored holder is never
     * replaced.
     */
    public TSBProtectedObjectBlockReadEvent getOnReadBlock()
    {
        TSBProtectedObjectBlockReadEvent result = new TSBProtectedObjectBlockReadEvent();
        ((FpcBaseProcVarType)FOnReadBlock).fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies into the existing holder instead of assigning, so the field keeps the object the
     * constructors created.
     */
    public void setOnReadBlock(TSBProtectedObjectBlockReadEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnReadBlock);
    }

    public TSBProtectedObjectStreamReadEvent getOnReadStream()
    {
        TSBProtectedObjectStreamReadEvent result = new TSBProtectedObjectStreamReadEvent();
        ((FpcBaseProcVarType)FOnReadStream).fpcDeepCopy(result);
        return result;
    }

    public void setOnReadStream(TSBProtectedObjectStreamReadEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnReadStream);
    }

    /**
     * Raised once the header has been decoded or judged absent, in both modes.
     */
    public TNotifyEvent getOnHeaderProcessed()
    {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType)FOnHeaderProcessed).fpcDeepCopy(result);
        return result;
    }

    public void setOnHeaderProcessed(TNotifyEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnHeaderProcessed);
    }

    /**
     * Raised when metadata arrives from the prefix window, from the omlEnd postfix window, or from
     * readObjectInfo.
     */
    public TNotifyEvent getOnMetadataReceived()
    {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType)FOnMetadataReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnMetadataReceived(TNotifyEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnMetadataReceived);
    }

    /**
     * Raised after the external metadata object name has been decoded.
     */
    public TNotifyEvent getOnMetadataObjectNameReceived()
    {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType)FOnMetadataObjectNameReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnMetadataObjectNameReceived(TNotifyEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnMetadataObjectNameReceived);
    }

    /**
     * Raised only from push-mode postfix processing for omlBeginning.
     */
    public TNotifyEvent getOnTrailerReceived()
    {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType)FOnTrailerReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnTrailerReceived(TNotifyEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnTrailerReceived);
    }

    /**
     * Raised in push mode once the prefix window is complete, right after the output stream is
     * requested.
     */
    public TNotifyEvent getOnObjectBodyBegin()
    {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType)FOnObjectBodyBegin).fpcDeepCopy(result);
        return result;
    }

    public void setOnObjectBodyBegin(TNotifyEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnObjectBodyBegin);
    }

    /**
     * Raised in push mode when the last body byte has been written.
     */
    public TNotifyEvent getOnObjectBodyEnd()
    {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType)FOnObjectBodyEnd).fpcDeepCopy(result);
        return result;
    }

    public void setOnObjectBodyEnd(TNotifyEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnObjectBodyEnd);
    }

    /**
     * Receives each piece passed to writeToOutput, including the plain content of unprotected
     * input.
     */
    public TSBProtectedObjectBodyBlockEvent getOnObjectBodyBlock()
    {
        TSBProtectedObjectBodyBlockEvent result = new TSBProtectedObjectBodyBlockEvent();
        ((FpcBaseProcVarType)FOnObjectBodyBlock).fpcDeepCopy(result);
        return result;
    }

    public void setOnObjectBodyBlock(TSBProtectedObjectBodyBlockEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnObjectBodyBlock);
    }

    /**
     * Consulted by requestOutputStream only while no destination stream is set.
     */
    public TSBProtectedObjectOutputStreamNeededEvent getOnOutputStreamNeeded()
    {
        TSBProtectedObjectOutputStreamNeededEvent result = new TSBProtectedObjectOutputStreamNeededEvent();
        ((FpcBaseProcVarType)FOnOutputStreamNeeded).fpcDeepCopy(result);
        return result;
    }

    public void setOnOutputStreamNeeded(TSBProtectedObjectOutputStreamNeededEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(FOnOutputStreamNeeded);
    }
}
