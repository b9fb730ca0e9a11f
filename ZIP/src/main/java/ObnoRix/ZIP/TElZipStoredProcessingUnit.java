package ObnoRix.ZIP;

/* TElZipStoredProcessingUnit implementation */

public class TElZipStoredProcessingUnit extends TElZipProcessingUnit {
    static {
        fpc_init_typed_consts_helper();
    }

    @Override
    public void initializeProcessing()
    {
        super.initializeProcessing();
    }

    @Override
    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
        updateCRC32(Buffer, Index, Size[0]);
        doOutputData(Buffer, Index, Size[0]);
    }

    @Override
    public void finalizeProcessing()
    {
        super.finalizeProcessing();
    }

    /* BEGIN TYPED CONSTANT INITIALIZATION ROUTINE */
    public static void fpc_init_typed_consts_helper() {
    }
    /* END TYPED CONSTANT INITIALIZATION ROUTINE */
}
