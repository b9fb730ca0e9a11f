/*
 * Keeps the access descriptions of an authority information access extension in a list it owns and
 * frees. getValue encodes each entry as SEQUENCE { method OID, location } inside one outer
 * SEQUENCE. setValue clears the list and rebuilds it from such a value.
 */
package ObnoRix.Base;

/**
 * The authority information access extension (RFC 5280, 4.2.2.1).
 */
public class TElAuthorityInformationAccessExtension extends TElCustomExtension
{
	protected final java.util.ArrayList<TElAccessDescription> FList = new java.util.ArrayList<TElAccessDescription>();

	public TElAuthorityInformationAccessExtension()
	{
		super();
		FOID = SBStrUtils.strToOID("1.3.6.1.5.5.7.1.1");
	}

	@Override
	public void Destroy()
	{
		clearList();
		super.Destroy();
	}

	public int getCount()
	{
		return FList.size();
	}

	public TElAccessDescription getAccessDescription(int Index)
	{
		// Index must lie in 0..getCount()-1; the list throws otherwise.
		return FList.get(Index);
	}

	public int addAccessDescription()
	{
		FList.add(new TElAccessDescription());
		return FList.size() - 1;
	}

	protected void clearList()
	{
		for (TElAccessDescription d : FList)
			d.Free();
		FList.clear();
	}

	@Override
	public byte[] getValue()
	{
		byte[][] items = new byte[FList.size()][];
		for (int i = 0; i < items.length; i++)
			items[i] = SBASN1.writeArraySequence(new byte[][] { SBASN1.writeOID(FList.get(i).getAccessMethod()),
				FList.get(i).getAccessLocation().encode() });
		return SBASN1.writeArraySequence(items);
	}

	@Override
	public void setValue(byte[] Value)
	{
		clearList();
		TElASN1CustomTag t = SBX509Ext.parseValue(Value);
		if (t == null || !t.checkType((byte) 0x30, true))
		{
			raiseInvalidExtensionError();
			return;
		}
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) t;
		for (int i = 0; i < seq.getCount(); i++)
		{
			TElASN1CustomTag f = seq.getField(i);
			// An entry that is not a two-element SEQUENCE starting with an OID is skipped rather
			// than failing the whole value, so getCount can end up smaller than the number of
			// entries read.
			if (!f.checkType((byte) 0x30, true) || ((TElASN1ConstrainedTag) f).getCount() != 2
				|| !((TElASN1ConstrainedTag) f).getField(0).checkType((byte) 6, false))
				continue;
			TElAccessDescription d = getAccessDescription(addAccessDescription());
			d.setAccessMethod(((TElASN1SimpleTag) ((TElASN1ConstrainedTag) f).getField(0)).getContent());
			d.getAccessLocation().loadFromTag(((TElASN1ConstrainedTag) f).getField(1));
		}
	}
}
