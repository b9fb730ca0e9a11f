/*
 * Encrypts and decrypts single entries of an OpenOffice package with a password, and checks
 * whether a password opens the package. The UTF-8 password is hashed into a start key, which keys
 * a PBKDF2-style loop over the entry's salt to give the cipher key. The cipher runs in CFB8 mode
 * for the default algorithm and in CBC mode for any other. Encryption deflates the data, hashes
 * the first 1024 compressed bytes into the entry's checksum and then encrypts. Decryption
 * decrypts, verifies that checksum and inflates. setPassword must come first; encryptStream writes
 * fresh IV, salt, size and checksum into the entry, so the manifest has to be saved after it.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Password-based handler whose key derivation, cipher and checksum settings come from each
 * manifest entry's encryption data rather than from the handler's fields.
 */
public class TElOpenOfficeEncryptionHandler extends TElOpenOfficeCustomEncryptionHandler
{
    /**
     * Set by loadFromManifest and reset and returned by getEncryptionAlgorithm; encryptStream and
     * decryptStream ignore it and read the algorithm from the entry.
     */
    int FEncryptionAlgorithm = 0;
    /**
     * Holds 1 to 255 characters once setPassword has accepted it; it is wiped in Destroy and
     * cleared by reset.
     */
    String FPassword = "";
    /**
     * Caches a successful isPasswordValid; setPassword and reset clear it so that a new password
     * is tested again.
     */
    boolean FPasswordChecked = false;

    /**
     * Fills an entry that has no salt with default settings: the default cipher with a random
     * 8-byte IV, a SHA1 start key of 20 bytes, and PBKDF2 with 1024 iterations, a 16-byte key and
     * a random 16-byte salt. It must run before generateEncryptionKey, because the key depends on
     * the salt written here.
     */
    final void generateEncryptionData(TElOpenOfficeXMLManifestFileEntry FileEntry)
    {
        byte[] buf = null;
        buf = new byte[0];
        try
        {
            // 28688 is the default cipher, run in CFB8 mode by getSymmetricCrypto
            FileEntry.getEncryptionData().getAlgorithm().setAlgorithmName(SBOfficeSecurity.openOfficeEncryptionAlgorithmToString(28688));
            buf = setLength(buf, 8);
            SBRandom.sbRndGenerate(buf, length(buf));
            FileEntry.getEncryptionData().getAlgorithm().setIV(buf);
            FileEntry.getEncryptionData().getStartKeyGeneration().setStartKeyGenerationName("SHA1");
            FileEntry.getEncryptionData().getStartKeyGeneration().setKeySize(20);
            FileEntry.getEncryptionData().getKeyDerivation().setKeyDerivationName("PBKDF2");
            FileEntry.getEncryptionData().getKeyDerivation().setIterationCount(1024);
            FileEntry.getEncryptionData().getKeyDerivation().setKeySize(16);
            buf = new byte[0];
            // The IV array is replaced by a new one before the salt is generated, so the IV
            // already stored in the entry keeps its own bytes.
            buf = setLength(buf, 16);
            SBRandom.sbRndGenerate(buf, length(buf));
            FileEntry.getEncryptionData().getKeyDerivation().setSalt(buf);
            FileEntry.getEncryptionData().setChecksumType("SHA1/1K");
        }
        finally
        {
            // Wipes the local array; the entry holds references to the IV and salt arrays set
            // above.
            SBUtils.releaseArray(new byte[][]{buf});
        }
    }
    
    /**
     * Derives the cipher key in blocks of 20 bytes (the digest length the loop assumes), each
     * block being the XOR of IterationCount chained keyed digests. The first input is salt
     * followed by the big-endian block number, and each later input is the previous digest.
     * Example: a key size of 16 runs only block 1, which gives 20 bytes cut to 16; a key size of
     * 32 runs blocks 1 and 2 (20 < 32), gives 40 bytes and stops before block 3, because 40 is not
     * below 32.
     */
    final byte[] generateEncryptionKey(TElOpenOfficeXMLManifestFileEntry FileEntry)
    {
    	int Block = 0;
        int k = 0;
        byte[] result = null;
        byte[] U = null;
        byte[] StartKey = null;
        TElHashFunction HashFunc = null;
        TElHMACKeyMaterial KeyMaterial = null;
        int i = 0;
        result = new byte[0];
        U = new byte[0];
        StartKey = new byte[0];
        HashFunc = null;
        KeyMaterial = null;
        try 
        {
            // The start key, which comes from the password, becomes the key of the keyed hash, so
            // the salt and the password both reach every block.
            StartKey = generateEncryptionStartKey(FileEntry);
            KeyMaterial = new TElHMACKeyMaterial(null);            
            KeyMaterial.setKey(StartKey);
            HashFunc = new TElHashFunction(29441, KeyMaterial, FCryptoProviderManager, null);
            try 
            {
                // PBKDF2 blocks of 20 bytes, U = salt || INT(Block), until the key size is reached
                for (Block = 1; (Block == 1) || ((Block - 1) * 20 < FileEntry.getEncryptionData().getKeyDerivation().getKeySize()); Block++)
                {
                    // Rebuilds U for each block, because the inner loop replaced it with a digest.
                    U = setLength(U, length(FileEntry.getEncryptionData().getKeyDerivation().getSalt()) + 4); 
                    SBUtils.sbMove(FileEntry.getEncryptionData().getKeyDerivation().getSalt(), 0, U, 0, length(FileEntry.getEncryptionData().getKeyDerivation().getSalt()));
                    SBUtils.getByteArrayFromDWordBE(Block, U, length(FileEntry.getEncryptionData().getKeyDerivation().getSalt()));
                    // Widens the result by one block; the XOR below accumulates into those new 20
                    // bytes.
                    result = setLength(result, Block * 20);
                    for (i = 0; i <= (FileEntry.getEncryptionData().getKeyDerivation().getIterationCount() - 1); i++) 
                    {
                        // Resets the hash for each round so that every round is one complete keyed
                        // digest of U alone.
                        HashFunc.reset();
                        HashFunc.update(U);
                        U = HashFunc.finish();
                        for (k = 0; k <= length(U) - 1; k++) 
                        {
                            result[(Block - 1) * 20 + k] = (byte)((0XFF & (result[(Block - 1) * 20 + k] & 0XFF) ^ (U[k] & 0XFF)));
                        }
                    }
                }
            }
            finally 
            {
                SBUtils.freeAndNil(new Object[]{HashFunc});
                SBUtils.freeAndNil(new Object[]{KeyMaterial});
            }
            // a key-derivation element without key-size gives a 16-byte key (ODF 1.2 part 3, 4.8.11)
            result = setLength(result, FileEntry.getEncryptionData().getKeyDerivation().getKeySize() > 0 ? FileEntry.getEncryptionData().getKeyDerivation().getKeySize() : 16);
        }
        finally 
        {
            SBUtils.releaseArray(new byte[][]{StartKey});
            SBUtils.releaseArray(new byte[][]{U});
        }
        return result;
    }
    
    /**
     * Hashes the UTF-8 bytes of the password with the digest named by the entry's start-key
     * generation, and falls back to SHA1 when no name is given. A positive key size then resizes
     * the digest to that length; a size of 20 leaves a 20-byte SHA1 digest unchanged.
     */
    final byte[] generateEncryptionStartKey(TElOpenOfficeXMLManifestFileEntry FileEntry)
    {
    	byte[] result = null;
        byte[] Tmp = null;
        TElHashFunction HashFunc = null;
        int Alg = 0;
        String Name = "";
        Tmp = new byte[0];
        Tmp = SBStrUtils.strToUTF8(FPassword);
        Name = FileEntry.getEncryptionData().getStartKeyGeneration().getStartKeyGenerationName();
        // without a start-key-generation element the start key is the SHA-1 digest of the password (ODF 1.1, 17.3)
        Alg = SBOfficeSecurity.openOfficeDigestStringToAlgorithm(length(Name) > 0 ? Name : "SHA1");
        HashFunc = new TElHashFunction(Alg, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
        try 
        {
            HashFunc.update(Tmp);
            Tmp = HashFunc.finish();
        }
        finally 
        {
            SBUtils.freeAndNil(new Object[]{HashFunc});
        }
        // A key size of 0 or less keeps the full digest.
        if (FileEntry.getEncryptionData().getStartKeyGeneration().getKeySize() > 0)
            Tmp = setLength(Tmp, FileEntry.getEncryptionData().getStartKeyGeneration().getKeySize());
        result = Tmp;
        return result;
    }
    
    /**
     * Builds a cipher for the entry's algorithm name; the caller owns the returned object and must
     * free it, as both stream methods do in their finally blocks.
     */
    final TElSymmetricCrypto getSymmetricCrypto(TElOpenOfficeXMLManifestFileEntry FileEntry)
    {
    	TElSymmetricCrypto result = null;
        TElSymmetricCryptoFactory Factory = null;
        int Alg = 0;
        Factory = new TElSymmetricCryptoFactory();
        try 
        {
            Factory.setCryptoProviderManager(FCryptoProviderManager);
            Alg = SBOfficeSecurity.openOfficeEncryptionStringToAlgorithm(FileEntry.getEncryptionData().getAlgorithm().getAlgorithmName());
            // Only the default algorithm is run as a stream-like CFB8 cipher; every other
            // algorithm uses CBC and therefore needs the padding stripped in decryptStream.
            if (Alg != 28688)
                result = Factory.createInstance(Alg, TSBSymmetricCryptoMode.cmCBC);
            else
                result = Factory.createInstance(Alg, TSBSymmetricCryptoMode.cmCFB8);
        }
        finally 
        {
            SBUtils.freeAndNil(new Object[]{Factory});
        }
        return result;
    }
    
    /**
     * Output callback handed to the inflater in decryptStream: Param is the destination stream,
     * and each inflated piece is written to it whole. It returns false only when no stream was
     * passed.
     */
    final boolean handleZlibOutput(byte[] Buffer, int Size, TObject Param)
    {
        boolean result = false;
        if (Param == null) 
        {
            result = false;
            return result;
        }
        else
            ((TElStream)Param).write(Buffer, 0, Size);
        result = true;
        return result;
    }
    
    /**
     * Takes the algorithm of the first encrypted entry; each entry keeps its own IV, salt and
     * checksum, which decryptStream reads from it.
     */
    @Override
    protected void loadFromManifest(TElOpenOfficeXMLManifest Manifest)
    {
        int i = 0;
        // Stops at the first encrypted entry; when none is encrypted, FEncryptionAlgorithm keeps
        // its earlier value.
        for (i = 0; i <= (Manifest.getCount() - 1); i++)
        {
            if (Manifest.getFileEntry(i).getIsEncrypted())
            {
                FEncryptionAlgorithm = SBOfficeSecurity.openOfficeEncryptionStringToAlgorithm(Manifest.getFileEntry(i).getEncryptionData().getAlgorithm().getAlgorithmName());
                return;
            }
        }
    }
    
    /**
     * Decrypts an entry chunk by chunk, verifies the checksum over the first 1024 decrypted bytes,
     * inflates the result into Dest and finally cuts Dest to the entry's recorded size. A wrong
     * password shows up as an invalid-checksum error, which isPasswordValid relies on; any other
     * failure raises a different error code.
     */
    @Override
    protected void decryptStream(TElStream Source, TElStream Dest, TElOpenOfficeXMLManifestFileEntry FileEntry)
    {
    	// Local class serving as a shared frame, so that processData sees the buffers, counters,
    	// hash and inflater state that the loop below updates.
    	class decryptStream
        {
            byte[] OutBuffer = new byte[0];
            long BytesLeft = 0;
            long BytesToHashLeft = 0;
            int OutSize = 0;
            TElStream Dest = null;
            TZlibContext ZlibCtx = new TZlibContext();
            TElHashFunction HashFunc = null;
            TElOpenOfficeEncryptionHandler handler = null;
            TElOpenOfficeXMLManifestFileEntry FileEntry = null;
            void processData()
            {    	
            	int k = 0;
            	byte[] Buf = null;
                Buf = new byte[0];
                try 
                {
                    // checksum covers the first 1K of the decrypted, still compressed data
                    if (BytesToHashLeft > 0) 
                    {
                    	// Example: if the first decrypted chunk is 600 bytes, all 600 are hashed
                    	// and 424 remain to hash; a next chunk of 800 adds only 424 and completes
                    	// the 1024.
                    	k = (int)SBUtils.min(OutSize, BytesToHashLeft);
                        HashFunc.update(OutBuffer, 0, k);
                        BytesToHashLeft -= k;
                        // The digest is also checked when the input is exhausted first, so an
                        // entry shorter than 1024 bytes is checked against the bytes it has.
                        if (BytesToHashLeft == 0 || BytesLeft == 0) 
                        {
                            Buf = HashFunc.finish();
                            // When the check completes in this chunk, a mismatch is thrown before
                            // the chunk reaches the inflater.
                            if (!SBUtils.compareMem(Buf, FileEntry.getEncryptionData().getChecksum()))
                                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_CHECKSUM, "Invalid checksum");
                        }
                    }
                    // Feeds every decrypted byte of the chunk to the inflater, which hands its
                    // output through handleZlibOutput into Dest.
                    SBZlib.decompressEx(ZlibCtx, OutBuffer, OutSize, new TSBZLibOutputFunc(handler, "handleZlibOutput", new Class[]{byte[].class, int.class, TObject.class}), Dest);
                }
                finally 
                {
                    SBUtils.releaseArray(new byte[][]{Buf});
                }
            }
        }
    	decryptStream stackFrame = new decryptStream();
        byte[] Buffer = null;
        TElSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        int Size = 0;
        stackFrame.OutBuffer = new byte[0];
        stackFrame.BytesLeft = 0;
        stackFrame.BytesToHashLeft = 0;
        stackFrame.OutSize = 0;
        stackFrame.Dest = null;
        stackFrame.HashFunc = null;
        stackFrame.handler = null;
        stackFrame.Dest = Dest;
        Buffer = new byte[0];
        Crypto = null;
        KeyMaterial = null;
        stackFrame.handler = this;
        stackFrame.FileEntry = FileEntry;
        // Refuses plain entries before any buffers or crypto objects are created.
        if ( !stackFrame.FileEntry.getIsEncrypted() )
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_FILE_ENTRY_NOT_ENCRYPTED, "File entry is not encrypted");
        try
        {
            Buffer = setLength(Buffer, SBOfficeSecurity.OPEN_OFFICE_BLOCK_SIZE);
            stackFrame.OutBuffer = setLength(stackFrame.OutBuffer, SBOfficeSecurity.OPEN_OFFICE_BLOCK_SIZE);
            // Decrypts from the current position of Source to its end, not from the start of the
            // stream.
            stackFrame.BytesLeft = Source.getLength() - Source.getPosition();
            stackFrame.BytesToHashLeft = 1024;
            SBZlib.initializeDecompressionEx(stackFrame.ZlibCtx, false);
            // Unlike encryptStream, the checksum hash is chosen from the entry's checksum type
            // string.
            stackFrame.HashFunc = new TElHashFunction(SBOfficeSecurity.openOfficeChecksumStringToAlgorithm(stackFrame.FileEntry.getEncryptionData().getChecksumType()), (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
            KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            Crypto = getSymmetricCrypto(stackFrame.FileEntry);                    
            try 
            {
                // The key is derived again from the password and salt on each call, so the
                // password must be set before decrypting.
                KeyMaterial.setKey(generateEncryptionKey(stackFrame.FileEntry));
                KeyMaterial.setIV(stackFrame.FileEntry.getEncryptionData().getAlgorithm().getIV());
                Crypto.setKeyMaterial(KeyMaterial);
                Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                Crypto.initializeDecryption();
                while(stackFrame.BytesLeft > 0)
                {
                    // Reads at most one block per pass; BytesLeft is reduced by the bytes actually
                    // read.
                    Size = Source.read(Buffer, 0, (int)SBUtils.min(SBOfficeSecurity.OPEN_OFFICE_BLOCK_SIZE, stackFrame.BytesLeft));
                    stackFrame.BytesLeft -= Size;
                    stackFrame.OutSize = SBOfficeSecurity.OPEN_OFFICE_BLOCK_SIZE;
                    byte[][] outRef = {stackFrame.OutBuffer};
                    stackFrame.OutSize = Crypto.decryptUpdate(Buffer, 0, Size, outRef, 0, stackFrame.OutSize);
                    stackFrame.OutBuffer = outRef[0];
                    // CBC data ends in XML Encryption padding, whose last byte counts the padding bytes
                    if ((stackFrame.BytesLeft == 0) && (Crypto.getMode() == TSBSymmetricCryptoMode.cmCBC))
                        stackFrame.OutSize -= Math.min(stackFrame.OutSize, stackFrame.OutBuffer[stackFrame.OutSize - 1] & 0xFF);
                    // The last CBC chunk reaches processData with its padding already removed, so
                    // neither the checksum nor the inflater sees it.
                    stackFrame.processData();
                }
                // Collects any output the cipher still holds and passes it on only when there is
                // some.
                stackFrame.OutSize = SBOfficeSecurity.OPEN_OFFICE_BLOCK_SIZE;
                byte[][] outRef = {stackFrame.OutBuffer};
                stackFrame.OutSize = Crypto.finalizeDecryption(outRef, 0, stackFrame.OutSize);
                stackFrame.OutBuffer = outRef[0];
                if (stackFrame.OutSize > 0)
                    stackFrame.processData();
            }
            finally 
            {
                SBUtils.freeAndNil(new Object[]{Crypto});
                SBUtils.freeAndNil(new Object[]{KeyMaterial});
                SBUtils.freeAndNil(new Object[]{stackFrame.HashFunc});
                SBZlib.finalizeDecompressionEx(stackFrame.ZlibCtx);
            }
            // An entry whose recorded size exceeds the inflated length is rejected; for example, a
            // size of 1000 with only 900 bytes inflated raises the size error.
            if (stackFrame.FileEntry.getSize() > stackFrame.Dest.getLength()) 
            {
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_FILE_ENTRY_SIZE_VALUE, "Invalid file entry size value");
            }
            // Keeps the position inside the stream before it is truncated.
            if (stackFrame.FileEntry.getSize() < stackFrame.Dest.getPosition())
            {
                stackFrame.Dest.setPosition(stackFrame.FileEntry.getSize());
            }
            // Drops anything the inflater wrote past the recorded size; for example, 1010 inflated
            // bytes with a size of 1000 leave 1000.
            stackFrame.Dest.setLength(stackFrame.FileEntry.getSize());
        }
        finally 
        {
            SBUtils.releaseArray(new byte[][]{Buffer});
            SBUtils.releaseArray(new byte[][]{stackFrame.OutBuffer});
        }
        
    }
    
    /**
     * Compresses Source from its current position, hashes the first 1024 compressed bytes into the
     * entry's checksum and writes the encrypted data to Dest. The IV and salt are always renewed,
     * so the same data encrypts differently on each call, and the entry's size, IV, salt and
     * checksum change in place.
     */
    @Override
    protected void encryptStream(TElStream Source, TElStream Dest, TElOpenOfficeXMLManifestFileEntry FileEntry)
    {
        TZlibContext ZlibCtx = new TZlibContext();
        byte[] Buffer = null;
        TElSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        TElHashFunction HashFunc = null;
        byte[] OutBuffer = null;
        long BytesLeft = 0;
        long BytesToHashLeft = 0;
        int OutSize = 0;
        int Size = 0;
        int k = 0;
        Buffer = new byte[0];
        OutBuffer = new byte[0];
        HashFunc = null;
        Crypto = null;
        KeyMaterial = null;
        Size = 0;
        // An entry without a salt gets full default settings; otherwise its algorithm, iteration
        // count and key sizes are kept and only the IV and salt are replaced by random bytes of
        // their present lengths.
        if (length(FileEntry.getEncryptionData().getKeyDerivation().getSalt()) == 0)
        {
        	generateEncryptionData(FileEntry);
        }
        else
        {
            byte[] Fresh = new byte[length(FileEntry.getEncryptionData().getAlgorithm().getIV())];
            SBRandom.sbRndGenerate(Fresh, length(Fresh));
            FileEntry.getEncryptionData().getAlgorithm().setIV(Fresh);
            Fresh = new byte[length(FileEntry.getEncryptionData().getKeyDerivation().getSalt())];
            SBRandom.sbRndGenerate(Fresh, length(Fresh));
            FileEntry.getEncryptionData().getKeyDerivation().setSalt(Fresh);
        }
        try 
        {
            // Records the uncompressed length, which decryptStream later uses to validate and cut
            // its output.
            FileEntry.setSize((int)(Source.getLength() - Source.getPosition()));
            Buffer = setLength(Buffer, 16908);
            OutBuffer = setLength(OutBuffer, 16908);
            BytesLeft = Source.getLength() - Source.getPosition();
            BytesToHashLeft = 1024;
            SBZlib.initializeCompressionEx(ZlibCtx, 6);
            // The checksum digest here is a fixed algorithm id and not the entry's checksum type
            // string, so the two stay consistent only while setChecksum agrees with it.
            HashFunc = new TElHashFunction(28929, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
            KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            Crypto = getSymmetricCrypto(FileEntry);
            try 
            {
                KeyMaterial.setKey(generateEncryptionKey(FileEntry));
                KeyMaterial.setIV(FileEntry.getEncryptionData().getAlgorithm().getIV());
                Crypto.setKeyMaterial(KeyMaterial);
                Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                Crypto.initializeEncryption();
                while(BytesLeft > 0)
                {
                    // Buffer serves first as plaintext input and then, after compression, as
                    // ciphertext output.
                    Size = Source.read(Buffer, 0, (int)SBUtils.min(SBOfficeSecurity.OPEN_OFFICE_BLOCK_SIZE, BytesLeft));
                    BytesLeft -= Size;
                    OutSize = length(OutBuffer);
                    byte[][] outRef = {OutBuffer};
                    int[] outSizeRef = {OutSize};
                    // OutSize enters as the capacity of OutBuffer and comes back as the number of
                    // compressed bytes produced.
                    SBZlib.compressEx(ZlibCtx, Buffer, Size, outRef, outSizeRef, false);
                    OutBuffer = outRef[0];
                    OutSize = outSizeRef[0];
                    // checksum covers the first 1K of the compressed data
                    if (BytesToHashLeft > 0)
                    {
                        // The mask reads OutSize as unsigned before it is compared with the
                        // remaining hash count.
                        k = (int)SBUtils.min(OutSize & 0xFFFFFFFFL, BytesToHashLeft);
                        HashFunc.update(OutBuffer, 0, k);
                        BytesToHashLeft -= k;
                    }
                    // the compressor may hand out more than one input buffer's worth at a time
                    if (length(Buffer) < OutSize)
                        Buffer = setLength(Buffer, OutSize);
                    Size = length(Buffer);
                    byte[][] bufferRef = {Buffer};
                    // Encrypts only the compressed bytes of this pass; the output size fed in is
                    // the full length of Buffer.
                    Size = Crypto.encryptUpdate(OutBuffer, 0, OutSize, bufferRef, 0, Size);
                    Buffer = bufferRef[0];
                    Dest.write(Buffer, 0, Size);
                }
                // Flushes the bytes the compressor still holds; they may still belong to the first
                // 1024 and are hashed before the checksum is finalised.
                OutSize = length(OutBuffer);
                byte[][] outRef = {OutBuffer};
                int[] outSizeRef = {OutSize};
                SBZlib.finalizeCompressionEx(ZlibCtx, outRef, outSizeRef);
                OutBuffer = outRef[0];
                OutSize = outSizeRef[0];
                if ((BytesToHashLeft > 0) && (OutSize != 0))
                {
                	k = (int)SBUtils.min(OutSize & 0xFFFFFFFFL, BytesToHashLeft);
                    HashFunc.update(OutBuffer, 0, k);
                }
                // The checksum is complete once the stream has been compressed, even when fewer
                // than 1024 bytes were produced in total.
                FileEntry.getEncryptionData().setChecksum(HashFunc.finish());
                if (length(Buffer) < OutSize)
                    Buffer = setLength(Buffer, OutSize);
                Size = length(Buffer);
                byte[][] bufferRef = {Buffer};
                Size = Crypto.encryptUpdate(OutBuffer, 0, OutSize, bufferRef, 0, Size);
                Buffer = bufferRef[0];
                Dest.write(Buffer, 0, Size);
                Size = length(Buffer);
                bufferRef = new byte[][]{Buffer};
                // With padding turned off, the finalisation writes only what the cipher still
                // holds, and it writes nothing when the cipher returns a size of 0.
                Size = Crypto.finalizeEncryption(bufferRef, 0, Size);
                Buffer = bufferRef[0];
                if (Size > 0)
                    Dest.write(Buffer, 0, Size);
            }
            finally 
            {
                SBUtils.freeAndNil(new Object[]{Crypto});
                SBUtils.freeAndNil(new Object[]{KeyMaterial});
                SBUtils.freeAndNil(new Object[]{HashFunc});
            }
        }
        finally 
        {
            SBUtils.releaseArray(new byte[][]{Buffer});
            SBUtils.releaseArray(new byte[][]{OutBuffer});
        }
        
    }
    
    public final void setEncryptionAlgorithm(int Value)
    {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NOT_IMPLEMENTED, "Not implemented");
    }
    
    /**
     * Accepts 1 to 255 characters; an empty or null value (both of length 0) and a value of 256
     * characters raise errors, and a rejected value leaves the old password and the cached check
     * as they were.
     */
    public final void setPassword(String Value)
    {
        if (length(Value) > 0) 
        {
            if (length(Value) <= 255) 
            {
                FPassword = Value;
                FPasswordChecked = false;
            }
            else
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_LONG, "Password is too long");
        }
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_SHORT, "Password is too short");
    }

    /**
     * Reports support only for document format ordinal 4 at version 1.0; the major and minor
     * numbers are compared as unsigned 16-bit values.
     */
    protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c,
            TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        if ((DocumentFormat.fpcOrdinal() != 4) || ((Version.Major & 0XFFFF) != 1) || ((Version.Minor & 0XFFFF) != 0))
            result = false;
        else
            result = true;
        return result;
    }

	public TElOpenOfficeEncryptionHandler(TSBBaseObject Owner) {
		super(Owner);
	}
	
	public TElOpenOfficeEncryptionHandler() {
	}
	
	@Override
	public void Destroy()
	{
		// Wipes the password through a one-element array, because releaseString replaces the
		// string through that reference.
		String[] passwordRef = {FPassword};
		SBUtils.releaseString(passwordRef, true);
		FPassword = passwordRef[0];
		super.Destroy();
	}
	
	public static String getName__fpcvirtualclassmethod__(Class c)
	{
		return "OpenOffice Encryption";
	}
	
	/**
	 * Restores the default cipher id used by generateEncryptionData and forgets both the password
	 * and the cached check.
	 */
	@Override
	public void reset()
	{
		FEncryptionAlgorithm = 28688;
	    FPassword = "";
	    FPasswordChecked = false;
	}
	
	/**
	 * Decrypts the first encrypted entry of the package: the password is valid when its checksum
	 * matches. A valid password is remembered until the next setPassword.
	 */
	public final boolean isPasswordValid()
    {
        TElOpenOfficeXMLManifestFileEntry FileEntry = null;
        TElStream Stream = null;
        int i = 0;
        // The loop ends after the first entry that decrypts, so only one encrypted entry is ever
        // tested.
        for (i = 0; (i <= (FPackage.getManifest().getCount() - 1)) && !FPasswordChecked; i++)
        {
            FileEntry = FPackage.getManifest().getFileEntry(i);
            if (FileEntry.getIsEncrypted())
            {
                Stream = FPackage.getStream(FileEntry.getFullPath());
                try
                {
                    // The decrypted data goes into a throwaway memory stream; only the checksum
                    // outcome matters.
                    decryptStream(Stream, new TElMemoryStream(), FileEntry);
                    FPasswordChecked = true;
                }
                catch (EElOfficeSecurityError e)
                {
                    // Only a checksum mismatch counts as a wrong password; size errors and other
                    // failures propagate to the caller.
                    if (e.getErrorCode() != SBOfficeConstants.SB_OFFICE_ERROR_INVALID_CHECKSUM)
                        throw e;
                    return false;
                }
                finally
                {
                    FPackage.closeStream(Stream);
                }
            }
        }
        // A package without encrypted entries returns the cached flag, which is false after a new
        // password has been set.
        return FPasswordChecked;
    }
	
	public int getEncryptionAlgorithm()
	{
		return FEncryptionAlgorithm;
	}
	
	public String getPassword() {
		return FPassword;
	}
	
    /**
     * Delegates to the base class method of the same name.
     */
    protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c,
            String SigType, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        result = TElOpenOfficeCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
        return result;
    }
    
    protected static boolean isEncryptionVersionSupported(Class c,
            TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        result = TElOpenOfficeCustomEncryptionHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
        return result;
    }
    
    public static TElOpenOfficeEncryptionHandler create__fpcvirtualclassmethod__(Class c)
    {
        return new TElOpenOfficeEncryptionHandler();
    }
    
    /**
     * Creates an instance through the class-level factory method of class c, which is resolved by
     * name. The proc var is copied into pv, and the result is cast to this handler type.
     */
    public static TElOpenOfficeEncryptionHandler create(Class c)
    {
        CreateProcVar pv = new CreateProcVar();
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);
        return pv.invoke();
    }
    
    /**
     * Delegates to the base class method of the same name.
     */
    public static String getName(Class c)
    {
        String Result = "";
        Result = TElOpenOfficeCustomEncryptionHandler.getName(c);
        return Result;
    }
    
    protected static boolean isSignatureTypeSupported(Class c, String SigType,
            TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        result = TElOpenOfficeCustomEncryptionHandler.isSignatureTypeSupported(c, SigType, DocumentFormat);
        return result;
    }
    
    /**
     * Treats a null array as length 0, so that callers such as encryptStream's salt test need no
     * separate null check.
     */
    private static int length(byte[] array)
    {
        return array != null ? array.length : 0;
    }
    
    private static int length(String value)
    {
        return value != null ? value.length() : 0;
    }
    
    /**
     * Wraps the one-element-array convention of SBUtils.setLength and returns the resized array;
     * callers must use the returned reference.
     */
    private static byte[] setLength(byte[] array, int newLength)
    {
        byte[][] arrayRef = {array};
        SBUtils.setLength(arrayRef, newLength);
        return arrayRef[0];
    }
    
    /**
     * Typed proc var for the factory used by create; invoke calls the bound method with no
     * arguments and casts the result.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }
        
        public CreateProcVar(TMethod meth) {
            super(meth);
        }
        
        public CreateProcVar() {
        }
        
        public final TElOpenOfficeEncryptionHandler invoke()
        {
            return (TElOpenOfficeEncryptionHandler) invokeObjectFunc(new Object[0]);
        }
    }
}
