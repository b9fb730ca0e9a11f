/*
 * Encrypts a ZIP entry as a stream with the traditional PKWARE password cipher.
 * initializeProcessing seeds FCtx from FPassword, so the password must be set before it runs. The
 * first processBlock call emits a 12-byte encrypted header ahead of the data. Each block's bytes
 * are then encrypted with the continuing key state and sent to doOutputData. finalizeProcessing
 * ensures the header is written even when no block arrived.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFIPSCompliantCryptoProviderManager;

public class TElZipOldStyleEncryptingUnit extends TElZipProcessingUnit {
    protected TSBZipPasswordNeededEvent FOnPasswordNeeded;
    /**
     * Set once the 12-byte header has been output; initializeProcessing resets it for each entry.
     */
    protected boolean FHeaderWritten;
    protected String FPassword;
    protected TSBZIPEncryptionContext FCtx;

    public TElZipOldStyleEncryptingUnit()
    {
        super();
        FCtx = new TSBZIPEncryptionContext();
        FOnPasswordNeeded = new TSBZipPasswordNeededEvent();
        FPassword = "";
        FHeaderWritten = false;
    }

    @Override
    public void Destroy()
    {
        String[] passwordRef = { FPassword };
        SBUtils.releaseString(passwordRef);
        FPassword = passwordRef[0];
        super.Destroy();
    }

    public void initializeProcessing()
    {
        byte[] Buf= SBUtils.emptyArray();

        super.initializeProcessing();
        if ((Object)FCryptoProviderManager instanceof TElFIPSCompliantCryptoProviderManager)
            throw new EElZipError(SBArcZip.SB_ZIP_ERROR_NO_OLD_ENC_IN_FIPS, "Old-style encryption is not available in FIPS mode");
        // Keys are derived once per entry here, and every later header and data byte continues
        // from this state.
        SBZipUtils.zipInitializeEncryption(FCtx);
        Buf = SBUtils.bytesOfString(FPassword);
        SBZipUtils.zipUpdateKeys(FCtx, Buf, 0, Buf != null ? Buf.length : 0);
        byte[][] bufRef = { Buf };
        // The password bytes are released as soon as the keys have absorbed them.
        SBUtils.releaseArray(bufRef, true);
        Buf = bufRef[0];
        FHeaderWritten = false;            
    }

    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
        byte[] Header= SBUtils.emptyArray();
        byte[] OutBuf= SBUtils.emptyArray();
        if (!FHeaderWritten)
        {
            byte[][] headerRef = { Header };
            SBUtils.setLength(headerRef, 12);
            Header = headerRef[0];
            byte[][] outRef = { OutBuf };
            SBUtils.setLength(outRef, 12);
            OutBuf = outRef[0];
            // Header bytes stay random except the last one or two, which are overwritten with CRC
            // bytes that serve as the reader's password check.
            SBRandom.sbRndGenerate(Header, 0, 12);
            // entries needing a version below 2.0 carry two CRC bytes in the header, newer ones one
            if (Integer.compareUnsigned(((TElZipProcessingUnit)this).getProcessingEntry().getVersionToExtract(), 20) < 0)
            {
                // Example: CRC 0x12345678 sets Header[10] = 0x34 and Header[11] = 0x12. The CRC is
                // read when the first block arrives, so the entry's CRC32 must already be set by
                // then.
                Header[10] = (byte)((((TElZipProcessingUnit)this).getProcessingEntry().getCRC32() >>> 16)  & 0xFF);
                Header[11] = (byte)((((TElZipProcessingUnit)this).getProcessingEntry().getCRC32() >>> 24)  & 0xFF);
            }
            else
                Header[11] = (byte)((((TElZipProcessingUnit)this).getProcessingEntry().getCRC32() >>> 24)  & 0xFF);
            // Encrypting the header first advances FCtx, so the data after it is encrypted with
            // the key state a reader has after decrypting those 12 bytes.
            SBZipUtils.zipEncrypt(FCtx, Header, 0, 12, outRef, 0);
            OutBuf = outRef[0];
            doOutputData(OutBuf, 0, 12);
            FHeaderWritten = true;
            byte[][] headerReleaseRef = { Header };
            SBUtils.releaseArray(headerReleaseRef);
            Header = headerReleaseRef[0];
            byte[][] outReleaseRef = { OutBuf };
            SBUtils.releaseArray(outReleaseRef);
            OutBuf = outReleaseRef[0];
        }
        // A zero-size call still emits the header above, which finalizeProcessing relies on.
        if (Size[0] > 0)
        {
            byte[][] outRef = { OutBuf };
            SBUtils.setLength(outRef, Size[0]);
            SBZipUtils.zipEncrypt(FCtx, Buffer, Index, Size[0], outRef, 0);
            OutBuf = outRef[0];
            doOutputData(OutBuf, 0, Size[0]);
            byte[][] releaseRef = { OutBuf };
            SBUtils.releaseArray(releaseRef);
            OutBuf = releaseRef[0];
        }
    }

    public void finalizeProcessing()
    {
        byte[] Buf= SBUtils.emptyArray();
        int size = 0;

        // An entry with no data never reaches processBlock, so a zero-length block is passed
        // through to emit the header; otherwise the output would lack the 12 bytes the decrypting
        // side waits for before checking the password.
        if (!FHeaderWritten)
        {
            byte[][] bufRef = { Buf };
            SBUtils.setLength(bufRef, 0);
            Buf = bufRef[0];
            size = 0;
            int[] sizeRef = { size };
            processBlock(Buf, 0, sizeRef);
            size = sizeRef[0];
        }
        super.finalizeProcessing();
    }

    public String getPassword()
    {
        String result = "";
        result = FPassword;
        return result;
    }

    public void setPassword(String value)
    {
        FPassword = value;
    }

    /**
     * Returns a new event object filled from the stored one by fpcDeepCopy; the setter copies into
     * the stored object in the same way.
     */
    public TSBZipPasswordNeededEvent getOnPasswordNeeded()
    {
        TSBZipPasswordNeededEvent result = new TSBZipPasswordNeededEvent();
        FOnPasswordNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnPasswordNeeded(TSBZipPasswordNeededEvent value)
    {
        value.fpcDeepCopy(FOnPasswordNeeded);
    }

}
