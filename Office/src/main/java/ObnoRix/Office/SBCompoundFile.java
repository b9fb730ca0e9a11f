package ObnoRix.Office;

import java.util.Arrays;

/**
 * Compound file (MS-CFB) unit: the header signatures, the shared sentinel of the directory
 * red-black trees, the directory entry name rules and storage copying.
 */
public final class SBCompoundFile
{
	public static final byte[] CompoundFileSignature = new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1 };
	public static final byte[] CompoundFileSignatureBeta = new byte[] { 0x0E, 0x11, (byte) 0xFC, 0x0D, (byte) 0xD0, (byte) 0xCF, 0x11, 0x0E };

	/**
	 * Stands for every empty link of the directory trees: black, SID -1 (NOSTREAM).
	 */
	public static final TElCompoundFileStorageEntry SentinelNode = TElCompoundFileStorageEntry.createSentinel(TElCompoundFileStorageEntry.class);

	/**
	 * The directory order of MS-CFB: a shorter name is less; names of the same length compare
	 * character by character in upper case.
	 */
	public static int compareDirectoryEntryNames(String Name1, String Name2)
	{
		int Len1 = (Name1 == null) ? 0 : Name1.length();
		int Len2 = (Name2 == null) ? 0 : Name2.length();
		if (Len1 != Len2)
			return Len1 < Len2 ? -1 : 1;
		for (int i = 0; i < Len1; i++)
		{
			char c1 = Character.toUpperCase(Name1.charAt(i));
			char c2 = Character.toUpperCase(Name2.charAt(i));
			if (c1 != c2)
				return c1 < c2 ? -1 : 1;
		}
		return 0;
	}

	/**
	 * 1 to 31 characters, none of them '/', '\', ':' or '!'.
	 */
	public static boolean isValidDirectoryEntryName(String Name)
	{
		if (Name == null || Name.length() == 0 || Name.length() > 31)
			return false;
		for (int i = 0; i < Name.length(); i++)
		{
			char c = Name.charAt(i);
			if (c == '/' || c == '\\' || c == ':' || c == '!')
				return false;
		}
		return true;
	}

	public static void setLength(TElCompoundFileCustomEntry[][] Entries, int Len)
	{
		Entries[0] = Arrays.copyOf(Entries[0] == null ? new TElCompoundFileCustomEntry[0] : Entries[0], Len);
	}

	/**
	 * Copies every stream and sub-storage of Source, with their data and class IDs, into Dest.
	 */
	public static void copyStorage(TElCompoundFileStorageEntry Source, TElCompoundFileStorageEntry Dest)
	{
		byte[] Buf = new byte[4096];
		TElCompoundFileCustomEntry Entry = Source.getFirstChild();
		while (Entry != null)
		{
			if (Entry instanceof TElCompoundFileStreamEntry)
			{
				TElCompoundFileVirtualStream Src = ((TElCompoundFileStreamEntry) Entry).getStream();
				TElCompoundFileVirtualStream Dst = Dest.createStream(Entry.getName()).getStream();
				try
				{
					Src.setPosition(0L);
					int k;
					while ((k = Src.read(Buf, 0, Buf.length)) > 0)
						Dst.write(Buf, 0, k);
				}
				finally
				{
					Dst.close();
					Src.close();
				}
			}
			else
			{
				TElCompoundFileStorageEntry Sub = Dest.createSubStorage(Entry.getName());
				Sub.setCLSID(((TElCompoundFileStorageEntry) Entry).getCLSID());
				copyStorage((TElCompoundFileStorageEntry) Entry, Sub);
			}
			Entry = Source.getNextEntry(Entry);
		}
	}
}
