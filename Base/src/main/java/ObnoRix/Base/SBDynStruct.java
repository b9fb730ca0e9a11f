package ObnoRix.Base;

/**
 * Native pointers for TElDynStruct and the PKCS#11 classes: the null pointer, a pointer to a
 * byte array, and freeing one.
 */
public final class SBDynStruct
{
	public static JNI$Pointer nullPtr()
	{
		return JNI$Pointer.getNull();
	}

	public static JNI$Pointer getArrayPtr(byte[] Arr)
	{
		return JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Arr));
	}

	/**
	 * Frees the pointer in P[0] and clears P[0].
	 */
	public static void freePointer(JNI$Pointer[] P)
	{
		if (P[0] != null)
			P[0].free();
		P[0] = null;
	}
}
