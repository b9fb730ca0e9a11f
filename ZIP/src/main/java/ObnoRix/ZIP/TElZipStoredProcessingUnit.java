/*
 * Handles stored entries: each block is passed through unchanged while its bytes are added to the
 * running CRC32.
 */
package ObnoRix.ZIP;

/* TElZipStoredProcessingUnit implementation */

public class TElZipStoredProcessingUnit extends TElZipProcessingUnit {

    @Override
    public void initializeProcessing()
    {
        super.initializeProcessing();
    }

    @Override
    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
        // The CRC covers exactly the bytes that are output.
        updateCRC32(Buffer, Index, Size[0]);
        doOutputData(Buffer, Index, Size[0]);
    }

    @Override
    public void finalizeProcessing()
    {
        super.finalizeProcessing();
    }

    /* END TYPED CONSTANT INITIALIZATION ROUTINE */
}
