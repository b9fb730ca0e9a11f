package ObnoRix.Base;

import java.util.ArrayList;

/**
 * A JSON array: an ordered list of entities, which the array owns.
 */
public class TElJsonArray extends TElJsonEntity
{
	protected final ArrayList<TElJsonEntity> FItems = new ArrayList<TElJsonEntity>();

	public TElJsonArray()
	{
		super();
	}

	public TElJsonArray(TElJsonArray Other)
	{
		this();
		assign(Other);
	}

	/**
	 * An array of the strings in the list.
	 */
	public TElJsonArray(TElStringList Value)
	{
		this();
		assignStringList(Value);
	}

	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	/**
	 * Replaces the items by copies of another array's; any other entity is ignored.
	 */
	public void assign(TElJsonEntity other)
	{
		if ((other instanceof TElJsonArray) && (other != this))
		{
			clear();
			for (TElJsonEntity Item : ((TElJsonArray)other).FItems)
				FItems.add(Item.clone_2());
		}
	}

	public final void assignStringList(TElStringList Value)
	{
		clear();
		if (Value != null)
			for (int I = 0; I < Value.getCount(); I++)
				FItems.add(new TElJsonValue(Value.getString(I)));
	}

	public TElJsonEntity clone_2()
	{
		return new TElJsonArray(this);
	}

	protected void read(String buffer, int[] position, int limit)
	{
		if (!SBJSON.skipWhitespaces(buffer, position, limit) || (buffer.charAt(position[0] - 1) != '['))
			throw new EElJsonError(SBStrUtils.format("\"[\" expected at position %d", new Object[] { position[0] }));
		position[0]++;
		if (!SBJSON.skipWhitespaces(buffer, position, limit))
			throw new EElJsonError("Invalid JSON array format at the end of data");
		if (buffer.charAt(position[0] - 1) == ']')
		{
			position[0]++;
			return;
		}
		while (true)
		{
			TElJsonEntity Value;
			switch (buffer.charAt(position[0] - 1))
			{
				case '[':
					Value = new TElJsonArray();
					break;
				case '{':
					Value = new TElJsonObject();
					break;
				default:
					Value = new TElJsonValue();
			}
			Value.read(buffer, position, limit);
			FItems.add(Value);
			if (!SBJSON.skipWhitespaces(buffer, position, limit))
				throw new EElJsonError("Invalid JSON array format at the end of data");
			char C = buffer.charAt(position[0] - 1);
			position[0]++;
			if (C == ']')
				return;
			if ((C != ',') || !SBJSON.skipWhitespaces(buffer, position, limit))
				throw new EElJsonError(SBStrUtils.format("\",]\" expected at position %d", new Object[] { position[0] - 1 }));
		}
	}

	/**
	 * Laid out as TElJsonObject lays out its members: in multiline form each item is on its own
	 * line one indent step in, nested arrays and objects two levels deeper.
	 */
	protected String write(boolean multiline, char indentChar, byte indent, short plevel)
	{
		StringBuilder Result = new StringBuilder();
		int Level = plevel & 0xFFFF;
		int Step = indent & 0xFF;
		String Pad = multiline ? SBUtils.stringOfChar(indentChar, Level * Step) : "";
		String ItemPad = multiline ? Pad + SBUtils.stringOfChar(indentChar, Step) : "";
		Result.append(Pad).append('[');
		if (multiline)
			Result.append("\r\n");
		for (int I = 0; I < FItems.size(); I++)
		{
			TElJsonEntity Item = FItems.get(I);
			if (!multiline)
				Result.append(Item.write(false, '\000', (byte)0, (short)0));
			else if (Item instanceof TElJsonValue)
				Result.append(ItemPad).append(Item.write(true, indentChar, indent, (short)(Level + 1)));
			else
				Result.append(Item.write(true, indentChar, indent, (short)(Level + 2)));
			if (I < FItems.size() - 1)
				Result.append(',');
			if (multiline)
				Result.append("\r\n");
		}
		if (multiline)
			Result.append(Pad);
		return Result.append(']').toString();
	}

	public final void clear()
	{
		for (TElJsonEntity Item : FItems)
			if (Item != null)
				Item.Free();
		FItems.clear();
	}

	public final int getLength()
	{
		return FItems.size();
	}

	protected final void checkIndex(int Index)
	{
		if ((Index < 0) || (Index >= FItems.size()))
			throw new EElJsonError(SBStrUtils.format("Value index out of bounds: %d", new Object[] { Index }));
	}

	public final TElJsonEntity getItem(int Index)
	{
		checkIndex(Index);
		return FItems.get(Index);
	}

	/**
	 * The item at Index if there is one and it is an object, else null.
	 */
	public final TElJsonObject getObjectIfExists(int Index)
	{
		if ((Index < 0) || (Index >= FItems.size()))
			return null;
		TElJsonEntity Item = FItems.get(Index);
		return Item instanceof TElJsonObject ? (TElJsonObject)Item : null;
	}

	/**
	 * The string form of the value at Index; DefaultValue when the index is out of range or the
	 * item is null, an object or an array.
	 */
	public final String getStringValue(int Index, String DefaultValue)
	{
		if ((Index < 0) || (Index >= FItems.size()) || !(FItems.get(Index) instanceof TElJsonValue))
			return DefaultValue;
		TElJsonValue Value = (TElJsonValue)FItems.get(Index);
		return Value.getIsNull() ? DefaultValue : Value.getAsString();
	}

	/**
	 * Adds the entity at the end; the array owns it from then on. Returns its index.
	 */
	public final int append(TElJsonEntity Value)
	{
		if (Value == null)
			throw new EElJsonError("Nil values not allowed");
		FItems.add(Value);
		return FItems.size() - 1;
	}
}
