package ObnoRix.ASiC;

import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;

import org.freepascal.rtl.TObject;

/**
 * Pairs a container entry with its hash and hash algorithm. TElASiCHashingUnit reads the algorithm
 * from it and writes the hash into it.
 */
public class TElASiCEntryHashInfo extends TObject
{
	/**
	 * The container entry being hashed.
	 */
	public TElZipArchiveDirectoryEntry FEntry;
	
	/**
	 * The hash value of the entry.
	 */
	public byte[] FHash;
	
	/**
	 * The hash algorithm used to hash the entry.
	 */
	public int FHashAlgorithm;
	
	/**
	 * The container entry being hashed.
	 */
	public TElZipArchiveDirectoryEntry getEntry()
	{
		TElZipArchiveDirectoryEntry result = null;
		result = FEntry;
		return result;
	}
	
	public void setEntry(TElZipArchiveDirectoryEntry value)
	{
		FEntry = value;
	}
	
	/**
	 * The hash value of the entry.
	 */
	public byte[] getHash()
	{
		byte[] result = new byte[0];
		result = FHash;
		return result;
	}
	
	public void setHash(byte[] value)
	{
		// Stores the array as given, without copying.
		FHash = value;
	}
	
	/**
	 * The hash algorithm used to hash the entry.
	 */
	public int getHashAlgorithm()
	{
		int result = 0;
		result = FHashAlgorithm;
		return result;
	}
	
	public void setHashAlgorithm(int value)
	{
		FHashAlgorithm = value;
	}
}
