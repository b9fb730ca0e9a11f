/*
 * Holds the distribution points of the extension in a list it owns. getValue encodes each point,
 * in order, into one SEQUENCE. setValue frees the old points, then loads a new
 * TElDistributionPoint from each SEQUENCE field of the value.
 */
package ObnoRix.Base;

/**
 * The CRL distribution points extension (RFC 5280, 4.2.1.13).
 */
public class TElCRLDistributionPointsExtension extends TElCustomExtension
{
	protected final java.util.ArrayList<TElDistributionPoint> FPoints = new java.util.ArrayList<TElDistributionPoint>();

	public TElCRLDistributionPointsExtension()
	{
		super();
		FOID = SBStrUtils.strToOID("2.5.29.31");
	}

	@Override
	public void Destroy()
	{
		clearPoints();
		super.Destroy();
	}

	public int getCount()
	{
		return FPoints.size();
	}

	public TElDistributionPoint getDistributionPoint(int Index)
	{
		return FPoints.get(Index);
	}

	public int addDistributionPoint()
	{
		FPoints.add(new TElDistributionPoint());
		return FPoints.size() - 1;
	}

	protected void clearPoints()
	{
		// Each point is freed before the list is emptied, so a reference taken from
		// getDistributionPoint becomes invalid after setValue or Destroy.
		for (TElDistributionPoint p : FPoints)
			p.Free();
		FPoints.clear();
	}

	@Override
	public byte[] getValue()
	{
		// With no points the value is an empty SEQUENCE (30 00).
		byte[][] items = new byte[FPoints.size()][];
		for (int i = 0; i < items.length; i++)
			items[i] = FPoints.get(i).encode();
		return SBASN1.writeArraySequence(items);
	}

	@Override
	public void setValue(byte[] Value)
	{
		clearPoints();
		TElASN1CustomTag t = SBX509Ext.parseValue(Value);
		if (t == null || !t.checkType((byte) 0x30, true))
		{
			raiseInvalidExtensionError();
			return;
		}
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) t;
		// Fields that are not constructed SEQUENCEs are skipped, so getCount can be smaller than
		// the number of fields.
		for (int i = 0; i < seq.getCount(); i++)
			if (seq.getField(i).checkType((byte) 0x30, true))
				getDistributionPoint(addDistributionPoint()).loadFromTag((TElASN1ConstrainedTag) seq.getField(i));
	}
}
