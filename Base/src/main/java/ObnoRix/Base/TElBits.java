package ObnoRix.Base;

import java.util.BitSet;

/**
 * A list of Size bits, all false at first. Setting a bit past the end makes the list longer;
 * reading one past the end raises EObnoRixError.
 */
public class TElBits extends TSBBaseObject
{
	protected final BitSet FBits = new BitSet();
	protected int FSize;

	public TElBits()
	{
		super();
	}

	public int getSize()
	{
		return FSize;
	}

	/**
	 * Cuts the list to Value bits or lengthens it with false ones.
	 */
	public void setSize(int Value)
	{
		if (Value < 0)
			throw new EObnoRixError("Bits index out of range: " + Value);
		if (Value < FSize)
			FBits.clear(Value, FSize);
		FSize = Value;
	}

	public boolean getBits(int Index)
	{
		if ((Index < 0) || (Index >= FSize))
			throw new EObnoRixError("Bits index out of range: " + Index);
		return FBits.get(Index);
	}

	public void setBits(int Index, boolean Value)
	{
		if (Index < 0)
			throw new EObnoRixError("Bits index out of range: " + Index);
		if (Index >= FSize)
			FSize = Index + 1;
		FBits.set(Index, Value);
	}
}
