/*
 * Encrypts a ZIP entry with the traditional password scheme as data streams through.
 * initializeProcessing keys FCtx from FPassword once per entry, so the password must be set before
 * it runs. The first processBlock call then emits a 12-byte encrypted header of random bytes that
 * carry CRC check bytes. Every block after it is encrypted with the same FCtx and passed to
 * doOutputData. finalizeProcessing makes sure the header is written even for an entry with no
 * data, and FIPS mode is refused.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFIPSCompliantCryptoProviderManager;

import org.freepascal.rtl.system;

/* TElZipOldStyleEncryptingUnit implementation */

public class TElZipOldStyleEncryptingUnit extends TElZipProcessingUnit {
    protected TSBZIPEncryptionContext FCtx;
    protected String FPassword;
    /**
     * Set once the header has been emitted; initializeProcessing clears it so each entry gets its
     * own header.
     */
    protected boolean FHeaderWritten;
    protected TSBZipPasswordNeededEvent FOnPasswordNeeded;

    static {
        fpc_init_typed_consts_helper();
    }

    @Override
    public void Destroy()
    {
        String[] inArray6 = new String[1];
        inArray6[0] = FPassword;
        SBUtils.releaseString(inArray6);
        FPassword = inArray6[0];
        super.Destroy();
    }

    @Override
    public void initializeProcessing()
    {
        byte[] Buf = new byte[0];

        super.initializeProcessing();
        // Only a FIPS-compliant provider manager is rejected; a null manager is allowed.
        if ((FCryptoProviderManager == null) || (!((Object) FCryptoProviderManager instanceof TElFIPSCompliantCryptoProviderManager))) {
            SBZipUtils.zipInitializeEncryption(FCtx);
            Buf = SBUtils.bytesOfString(FPassword);
            SBZipUtils.zipUpdateKeys(FCtx, Buf, 0, Buf == null ? 0 : Buf.length);
            byte[][] inArray7 = new byte[1][];
            inArray7[0] = Buf;
            SBUtils.releaseArray(inArray7, true);
            Buf = inArray7[0];
            FHeaderWritten = false;
        } else
            throw new EElZipError(124956, "Old-style encryption is not available in FIPS mode");
    }

    @Override
    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
        byte[] Header = new byte[0];
        byte[] OutBuf = new byte[0];

        // The header precedes all data, so the entry's CRC32 and version to extract must already
        // be set when the first block arrives.
        if (!FHeaderWritten) {
            Header = (byte[])system.fpc_setlength_dynarr_generic(Header, new byte[12], false, true);
            OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[12], false, true);
            // Random fill covers the bytes the check does not overwrite; only byte 11, or bytes 10
            // and 11, are replaced below.
            SBRandom.sbRndGenerate(Header,0,12);
            // older entries carry the two high-order CRC bytes, newer ones only the top byte
            if (Integer.compareUnsigned(getProcessingEntry().getVersionToExtract(), 20) < 0) {
                // Example: with CRC32 0x12345678 and a version below 20, Header[10] becomes 0x34
                // and Header[11] becomes 0x12; from version 20 on, only Header[11] becomes 0x12
                // and byte 10 stays random.
                Header[10] = (byte) (getProcessingEntry().getCRC32() >>> 16 & 0xff);
                Header[11] = (byte)(getProcessingEntry().getCRC32() >>> 24 & 255 &0xff);
            } else Header[11] = (byte) (getProcessingEntry().getCRC32() >>> 24 & 0xff);
            byte[][] outArray3 = new byte[1][];
            outArray3[0] = OutBuf;
            // Header and data share FCtx with no reset between them, matching the decrypting side,
            // which also continues from its header.
            SBZipUtils.zipEncrypt(FCtx, Header, 0, 12, outArray3, 0);
            OutBuf = outArray3[0];
            doOutputData(OutBuf, 0, 12);
            FHeaderWritten = true;
            byte[][] inArray8 = new byte[1][];
            inArray8[0] = Header;
            SBUtils.releaseArray(inArray8);
            Header = inArray8[0];
            byte[][] inArray9 = new byte[1][];
            inArray9[0] = OutBuf;
            SBUtils.releaseArray(inArray9);
            OutBuf = inArray9[0];
        }
        // A zero Size, as passed from finalizeProcessing, outputs only the header.
        if (Size[0] > 0) {
            OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[Size[0]], false, true);
            byte[][] outArray4 = new byte[1][];
            outArray4[0] = OutBuf;
            SBZipUtils.zipEncrypt(FCtx, Buffer, Index, Size[0], outArray4, 0);
            OutBuf = outArray4[0];
            doOutputData(OutBuf, 0, Size[0]);
            byte[][] inArray10 = new byte[1][];
            inArray10[0] = OutBuf;
            SBUtils.releaseArray(inArray10);
            OutBuf = inArray10[0];
        }
    }

    @Override
    public void finalizeProcessing()
    {
        byte[] Buf = new byte[0];
        int[] sizeHolder = new int[1];
        int size = 0;

        // An entry with no data never reaches processBlock otherwise, so an empty call writes the
        // 12-byte header on its own.
        if (!FHeaderWritten)
            processBlock(Buf, 0, sizeHolder);
        size = sizeHolder[0];

        super.finalizeProcessing();
    }

    public String getPassword()
    {
        String result = "";

        result = FPassword;
        return result;
    }

    public void setPassword(String __fpc_newval__)
    {
        FPassword = __fpc_newval__;
    }

    public TSBZipPasswordNeededEvent getOnPasswordNeeded()
    {
        TSBZipPasswordNeededEvent result = new TSBZipPasswordNeededEvent();

        FOnPasswordNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnPasswordNeeded(TSBZipPasswordNeededEvent __fpc_newval__)
    {
        __fpc_newval__.fpcDeepCopy(FOnPasswordNeeded);
    }

    /* BEGIN Create() WRAPPER */
    public TElZipOldStyleEncryptingUnit()
    {
        super();
        FCtx = new TSBZIPEncryptionContext();
        FOnPasswordNeeded = new TSBZipPasswordNeededEvent();
        FPassword = "";
        FHeaderWritten = false;
    }
    /* END Create() WRAPPER */

    /* BEGIN TYPED CONSTANT INITIALIZATION ROUTINE */
    public static void fpc_init_typed_consts_helper() {
    }
    /* END TYPED CONSTANT INITIALIZATION ROUTINE */
}
