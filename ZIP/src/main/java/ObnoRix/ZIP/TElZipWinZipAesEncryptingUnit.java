/*
 * Encrypts one ZIP entry in the WinZip AES format and writes the pieces to the output in order.
 * The first processBlock call, or finalizeProcessing if no data ever came, asks for the password
 * and writes a random salt plus a two-byte password verifier. Later calls encrypt data with AES in
 * counter mode and feed the ciphertext into an HMAC. finalizeProcessing then writes a truncated
 * HMAC and frees the cipher and HMAC objects. initializeProcessing must run first, because it sets
 * the salt size and clears the header flag.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import org.freepascal.rtl.system;

public class TElZipWinZipAesEncryptingUnit extends ObnoRix.ZIP.TElZipWinZipAesBaseUnit
{
    /**
     * Set once the salt, verifier and cipher objects exist; processBlock builds them only while
     * this is false.
     */
    protected boolean FHeaderWritten = false;

    /**
     * Salt length in bytes, which the WinZip AES format ties to the key size.
     */
    protected int FSaltSize = 0;
    
    public void Destroy()
    {
        // Finishing here makes an entry dropped mid-stream still get its authentication code
        // before the base unit is torn down.
        if (FProcessingInProgress)
        {
            finalizeProcessing();
        }
        
        super.Destroy();
    }
    
    public void initializeProcessing()
    {
        super.initializeProcessing();
        // Key sizes other than 128, 192 or 256 bits are rejected before any output is produced.
        switch (FProcessingEntry.getWinZipAesKeySize())
        {
            case 128 : 
                FSaltSize = 8; 
            break;
            case 192 : 
                FSaltSize = 12; 
            break;
            case 256 : 
                FSaltSize = 16; 
            break;
            default : 
                throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid key size");
        
        }
        // Cleared so that the next processBlock writes a new header for this entry.
        FHeaderWritten = false;
    }
    
    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
        TSBString Passwd = new TSBString();
        TSBBoolean Cancel = new TSBBoolean();
        byte[] IV = new byte[0];
        byte[] Salt = new byte[0];
        byte[] AesKey = new byte[0];
        byte[] HmacKey = new byte[0];
        byte[] KeyData = new byte[0];
        byte[] OutBuf = new byte[0];
        int aesAlgorithm;
        int KeySize;
        int Sz;
        // by-reference holder for the array helpers
        byte[][] ref = new byte[1][];
        
        // Cancel starts false, so it is true below only if the password handler set it.
        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        KeyData = SBUtils.emptyArray();
        if (!FHeaderWritten)
        {
            doPasswordNeeded(FProcessingEntry, Passwd, Cancel);
            // A stored password comes with Cancel set only to stop further requests; Cancel
            // without a password means the request was cancelled, so nothing is encrypted.
            // Processing ends with it, so freeing the unit asks for no password again.
            if (TSBBoolean.assign(Cancel) && ((Passwd.value == null) ? 0 : Passwd.value.length()) == 0)
            {
                FProcessingInProgress = false;
                throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PASSWORD, "Invalid password");
            }
            // A fresh random salt per entry gives each entry different keys, even with the same
            // password.
            ref[0] = Salt;
            SBUtils.setLength(ref, FSaltSize);
            Salt = ref[0];
            SBRandom.sbRndGenerate(Salt, 0, FSaltSize);
            // The key size goes from bits to bytes, so 256 gives 32.
            KeySize = FProcessingEntry.getWinZipAesKeySize() >>> 3;
            // For 32-byte keys this derives 2*32+2 = 66 bytes: bytes 0-31 are the AES key, 32-63
            // the HMAC key, and 64-65 the password verifier.
            KeyData = deriveKeyPBKDF2(SBUtils.bytesOfString(TSBString.assign(Passwd)), Salt, (KeySize
                << 1) + 2);
            ref[0] = Salt;
            // The verifier is appended to the salt so that one output call writes the whole
            // header, for example 16+2 = 18 bytes with AES-256.
            SBUtils.setLength(ref, FSaltSize + 2);
            Salt = ref[0];
            Salt[FSaltSize] = (byte)(KeyData[KeySize << 1] & 0xff);
            Salt[FSaltSize + 1] = 
              (byte)(KeyData[(KeySize << 1) + 1] & 0xff);
            ref[0] = AesKey;
            SBUtils.setLength(ref, KeySize);
            AesKey = ref[0];
            ref[0] = HmacKey;
            SBUtils.setLength(ref, KeySize);
            HmacKey = ref[0];
            ref[0] = IV;
            SBUtils.setLength(ref, 16);
            IV = ref[0];
            SBUtils.sbMove(KeyData, 0, AesKey, 0, KeySize);
            SBUtils.sbMove(KeyData, KeySize, HmacKey, 0, KeySize);
            ref[0] = KeyData;
            SBUtils.releaseArray(ref, true);
            KeyData = ref[0];
            // The counter block starts at 1, and the CTR context below counts it little-endian.
            system.fillchar(IV, 16, (byte)0);
            IV[0] = 1;
            switch (FProcessingEntry.getWinZipAesKeySize())
            {
                case 128 : 
                    // AES-128
                    aesAlgorithm = 28677;
                break;
                case 192 : 
                    // AES-192
                    aesAlgorithm = 28678;
                break;
                default : 
                    // AES-256
                    aesAlgorithm = 28679;
                break;
            
            }
            FAESKey = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            FAESKey.setKey(AesKey);
            ref[0] = AesKey;
            SBUtils.releaseArray(ref, true);
            AesKey = ref[0];
            // Either the crypto provider runs CTR itself, or ECB is used here and transformCTR
            // steps FCounter.
            if (!FUseOwnCtr)
            {
                FAESKey.setIV(IV);
                ref[0] = IV;
                SBUtils.releaseArray(ref);
                IV = ref[0];
                FAESCtx = new TElAESSymmetricCrypto(aesAlgorithm, TSBSymmetricCryptoMode.cmCTR, 
                  FCryptoProviderManager, null);
                FAESCtx.setPadding(TSBSymmetricCipherPadding.cpNone);
                FAESCtx.setCTRLittleEndian(true);
            }
            else
            {
                // The IV array becomes the running counter, so unlike in the other branch it is
                // not released.
                FCounter = IV;
                FAESCtx = new TElAESSymmetricCrypto(aesAlgorithm, TSBSymmetricCryptoMode.cmECB, 
                  FCryptoProviderManager, null);
                FAESCtx.setPadding(TSBSymmetricCipherPadding.cpNone);
            }
            
            FAESCtx.setKeyMaterial(FAESKey);
            FAESCtx.initializeEncryption();
            FHMACKey = new TElHMACKeyMaterial(FCryptoProviderManager, null);
            FHMACKey.setKey(HmacKey);
            ref[0] = HmacKey;
            SBUtils.releaseArray(ref);
            HmacKey = ref[0];
            // HMAC-SHA1
            FHMACCtx = new TElHashFunction(29441, 
              FHMACKey, FCryptoProviderManager, null);
            doOutputData(Salt, 0, FSaltSize + 2);
            ref[0] = Salt;
            SBUtils.releaseArray(ref);
            Salt = ref[0];
            FHeaderWritten = true;
        }
        
        // A zero size writes only the header, which finalizeProcessing relies on for empty
        // entries.
        if (Size[0] > 0)
        {
            Sz = Size[0];
            ref[0] = OutBuf;
            SBUtils.setLength(ref, Sz);
            OutBuf = ref[0];
            if (!FUseOwnCtr)
            {
                TElSymmetricCrypto crypto = FAESCtx;
                ref[0] = OutBuf;
                int encrypted = crypto.encryptUpdate(Buffer, Index, Sz, ref, 0, Sz);
                OutBuf = ref[0];
                // The count the cipher reports sets how many bytes are authenticated and written.
                Sz = encrypted;
            }
            else
            {
                ref[0] = OutBuf;
                transformCTR(Buffer, Index, Sz, ref, 0);
                OutBuf = ref[0];
            }
            
            // The HMAC covers the ciphertext, not the plaintext, so a reader can check it before
            // decrypting.
            FHMACCtx.update(OutBuf, 0, Sz);
            doOutputData(OutBuf, 0, Sz);
            ref[0] = OutBuf;
            SBUtils.releaseArray(ref);
            OutBuf = ref[0];
        }
        
    }
    
    public void finalizeProcessing()
    {
        byte[] HMAC = new byte[0];
        int Sz;
        byte[][] ref = new byte[1][];
        Object[] objRef = new Object[1];
        
        // An entry that received no data still needs a header, and FHMACCtx must exist before
        // finish is called below.
        if (!FHeaderWritten)
        {
            Sz = 0;
            ref[0] = HMAC;
            SBUtils.setLength(ref, 0);
            HMAC = ref[0];
            processBlock(HMAC, 0, new int[]{ Sz });
        }
        
        HMAC = FHMACCtx.finish();
        // WinZip AES stores a truncated 10-byte authentication code
        doOutputData(HMAC, 0, 10);
        ref[0] = HMAC;
        SBUtils.releaseArray(ref);
        HMAC = ref[0];
        // Each object goes through a one-element holder, and the field takes back whatever the
        // free call leaves there.
        objRef[0] = FHMACCtx;
        SBUtils.freeAndNil(objRef);
        FHMACCtx = (TElHashFunction) objRef[0];
        objRef[0] = FHMACKey;
        SBUtils.freeAndNil(objRef);
        FHMACKey = (TElHMACKeyMaterial) objRef[0];
        objRef[0] = FAESCtx;
        SBUtils.freeAndNil(objRef);
        FAESCtx = (TElSymmetricCrypto) objRef[0];
        objRef[0] = FAESKey;
        SBUtils.freeAndNil(objRef);
        FAESKey = (TElSymmetricKeyMaterial) objRef[0];
        // The base class is finalized only after this class's objects have been released.
        super.finalizeProcessing();
    }

}
