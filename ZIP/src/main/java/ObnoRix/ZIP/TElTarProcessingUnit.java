/*
 * Forwards each block of a tar entry's data unchanged to doOutputData and holds the directory
 * entry being processed, which callers set and read and Destroy releases.
 */
package ObnoRix.ZIP;

public class TElTarProcessingUnit extends TElArcProcessingUnit
{
	protected TElTarArchiveDirectoryEntry FProcessingEntry;

	@Override
	public void initializeProcessing()
	{

		super.initializeProcessing();
	}

	@Override
	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		// Only Size[0] is read, so Size needs at least one element.
		doOutputData(Buffer, Index, Size[0]);
	}

	@Override
	public void finalizeProcessing()
	{
		super.finalizeProcessing();
	}

	@Override
	public void Destroy()
	{
		FProcessingEntry = null;
		super.Destroy();
	}

	public TElTarArchiveDirectoryEntry getProcessingEntry()
	{
		TElTarArchiveDirectoryEntry result = null;
		result = FProcessingEntry;
		return result;
	}

	public void setProcessingEntry(TElTarArchiveDirectoryEntry value)
	{
		FProcessingEntry = value;
	}

}
