package ObnoRix.ZIP;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

/**
 * Orders already compressed entries first, by ascending (unsigned) local header offset, so that
 * entries copied from an existing archive keep their order in it; other entries compare equal.
 */
public class TElZipArchiveDirectoryEntryComparer extends TObject implements Comparator
{
	public final int compare(Object Item1, Object Item2)
	{
		TElZipArchiveDirectoryEntry Entry1 = (TElZipArchiveDirectoryEntry) Item1;
		TElZipArchiveDirectoryEntry Entry2 = (TElZipArchiveDirectoryEntry) Item2;
		if (Entry1.FAlreadyCompressed != Entry2.FAlreadyCompressed)
			return Entry1.FAlreadyCompressed ? -1 : 1;
		if (!Entry1.FAlreadyCompressed)
			return 0;
		return Long.compareUnsigned(Entry1.getLocalHeaderOffset(), Entry2.getLocalHeaderOffset());
	}
}
