/*
 * Decrypts a ZIP entry protected with the traditional password scheme as its bytes stream in.
 * processBlock first gathers the 12-byte encryption header, which may be split over several calls.
 * It then gets a password, keys FCtx with it and checks the decrypted header against the entry's
 * CRC32, retrying while the password source allows. After the header, every remaining byte is
 * decrypted with the same FCtx and passed on through doOutputData. initializeProcessing must run
 * before the first block of each entry, because it clears the header buffer and flag; it refuses
 * to run under a FIPS-compliant provider manager.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFIPSCompliantCryptoProviderManager;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/* TElZipOldStyleDecryptingUnit implementation */

public class TElZipOldStyleDecryptingUnit extends TElZipProcessingUnit {
    /**
     * Key state shared by the header check and the data decryption that follows it.
     */
    protected TSBZIPEncryptionContext FCtx;
    protected String FPassword;
    /**
     * Encrypted header bytes collected so far; it grows across calls until it holds exactly 12.
     */
    protected byte [] FHeaderData;
    protected boolean FHeaderRead;
    /**
     * When true, any password is accepted after a single attempt.
     */
    protected boolean FIgnorePasswordCheck;
    protected TSBZipPasswordNeededEvent FOnPasswordNeeded;

    static {
        fpc_init_typed_consts_helper();
    }

    @Override
    public void Destroy()
    {
        byte[][] inArray1 = new byte[1][];
        inArray1[0] = FHeaderData;
        SBUtils.releaseArray(inArray1);
        FHeaderData = inArray1[0];
        String[] inArray2 = new String[1];
        inArray2[0] = FPassword;
        SBUtils.releaseString(inArray2);
        FPassword = inArray2[0];
        super.Destroy();
    }

    /**
     * Fills Passphrase and Cancel for one attempt. A stored password is offered once with Cancel
     * set, so a wrong one ends the retry loop in processBlock. Without a stored password the event
     * handler decides both values; with no handler, an empty passphrase is returned and Cancel is
     * set.
     */
    protected final void doPasswordNeeded(TObject Param, TSBString Passphrase, TSBBoolean Cancel)
    {
        if ((FPassword == null ? 0 : FPassword.length()) <= 0)
        {
            if (FOnPasswordNeeded.method.code == null) {
                TSBString.assign("").fpcDeepCopy(Passphrase);
                TSBBoolean.assign(true).fpcDeepCopy(Cancel);
            } else this.FOnPasswordNeeded.invoke(this,Param,Passphrase,Cancel);
        } else
        {
            TSBString.assign(FPassword).fpcDeepCopy(Passphrase);
            TSBBoolean.assign(true).fpcDeepCopy(Cancel);
        }
    }

    @Override
    public void initializeProcessing()
    {
        super.initializeProcessing();
        if ((FCryptoProviderManager == null) || (!((Object) FCryptoProviderManager instanceof TElFIPSCompliantCryptoProviderManager))) {
            // Clearing the header state here lets one unit be reused for another entry; FCtx
            // itself is rekeyed later, once the header is complete.
            FHeaderData = new byte[0];
            FHeaderRead = false;
        } else
            throw new EElZipError(124956, "Old-style encryption is not available in FIPS mode");
    }

    @Override
    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
        TSBBoolean Cancel = new TSBBoolean();
        TSBString Passwd = new TSBString();
        int I1 = 0;
        int Sz = 0;
        byte[] Buf = new byte[0];
        byte[] OutBuf = new byte[0];
        boolean CRCValid = false;

        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        TSBString.assign("").fpcDeepCopy(Passwd);
        Buf = SBUtils.emptyArray();
        if (!FHeaderRead) {
            I1 = FHeaderData == null ? 0 : FHeaderData.length;
            // Takes only what the header still lacks. Example: a first call with Size 5 stores 5
            // bytes and leaves nothing to decrypt; a second call with Size 100 takes the missing
            // 7, and the other 93 are decrypted below.
            Sz = 12 - I1;
            if (Size[0] < Sz)
                Sz = Size[0];
            FHeaderData = (byte[])system.fpc_setlength_dynarr_generic(FHeaderData, new byte[Sz+I1], false, true);
            SBUtils.sbMove(Buffer, Index, FHeaderData, I1, Sz);
            if ((FHeaderData == null ? 0 : FHeaderData.length) == 12) {
                do {
                    doPasswordNeeded(FProcessingEntry, Passwd, Cancel);
                    // Each attempt rekeys from a fresh context, so keys derived from a rejected
                    // password do not carry into the next attempt.
                    SBZipUtils.zipInitializeEncryption(FCtx);
                    Buf = SBUtils.bytesOfString(TSBString.assign(Passwd));
                    SBZipUtils.zipUpdateKeys(FCtx,Buf,0,Buf == null ? 0 : Buf.length);
                    byte[][] inArray3 = new byte[1][];
                    inArray3[0] = Buf;
                    SBUtils.releaseArray(inArray3, true);
                    Buf = inArray3[0];
                    OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[12], false, true);
                    byte[][] outArray1 = new byte[1][];
                    outArray1[0] = OutBuf;
                    // The ciphertext in FHeaderData is left intact, so a retry decrypts the same
                    // 12 bytes; the decrypted copy goes to OutBuf.
                    SBZipUtils.zipDecrypt(FCtx, FHeaderData, 0, 12, outArray1, 0);
                    OutBuf = outArray1[0];
                    FHeaderRead = true;
                    // older entries carry the two high-order CRC bytes, newer ones only the top byte
                    if (!FIgnorePasswordCheck)
                        if (Integer.compareUnsigned(getProcessingEntry().getVersionToExtract(), 20) < 0) {
                                // Example: with CRC32 0x12345678 and a version below 20, the check
                                // expects OutBuf[10] = 0x34 and OutBuf[11] = 0x12; otherwise it
                                // expects only OutBuf[11] = 0x12.
                                CRCValid = (((OutBuf[11] & 255) << 8) | (OutBuf[10] & 255)) == (getProcessingEntry().getCRC32() >>> 16);
                        } else {
                                CRCValid = (OutBuf[11] & 255) == (getProcessingEntry().getCRC32() >>> 24);
                        }
                    else CRCValid = true;
                } while (!TSBBoolean.or(CRCValid, Cancel));
                byte[][] inArray4 = new byte[1][];
                inArray4[0] = OutBuf;
                SBUtils.releaseArray(inArray4);
                OutBuf = inArray4[0];
                // A bad header gets here only when Cancel ended the loop, whether Cancel was set
                // by the handler or by the stored-password or no-handler path.
                if (!CRCValid)
                    throw new EElZipError(124937, "Invalid password");
            }
            // Size is written back through its array, so the caller sees how many bytes remained
            // after the header; Index is moved only locally.
            Index += Sz;
            Size[0] -= Sz;
        }
        if (Size[0] > 0) {
            OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[Size[0]], false, true);
            byte[][] outArray2 = new byte[1][];
            outArray2[0] = OutBuf;
            // FCtx continues from the header without a reset, so data bytes must arrive in order
            // directly after the header.
            SBZipUtils.zipDecrypt(FCtx, Buffer, Index, Size[0], outArray2, 0);
            OutBuf = outArray2[0];
            doOutputData(OutBuf, 0, Size[0]);
            byte[][] inArray5 = new byte[1][];
            inArray5[0] = OutBuf;
            SBUtils.releaseArray(inArray5);
            OutBuf = inArray5[0];
        }
    }

    @Override
    public void finalizeProcessing()
    {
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

    public boolean getHeaderRead()
    {
        boolean result = false;

        result = FHeaderRead;
        return result;
    }

    public boolean getIgnorePasswordCheck()
    {
        boolean result = false;

        result = FIgnorePasswordCheck;
        return result;
    }

    public void setIgnorePasswordCheck(boolean __fpc_newval__)
    {
        FIgnorePasswordCheck = !!__fpc_newval__;
    }

    public TSBZipPasswordNeededEvent getOnPasswordNeeded()
    {
        TSBZipPasswordNeededEvent result = new TSBZipPasswordNeededEvent();

        // Returns a copy, so changing the returned event does not alter the handler held by this
        // unit.
        FOnPasswordNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnPasswordNeeded(TSBZipPasswordNeededEvent __fpc_newval__)
    {
        __fpc_newval__.fpcDeepCopy(FOnPasswordNeeded);
    }

    /* BEGIN Create() WRAPPER */
    public TElZipOldStyleDecryptingUnit()
    {
        super();
        FCtx = new TSBZIPEncryptionContext();
        FOnPasswordNeeded = new TSBZipPasswordNeededEvent();
        FIgnorePasswordCheck = false;
        FPassword = "";
        FHeaderRead = false;
        FHeaderData = SBUtils.emptyArray();
    }
    /* END Create() WRAPPER */

    /* BEGIN TYPED CONSTANT INITIALIZATION ROUTINE */
    public static void fpc_init_typed_consts_helper() {
    }
    /* END TYPED CONSTANT INITIALIZATION ROUTINE */
}
