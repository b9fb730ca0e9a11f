/*
 * Keeps a list of signature subpackets and finds, counts or removes them by subpacket type,
 * comparing type bytes as unsigned values 0–255 and skipping null slots. Removal and clear call
 * Free on each item they drop, so an item is released along with its list entry; finalize runs
 * clear.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;

import java.util.Collection;

public class TElPGPSignatureSubpackets extends ArrayList
{
	
	/**
	 * Returns the match found after skipping StartFrom earlier matches of the type, so StartFrom 1
	 * yields the second one; returns null if too few matches exist or StartFrom is negative, since
	 * Skip then never reaches zero.
	 */
	public final TElPGPSignatureSubpacket getSubpacket(byte type, int StartFrom)
	{
		TElPGPSignatureSubpacket result;
		short SubpacketType;
		int Index;
		int Skip;
		result = null;
		// Masking makes a byte such as -128 compare as 128, which matches the masked item type it
		// is checked against below.
		SubpacketType = (short)(((short)(type)) & 0xFF);
		Skip = StartFrom;
		for (Index = 0; Index <= getCount() - 1; Index++)
		{
			if (getItem(Index) == null)
			{
				continue;
			};
			if (((short)(((TElPGPSignatureSubpacket)(getItem(Index))).getSubpacketType() & 0xFF)) == SubpacketType)
			{
				if (Skip == 0)
				{
					result = (TElPGPSignatureSubpacket) getItem(Index);
					return result;
				}
				else
				{
					Skip--;
				};
			};
		};
		return result;
	}

	public final int getSubpacketCount(byte type)
	{
		int result;
		short SubpacketType;
		int Index;
		result = 0;
		SubpacketType = (short)(((short)(type)) & 0xFF);
		for (Index = 0; Index <= getCount() - 1; Index++)
		{
			if (getItem(Index) == null)
			{
				continue;
			};
			if (((short)(((TElPGPSignatureSubpacket)(getItem(Index))).getSubpacketType() & 0xFF)) == SubpacketType)
			{
				result = (result + 1);
			};
		};
		return result;
	}

	public int add(TElPGPSignatureSubpacket Item)
	{
		int result;
		result = super.add(Item);
		return result;
	}

	/**
	 * Frees and removes the match found after skipping StartIndex earlier matches; zero or a
	 * negative value removes the first match. Returns false when there is no such match.
	 */
	public final boolean removeSubpacket(byte type, int StartIndex)
	{
		boolean result;
		short SubpacketType;
		int Index;
		result = false;
		SubpacketType = (short)(((short)(type)) & 0xFF);
		for (Index = 0; Index <= getCount() - 1; Index++)
		{
			if (getItem(Index) == null)
			{
				continue;
			};
			if (((short)(((TElPGPSignatureSubpacket)(getItem(Index))).getSubpacketType() & 0xFF)) == SubpacketType)
			{
				if (StartIndex <= 0)
				{
					result = removeSubpacketByIndex(Index);
					return result;
				}
				else
				{
					StartIndex--;
				};
			};
		};
		return result;
	}

	public final boolean removeSubpacketByIndex(int Index)
	{
		boolean result;
		result = false;
		// An out-of-range index or a null slot returns false and leaves the list unchanged.
		if ((Index >= 0) && (getCount() > Index) && (getItem(Index) != null))
		{
			((TElPGPSignatureSubpacket)(getItem(Index))).Free();
			removeAt(Index);
			result = true;
		};
		return result;
	}

	public void clear()
	{
		int Index;
		for (Index = 0; Index <= getCount() - 1; Index++)
		{
			if (getItem(Index) != null)
			{
				((TElPGPSignatureSubpacket)(getItem(Index))).Free();
			};
		};
		super.clear();
	}

	public void finalize()
	{
		clear();
	}

	public TElPGPSignatureSubpackets()
	{
	}
	
	public TElPGPSignatureSubpackets(int capacity)
	{
		super(capacity);
	}
	
	public TElPGPSignatureSubpackets(Collection items)
	{
		super(items);
	}
}
