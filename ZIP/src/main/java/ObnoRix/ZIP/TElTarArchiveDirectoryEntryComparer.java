package ObnoRix.ZIP;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

/**
 * Orders already-compressed entries first, by ascending local header offset. All other entries
 * compare equal to each other, so a stable sort leaves them in their original order.
 */
public class TElTarArchiveDirectoryEntryComparer extends TObject implements Comparator
{


	
	
	
	/**
	 *  Compares the given items. Already compressed entries come first and are
	 *  ordered by their local header offset.
	 * @param Item1 Item to compare with.
	 * @param Item2 Item to compare.
	 * 
	 */
	public final int compare(Object Item1, Object Item2)
	{
		int result = 0;
		TElTarArchiveDirectoryEntry Entry1 = null;
		TElTarArchiveDirectoryEntry Entry2 = null;
		// Both items must be TElTarArchiveDirectoryEntry; anything else throws ClassCastException,
		// and null throws NullPointerException.
		Entry1 = (TElTarArchiveDirectoryEntry)Item1;
		Entry2 = (TElTarArchiveDirectoryEntry)Item2;
		if (Entry1.FAlreadyCompressed && !Entry2.FAlreadyCompressed)
		{
			result = -1;
		}
		else
			if (!Entry1.FAlreadyCompressed && Entry2.FAlreadyCompressed)
			{
				result = 1;
			}
			else
				if (!Entry1.FAlreadyCompressed && !Entry2.FAlreadyCompressed)
				{
					result = 0;
				}
				else
				{
					// Compares with relational operators rather than subtraction, so large offsets
					// cannot overflow the result.
					if (Entry2.getLocalHeaderOffset() > Entry1.getLocalHeaderOffset())
					{
						result = -1;
					}
					else
						if (Entry2.getLocalHeaderOffset() < Entry1.getLocalHeaderOffset())
						{
							result = 1;
						}
						else
						{
							result = 0;
						}
				}
		return result;
	}

}
