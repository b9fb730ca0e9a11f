package ObnoRix.SSLCommon;

import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TSBBaseObject;

/**
 * Handles a certificate type other than X.509 and raw public keys (RFC 6091, RFC 7250), e.g. OpenPGP
 * keys: it gives the data this side sends for its own certificate, the key that goes with it, and
 * validates and reads the peer's. A handler is registered with a TLS component
 * (IElSSLCertificateHandlerContainer) for the type getCertificateType tells. This base handles no
 * key: it sends nothing and accepts nothing.
 */
public class TElSSLCertificateTypeHandler extends TSBBaseObject
{
	/** The index of the key this side uses, -1 for none. */
	protected int FKeyIndex = -1;

	public TElSSLCertificateType getCertificateType()
	{
		return TElSSLCertificateType.ctX509;
	}

	/** Whether the peer's certificate data (Optional: how it is given, e.g. a TElOpenPGPCertDescriptorType ordinal) is accepted. */
	public boolean validateRemoteCert(byte[] Data, int Optional)
	{
		return false;
	}

	/** The key of the peer's certificate data: its public key algorithm and key material (-1 and null for none). */
	public void getRemoteKeyMaterial(byte[] Data, int KeyType, int[] PKType, int[] KeyAlgorithm, TElKeyMaterial[] KeyMaterial)
	{
		KeyAlgorithm[0] = -1;
		KeyMaterial[0] = null;
	}

	/** The key (with its secret part) of this side's certificate; null for none. */
	public TElKeyMaterial getKeyMaterial()
	{
		return null;
	}

	/**
	 * Puts into Data[0] the certificate data this side sends for the suite and key exchange, and
	 * returns the index of the key it chose (-1 for none).
	 */
	public int getDataForRemote(int CipherSuite, TSBKeyExchangeAlgorithm KeyExchange, byte[][] Data, int Optional)
	{
		Data[0] = new byte[0];
		return -1;
	}
}
