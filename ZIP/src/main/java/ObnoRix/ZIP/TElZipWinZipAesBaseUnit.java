/*
 * Supplies the shared machinery for AES-based WinZip encryption units: PBKDF2 key derivation built
 * on HMAC-SHA1, an AES counter-mode keystream transform, and password lookup. deriveKeyPBKDF2
 * calls prfhmacsha1 1000 times per 20-byte output block. transformCTR relies on FAESCtx being set
 * and FCounter holding at least 16 bytes, and it keeps unused keystream in FCTRTail between calls.
 * initializeProcessing resets the counter and tail and sets FUseOwnCtr only for a FIPS-compliant
 * provider manager. Destroy finishes any processing in progress before freeing the crypto objects
 * and buffers.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFIPSCompliantCryptoProviderManager;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.TObject;

//Base class for AES-based WinZip encryption
public class TElZipWinZipAesBaseUnit extends TElZipProcessingUnit
{
	
    /**
     * An empty or null value makes doPasswordNeeded fall back to the OnPasswordNeeded handler.
     */
    protected String FPassword; // : String;
    protected TSBZipPasswordNeededEvent FOnPasswordNeeded = new TSBZipPasswordNeededEvent();

    /**
     * The HMAC context and key are freed as a pair in Destroy, guarded only by the context being
     * non-null.
     */
    protected TElHashFunction FHMACCtx; // : TElHashFunction; // HMAC implementation for verifying message authentication codes
    protected TElHMACKeyMaterial FHMACKey; // : TElHMACKeyMaterial;
    protected TElSymmetricCrypto FAESCtx; // : TElSymmetricCrypto; // AES implementation
    protected TElSymmetricKeyMaterial FAESKey; // : TElSymmetricKeyMaterial;
    /**
     * Holds keystream bytes already produced by AES but not yet XORed with data, so consecutive
     * transformCTR calls continue one stream.
     */
    protected byte[] FCTRTail; // : ByteArray; // a caching buffer for AES encryption
    /**
     * Counter block whose first 16 bytes are copied and encrypted; it is incremented starting from
     * byte 0, carrying upward.
     */
    protected byte[] FCounter; // : ByteArray;
    protected boolean FUseOwnCtr; // : Boolean; // should we use our own AES CTR implementation (only needed for FIPS-compliant crypto providers)
    
    /**
     * Calculate HMAC-SHA1 between the key and salt.
     * @param Key 
     * @param Salt
     * @return HMAC-SHA1 value
     */
    protected final byte[] prfhmacsha1(byte[] Key, byte[] Salt)
    {
    	byte[] Result = new byte[0]; // : ByteArray;
    	TElHashFunction Hash = null; // : TElHashFunction;
    	TElHMACKeyMaterial Key1 = null; // : TElHMACKeyMaterial;
        Key1 = new TElHMACKeyMaterial(FCryptoProviderManager, null);
        Key1.setKey(Key);
        // 29441: HMAC-SHA1 algorithm id
        Hash = new TElHashFunction(29441, Key1, FCryptoProviderManager, null);
        try 
        {
            Hash.update(Salt);
            Result = Hash.finish();
        } 
        finally 
        {
            // Freeing happens in finally, so both the hash object and its key material are
            // released even if update or finish throws; the hash goes before the key it was built
            // on.
            Object[] tempObjectArray3 = new Object[]{Hash};
            SBUtils.freeAndNil(tempObjectArray3);
            Hash = (TElHashFunction)tempObjectArray3[0];
            Object[] tempObjectArray2 = new Object[]{Key1};
            SBUtils.freeAndNil(tempObjectArray2);
            Key1 = (TElHMACKeyMaterial)tempObjectArray2[0];
        }
        return Result;
    }
    
    
    /**
     * Derives the encryption key from the password and salt, as specified in PKCS#5 PBKDF2
     * @param Password
     * @param Salt
     * @param KeySize size of the derived key in bytes
     * @return the derived key
     */
    protected final byte[] deriveKeyPBKDF2(byte[] Password, byte[] Salt, int KeySize)
    {
        byte[] Result = new byte[0]; // : ByteArray;
        byte[] Chunk = new byte[0]; byte[] U = new byte[0]; // : ByteArray;
        int c = 0; int k = 0, i = 0, j = 0; // : integer;
        // Number of 20-byte SHA-1 blocks needed, rounded up: KeySize 34 gives 33/20+1 = 2 blocks
        // (40 bytes), trimmed back to 34 at the end.
        c  = (KeySize - 1) / 20 + 1;

        byte[][] ResultRef = new byte[][]{Result};
        SBUtils.setLength(ResultRef, c * 20);
        Result = ResultRef[0];
        
        byte[][] ChunkRef = new byte[][]{Chunk};
        SBUtils.setLength(ChunkRef, 20);
        Chunk = ChunkRef[0];
        
        
        for (i = 0; i <= c -1; i++)
        {
            // Chunk accumulates the XOR of every iteration's HMAC output for this block, so it
            // must restart at zero for each block.
            SBUtils.fillByteArray(Chunk, 0, 20, (byte)0);
            byte[][] URef = new byte[][]{U};
            // The first HMAC input is the salt followed by 4 bytes for the block number; a null
            // salt counts as empty.
            SBUtils.setLength(URef, (Salt != null ? Salt.length : 0) + 4);
            U = URef[0];
            
            SBUtils.sbMove(Salt,0,U,0, ((Salt) != null? (Salt).length : 0));
            k = ((Salt) != null? (Salt).length : 0);
            URef[0] = U;
            // The block number written after the salt is 1-based (i + 1).
            SBUtils.getBytes32(i + 1, URef, k);
            U = URef[0];
            // Fixed count of 1000 iterations: each output U is fed back as the next HMAC input,
            // always keyed with the password.
            for (k = 0; k<=999; k++) 
            {
                U = prfhmacsha1(Password, U);
                for (j = 0; j<=19; j++) 
                {
                    Chunk[j] = (byte)(0xFF & ((0xFF & Chunk[j]) ^ (0xFF & U[j])));
                }
            } 
            
            SBUtils.sbMove(Chunk,0,Result,i * 20,20);
        }
        
        ResultRef[0] = Result;
        // Drops the excess bytes of the last 20-byte block so the result is exactly KeySize long.
        SBUtils.setLength(ResultRef, KeySize);
        Result = ResultRef[0];
        
        ChunkRef[0] = Chunk;
        byte[][] URef = new byte[][]{U};
        SBUtils.releaseArrays(ChunkRef, URef);
        Chunk = ChunkRef[0];
        U = URef[0];

        return Result;
    }
    
    /**
     * Encrypt/Decrypt some data with AES in CTR mode
     *      
     * @param InBuffer
     * @param Index
     * @param Size 
     * @param OutBuffer
     * @param OutIndex
     */
    protected final void transformCTR(byte[] InBuffer, int Index, int Size, byte[][] OutBuffer, int OutIndex)
    {
        int OldSize = 0, AddSize = 0, i = 0, j = 0;
        AddSize = 0;
        OldSize = ((FCTRTail) != null ? (FCTRTail).length : 0);
        // New keystream is generated only when the cached tail cannot cover Size bytes; otherwise
        // the tail alone is used.
        if (OldSize < Size) 
        {
            // Rounds the shortfall up to whole 16-byte blocks: OldSize 5, Size 40 gives
            // (40+15-5)>>>4 = 3 blocks, 48 bytes, so the tail grows to 53.
            AddSize = ((Size + 15 - OldSize) >>> 4) << 4;
            
            byte[][] TailRef = new byte[][]{FCTRTail};
            SBUtils.setLength(TailRef, OldSize + AddSize);
            FCTRTail = TailRef[0];
            
            for (i = 0; i <= (AddSize >>> 4) - 1; i++)
            {
                for (j = 0; j<=15; j++) 
                {
                    // Each new block starts as a copy of the current counter value, appended after
                    // any leftover keystream.
                    FCTRTail[OldSize + (i << 4) + j] = (byte)(0xFF & (0xFF & FCounter[j]));
                }
                for (j = 0; j<=15; j++) 
                {
                    // Increments the counter with carry: a byte that wraps to zero carries into
                    // the next byte, and the loop stops at the first byte that did not wrap.
                    FCounter[j] = (byte)(0xFF & (((0xFF & FCounter[j])+1)));
                    if ((0xFF & (FCounter[j]) & 0xFF) != 0) 
                    {
                        break;
                    }
                }
            } 
            TailRef[0] = FCTRTail;
            // Encrypts the counter blocks in place, turning them into keystream; AddSize takes the
            // byte count that encryptUpdate returns.
            AddSize = FAESCtx.encryptUpdate(FCTRTail, OldSize, AddSize, TailRef, OldSize, AddSize);
            FCTRTail = TailRef[0];
        }
        for (i = 0; i<=Size - 1; i++)
        {
            // XOR with the keystream both encrypts and decrypts, so one method serves both
            // directions.
            OutBuffer[0][OutIndex + i] = (byte)(0xFF & ((0xFF & InBuffer[Index + i]) ^ (0xFF & FCTRTail[i])));
        }
        // Leftover keystream, 53 - 40 = 13 bytes in the example above, is shifted to the front for
        // the next call.
        i = OldSize + AddSize - Size;
        if (i > 0) 
        {
            SBUtils.sbMove(FCTRTail,Size,FCTRTail,0, i);
        }
        
        byte[][] TailRef = new byte[][]{FCTRTail};
        // When all keystream was consumed, i is 0 and the tail becomes empty.
        SBUtils.setLength(TailRef, i);
        FCTRTail = TailRef[0];
    }
    
    
    protected final void doPasswordNeeded(TObject Param, /*var */TSBString Passphrase, /*var */TSBBoolean Cancel)
    {
		// Results go back by deep copy into the caller's Passphrase and Cancel holders, not by
		// return value.
		if(((FPassword) == null? 0 : (FPassword).length()) <= 0){
			if (FOnPasswordNeeded.method.code != null) 
			       FOnPasswordNeeded.invoke(this,Param, Passphrase, Cancel);
			else{
				// With no password and no handler assigned, an empty passphrase is returned and
				// Cancel is set to true.
				TSBString.assign("").fpcDeepCopy(Passphrase);
				TSBBoolean.assign(true).fpcDeepCopy(Cancel);
			}
		}
		else {
			 // A stored password is returned directly without consulting the handler.
			 TSBString.assign(FPassword).fpcDeepCopy(Passphrase);
	         TSBBoolean.assign(true).fpcDeepCopy(Cancel);
		}
    }
    
    public TElZipWinZipAesBaseUnit()
    {
	        super();
	        FOnPasswordNeeded = new TSBZipPasswordNeededEvent();
	        FPassword = "";
	        // Crypto objects start null, so Destroy frees only the ones that were actually
	        // created.
	        FHMACCtx = null;
	        FHMACKey = null;
	        FAESCtx = null;
	        FAESKey = null;
	        byte[][] CounterRef = new byte[][]{FCounter};
	        SBUtils.setLength(CounterRef, 0);
	        FCounter = CounterRef[0];
	        byte[][] TailRef = new byte[][]{FCTRTail};
	        SBUtils.setLength(TailRef, 0);
	        FCTRTail = TailRef[0];
	        FUseOwnCtr = false;
    }

    @Override
    public void Destroy()
    {
        Object[] tempObjectArray = new Object[]{FHMACCtx};
        Object[] tempObjectArray2 = new Object[]{FHMACKey};
        Object[] tempObjectArray3 = new Object[]{FAESCtx};
        Object[] tempObjectArray4 = new Object[]{FAESKey};
        // Pending processing is finalized first, while the AES and HMAC objects it may use still
        // exist.
        if (((TElArcProcessingUnit)this).FProcessingInProgress) 
        {
            ((TElZipProcessingUnit)this).finalizeProcessing();
        }
        if (FHMACCtx != null) 
        {
            SBUtils.freeAndNil(tempObjectArray);FHMACCtx = (TElHashFunction)tempObjectArray[0];
            SBUtils.freeAndNil(tempObjectArray2);FHMACKey = (TElHMACKeyMaterial)tempObjectArray2[0];
        }
        if (FAESCtx != null) 
        {
            SBUtils.freeAndNil(tempObjectArray3);FAESCtx = (TElSymmetricCrypto)tempObjectArray3[0];
            SBUtils.freeAndNil(tempObjectArray4);FAESKey = (TElSymmetricKeyMaterial)tempObjectArray4[0];
        }
        byte[][] TailRef = new byte[][]{FCTRTail};
        SBUtils.releaseArray(TailRef);
        FCTRTail = TailRef[0];
        byte[][] CounterRef = new byte[][]{FCounter};
        SBUtils.releaseArray(CounterRef);
        FCounter = CounterRef[0];
        // The parent is destroyed last, after this class has released its own resources.
        super.Destroy();
    }

    @Override
    public void initializeProcessing()
    {
        // The parent is initialized first, before the counter state is prepared.
        super.initializeProcessing();

        // we only need this for FIPS-compliant crypto providers
        if ((super.FCryptoProviderManager == null)  || 
		(((FCryptoProviderManager)instanceof TElFIPSCompliantCryptoProviderManager)==false)) 
        {
            FUseOwnCtr = false;
        } 
        else 
        {
            byte[][] CounterRef = new byte[][]{FCounter};
            SBUtils.setLength(CounterRef, 0);
            FCounter = CounterRef[0];
            byte[][] TailRef = new byte[][]{FCTRTail};
            SBUtils.setLength(TailRef, 0);
            FCTRTail = TailRef[0];
            FUseOwnCtr = true;
        }
    }
    
    public String getPassword()
    {
    		String result = "";
        result = FPassword;
        return result;
    }

    public void setPassword(String Value)
    {
        FPassword = Value;
    }

    public TSBZipPasswordNeededEvent getOnPasswordNeeded()
    {
    		TSBZipPasswordNeededEvent result = new TSBZipPasswordNeededEvent(); // : TZipPasswordNeededEvent;
        // Hands out a copy of the handler, so changes made by the caller do not alter the stored
        // event.
        FOnPasswordNeeded.fpcDeepCopy(result);
        return result;
    }

    public void setOnPasswordNeeded(TSBZipPasswordNeededEvent Value)
    {
        // The handler is copied into the existing field rather than replacing the field's
        // reference.
        Value.fpcDeepCopy(FOnPasswordNeeded);
    }
    
}
