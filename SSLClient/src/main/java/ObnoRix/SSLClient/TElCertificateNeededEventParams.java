package ObnoRix.SSLClient;

import ObnoRix.Base.TSBBaseObject;

/**
 * What a TSBCertificateNeededEvent handler fills in: the client certificate and its private key
 * (their encodings in the buffers, the bytes used in the sizes; sizes of 0 mean no certificate).
 */
public class TElCertificateNeededEventParams extends TSBBaseObject
{
	public byte[] CertificateBuffer = new byte[0];
	public int CertificateSize;
	public byte[] PrivateKeyBuffer = new byte[0];
	public int PrivateKeySize;
}
