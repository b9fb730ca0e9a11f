/*
 * Abstract base for Office binary structures that subclasses read and write through loadFromStream
 * and saveToStream. It supplies little-endian readers and writers for 8-, 16-, 32- and 64-bit
 * integers, for version pairs and for strings. Each reader pulls an exact byte count from a
 * TElStream and throws EElOfficeReadError on a short read, and each writer emits the layout its
 * reader expects. Length-prefixed strings carry a 32-bit byte count, the payload, then zero
 * padding to a 4-byte boundary, while pointer-style strings are UTF-16LE text ended by a zero
 * character. The helpers share no state, so subclasses call them in whatever order their format
 * lays the fields out.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;

import java.io.ByteArrayOutputStream;

public abstract class TElOfficeBinaryObject extends TObject 
{

/**
 * Reads exactly len bytes and loops because a single read may return fewer. It reads in chunks of
 * at most 64 KiB into a growing buffer, so memory follows the bytes actually delivered rather than
 * the declared length. A negative length, or a read returning zero or less, throws; len 0 returns
 * an empty array without touching the stream.
 */
private byte[] readBytes(TElStream stream, int len)
{
    if (len < 0)
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
    int chunkSize = Math.min(len, 65536);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = len;
    while (remaining > 0)
    {
      int n = stream.read(chunk, 0, Math.min(remaining, chunkSize));
      if (n <= 0)
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
}

protected final byte readUInt8(TElStream stream)
{
    byte result = 0;
    byte[] buf = null;
    buf = new byte[0];
    buf = new byte[1];
    if (stream.read(buf, 0, 1) == 1)
    {
      // Masking and casting back keep the same bit pattern, so a stored 0xFF comes back as byte
      // -1.
      result = (byte)((short)(buf[0] & 0xFF));
    }
    else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
    return result;
}

protected final short readUInt16(TElStream stream)
{
    short result = 0;
    byte[] buf = null;
    buf = new byte[0];
    buf = new byte[2];
    if (stream.read(buf, 0, 2) == 2)
    {
      // Byte 0 is the low half and byte 1 the high half: bytes 34 12 give 0x1234, and values of
      // 0x8000 and above come back negative in the short.
      result = (short)(((int)(int)(buf[1] & 0xFF) << 8) | (int)(buf[0] & 0xFF));
    }
    else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
    return result;
}

protected final int readInt32(TElStream stream)
{
    int result = 0;
    byte[] buf = null;
    buf = new byte[0];
    buf = new byte[4];
    if (stream.read(buf, 0, 4) == 4)
    {
      // Bytes 01 02 03 04 assemble to 0x04030201; a top byte of 0x80 or more yields a negative
      // int.
      byte[] data = buf;

      // little-endian
      result = ((((int)(int)(data[1] & 0xFF) << 8)
                      | (int)(data[0] & 0xFF))
                    | (int)((int)(data[2] & 0xFF) << 16))
                  | (int)((int)(data[3] & 0xFF) << 24);


    }
    else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
    return result;
}

/**
 * Decodes exactly like readInt32. The result is held in a signed int, so stored values from
 * 0x80000000 upward read as negative and need masking with 0xFFFFFFFFL to get the unsigned value.
 */
protected final int readUInt32(TElStream stream)
{
    int result = 0;
    byte[] buf = null;
    buf = new byte[0];
    buf = new byte[4];
    if (stream.read(buf, 0, 4) == 4)
    {
      byte[] data = buf;

      result = ((((int)(int)(data[1] & 0xFF) << 8)
                      | (int)(data[0] & 0xFF))
                    | (int)((int)(data[2] & 0xFF) << 16))
                  | (int)((int)(data[3] & 0xFF) << 24);


    }
    else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
    return result;
}

protected final long readInt64(TElStream stream)
{
    long result = 0;
    byte[] buf = null;
    buf = new byte[0];
    buf = new byte[8];
    if (stream.read(buf, 0, 8) == 8)
    {
      byte[] data = buf;

      // Each byte is widened to long before shifting, because Java reduces an int shift distance
      // modulo 32 and the shifts by 32 to 56 would wrap.
      result = ((((((((long)(data[1] & 0xFF) << 8)
                      | (long)(data[0] & 0xFF))
                     | ((long)(data[2] & 0xFF) << 16))
                    | ((long)(data[3] & 0xFF) << 24))
                   | ((long)(data[4] & 0xFF) << 32))
                  | ((long)(data[5] & 0xFF) << 40))
                 | ((long)(data[6] & 0xFF) << 48))
                | ((long)(data[7] & 0xFF) << 56);


    }
    else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
    return result;
}

protected final String readUnicodeString(TElStream stream)
{
    String result = "";
    byte[] buf = null;
    int len = 0;

    result = "";
    buf = new byte[0];
    len = 0;
    len = readInt32(stream);
    // The prefix counts bytes of UTF-16LE data, so an odd count cannot hold whole code units and
    // is rejected before any payload is read.
    if ((len & 1) > 0)
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");

    buf = readBytes(stream, len);
    try
    {
      // For a prefix of 6, three characters are decoded and the 2 padding bytes are then skipped,
      // so 4 + 6 + 2 = 12 bytes are consumed.
      result = SBUtils.getStringUTF16LE(buf, 0, len);
    }
    finally
    {
      // The one-element holder lets releaseArray replace the reference, and its result is stored
      // back into buf.
      byte[][] bufRef = new byte[][] { buf };
      SBUtils.releaseArray(bufRef);
      buf = bufRef[0];
    }
    // skip padding to a 4-byte boundary
    if ((len & 2) > 0)
      stream.setPosition(stream.getPosition() + 2);
    return result;
}

/**
 * Builds the string one UTF-16 code unit at a time with no length prefix. The two zero bytes of
 * the terminator are consumed but not added, and running out of data before them throws.
 */
protected final String readUnicodeStringPtr(TElStream stream)
{
    String result = "";
    byte[] buf = null;

    result = "";
    buf = new byte[0];


    // read UTF-16LE characters up to the terminating zero character
    for (;;)
    {
      buf = new byte[2];

      if (stream.read(buf, 0, 2) != 2)
        throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
      if ((buf[0] & 0xFF) == 0 && (buf[1] & 0xFF) == 0)
        break;

      result = result + (char)(((int)(int)(buf[1] & 0xFF) << 8)
          | (int)(buf[0] & 0xFF));
    }
    return result;
}

protected final String readUTF8String(TElStream stream)
{
    String result = "";
    byte[] str = null;
    int len = 0;

    result = "";
    str = new byte[0];
    len = 0;
    len = readInt32(stream);
    // Length 0 yields an empty string and consumes no payload bytes.
    if (len == 0)
      result = "";
    else
    {
      // Padding is derived from the stream position, not from len. With the prefix at position 0
      // and 5 payload bytes, the position is 9, and (9 | 3) + 1 = 12 skips 3 bytes.
      str = readBytes(stream, len);
      try
      {
        result = SBUtils.getStringUTF8(str, 0, len);
      }
      finally
      {
        byte[][] strRef = new byte[][] { str };
        SBUtils.releaseArray(strRef);
        str = strRef[0];
      }
      // skip padding to a 4-byte boundary
      if ((len & 3) > 0)
        stream.setPosition((stream.getPosition() | (long)3) + 1);
    }
    return result;
}

/**
 * Major comes from the first two bytes and Minor from the next two, each little-endian.
 */
protected final TSBOfficeVersion readVersion(TElStream stream)
{
    TSBOfficeVersion result = new TSBOfficeVersion();
    byte[] buf = null;
    buf = new byte[0];
    buf = new byte[4];
    if (stream.read(buf, 0, 4) == 4)
    {
      result.Major = (short)(((int)(int)(buf[1] & 0xFF) << 8) | (int)(buf[0] & 0xFF));
      result.Minor = (short)(((int)(int)(buf[3] & 0xFF) << 8) | (int)(buf[2] & 0xFF));
    }
    else
      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_VALUE_READ_FAILED, "Failed to read value");
    return result;
}

public abstract void loadFromStream(TElStream stream);

public abstract void saveToStream(TElStream stream);

protected final void getBytes8(TElStream stream, byte value)
{
    // The mask and the cast back to byte leave the bits unchanged, so exactly the given byte is
    // written.
    short val = (short)(value & 0xFF);
    byte[] buf = null;
    buf = new byte[0];
    buf = new byte[1];
    buf[0] = (byte)val;
    stream.write(buf, 0, 1);
}

/**
 * Writes the low byte first: 0x1234 becomes 34 12.
 */
protected final void getBytes16(TElStream stream, short value)
{
    int val = value & 0xFFFF;
    byte[] buf = null;
    buf = new byte[0];
    buf = new byte[2];
    buf[0] = (byte)(val & 0xFF);
    buf[1] = (byte)((val >>> 8) & 0xFF);
    stream.write(buf, 0, 2);
}

/**
 * Emits the four bytes from low to high, the layout readInt32 and readUInt32 decode.
 */
protected final void writeInt32(TElStream stream, int value)
{
    byte[] buf = null;
    buf = new byte[0];
    buf = new byte[4];
    buf[0] = (byte)(value & 0xFF);
    buf[1] = (byte)((value >>> 8) & 0xFF);
    buf[2] = (byte)((value >>> 16) & 0xFF);
    buf[3] = (byte)((value >>> 24) & 0xFF);
    stream.write(buf, 0, 4);
}

/**
 * Produces the same four little-endian bytes as writeInt32.
 */
protected final void getBytes32(TElStream stream, int value)
{
    byte[] buf = null;
    buf = new byte[0];
    buf = new byte[4];
    buf[0] = (byte)(value & 0xFF);
    buf[1] = (byte)((value >>> 8) & 0xFF);
    buf[2] = (byte)((value >>> 16) & 0xFF);
    buf[3] = (byte)((value >>> 24) & 0xFF);
    stream.write(buf, 0, 4);
}

/**
 * Writes the eight bytes from low to high, matching readInt64.
 */
protected final void writeInt64(TElStream stream, long value)
{
    byte[] buf = null;
    buf = new byte[0];
    buf = new byte[8];
    buf[0] = (byte)(value & 0xFF);
    buf[1] = (byte)((value >>> 8) & 0xFF);
    buf[2] = (byte)((value >>> 16) & 0xFF);
    buf[3] = (byte)((value >>> 24) & 0xFF);
    buf[4] = (byte)((value >>> 32) & 0xFF);
    buf[5] = (byte)((value >>> 40) & 0xFF);
    buf[6] = (byte)((value >>> 48) & 0xFF);
    buf[7] = (byte)((value >>> 56) & 0xFF);
    stream.write(buf, 0, 8);
}

protected final void writeUnicodeString(TElStream stream, String value)
{
    byte[] buf = null;
    int len = 0;

    buf = new byte[0];
    len = 0;
    // The prefix counts bytes at two per UTF-16 char: "abc" gives 6, and 2 zero bytes of padding
    // follow the payload. A null value gives a prefix of 0.
    len = ((value == null ? 0 : value.length()) << 1);
    writeInt32(stream, len);
    buf = SBUtils.getBytesUTF16LEStr(value);
    try
    {

      stream.write(buf, 0, len);
    }
    finally
    {
      byte[][] bufRef = new byte[][] { buf };
      SBUtils.releaseArray(bufRef);
      buf = bufRef[0];
    }
    // pad to a 4-byte boundary
    if ((len & 2) > 0)
      getBytes16(stream, (short)(0));
}

protected final void writeUnicodeStringPtr(TElStream stream, String value)
{
    byte[] buf = new byte[0];

    buf = SBUtils.getBytesUTF16LEStr(value);

    try
    {
      // No length is written; readUnicodeStringPtr stops at the first zero character, so text
      // after an embedded U+0000 is not read back.
      stream.write(buf, 0, (buf != null ? buf.length : 0));
    }
    finally
    {
      byte[][] bufRef = new byte[][] { buf };
      SBUtils.releaseArray(bufRef);
      buf = bufRef[0];
    }
    // terminating zero character
    getBytes16(stream, (short)(0));
}

protected final void writeUTF8String(TElStream stream, String value)
{
    byte[] buf = null;
    int pad = 0;

    buf = new byte[0];
    pad = 0;
    // Null or empty input writes only a zero prefix, which matches readUTF8String's len == 0 case
    // that reads no payload and no padding.
    if (SBStrUtils.stringIsEmpty(value))
      writeInt32(stream, 0);
    else
    {
      try
      {
        buf = SBUtils.getBytesUTF8Str(value);
        writeInt32(stream, (buf != null ? buf.length : 0));
        stream.write(buf, 0, (buf != null ? buf.length : 0));
        if (((buf != null ? buf.length : 0) & 3) > 0)
        {
          // pad brings the total to a multiple of 4: a 5-byte payload gives pad 3.
          pad = 4 - ((buf != null ? buf.length : 0) & 3);
          // buf is reused for the zero padding once its payload has been written. A payload under
          // 4 bytes gets a fresh 4-byte array so indexes 0 to 3 exist.
          if ((buf != null ? buf.length : 0) < 4)
            buf = new byte[4];

          buf[0] = (byte)(0);

          buf[1] = (byte)(0);

          buf[2] = (byte)(0);

          buf[3] = (byte)(0);

          stream.write(buf, 0, pad);
        }
      }
      finally
      {
        byte[][] bufRef = new byte[][] { buf };
        SBUtils.releaseArray(bufRef);
        buf = bufRef[0];
      }
    }
}

/**
 * Writes Major then Minor, each low byte first, the layout readVersion expects.
 */
protected final void writeVersion(TElStream stream, TSBOfficeVersion value)
{
    byte[] buf = new byte[0];
    buf = new byte[4];
    buf[0] = (byte)(value.Major & 0xFFFF & 0xFF);
    buf[1] = (byte)(((value.Major & 0xFFFF) >>> 8) & 0xFF);
    buf[2] = (byte)(value.Minor & 0xFFFF & 0xFF);
    buf[3] = (byte)(((value.Minor & 0xFFFF) >>> 8) & 0xFF);
    stream.write(buf, 0, 4);
}
} // end TElOfficeBinaryObject
