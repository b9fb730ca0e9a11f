/*
 * Derives cipher keys from a password for Office Open XML agile encryption and uses them to
 * encrypt or decrypt a document key, plus a random verifier that lets a password be checked later.
 * Key and IV derivation in generateEncryptionKey and generateIV feed a cipher from
 * getSymmetricCrypto in three places: generateEncryptionInfo (verifier),
 * encryptEncryptionKey/decryptEncryptionKey (document key) and isPasswordValid. The salt is shared
 * state: while it is empty the setters may change algorithms and sizes, and the first key or IV
 * request generates salt and verifier. Once the salt is filled, either generated or loaded by
 * loadFromXMLKeyEncryptor, the settings are locked. createXMLKeyEncryptor and
 * loadFromXMLKeyEncryptor move the same state to and from the XML key encryptor form.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyAndBlockLengths;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

public class TElOfficeOpenXMLPasswordKeyEncryptor extends TElOfficeOpenXMLKeyEncryptor
{
    /**
     * Hashed as UTF-16LE in generateEncryptionKey; setPassword keeps it between 1 and 255
     * characters.
     */
    String FPassword;
    /**
     * The salt also acts as the "already encrypted" flag: every setter except setPassword throws
     * once it has any bytes, while isPasswordValid and decryptEncryptionKey throw while it is
     * empty.
     */
    byte[] FSaltValue;
    /**
     * Random verifier encrypted with the key for the verifier-input block key, rounded up to whole
     * cipher blocks; isPasswordValid decrypts it.
     */
    byte[] FEncryptedVerifierHashInput;
    /**
     * Digest of the verifier, encrypted with the key for the verifier-value block key and rounded
     * up to whole blocks, so it can be longer than FHashSize.
     */
    byte[] FEncryptedVerifierHashValue;
    /**
     * Document key encrypted by encryptEncryptionKey or loaded from XML; decryptEncryptionKey
     * reverses it.
     */
    byte[] FEncryptedKeyValue;
    /**
     * Length of both salt and verifier, and the number of decrypted verifier bytes hashed in
     * isPasswordValid; kept within 1..65536.
     */
    int FSaltSize;
    /**
     * Digest length in bytes, e.g. a 160-bit digest gives 20.
     */
    int FHashSize;
    /**
     * Cipher block length in bytes; used as the rounding unit for plaintext and as the IV length,
     * so it must never be zero.
     */
    int FBlockSize;
    /**
     * Key length in bits; generateEncryptionKey returns FKeyBits >>> 3 bytes, e.g. 128 gives 16.
     */
    int FKeyBits;
    int FHashAlgorithm;
    int FCipherAlgorithm;
    TSBSymmetricCryptoMode FCipherChaining;
    /**
     * Extra hash rounds in key derivation, 0..10000000; 0 skips the loop entirely.
     */
    int FSpinCount;

    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * Builds a new cipher for FCipherAlgorithm through a temporary factory. The factory is freed
     * in finally but the returned cipher is not, so each caller frees it in its own finally block.
     */
    final TElSymmetricCrypto getSymmetricCrypto()
    {
        TElSymmetricCrypto result = null;
        TElSymmetricCryptoFactory Factory;
        Object[] ObjHolder = new Object[1];
        Factory = null;
        Factory = new TElSymmetricCryptoFactory();
        try {
            // The handler's provider manager is passed to the factory only when a handler is
            // attached.
            if (super.FHandler != null) {
                Factory.setCryptoProviderManager(((TElOfficeCustomSecurityHandler) (super.FHandler)).getCryptoProviderManager());
            }
            if (FCipherAlgorithm != 28673) {
                result = Factory.createInstance(FCipherAlgorithm, FCipherChaining);
            } else {
                // RC4 is created without the configured chaining mode
                result = Factory.createInstance(FCipherAlgorithm, TSBSymmetricCryptoMode.cmDefault);
            }
        } finally {
            // Single-element holders act as by-reference arguments: freeAndNil, setLength and
            // releaseArray receive the holder and the local is reloaded from it afterwards; the
            // same pattern recurs throughout the class.
            ObjHolder[0] = Factory;
            SBUtils.freeAndNil(ObjHolder);
            Factory = (TElSymmetricCryptoFactory) ObjHolder[0];
        }
        return result;
    }

    /**
     * Creates a fresh salt and verifier, hashes the verifier, and encrypts the verifier and its
     * hash under two password-derived keys. The salt must be sized before any call to
     * generateEncryptionKey or generateIV, because both call back into this method while the salt
     * is empty.
     */
    final void generateEncryptionInfo()
    {
        byte[] Verifier;
        byte[] VerifierHash;
        TElSymmetricCrypto Crypto;
        TElSymmetricKeyMaterial KeyMaterial;
        TElHashFunction HashFunc;
        int OutSize;
        byte[][] Holder = new byte[1][];
        Object[] ObjHolder = new Object[1];
        Verifier = SBUtils.emptyArray();
        VerifierHash = SBUtils.emptyArray();
        HashFunc = null;
        Crypto = null;
        KeyMaterial = null;
        try {
            // Generate salt value
            Holder[0] = FSaltValue;
            // Resizing to FSaltSize (at least 1) makes the salt non-empty at once, which stops the
            // later key and IV calls from re-entering this method.
            SBUtils.setLength(Holder, FSaltSize);
            FSaltValue = Holder[0];
            Holder[0] = Verifier;
            // The verifier has the same length as the salt, so isPasswordValid can hash exactly
            // FSaltSize decrypted bytes.
            SBUtils.setLength(Holder, FSaltSize);
            Verifier = Holder[0];
            SBRandom.sbRndGenerate(FSaltValue, FSaltValue == null ? 0 : FSaltValue.length);
            // Generate verifier and its hash sum
            SBRandom.sbRndGenerate(Verifier, Verifier == null ? 0 : Verifier.length);
            HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters) null, ((TElOfficeCustomSecurityHandler) (super.FHandler)).getCryptoProviderManager(), (TElCustomCryptoProvider) null);
            try {
                HashFunc.update(Verifier);
                VerifierHash = HashFunc.finish();
            } finally {
                ObjHolder[0] = HashFunc;
                SBUtils.freeAndNil(ObjHolder);
                HashFunc = (TElHashFunction) ObjHolder[0];
            }
            // The actual digest length replaces the value that setHashAlgorithm computed.
            FHashSize = VerifierHash == null ? 0 : VerifierHash.length;
            // Encrypt verifier and its hash sum
            Crypto = getSymmetricCrypto();
            KeyMaterial = new TElSymmetricKeyMaterial(((TElOfficeCustomSecurityHandler) super.FHandler).getCryptoProviderManager(), null);
            try {
                // Key from the verifier-input block key; with an empty block key, generateIV fits
                // the salt to the block size.
                KeyMaterial.setKey(generateEncryptionKey((byte[]) SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_INPUT_BLOCK_KEY));
                KeyMaterial.setIV(generateIV(SBUtils.emptyByteArray()));
                Crypto.setKeyMaterial(KeyMaterial);
                // No padding is used, so each input is rounded up to whole blocks by hand before
                // encryption.
                Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                // Verifier
                Holder[0] = Verifier;
                // Rounds up to a block multiple: a 16-byte verifier with 16-byte blocks stays 16,
                // 20 bytes become 32, and with the 2-byte fallback block 20 stays 20.
                SBUtils.setLength(Holder, FBlockSize * (((Verifier == null ? 0 : Verifier.length) + FBlockSize - 1) / FBlockSize));
                Verifier = Holder[0];
                OutSize = 0;
                Holder[0] = FEncryptedVerifierHashInput;
                // Two-call pattern: the size returned by the first call, made with zero output
                // size, sizes the array that the second call fills.
                OutSize = Crypto.encrypt(Verifier, 0, Verifier == null ? 0 : Verifier.length, Holder, 0, OutSize);
                FEncryptedVerifierHashInput = Holder[0];
                Holder[0] = FEncryptedVerifierHashInput;
                SBUtils.setLength(Holder, OutSize);
                FEncryptedVerifierHashInput = Holder[0];
                Holder[0] = FEncryptedVerifierHashInput;
                OutSize = Crypto.encrypt(Verifier, 0, Verifier == null ? 0 : Verifier.length, Holder, 0, OutSize);
                FEncryptedVerifierHashInput = Holder[0];
                Holder[0] = FEncryptedVerifierHashInput;
                SBUtils.setLength(Holder, OutSize);
                FEncryptedVerifierHashInput = Holder[0];
                // Verifier hash
                KeyMaterial.setKey(generateEncryptionKey((byte[]) SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_VALUE_BLOCK_KEY));
                KeyMaterial.setIV(generateIV(SBUtils.emptyByteArray()));
                Holder[0] = VerifierHash;
                // A 20-byte digest with 16-byte blocks grows to 32 bytes; isPasswordValid later
                // compares only the first FHashSize bytes.
                SBUtils.setLength(Holder, FBlockSize * (((VerifierHash == null ? 0 : VerifierHash.length) + FBlockSize - 1) / FBlockSize));
                VerifierHash = Holder[0];
                OutSize = 0;
                Holder[0] = FEncryptedVerifierHashValue;
                OutSize = Crypto.encrypt(VerifierHash, 0, VerifierHash == null ? 0 : VerifierHash.length, Holder, 0, OutSize);
                FEncryptedVerifierHashValue = Holder[0];
                Holder[0] = FEncryptedVerifierHashValue;
                SBUtils.setLength(Holder, OutSize);
                FEncryptedVerifierHashValue = Holder[0];
                Holder[0] = FEncryptedVerifierHashValue;
                OutSize = Crypto.encrypt(VerifierHash, 0, VerifierHash == null ? 0 : VerifierHash.length, Holder, 0, OutSize);
                FEncryptedVerifierHashValue = Holder[0];
                Holder[0] = FEncryptedVerifierHashValue;
                SBUtils.setLength(Holder, OutSize);
                FEncryptedVerifierHashValue = Holder[0];
            } finally {
                ObjHolder[0] = Crypto;
                SBUtils.freeAndNil(ObjHolder);
                Crypto = (TElSymmetricCrypto) ObjHolder[0];
                ObjHolder[0] = KeyMaterial;
                SBUtils.freeAndNil(ObjHolder);
                KeyMaterial = (TElSymmetricKeyMaterial) ObjHolder[0];
            }
        } finally {
            // Temporary verifier and hash are released even when hashing or encryption throws.
            Holder[0] = Verifier;
            SBUtils.releaseArray(Holder);
            Verifier = Holder[0];
            Holder[0] = VerifierHash;
            SBUtils.releaseArray(Holder);
            VerifierHash = Holder[0];
        }
    }

    /**
     * Computes H0 = Hash(salt + UTF-16LE password), then FSpinCount rounds of Hash(4-byte counter
     * + previous digest), then Hash(last digest + BlockKey), and fits the result to FKeyBits/8
     * bytes. The same password, salt, hash algorithm, spin count and block key give the same key,
     * which lets isPasswordValid and decryptEncryptionKey rebuild the key used at encryption.
     */
    final byte[] generateEncryptionKey(byte[] BlockKey)
    {
        byte[] result = SBUtils.emptyArray();
        byte[] Digest;
        byte[] Buf;
        TElHashFunction HashFunc;
        int Iterator;
        int I;
        byte[][] Holder = new byte[1][];
        Object[] ObjHolder = new Object[1];
        Digest = SBUtils.emptyArray();
        Buf = SBUtils.emptyArray();
        HashFunc = null;
        Iterator = 0;
        I = 0;
        // An empty salt means nothing has been generated or loaded yet, so salt and verifier are
        // created first.
        if ((FSaltValue == null ? 0 : FSaltValue.length) == 0) {
            generateEncryptionInfo();
        }
        HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters) null, ((TElOfficeCustomSecurityHandler) (super.FHandler)).getCryptoProviderManager(), (TElCustomCryptoProvider) null);
        try {
            // H0 = Hash(salt + password)
            HashFunc.update(FSaltValue, 0, FSaltValue == null ? 0 : FSaltValue.length);
            Buf = SBUtils.getBytesUTF16LEStr(FPassword);
            HashFunc.update(Buf, 0, Buf == null ? 0 : Buf.length);
            Holder[0] = Buf;
            // The password bytes are already hashed, so the buffer is shrunk to 4 bytes and reused
            // as the counter buffer in the loop.
            SBUtils.setLength(Holder, 4);
            Buf = Holder[0];
            Digest = HashFunc.finish();
            // Iterative hash
            for (Iterator = 0; Iterator <= FSpinCount - 1; Iterator++) {
                HashFunc.reset();
                Holder[0] = Buf;
                SBOfficeBinaryCore.uInt32ToBuffer(Holder, 0, Iterator);
                Buf = Holder[0];
                HashFunc.update(Buf, 0, Buf == null ? 0 : Buf.length);
                HashFunc.update(Digest);
                Digest = HashFunc.finish();
            }
            // Final block
            HashFunc.reset();
            HashFunc.update(Digest);
            HashFunc.update(BlockKey, 0, BlockKey == null ? 0 : BlockKey.length);
            Digest = HashFunc.finish();
            Holder[0] = result;
            // Bits to bytes: 128 gives 16, 256 gives 32.
            SBUtils.setLength(Holder, FKeyBits >>> 3);
            result = Holder[0];
            // For a 20-byte digest, a 16-byte key takes the first 16 digest bytes; a 32-byte key
            // takes all 20 followed by twelve 0x36 bytes.
            if ((result == null ? 0 : result.length) > (Digest == null ? 0 : Digest.length)) {
                SBUtils.sbMove(Digest, 0, result, 0, Digest == null ? 0 : Digest.length);
                for (I = (Digest == null ? 0 : Digest.length); I <= (result == null ? 0 : result.length) - 1; I++) {
                    result[I] = 0x36;
                }
            } else {
                SBUtils.sbMove(Digest, 0, result, 0, result == null ? 0 : result.length);
            }
        } finally {
            // The hash object and intermediate buffers are released even if hashing throws.
            ObjHolder[0] = HashFunc;
            SBUtils.freeAndNil(ObjHolder);
            HashFunc = (TElHashFunction) ObjHolder[0];
            Holder[0] = Digest;
            SBUtils.releaseArray(Holder);
            Digest = Holder[0];
            Holder[0] = Buf;
            SBUtils.releaseArray(Holder);
            Buf = Holder[0];
        }
        return result;
    }

    /**
     * With a non-empty BlockKey the IV is Hash(salt + BlockKey); with an empty one it comes from
     * the salt. Either result is forced to FBlockSize bytes. Every call in this class passes an
     * empty array, so the IVs here are salt-based.
     */
    final byte[] generateIV(byte[] BlockKey)
    {
        byte[] result = SBUtils.emptyArray();
        TElHashFunction HashFunc;
        int I;
        byte[][] Holder = new byte[1][];
        Object[] ObjHolder = new Object[1];
        HashFunc = null;
        I = 0;
        if ((FSaltValue == null ? 0 : FSaltValue.length) == 0) {
            generateEncryptionInfo();
        }
        if ((BlockKey == null ? 0 : BlockKey.length) != 0) {
            HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters) null, ((TElOfficeCustomSecurityHandler) (super.FHandler)).getCryptoProviderManager(), (TElCustomCryptoProvider) null);
            try {
                HashFunc.update(FSaltValue);
                HashFunc.update(BlockKey, 0, BlockKey == null ? 0 : BlockKey.length);
                result = HashFunc.finish();
            } finally {
                ObjHolder[0] = HashFunc;
                SBUtils.freeAndNil(ObjHolder);
                HashFunc = (TElHashFunction) ObjHolder[0];
            }
        } else {
            result = SBUtils.cloneArray(FSaltValue);
        }
        // With a 16-byte salt and 16-byte blocks the IV is unchanged; an 8-byte salt gets eight
        // 0x36 bytes appended; a 20-byte digest is cut to 16.
        if ((result == null ? 0 : result.length) < FBlockSize) {
            I = result == null ? 0 : result.length;
            Holder[0] = result;
            SBUtils.setLength(Holder, FBlockSize);
            result = Holder[0];
            for (; I <= (result == null ? 0 : result.length) -1; I++) {
                result[I] = 0x36;
            }
        } else {
            // Truncate to required length
            Holder[0] = result;
            SBUtils.setLength(Holder, FBlockSize);
            result = Holder[0];
        }
        return result;
    }

    public int getCipherAlgorithm()
    {
        int result = 0;
        result = FCipherAlgorithm;
        return result;
    }

    /**
     * Accepts only the seven listed ids and only before a salt exists. It refreshes FKeyBits and
     * FBlockSize from the factory's default lengths for the id, overwriting any earlier values.
     */
    public final void setCipherAlgorithm(int Value)
    {
        TElSymmetricCryptoFactory Factory;
        int KeyLen;
        int BlockLen;
        TElSymmetricKeyAndBlockLengths Lens;
        Object[] ObjHolder = new Object[1];
        Factory = null;
        KeyLen = 0;
        BlockLen = 0;
        Lens = null;
        if ((FSaltValue == null ? 0 : FSaltValue.length) == 0) {
            if (Value == 28677 || Value == 28678 || Value == 28676 || Value == 28673 || Value == 28674 || Value == 28675 || Value == 28679) {
                FCipherAlgorithm = Value;
                // Determine key length and block size
                Factory = new TElSymmetricCryptoFactory();
                try {
                    Factory.setCryptoProviderManager(((TElOfficeCustomSecurityHandler) super.FHandler).getCryptoProviderManager());
                    Lens = new TElSymmetricKeyAndBlockLengths();
                    Factory.getDefaultKeyAndBlockLengths(FCipherAlgorithm, Lens);
                    KeyLen = Lens.KeyLen;
                    BlockLen = Lens.BlockLen;
                } finally {
                    ObjHolder[0] = Factory;
                    SBUtils.freeAndNil(ObjHolder);
                    Factory = (TElSymmetricCryptoFactory) ObjHolder[0];
                }
                // Bytes to bits: a 16-byte key gives 128.
                FKeyBits = KeyLen << 3;
                // A block length of 0 or 1 becomes 2, because FBlockSize is the divisor in the
                // block-rounding expressions and the IV length.
                if (BlockLen <= 1) {
                    FBlockSize = 2;
                } else {
                    FBlockSize = BlockLen;
                }
            } else {
                throw new EElOfficeSecurityError(733441, "Unsupported algorithm (%d)", Value);
            }
        } else {
            throw new EElOfficeSecurityError(733463, "Cannot modify encryption handler properties (document already encrypted)");
        }
    }

    public TSBSymmetricCryptoMode getCipherChaining()
    {
        TSBSymmetricCryptoMode result = TSBSymmetricCryptoMode.cmDefault;
        result = FCipherChaining;
        return result;
    }

    /**
     * Accepts only modes with ordinal 2 or 4, and only while the salt is empty.
     */
    public final void setCipherChaining(TSBSymmetricCryptoMode Value)
    {
        if ((FSaltValue == null ? 0 : FSaltValue.length) == 0) {
            if (Value.fpcOrdinal() == 2 || Value.fpcOrdinal() == 4) {
                FCipherChaining = Value;
            } else {
                throw new EElOfficeSecurityError(733443, "Invalid cipher mode");
            }
        } else {
            throw new EElOfficeSecurityError(733463, "Cannot modify encryption handler properties (document already encrypted)");
        }
    }

    public int getHashAlgorithm()
    {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }

    /**
     * Accepts the listed ids while the salt is empty and recomputes FHashSize from the digest bit
     * size, e.g. 256 bits gives 32 bytes.
     */
    public final void setHashAlgorithm(int Value)
    {
        if ((FSaltValue == null ? 0 : FSaltValue.length) == 0) {
            if (Value == 28929 || Value == 28932 || Value == 28933 || Value == 28934 || Value == 28946 || Value == 28944 || Value == 28945 || Value == 28947 || Value == 28948 || Value == 28949 || Value == 28950 || Value == 28951 || Value == 28952 || Value == 28953 || Value == 28954 || Value == 28930 || Value == 28936 || Value == 28937) {
                FHashAlgorithm = Value;
                FHashSize = SBUtils.getDigestSizeBits(FHashAlgorithm) >>> 3;
            } else {
                throw new EElOfficeSecurityError(733442, "Unsupported hash algorithm (%d)", Value);
            }
        } else {
            throw new EElOfficeSecurityError(733463, "Cannot modify encryption handler properties (document already encrypted)");
        }
    }

    public int getSaltSize()
    {
        int result = 0;
        result = FSaltSize;
        return result;
    }

    /**
     * The lower bound of 1 guarantees the generated salt is non-empty, which the property lock
     * depends on.
     */
    public final void setSaltSize(int Value)
    {
        if ((FSaltValue == null ? 0 : FSaltValue.length) == 0) {
            if (Value >= 1 && Value <= 65536) {
                FSaltSize = Value;
            } else {
                throw new EElOfficeSecurityError(733451, "Invalid salt size");
            }
        } else {
            throw new EElOfficeSecurityError(733463, "Cannot modify encryption handler properties (document already encrypted)");
        }
    }

    public int getSpinCount()
    {
        int result = 0;
        result = FSpinCount;
        return result;
    }

    /**
     * Zero is allowed and means H0 is used without extra rounds.
     */
    public final void setSpinCount(int Value)
    {
        if ((FSaltValue == null ? 0 : FSaltValue.length) == 0) {
            if (Value >= 0 && Value <= 10000000) {
                FSpinCount = Value;
            } else {
                throw new EElOfficeSecurityError(733454, "Invalid spin count");
            }
        } else {
            throw new EElOfficeSecurityError(733463, "Cannot modify encryption handler properties (document already encrypted)");
        }
    }

    public String getPassword()
    {
        String result = "";
        result = FPassword;
        return result;
    }

    /**
     * Length is counted in Java chars; a null or empty value is rejected as too short. This setter
     * has no salt check, so it works after encryption, and it clears FUserInfoChecked so the next
     * isPasswordValid recomputes instead of using the cached result.
     */
    public final void setPassword(String Value)
    {
        if ((Value == null ? 0 : Value.length()) > 0) {
            if ((Value == null ? 0 : Value.length()) <= 255) {
                FPassword = Value;
                super.FUserInfoChecked = false;
            } else {
                throw new EElOfficeSecurityError(733467, "Password is too long");
            }
        } else {
            throw new EElOfficeSecurityError(733466, "Password is too short");
        }
    }

    /**
     * Encrypts Key under the key derived for the key-value block key, with the salt as IV, into
     * FEncryptedKeyValue. Salt and verifier are generated first when absent, so the key value and
     * the verifier share one salt.
     */
    @Override
    protected void encryptEncryptionKey(byte[] Key)
    {
        // Generate encryption info if it has not been generated yet
        TElSymmetricCrypto Crypto;
        TElSymmetricKeyMaterial KeyMaterial;
        int OutSize;
        byte[][] Holder = new byte[1][];
        Object[] ObjHolder = new Object[1];
        Crypto = null;
        KeyMaterial = null;
        OutSize = 0;
        if ((FSaltValue == null ? 0 : FSaltValue.length) == 0) {
            generateEncryptionInfo();
        }
        Crypto = getSymmetricCrypto();
        KeyMaterial = new TElSymmetricKeyMaterial(((TElOfficeCustomSecurityHandler) (super.FHandler)).getCryptoProviderManager(), null);
        try {
            KeyMaterial.setKey(generateEncryptionKey((byte[]) SBOfficeSecurity.AGILE_ENCRYPTED_KEY_VALUE_BLOCK_KEY));
            KeyMaterial.setIV(generateIV(SBUtils.emptyByteArray()));
            Crypto.setKeyMaterial(KeyMaterial);
            Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
            Holder[0] = Key;
            // No padding is used, so the key is rounded up to the block size: 32 bytes with
            // 16-byte blocks stays 32, 20 bytes become 32.
            SBUtils.setLength(Holder, FBlockSize * (((Key == null ? 0 : Key.length) + FBlockSize - 1) / FBlockSize));
            Key = Holder[0];
            OutSize = 0;
            Holder[0] = FEncryptedKeyValue;
            // Same two-call sizing pattern as in generateEncryptionInfo.
            OutSize = Crypto.encrypt(Key, 0, Key == null ? 0 : Key.length, Holder, 0, OutSize);
            FEncryptedKeyValue = Holder[0];
            Holder[0] = FEncryptedKeyValue;
            SBUtils.setLength(Holder, OutSize);
            FEncryptedKeyValue = Holder[0];
            Holder[0] = FEncryptedKeyValue;
            OutSize = Crypto.encrypt(Key, 0, Key == null ? 0 : Key.length, Holder, 0, OutSize);
            FEncryptedKeyValue = Holder[0];
            Holder[0] = FEncryptedKeyValue;
            SBUtils.setLength(Holder, OutSize);
            FEncryptedKeyValue = Holder[0];
        } finally {
            ObjHolder[0] = Crypto;
            SBUtils.freeAndNil(ObjHolder);
            Crypto = (TElSymmetricCrypto) ObjHolder[0];
            ObjHolder[0] = KeyMaterial;
            SBUtils.freeAndNil(ObjHolder);
            KeyMaterial = (TElSymmetricKeyMaterial) ObjHolder[0];
        }
    }

    /**
     * Reverses encryptEncryptionKey. It throws when no salt exists or when the current password
     * fails isPasswordValid, so a wrong password never reaches decryption.
     */
    @Override
    protected byte[] decryptEncryptionKey()
    {
        byte[] result = SBUtils.emptyArray();
        TElSymmetricCrypto Crypto;
        TElSymmetricKeyMaterial KeyMaterial;
        int OutSize;
        byte[][] Holder = new byte[1][];
        Object[] ObjHolder = new Object[1];
        Crypto = null;
        KeyMaterial = null;
        OutSize = 0;
        if ((FSaltValue == null ? 0 : FSaltValue.length) != 0) {
            if (isPasswordValid()) {
                Crypto = getSymmetricCrypto();
                KeyMaterial = new TElSymmetricKeyMaterial(((TElOfficeCustomSecurityHandler) (super.FHandler)).getCryptoProviderManager(), null);
                try {
                    KeyMaterial.setKey(generateEncryptionKey((byte[]) SBOfficeSecurity.AGILE_ENCRYPTED_KEY_VALUE_BLOCK_KEY));
                    KeyMaterial.setIV(generateIV(SBUtils.emptyByteArray()));
                    Crypto.setKeyMaterial(KeyMaterial);
                    Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    OutSize = 0;
                    Holder[0] = result;
                    // First call sizes the result array, second call fills it.
                    OutSize = Crypto.decrypt(FEncryptedKeyValue, 0, FEncryptedKeyValue == null ? 0 : FEncryptedKeyValue.length, Holder, 0, OutSize);
                    result = Holder[0];
                    Holder[0] = result;
                    SBUtils.setLength(Holder, OutSize);
                    result = Holder[0];
                    Holder[0] = result;
                    OutSize = Crypto.decrypt(FEncryptedKeyValue, 0, FEncryptedKeyValue == null ? 0 : FEncryptedKeyValue.length, Holder, 0, OutSize);
                    result = Holder[0];
                    Holder[0] = result;
                    SBUtils.setLength(Holder, OutSize);
                    result = Holder[0];
                } finally {
                    ObjHolder[0] = Crypto;
                    SBUtils.freeAndNil(ObjHolder);
                    Crypto = (TElSymmetricCrypto) ObjHolder[0];
                    ObjHolder[0] = KeyMaterial;
                    SBUtils.freeAndNil(ObjHolder);
                    KeyMaterial = (TElSymmetricKeyMaterial) ObjHolder[0];
                }
            } else {
                throw new EElOfficeSecurityError(733444, "Invalid password");
            }
        } else {
            throw new EElOfficeSecurityError(733196, "Document is not encrypted");
        }
        return result;
    }

    /**
     * Copies every setting and encrypted value into the XML form, turning the numeric ids and
     * chaining mode into strings through the SBOfficeSecurity helpers; the password is not copied.
     */
    @Override
    protected TElOfficeXMLKeyEncryptor createXMLKeyEncryptor()
    {
        TElOfficeXMLKeyEncryptor result = null;
        TElOfficeXMLPasswordKeyEncryptor KeyEnc;
        KeyEnc = new TElOfficeXMLPasswordKeyEncryptor();
        KeyEnc.setSaltSize(FSaltSize);
        KeyEnc.setBlockSize(FBlockSize);
        KeyEnc.setKeyBits(FKeyBits);
        KeyEnc.setHashSize(FHashSize);
        KeyEnc.setCipherAlgorithm(SBOfficeSecurity.agileEncryptionCipherAlgorithmToString(FCipherAlgorithm));
        KeyEnc.setCipherChaining(SBOfficeSecurity.agileEncryptionCipherChainingToString(FCipherChaining));
        KeyEnc.setHashAlgorithm(SBOfficeSecurity.agileEncryptionHashAlgorithmToString(FHashAlgorithm));
        KeyEnc.setSaltValue(FSaltValue);
        KeyEnc.setSpinCount(FSpinCount);
        KeyEnc.setEncryptedVerifierHashInput(FEncryptedVerifierHashInput);
        KeyEnc.setEncryptedVerifierHashValue(FEncryptedVerifierHashValue);
        KeyEnc.setEncryptedKeyValue(FEncryptedKeyValue);
        result = KeyEnc;
        return result;
    }

    /**
     * Inverse of createXMLKeyEncryptor, with checks in order: salt size in range and equal to the
     * stored salt length, key bits, block size, hash size, then spin count. Each failing check
     * throws its own error. Loading a non-empty salt locks the setters.
     */
    @Override
    protected void loadFromXMLKeyEncryptor(TElOfficeXMLKeyEncryptor KeyEncryptor)
    {
        TElOfficeXMLPasswordKeyEncryptor KeyEnc;
        TElSymmetricCryptoFactory Factory;
        int KeyLen;
        int BlockLen;
        TElSymmetricKeyAndBlockLengths Lens;
        Object[] ObjHolder = new Object[1];
        KeyEnc = null;
        Factory = null;
        KeyLen = 0;
        BlockLen = 0;
        Lens = null;
        // Any other kind of XML key encryptor makes this cast throw ClassCastException.
        KeyEnc = (TElOfficeXMLPasswordKeyEncryptor) KeyEncryptor;
        FSaltSize = KeyEnc.getSaltSize();
        FSaltValue = KeyEnc.getSaltValue();
        if (FSaltSize >= 1 && FSaltSize <= 65536 && (FSaltValue == null ? 0 : FSaltValue.length) == FSaltSize) {
            FCipherAlgorithm = SBOfficeSecurity.agileEncryptionStringToCipherAlgorithm(KeyEnc.getCipherAlgorithm());
            // When the parsed id is 28677, a stored key size of 192 or 256 bits switches it to
            // 28678 or 28679, so the default lengths looked up next can match the stored key size.
            if (FCipherAlgorithm == 28677) {
                if (KeyEnc.getKeyBits() == 192) {
                    FCipherAlgorithm = 28678;
                } else if (KeyEnc.getKeyBits() == 256) {
                    FCipherAlgorithm = 28679;
                }
            }
            // Determine key length and block size
            Factory = new TElSymmetricCryptoFactory();
            try {
                Factory.setCryptoProviderManager(((TElOfficeCustomSecurityHandler) super.FHandler).getCryptoProviderManager());
                Lens = new TElSymmetricKeyAndBlockLengths();
                Factory.getDefaultKeyAndBlockLengths(FCipherAlgorithm, Lens);
                KeyLen = Lens.KeyLen;
                BlockLen = Lens.BlockLen;
            } finally {
                ObjHolder[0] = Factory;
                SBUtils.freeAndNil(ObjHolder);
                Factory = (TElSymmetricCryptoFactory) ObjHolder[0];
            }
            FKeyBits = KeyLen << 3;
            if (BlockLen <= 1) {
                FBlockSize = 2;
            } else {
                FBlockSize = BlockLen;
            }
            // E.g. stored key bits of 256 pass only if the factory default key for the chosen id
            // is 32 bytes.
            if (KeyEnc.getKeyBits() == FKeyBits) {
                if (KeyEnc.getBlockSize() == FBlockSize) {
                    FCipherChaining = SBOfficeSecurity.agileEncryptionStringToCipherChaining(KeyEnc.getCipherChaining());
                    FHashAlgorithm = SBOfficeSecurity.agileEncryptionStringToHashAlgorithm(KeyEnc.getHashAlgorithm());
                    // The hash size is recomputed from the algorithm, and the stored value must
                    // equal it, e.g. 20 for a 160-bit digest.
                    FHashSize = SBUtils.getDigestSizeBits(FHashAlgorithm) >>> 3;
                    if (KeyEnc.getHashSize() == FHashSize) {
                        FSpinCount = KeyEnc.getSpinCount();
                        if (FSpinCount >= 0 && FSpinCount <= 10000000) {
                            FEncryptedVerifierHashInput = KeyEnc.getEncryptedVerifierHashInput();
                            FEncryptedVerifierHashValue = KeyEnc.getEncryptedVerifierHashValue();
                            FEncryptedKeyValue = KeyEnc.getEncryptedKeyValue();
                        } else {
                            throw new EElOfficeSecurityError(733454, "Invalid spin count");
                        }
                    } else {
                        throw new EElOfficeSecurityError(733453, "Invalid hash size");
                    }
                } else {
                    throw new EElOfficeSecurityError(733452, "Invalid block size");
                }
            } else {
                throw new EElOfficeSecurityError(733449, "Invalid encryption algorithm key size");
            }
        } else {
            throw new EElOfficeSecurityError(733451, "Invalid salt size");
        }
    }

    /**
     * Starts unlocked with an empty salt and password, using cipher id 28677 in CBC with 128-bit
     * keys and 16-byte blocks, hash id 28929 with a 20-byte digest, 16-byte salt and 100000
     * rounds.
     */
    public TElOfficeOpenXMLPasswordKeyEncryptor(TElOfficeOpenXMLAgileEncryptionHandler Handler)
    {
        super(Handler);
        FCipherAlgorithm = 28677;
        FCipherChaining = TSBSymmetricCryptoMode.cmCBC;
        FKeyBits = 128;
        FBlockSize = 16;
        FHashAlgorithm = 28929;
        FHashSize = 20;
        FSaltSize = 16;
        FSpinCount = 100000;
        FPassword = "";
        FSaltValue = SBUtils.emptyArray();
        FEncryptedVerifierHashInput = SBUtils.emptyArray();
        FEncryptedVerifierHashValue = SBUtils.emptyArray();
        FEncryptedKeyValue = SBUtils.emptyArray();
    }

    /**
     * Releases each byte array and the password string, then the base class.
     */
    @Override
    public void Destroy()
    {
        byte[][] Holder = new byte[1][];
        String[] StrHolder = new String[1];
        Holder[0] = FSaltValue;
        SBUtils.releaseArray(Holder);
        FSaltValue = Holder[0];
        Holder[0] = FEncryptedVerifierHashInput;
        SBUtils.releaseArray(Holder);
        FEncryptedVerifierHashInput = Holder[0];
        Holder[0] = FEncryptedVerifierHashValue;
        SBUtils.releaseArray(Holder);
        FEncryptedVerifierHashValue = Holder[0];
        Holder[0] = FEncryptedKeyValue;
        SBUtils.releaseArray(Holder);
        FEncryptedKeyValue = Holder[0];
        StrHolder[0] = FPassword;
        SBUtils.releaseString(StrHolder, true);
        FPassword = StrHolder[0];
        super.Destroy();
    }

    /**
     * Decrypts the verifier and its hash under their two derived keys, hashes the first FSaltSize
     * verifier bytes and compares the digest with the first FHashSize bytes of the decrypted hash.
     * A completed comparison is cached in FUserInfoValid/FUserInfoChecked, and later calls return
     * the cache until setPassword clears it. It throws when there is no salt.
     */
    public final boolean isPasswordValid()
    {
        boolean result = false;
        byte[] Verifier;
        byte[] VerifierHash;
        byte[] Digest;
        TElSymmetricCrypto Crypto;
        TElSymmetricKeyMaterial KeyMaterial;
        TElHashFunction HashFunc;
        int OutSize;
        byte[][] Holder = new byte[1][];
        Object[] ObjHolder = new Object[1];
        Verifier = SBUtils.emptyArray();
        VerifierHash = SBUtils.emptyArray();
        Digest = SBUtils.emptyArray();
        Crypto = null;
        KeyMaterial = null;
        HashFunc = null;
        OutSize = 0;
        if ((FSaltValue == null ? 0 : FSaltValue.length) != 0) {
            if (!super.FUserInfoChecked) {
                try {
                    Crypto = getSymmetricCrypto();
                    KeyMaterial = new TElSymmetricKeyMaterial(((TElOfficeCustomSecurityHandler) super.FHandler).getCryptoProviderManager(), null);
                    try {
                        // Key for the verifier-input block key and a salt-based IV, mirroring
                        // generateEncryptionInfo.
                        KeyMaterial.setKey(generateEncryptionKey((byte[]) SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_INPUT_BLOCK_KEY));
                        KeyMaterial.setIV(generateIV(SBUtils.emptyByteArray()));
                        Crypto.setKeyMaterial(KeyMaterial);
                        Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                        OutSize = 0;
                        Holder[0] = Verifier;
                        OutSize = Crypto.decrypt(FEncryptedVerifierHashInput, 0, FEncryptedVerifierHashInput == null ? 0 : FEncryptedVerifierHashInput.length, Holder, 0, OutSize);
                        Verifier = Holder[0];
                        Holder[0] = Verifier;
                        SBUtils.setLength(Holder, OutSize);
                        Verifier = Holder[0];
                        Holder[0] = Verifier;
                        OutSize = Crypto.decrypt(FEncryptedVerifierHashInput, 0, FEncryptedVerifierHashInput == null ? 0 : FEncryptedVerifierHashInput.length, Holder, 0, OutSize);
                        Verifier = Holder[0];
                        Holder[0] = Verifier;
                        SBUtils.setLength(Holder, OutSize);
                        Verifier = Holder[0];
                        // Only the key material changes; the cipher object is reused for the
                        // second value.
                        KeyMaterial.setKey(generateEncryptionKey((byte[]) SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_VALUE_BLOCK_KEY));
                        KeyMaterial.setIV(generateIV(SBUtils.emptyByteArray()));
                        OutSize = 0;
                        Holder[0] = VerifierHash;
                        OutSize = Crypto.decrypt(FEncryptedVerifierHashValue, 0, FEncryptedVerifierHashValue == null ? 0 : FEncryptedVerifierHashValue.length, Holder, 0, OutSize);
                        VerifierHash = Holder[0];
                        Holder[0] = VerifierHash;
                        SBUtils.setLength(Holder, OutSize);
                        VerifierHash = Holder[0];
                        Holder[0] = VerifierHash;
                        OutSize = Crypto.decrypt(FEncryptedVerifierHashValue, 0, FEncryptedVerifierHashValue == null ? 0 : FEncryptedVerifierHashValue.length, Holder, 0, OutSize);
                        VerifierHash = Holder[0];
                        Holder[0] = VerifierHash;
                        SBUtils.setLength(Holder, OutSize);
                        VerifierHash = Holder[0];
                    } finally {
                        ObjHolder[0] = Crypto;
                        SBUtils.freeAndNil(ObjHolder);
                        Crypto = (TElSymmetricCrypto) ObjHolder[0];
                        ObjHolder[0] = KeyMaterial;
                        SBUtils.freeAndNil(ObjHolder);
                        KeyMaterial = (TElSymmetricKeyMaterial) ObjHolder[0];
                    }
                    // A verifier shorter than the salt size gives false without caching, so the
                    // next call decrypts again.
                    if ((Verifier == null ? 0 : Verifier.length) >= FSaltSize) {
                        HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters) null, ((TElOfficeCustomSecurityHandler) super.FHandler).getCryptoProviderManager(), (TElCustomCryptoProvider) null);
                        try {
                            HashFunc.update(Verifier, 0, FSaltSize);
                            Digest = HashFunc.finish();
                        } finally {
                            ObjHolder[0] = HashFunc;
                            SBUtils.freeAndNil(ObjHolder);
                            HashFunc = (TElHashFunction) ObjHolder[0];
                        }
                        // The digest must be FHashSize long and the decrypted hash at least that
                        // long; bytes added by block rounding are ignored, e.g. 32 decrypted bytes
                        // are compared only over the first 20.
                        if ((Digest == null ? 0 : Digest.length) != FHashSize || (VerifierHash == null ? 0 : VerifierHash.length) < FHashSize) {
                            result = false;
                        } else {
                            result = SBUtils.compareMem(VerifierHash, 0, Digest, 0, Digest == null ? 0 : Digest.length);
                        }
                        super.FUserInfoValid = result;
                        super.FUserInfoChecked = true;
                    } else {
                        result = false;
                    }
                } finally {
                    // Decrypted verifier, hash and digest are released on every path, including
                    // exceptions.
                    Holder[0] = Verifier;
                    SBUtils.releaseArray(Holder);
                    Verifier = Holder[0];
                    Holder[0] = VerifierHash;
                    SBUtils.releaseArray(Holder);
                    VerifierHash = Holder[0];
                    Holder[0] = Digest;
                    SBUtils.releaseArray(Holder);
                    Digest = Holder[0];
                }
            } else {
                result = super.FUserInfoValid;
            }
        } else {
            throw new EElOfficeSecurityError(733196, "Document is not encrypted");
        }
        return result;
    }

    /**
     * Calls no handler constructor and sets no defaults, so fields keep Java defaults: null
     * arrays, password and chaining mode, and zero sizes.
     */
    public TElOfficeOpenXMLPasswordKeyEncryptor()
    {
    }

    /**
     * The body is empty, so the static initializer's call does nothing.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }
}
