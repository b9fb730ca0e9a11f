package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

/**
 * A constructed ASN.1 element (SEQUENCE, SET, [n] constructed...) holding its elements. Loaded from a
 * buffer, the tag is a container: its fields are the elements found in the buffer.
 */
public class TElASN1ConstrainedTag extends TElASN1CustomTag
{
	protected final java.util.ArrayList<TElASN1CustomTag> FList = new java.util.ArrayList<TElASN1CustomTag>();

	public TElASN1ConstrainedTag()
	{
		super();
	}

	public static TElASN1ConstrainedTag createInstance()
	{
		return new TElASN1ConstrainedTag();
	}

	@Override
	public boolean getIsConstrained()
	{
		return true;
	}

	public int getCount()
	{
		return FList.size();
	}

	/** The element at Index, or null when Index is outside the list. */
	public TElASN1CustomTag getField(int Index)
	{
		return (Index >= 0) && (Index < FList.size()) ? FList.get(Index) : null;
	}

	/** Appends a new empty element, constructed or primitive; returns its index. */
	public int addField(boolean Constrained)
	{
		TElASN1CustomTag tag = Constrained ? new TElASN1ConstrainedTag() : new TElASN1SimpleTag();
		return addTag(tag);
	}

	int addTag(TElASN1CustomTag Tag)
	{
		Tag.FParent = this;
		FList.add(Tag);
		return FList.size() - 1;
	}

	public void clear()
	{
		for (TElASN1CustomTag t : FList)
			t.Free();
		FList.clear();
	}

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	@Override
	protected void writeContent(ByteArrayOutputStream Out)
	{
		for (TElASN1CustomTag t : FList)
			t.writeTo(Out);
	}

	/**
	 * Reads the elements in Size bytes of Buffer at StartIndex as the fields of this tag; false when the
	 * bytes are not a sequence of whole elements. Offsets of the elements are those in Buffer.
	 */
	public boolean loadFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		clear();
		if (Buffer == null || StartIndex < 0 || Size < 0 || StartIndex + Size > Buffer.length)
			return false;
		int end = StartIndex + Size;
		int p = StartIndex;
		while (p < end)
		{
			int[] next = new int[1];
			TElASN1CustomTag tag = readElement(Buffer, p, end, 1, next);
			if (tag == null)
			{
				clear();
				return false;
			}
			addTag(tag);
			p = next[0];
		}
		return true;
	}

	public boolean loadFromBuffer(byte[] Buffer)
	{
		return loadFromBuffer(Buffer, 0, Buffer == null ? 0 : Buffer.length);
	}

	/**
	 * Reads only the first element in Size bytes of Buffer at StartIndex as the field of this tag;
	 * returns its size, or -1 when it is not a whole element.
	 */
	public int loadFromBufferSingle(byte[] Buffer, int StartIndex, int Size)
	{
		clear();
		if (Buffer == null || StartIndex < 0 || Size <= 0 || StartIndex + Size > Buffer.length)
			return -1;
		int[] next = new int[1];
		TElASN1CustomTag tag = readElement(Buffer, StartIndex, StartIndex + Size, 1, next);
		if (tag == null)
			return -1;
		addTag(tag);
		return next[0] - StartIndex;
	}

	public int loadFromBufferSingle(byte[] Buffer)
	{
		return loadFromBufferSingle(Buffer, 0, Buffer == null ? 0 : Buffer.length);
	}
}
