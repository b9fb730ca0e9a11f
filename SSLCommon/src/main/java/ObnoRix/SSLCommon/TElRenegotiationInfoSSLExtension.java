package ObnoRix.SSLCommon;

import ObnoRix.Base.SBUtils;

/**
 * The renegotiation_info extension (type 65281, RFC 5746): the verify data of the previous handshake
 * (empty on the first one) after a 1-byte length. With UseSignalingCipherSuite the client signals
 * support on its first handshake by the cipher suite TLS_EMPTY_RENEGOTIATION_INFO_SCSV instead.
 */
public class TElRenegotiationInfoSSLExtension extends TElCustomSSLExtension
{
	protected byte[] FInfo = new byte[0];
	protected boolean FUseSignalingCipherSuite;

	public TElRenegotiationInfoSSLExtension()
	{
		super(65281);
	}

	public byte[] getInfo()
	{
		return FInfo;
	}

	public void setInfo(byte[] Value)
	{
		FInfo = SBUtils.cloneArray(Value);
	}

	public boolean getUseSignalingCipherSuite()
	{
		return FUseSignalingCipherSuite;
	}

	@Override
	public byte[] getExtensionData()
	{
		int n = Math.min(FInfo.length, 255);
		byte[] res = new byte[n + 1];
		res[0] = (byte) n;
		System.arraycopy(FInfo, 0, res, 1, n);
		return res;
	}

	/** Data whose length byte doesn't match is kept whole, so it matches no verify data. */
	@Override
	public void setExtensionData(byte[] Value)
	{
		if (Value != null && Value.length > 0 && Value.length == (Value[0] & 0xFF) + 1)
			FInfo = SBUtils.cloneArray(Value, 1, Value.length - 1);
		else
			FInfo = SBUtils.cloneArray(Value);
	}
}
