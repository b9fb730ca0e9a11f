package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * A protocol version as it is sent: major and minor byte (3.1 is TLS 1.0, 3.3 TLS 1.2, 254.255 DTLS 1.0).
 */
public final class TSSLVersion extends FpcBaseRecordType
{
	public byte Major;
	public byte Minor;

	public final void fpcDeepCopy(FpcBaseRecordType result)
	{
		TSSLVersion res = (TSSLVersion) result;
		res.Major = Major;
		res.Minor = Minor;
	}
}
