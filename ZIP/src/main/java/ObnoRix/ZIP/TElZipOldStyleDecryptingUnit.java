/*
 * Decrypts a ZIP entry protected with the traditional PKWARE password cipher, one block at a time.
 * processBlock first collects the 12-byte encryption header, which may arrive over several calls.
 * It then gets a password from doPasswordNeeded, seeds FCtx with it, decrypts the header and
 * compares its check bytes with the entry's CRC or modification time. After the header is
 * accepted, the rest of that block and all later blocks are decrypted with the same FCtx and
 * passed to doOutputData. initializeProcessing must run before each entry because it clears the
 * collected header, and it refuses to run under a FIPS-compliant provider manager.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFIPSCompliantCryptoProviderManager;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.TObject;

public class TElZipOldStyleDecryptingUnit extends TElZipProcessingUnit {
    protected TSBZipPasswordNeededEvent FOnPasswordNeeded;
    protected String FPassword;
    /**
     * Encryption header bytes collected so far, from 0 to 12; initializeProcessing resets this to
     * empty.
     */
    protected byte[] FHeaderData;
    protected boolean FHeaderRead;
    /**
     * When true, any decrypted header is accepted and no invalid-password error is raised.
     */
    protected boolean FIgnorePasswordCheck;
    /**
     * Key state: it is reseeded from the password on each attempt, then carried from the header
     * into the data.
     */
    protected TSBZIPEncryptionContext FCtx;
    /**
     * Fills Password and Cancel for one attempt. A stored non-empty FPassword is returned with
     * Cancel set, so processBlock tries it once and raises an error if it does not match. With no
     * password and no handler, an empty password is tried once in the same way. Only a handler can
     * keep the retry loop running, by leaving Cancel false.
     */
    protected final void doPasswordNeeded(TObject Sender, TSBString Password, TSBBoolean Cancel)
    {  
  if ((FPassword==null?0:FPassword.length()) > 0) 
  {
   TSBString.assign(FPassword).fpcDeepCopy(Password);
   TSBBoolean.assign(true).fpcDeepCopy(Cancel);
  }
  else
   if (FOnPasswordNeeded.method.code == null) 
   {
    TSBString.assign("").fpcDeepCopy(Password);
    TSBBoolean.assign(true).fpcDeepCopy(Cancel);    
   }
   else
   {
    FOnPasswordNeeded.invoke(this,Sender, Password,Cancel);
   }
  }
    
  public TElZipOldStyleDecryptingUnit()
  {
    super();
    
    FCtx = new TSBZIPEncryptionContext();      
    FOnPasswordNeeded = new TSBZipPasswordNeededEvent();
    FIgnorePasswordCheck=false;
    FPassword="";
    FHeaderRead=false;
    FHeaderData= SBUtils.emptyArray();
  }

    @Override
    public void Destroy()
    {
        // Each field is wrapped in a one-element array so the SBUtils helper can replace the
        // field's value.
        byte[][] headerRef = { FHeaderData };
        SBUtils.releaseArray(headerRef);
        FHeaderData = headerRef[0];
        String[] passwordRef = { FPassword };
        SBUtils.releaseString(passwordRef);
        FPassword = passwordRef[0];
        super.Destroy();
    }

    @Override
    public void initializeProcessing()
  {
    super.initializeProcessing();
    if ((Object)FCryptoProviderManager instanceof TElFIPSCompliantCryptoProviderManager)
        throw new EElZipError(SBArcZip.SB_ZIP_ERROR_NO_OLD_ENC_IN_FIPS, "Old-style encryption is not available in FIPS mode");
    // Clearing the collected header lets the unit be reused for a new entry; without this, a
    // reused unit would check the previous entry's header bytes.
    byte[][] headerRef = { FHeaderData };
    SBUtils.setLength(headerRef, 0);
    FHeaderData = headerRef[0];
    FHeaderRead = false;            
  }

    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
        TSBBoolean Cancel = new TSBBoolean();
        TSBString Passwd = new TSBString();
        byte[] Buf= SBUtils.emptyArray();
        byte[] OutBuf= SBUtils.emptyArray();
        int I1 = 0;
        int Sz = 0;      
        boolean CRCValid = false;

        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        TSBString.assign("").fpcDeepCopy(Passwd);
        Buf= SBUtils.emptyArray();
        if (!FHeaderRead)
        {
        // Takes only the bytes still missing from the header. Example: with 5 bytes held and a
        // 20-byte block, Sz = 7 and 13 data bytes are left; a first block of 5 bytes gives Sz = 5,
        // and nothing is output yet.
        I1 = FHeaderData != null ? FHeaderData.length : 0;
        Sz = 12 - I1;
        if (Size[0] < Sz)
            Sz = Size[0];
        byte[][] headerRef = { FHeaderData };
        SBUtils.setLength(headerRef, I1 + Sz);
        FHeaderData = headerRef[0];
        SBUtils.sbMove(Buffer, Index, FHeaderData, I1, Sz);
        // the password is checked once the whole 12-byte encryption header has arrived
        if ((FHeaderData != null ? FHeaderData.length : 0) == 12)
        {
            do
            {
                // Keys are reset and reseeded on every attempt, so a rejected password leaves
                // nothing behind in FCtx.
                doPasswordNeeded(super.FProcessingEntry, Passwd, Cancel);
                SBZipUtils.zipInitializeEncryption(FCtx);
                Buf = SBUtils.bytesOfString(TSBString.assign(Passwd));
                SBZipUtils.zipUpdateKeys(FCtx, Buf, 0, 
                Buf != null ? Buf.length : 0);
                byte[][] bufRef = { Buf };
                SBUtils.releaseArray(bufRef, true);
                Buf = bufRef[0];
                byte[][] outRef = { OutBuf };
                SBUtils.setLength(outRef, 12);
                SBZipUtils.zipDecrypt(FCtx, FHeaderData, 0, 12, outRef, 0);
                OutBuf = outRef[0];
                FHeaderRead = true;
                // with a data descriptor (flag bit 3) the CRC follows the data, and the header
                // holds the DOS modification time in the CRC's high bytes (APPNOTE 6.1.6)
                int Check = (getProcessingEntry().getFlags() & SBZipUtils.ZIP_GENERAL_FLAG_DATA_DESCRIPTOR) != 0
                    ? getProcessingEntry().getAttributes().getRawLastModTime() << 16 : getProcessingEntry().getCRC32();
                if (!FIgnorePasswordCheck)
                    // entries needing a version below 2.0 carry two CRC bytes in the header, newer ones one
                    if (Integer.compareUnsigned(((TElZipProcessingUnit)this).getProcessingEntry().getVersionToExtract(), 20) < 0)
                    {
                        // Example: CRC 0x12345678 expects OutBuf[10] = 0x34 and OutBuf[11] = 0x12
                        // for an entry needing a version below 2.0; otherwise only OutBuf[11] =
                        // 0x12 is checked.
                        if ((Check >>> 16) !=
                        (((OutBuf[11] & 0xFF) << 8) | (OutBuf[10] & 0xFF)))
                            CRCValid = false;
                        else
                            CRCValid = true;
                    }
                    else
                        if ((Check >>> 24) !=
                        (OutBuf[11] & 0xFF))
                            CRCValid = false;
                        else
                            CRCValid = true;
                else
                    CRCValid = true;
            }
            while (!TSBBoolean.or(CRCValid, Cancel));
            byte[][] outRef = { OutBuf };
            SBUtils.releaseArray(outRef);
            OutBuf = outRef[0];
            // CRCValid can be false here only when Cancel ended the loop: the stored or empty
            // password failed, or the handler gave up.
            if (!CRCValid)
                throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PASSWORD, "Invalid password");
        }
        // Skips the header bytes used from this block; Size[0] is written back, so the caller sees
        // how many data bytes remained.
        Index = Index + Sz;
        Size[0] = Size[0] - Sz;
        }
        if (Size[0] > 0)
        {
            byte[][] outRef = { OutBuf };
            SBUtils.setLength(outRef, Size[0]);
            // Data decryption continues from the key state the header left in FCtx, so blocks must
            // be passed in their stream order.
            SBZipUtils.zipDecrypt(FCtx, Buffer, Index, Size[0], outRef, 0);
            OutBuf = outRef[0];
            doOutputData(OutBuf, 0, Size[0]);
            byte[][] releaseRef = { OutBuf };
            SBUtils.releaseArray(releaseRef);
            OutBuf = releaseRef[0];
        }
    }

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

    /**
     * Password used for (de)cryption purposes.
     */
    public void setPassword(String value)
    {
        FPassword = value;
    }

    /**
     * Returns true if old-style encryption header has already been read.
     */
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

    public void setIgnorePasswordCheck(boolean value)
    {
        FIgnorePasswordCheck = value;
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
