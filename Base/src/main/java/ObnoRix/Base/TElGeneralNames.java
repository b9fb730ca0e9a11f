package ObnoRix.Base;

/**
 * A list of GeneralNames (GeneralNames ::= SEQUENCE OF GeneralName).
 */
public class TElGeneralNames extends TSBBaseObject
{
	protected final java.util.ArrayList<TElGeneralName> FNames = new java.util.ArrayList<TElGeneralName>();

	public TElGeneralNames()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	public int getCount()
	{
		return FNames.size();
	}

	public TElGeneralName getName(int Index)
	{
		return FNames.get(Index);
	}

	/** Appends an empty name; returns its index. */
	public int add()
	{
		FNames.add(new TElGeneralName());
		return FNames.size() - 1;
	}

	public void remove(int Index)
	{
		FNames.remove(Index).Free();
	}

	public void clear()
	{
		for (TElGeneralName n : FNames)
			n.Free();
		FNames.clear();
	}

	public void assign(TElGeneralNames Source)
	{
		clear();
		for (int i = 0; i < Source.getCount(); i++)
			getName(add()).assign(Source.getName(i));
	}

	/** The index of the first name of kind NameType at StartIndex or after; -1 if there is none. */
	public int findNameByType(TSBGeneralName NameType, int StartIndex)
	{
		for (int i = Math.max(StartIndex, 0); i < FNames.size(); i++)
			if (FNames.get(i).getNameType() == NameType)
				return i;
		return -1;
	}

	/** True when Name equals one of the names. */
	public boolean containsName(TElGeneralName Name)
	{
		for (TElGeneralName n : FNames)
			if (n.equals(Name))
				return true;
		return false;
	}

	/** True when one of the names is the e-mail address Address (compared without case). */
	public boolean containsEmailAddress(String Address)
	{
		for (TElGeneralName n : FNames)
			if (n.getNameType() == TSBGeneralName.gnRFC822Name && n.getRFC822Name().equalsIgnoreCase(Address))
				return true;
		return false;
	}

	/** True when both lists hold the same names. */
	public boolean equals(TElGeneralNames Other)
	{
		if (Other == null || Other.getCount() != getCount())
			return false;
		for (int i = 0; i < getCount(); i++)
			if (!Other.containsName(getName(i)))
				return false;
		return true;
	}

	/** Reads the names, the fields of Tag; false when one is not a GeneralName. */
	public boolean loadFromTag(TElASN1ConstrainedTag Tag)
	{
		clear();
		for (int i = 0; i < Tag.getCount(); i++)
			if (!getName(add()).loadFromTag(Tag.getField(i)))
			{
				clear();
				return false;
			}
		return true;
	}

	/** Writes the names as a SEQUENCE into Tag. */
	public boolean saveToTag(TElASN1ConstrainedTag Tag)
	{
		Tag.clear();
		Tag.setTagId((byte) 0x30);
		for (TElGeneralName n : FNames)
			n.saveToTag((TElASN1SimpleTag) Tag.getField(Tag.addField(false)));
		return true;
	}

	byte[] encodeContent()
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (TElGeneralName n : FNames)
		{
			byte[] b = n.encode();
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}
}
