/*
 * Encrypts and decrypts the streams of binary office documents with RC4, deriving a separate
 * 16-byte key for each fixed-size block of a stream from the password, a random 16-byte salt and
 * the block number. The salt, encrypted verifier and encrypted verifier hash pass through
 * TElOfficeEncryptionInfoV1 in loadFromStream and saveToStream. generateEncryptionInfo creates
 * them for a new document, and isPasswordValid tests the password against them before decrypting.
 * Callers first call resetBlock to set the starting block and block size, then call encryptBlock
 * or decryptBlock repeatedly. FBlock, FBlockCount and FEncryptionKey carry the position, so a
 * block split over several calls continues one cipher stream.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRC4SymmetricCrypto;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElOfficeBinaryRC4EncryptionHandler extends TElOfficeBinaryCustomEncryptionHandler
{
    /**
     * Long-lived cipher used by encryptBlock and decryptBlock, created on first use; it shares
     * FKeyMaterial and is re-initialised whenever a new block key is installed.
     */
    TElRC4SymmetricCrypto FCrypto = null;
    TElSymmetricKeyMaterial FKeyMaterial = null;
    /**
     * Hash object reused by generateEncryptionKey; it is reset rather than recreated between
     * derivations.
     */
    TElHashFunction FHashFunc = null;
    /**
     * Empty salt means no encryption info is present: isPasswordValid then throws, and
     * saveToStream and encryptBlock generate new info.
     */
    byte[] FSalt = SBUtils.emptyArray();
    byte[] FEncryptedVerifier = SBUtils.emptyArray();
    byte[] FEncryptedVerifierHash = SBUtils.emptyArray();
    String FPassword = "";
    /**
     * Cached key for block FBlock; emptying it is how every other method forces
     * generateEncryptionKey to derive again.
     */
    byte[] FEncryptionKey = SBUtils.emptyArray();
    int FBlock = 0;
    /**
     * Bytes still left in the current block before the key must change; resetBlock sets it to
     * FBlockSize.
     */
    long FBlockCount = 0L;
    int FBlockSize = 0;
    byte[] FBlockInBuffer = SBUtils.emptyArray();
    byte[] FBlockOutBuffer = SBUtils.emptyArray();
    /**
     * FPasswordValid holds the last verdict of isPasswordValid and counts only while
     * FPasswordChecked is true.
     */
    boolean FPasswordValid = false;
    boolean FPasswordChecked = false;

    /**
     * Creates a random salt and verifier, then stores the verifier and its hash, both encrypted
     * with the block-0 key derived from the current FPassword and the new salt.
     */
    final void generateEncryptionInfo()
    {
        byte[] Verifier = new byte[0];
        byte[] VerifierHash = new byte[0];
        TElRC4SymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        TElHashFunction HashFunc = null;
        int OutSize = 0;
        try {
            byte[][] ref = new byte[][] { FSalt };
            SBUtils.setLength(ref, 16);
            FSalt = ref[0];
            ref = new byte[][] { Verifier };
            SBUtils.setLength(ref, 16);
            Verifier = ref[0];
            // The salt must be filled before the key is derived below, because
            // generateEncryptionKey mixes FSalt into the key.
            SBRandom.sbRndGenerate(FSalt, FSalt != null ? FSalt.length : 0);
            SBRandom.sbRndGenerate(Verifier, Verifier != null ? Verifier.length : 0);
            HashFunc = new TElHashFunction(28930, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
            try {
                HashFunc.update(Verifier, 0, Verifier != null ? Verifier.length : 0);
                VerifierHash = HashFunc.finish();
            }
            finally
            {
                Object[] obj = new Object[] { HashFunc };
                SBUtils.freeAndNil(obj);
                HashFunc = (TElHashFunction) obj[0];
            }
            KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            // One cipher instance encrypts the verifier and then the hash, so the hash uses the
            // keystream that follows the verifier's bytes; isPasswordValid decrypts in the same
            // order and would fail if the order changed.
            Crypto = new TElRC4SymmetricCrypto(28673, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
            try {
                KeyMaterial.setKey(generateEncryptionKey(0));
                Crypto.setKeyMaterial(KeyMaterial);
                Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                Crypto.initializeEncryption();
                ref = new byte[][] { FEncryptedVerifier };
                SBUtils.setLength(ref, Verifier != null ? Verifier.length : 0);
                FEncryptedVerifier = ref[0];
                OutSize = FEncryptedVerifier != null ? FEncryptedVerifier.length : 0;
                OutSize = Crypto.encryptUpdate(Verifier, 0, Verifier != null ? Verifier.length : 0, ref, 0, OutSize);
                FEncryptedVerifier = ref[0];
                ref = new byte[][] { FEncryptedVerifierHash };
                SBUtils.setLength(ref, VerifierHash != null ? VerifierHash.length : 0);
                FEncryptedVerifierHash = ref[0];
                OutSize = FEncryptedVerifierHash != null ? FEncryptedVerifierHash.length : 0;
                OutSize = Crypto.encryptUpdate(VerifierHash, 0, VerifierHash != null ? VerifierHash.length : 0, ref, 0, OutSize);
                FEncryptedVerifierHash = ref[0];
            }
            finally
            {
                Object[] obj = new Object[] { Crypto };
                SBUtils.freeAndNil(obj);
                Crypto = (TElRC4SymmetricCrypto) obj[0];
                obj = new Object[] { KeyMaterial };
                SBUtils.freeAndNil(obj);
                KeyMaterial = (TElSymmetricKeyMaterial) obj[0];
            }
        }
        finally
        {
            byte[][] ref = new byte[][] { Verifier };
            SBUtils.releaseArray(ref);
            Verifier = ref[0];
            ref = new byte[][] { VerifierHash };
            SBUtils.releaseArray(ref);
            VerifierHash = ref[0];
        }
    }
    
    /**
     * Derives the key for a block. It hashes the UTF-16LE password, then hashes 16 rounds of the
     * digest's first 5 bytes plus the salt, then hashes the first 5 bytes of that result plus a
     * 4-byte encoding of Block, and sizes the last digest to 16 bytes.
     */
    final byte[] generateEncryptionKey(int Block)
    {
        byte[] result = new byte[0];
        byte[] Buf = new byte[0];
        byte[] Digest = new byte[0];
        int i = 0;
        try {
            // The cached key is reused only when it is non-empty and FBlock equals Block; FBlock
            // is not changed here, so callers keep it in step with the key they cache.
            if ((FEncryptionKey != null ? FEncryptionKey.length : 0) <= 0 || FBlock != Block)
            {
                if (FHashFunc != null)
                    FHashFunc.reset();
                else
                    FHashFunc = new TElHashFunction(28930, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
                Buf = SBUtils.getBytesUTF16LEStr(FPassword);
                FHashFunc.update(Buf, 0, Buf != null ? Buf.length : 0);
                Digest = FHashFunc.finish();
                FHashFunc.reset();
                // 16 rounds of the truncated password digest followed by the salt
                for (i = 0; i < 16; i++)
                {
                    // Only the first 5 digest bytes take part, so the hash output must be at least
                    // 5 bytes long.
                    FHashFunc.update(Digest, 0, 5);
                    FHashFunc.update(FSalt, 0, FSalt != null ? FSalt.length : 0);
                }
                Digest = FHashFunc.finish();
                FHashFunc.reset();
                FHashFunc.update(Digest, 0, 5);
                byte[][] ref = new byte[][] { Buf };
                // Buf is reused as a 4-byte buffer for the block number after the password bytes
                // have been hashed.
                SBUtils.setLength(ref, 4);
                SBOfficeBinaryCore.uInt32ToBuffer(ref, 0, Block);
                Buf = ref[0];
                FHashFunc.update(Buf, 0, Buf != null ? Buf.length : 0);
                Digest = FHashFunc.finish();
                ref = new byte[][] { Digest };
                SBUtils.setLength(ref, 16);
                Digest = ref[0];
                result = Digest;
                // The cache gets a copy, so changes the caller makes to the returned array do not
                // alter FEncryptionKey.
                FEncryptionKey = SBUtils.cloneArray(result);
            }
            else
            {
                result = FEncryptionKey;
            }
        }
        finally
        {
            byte[][] ref = new byte[][] { Buf };
            SBUtils.releaseArray(ref);
            Buf = ref[0];
        }
        return result;
    }
    
    /**
     * Accepts 1 to 255 characters; null counts as length 0 and is rejected as too short.
     */
    public final void setPassword(String Value)
    {
        int len = (Value == null) ? 0 : Value.length();
        if (len <= 0)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_SHORT, "Password is too short");
        if (len > 255)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_LONG, "Password is too long");
        FPassword = Value;
        // A new password invalidates both the cached verdict and the cached key, so the next check
        // or block derives both again.
        FPasswordChecked = false;
        byte[][] ref = new byte[][] { FEncryptionKey };
        SBUtils.releaseArray(ref, true);
        FEncryptionKey = ref[0];
    }

    /**
     * Delegates to the base class with the class reference c; the format and version test for this
     * handler is in isEncryptionVersionSupported__fpcvirtualclassmethod__.
     */
    protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        result = TElOfficeBinaryCustomEncryptionHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
        return result;
    }
    
    /**
     * Only the salt and the two encrypted verifier values are kept; DocumentType has no effect
     * when reading.
     */
    @Override
    protected void loadFromStream(TElStream Stream, TSBOfficeBinaryDocumentType DocumentType)
    {
        TElOfficeEncryptionInfoV1 EncInfo = null;
        EncInfo = new TElOfficeEncryptionInfoV1();
        try {
            EncInfo.loadFromStream(Stream);
            FSalt = EncInfo.getSalt();
            FEncryptedVerifier = EncInfo.getEncryptedVerifier();
            FEncryptedVerifierHash = EncInfo.getEncryptedVerifierHash();
        }
        finally
        {
            Object[] obj = new Object[] { EncInfo };
            SBUtils.freeAndNil(obj);
            EncInfo = (TElOfficeEncryptionInfoV1) obj[0];
        }
    }

    @Override
    protected void saveToStream(TElStream Stream, TSBOfficeBinaryDocumentType DocumentType)
    {
        TElOfficeEncryptionInfoV1 EncInfo = null;
        // With no salt yet, new encryption info is generated, keyed from whatever FPassword holds
        // at this moment.
        if ((FSalt != null ? FSalt.length : 0) == 0)
            generateEncryptionInfo();
        EncInfo = new TElOfficeEncryptionInfoV1();
        try {
            EncInfo.setSalt(FSalt);
            EncInfo.setEncryptedVerifier(FEncryptedVerifier);
            EncInfo.setEncryptedVerifierHash(FEncryptedVerifierHash);
            EncInfo.saveToStream(Stream);
        }
        finally
        {
            Object[] obj = new Object[] { EncInfo };
            SBUtils.freeAndNil(obj);
            EncInfo = (TElOfficeEncryptionInfoV1) obj[0];
        }
    }

    @Override
    protected TSBOfficeVersion getEncryptionVersionInfo()
    {
        TSBOfficeVersion result = new TSBOfficeVersion();
        result.Major = 1;
        result.Minor = 1;
        return result;
    }

    @Override
    protected boolean canEncrypt(TSBOfficeBinaryDocumentType DocumentType)
    {
        boolean result = false;
        // Only document-type ordinals 1 and 2 can be encrypted; these are the two types that
        // isStreamEncrypted knows stream paths for.
        if ((DocumentType.fpcOrdinal() == 1) ||
            (DocumentType.fpcOrdinal() == 2))
            result = true;
        else
            result = false;
        return result;
    }

    @Override
    protected boolean isStreamEncrypted(String Path, TSBOfficeBinaryDocumentType DocumentType)
    {
        boolean result = false;
        // For ordinal 1 the four exact paths listed are encrypted. For ordinal 2 it is /Workbook,
        // /Revision Log and anything under /_SX_DB_CUR/. Every other type or path stays in plain
        // form.
        if (DocumentType.fpcOrdinal() == 1)
            if (("/WordDocument".equals(Path)) || ("/Data".equals(Path)) ||
                ("/1Table".equals(Path)) || ("/0Table".equals(Path)))
                result = true;
            else
                result = false;
        else
            if (DocumentType.fpcOrdinal() == 2)
            if ("/Workbook".equals(Path) || SBStrUtils.stringStartsWith(Path, "/_SX_DB_CUR/") || "/Revision Log".equals(Path))
                result = true;
            else
                result = false;
        else 
            result = false;
        return result;
    }

    @Override
    protected boolean isStreamEncryptedInEncryptionStream(String Path, TSBOfficeBinaryDocumentType DocumentType)
    {
        // This handler never places streams or storages inside a separate encryption stream; both
        // queries return false for every input.
        boolean result = false;
        result = false;
        return result;
    }

    @Override
    protected boolean isStorageEncryptedInEncryptionStream(String Path, TSBOfficeBinaryDocumentType DocumentType)
    {
        boolean result = false;
        result = false;
        return result;
    }

    @Override
    protected void resetBlock(TSBOfficeBinaryDocumentType DocumentType, int BlockNumber, boolean AutoIncrementBlock)
    {
        // FBlock is assigned before the AutoIncrementBlock check, so a rejected call still changes
        // the current block number.
        FBlock = BlockNumber;
        if (!AutoIncrementBlock)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_AUTO_INCREMENT_PARAMETER_VALUE, "Unsupported auto increment parameter value");
        if (DocumentType.fpcOrdinal() != 1)
            FBlockSize = 1024;
        else
            FBlockSize = 512;
        FBlockCount = FBlockSize;
        byte[][] ref = new byte[][] { FBlockInBuffer };
        SBUtils.setLength(ref, FBlockSize);
        FBlockInBuffer = ref[0];
        ref = new byte[][] { FBlockOutBuffer };
        SBUtils.setLength(ref, FBlockSize);
        FBlockOutBuffer = ref[0];
        ref = new byte[][] { FEncryptionKey };
        SBUtils.releaseArray(ref, true);
        FEncryptionKey = ref[0];
    }
    
    @Override
    protected void decryptBlock(TElStream Source, TElStream Dest, long Count, boolean IgnoreData)
    {
        int Size = 0;
        int OutSize = 0;
        // Every call checks the password, but after the first check the result comes from the
        // FPasswordValid cache; a document without salt makes this throw.
        if (!isPasswordValid())
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PASSWORD, "Invalid password");
        // The full Count must be available in Source at once; shorter input is rejected before any
        // byte is consumed.
        if (!IgnoreData)
            if (Source.getLength() - Source.getPosition() < Count)
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INSUFFICIENT_DATA, "Insufficient data");
        if (FCrypto == null)
        {
            FKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            FCrypto = new TElRC4SymmetricCrypto(28673, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
            
            FCrypto.setKeyMaterial(FKeyMaterial);
            FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
        }
        while (Count > 0) {
            boolean rekey;
            // A new key is installed when the cached block key was dropped, or when the key
            // material has never received one, as on the first call after creation.
            if ((FEncryptionKey != null ? FEncryptionKey.length : 0) != 0)
            {
                byte[] key = FKeyMaterial.getKey();
                rekey = (key != null ? key.length : 0) == 0;
            }
            else
                rekey = true;
            if (rekey)
            {
                FKeyMaterial.setKey(generateEncryptionKey(FBlock));
                // Re-initialising restarts the keystream, so each block begins at the start of its
                // own key's stream.
                FCrypto.initializeDecryption();
            }
            // Example: block size 512 with 300 bytes left in the block and Count 1000 gives chunks
            // of 300, then 512, then 188. Block keys change after the first and second chunks, and
            // 324 bytes of the block remain for the next call.
            if (FBlockCount <= Count)
                Size = (int) FBlockCount;
            else
                Size = (int) Count;
            if (!IgnoreData)
                Size = Source.read(FBlockInBuffer, 0, Size);
            else
            {
                SBUtils.fillChar(FBlockInBuffer, 0, (byte) (Size & 0xff), 0);
            }
            OutSize = FBlockSize;
            byte[][] outRef = new byte[][] { FBlockOutBuffer };
            // Size may be smaller than requested when Source.read returns fewer bytes; only that
            // many bytes are decrypted and subtracted below.
            OutSize = FCrypto.decryptUpdate(FBlockInBuffer, 0, Size, outRef, 0, OutSize);
            FBlockOutBuffer = outRef[0];
            if (!IgnoreData)
                Dest.write(FBlockOutBuffer, 0, OutSize);
            Count = Count - Size;
            FBlockCount = FBlockCount - Size;
            // At the block boundary the key is dropped and FBlock advanced, so the next iteration
            // or call derives the key for the following block.
            if (FBlockCount == 0)
            {
                byte[][] ref = new byte[][] { FEncryptionKey };
                SBUtils.releaseArray(ref, true);
                FEncryptionKey = ref[0];
                FBlockCount = FBlockSize;
                FBlock++;  
            }
        }
    }
	
	@Override
    protected void encryptBlock(TElStream Source, TElStream Dest, long Count, boolean IgnoreData)
	{
        int Size = 0;
        int OutSize = 0;
        if ((FSalt != null ? FSalt.length : 0) == 0) {
            generateEncryptionInfo();
            // The key cache is emptied after generating info, so the first block key is derived
            // from the new salt and not reused from an earlier state.
            FEncryptionKey = new byte[0];
        }
        if (!IgnoreData)
            if (Source.getLength() - Source.getPosition() < Count)
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INSUFFICIENT_DATA, "Insufficient data");
        if (FCrypto == null)
        {
            FKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            FCrypto = new TElRC4SymmetricCrypto(28673, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
            
            FCrypto.setKeyMaterial(FKeyMaterial);
            FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
        }
        while (Count > 0) {
            if ((FEncryptionKey != null ? FEncryptionKey.length : 0) == 0)
            {
                FKeyMaterial.setKey(generateEncryptionKey(FBlock));
                FCrypto.initializeEncryption();
            }
            if (FBlockCount <= Count)
                Size = (int) FBlockCount;
            else
                Size = (int) Count;
            if (!IgnoreData)
                Size = Source.read(FBlockInBuffer, 0, Size);
            else
            {
                // With IgnoreData, zeros are encrypted only to keep the keystream aligned with the
                // block position; the output is discarded.
                system.fillchar(FBlockInBuffer, Size, (byte) (0));
            }
            OutSize = FBlockSize;
            byte[][] outRef = new byte[][] { FBlockOutBuffer };
            OutSize = FCrypto.encryptUpdate(FBlockInBuffer, 0, Size, outRef, 0, OutSize);
            FBlockOutBuffer = outRef[0];
            if (!IgnoreData)
                Dest.write(FBlockOutBuffer, 0, OutSize);
            Count = Count - Size;
            FBlockCount = FBlockCount - Size;
            if (FBlockCount == 0)
            {
                byte[][] ref = new byte[][] { FEncryptionKey };
                SBUtils.releaseArray(ref, true);
                FEncryptionKey = ref[0];
                FBlockCount = FBlockSize;
                FBlock++;  
            }
        }
	}

    @Override
    public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
    {
        super.setCryptoProviderManager(Value);
        if (FHashFunc != null)
        {
            Object[] obj = new Object[] { FHashFunc };
            SBUtils.freeAndNil(obj);
            FHashFunc = (TElHashFunction) obj[0];
            FHashFunc = new TElHashFunction(28930, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
        }
        if (FCrypto != null)
        {
            Object[] obj = new Object[] { FCrypto };
            SBUtils.freeAndNil(obj);
            FCrypto = (TElRC4SymmetricCrypto) obj[0];
            obj = new Object[] { FKeyMaterial };
            SBUtils.freeAndNil(obj);
            FKeyMaterial = (TElSymmetricKeyMaterial) obj[0];
            FKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            FCrypto = new TElRC4SymmetricCrypto(28673, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
            
            FCrypto.setKeyMaterial(FKeyMaterial);
            FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
        }
        byte[][] ref = new byte[][] { FEncryptionKey };
        SBUtils.releaseArray(ref, true);
        FEncryptionKey = ref[0];
    }

    public TElOfficeBinaryRC4EncryptionHandler(TSBBaseObject Owner)
    {
        super(Owner);
    }
    
    public TElOfficeBinaryRC4EncryptionHandler()
    {
    }

    @Override
    public void Destroy()
    {
        Object[] obj = new Object[] { FHashFunc };
        SBUtils.freeAndNil(obj);
        FHashFunc = (TElHashFunction) obj[0];
        obj = new Object[] { FCrypto };
        SBUtils.freeAndNil(obj);
        FCrypto = (TElRC4SymmetricCrypto) obj[0];
        obj = new Object[] { FKeyMaterial };
        SBUtils.freeAndNil(obj);
        FKeyMaterial = (TElSymmetricKeyMaterial) obj[0];
        byte[][] ref = new byte[][] { FSalt };
        SBUtils.releaseArray(ref);
        FSalt = ref[0];
        ref = new byte[][] { FEncryptedVerifier };
        SBUtils.releaseArray(ref);
        FEncryptedVerifier = ref[0];
        ref = new byte[][] { FEncryptedVerifierHash };
        SBUtils.releaseArray(ref);
        FEncryptedVerifierHash = ref[0];
        ref = new byte[][] { FEncryptionKey };
        SBUtils.releaseArray(ref, true);
        FEncryptionKey = ref[0];
        ref = new byte[][] { FBlockInBuffer };
        SBUtils.releaseArray(ref);
        FBlockInBuffer = ref[0];
        ref = new byte[][] { FBlockOutBuffer };
        SBUtils.releaseArray(ref);
        FBlockOutBuffer = ref[0];
        String[] strRef = new String[] { FPassword };
        SBUtils.releaseString(strRef, true);
        FPassword = strRef[0];
        super.Destroy();
    }

    public static String getName(Class c)
    {
        String result = "";
        result = TElOfficeBinaryCustomEncryptionHandler.getName(c);
        return result;
    }

    @Override
    public void reset()
    {
        FPassword = "";
        FPasswordChecked = false;
        byte[][] ref = new byte[][] { FSalt };
        SBUtils.setLength(ref, 0);
        FSalt = ref[0];
        ref = new byte[][] { FEncryptedVerifier };
        SBUtils.setLength(ref, 0);
        FEncryptedVerifier = ref[0];
        ref = new byte[][] { FEncryptedVerifierHash };
        SBUtils.setLength(ref, 0);
        FEncryptedVerifierHash = ref[0];
        ref = new byte[][] { FEncryptionKey };
        SBUtils.releaseArray(ref, true);
        FEncryptionKey = ref[0];
    }

    /**
     * Decrypts the stored verifier and verifier hash with the block-0 key, hashes the decrypted
     * verifier, and compares the result with the decrypted hash. The verdict is cached until
     * setPassword or reset clears FPasswordChecked.
     */
    public final boolean isPasswordValid()
    {
        boolean result = false;
        byte[] Verifier = SBUtils.emptyArray();
        byte[] VerifierHash = SBUtils.emptyArray();
        byte[] Digest = SBUtils.emptyArray();
        TElRC4SymmetricCrypto Crypto;
        TElSymmetricKeyMaterial KeyMaterial;
        TElHashFunction HashFunc;
        int OutSize = 0;
        if ((FSalt != null ? FSalt.length : 0) == 0)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_NOT_ENCRYPTED, "Document is not encrypted");
        Crypto = null;
        KeyMaterial = null;
        HashFunc = null;
        try {
            if (!FPasswordChecked)
            {
                KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
				Crypto = new TElRC4SymmetricCrypto(28673, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
                try {
                    // generateEncryptionKey(0) may return the cached key when FBlock is 0 and a
                    // key is cached. Otherwise it derives the key again and overwrites
                    // FEncryptionKey.
                    KeyMaterial.setKey(generateEncryptionKey(0));
                    Crypto.setKeyMaterial(KeyMaterial);
                    Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    Crypto.initializeDecryption();
                    byte[][] ref = new byte[][] { Verifier };
					SBUtils.setLength(ref, (FEncryptedVerifier == null) ? 0 : FEncryptedVerifier.length);
                    Verifier = ref[0];
                    OutSize = (Verifier == null) ? 0 : Verifier.length;
                    OutSize = Crypto.decryptUpdate(FEncryptedVerifier, 0, (FEncryptedVerifier == null) ? 0 : FEncryptedVerifier.length, ref, 0, OutSize);
                    Verifier = ref[0];
                    ref = new byte[][] { VerifierHash };
                    SBUtils.setLength(ref, (FEncryptedVerifierHash == null) ? 0 : FEncryptedVerifierHash.length);
                    VerifierHash = ref[0];
                    OutSize = (VerifierHash == null) ? 0 : VerifierHash.length;
                    OutSize = Crypto.decryptUpdate(FEncryptedVerifierHash, 0, (FEncryptedVerifierHash == null) ? 0 : FEncryptedVerifierHash.length, ref, 0, OutSize);
                    VerifierHash = ref[0];
                }
                finally
				{
                    Object[] obj = new Object[] { Crypto };
                    SBUtils.freeAndNil(obj);
                    Crypto = (TElRC4SymmetricCrypto) obj[0];
                    obj = new Object[] { KeyMaterial };
                    SBUtils.freeAndNil(obj);
                    KeyMaterial = (TElSymmetricKeyMaterial) obj[0];
				}
                HashFunc = new TElHashFunction(28930, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
                try {
                    HashFunc.update(Verifier, 0, (Verifier == null) ? 0 : Verifier.length);
                    Digest = HashFunc.finish();
                }
                finally
                {
                    Object[] obj = new Object[] { HashFunc };
                    SBUtils.freeAndNil(obj);
                    HashFunc = (TElHashFunction) obj[0];
                }
                // The comparison covers the digest's length, so the decrypted hash must be at
                // least that long to match.
                result = SBUtils.compareMem(VerifierHash, 0, Digest, 0, (Digest == null) ? 0 : Digest.length);
                FPasswordValid = result;
                FPasswordChecked = true;
            }
            else
            {
                result = FPasswordValid;
            }
        }
        finally
        {
            byte[][] ref = new byte[][] { Verifier };
            SBUtils.releaseArray(ref);
            Verifier = ref[0];
            ref = new byte[][] { VerifierHash };
            SBUtils.releaseArray(ref);
            VerifierHash = ref[0];
            ref = new byte[][] { Digest };
            SBUtils.releaseArray(ref);
            Digest = ref[0];
        }
        return result;
    }
    
    public String getPassword()
    {
        String result = "";
        result = FPassword;
        return result;
    }

    protected static boolean isSignatureTypeSupported(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        result = TElOfficeBinaryCustomEncryptionHandler.isSignatureTypeSupported(c, SigType, DocumentFormat);
        return result;
    }

    /**
     * Dispatches by reflection to create__fpcvirtualclassmethod__ on class c, so that class's
     * factory decides what instance is built.
     */
    public static TElOfficeBinaryRC4EncryptionHandler create(Class c) {
        TElOfficeBinaryRC4EncryptionHandler result = null;
        // dispatches to the create__fpcvirtualclassmethod__ of the given class
        Class[] argTypes = new Class[] { Class.class };
        result = new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).invoke();
        return result;
    }
    
    protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result;
        result = TElOfficeBinaryCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
        return result;
    }

    public static String getName__fpcvirtualclassmethod__(Class c)
    {
        String result;
        result = "Binary RC4 Encryption";
        return result;
    }

    public static TElOfficeBinaryRC4EncryptionHandler create__fpcvirtualclassmethod__(Class c) {
        TElOfficeBinaryRC4EncryptionHandler result = null;
        result = new TElOfficeBinaryRC4EncryptionHandler();
        return result;
    }

    /**
     * Accepts only document-format ordinal 1 with version exactly 1.1. Major and minor are masked
     * to 16 bits, so they compare as unsigned values.
     */
    protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        if ((DocumentFormat.fpcOrdinal() != 1) ||
            ((Version.Major & 0xFFFF) != 1) ||
            ((Version.Minor & 0xFFFF) != 1))
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * Wraps a reflective call to a named static method of the class it is given, and casts the
     * returned object to this handler type.
     */
    private static final class VirtualCreateProcVar extends FpcBaseProcVarType
    {
        public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public final TElOfficeBinaryRC4EncryptionHandler invoke()
        {
            TElOfficeBinaryRC4EncryptionHandler result = null;
            result = (TElOfficeBinaryRC4EncryptionHandler) invokeObjectFunc(new Object[0]);
            return result;
        }
    }
}
