/*
 * Lists key exchange kinds by ordinal 0 to 14; fpcValueOf indexes values(), so an ordinal outside
 * that range throws.
 */
package ObnoRix.SSLCommon;

/**
 * The key exchange of a cipher suite.
 */
public enum TSBKeyExchangeAlgorithm
{
	kaNULL,
	kaRSA,
	kaDH,
	kaDHE,
	kaDHanon,
	kaPSK,
	kaDHEPSK,
	kaRSAPSK,
	kaSRP,
	kaECDH_ECDSA,
	kaECDHE_ECDSA,
	kaECDH_RSA,
	kaECDHE_RSA,
	kaECDH_anon,
	kaECDHE_PSK;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSBKeyExchangeAlgorithm fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
