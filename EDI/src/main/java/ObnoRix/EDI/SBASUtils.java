/*
 * Stream helpers: a chunked stream-to-stream copy with progress reporting and cancellation,
 * writers that put a string, an ansi string or a "Name: Value" field onto a stream followed by the
 * CRLF bytes, a message-ID wrapper and a bit-set helper. The helpers share no state except the
 * BUFFER_SIZE chunk length, which copyStream reads. Temporary buffers and strings are handed to
 * SBUtils routines through single-element arrays, which let the callee replace the caller's
 * reference.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBProgressEvent;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public final class SBASUtils {
    /**
     * Chunk length in bytes for copyStream's buffer and for each of its reads; it is static and
     * not final, so changing it affects every later copy.
     */
    static int BUFFER_SIZE = 8192;

    /**
     * Copies bytes from Source to Dest in chunks and returns how many were copied. A negative
     * Offset copies from Source's current position; otherwise Source is moved to Offset first and,
     * with PreservePosition, moved back afterwards even if the copy throws. A Count of zero copies
     * nothing, a positive Count copies at most that many bytes, and a negative one copies until a
     * read returns 0.
     */
    public static final long copyStream(TElStream Source, TElStream Dest, long Offset, long Count,
                                        boolean PreservePosition, TSBProgressEvent event) {
        TSBBoolean Cancelled = new TSBBoolean();
        TSBProgressEvent ProgressEvent = new TSBProgressEvent();
        ((FpcBaseProcVarType) event).fpcDeepCopy(ProgressEvent);
        byte[] Buf = new byte[0];
        long result = 0L;
        long OldPos = 0L;
        long Total = 0L;
        long ToRead = 0L;
        long ToWrite = 0L;
        // Returning here, before any seek or allocation, leaves Source untouched when Count is 0.
        if (Count == 0L)
            return result;

        // The old position is saved only when a seek will happen; with a negative Offset the
        // stream stays wherever the copy ends.
        if (PreservePosition && Offset >= 0L) {
            OldPos = Source.getPosition();
        }

        byte[][] bufHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(bufHolder, 0);
        byte[][] bufRef = bufHolder;
        bufRef[0] = Buf;
        // Buf is sized through a holder array so that setLength can hand back a new array.
        SBUtils.setLength(bufRef, BUFFER_SIZE);
        Buf = bufRef[0];

        // a positive Count limits the copy, otherwise everything up to the end is copied
        boolean Limited = Count > 0L;
        try {
            // Move to the desired offset (if needed)
            if (Offset >= 0L) {
                Source.setPosition(Offset);
            }

            // Total is the progress total: the requested Count for a limited copy, or a running
            // sum for an unlimited one, so for an unbounded copy it equals result at every
            // callback.
            Total = (Count >= 0L) ? Count : 0L;

            do {
                // Example with Count 20000 and 8192-byte chunks, where each read fills its
                // request: the reads ask for 8192, 8192, then 3616 bytes, after which Count is 0
                // and the loop stops with result 20000.
                ToRead = (Count <= 0L) ? BUFFER_SIZE : SBUtils.min(Count, BUFFER_SIZE);

                ToWrite = Source.read(Buf, 0, (int) ToRead);
                // A zero-byte read counts as the end of input for limited and unlimited copies
                // alike, so a limited copy can return less than Count.
                if (ToWrite == 0L)
                    break;

                Dest.write(Buf, 0, (int) ToWrite);

                if (Count <= 0L) {
                    Total += ToWrite;
                } else {
                    Count -= ToWrite;
                }

                result += ToWrite;

                // Cancelled is reset to false before each callback, so a handler that wants to
                // stop must set it again every time; once it reads true, the loop ends after the
                // current chunk.
                TSBBoolean.assign(false).fpcDeepCopy(Cancelled);
                // The handler is called only when one is assigned, and the sender argument is
                // null.
                if (ProgressEvent.method.code != null) {
                    ProgressEvent.invoke(null, Total, result, Cancelled);
                }
            } while (!TSBBoolean.assign(Cancelled) && !(Limited && Count <= 0L));
        } finally {
            if (PreservePosition && Offset >= 0L) {
                Source.setPosition(OldPos);
            }
            byte[][] releaseHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(releaseHolder, 0);
            byte[][] releaseRef = releaseHolder;
            releaseRef[0] = Buf;
            // The buffer is released in the finally block, so it is freed whether the copy ends
            // normally, by cancellation or by an exception.
            SBUtils.releaseArray(releaseRef);
            Buf = releaseRef[0];
        }
        return result;
    }

    /**
     * Returns messageID with character 60 added in front and character 62 added at the end, each
     * only when not already there, so an ID that is already wrapped comes back unchanged. Input
     * that stringIsEmpty reports as empty yields EmptyString. Example: a one-character input equal
     * to character 60 only gets character 62 appended, giving two characters.
     */
    public static final String quoteMessageID(String messageID) {
        String result = "";
        StringBuilder SB = null;
        if (!SBStrUtils.stringIsEmpty(messageID)) {
            SB = new StringBuilder(messageID);
            if (SB.charAt(0) != (char) 60)
                SB.insert(0, (char) 60);
            if (SB.charAt(SB.length() - 1) != (char) 62)
                SB.append((char) 62);
            result = SB.toString();
            Object[] sbArgs = new Object[1];
            sbArgs[0] = SB;
            // result already holds the built string before the builder is handed to freeAndNil
            // through an Object holder.
            SBUtils.freeAndNil(sbArgs);
            SB = (StringBuilder) sbArgs[0];
        } else
            result = SBStrUtils.EmptyString;
        return result;
    }

    /**
     * Writes one line "Name: Value" followed by the CRLF bytes; Name and Value are written as
     * given, with no check for line breaks inside them.
     */
    public static final void writeField(TElStream Stream, String Name, String Value) {
        byte[] Buffer = new byte[0];
        String S = "";
        StringBuilder SB = null;
        SB = new StringBuilder(50);
        SB.append(Name);
        SB.append(": ");
        SB.append(Value);
        S = SB.toString();
        SBStrUtils.stringClear(SB);
        // The string is converted to bytes before S is released, so the release below does not
        // affect what gets written.
        Buffer = SBUtils.bytesOfString(S);

        String[] strHolder = new String[1];
        system.fpc_initialize_array_unicodestring(strHolder, 0);
        String[] strRef = strHolder;
        strRef[0] = S;
        SBUtils.releaseString(strRef);
        S = strRef[0];
        Stream.write(Buffer, 0, ((Buffer != null ? Buffer.length : 0) - 0));
        // Exactly 2 bytes of the CRLF constant are written here, whereas writeLineA asks the
        // constant for its length.
        Stream.write(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0, 2);
        byte[][] bufHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(bufHolder, 0);
        byte[][] bufRef = bufHolder;
        bufRef[0] = Buffer;
        SBUtils.releaseArray(bufRef);
        Buffer = bufRef[0];
    }

    /**
     * Writes the line's bytes then CRLF, converting with bytesOfAnsiString; the byte array is
     * released in finally even if a write throws.
     */
    public static final void writeLineA(TElStream Stream, AnsistringClass line) {
        byte[] tmp = new byte[0];
        try {
            tmp = SBUtils.bytesOfAnsiString(line);
            Stream.write(tmp, 0, ((tmp != null ? tmp.length : 0) - 0));
            Stream.write(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0, SBUtils.constLength(SBConstants.CRLFByteArray));
        } finally {
            byte[][] bufHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(bufHolder, 0);
            byte[][] bufRef = bufHolder;
            bufRef[0] = tmp;
            SBUtils.releaseArray(bufRef);
            tmp = bufRef[0];
        }
    }

    /**
     * Writes Line's bytes then CRLF; unlike the other writers it does not release its byte array.
     */
    public static final void writeLine(TElStream Stream, String Line) {
        byte[] Buffer = new byte[0];
        Buffer = SBUtils.bytesOfString(Line);
        Stream.write(Buffer, 0, ((Buffer != null ? Buffer.length : 0) - 0));
        Stream.write(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0, 2);
    }

    /**
     * Sets the bits of value in target[0], a single-element array so the caller sees the change.
     * Both sides are masked with 0xFFFF to avoid sign extension, then cut back to 16 bits. For
     * example, target 0x0001 with value 0x0004 gives 0x0005, and including the same value twice
     * changes nothing.
     */
    public static final void include(short[] target, short value) {
        int small_Scope, small_target;
        small_Scope = value & 0xFFFF;
        small_target = target[0] & 0xFFFF;
        small_target |= small_Scope;
        target[0] = (short) (small_target & 0xFFFF);
    }
}
