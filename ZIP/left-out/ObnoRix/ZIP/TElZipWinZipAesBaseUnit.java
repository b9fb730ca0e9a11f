/*
 * Base processing unit for password-based AES content handling with an HMAC helper.
 * deriveKeyPBKDF2 turns a password and salt into key bytes by repeating HMAC through prfhmacsha1.
 * transformCTR applies an AES keystream, carrying unused keystream bytes and a running 16-byte
 * counter in fields between calls. initializeProcessing resets that counter state and turns on the
 * own-counter path only for a FIPS-compliant provider manager. doPasswordNeeded supplies a
 * passphrase from the stored password or from the event handler.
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
import org.freepascal.rtl.system;

public class TElZipWinZipAesBaseUnit extends TElZipProcessingUnit
{

    protected String FPassword;

    protected TSBZipPasswordNeededEvent FOnPasswordNeeded = new TSBZipPasswordNeededEvent();

    protected TElHashFunction FHMACCtx;

    protected TElHMACKeyMaterial FHMACKey;

    protected TElSymmetricCrypto FAESCtx;

    protected TElSymmetricKeyMaterial FAESKey;

    /**
     * Keystream bytes already produced but not yet XORed into data; they are carried over so the
     * next transformCTR call continues the same stream.
     */
    protected byte[] FCTRTail;

    /**
     * Counter block copied into each new keystream block. transformCTR reads 16 bytes from it, so
     * it must hold at least 16 bytes whenever new blocks are needed.
     */
    protected byte[] FCounter;

    /**
     * Set by initializeProcessing to true only when the provider manager is a
     * TElFIPSCompliantCryptoProviderManager.
     */
    protected boolean FUseOwnCtr;



    /**
     * Computes one HMAC of Salt keyed with APassword and returns the digest. Both the key material
     * and the hash function are freed in the finally block, even if hashing throws.
     */
    protected final byte[] prfhmacsha1(byte[] APassword, byte[] Salt)
    {
        byte[] result = new byte[0];
        TElHMACKeyMaterial KM = null;
        TElHashFunction HashFunction = null;
        KM = new TElHMACKeyMaterial(FCryptoProviderManager, null);
        KM.setKey(APassword);
        // 29441: HMAC-SHA1 algorithm id
        HashFunction = new TElHashFunction(29441, KM, FCryptoProviderManager, null);
        try
        {
            HashFunction.update(Salt);
            result = HashFunction.finish();
        }
        finally
        {
            Object[] tmpVar = new Object[1];
            tmpVar[0] = HashFunction;
            SBUtils.freeAndNil(tmpVar);
            HashFunction = (TElHashFunction) (tmpVar[0]);
            Object[] tmpVar_2 = new Object[1];
            tmpVar_2[0] = KM;
            SBUtils.freeAndNil(tmpVar_2);
            KM = (TElHMACKeyMaterial) (tmpVar_2[0]);
        }
        return result;
    }

    /**
     * PBKDF2 with HMAC-SHA1 and a fixed 1000 iterations. Each 20-byte block is the XOR of all
     * iteration outputs for that block index, and the blocks are joined and cut to KeySize.
     */
    protected final byte[] deriveKeyPBKDF2(byte[] APassword, byte[] Salt, int KeySize)
    {
        byte[] result = new byte[0];
        byte[] Chunk = new byte[0];
        byte[] U = new byte[0];
        int I = 0;
        int J = 0;
        int K = 0;
        int ChunkCount = 0;
        // This rounds up to whole 20-byte blocks. For example, KeySize 32 gives (31/20)+1 = 2
        // chunks, so 40 bytes are built and then cut to 32. KeySize 0 gives 1 chunk, since -1/20
        // truncates to 0.
        ChunkCount = (int) ((KeySize - 1) / 20 + 1);
        result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[(int) (ChunkCount * 20)], false, true);
        Chunk = (byte[]) system.fpc_setlength_dynarr_generic(Chunk, new byte[20], false, true);
        for (I = 0; I <= ChunkCount - 1; I++)
        {
            SBUtils.fillByteArray(Chunk, 0, 20, (byte) 0);
            // The first PRF input is the salt followed by 4 extra bytes for the block index; a
            // null salt counts as length 0.
            U = (byte[]) system.fpc_setlength_dynarr_generic(U, new byte[(Salt != null ? Salt.length : 0) + 4], false, true);
            SBUtils.sbMove(Salt, 0, U, 0, Salt != null ? Salt.length : 0);
            K = Salt != null ? Salt.length : 0;
            byte[][] tmpVar = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpVar, 0);
            tmpVar[0] = U;
            // Writes the 1-based block number I+1 as a 32-bit value at offset K, just after the
            // salt.
            SBUtils.getBytes32(I + 1, tmpVar, K);
            U = tmpVar[0];
            // Each pass feeds the previous HMAC output back in as the new message, and its first
            // 20 bytes are XORed into Chunk. K is reused here as the loop counter after serving as
            // the offset.
            for (K = 0; K < 1000; K++)
            {
                U = prfhmacsha1(APassword, U);
                for (J = 0; J < 20; J++)
                {
                    Chunk[J] = (byte) ((Chunk[J] & 0xFF) ^ (U[J] & 0xFF));
                }

            }

            SBUtils.sbMove(Chunk, 0, result, (int) (I * 20), 20);
        }

        // Drops the bytes of the last block that go past KeySize.
        result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[KeySize], false, true);
        byte[][] tmpVar_0 = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpVar_0, 0);
        byte[][] tmpVar_2 = tmpVar_0;
        tmpVar_2[0] = Chunk;
        byte[][] tmpVar_1 = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpVar_1, 0);
        byte[][] tmpVar_3 = tmpVar_1;
        tmpVar_3[0] = U;
        SBUtils.releaseArrays(tmpVar_2, tmpVar_3);
        Chunk = tmpVar_2[0];
        U = tmpVar_3[0];
        return result;
    }

    /**
     * XORs Size bytes of InBuffer from Index with keystream and writes them into OutBuffer[0] from
     * OutIndex. New keystream is made only when the carried tail is too short, and it is made in
     * whole 16-byte blocks. When OldSize is at least Size, no encryption happens and only stored
     * bytes are used.
     */
    protected final void transformCTR(byte[] InBuffer, int Index, int Size, byte[][] OutBuffer, int OutIndex)
    {
        int OldSize = 0;
        int AddSize = 0;
        int I = 0;
        int J = 0;
        AddSize = 0;
        OldSize = FCTRTail != null ? FCTRTail.length : 0;
        if (OldSize < Size)
        {
            // This gives the bytes still missing, rounded up to 16. For example, with OldSize 5
            // and Size 30: (30+15-5)=40, 40>>>4=2, and 2<<4=32, so two blocks are added and the
            // tail grows to 37.
            AddSize = (int) ((Size + 15 - OldSize) >>> 4 << 4);
            FCTRTail = (byte[]) system.fpc_setlength_dynarr_generic(FCTRTail, new byte[OldSize + AddSize], false, true);
            for (I = 0; I <= ((AddSize) >>> 4) - 1; I++)
            {
                for (J = 0; J < 16; J++)
                {
                    FCTRTail[J + (int) (OldSize + ((int) (I << 4)))] = (byte) (FCounter[J] & 0xFF);
                }

                // Adds 1 to the counter with byte 0 as the lowest byte, carrying into the next
                // byte only when a byte wraps to 0.
                for (J = 0; J < 16; J++)
                {
                    FCounter[J] = (byte) ((FCounter[J] & 0xFF) + 1 & 0xFF);
                    if ((FCounter[J] & 0xFF) != 0)
                    {
                        break;
                    }

                }

            }

            byte[][] tmpVar = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpVar, 0);
            byte[][] tmpVar_2 = tmpVar;
            tmpVar_2[0] = FCTRTail;
            // Encrypts only the newly appended counter blocks in place, leaving the older tail
            // bytes alone. The returned byte count replaces AddSize and is used below to work out
            // the leftover.
            AddSize = FAESCtx.encryptUpdate(FCTRTail, OldSize, AddSize, tmpVar_2, OldSize, AddSize);
            FCTRTail = tmpVar_2[0];
        }

        for (I = 0; I < Size; I++)
        {
            OutBuffer[0][OutIndex + I] = (byte) ((FCTRTail[I] & 0xFF) ^ (InBuffer[Index + I] & 0xFF));
        }

        // Whatever keystream is left after this call is moved to the front and kept. In the
        // example above, 37-30 = 7 bytes stay in FCTRTail.
        I = (int) (OldSize + AddSize - Size);
        if (I > 0)
        {
            SBUtils.sbMove(FCTRTail, Size, FCTRTail, 0, I);
        }

        FCTRTail = (byte[]) system.fpc_setlength_dynarr_generic(FCTRTail, new byte[I], false, true);
    }

    /**
     * Fills the Passphrase and Cancel holders by deep copy. A non-empty stored password takes
     * priority over the event. With no password and no handler assigned, an empty passphrase is
     * returned with Cancel set. Otherwise the handler decides.
     */
    protected final void doPasswordNeeded(TObject Param, TSBString Passphrase, TSBBoolean Cancel)
    {
        if ((long) ((FPassword != null) ? FPassword.length() : 0) > 0L)
        {
            (TSBString.assign(FPassword)).fpcDeepCopy(Passphrase);
            (TSBBoolean.assign(true)).fpcDeepCopy(Cancel);
        }
        else
        {
            if (FOnPasswordNeeded.method.code == null)
            {
                (TSBString.assign("")).fpcDeepCopy(Passphrase);
                (TSBBoolean.assign(true)).fpcDeepCopy(Cancel);
            }
            else
            {
                FOnPasswordNeeded.invoke(this, Param, Passphrase, Cancel);
            }

        }

    }

    public TElZipWinZipAesBaseUnit()
    {
        super();
        (new TSBZipPasswordNeededEvent()).fpcDeepCopy(FOnPasswordNeeded);
        FPassword = "";
        FHMACCtx = null;
        FHMACKey = null;
        FAESCtx = null;
        FAESKey = null;
        FCounter = new byte[0];
        FCTRTail = new byte[0];
        FUseOwnCtr = false;
    }

    /**
     * Finishes any processing still running before it frees the crypto objects, then releases the
     * counter and tail buffers.
     */
    public void Destroy()
    {
        if (FProcessingInProgress)
        {
            finalizeProcessing();
        }

        // The HMAC key is freed together with its context, and the AES key with the AES context,
        // so each key is assumed to exist whenever its context does.
        if (FHMACCtx != null)
        {
            Object[] tmpVar = new Object[1];
            tmpVar[0] = FHMACCtx;
            SBUtils.freeAndNil(tmpVar);
            FHMACCtx = (TElHashFunction) (tmpVar[0]);
            Object[] tmpVar_2 = new Object[1];
            tmpVar_2[0] = FHMACKey;
            SBUtils.freeAndNil(tmpVar_2);
            FHMACKey = (TElHMACKeyMaterial) (tmpVar_2[0]);
        }

        if (FAESCtx != null)
        {
            Object[] tmpVar_0 = new Object[1];
            tmpVar_0[0] = FAESCtx;
            SBUtils.freeAndNil(tmpVar_0);
            FAESCtx = (TElSymmetricCrypto) (tmpVar_0[0]);
            Object[] tmpVar_3 = new Object[1];
            tmpVar_3[0] = FAESKey;
            SBUtils.freeAndNil(tmpVar_3);
            FAESKey = (TElSymmetricKeyMaterial) (tmpVar_3[0]);
        }

        byte[][] tmpVar_1 = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpVar_1, 0);
        byte[][] tmpVar_4 = tmpVar_1;
        tmpVar_4[0] = FCTRTail;
        SBUtils.releaseArray(tmpVar_4);
        FCTRTail = tmpVar_4[0];
        byte[][] tmpVar_5 = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpVar_5, 0);
        byte[][] tmpVar_6 = tmpVar_5;
        tmpVar_6[0] = FCounter;
        SBUtils.releaseArray(tmpVar_6);
        FCounter = tmpVar_6[0];
        super.Destroy();
    }

    /**
     * The counter and tail buffers are reset only on the FIPS-manager path; on the other path they
     * keep their earlier contents.
     */
    public void initializeProcessing()
    {
        super.initializeProcessing();
        if (FCryptoProviderManager == null || !(FCryptoProviderManager instanceof TElFIPSCompliantCryptoProviderManager))
        {
            FUseOwnCtr = false;
        }
        else
        {
            FCounter = new byte[0];
            FCTRTail = new byte[0];
            FUseOwnCtr = true;
        }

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

    /**
     * Returns a deep copy, so changing the result does not alter the stored handler;
     * setOnPasswordNeeded likewise copies into the field.
     */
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

    public static void fpc_init_typed_consts_helper()
    {
    }


    static
    {
        fpc_init_typed_consts_helper();
    }
}
