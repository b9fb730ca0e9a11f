package ObnoRix.SSLCommon;

/**
 * The max_fragment_length extension (type 1, RFC 6066 section 4): one byte, 1 to 4 for 2^9 to 2^12
 * bytes; the server echoes the client's value.
 */
public class TElMaxFragmentLengthSSLExtension extends TElCustomSSLExtension
{
	protected TSBMaxFragmentLength FMaxLength = TSBMaxFragmentLength.mfl2048;

	public TElMaxFragmentLengthSSLExtension()
	{
		super(1);
	}

	public TSBMaxFragmentLength getMaxLength()
	{
		return FMaxLength;
	}

	@Override
	public byte[] getExtensionData()
	{
		return new byte[] { (byte) (FMaxLength.fpcOrdinal() + 1) };
	}

	/** A value outside 1..4 is kept as 2^11, the size without the extension. */
	@Override
	public void setExtensionData(byte[] Value)
	{
		int v = Value != null && Value.length == 1 ? Value[0] & 0xFF : 0;
		FMaxLength = v >= 1 && v <= 4 ? TSBMaxFragmentLength.fpcValueOf(v - 1) : TSBMaxFragmentLength.mfl2048;
	}
}
