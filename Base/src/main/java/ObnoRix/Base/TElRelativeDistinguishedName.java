package ObnoRix.Base;

import java.util.Arrays;

/**
 * A distinguished name (X.501 Name) as a list of attributes: OID, value (the content octets), the
 * string tag the value is written with (0: chosen on saving) and the group, i.e. the RDN set the
 * attribute belongs to (attributes of the same group are written into one SET).
 */
public class TElRelativeDistinguishedName extends TSBBaseObject
{
	protected final java.util.ArrayList<byte[]> FOIDs = new java.util.ArrayList<byte[]>();
	protected final java.util.ArrayList<byte[]> FValues = new java.util.ArrayList<byte[]>();
	protected final java.util.ArrayList<Byte> FTags = new java.util.ArrayList<Byte>();
	protected final java.util.ArrayList<Integer> FGroups = new java.util.ArrayList<Integer>();

	public TElRelativeDistinguishedName()
	{
		super();
	}

	public int getCount()
	{
		return FOIDs.size();
	}

	/** Grows with empty attributes (each in a group of its own) or drops the last ones. */
	public void setCount(int Value)
	{
		while (FOIDs.size() > Value)
			remove(FOIDs.size() - 1);
		while (FOIDs.size() < Value)
			add(new byte[0], new byte[0], (byte) 0);
	}

	/** Appends an attribute in a new group; returns its index. */
	public int add(byte[] OID, byte[] Value, byte Tag)
	{
		int group = 0;
		for (Integer g : FGroups)
			group = Math.max(group, g + 1);
		FOIDs.add(SBUtils.cloneArray(OID));
		FValues.add(SBUtils.cloneArray(Value));
		FTags.add(Tag);
		FGroups.add(group);
		return FOIDs.size() - 1;
	}

	public int add(byte[] OID, byte[] Value)
	{
		return add(OID, Value, (byte) 0);
	}

	public void remove(int Index)
	{
		FOIDs.remove(Index);
		FValues.remove(Index);
		FTags.remove(Index);
		FGroups.remove(Index);
	}

	public void clear()
	{
		FOIDs.clear();
		FValues.clear();
		FTags.clear();
		FGroups.clear();
	}

	public byte[] getOID(int Index)
	{
		return FOIDs.get(Index);
	}

	public void setOID(int Index, byte[] Value)
	{
		FOIDs.set(Index, SBUtils.cloneArray(Value));
	}

	public byte[] getValue(int Index)
	{
		return FValues.get(Index);
	}

	public void setValue(int Index, byte[] Value)
	{
		FValues.set(Index, SBUtils.cloneArray(Value));
	}

	public byte getTag(int Index)
	{
		return FTags.get(Index);
	}

	public void setTag(int Index, byte Value)
	{
		FTags.set(Index, Value);
	}

	public int getGroup(int Index)
	{
		return FGroups.get(Index);
	}

	public void setGroup(int Index, int Value)
	{
		FGroups.set(Index, Value);
	}

	public void assign(TElRelativeDistinguishedName Source)
	{
		if (Source == this)
			return;
		clear();
		if (Source == null)
			return;
		for (int i = 0; i < Source.getCount(); i++)
		{
			FOIDs.add(SBUtils.cloneArray(Source.getOID(i)));
			FValues.add(SBUtils.cloneArray(Source.getValue(i)));
			FTags.add(Source.getTag(i));
			FGroups.add(Source.getGroup(i));
		}
	}

	/** The index of the first attribute with OID, -1 if there is none. */
	public int indexOf(byte[] OID)
	{
		for (int i = 0; i < FOIDs.size(); i++)
			if (Arrays.equals(FOIDs.get(i), OID))
				return i;
		return -1;
	}

	/** Puts the values of the attributes with OID into Values (cleared first). */
	public void getValuesByOID(byte[] OID, TElByteArrayList Values)
	{
		Values.clear();
		for (int i = 0; i < FOIDs.size(); i++)
			if (Arrays.equals(FOIDs.get(i), OID))
				Values.add(SBUtils.cloneArray(FValues.get(i)));
	}

	/** The value of the first attribute with OID; empty if there is none. */
	public byte[] getFirstValueByOID(byte[] OID)
	{
		int i = indexOf(OID);
		return i < 0 ? new byte[0] : SBUtils.cloneArray(FValues.get(i));
	}

	/**
	 * True when every attribute of Other is in this name (in any order): with IgnoreTagTypes string
	 * values are compared as text (RFC 5280 rules), else their bytes and tags must be equal.
	 */
	public boolean contains(TElRelativeDistinguishedName Other, boolean IgnoreTagTypes)
	{
		boolean[] used = new boolean[getCount()];
		for (int i = 0; i < Other.getCount(); i++)
		{
			boolean found = false;
			for (int j = 0; j < getCount() && !found; j++)
				if (!used[j] && Arrays.equals(getOID(j), Other.getOID(i)) && (IgnoreTagTypes
					? SBRDN.sameValue(getValue(j), getTag(j), Other.getValue(i), Other.getTag(i))
					: Arrays.equals(getValue(j), Other.getValue(i)) && getTag(j) == Other.getTag(i)))
				{
					used[j] = true;
					found = true;
				}
			if (!found)
				return false;
		}
		return true;
	}

	/** The name as text, "/C=US/O=Org/CN=Name" (TElRDNConverter's default form). */
	public String saveToDNString()
	{
		TElRDNConverter converter = new TElRDNConverter();
		try
		{
			return converter.saveToDNString(this);
		}
		finally
		{
			converter.Free();
		}
	}

	/**
	 * Reads a Name: Tag is the SEQUENCE OF RDN sets (any identifier when IgnoreTopSequence is set, e.g.
	 * the [4] of a directory name). False when the tag is not a name.
	 */
	public boolean loadFromTag(TElASN1ConstrainedTag Tag, boolean IgnoreTopSequence)
	{
		clear();
		if (Tag == null || (!IgnoreTopSequence && !Tag.checkType((byte) 0x30, true)))
			return false;
		for (int g = 0; g < Tag.getCount(); g++)
		{
			TElASN1CustomTag set = Tag.getField(g);
			if (!set.checkType((byte) 0x31, true))
			{
				clear();
				return false;
			}
			TElASN1ConstrainedTag s = (TElASN1ConstrainedTag) set;
			for (int i = 0; i < s.getCount(); i++)
			{
				TElASN1CustomTag atv = s.getField(i);
				if (!atv.checkType((byte) 0x30, true) || ((TElASN1ConstrainedTag) atv).getCount() != 2
					|| !((TElASN1ConstrainedTag) atv).getField(0).checkType((byte) 6, false))
				{
					clear();
					return false;
				}
				TElASN1CustomTag val = ((TElASN1ConstrainedTag) atv).getField(1);
				FOIDs.add(((TElASN1SimpleTag) ((TElASN1ConstrainedTag) atv).getField(0)).getContent());
				if (val instanceof TElASN1SimpleTag)
					FValues.add(((TElASN1SimpleTag) val).getContent());
				else
				{
					byte[] all = val.encode();
					FValues.add(Arrays.copyOfRange(all, val.getHeaderSize(), all.length));
				}
				FTags.add(val.getTagId());
				FGroups.add(g);
			}
		}
		return true;
	}

	public boolean loadFromTag(TElASN1ConstrainedTag Tag)
	{
		return loadFromTag(Tag, false);
	}

	/** Writes the Name into Tag (made a SEQUENCE); attributes of one group go into one SET. */
	public boolean saveToTag(TElASN1ConstrainedTag Tag)
	{
		Tag.clear();
		Tag.setTagId((byte) 0x30);
		TElASN1ConstrainedTag set = null;
		for (int i = 0; i < getCount(); i++)
		{
			if (set == null || getGroup(i) != getGroup(i - 1))
			{
				set = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
				set.setTagId((byte) 0x31);
			}
			TElASN1ConstrainedTag atv = (TElASN1ConstrainedTag) set.getField(set.addField(true));
			atv.setTagId((byte) 0x30);
			TElASN1SimpleTag oid = (TElASN1SimpleTag) atv.getField(atv.addField(false));
			oid.setTagId((byte) 6);
			oid.setContent(getOID(i));
			TElASN1SimpleTag val = (TElASN1SimpleTag) atv.getField(atv.addField(false));
			byte tag = getTag(i);
			if (tag == 0)
				tag = SBRDN.defaultTag(getOID(i), getValue(i));
			if ((tag & 0x20) != 0)
			{
				val.setWriteHeader(false);
				val.setContent(SBASN1.writePrimitive(tag, getValue(i)));
			}
			else
			{
				val.setTagId(tag);
				val.setContent(getValue(i));
			}
		}
		return true;
	}

	/** The DER encoding of the Name. */
	public byte[] saveToBuffer()
	{
		TElASN1ConstrainedTag tag = new TElASN1ConstrainedTag();
		try
		{
			saveToTag(tag);
			return tag.encode();
		}
		finally
		{
			tag.Free();
		}
	}

}
