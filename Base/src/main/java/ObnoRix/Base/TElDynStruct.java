/*
 * Lays out a structure as a flat little-endian byte image whose field widths follow three
 * settings: alignment, pointer size and long-integer size. A subclass overrides doSerialize and
 * doDeserialize and calls the protected write and read helpers in matching order. Both go through
 * one shared memory stream: serialize clears and rewinds it around doSerialize, and deserialize
 * fills it from a buffer before doDeserialize. When alignment is not 1, every scalar and short
 * array is padded to at least FMaxFieldLength bytes. Nested structures are written as padded
 * arrays after taking on the parent's three settings, and getPointer and the no-argument
 * deserialize move the image to and from a native pointer kept in FPtr.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElDynStruct extends TObject
{
  /**
   * Shared by every helper; its position is the read/write cursor, so the field order in
   * doSerialize must match the order in doDeserialize.
   */
  protected TElMemoryStream FMemStrm;
  /**
   * Minimum slot width in bytes, applied only when FAlignment is not 1.
   */
  protected int FMaxFieldLength;
  protected int FAlignment;
  protected int FPointerSize;
  protected int FLongIntSize;
  /**
   * Cached image length; -1 means not yet computed.
   */
  protected int FSize;
  /**
   * Native copy of the last image handed out by getPointer; FBuf holds the matching bytes.
   */
  protected JNI$Pointer FPtr;
  protected byte[] FBuf;
  
  protected final void freeNativeObjects()
  {
    if(null != FPtr)
    {
      FPtr.free();
      FPtr = null;
    }
  }
  
  /**
   * With FMaxFieldLength 8 and FAlignment 4, a 2-byte short takes an 8-byte slot; with FAlignment
   * 1 the slot is exactly Len. The value bytes come first and the padding follows.
   */
  protected final int getReadLen(int Len)
  {
    int result = 0;
    if(FAlignment != 1)
      result = (int)SBUtils.max((long)FMaxFieldLength, (long)Len);
    else
      result = Len;
    return result;
  }
  
  protected final void writeBuf(byte[] Buf)
  {
    // A null buffer writes nothing.
    FMemStrm.write(Buf , 0 , (null == Buf) ? 0 : Buf.length );
  }
  
  protected final byte[] readBuf(int Len)
  {
    // Reads exactly Len bytes from the current stream position into a fresh array; the number of
    // bytes the stream actually delivers is not checked.
    byte[] result =  new byte[0];
    result = (byte[])
           system.fpc_setlength_dynarr_generic(result , new byte[Len], false , true);
    FMemStrm.read(result , 0 , Len );
    return result;
  }
  
  protected final void readBuf(byte[] Arr, int Len)
  {
    FMemStrm.read(Arr , 0 , Len );
  }
  
  protected final void writeByte(byte b)
  {
		// Masking to 0..255 and casting back keeps the same bit pattern; only buf[0] carries the
		// value, and the other slot bytes stay as allocated.
		short Value = (short)(b & (short)0xff);
    byte[] buf = new byte[0];
    buf = (byte[])
          system.fpc_setlength_dynarr_generic(buf , new byte[getReadLen(1)], false , true);
    buf[0] = (byte)Value;
    writeBuf(buf);
    {
      // releaseArray gets the buffer in a one-slot holder so it can replace the reference; buf is
      // read back from the holder and not used again.
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = buf;
      SBUtils.releaseArray(holder);
      buf = holder[0];
    }
  }
  
  protected final byte readByte()
  {
		short result = 0;
    byte[] buf = new byte[0];
    buf = readBuf(getReadLen(1));
    result = (short)(buf[0] & (short)0xff);
    {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = buf;
      SBUtils.releaseArray(holder);
      buf = holder[0];
    }
    return (byte)result;
  }
  
  protected final void writeShort(short Value)
  {
    byte[] buf = new byte[0];
    // Little-endian order: 0x1234 becomes 34 12, followed by zero padding up to the slot width.
    buf = SBUtils.zeroArray(getReadLen(2));
    buf[1] = (byte)(Value >>> 8 & (short)0xff);
    buf[0] = (byte)((Value & (short)0xff) & (short)0xff);
    writeBuf(buf);
    {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = buf;
      SBUtils.releaseArray(holder);
      buf = holder[0];
    }
  }
  
  protected final short readShort()
  {
    short result = 0;
    byte[] buf = new byte[0];
    buf = readBuf(getReadLen(2));
{
      final byte[] b = buf;
      {
        // The result is cast to short, so the bytes FF FF read back as -1.
        int shifted = ((b[1] & (short)0xff) << 8);
        result = (short)((b[0] & (short)0xff) | shifted);
      }
    };
    {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = buf;
      SBUtils.releaseArray(holder);
      buf = holder[0];
    }
    return result;
  }
  
  protected final void writeInt(int Value)
  {
    byte[] buf = new byte[0];
    buf = SBUtils.zeroArray(getReadLen(4));
    // The low byte goes first: 0x01020304 is written as 04 03 02 01, then zero padding.
    buf[3] = (byte)(((Value >>> 24) & (short)0xff) & (short)0xff);
    buf[2] = (byte)(((Value >>> 16) & (short)0xff) & (short)0xff);
    buf[1] = (byte)(((Value >>> 8) & (short)0xff) & (short)0xff);
    buf[0] = (byte)((Value & (short)0xff) & (short)0xff);
    writeBuf(buf);
    {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = buf;
      SBUtils.releaseArray(holder);
      buf = holder[0];
    }
  }
  
  protected final int readInt()
  {
    int result = 0;
    byte[] buf = new byte[0];
    buf = readBuf(getReadLen(4));
{
      final byte[] b = buf;
      {
        int shifted1 = ((b[1] & (short)0xff) << 8);
        int partial1 = (b[0] & (short)0xff) | shifted1;
        int partial2 = ((b[2] & (short)0xff) << 16) | partial1;
        // Byte 3 shifted by 24 fills the sign bit, so FF FF FF FF reads back as -1.
        result = ((b[3] & (short)0xff) << 24) | partial2;
      }
    };
    {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = buf;
      SBUtils.releaseArray(holder);
      buf = holder[0];
    }
    return result;
  }
  
  public final void writeLongInt(long Value)
  {
    // Only sizes 4 and 8 write anything; with 4 the value is cut to its low 32 bits, and any other
    // size writes no bytes.
    if(FLongIntSize != 8)
    {
      if(FLongIntSize == 4)
        writeInt((int)(Value));
    }
    else
      writeInt64(Value);
  }
  
  public final long readLongInt()
  {
		long result = 0;
    // Mirrors writeLongInt: size 4 sign-extends the int, so FF FF FF FF gives -1L, and any size
    // other than 4 or 8 reads nothing and returns 0.
    if(FLongIntSize != 4)
    {
      if(FLongIntSize == 8)
        result = readInt64();
    }
    else
      result = readInt();
    return result;
  }
  
  protected final void writeInt64(long Value)
  {
    byte[] buf = new byte[0];
    buf = SBUtils.zeroArray(getReadLen(8));
    // Eight bytes, low first; each shift moves the wanted byte into the low 8 bits before masking.
    buf[7] = (byte)(((int)(Value >>> 56) & (short)0xff) & (short)0xff);
    buf[6] = (byte)(((int)(Value >>> 48) & (short)0xff) & (short)0xff);
    buf[5] = (byte)(((int)(Value >>> 40) & (short)0xff) & (short)0xff);
    buf[4] = (byte)(((int)(Value >>> 32) & (short)0xff) & (short)0xff);
    buf[3] = (byte)(((int)(Value >>> 24) & (short)0xff) & (short)0xff);
    buf[2] = (byte)(((int)(Value >>> 16) & (short)0xff) & (short)0xff);
    buf[1] = (byte)(((int)(Value >>> 8) & (short)0xff) & (short)0xff);
    buf[0] = (byte)(((int)Value & (short)0xff) & (short)0xff);
    writeBuf(buf);
    {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = buf;
      SBUtils.releaseArray(holder);
      buf = holder[0];
    }
  }
  
  protected final long readInt64()
  {
    byte[] buf = new byte[0];
    long result = 0;
    int T1 = 0;
    int T2 = 0;
    buf = readBuf(getReadLen(8));
{
      final byte[] b = buf;
      {
        int shifted1 = ((b[1] & (short)0xff) << 8);
        // Additions act as ORs here because each byte lands in its own 8 bits; T1 and T2 may come
        // out negative, which the 0xFFFFFFFFL masks undo.
        int partial1 = (b[0] & (short)0xff) + shifted1;
        int partial2 = ((b[2] & (short)0xff) << 16) + partial1;
        T1 = ((b[3] & (short)0xff) << 24) + partial2;
      }
    };
{
      final byte[] b = buf;
      {
        int shifted2 = ((b[5] & (short)0xff) << 8);
        int partial3 = (b[4] & (short)0xff) + shifted2;
        int partial4 = ((b[6] & (short)0xff) << 16) + partial3;
        T2 = ((b[7] & (short)0xff) << 24) + partial4;
      }
    };
    // T1 holds the low 32 bits, T2 the high 32 bits
    result = (T1 & 0xFFFFFFFFL) + ((T2 & 0xFFFFFFFFL) << 32);
    {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = buf;
      SBUtils.releaseArray(holder);
      buf = holder[0];
    }
    return result;
  }
  
  protected final void writeArray(byte[] Value)
  {
    byte[] buf = new byte[0];
    // Sized as readArray reads: with FAlignment 1 the array as it is; else an array up to
    // FMaxFieldLength is padded to exactly that size, and a longer one gets length % FAlignment
    // extra zero bytes: length 10 with FAlignment 4 gives 12, and a null Value FMaxFieldLength
    // zero bytes. FAlignment 0 with a long array throws ArithmeticException.
    if((FAlignment == 1) || (((null == Value) ? 0 : Value.length) > FMaxFieldLength))
    {
      int remainder = (null == Value) ? 0 : Value.length % FAlignment;
      buf = SBUtils.zeroArray(((null == Value) ? 0 : Value.length + remainder));
    }
    else
      buf = SBUtils.zeroArray(FMaxFieldLength);
    // Value is copied into the front of the zeroed buffer, so the tail stays zero as padding.
    SBUtils.sbMove(Value , 0 , 
    buf , 0 , (null == Value) ? 0 : Value.length );
    writeBuf(buf);
    {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = buf;
      SBUtils.releaseArray(holder);
      buf = holder[0];
    }
  }
  
  protected final byte[] readArray(int Len)
  {
    byte[] result = new byte[0];
    byte[] Tmp = new byte[0];
    int Sz = 0;
    // Picks the same slot size that writeArray chose for a Len-byte array: Len 10, FAlignment 4
    // and FMaxFieldLength 8 give 12 bytes read, of which the first 10 are returned. When Len
    // equals FMaxFieldLength, both methods use the FMaxFieldLength branch.
    if(FAlignment != 1)
    {
      if(FMaxFieldLength < Len)
        Sz = Len + Len % FAlignment;
      else
        Sz = FMaxFieldLength;
    }
    else
      Sz = Len;
    Tmp = readBuf(Sz);
    result = SBStrUtils.sbCopy(Tmp , 0 , (Len));
    {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = Tmp;
      SBUtils.releaseArray(holder);
      Tmp = holder[0];
    }
    return result;
  }
  
  public final void writePtr(JNI$Pointer Value)
  {
    // Stores the pointer's numeric value in 4 or 8 bytes according to FPointerSize; 4 keeps the
    // low 32 bits, and other sizes write nothing.
    if(FPointerSize != 4)
    {
      if(FPointerSize == 8)
        writeInt64(Value.getValue());
    }
    else
      writeInt((int)(Value.getValue()));
  }
  
  public final JNI$Pointer readPtr()
  {
    JNI$Pointer result =  null;
    long Tmp = 0;
    JNI$Pointer P =  null;
    // With an FPointerSize other than 4 or 8, nothing is read and a pointer for value 0 is
    // returned; size 4 sign-extends the int.
    if(FPointerSize != 4)
    {
      if(FPointerSize == 8)
        Tmp = readInt64();
    }
    else
      Tmp = readInt();
    result = JNI$Pointer.getInstance(Tmp);
    return result;
  }
  
  protected final void writeStruct(TElDynStruct Value)
  {
    byte[] buf = new byte[0];
    // The nested structure takes this structure's layout settings so its image uses the same
    // widths; it serializes through its own stream, so this stream's position is untouched.
    Value.setAlignment(getAlignment());
    Value.setPointerSize(getPointerSize());
    Value.setLongIntSize(getLongIntSize());
    buf = Value.serialize();
    writeArray(buf);
    {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = buf;
      SBUtils.releaseArray(holder);
      buf = holder[0];
    }
  }
  
  protected final void readStruct(TElDynStruct Value)
  {
    byte[] buf = new byte[0];
    Value.setAlignment(getAlignment());
    Value.setPointerSize(getPointerSize());
    Value.setLongIntSize(getLongIntSize());
    // The length to read comes from Value.getSize, which serializes Value only if its size is not
    // cached yet; a size cached under earlier settings is reused as it stands.
    buf = readArray(Value.getSize());
    Value.deserialize(buf);
    {
      byte[][] holder = new byte[1][];
      system.fpc_initialize_array_dynarr(holder, 0);
      holder[0] = buf;
      SBUtils.releaseArray(holder);
      buf = holder[0];
    }
  }
  
  public final int getSize()
  {
    // Calls serialize on this object, which clears FMemStrm, so it must not run while this
    // object's doSerialize or doDeserialize is using the stream.
    int result = 0;
    byte[] buf = new byte[0];
    // size is computed once by serializing and then cached
    if(FSize < 0)
    {
      buf = serialize();
      FSize = (null == buf) ? 0 : buf.length;
      {
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        holder[0] = buf;
        SBUtils.releaseArray(holder);
        buf = holder[0];
      }
    }
    result = FSize;
    return result;
  }
  
  /**
   * Hooks for subclasses; the base versions write and read nothing, so a plain TElDynStruct
   * serializes to an empty array.
   */
  protected void doSerialize()
  {
  }
  
  protected void doDeserialize()
  {
  }
  
  public TElDynStruct(int Alignment, int PointerSize, int LongIntSize)
  {
    super();
    FMemStrm = new TElMemoryStream();
    FAlignment = Alignment;
    FPointerSize = PointerSize;
    FLongIntSize = LongIntSize;
    // Starting at -1 makes the first getSize serialize.
    FSize = -1;
    FPtr = null;
  }
  
  public void Destroy()
  {
    {
      // The holder lets freeAndNil replace the reference; the field takes whatever the holder
      // holds afterward.
      Object[] holder = new Object[1];
      holder[0] = FMemStrm;
      SBUtils.freeAndNil(holder);
      FMemStrm = (TElMemoryStream)holder[0];
    }
    freeNativeObjects();
    super.Destroy();
  }
  
  public final byte[] serialize()
  {
    byte[] result = new byte[0];
    result = SBUtils.emptyArray();
    // Clearing first keeps bytes from an earlier serialize or deserialize out of the image;
    // rewinding before readBuf copies the image from its start, and the final rewind leaves the
    // stream at 0.
    FMemStrm.clear();
    doSerialize();
    FMemStrm.setPosition(0);
    result = readBuf((int)FMemStrm.getLength());
    FMemStrm.setPosition(0);
    return result;
  }
  
  public final void deserialize(byte[] Buf)
  {
    // The stream ends up holding exactly Buf and positioned at 0, so doDeserialize reads fields
    // from the first byte.
    FMemStrm.clear();
    writeBuf(Buf);
    FMemStrm.setPosition(0);
    doDeserialize();
  }
  
  public final void deserialize()
  {
    try
    {
      // Reads back the bytes behind FPtr, keeps them in FBuf and parses them; the checked
      // Exception for a missing pointer leaves through rethrow without a throws clause.
      if(FPtr == null)
        throw new Exception("No internal data to deserialize");
      FBuf = SBUtils.jByteArrayToByteArray(FPtr.getContent());
      deserialize(FBuf);
    }
    catch(Throwable e)
    {
      throw rethrow(e);
    }
  }
  
  public final JNI$Pointer getPointer()
  {
    JNI$Pointer result =  null;
    // Any earlier native pointer is freed first, so a pointer returned by a previous call must not
    // be used after this one; the new pointer stays owned by this object and Destroy frees it.
    if(FPtr != null)
      freeNativeObjects();
    FBuf = serialize();
    FPtr = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(FBuf));
    result = FPtr;
    return result;
  }
  
  public int getMaxFieldLength()
  {
		int result = 0;
    result = FMaxFieldLength;
    return result;
  }
  
  public int getAlignment()
  {
		int result = 0;
    result = FAlignment;
    return result;
  }
  
  public void setAlignment(int newValue)
  {
    FAlignment = newValue;
  }
  
  public int getPointerSize()
  {
		int result = 0;
    result = FPointerSize;
    return result;
  }
  
  public void setPointerSize(int newValue)
  {
    FPointerSize = newValue;
  }
  
  public int getLongIntSize()
  {
		int result = 0;
    result = FLongIntSize;
    return result;
  }
  
  public void setLongIntSize(int newValue)
  {
    FLongIntSize = newValue;
  }
  
  public byte[] getBuffer()
  {
    byte[] result = new byte[0];
    // Returns the FBuf array itself, which getPointer or the no-argument deserialize fills; it
    // stays null until one of them runs.
    result = FBuf;
    return result;
  }
  
  public TElDynStruct()
  {
    super();
  }
  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is erased, so the throwable is thrown unchanged and the compiler treats it as
    // unchecked; the RuntimeException return type only lets callers write throw rethrow(e).
    throw (T)thrown;
  }
}
