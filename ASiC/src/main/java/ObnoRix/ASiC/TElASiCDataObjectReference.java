package ObnoRix.ASiC;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * One data object listed in a manifest: its ZIP entry, media type, hash algorithm and hash value.
 */
public class TElASiCDataObjectReference extends TObject
{
	/**
	 * Contains the algorithm used to hash the data object.
	 */
	public int FHashAlgorithm;
	
	/**
	 * Contains the data object hash value.
	 */
	public byte[] FHash;
	
	/**
	 * Indicates whether the {@link Hash} corresponds to the {@link TElASiCDataObject} data.
	 */
	public boolean FHashValid;
	
	/**
	 * Used to identify the data object file within the resulting ZIP container.
	 */
	public TElZipArchiveDirectoryEntry FEntry;
	
	/**
	 * Contains the IANA media type of the file.
	 */
	public String FMediaType;
	
	public TElASiCDataObjectReference()
	{
		super();
		// Starts with algorithm 0, an empty hash and HashValid false. TElASiCManifest.addReference
		// then sets the algorithm from the manifest.
		FHashAlgorithm = 0;
		FHash = SBUtils.emptyArray();
		FHashValid = false;
		FEntry = null;
		FMediaType = SBStrUtils.EmptyString;
	}
	
	@Override
	public void Destroy()
	{
		{byte[] __ArrayFHash[] = new byte[1][];system.fpc_initialize_array_dynarr(__ArrayFHash,0);__ArrayFHash[0] = FHash;SBUtils.releaseArray(__ArrayFHash);FHash = __ArrayFHash[0];}
		{String __StringFMediaType[] = new String[1];system.fpc_initialize_array_unicodestring(__StringFMediaType,0);__StringFMediaType[0] = FMediaType;SBUtils.releaseString(__StringFMediaType);FMediaType = __StringFMediaType[0];}
		// Only clears the reference to the ZIP entry; the entry object itself is not freed here.
		setEntry(null);
		super.Destroy();
	}
	
	/**
	 * Used to identify the data object file within the resulting ZIP container.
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
	 * Contains the algorithm used to hash the data object.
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
	
	/**
	 * Contains the data object hash value.
	 */
	public byte[] getHash()
	{
		byte[] result = new byte[0];
		// Returns the stored array itself, not a copy.
		result = FHash;
		return result;
	}
	
	public void setHash(byte[] value)
	{
		// Keeps the caller's array, so later changes to that array show through here.
		FHash = value;
	}
	
	/**
	 * Indicates whether the {@link Hash} corresponds to the {@link TElASiCDataObject} data.
	 */
	public boolean getHashValid()
	{
		boolean result = false;
		result = FHashValid;
		return result;
	}
	
	/**
	 * Contains the IANA media type of the file.
	 */
	public String getMediaType()
	{
		String result = "";
		result = FMediaType;
		return result;
	}
	
	public void setMediaType(String value)
	{
		FMediaType = value;
	}
}
