/*
 * Stand-in for the native pointer of the PKCS#11 bridge (JNI), whose native library can't be had:
 * the memory a pointer points to is a Java byte array (its content), and its value is a number
 * this stand-in hands out, by which getInstance(long) finds the pointer again until it is freed.
 * Native integers are laid out in the platform's byte order and sizes.
 */
package ObnoRix.Base;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class JNI$Pointer
{
	static final AtomicLong NextValue = new AtomicLong(0x10000);
	static final ConcurrentHashMap<Long, JNI$Pointer> Live = new ConcurrentHashMap<Long, JNI$Pointer>();
	static final JNI$Pointer NULL = new JNI$Pointer(0, null);

	protected final long FValue;
	protected byte[] FContent;

	protected JNI$Pointer(long Value, byte[] Content)
	{
		FValue = Value;
		FContent = Content;
	}

	static JNI$Pointer register(byte[] Content)
	{
		JNI$Pointer P = new JNI$Pointer(NextValue.getAndAdd(16), Content);
		Live.put(P.FValue, P);
		return P;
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
		return register(Content == null ? new byte[0] : Content);
	}

	/**
	 * A pointer to a native array of the values, as C longs (CK_ULONG).
	 */
	public static JNI$Pointer getInstance(long[] Values)
	{
		JNI$Pointer P = allocateNativeArray(Values == null ? 0 : Values.length);
		ByteBuffer B = ByteBuffer.wrap(P.FContent).order(ByteOrder.nativeOrder());
		for (int I = 0; I < P.FContent.length / getPlatformLongIntSize(); I++)
			if (getPlatformLongIntSize() == 8)
				B.putLong(Values[I]);
			else
				B.putInt((int)Values[I]);
		return P;
	}

	/**
	 * The pointer with that value, as read from a structure; a value this stand-in didn't hand
	 * out gives a pointer to nothing.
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
		return register(new byte[Count * getPlatformLongIntSize()]);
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

	public void free()
	{
		if (FValue != 0)
			Live.remove(FValue);
	}

	/**
	 * The size of a native pointer: 8 on a 64-bit JVM, else 4.
	 */
	public static int getPlatformSize()
	{
		return "64".equals(System.getProperty("sun.arch.data.model")) || System.getProperty("os.arch", "").contains("64") ? 8 : 4;
	}

	/**
	 * The size of a C long (CK_ULONG): as a pointer, except on Windows, where it is 4.
	 */
	public static int getPlatformLongIntSize()
	{
		return System.getProperty("os.name", "").startsWith("Windows") ? 4 : getPlatformSize();
	}
}
