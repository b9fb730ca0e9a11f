package ObnoRix.Base;

/**
 * A set of CMS attributes (RFC 5652, 5.3): per attribute its type (an OID) and its values, each
 * value the encoding of an element.
 */
public class TElPKCS7Attributes extends TSBBaseObject
{
	protected final java.util.ArrayList<byte[]> FAttributes = new java.util.ArrayList<byte[]>();
	protected final java.util.ArrayList<TElByteArrayList> FValues = new java.util.ArrayList<TElByteArrayList>();

	public TElPKCS7Attributes()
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
		return FAttributes.size();
	}

	/** Adds empty attributes or drops the last ones. */
	public void setCount(int Value)
	{
		while (FAttributes.size() < Value)
		{
			FAttributes.add(new byte[0]);
			FValues.add(new TElByteArrayList());
		}
		while (FAttributes.size() > Math.max(Value, 0))
			remove(FAttributes.size() - 1);
	}

	public byte[] getAttribute(int Index)
	{
		return FAttributes.get(Index);
	}

	public void setAttribute(int Index, byte[] Value)
	{
		FAttributes.set(Index, Value == null ? new byte[0] : Value.clone());
	}

	public TElByteArrayList getValue(int Index)
	{
		return FValues.get(Index);
	}

	public void remove(int Index)
	{
		FAttributes.remove(Index);
		FValues.remove(Index).Free();
	}

	public void clear()
	{
		while (FAttributes.size() > 0)
			remove(FAttributes.size() - 1);
	}

	/** The index of the first attribute of type OID, -1 when there is none. */
	public int findAttribute(byte[] OID)
	{
		for (int i = 0; i < FAttributes.size(); i++)
			if (java.util.Arrays.equals(FAttributes.get(i), OID))
				return i;
		return -1;
	}

	/** Copies the attributes into Dest (replacing its own). */
	public void copy(TElPKCS7Attributes Dest)
	{
		if (Dest == this)
			return;
		Dest.clear();
		for (int i = 0; i < getCount(); i++)
		{
			Dest.setCount(i + 1);
			Dest.setAttribute(i, getAttribute(i));
			for (int j = 0; j < getValue(i).getCount(); j++)
				Dest.getValue(i).add(getValue(i).getItem(j).clone());
		}
	}

	/** The encoding of attribute Index: SEQUENCE { type, SET OF values }. */
	byte[] encodeAttribute(int Index)
	{
		byte[][] values = new byte[getValue(Index).getCount()][];
		for (int j = 0; j < values.length; j++)
			values[j] = getValue(Index).getItem(j);
		return SBPKCS7Utils.seq(SBASN1.writeOID(getAttribute(Index)), SBPKCS7Utils.tlv(0x31, values));
	}

	/** The attributes as a SET OF Attribute with tag id Tag, in their order. */
	byte[] encode(int Tag)
	{
		byte[][] items = new byte[getCount()][];
		for (int i = 0; i < items.length; i++)
			items[i] = encodeAttribute(i);
		return SBPKCS7Utils.tlv(Tag, items);
	}

	/** Puts the attributes in the order of their encodings, as DER orders a SET OF. */
	public void sortLexicographically()
	{
		int n = getCount();
		Integer[] order = new Integer[n];
		final byte[][] enc = new byte[n][];
		for (int i = 0; i < n; i++)
		{
			order[i] = i;
			enc[i] = encodeAttribute(i);
		}
		java.util.Arrays.sort(order, (a, b) -> SBPKCS7Utils.compareEncodings(enc[a], enc[b]));
		java.util.ArrayList<byte[]> attrs = new java.util.ArrayList<byte[]>();
		java.util.ArrayList<TElByteArrayList> values = new java.util.ArrayList<TElByteArrayList>();
		for (int i = 0; i < n; i++)
		{
			attrs.add(FAttributes.get(order[i]));
			values.add(FValues.get(order[i]));
		}
		FAttributes.clear();
		FAttributes.addAll(attrs);
		FValues.clear();
		FValues.addAll(values);
	}

	/**
	 * Writes the attributes (a SET OF Attribute) to Buffer when Size[0] has room for them; Size[0]
	 * gets their size either way.
	 */
	public boolean saveToBuffer(byte[] Buffer, int[] Size)
	{
		byte[] data = encode(0x31);
		boolean fits = (Buffer != null) && (Size[0] >= data.length) && (Buffer.length >= data.length);
		if (fits)
			System.arraycopy(data, 0, Buffer, 0, data.length);
		Size[0] = data.length;
		return fits;
	}

	/** Reads a SET OF Attribute (any tag id) from Size bytes of Buffer at StartIndex. */
	public boolean loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		TElASN1ConstrainedTag tag = SBPKCS7Utils.parse(Buffer, StartIndex, Size);
		if ((tag == null) || (tag.getCount() != 1))
		{
			clear();
			return false;
		}
		return SBPKCS7Utils.processAttributes(tag.getField(0), this) == 0;
	}
}
