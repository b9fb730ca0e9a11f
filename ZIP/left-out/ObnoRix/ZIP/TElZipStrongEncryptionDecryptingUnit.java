/*
 * Decrypts a strongly encrypted ZIP entry as a stream. processBlock first gathers the encryption
 * header across as many calls as needed (loadHeaderBlock) and parses it into IV, algorithm, key
 * length, flags, encrypted random data, recipient records and validation data (parseHeader). It
 * then obtains a master session key: the one kept from the previous entry if its length fits, else
 * one derived from a password from doPasswordNeeded, else an RSA-decrypted key blob matching
 * FRecipient. initializeFileDecryption turns that key into the file key and proves it with a CRC32
 * over the validation data; after that every input chunk is decrypted and passed to doOutputData,
 * and finalizeProcessing flushes the last block and frees the cipher.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElRSAAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.TSBSymmetricCipherPadding;

import org.freepascal.rtl.system;

public class TElZipStrongEncryptionDecryptingUnit extends TElZipStrongEncryptionBaseUnit
{
    /**
     * Master session key kept across entries; processBlock tries it first when its length equals
     * FKeyLength / 8 bytes, and empties it after any failed attempt.
     */
    protected byte[] FMasterSessionKey;
    protected boolean FHeaderLoaded;
    /**
     * Raw header bytes gathered by loadHeaderBlock; parseHeader reads only this buffer, never the
     * caller's input.
     */
    protected byte[] FHeaderData;
    protected int FIVSize;
    protected byte[] FIV;
    protected int FRemainingSize;
    protected int FFormat;
    /**
     * Cipher id read from the header; while an entry is being processed it must match that entry's
     * strong encryption info.
     */
    protected int FAlgorithmID;
    /**
     * Key length in bits, after parseHeader widens 168 to 192 and 112 to 128.
     */
    protected int FKeyLength;
    /**
     * Flag bits tested by the getters below: 1 password, 2 public key, 256 turns OAEP off, 16384
     * triple-DES.
     */
    protected int FFlags;
    protected int FErdSize;
    /**
     * Encrypted random data from the header; decryptRandomData turns it into FRandomData, which
     * feeds the file key derivation.
     */
    protected byte[] FErd;
    protected byte[] FRandomData;
    protected int FCertificateDataSize;
    protected byte[] FCertificateData;
    protected int FValidationDataSize;
    protected byte[] FValidationData;
    protected int FValidationCRC32;
    protected TElX509Certificate FRecipient;
    protected int FRecipientCount;
    /**
     * Parallel to FRecipientKeyBlobs: entry i holds the identifier hash of recipient i, and the
     * blob at i holds that recipient's encrypted master key.
     */
    protected byte[][] FRecipientHashes;
    protected byte[][] FRecipientKeyBlobs;
    protected int FHashAlgorithm;
    protected int FHashSize;
    /**
     * Entry file size and CRC32; getIV builds the IV from them when the header stores none, so
     * both must be set before the header is processed.
     */
    protected long FFileSize;
    protected int FFileCRC32;
    protected TSBZipPrivateKeyNeededEvent FOnPrivateKeyNeeded = new TSBZipPrivateKeyNeededEvent();
    /**
     * File cipher created by initializeFileDecryption, used by processBlock, and freed by
     * finalizeProcessing, initializeProcessing or a failed key check.
     */
    protected TElSymmetricCrypto FFileCrypto = null;
    protected TElSymmetricKeyMaterial FFileKey = null;
    
    protected final byte[] getIV(int length)
    {
        byte[] result = new byte[0];
        // Stored IV: a zeroed array of the requested length receives the first min(FIVSize,
        // length) IV bytes. Example: a 16-byte IV asked for 8 bytes gives its first 8; asked for
        // 24 it gives the 16 IV bytes and 8 zeros.
        if (FIVSize != 0)
        {
            {
                byte[][] stemp = new byte[][] { result };
                SBUtils.setLength(stemp, length);
                result = stemp[0];
            }
            system.fillchar(result, result != null ? result.length : 0, (byte)(0));
            if (FIVSize < length)
                length = FIVSize;
            // memcpy
            SBUtils.sbMove(FIV, 0, result, 0, length);
        }
        else 
        {
            // no stored IV: it is built from the file CRC32 and the file size
            if (length >= 12)
            {
                {
                    byte[][] stemp = new byte[][] { result };
                    SBUtils.setLength(stemp, length);
                    result = stemp[0];
                }
                system.fillchar(result, result != null ? result.length : 0, (byte)(0));
            }
            else 
            {
                byte[][] stemp = new byte[][] { result };
                SBUtils.setLength(stemp, 12);
                result = stemp[0];
            }
            {
                // The CRC32 goes to offset 0 and the 64-bit size to offset 4 of an array at least
                // 12 bytes long, which is then cut to the requested length. Example: length 16
                // gives 4 CRC bytes, 8 size bytes and 4 zeros; length 8 keeps the CRC and only the
                // first four bytes of the size.
                byte[][] stemp = new byte[][] { result };
                SBZipUtils.uint32ToBuffer(stemp, 0, FFileCRC32);
                result = stemp[0];
            }
            {
                byte[][] stemp = new byte[][] { result };
                SBZipUtils.uint64ToBuffer(stemp, 4, FFileSize);
                result = stemp[0];
            }
            {
                byte[][] stemp = new byte[][] { result };
                SBUtils.setLength(stemp, length);
                result = stemp[0];
            }
        }
        return result;
    }

    /**
     * Inverted sense: flag bit 256 set means no OAEP, so a clear bit makes decryptMasterKey use
     * OAEP padding.
     */
    public final boolean getOAEPUsed()
    {
        boolean result = false;
        if ((FFlags & 256) != 0)
            result = false;
        else
            result = true;
        return result;
    }

    public final boolean getTripleDESUsed()
    {
        boolean result = false;
        if ((FFlags & 16384) == 0)
            result = false;
        else
            result = true;
        return result;
    }

    public final boolean getPasswordUsed()
    {
        boolean result = false;
        if ((FFlags & 1) == 0)
            result = false;
        else
            result = true;
        return result;
    }

    public final boolean getPublicKeyUsed()
    {
        boolean result = false;
        if ((FFlags & 2) == 0)
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * Copies header bytes from Buffer into FHeaderData in three stages. Each stage takes only what
     * it still needs, advances Index, shrinks Size, and returns early when the input runs out, so
     * the next call resumes where this one stopped. FHeaderLoaded turns true only once the whole
     * header is present.
     */
    protected final void loadHeaderBlock(byte[] Buffer, int[] Index, int[] Size)
    {
        int have = 0;
        int sz = 0;
        int sizeNeeded = 0;
        // Stage one: the 2-byte IV length.
        if ((FHeaderData != null ? FHeaderData.length : 0) < 2)
        {
            have = FHeaderData != null ? FHeaderData.length : 0;
            sz = 2 - have;
            if (Size[0] < sz)
                sz = Size[0];
            if (sz > 0)
            {
                {
                    byte[][] stemp = new byte[][] { FHeaderData };
                    SBUtils.setLength(stemp, have + sz);
                    FHeaderData = stemp[0];
                }
                // memcpy
                SBUtils.sbMove(Buffer, Index[0], FHeaderData, have, sz);
                Index[0] += sz;
                Size[0] -= sz;
            }
            
            if ((FHeaderData != null ? FHeaderData.length : 0) < 2)
                return ;
        }
        
        // Stage two covers the 2-byte IV length, the IV and the 4-byte count of remaining bytes;
        // an IV length of 16 needs 22 bytes.
        sizeNeeded = SBZipUtils.bufferToUINT16(FHeaderData, 0) + 6;
        if ((FHeaderData != null ? FHeaderData.length : 0) < sizeNeeded)
        {
            have = FHeaderData != null ? FHeaderData.length : 0;
            sz = sizeNeeded - (FHeaderData != null ? FHeaderData.length : 0);
            if (Size[0] < sz)
                sz = Size[0];
            if (sz > 0)
            {
                {
                    byte[][] stemp = new byte[][] { FHeaderData };
                    SBUtils.setLength(stemp, have + sz);
                    FHeaderData = stemp[0];
                }
                // memcpy
                SBUtils.sbMove(Buffer, Index[0], FHeaderData, have, sz);
                Index[0] += sz;
                Size[0] -= sz;
            }
            
            if ((FHeaderData != null ? FHeaderData.length : 0) < sizeNeeded)
                return ;
        }
        
        // Stage three adds that count: with the 22 bytes above and a count of 100, the header
        // totals 122 bytes.
        sizeNeeded += SBZipUtils.bufferToUINT32(FHeaderData, sizeNeeded - 4);
        // Headers over 65536 bytes are rejected before any more bytes are buffered.
        if (sizeNeeded > 65536)
            throw new EElZipError(124960, "Invalid encrypted data");
        if ((FHeaderData != null ? FHeaderData.length : 0) < sizeNeeded)
        {
            have = FHeaderData != null ? FHeaderData.length : 0;
            sz = sizeNeeded - (FHeaderData != null ? FHeaderData.length : 0);
            if (Size[0] < sz)
                sz = Size[0];
            if (sz > 0)
            {
                {
                    byte[][] stemp = new byte[][] { FHeaderData };
                    SBUtils.setLength(stemp, have + sz);
                    FHeaderData = stemp[0];
                }
                // memcpy
                SBUtils.sbMove(Buffer, Index[0], FHeaderData, have, sz);
                Index[0] += sz;
                Size[0] -= sz;
            }
            
            if ((FHeaderData != null ? FHeaderData.length : 0) < sizeNeeded)
                return ;
        }
        
        FHeaderLoaded = true;
    }

    /**
     * Reads FHeaderData in order: IV length and IV, the 4-byte remaining count, format, algorithm,
     * key bit length, flags, ERD length and ERD, recipient count with optional hash fields and
     * records, then validation length and data. idx is the read position and sz the number of
     * bytes left after it; each mismatch throws.
     */
    protected final void parseHeader()
    {
        int have = 0;
        int idx = 0;
        int sz = 0;
        int recSize = 0;

        idx = 0;
        sz = FHeaderData != null ? FHeaderData.length : 0;
        FIVSize = SBZipUtils.bufferToUINT16(FHeaderData, 0);
        {
            byte[][] stemp = new byte[][] { FIV };
            SBUtils.setLength(stemp, FIVSize);
            FIV = stemp[0];
        }
        // Adding Integer.MIN_VALUE to both sides turns this into an unsigned test that FIVSize is
        // above zero.
        if (FIVSize + (-2147483648) > -2147483648)
            // memcpy
            SBUtils.sbMove(FHeaderData, 2, FIV, 0, FIVSize);
        // Skips the IV length field, the IV and the 4-byte remaining count, which loadHeaderBlock
        // has already used.
        idx += FIVSize + 2 + 4;
        sz -= FIVSize + 2 + 4;
        // Only format 3 is accepted.
        FFormat = SBZipUtils.bufferToUINT16(FHeaderData, idx);
        if (FFormat != 3)
            throw new EElZipError(124960, "Invalid encrypted data");
        FAlgorithmID = SBZipUtils.bufferToUINT16(FHeaderData, idx + 2);
        // With an entry in progress, the header's algorithm and key length must agree with that
        // entry's strong encryption info; the key length is compared before it is widened.
        if (FProcessingEntry != null)
            if (FProcessingEntry.getStrongEncryptionInfo().getEncryptionAlgorithm() != FAlgorithmID)
                throw new EElZipError(124960, "Invalid encrypted data");
        FKeyLength = SBZipUtils.bufferToUINT16(FHeaderData, idx + 4);
        if (FProcessingEntry != null)
            if (FProcessingEntry.getStrongEncryptionInfo().getKeyLength() != FKeyLength)
                throw new EElZipError(124960, "Invalid encrypted data");
        // Maps effective bit lengths to full key buffer sizes: 168 becomes 192 (24 bytes) and 112
        // becomes 128 (16 bytes).
        if (FKeyLength == 168)
            FKeyLength = 192;
        else 
            if (FKeyLength == 112)
                FKeyLength = 128;
        FFlags = SBZipUtils.bufferToUINT16(FHeaderData, idx + 6);
        FErdSize = SBZipUtils.bufferToUINT16(FHeaderData, idx + 8);
        // unsigned comparison
        if (Integer.compareUnsigned(sz - 12, FErdSize) < 0)
            throw new EElZipError(124960, "Invalid encrypted data");
        {
            byte[][] stemp = new byte[][] { FErd };
            SBUtils.setLength(stemp, FErdSize);
            FErd = stemp[0];
        }
        // memcpy
        SBUtils.sbMove(FHeaderData, idx + 10, FErd, 0, FErdSize);
        idx += FErdSize + 10;
        sz -= FErdSize + 10;
        FRecipientCount = SBZipUtils.bufferToUINT32(FHeaderData, idx);
        // Same unsigned trick: true only for a recipient count of zero, in which case just the
        // count is skipped and no hash fields follow.
        if (FRecipientCount + (-2147483648) <= -2147483648)
        {
            idx += 4;
            sz -= 4;
        }
        else 
        {
            if (sz < 8)
                throw new EElZipError(124960, "Invalid encrypted data");
            // With one or more recipients, a 2-byte hash algorithm and a 2-byte hash size precede
            // the records.
            FHashAlgorithm = SBZipUtils.bufferToUINT16(FHeaderData, idx + 4);
            FHashSize = SBZipUtils.bufferToUINT16(FHeaderData, idx + 6);
            idx += 8;
            sz -= 8;
            {
                byte[][][] stemp = new byte[][][] { FRecipientHashes };
                SBUtils.setLength(stemp, FRecipientCount);
                FRecipientHashes = stemp[0];
            }
            {
                byte[][][] stemp = new byte[][][] { FRecipientKeyBlobs };
                SBUtils.setLength(stemp, FRecipientCount);
                FRecipientKeyBlobs = stemp[0];
            }
            int last = FRecipientCount - 1;
            have = 0;
            if (last >= have)
            {
                have--;
                do 
                {
	                have++;
	                if (sz < 2)
	                    throw new EElZipError(124960, "Invalid encrypted data");
	                // Each record is a 2-byte length, then FHashSize hash bytes, then the key
	                // blob. Example: length 148 with a 20-byte hash leaves a 128-byte blob. The
	                // length must fit in sz and cover the hash.
	                recSize = SBZipUtils.bufferToUINT16(FHeaderData, idx);
	                if (recSize + 2 > sz)
	                    throw new EElZipError(124960, "Invalid encrypted data");
	                if (FHashSize > recSize)
	                    throw new EElZipError(124960, "Invalid encrypted data");
	                {
	                    byte[][] stemp = new byte[][] { FRecipientHashes[have] };
	                    SBUtils.setLength(stemp, FHashSize);
	                    FRecipientHashes[have] = stemp[0];
	                }
	                {
	                    byte[][] stemp = new byte[][] { FRecipientKeyBlobs[have] };
	                    SBUtils.setLength(stemp, recSize - FHashSize);
	                    FRecipientKeyBlobs[have] = stemp[0];
	                }
	                // memcpy
	                SBUtils.sbMove(FHeaderData, idx + 2, FRecipientHashes[have], 0, FHashSize);
	                // memcpy
	                SBUtils.sbMove(FHeaderData, idx + FHashSize + 2, FRecipientKeyBlobs[have], 0, recSize - FHashSize);
	                // A blob must be at least 12 bytes long, with 513 as its first 32-bit value
	                // and 41984 at offset 8. A bad blob raises EElZipFatalError rather than
	                // EElZipError, and decryptMasterKey skips these 12 bytes.
	                if ((FRecipientKeyBlobs[have] != null ? FRecipientKeyBlobs[have].length : 0) < 12)
	                    throw new EElZipFatalError(124960, "Invalid encrypted data");
	                if (SBZipUtils.bufferToUINT32(FRecipientKeyBlobs[have], 0) != 513 || SBZipUtils.bufferToUINT32(FRecipientKeyBlobs[have], 8) != 41984)
	                    throw new EElZipFatalError(124960, "Invalid encrypted data");
	                idx += recSize + 2;
	                sz -= recSize + 2;
                } while (last > have);
            }
            
        }
        
        if (sz < 2)
            throw new EElZipError(124960, "Invalid encrypted data");
        // Validation data is a 2-byte length plus that many bytes, which must fit in what is left.
        FValidationDataSize = SBZipUtils.bufferToUINT16(FHeaderData, idx);
        if (sz - FValidationDataSize - 2 < 0)
            throw new EElZipError(124960, "Invalid encrypted data");
        {
            byte[][] stemp = new byte[][] { FValidationData };
            SBUtils.setLength(stemp, FValidationDataSize);
            FValidationData = stemp[0];
        }
        // memcpy
        SBUtils.sbMove(FHeaderData, idx + 2, FValidationData, 0, FValidationDataSize);
    }

    /**
     * Decrypts FErd into FRandomData with the master session key and trims FRandomData to the size
     * the cipher returns. The triple-DES flag selects cipher id 26115 and a 24-byte key; otherwise
     * the header's algorithm and FKeyLength / 8 bytes are used. A failed decrypt becomes "Invalid
     * password" unless SBUtils.defaultExceptionHandler accepts the exception, in which case it is
     * rethrown.
     */
    protected final void decryptRandomData()
    {
        byte[] buf = new byte[0];
        int size = 0;
        TElSymmetricCrypto symCrypto = null;
        TElSymmetricKeyMaterial keyMaterial = null;

        if (!getTripleDESUsed())
            symCrypto = zipCipherInstance(FAlgorithmID);
        else 
            symCrypto = zipCipherInstance(26115);
        if (symCrypto != null)
        {
            keyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            try 
            {
                // Only block ciphers get an IV.
                if (symCrypto.getBlockSize() > 1)
                {
                    keyMaterial.setIV(getIV(symCrypto.getBlockSize()));
                }
                {
                    byte[][] stemp = new byte[][] { buf };
                    if (!getTripleDESUsed())
                        SBUtils.setLength(stemp, FKeyLength >>> 3);
                    else 
                        SBUtils.setLength(stemp, 24);
                    buf = stemp[0];
                }
                // memcpy
                SBUtils.sbMove(FMasterSessionKey, 0, buf, 0, buf != null ? buf.length : 0);
                keyMaterial.setKey(buf);
                symCrypto.setKeyMaterial(keyMaterial);
                symCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
                {
                    byte[][] stemp = new byte[][] { FRandomData };
                    SBUtils.setLength(stemp, FErd != null ? FErd.length : 0);
                    FRandomData = stemp[0];
                }
                size = FRandomData != null ? FRandomData.length : 0;
                try 
                {
                    byte[][] holder = new byte[][] { FRandomData };
                    int stemp = size;
                    stemp = symCrypto.decrypt(FErd, 0, size, holder, 0, stemp);
                    FRandomData = holder[0];
                    size = stemp;
                }
                catch (Exception e)
                {
                    if (!SBUtils.defaultExceptionHandler(e))
                        throw new EElZipError(124937, "Invalid password");
                    else
                        throw e;
                }
                {
                    byte[][] stemp = new byte[][] { FRandomData };
                    SBUtils.setLength(stemp, size);
                    FRandomData = stemp[0];
                }
            } finally {
                // Frees the cipher and key material and releases the temporary key copy, on
                // success and failure alike.
                Object[] objectHolder_0 = new Object[1];
                objectHolder_0[0] = symCrypto;
                SBUtils.freeAndNil(objectHolder_0);
                symCrypto = (TElSymmetricCrypto) objectHolder_0[0];

                Object[] objectHolder_1 = new Object[1];
                objectHolder_1[0] = keyMaterial;
                SBUtils.freeAndNil(objectHolder_1);
                keyMaterial = (TElSymmetricKeyMaterial) objectHolder_1[0];

                byte[][] stemp = new byte[][] { buf };
                SBUtils.releaseArray(stemp);
                buf = stemp[0];
            }
        }
        else 
            throw new EElZipError(124943, "Decryption failed");

    }

    /**
     * Builds the file cipher on top of decryptRandomData, which must run first because the file
     * key is derived from the IV bytes followed by FRandomData. The key is checked by decrypting
     * the validation data without padding: its last four bytes must equal the complemented CRC32
     * of the bytes before them. The cipher is not reinitialized afterwards, so processBlock
     * continues decrypting from the state the validation block left. On any failure the file
     * cipher and key are both freed before the exception is rethrown.
     */
    protected final void initializeFileDecryption()
    {
        final int IV_SIZE = 12;

        byte[] ivBuf = new byte[0];
        byte[] buf = new byte[0];
        int i;

        decryptRandomData();
        FFileCrypto = zipCipherInstance(FAlgorithmID);
        if (FFileCrypto != null)
        {
            FFileKey = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            try 
            {
                if (FFileCrypto.getBlockSize() > 1)
                {
                    FFileKey.setIV(getIV(FFileCrypto.getBlockSize()));
                }
                // The key input starts with the stored IV or, when the header has none, the
                // 12-byte CRC32-plus-size block from getIV.
                if (FIVSize != 0)
                    ivBuf = FIV;
                else 
                    ivBuf = getIV(IV_SIZE);
                {
                    byte[][] holder = new byte[][] { buf };
                    SBUtils.setLength(holder, (FRandomData != null ? FRandomData.length : 0) + (ivBuf != null ? ivBuf.length : 0));
                    buf = holder[0];
                }
                // memcpy
                SBUtils.sbMove(ivBuf, 0, buf, 0, ivBuf != null ? ivBuf.length : 0);
                // memcpy
                SBUtils.sbMove(FRandomData, 0, buf, ivBuf != null ? ivBuf.length : 0, FRandomData != null ? FRandomData.length : 0);
                FFileKey.setKey(deriveKey(buf, FKeyLength));
                FFileCrypto.setKeyMaterial(FFileKey);
                FFileCrypto.initializeDecryption();
                // Padding is off for the validation block and switches to PKCS5 for the file data
                // only after the check passes.
                FFileCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                {
                    byte[][] holder = new byte[][] { buf };
                    SBUtils.setLength(holder, FValidationDataSize);
                    buf = holder[0];
                }
                i = FValidationDataSize;
                int stemp = i;
                {
                    byte[][] holder = new byte[][] { buf };
                    stemp = FFileCrypto.decryptUpdate(FValidationData, 0, FValidationDataSize, holder, 0, stemp);
                    buf = holder[0];
                }
                i = stemp;
                // A short output means the validation block did not decrypt whole.
                if (FValidationDataSize != i)
                    throw new EElZipError(124943, "Decryption failed");
                FValidationCRC32 = SBZipUtils.bufferToUINT32(buf, i - 4);
                try 
                {
                    if (~SBCRC.crc32(buf, 0, i - 4, (int)(-1)) != FValidationCRC32)
                        throw new EElZipError(124937, "Invalid password");
                } finally {
                    byte[][] holder = new byte[][] { buf };
                    SBUtils.releaseArray(holder);
                    buf = holder[0];
                }
                FFileCrypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
            }
            catch (Throwable e)
            {
                Object[] objectHolder_0 = new Object[1];
                objectHolder_0[0] = FFileCrypto;
                SBUtils.freeAndNil(objectHolder_0);
                FFileCrypto = (TElSymmetricCrypto) objectHolder_0[0];
                
                Object[] objectHolder_1 = new Object[1];
                objectHolder_1[0] = FFileKey;
                SBUtils.freeAndNil(objectHolder_1);
                FFileKey = (TElSymmetricKeyMaterial) objectHolder_1[0];
                throw e;
    	   }
        }
        else 
            throw new EElZipError(124943, "Decryption failed");

    }

    /**
     * Returns the RSA-decrypted master key from one recipient key blob, or an empty array when the
     * certificate has no private key. Only RSA certificates are accepted, and the OAEP flag
     * selects the padding mode passed to TElRSAPublicKeyCrypto. Library errors come back as
     * EElZipError "Decryption failed", with the library's code and message appended.
     */
    protected final byte[] decryptMasterKey(byte[] KeyData, TElX509Certificate Certificate)
    {
        byte[] result = new byte[0];
        byte[] buf = new byte[0];
        byte[] encBuf = new byte[0];
        TElRSAPublicKeyCrypto crypto = null;
        int have = 0;
        int sz = 0;

        result = SBUtils.emptyArray();
        if (Certificate.getPrivateKeyExists())
        {
            if (!(Certificate.getPublicKeyAlgorithmIdentifier() instanceof TElRSAAlgorithmIdentifier))
                throw new EElZipError(124944, "Invalid certificate algorithm");
            if (!getOAEPUsed())
                crypto = new TElRSAPublicKeyCrypto((int) (0), FCryptoProviderManager, null);
            else 
                crypto = new TElRSAPublicKeyCrypto((int) (12), FCryptoProviderManager, null);
            try 
            {
                {
                    byte[][] holder = new byte[][] { encBuf };
                    SBUtils.setLength(holder, (KeyData != null ? KeyData.length : 0) - 12);
                    encBuf = holder[0];
                }
                // the key blob is stored after a 12-byte header in reversed byte order
                int last = (encBuf != null ? encBuf.length : 0) - 1;
                have = 0;
                if (last >= have)
                {
                    have--;
                    do 
                    {
	                    have++;
	                    // Example: a 140-byte blob gives a 128-byte encBuf with encBuf[0] =
	                    // KeyData[139] and encBuf[127] = KeyData[12].
	                    encBuf[have] = (byte)(KeyData[(encBuf != null ? encBuf.length : 0) - 1 + 12 - have] & 255);
                    } while (last > have);
                }
                
                try 
                {
                    crypto.setKeyMaterial(Certificate.getKeyMaterial());
                    sz = 0;
                    // first call only returns the needed output size
                    int stemp = sz;
                    stemp = crypto.decrypt(encBuf, 0, encBuf != null ? encBuf.length : 0, buf, 0, stemp);
                    sz = stemp;
                    {
                        byte[][] holder = new byte[][] { buf };
                        SBUtils.setLength(holder, sz);
                        buf = holder[0];
                    }
                    stemp = sz;
                    // The second call writes into a buffer of the size the first call reported,
                    // and the result is then cut to the bytes actually produced.
                    stemp = crypto.decrypt(encBuf, 0, encBuf != null ? encBuf.length : 0, buf, 0, stemp);
                    sz = stemp;
                    {
                        byte[][] holder = new byte[][] { buf };
                        SBUtils.setLength(holder, sz);
                        buf = holder[0];
                    }
                    result = buf;
                }
                catch (EObnoRixError E)
                {
                    throw new EElZipError(124943, E.getErrorCode(), "Decryption failed\r\n" + (E.getMessage() != null ? E.getMessage() : ""));
                }
                catch (Exception e)
                {
                    if (!SBUtils.defaultExceptionHandler(e))
                        throw new EElZipError(124943, "Decryption failed");
                    else
                        throw e;
                }
            } finally {
                
                Object[] objectHolder_0 = new Object[1];
                objectHolder_0[0] = crypto;
                SBUtils.freeAndNil(objectHolder_0);
                crypto = (TElRSAPublicKeyCrypto) objectHolder_0[0];

                {
                    byte[][] holder = new byte[][] { encBuf };
                    SBUtils.releaseArray(holder);
                    encBuf = holder[0];
                }
                {
                    byte[][] holder = new byte[][] { buf };
                    SBUtils.releaseArray(holder);
                    buf = holder[0];
                }
            }
        }
        return result;
    }

    /**
     * Linear scan that compares the certificate's ZIP identifier with each stored recipient hash.
     * Returns the first matching index, or -1 when none matches or there are no recipients.
     */
    protected final int recipientIndex(TElX509Certificate Certificate)
    {
        int result = 0;
        int index = 0;

        int last = FRecipientCount - 1;
        index = 0;
        if (last >= index)
        {
            index--;
            do 
            {
	            index++;
	            if (SBUtils.compareMem(Certificate.getZIPCertIdentifier(), FRecipientHashes[index]))
	            {
	                result = index;
	                return result;
	            }
            } while (last > index);
        }
        
        result = -1;
        return result;
    }

    /**
     * Raises OnPrivateKeyNeeded only when a handler is set and FRecipient either lacks a private
     * key or matches no recipient. The handler receives the FRecipient object itself, and
     * processBlock checks it again afterwards.
     */
    protected final void doPrivateKeyNeeded()
    {
        if (!FRecipient.getPrivateKeyExists() || recipientIndex(FRecipient) < 0)
            if (FOnPrivateKeyNeeded.method.code != null)
                FOnPrivateKeyNeeded.invoke(this, FProcessingEntry, FRecipient);
    }

    public TElZipStrongEncryptionDecryptingUnit()
    {
        // After the base constructor, FOnPasswordNeeded is overwritten with a fresh empty event,
        // so no password handler is set until one is assigned.
        super();
        ((TSBZipPasswordNeededEvent) new TSBZipPasswordNeededEvent()).fpcDeepCopy(FOnPasswordNeeded);
        FPassword = "";
        // FRecipient starts as an empty certificate owned by this unit; Destroy frees whatever
        // certificate it holds.
        FRecipient = new TElX509Certificate(null);
    }

    /**
     * Finishes any entry still in progress first, so its last block is still output. It then frees
     * the cipher objects and the recipient certificate and releases every buffer; the master key,
     * IV, ERD, random data and validation data are released with the extra true argument.
     */
    @Override
    public void Destroy()
    {
        int index = 0;
        if (FProcessingInProgress)
            finalizeProcessing();
        if (FFileCrypto != null)
        {
            Object[] objectHolder_0 = new Object[1];
            objectHolder_0[0] = FFileCrypto;
            SBUtils.freeAndNil(objectHolder_0);
            FFileCrypto = (TElSymmetricCrypto) objectHolder_0[0];
        }
        if (FFileKey != null)
        {
            Object[] objectHolder_0 = new Object[1];
            objectHolder_0[0] = FFileKey;
            SBUtils.freeAndNil(objectHolder_0);
            FFileKey = (TElSymmetricKeyMaterial) objectHolder_0[0];
        }
        
        Object[] objectHolder_0 = new Object[1];
        objectHolder_0[0] = FRecipient;
        SBUtils.freeAndNil(objectHolder_0);
        FRecipient = (TElX509Certificate) objectHolder_0[0];
        {
            byte[][] holder = new byte[][] { FMasterSessionKey };
            SBUtils.releaseArray(holder, true);
            FMasterSessionKey = holder[0];
        }
        {
            byte[][] holder = new byte[][] { FHeaderData };
            SBUtils.releaseArray(holder);
            FHeaderData = holder[0];
        }
        {
            byte[][] holder = new byte[][] { FIV };
            SBUtils.releaseArray(holder, true);
            FIV = holder[0];
        }
        {
            byte[][] holder = new byte[][] { FErd };
            SBUtils.releaseArray(holder, true);
            FErd = holder[0];
        }
        {
            byte[][] holder = new byte[][] { FRandomData };
            SBUtils.releaseArray(holder, true);
            FRandomData = holder[0];
        }
        {
            byte[][] holder = new byte[][] { FCertificateData };
            SBUtils.releaseArray(holder);
            FCertificateData = holder[0];
        }
        {
            byte[][] holder = new byte[][] { FValidationData };
            SBUtils.releaseArray(holder, true);
            FValidationData = holder[0];
        }
        // Both recipient arrays are walked only up to the shorter of their two lengths.
        int last = Math.min(FRecipientHashes != null ? FRecipientHashes.length : 0, FRecipientKeyBlobs != null ? FRecipientKeyBlobs.length : 0) - 1;
        index = 0;
        if (last >= index)
        {
            index--;
            do 
            {
	            index++;
	            {
	                byte[][] holder = new byte[][] { FRecipientHashes[index] };
	                SBUtils.releaseArray(holder);
	                FRecipientHashes[index] = holder[0];
	            }
	            {
	                byte[][] holder = new byte[][] { FRecipientKeyBlobs[index] };
	                SBUtils.releaseArray(holder);
	                FRecipientKeyBlobs[index] = holder[0];
	            }
            } while (last > index);
        }
        
        {
            byte[][][] holder = new byte[][][] { FRecipientHashes };
            SBUtils.setLength(holder, 0);
            FRecipientHashes = holder[0];
        }
        {
            byte[][][] holder = new byte[][][] { FRecipientKeyBlobs };
            SBUtils.setLength(holder, 0);
            FRecipientKeyBlobs = holder[0];
        }
        super.Destroy();
    }

    /**
     * Prepares a new entry: the header must be loaded again and the previous file cipher is freed,
     * but FMasterSessionKey and FPassword are kept, so processBlock can try the previous entry's
     * key first.
     */
    @Override
    public void initializeProcessing()
    {
        super.initializeProcessing();
        FHeaderLoaded = false;
        {
            byte[][] holder = new byte[][] { FHeaderData };
            SBUtils.setLength(holder, 0);
            FHeaderData = holder[0];
        }
        {
            byte[][][] holder = new byte[][][] { FRecipientHashes };
            SBUtils.setLength(holder, 0);
            FRecipientHashes = holder[0];
        }
        {
            byte[][][] holder = new byte[][][] { FRecipientKeyBlobs };
            SBUtils.setLength(holder, 0);
            FRecipientKeyBlobs = holder[0];
        }
        if (FFileCrypto != null)
        {
            Object[] objectHolder_0 = new Object[1];
            objectHolder_0[0] = FFileCrypto;
            SBUtils.freeAndNil(objectHolder_0);
            FFileCrypto = (TElSymmetricCrypto) objectHolder_0[0];
        }
        if (FFileKey != null)
        {
            Object[] objectHolder_0 = new Object[1];
            objectHolder_0[0] = FFileKey;
            SBUtils.freeAndNil(objectHolder_0);
            FFileKey = (TElSymmetricKeyMaterial) objectHolder_0[0];
        }
    }

    /**
     * Until the header is complete, input goes to loadHeaderBlock, and a call that ends mid-header
     * returns with nothing decrypted. Once the header is parsed, three key sources are tried in
     * order, each only if no earlier one succeeded: the kept master key, a password from
     * doPasswordNeeded when the password flag is set, and the recipient key blob when the public
     * key flag is set. Bytes left after the header in the same call are decrypted at once.
     */
    @Override
    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
        TSBString Passwd = new TSBString();
        TSBBoolean Cancel = new TSBBoolean();
        byte[] buf = new byte[0];
        int i = 0;
        int sz = 0;
        boolean Succeeded = false;

        TSBString.assign("").fpcDeepCopy(Passwd);
        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        Succeeded = false;
        if (!FHeaderLoaded)
        {
            int[] pi1, pi2;
            pi1 = new int[1];
            pi1[0] = Index;
            pi2 = new int[1];
            pi2[0] = Size[0];
            loadHeaderBlock(Buffer , pi1, pi2);
            Index = pi1[0];
            Size[0] = pi2[0];
            if (!FHeaderLoaded)
                return ;
            parseHeader();
            Succeeded = false;
            // Example: a 256-bit entry reuses a kept master key only if it is 32 bytes long;
            // otherwise this attempt is skipped.
            if ((FMasterSessionKey != null ? FMasterSessionKey.length : 0) == (FKeyLength >>> 3))
                try 
                {
                    initializeFileDecryption();
                    Succeeded = true;
                }
                catch (Exception e)
                {
                    if (!SBUtils.defaultExceptionHandler(e))
                    {
                        byte[][] holder = new byte[][] { FMasterSessionKey };
                        SBUtils.setLength(holder, 0);
                        FMasterSessionKey = holder[0];
                    }
                    else
                        throw e;
                }
            if (!Succeeded && getPasswordUsed())
            {
                doPasswordNeeded(FProcessingEntry, Passwd, Cancel);
                if ((Passwd.value == null ? 0 : Passwd.value.length()) > 0)
                {
                    String st = TSBString.assign(Passwd);
                    FPassword = st;
                    // Under triple-DES the password always yields a 192-bit master key, whatever
                    // FKeyLength says.
                    if (!getTripleDESUsed())
                        FMasterSessionKey = deriveKey(SBUtils.bytesOfString(TSBString.assign(Passwd)), FKeyLength);
                    else 
                        FMasterSessionKey = deriveKey(SBUtils.bytesOfString(TSBString.assign(Passwd)), 192);
                    try 
                    {
                        initializeFileDecryption();
                        Succeeded = true;
                    }
                    catch (Exception e)
                    {
                        if (!SBUtils.defaultExceptionHandler(e))
                        {
                            byte[][] holder = new byte[][] { FMasterSessionKey };
                            SBUtils.setLength(holder, 0);
                            FMasterSessionKey = holder[0];
                        }
                        else
                            throw e;
                    }
                }
            }
            if (!Succeeded && getPublicKeyUsed())
            {
                {
                    // The password is cleared before the public key attempt, which also changes
                    // the error chosen below.
                    String[] holder = new String[] { Passwd.value };
                    SBUtils.setLength(holder, 0);
                    Passwd.value = holder[0];
                }
                doPrivateKeyNeeded();
                i = recipientIndex(FRecipient);
                if (FRecipient.getPrivateKeyExists() && i >= 0)
                {
                    FMasterSessionKey = decryptMasterKey(FRecipientKeyBlobs[i], FRecipient);
                    try 
                    {
                        initializeFileDecryption();
                        Succeeded = true;
                    }
                    catch (Exception e)
                    {
                        if (!SBUtils.defaultExceptionHandler(e))
                        {
                            byte[][] holder = new byte[][] { FMasterSessionKey };
                            SBUtils.setLength(holder, 0);
                            FMasterSessionKey = holder[0];
                        }
                        else
                            throw e;
                    }
                }
            }
            // Error choice: an empty password with no matching recipient gives "no password
            // specified" when the public key flag is off and "no certificate" when it is on. An
            // empty password with a matching recipient gives "Invalid recipient key", and a
            // non-empty password gives "Invalid password". Because of the earlier clearing, a
            // failed password followed by a failed key attempt reports a recipient error.
            if (!Succeeded)
            {
                if ((Passwd.value == null ? 0 : Passwd.value.length()) <= 0)
                    if (recipientIndex(FRecipient) < 0)
                        if (!getPublicKeyUsed())
                            throw new EElZipError(124940, "Decryption failed : no password specified");
                        else 
                            throw new EElZipError(124941, "Decryption failed : no certificate");
                    else 
                        throw new EElZipError(124938, "Invalid recipient key");
                else 
                    throw new EElZipError(124937, "Invalid password");
            }
        }
        // The first decryptUpdate only asks for the output size, and the second writes into a
        // buffer of that size. Nothing is output when the cipher holds all the bytes back.
        if (Size[0] > 0)
        {
            sz = 0;
            // first call only returns the needed output size
            int stemp = sz;
            {
                byte[][] holder = new byte[][] { buf };
                stemp = FFileCrypto.decryptUpdate(Buffer, Index, Size[0], holder, 0, stemp);
                buf = holder[0];
            }
            sz = stemp;
            if (sz > 0)
            {
                {
                    byte[][] holder = new byte[][] { buf };
                    SBUtils.setLength(holder, sz);
                    buf = holder[0];
                }
                stemp = sz;
                {
                    byte[][] holder = new byte[][] { buf };
                    stemp = FFileCrypto.decryptUpdate(Buffer, Index, Size[0], holder, 0, stemp);
                    buf = holder[0];
                }
                sz = stemp;
                doOutputData(buf, 0, sz);
                {
                    byte[][] holder = new byte[][] { buf };
                    SBUtils.releaseArray(holder);
                    buf = holder[0];
                }
            }
        }
        
    }

    /**
     * Flushes the file cipher's final block through the same two-call size pattern, with PKCS5
     * padding in effect, then frees the cipher and key. With no cipher, because the header was
     * never loaded or the key check failed, only the base finalization runs.
     */
    @Override
    public void finalizeProcessing()
    {
        byte[] buf = new byte[0];
        int sz = 0;

        sz = 0;
        if (FFileCrypto != null)
        {
            int stemp = sz;
            {
                byte[][] holder = new byte[][] { buf };
                stemp = FFileCrypto.finalizeDecryption(holder, 0, sz);
                buf = holder[0];
            }
            sz = stemp;
            if (sz > 0)
            {
                {
                    byte[][] holder = new byte[][] { buf };
                    SBUtils.setLength(holder, sz);
                    buf = holder[0];
                }
                stemp = sz;
                {
                    byte[][] holder = new byte[][] { buf };
                    stemp = FFileCrypto.finalizeDecryption(holder, 0, sz);
                    buf = holder[0];
                }
                sz = stemp;
                doOutputData(buf, 0, sz);
                {
                    byte[][] holder = new byte[][] { buf };
                    SBUtils.releaseArray(holder);
                    buf = holder[0];
                }
            }
            
            Object[] objectHolder_0 = new Object[1];
            objectHolder_0[0] = FFileCrypto;
            SBUtils.freeAndNil(objectHolder_0);
            FFileCrypto = (TElSymmetricCrypto) objectHolder_0[0];

            Object[] objectHolder_1 = new Object[1];
            objectHolder_1[0] = FFileKey;
            SBUtils.freeAndNil(objectHolder_1);
            FFileKey = (TElSymmetricKeyMaterial) objectHolder_1[0];
        }
        super.finalizeProcessing();
    }

    public int getFileCRC32()
    {
        int result = 0;
        result = FFileCRC32;
        return result;
    }
    /**
     * getIV uses this when the header has no IV, so it must be set before processBlock reaches the
     * header.
     */
    public void setFileCRC32(int newValue)
    {
        FFileCRC32 = newValue;
    }

    public long getFileSize()
    {
        long result = 0;
        result = FFileSize;
        return result;
    }
    public void setFileSize(long newValue)
    {
        FFileSize = newValue;
    }

    public String getPassword()
    {
        String result = "";
        result = FPassword;
        return result;
    }
    /**
     * processBlock also stores here the last non-empty password it received from the event.
     */
    public void setPassword(String newValue)
    {
        FPassword = newValue;
    }

    public TElX509Certificate getRecipient()
    {
        TElX509Certificate result = null;
        result = FRecipient;
        return result;
    }
    /**
     * The previous certificate is not freed here, while Destroy frees whichever certificate
     * FRecipient holds at that time.
     */
    public void setRecipient(TElX509Certificate newValue)
    {
        FRecipient = newValue;
    }

    /**
     * Returns a copy of the handler, so changing the copy does not affect this unit.
     */
    public TSBZipPrivateKeyNeededEvent getOnPrivateKeyNeeded()
    {
        TSBZipPrivateKeyNeededEvent result = new TSBZipPrivateKeyNeededEvent();
        FOnPrivateKeyNeeded.fpcDeepCopy(result);
        return result;
    }
    /**
     * Copies the given event into the field; later changes to newValue do not carry over.
     */
    public void setOnPrivateKeyNeeded(TSBZipPrivateKeyNeededEvent newValue)
    {
        newValue.fpcDeepCopy(FOnPrivateKeyNeeded);
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

}
