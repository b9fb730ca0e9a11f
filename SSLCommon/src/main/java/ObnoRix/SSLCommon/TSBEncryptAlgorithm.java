package ObnoRix.SSLCommon;

/**
 * The bulk cipher of a cipher suite. Ordinals 11 to 15 are the AEAD ciphers.
 */
public enum TSBEncryptAlgorithm
{
	eaNULL,
	eaRC4,
	eaRC2,
	eaDES,
	ea3DES,
	eaIDEA,
	eaAES128,
	eaAES256,
	eaCamellia128,
	eaCamellia256,
	eaSeed,
	eaAES128GCM,
	eaAES256GCM,
	eaCamellia128GCM,
	eaCamellia256GCM,
	eaChaCha20Poly1305;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBEncryptAlgorithm fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
