package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.TElCustomCryptoProviderManager;

/**
 * A stage of the ZIP processing chain: it knows the directory entry it works on (null while the
 * central directory is processed), the crypto provider manager of the archive, and keeps the CRC-32
 * of the data that passes its updateCRC32.
 */
public class TElZipProcessingUnit extends TElArcProcessingUnit
{
	protected TElZipArchiveDirectoryEntry FProcessingEntry;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	protected int FCRC32;

	public TElZipProcessingUnit()
	{
		super();
		FProcessingEntry = null;
		FCryptoProviderManager = null;
		FCRC32 = -1;
	}

	@Override
	public void initializeProcessing()
	{
		// Each run starts the CRC register from all ones.
		FCRC32 = -1;
		super.initializeProcessing();
	}

	protected void updateCRC32(byte[] Buffer, int Index, int Size)
	{
		FCRC32 = SBCRC.crc32(Buffer, Index, Size, FCRC32);
	}

	/**
	 * The finished CRC-32 of the data seen so far.
	 */
	public int getCRC32()
	{
		return ~FCRC32;
	}

	public TElZipArchiveDirectoryEntry getProcessingEntry()
	{
		return FProcessingEntry;
	}

	public void setProcessingEntry(TElZipArchiveDirectoryEntry Value)
	{
		FProcessingEntry = Value;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}
}
