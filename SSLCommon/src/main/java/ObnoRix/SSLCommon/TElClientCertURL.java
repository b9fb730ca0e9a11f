package ObnoRix.SSLCommon;

import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TSBBaseObject;

/**
 * One URLAndHash entry of a CertificateURL message (RFC 6066 section 5): the URL of a client
 * certificate (or chain), the SHA-1 hash of what it points to (empty when none is sent), and the
 * private key of that certificate, which signs the CertificateVerify.
 */
public class TElClientCertURL extends TSBBaseObject
{
	protected String FURL = "";
	protected byte[] FHash = new byte[0];
	protected TElPublicKeyMaterial FPrivateKey;

	public String getURL()
	{
		return FURL;
	}

	public byte[] getHash()
	{
		return FHash;
	}

	public TElPublicKeyMaterial getPrivateKey()
	{
		return FPrivateKey;
	}
}
