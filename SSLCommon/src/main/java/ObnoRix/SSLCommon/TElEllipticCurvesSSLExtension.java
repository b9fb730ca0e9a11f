package ObnoRix.SSLCommon;

import java.util.TreeSet;

/**
 * The elliptic_curves extension (type 10, RFC 4492 section 5.1.1, now supported_groups): the named
 * curves (by their TLS ids, e.g. 23 for secp256r1) the client supports, sent as a 2-byte length and
 * 2-byte ids in ascending order.
 */
public class TElEllipticCurvesSSLExtension extends TElCustomSSLExtension
{
	protected TreeSet<Integer> FCurves = new TreeSet<Integer>();

	public TElEllipticCurvesSSLExtension()
	{
		super(10);
	}

	public void setCurves(int Curve, boolean Enabled)
	{
		if (Enabled)
			FCurves.add(Curve);
		else
			FCurves.remove(Curve);
	}

	public boolean isCurveEnabled(int Curve)
	{
		return FCurves.contains(Curve);
	}

	@Override
	public byte[] getExtensionData()
	{
		byte[] res = new byte[2 + 2 * FCurves.size()];
		writeWord(res, 0, 2 * FCurves.size());
		int p = 2;
		for (int c : FCurves)
		{
			writeWord(res, p, c);
			p += 2;
		}
		return res;
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		FCurves.clear();
		int len = readWord(Value, 0);
		for (int p = 2; len >= 0 && p + 2 <= Math.min(Value.length, len + 2); p += 2)
			FCurves.add(readWord(Value, p));
	}
}
