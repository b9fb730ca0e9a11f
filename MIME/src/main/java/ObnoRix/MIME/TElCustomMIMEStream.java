/*
 * Provides a stream base type whose own positioning, reading and writing are stubs: position and
 * seek give 0, read and writeEx take or give 0 bytes, and capacity and length report getSize. Two
 * buffered copy routines move data between this stream and another TElStream in chunks of at most
 * 32768 bytes. Both count progress by the change in the receiving stream's position. Seeking by
 * TSBSeekOrigin translates to the TSeekOrigin overload, and write forwards to writeEx. A static
 * create builds instances through a procedure-variable wrapper.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElCustomMIMEStream extends TElStream {

  /**
   * Capacity reports the current size, and setCapacity ignores its argument.
   */
  public long getCapacity() {
    long result = 0L;
    result = this.getSize();
    return result;
  }

  public void setCapacity(long NewCapacity) {}

  public long getLength() {
    long result = 0L;
    result = this.getSize();
    return result;
  }

  public void setLength(long NewSize) {
    super.setLength(NewSize);
  }

  /**
   * Position is always 0 here and setPosition does nothing, which matters to the copy loops
   * because they measure bytes written by position change.
   */
  public long getPosition() {
    long result = 0L;
    result = 0L;
    return result;
  }

  public void setPosition(long Pos) {}

  /**
   * Reads one byte into Value[0] and returns the count from the three-argument read, leaving Value
   * untouched when that count is 0 or less.
   */
  public final int read(byte[] Value) {
    byte[] Buffer = new byte[1];
    int result = 0;
    result = this.read(Buffer, 0, 1);
    if (result > 0) {
      byte readByte = Buffer[0];
      byte maskedByte = (byte) (readByte & 255);
      Value[0] = (byte) (maskedByte & 255);
    }

    return result;
  }

  /**
   * Returns the number of bytes taken, 0 in this class; write calls it and drops the count.
   */
  public int writeEx(byte[] Buffer, int Offset, int Count) {
    int result = 0;
    result = 0;
    return result;
  }

  public long seek(long Offset, TSeekOrigin Origin) {
    long result = 0L;
    result = 0L;
    return result;
  }

  public int read(byte[] Buffer, int Offset, int Count) {
    int result = 0;
    result = 0;
    return result;
  }

  public void write(byte[] Buffer, int Offset, int Count) {
    this.writeEx(Buffer, Offset, Count);
  }

  public long seek(long Offset, TSBSeekOrigin Origin) {
    long result = 0L;
    TSeekOrigin LOrigin = TSeekOrigin.soBeginning;
    // Ordinal 1 maps to soCurrent, 2 to soEnd, anything else to soBeginning
    int originOrdinal = Origin.fpcOrdinal();
    if (originOrdinal >= 1) {
      if (originOrdinal == 1) {
        LOrigin = TSeekOrigin.soCurrent;
      } else {
        if (originOrdinal - 1 == 1) {
          LOrigin = TSeekOrigin.soEnd;
        } else {
          LOrigin = TSeekOrigin.soBeginning;
        }
      }
    } else {
      LOrigin = TSeekOrigin.soBeginning;
    }

    // Hands off to the TSeekOrigin overload, which returns 0 in this class.
    result = this.seek(Offset, LOrigin);
    return result;
  }

  public void flush() {}

  /**
   * Copies up to Count bytes from SrcStream into this stream and returns how many were written.
   * Count 0 means the whole source from its start, so the source is rewound and the limit becomes
   * Long.MAX_VALUE; a negative Count copies nothing and returns 0.
   */
  public long copyFrom(TElStream SrcStream, long Count) {
    byte[] Buffer = new byte[0];
    long result = 0L;
    long iRead = 0L;
    long iWritten = 0L;
    long iTotalWritten = 0L;
    long iStreamCopyBufferSize = 0;
    long fSize = 0L;
    long fPosition = 0L;
    if (Count >= 0L) {
      if (Count == 0L) {
        Count = 9223372036854775807L;
        SrcStream.setPosition(0L);
      }

      result = 0L;
      fSize = SrcStream.getLength();
      fPosition = SrcStream.getPosition();
      // The buffer covers the bytes left in the source, up to 32768. With length 100 and position
      // 40 it holds 60 bytes. An unknown or used-up length falls back to 32768.
      if (fSize <= 0L) {
        iStreamCopyBufferSize = 32768;
      } else {
        iStreamCopyBufferSize = fSize - fPosition;
        if (iStreamCopyBufferSize <= 0L || iStreamCopyBufferSize > 32768) {
          iStreamCopyBufferSize = 32768;
        }
      }

      Buffer =
          (byte[])
              system.fpc_setlength_dynarr_generic(
                  Buffer,
                  new byte[(int) iStreamCopyBufferSize],
                  false,
                  true);

      // Each pass reads at most one buffer or the remaining quota: with Count 50000 and a
      // 32768-byte buffer, the first read asks for 32768 and the second for 17232. A read of 0 or
      // less ends the copy.
      while (Count > result) {
        iRead = Count - result;
        if (iStreamCopyBufferSize < iRead) {
          iRead = iStreamCopyBufferSize;
        }

        iRead = SrcStream.read(Buffer, 0, (int) iRead);
        if (iRead <= 0L) {
          break;
        }

        iTotalWritten = 0L;
        iWritten = 0L;

        // Bytes written are measured as the change in this stream's position, so the rest of the
        // chunk is retried until all of it is taken. A write that leaves the position unchanged
        // stops this inner loop and then the outer one.
        while (iRead > iTotalWritten) {
          iWritten = this.getPosition();
          this.write(Buffer, (int) iTotalWritten, (int) (iRead - iTotalWritten));
          iWritten = this.getPosition() - iWritten;
          if (iWritten <= 0L) {
            break;
          }

          iTotalWritten += iWritten;
          result += iWritten;
        }

        if (iWritten == 0L) {
          break;
        }
      }

      // Hands the buffer to releaseArray through a holder so the local takes back whatever
      // reference it leaves.
      byte[][] bufferHolder = new byte[][] {Buffer};
      SBUtils.releaseArray(bufferHolder);
      Buffer = bufferHolder[0];
    } else {
      result = 0L;
    }

    return result;
  }

  /**
   * Works like copyFrom in the other direction: it reads from this stream and writes to
   * DestStream, sizing the buffer from this stream's size and position and counting progress by
   * DestStream's position change. Count 0 rewinds this stream and copies to its end.
   */
  public long _CopyTo(TElStream DestStream, long Count) {
    byte[] Buffer = new byte[0];
    long result = 0L;
    long iRead = 0L;
    long iWritten = 0L;
    long iTotalWritten = 0L;
    long iStreamCopyBufferSize = 0;
    long fSize = 0L;
    long fPosition = 0L;
    if (Count >= 0L) {
      if (Count == 0L) {
        Count = 9223372036854775807L;
        this.setPosition(0L);
      }

      result = 0L;
      fSize = this.getSize();
      fPosition = this.getPosition();
      if (fSize <= 0L) {
        iStreamCopyBufferSize = 32768;
      } else {
        iStreamCopyBufferSize = fSize - fPosition;
        if (iStreamCopyBufferSize <= 0L || iStreamCopyBufferSize > 32768) {
          iStreamCopyBufferSize = 32768;
        }
      }

      Buffer =
          (byte[])
              system.fpc_setlength_dynarr_generic(
                  Buffer,
                  new byte[(int) iStreamCopyBufferSize],
                  false,
                  true);

      while (Count > result) {
        iRead = Count - result;
        if (iStreamCopyBufferSize < iRead) {
          iRead = iStreamCopyBufferSize;
        }

        iRead = this.read(Buffer, 0, (int) iRead);
        if (iRead <= 0L) {
          break;
        }

        iTotalWritten = 0L;
        iWritten = 0L;

        while (iRead > iTotalWritten) {
          iWritten = DestStream.getPosition();
          DestStream.write(Buffer, (int) iTotalWritten, (int) (iRead - iTotalWritten));
          iWritten = DestStream.getPosition() - iWritten;
          if (iWritten <= 0L) {
            break;
          }

          iTotalWritten += iWritten;
          result += iWritten;
        }

        if (iWritten == 0L) {
          break;
        }
      }

      byte[][] bufferHolder = new byte[][] {Buffer};
      SBUtils.releaseArray(bufferHolder);
      Buffer = bufferHolder[0];
    } else {
      result = 0L;
    }

    return result;
  }

  /**
   * squeeze and reserve have empty bodies here.
   */
  public void squeeze() {}

  public void reserve(int Count) {}

  /**
   * Ignores Self and always builds a plain TElCustomMIMEStream.
   */
  public static TElCustomMIMEStream create__fpcvirtualclassmethod__(Class<? extends TElCustomMIMEStream> Self) {
    TElCustomMIMEStream result = null;
    result = new TElCustomMIMEStream();
    return result;
  }
  /**
   * Wraps Self and the factory method's name and parameter types in a CreateProcVar, deep-copies
   * it into pv, and returns the object its invoke produces.
   */
  public static TElCustomMIMEStream create(Class<? extends TElCustomMIMEStream> Self) {
    CreateProcVar pv = new CreateProcVar();
    TElCustomMIMEStream result = null;
    ((CreateProcVar) (new CreateProcVar(Self, "create__fpcvirtualclassmethod__",
        (new Class[] {Class.class})))).fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }

  private static final class CreateProcVar extends FpcBaseProcVarType {
    public CreateProcVar(Object inst, String methodName, Class<?>[] argTypes) {
      super(inst, methodName, argTypes);
    }

    public CreateProcVar(TMethod meth) {
      super(meth);
    }

    public CreateProcVar() {
      super();
    }

    /**
     * Calls through the wrapped method with an empty argument array and casts the result to
     * TElCustomMIMEStream.
     */
    public final TElCustomMIMEStream invoke() {
      TElCustomMIMEStream result = null;
      Object[] args = new Object[0];
      result = (TElCustomMIMEStream) super.invokeObjectFunc(args);
      return result;
    }
  }
}
