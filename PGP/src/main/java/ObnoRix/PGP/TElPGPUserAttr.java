package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

/**
 * A user attribute of a key (RFC 4880, 5.12), such as a photo, with its certification signatures.
 */
public class TElPGPUserAttr extends TElPGPCustomUser
{
	protected TElPGPUserAttrEntity FPacket = new TElPGPUserAttrEntity();

	/** Two user attributes are equal when they hold equal subpackets in the same order. */
	@Override
	protected boolean compare(TElPGPCustomUser Source)
	{
		int I;
		if (!(Source instanceof TElPGPUserAttr))
			return false;
		TElPGPUserAttrEntity Other = ((TElPGPUserAttr) Source).FPacket;
		if (Other.FSubpackets.getCount() != FPacket.FSubpackets.getCount())
			return false;
		for (I = 0; I <= FPacket.FSubpackets.getCount() - 1; I++)
			if (!((TElPGPUserAttrSubpacket) FPacket.FSubpackets.getItem(I)).compare((TElPGPUserAttrSubpacket) Other.FSubpackets.getItem(I)))
				return false;
		return true;
	}

	@Override
	public void Destroy()
	{
		Object[] Ref = new Object[] { FPacket };
		SBUtils.freeAndNil(Ref);
		FPacket = (TElPGPUserAttrEntity) Ref[0];
		super.Destroy();
	}

	@Override
	public void assign(TElPGPCustomUser Source)
	{
		super.assign(Source);
		if (!(Source instanceof TElPGPUserAttr))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FPacket.assign(((TElPGPUserAttr) Source).FPacket);
	}

	@Override
	public void assignTo(TElPGPCustomUser Dest)
	{
		if (!(Dest instanceof TElPGPUserAttr))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		((TElPGPUserAttr) Dest).assign(this);
	}
}
