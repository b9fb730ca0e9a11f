/*
 * The native pointer of the PKCS#11 bridge (JNI), which hands the calls on to a PKCS#11 module
 * through JNA: the memory a pointer points to is a Java byte array (its content) with a block of
 * native memory of its own, whose address is the pointer's value, so that the structures that hold
 * the pointer (TElDynStruct) carry a real address. JNI copies the content to the native memory
 * before each call and back after it; getInstance(long) finds the pointer again by its value until
 * it is freed. Native integers are laid out in the platform's byte order and sizes.
 */
package ObnoRix.Base;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;

public class JNI$Pointer
{
	static final ConcurrentHashMap<Long, JNI$Pointer> Live = new ConcurrentHashMap<Long, JNI$Pointer>();
	static final JNI$Pointer NULL = new JNI$Pointer(0, null);

	protected final long FValue;
	protected byte[] FContent;
	// the array a pointer from getInstance(long[]) points to, which the native values are copied
	// back into
	protected long[] FValues;
	// the native memory, kept as long as the pointer; rounded up to whole C longs and zeroed, so
	// that a value shorter than the C long the module reads there (a CK_ULONG from four bytes) reads
	// as its value
	protected final Memory FMemory;

	protected JNI$Pointer(long Value, byte[] Content)
	{
		FValue = Value;
		FContent = Content;
		FMemory = null;
	}

	protected JNI$Pointer(byte[] Content)
	{
		int Size = getPlatformLongIntSize();
		FContent = Content;
		FMemory = new Memory(Math.max(1, (Content.length + Size - 1) / Size) * Size);
		FMemory.clear();
		FValue = Pointer.nativeValue(FMemory);
		Live.put(FValue, this);
	}

	public static JNI$Pointer getNull()
	{
		return NULL;
	}

	/**
	 * A pointer to the array itself: what is written through the pointer shows in the array.
	 */
	public static JNI$Pointer getInstance(byte[] Content)
	{
		return new JNI$Pointer(Content == null ? new byte[0] : Content);
	}

	/**
	 * A pointer to a native array of the values, as C longs (CK_ULONG); what is written through the
	 * pointer shows in the array.
	 */
	public static JNI$Pointer getInstance(long[] Values)
	{
		JNI$Pointer P = allocateNativeArray(Values == null ? 0 : Values.length);
		P.FValues = Values;
		P.toNative();
		return P;
	}

	/**
	 * The pointer with that value, as read from a structure; a value that no live pointer has gives
	 * a pointer to that address with no content.
	 */
	public static JNI$Pointer getInstance(long Value)
	{
		if (Value == 0)
			return NULL;
		JNI$Pointer P = Live.get(Value);
		return P != null ? P : new JNI$Pointer(Value, null);
	}

	/**
	 * A zeroed native array of Count C longs.
	 */
	public static JNI$Pointer allocateNativeArray(int Count)
	{
		return new JNI$Pointer(new byte[Count * getPlatformLongIntSize()]);
	}

	public long[] getNativeArrayAsLongs()
	{
		int Size = getPlatformLongIntSize();
		long[] Result = new long[FContent == null ? 0 : FContent.length / Size];
		ByteBuffer B = ByteBuffer.wrap(FContent == null ? new byte[0] : FContent).order(ByteOrder.nativeOrder());
		for (int I = 0; I < Result.length; I++)
			Result[I] = Size == 8 ? B.getLong() : B.getInt() & 0xffffffffL;
		return Result;
	}

	public static void copy(byte[] Source, int SourceIndex, JNI$Pointer Dest, int DestIndex, int Count)
	{
		System.arraycopy(Source, SourceIndex, Dest.FContent, DestIndex, Count);
	}

	/**
	 * The content as the module is to see it: the values of a long array are laid out anew, then
	 * the content is written to the native memory.
	 */
	final void toNative()
	{
		if (FValues != null)
		{
			ByteBuffer B = ByteBuffer.wrap(FContent).order(ByteOrder.nativeOrder());
			for (int I = 0; I < FValues.length; I++)
				if (getPlatformLongIntSize() == 8)
					B.putLong(FValues[I]);
				else
					B.putInt((int)FValues[I]);
		}
		FMemory.write(0, FContent, 0, FContent.length);
	}

	/**
	 * What the module wrote: the native memory is read back into the content (and the long array).
	 */
	final void fromNative()
	{
		FMemory.read(0, FContent, 0, FContent.length);
		if (FValues != null)
			System.arraycopy(getNativeArrayAsLongs(), 0, FValues, 0, FValues.length);
	}

	public byte[] getContent()
	{
		return FContent;
	}

	public int getSize()
	{
		return FContent == null ? 0 : FContent.length;
	}

	public long getValue()
	{
		return FValue;
	}

	/**
	 * The pointer is no longer found by its value; its native memory goes with the object.
	 */
	public void free()
	{
		if (FValue != 0)
			Live.remove(FValue, this);
	}

	/**
	 * The size of a native pointer.
	 */
	public static int getPlatformSize()
	{
		return Native.POINTER_SIZE;
	}

	/**
	 * The size of a C long (CK_ULONG).
	 */
	public static int getPlatformLongIntSize()
	{
		return NativeLong.SIZE;
	}
}
