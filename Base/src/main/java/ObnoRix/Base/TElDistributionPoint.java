package ObnoRix.Base;

/**
 * One CRL distribution point (RFC 5280, 4.2.1.13): the full name of the point, the reasons it
 * covers (the set of CRLReason values, bit n for reason n) and the CRL issuer. Included tells which of
 * them are present: 1 name, 2 reasons, 4 CRL issuer.
 */
public class TElDistributionPoint extends TSBBaseObject
{
	protected TElGeneralNames FName = new TElGeneralNames();
	protected TElGeneralNames FCRLIssuer = new TElGeneralNames();
	protected int FReasonFlags;
	protected short FIncluded;

	public TElDistributionPoint()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		FName.Free();
		FCRLIssuer.Free();
		super.Destroy();
	}

	public TElGeneralNames getName()
	{
		return FName;
	}

	public TElGeneralNames getCRLIssuer()
	{
		return FCRLIssuer;
	}

	public short getIncluded()
	{
		return FIncluded;
	}

	public void setIncluded(short Value)
	{
		FIncluded = Value;
	}

	void loadFromTag(TElASN1ConstrainedTag Seq)
	{
		FIncluded = 0;
		for (int i = 0; i < Seq.getCount(); i++)
		{
			TElASN1CustomTag f = Seq.getField(i);
			int id = f.getTagId() & 0xFF;
			if (id == 0xA0 && ((TElASN1ConstrainedTag) f).getCount() > 0)
			{
				TElASN1CustomTag n = ((TElASN1ConstrainedTag) f).getField(0);
				if (n.checkType((byte) 0xA0, true))
					FName.loadFromTag((TElASN1ConstrainedTag) n);
				FIncluded |= 1;
			}
			else if (id == 0x81)
			{
				FReasonFlags = SBX509Ext.readBits(f);
				FIncluded |= 2;
			}
			else if (id == 0xA2)
			{
				FCRLIssuer.loadFromTag((TElASN1ConstrainedTag) f);
				FIncluded |= 4;
			}
		}
	}

	byte[] encode()
	{
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		if ((FIncluded & 1) != 0 || FName.getCount() > 0)
			items.add(SBASN1.writePrimitive((byte) 0xA0, SBASN1.writePrimitive((byte) 0xA0, FName.encodeContent())));
		if ((FIncluded & 2) != 0)
			items.add(SBASN1.writePrimitive((byte) 0x81, SBX509Ext.writeBits(FReasonFlags)));
		if ((FIncluded & 4) != 0 || FCRLIssuer.getCount() > 0)
			items.add(SBASN1.writePrimitive((byte) 0xA2, FCRLIssuer.encodeContent()));
		return SBASN1.writeArraySequence(items.toArray(new byte[0][]));
	}
}
