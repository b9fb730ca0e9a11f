package ObnoRix.SSLCommon;

import java.util.TreeSet;

/**
 * The ec_point_formats extension (type 11, RFC 4492 section 5.1.2): the point formats a side can
 * parse (0 uncompressed, 1 ansiX962_compressed_prime, 2 ansiX962_compressed_char2), sent as a 1-byte
 * length and one byte a format.
 */
public class TElECPointsSSLExtension extends TElCustomSSLExtension
{
	protected TreeSet<Integer> FPointTypes = new TreeSet<Integer>();

	public TElECPointsSSLExtension()
	{
		super(11);
	}

	public void setPointType(byte PointType, boolean Enabled)
	{
		if (Enabled)
			FPointTypes.add(PointType & 0xFF);
		else
			FPointTypes.remove(PointType & 0xFF);
	}

	public boolean getPointType(byte PointType)
	{
		return FPointTypes.contains(PointType & 0xFF);
	}

	@Override
	public byte[] getExtensionData()
	{
		byte[] res = new byte[1 + FPointTypes.size()];
		res[0] = (byte) FPointTypes.size();
		int p = 1;
		for (int t : FPointTypes)
			res[p++] = (byte) t;
		return res;
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		FPointTypes.clear();
		if (Value == null || Value.length == 0)
			return;
		for (int p = 1; p < Math.min(Value.length, (Value[0] & 0xFF) + 1); p++)
			FPointTypes.add(Value[p] & 0xFF);
	}
}
