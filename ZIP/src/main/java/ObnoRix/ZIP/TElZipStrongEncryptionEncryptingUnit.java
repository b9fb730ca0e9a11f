/*
 * Encrypts a stream of data with a password-based scheme. On the first block it makes a random IV
 * and 128 random bytes and derives a session key from them, then encrypts the random bytes under a
 * key derived from the password. It then writes a header holding the IV, the cipher parameters,
 * the encrypted random bytes and a 16-byte verification record, after which data blocks pass
 * through the session cipher to doOutputData. Calls run initializeProcessing, then processBlock
 * any number of times, then finalizeProcessing, which flushes the last padded block and frees the
 * cipher; FHeadersSent and the FFileCrypto/FFileKey pair carry state between these calls.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;

import org.freepascal.rtl.system;

/**
 * A component encrypting the data using strong encryption
 */
public class TElZipStrongEncryptionEncryptingUnit extends TElZipStrongEncryptionBaseUnit
{
    /**
     * Selects the cipher for the file data and, when FUseTripleDES is false, also for the password
     * key; it is also written into the header.
     */
    protected int FEncryptionAlgorithm = SBZipUtils.ZIP_ENCRYPTION_AES128;

    /**
     * Passed unchanged to deriveKey for the session key and written into the header; the default
     * of 128 pairs with the AES128 default.
     */
    protected int FEncryptionKeySize = 128;

    /**
     * Holds the 128 random bytes after encryption under the password key, as written into the
     * header, not the plain random bytes.
     */
    protected byte[] FRandomData;

    /**
     * Random IV, regenerated on every run; it feeds the session key, the file cipher and the
     * header.
     */
    protected byte[] FIV;

    /**
     * When true, the password key is 192 bits and wraps the random bytes with 3DES168, while the
     * file data still uses FEncryptionAlgorithm.
     */
    protected boolean FUseTripleDES = true;

    /**
     * Session cipher; null until generateKeyData runs, and reset to null by initializeProcessing
     * and finalizeProcessing.
     */
    protected TElSymmetricCrypto FFileCrypto;

    protected TElSymmetricKeyMaterial FFileKey;

    /**
     * Makes processBlock generate keys and write the header only once per run.
     */
    protected boolean FHeadersSent = false;

    /**
     * Builds the IV, session key and wrapped random data, and leaves FFileCrypto ready for
     * encryptUpdate; sendHeaders depends on FIV and FRandomData set here.
     */
    protected final void generateKeyData()
    {
        byte[] Master = new byte[0];
        byte[] RData = new byte[0];
        byte[] Buf = new byte[0];
        byte[] SessionKey = new byte[0];
        byte[] Pswd = new byte[0];
        byte[][] tmpArray1 = new byte[1][];
        Object[] tmpObjects = new Object[1];

        int Sz;
        int IVSize;
        TElSymmetricCrypto RCrypto = null;
        TElSymmetricKeyMaterial RKey = null;
        int tmpS1;

        {
            IVSize = SBZipUtils.zipCipherIVSize(this.FEncryptionAlgorithm);
            this.FIV = new byte[IVSize];
            SBRandom.sbRndGenerate(this.FIV, 0, this.FIV.length);
            // The session key comes from IV plus random bytes, and the header carries both, the
            // random bytes only in encrypted form, so the session key itself is never written.
            RData = new byte[128];
            SBRandom.sbRndGenerate(RData, 0, RData.length);
            Buf = new byte[IVSize + RData.length];
            SBUtils.sbMove(this.FIV, 0, Buf, 0, this.FIV.length);
            SBUtils.sbMove(RData, 0, Buf, FIV.length, RData.length);
            SessionKey = deriveKey(Buf, this.FEncryptionKeySize);
            try
            {
                Pswd = SBUtils.bytesOfString(super.FPassword);
                if (!FUseTripleDES)
                {
                    Master = deriveKey(Pswd, this.FEncryptionKeySize);
                    RCrypto = zipCipherInstance(this.FEncryptionAlgorithm);
                }
                else
                {
                    Master = deriveKey(Pswd, 192);
                    RCrypto = zipCipherInstance(SBZipUtils.ZIP_ENCRYPTION_3DES168);
                }
                // The password bytes are released as soon as Master is derived.
                tmpArray1[0] = Pswd;
                SBUtils.releaseArray(tmpArray1, true);
                Pswd = tmpArray1[0];

                if (RCrypto == null)
                    throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid encryption algorithm");
                RKey = new TElSymmetricKeyMaterial(super.FCryptoProviderManager, null);
                RKey.setKey(Master);
                // The wrap cipher's IV is FIV fitted to its block size: with a 16-byte FIV and an
                // 8-byte block only the first 8 bytes are used, and a shorter FIV leaves the tail
                // zero.
                Buf = new byte[RCrypto.getBlockSize()];
                system.fillchar(Buf, Buf.length, (byte) 0);
                Sz = (FIV != null) ? FIV.length : 0;
                if (((Buf != null) ? Buf.length : 0 ) < Sz)
                    Sz = (Buf != null) ? Buf.length : 0;
                SBUtils.sbMove(FIV, 0, Buf, 0 , Sz);
                RKey.setIV(Buf);
                try
                {
                    // The first encrypt call passes an output size of zero and its result is used
                    // as the length to allocate; the second call does the real encryption. With
                    // PKCS5 padding and an 8-byte block, 128 bytes become 136.
                    Sz = 0;
                    RCrypto.setKeyMaterial(RKey);
                    RCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
                    {
                        tmpArray1[0] = this.FRandomData;
                        tmpS1 = RCrypto.encrypt(RData, 0, RData.length, tmpArray1, 0, Sz);
                        this.FRandomData = tmpArray1[0];
                        Sz = tmpS1;
                    }
                    this.FRandomData = new byte[Sz];
                    {
                        tmpArray1[0] = this.FRandomData;
                        tmpS1 = RCrypto.encrypt(RData, 0, RData.length, tmpArray1, 0, Sz);
                        this.FRandomData = tmpArray1[0];
                        Sz = tmpS1;
                    }
                }
                finally
                {
                    // Runs even if encryption throws, so the password-keyed cipher and its key
                    // never outlive this block.
                    tmpObjects[0] = RCrypto;
                    SBUtils.freeAndNil(tmpObjects);
                    RCrypto = (TElSymmetricCrypto)tmpObjects[0];

                    tmpObjects[0] = RKey;
                    SBUtils.freeAndNil(tmpObjects);
                    RKey = (TElSymmetricKeyMaterial)tmpObjects[0];
                }

                this.FFileCrypto = zipCipherInstance(this.FEncryptionAlgorithm);
                if (this.FFileCrypto == null)
                {
                    throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid encryption algorithm");
                }
                // FFileKey is kept in a field because FFileCrypto uses it for the whole run; it is
                // freed together with the cipher.
                this.FFileKey = new TElSymmetricKeyMaterial(super.FCryptoProviderManager, null);
                FFileKey.setKey(SessionKey);
                FFileKey.setIV(FIV);
                this.FFileCrypto.setKeyMaterial(FFileKey);
                this.FFileCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
                // Must happen before sendHeaders, whose verification record is the first input to
                // this cipher.
                FFileCrypto.initializeEncryption();
            }
            finally
            {
                // Master, RData, SessionKey and Buf are released even on error; FIV and
                // FRandomData stay because sendHeaders still needs them.
                tmpArray1[0] = Master;
                SBUtils.releaseArray(tmpArray1);
                Master = tmpArray1[0];

                tmpArray1[0] = RData;
                SBUtils.releaseArray(tmpArray1);
                RData = tmpArray1[0];

                tmpArray1[0] = SessionKey;
                SBUtils.releaseArray(tmpArray1);
                SessionKey = tmpArray1[0];

                tmpArray1[0] = Buf;
                SBUtils.releaseArray(tmpArray1);
                Buf = tmpArray1[0];
            }
        }
    }

    /**
     * Writes the plain header in one doOutputData call, then a 16-byte verification record
     * encrypted through the same FFileCrypto stream, so it comes before any file data.
     */
    protected final void sendHeaders()
    {
        byte[] Header = new byte[0];
        byte[] VData = new byte[0];
        int HIndex;
        int VSize;
        int Sz = 0;
        int Flags;
        int VCRC;
        byte[][] tmpArray1 = new byte[1][];
        byte[][] tmpArray2 = new byte[1][];

        {
            // Starts with a 16-bit IV length, then the IV bytes themselves when there are any.
            HIndex = 0;
            {
                Header = new byte[2];
                tmpArray1[0] = Header;
                SBZipUtils.uint16ToBuffer(tmpArray1, HIndex, (FIV != null) ? FIV.length : 0);
                Header = tmpArray1[0];
            }
            HIndex += 2;
            if (((FIV != null) ? FIV.length : 0) > 0)
            {
                {
                    // resizing keeps the bytes already written
                    Header = (byte[]) system.fpc_setlength_dynarr_generic(Header, new byte[HIndex + FIV.length], false, true);
                    SBUtils.sbMove(FIV, 0, Header, HIndex, FIV.length);
                }
                HIndex += (FIV != null) ? FIV.length : 0;
            }

            {
                // The 14 extra bytes cover the 4-byte size field and the five 16-bit fields that
                // follow it.
                Header = (byte[]) system.fpc_setlength_dynarr_generic(Header, new byte[HIndex + 14], false, true);
                // the 4-byte size field is filled in once the header is complete
                HIndex += 4;
                {
                    tmpArray1[0] = Header;
                    // Fixed value 3 is written as the first field after the size field.
                    SBZipUtils.uint16ToBuffer(tmpArray1, HIndex, 3);
                    Header = tmpArray1[0];
                }
                HIndex += 2;
                {
                    tmpArray1[0] = Header;
                    SBZipUtils.uint16ToBuffer(tmpArray1, HIndex, this.FEncryptionAlgorithm);
                    Header = tmpArray1[0];
                }
                HIndex += 2;

                {
                    tmpArray1[0] = Header;
                    SBZipUtils.uint16ToBuffer(tmpArray1, HIndex, this.FEncryptionKeySize);
                    Header = tmpArray1[0];
                }
                HIndex += 2;
                // Password-needed is always set; the 3DES bit tells the reader how the random data
                // was wrapped.
                Flags = SBZipUtils.ZIP_STRONG_ENCR_PASSWORD_NEEDED;
                if (this.FUseTripleDES)
                {
                    Flags |= SBZipUtils.ZIP_STRONG_ENCR_USE_3DES;
                }

                {
                    tmpArray1[0] = Header;
                    SBZipUtils.uint16ToBuffer(tmpArray1, HIndex, Flags);
                    Header = tmpArray1[0];
                }
                HIndex += 2;

                {
                    tmpArray1[0] = Header;
                    // Length of the encrypted random data, which must match the bytes copied next.
                    SBZipUtils.uint16ToBuffer(tmpArray1, HIndex, this.FRandomData.length);
                    Header = tmpArray1[0];
                }
                HIndex += 2;

                {
                    Header = (byte[]) system.fpc_setlength_dynarr_generic(Header, new byte[HIndex + this.FRandomData.length], false, true);
                    SBUtils.sbMove(this.FRandomData, 0, Header, HIndex, this.FRandomData.length);
                }
                HIndex += this.FRandomData.length;

                {
                     Header = (byte[]) system.fpc_setlength_dynarr_generic(Header, new byte[HIndex + 4], false, true);
                    {
                        tmpArray1[0] = Header;
                        // A 32-bit zero field follows the random data.
                        SBZipUtils.uint32ToBuffer(tmpArray1, HIndex, 0);
                        Header = tmpArray1[0];
                    }
                    HIndex += 4;
                    // Length of the verification record, written into the header before the record
                    // itself.
                    VSize = 16;

                    {
                        Header = (byte[]) system.fpc_setlength_dynarr_generic(Header, new byte[HIndex + 2], false, true);
                        tmpArray1[0] = Header;
                        SBZipUtils.uint16ToBuffer(tmpArray1, HIndex, VSize);
                        Header = tmpArray1[0];
                    }
                    HIndex += 2;

                    {
                        tmpArray1[0] = Header;
                        // The size field at offset IV length + 2 counts every header byte after it
                        // plus VSize. With a 16-byte IV and 144 bytes of random data, HIndex is
                        // 182, so 182 − 6 − 16 = 160, and 160 + 16 gives 176.
                        SBZipUtils.uint32ToBuffer(tmpArray1, ((FIV != null) ? FIV.length : 0) + 2, VSize + (HIndex - 6 - ((FIV != null) ? FIV.length : 0)));
                        Header = tmpArray1[0];
                    }
                    doOutputData(Header, 0, HIndex);

                    // The record is 12 random bytes followed by the CRC-32 of those 12 (start ~0,
                    // result inverted), so a reader can check it after decryption.
                    VData = new byte[VSize];
                    SBRandom.sbRndGenerate(VData, 0, VSize - 4);
                    VCRC = ~SBCRC.crc32(VData, 0, VSize - 4, ~0);
                    {
                        tmpArray1[0] = VData;
                        SBZipUtils.uint32ToBuffer(tmpArray1, VSize - 4, VCRC);
                        VData = tmpArray1[0];
                    }
                    int tmpS1;
                    {
                         tmpArray1[0] = Header;
                        // Same zero-size query and allocate pattern as in generateKeyData; output
                        // is written only when the query reports bytes.
                        tmpS1 = this.FFileCrypto.encryptUpdate(VData, 0, VSize, tmpArray1, 0, Sz);
                        Header = tmpArray1[0];
                        Sz = tmpS1;
                    }
                    if (Sz > 0)
                    {
                    	Header = new byte[Sz];
                        {
                            tmpArray1[0] = Header;
                            tmpS1 = this.FFileCrypto.encryptUpdate(VData, 0, VSize, tmpArray1, 0, Sz);
                            Header = tmpArray1[0];
                            Sz = tmpS1;
                        }
                        doOutputData(Header, 0, Sz);
                    }
                }
            }
        }

        // Header and VData are released only on a normal return.
        tmpArray1[0] = Header;
        tmpArray2[0] = VData;
        SBUtils.releaseArrays(tmpArray1, tmpArray2);
        Header = tmpArray1[0];
        VData = tmpArray2[0];
    }

    public TElZipStrongEncryptionEncryptingUnit()
    {
        // A null cipher marks that no keys have been generated, which Destroy and
        // finalizeProcessing test.
        FFileCrypto = null;
        FFileKey = null;
    }

    /**
     * An unfinished run is finalized first, so its remaining ciphertext goes through doOutputData
     * before the cipher is freed.
     */
    public void Destroy()
    {
        byte[][] tmpArray1 = new byte[1][];
        Object[] tmpObjects = new Object[1];

        if (super.FProcessingInProgress)
            finalizeProcessing();
        if (FFileCrypto != null)
        {
            tmpObjects[0] = this.FFileCrypto;
            SBUtils.freeAndNil(tmpObjects);
            this.FFileCrypto = (TElSymmetricCrypto)tmpObjects[0];
        }
        if (FFileKey != null)
        {
            tmpObjects[0] = this.FFileKey;
            SBUtils.freeAndNil(tmpObjects);
            this.FFileKey = (TElSymmetricKeyMaterial)tmpObjects[0];
        }
        tmpArray1[0] = this.FRandomData;
        SBUtils.releaseArray(tmpArray1, true);
        this.FRandomData = tmpArray1[0];

        tmpArray1[0] = this.FIV;
        SBUtils.releaseArray(tmpArray1, true);
        this.FIV = tmpArray1[0];
        super.Destroy();
    }

    /**
     * Clears FHeadersSent so the next processBlock makes a new IV, random data and keys, and frees
     * cipher objects left by a run that was never finalized.
     */
    public void initializeProcessing()
    {
        super.initializeProcessing();
        this.FHeadersSent = false;
        Object[] tmpObjects = new Object[1];

        if (this.FFileCrypto != null)
        {
            tmpObjects[0] = this.FFileCrypto;
            SBUtils.freeAndNil(tmpObjects);
            this.FFileCrypto = (TElSymmetricCrypto)tmpObjects[0];
        }
        if (this.FFileKey != null)
        {
            tmpObjects[0] = this.FFileKey;
            SBUtils.freeAndNil(tmpObjects);
            this.FFileKey = (TElSymmetricKeyMaterial)tmpObjects[0];
        }
    }

    /**
     * Size is a one-element array that is read but not changed here; a call with zero bytes still
     * triggers key generation and the header on the first call.
     */
    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
        byte[] Buf = new byte[0];
        int Sz;
        byte[][] tmpArray1 = new byte[1][];

        int tmpS1;
        if (!this.FHeadersSent)
        {
            generateKeyData();
            sendHeaders();
            this.FHeadersSent = true;
        }
        if (Size[0] > 0)
        {
            Sz = 0;
            {
                tmpArray1[0] = Buf;
                // The zero-size call gives the output length; nothing is written when the cipher
                // reports no output for this block.
                tmpS1 = this.FFileCrypto.encryptUpdate(Buffer, Index, Size[0], tmpArray1, 0,
                        Sz);
                Buf = tmpArray1[0];
                Sz = tmpS1;
            }

            if (Sz > 0)
            {
                Buf = new byte[Sz];
                {
                    tmpArray1[0] = Buf;
                    tmpS1 = this.FFileCrypto.encryptUpdate(Buffer, Index, Size[0], tmpArray1, 0,
                            Sz);
                    Buf = tmpArray1[0];
                    Sz = tmpS1;
                }
               doOutputData(Buf, 0, Sz);

                // The ciphertext buffer is released after output, as it holds a copy of the data.
                tmpArray1[0] = Buf;
                SBUtils.releaseArray(tmpArray1);
                Buf = tmpArray1[0];
            }
        }
    }

    /**
     * Ends a run: an empty run still gets keys, header and verification record through an empty
     * processBlock call, after which the cipher's final padded output is flushed.
     */
    public void finalizeProcessing()
    {
        byte[] Buf = new byte[0];
        int Sz;
        byte[][] tmpArray1 = new byte[1][];
        Object[] tmpObjects = new Object[1];

        int tmpS1;
        if (!FHeadersSent)
        {
            Sz = 0;
            Buf = new byte[0];
            int[] Size = new int[1];
            Size[0] = Sz;
            processBlock(Buf, 0, Size);
            Sz = Size[0];
        }
        // Skipped when no cipher exists, so a second finalize after the cipher is freed writes
        // nothing more.
        if (this.FFileCrypto != null)
        {
            Sz = 0;
            {
                tmpArray1[0] = Buf;
                // With PKCS5 padding, the last padded block is produced here, sized by the same
                // zero-size query.
                tmpS1 = this.FFileCrypto.finalizeEncryption(tmpArray1, 0, Sz);
                Buf = tmpArray1[0];
                Sz = tmpS1;
            }
            if (Sz > 0)
            {
                Buf = new byte[Sz];
                {
                    tmpArray1[0] = Buf;
                    tmpS1 = this.FFileCrypto.finalizeEncryption(tmpArray1, 0, Sz);
                    Buf = tmpArray1[0];
                    Sz = tmpS1;
                }
                doOutputData(Buf, 0, Sz);

                tmpArray1[0] = Buf;
                SBUtils.releaseArray(tmpArray1);
                Buf = tmpArray1[0];
            }
            // Freeing and nulling the cipher and key here makes Destroy and a later
            // initializeProcessing skip them.
            tmpObjects[0] = this.FFileCrypto;
            SBUtils.freeAndNil(tmpObjects);
            this.FFileCrypto = (TElSymmetricCrypto)tmpObjects[0];

            tmpObjects[0] = this.FFileKey;
            SBUtils.freeAndNil(tmpObjects);
            this.FFileKey = (TElSymmetricKeyMaterial)tmpObjects[0];
        }
        // The base class is finalized only after all ciphertext has gone out.
        super.finalizeProcessing();
    }

    /**
     * The encryption algorithm used
     */
    public int getEncryptionAlgorithm()
    {
        return this.FEncryptionAlgorithm;
    }

    /**
     * Read only when keys are generated and the header is written, so a change applies from the
     * next run after initializeProcessing.
     */
    public void setEncryptionAlgorithm(int Value)
    {
        this.FEncryptionAlgorithm = Value;
    }

    /**
     * The encryption key size
     */
    public int getEncryptionKeySize()
    {
        return this.FEncryptionKeySize;
    }

    /**
     * An invalid size for the chosen algorithm is not checked here; it goes straight to deriveKey
     * at the next run.
     */
    public void setEncryptionKeySize(int Value)
    {
        this.FEncryptionKeySize = Value;
    }

    /**
     * Password to encrypt the data with
     */
    public String getPassword()
    {
        return super.FPassword;
    }

    /**
     * Converted to bytes by bytesOfString and used only in generateKeyData, so it must be set
     * before the first processBlock of a run.
     */
    public void setPassword(String Value)
    {
        super.FPassword = Value;
    }

    /**
     * Set this property, if you want to use triple DES for encryption
     */
    public boolean getUseTripleDES()
    {
        return this.FUseTripleDES;
    }

    /**
     * Changes both the password key length (192 instead of FEncryptionKeySize) and the flag bit in
     * the header from the next run on.
     */
    public void setUseTripleDES(boolean Value)
    {
        this.FUseTripleDES = Value;
    }
}
