/*
 * Encrypts and decrypts an Open XML package stream under a random per-document key, and reads and
 * writes the XML descriptor that records the salt, cipher, hash, wrapped keys and integrity data.
 * The cipher, chaining, hash and salt-size setters, and the key-encryptor list, may only change
 * while the salt is empty. Once generateEncryptionInfo fills the salt and key and wraps the key
 * with every key encryptor, they are locked until reset. encryptStream must run before
 * saveToStream so that the encrypted HMAC key and value it produces are written to the descriptor.
 * For reading, loadFromStream parses the descriptor, and decryptStream then recovers the key
 * through a key encryptor, decrypts the chunks and checks the HMAC.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyAndBlockLengths;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLUTF8Codec;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Holds the descriptor parameters as fields shared by all methods. The salt doubles as the
 * "already encrypted" flag: a non-empty FSaltValue blocks every setter and every key-encryptor
 * change.
 */
public class TElOfficeOpenXMLAgileEncryptionHandler extends TElOfficeOpenXMLCustomEncryptionHandler
{
    /**
     * Owned key encryptors; reset, deleteKeyEncryptor and Destroy free them, and each one wraps or
     * unwraps FEncryptionKey.
     */
    ArrayList FKeyEncryptors;
    /**
     * Random salt of FSaltSize bytes; empty until generateEncryptionInfo or loadFromStream sets
     * it.
     */
    byte[] FSaltValue;
    /**
     * HMAC key and value as stored in the descriptor, encrypted under FEncryptionKey; written by
     * encryptStream, read by loadFromStream.
     */
    byte[] FEncryptedHmacKey;
    byte[] FEncryptedHmacValue;
    /**
     * Intermediate document key of FKeyBits/8 bytes, either generated or recovered by a key
     * encryptor in decryptStream.
     */
    byte[] FEncryptionKey;
    /**
     * Sizes in bytes except FKeyBits; FBlockSize also sets the IV length in generateIV and the
     * padding unit for the encrypted HMAC fields.
     */
    int FSaltSize;
    int FHashSize;
    int FBlockSize;
    int FKeyBits;
    /**
     * Algorithm codes as accepted by the setters and the library factories; 28677 is the default
     * cipher code.
     */
    int FHashAlgorithm;
    int FCipherAlgorithm;
    TSBSymmetricCryptoMode FCipherChaining;

    /**
     * Sizes the salt and key from the current settings, fills both from the library random
     * generator, then has each key encryptor wrap the new key. Filling the salt here locks all
     * setters, so settings must be final before the first encrypt, save or IV request.
     */
    final void generateEncryptionInfo()
    {
        byte[][] saltRef = { FSaltValue };
        SBUtils.setLength(saltRef, FSaltSize);
        FSaltValue = saltRef[0];
        byte[][] keyRef = { FEncryptionKey };
        // Bits to bytes: the default 128 bits give a 16-byte key.
        SBUtils.setLength(keyRef, FKeyBits >>> 3);
        FEncryptionKey = keyRef[0];
        SBRandom.sbRndGenerate(FSaltValue, (FSaltValue == null)  ? (0) : (FSaltValue.length));
        SBRandom.sbRndGenerate(FEncryptionKey, (FEncryptionKey == null)  ? (0) : (FEncryptionKey.length));
        for (int i = 0, stop_ = FKeyEncryptors.getCount()-1; i <= stop_; i++)
            ((TElOfficeOpenXMLKeyEncryptor)(FKeyEncryptors.getItem(i))).encryptEncryptionKey(FEncryptionKey);
    }

    /**
     * Builds an IV of exactly FBlockSize bytes. It hashes the salt followed by BlockKey, or copies
     * the salt when BlockKey is empty. A short result is extended with 0x36 bytes, and a long one
     * is cut. Example: a 20-byte digest with a 16-byte block is truncated to 16. An 8-byte value
     * with a 16-byte block gets eight 0x36 bytes appended.
     */
    final byte[] generateIV(byte[] BlockKey)
    {
        byte[] result = new byte[0];
        TElHashFunction HashFunc = null;
        int k = 0;
        // An empty salt here creates a new salt and key, so calling this before encryption info
        // exists changes handler state.
        if (((FSaltValue == null)  ? (0) : (FSaltValue.length)) == 0)
            generateEncryptionInfo();
        if (((BlockKey == null)  ? (0) : (BlockKey.length)) != 0)
        {
            HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters)null, getCryptoProviderManager(), (TElCustomCryptoProvider)null);
            try
            {
                HashFunc.update(FSaltValue, 0, (FSaltValue == null)  ? (0) : (FSaltValue.length));
                HashFunc.update(BlockKey, 0, (BlockKey == null)  ? (0) : (BlockKey.length));
                result = HashFunc.finish();
            }
            finally
            {
                Object[] hashRef = { HashFunc };
                SBUtils.freeAndNil(hashRef);
                HashFunc = (TElHashFunction) hashRef[0];
            }
        }
        else
            result = SBUtils.cloneArray(FSaltValue);
        // Pads only when the value is shorter than the block; k keeps the old length so only the
        // newly added bytes get 0x36.
        if (((result == null)  ? (0) : (result.length)) < FBlockSize)
        {
            k = (result == null)  ? (0) : (result.length);
            byte[][] padRef = { result };
            SBUtils.setLength(padRef, FBlockSize);
            result = padRef[0];
            // fill the added bytes with 0x36
            for (int i = k, stop_ = (result == null)  ? (0) : (result.length) - 1; i <= stop_; i++)
                result[i] = 0x36;
        }

        // This final resize does the truncation when the digest or salt is longer than the block.
        byte[][] resultRef = { result };
        SBUtils.setLength(resultRef, FBlockSize);
        result = resultRef[0];
        return result;
    }

    /**
     * Returns a fresh cipher that the caller must free. Algorithm 28673 ignores FCipherChaining
     * and uses the factory default mode; every other code uses the configured chaining.
     */
    final TElSymmetricCrypto getSymmetricCrypto()
    {
        TElSymmetricCrypto result = null;
        TElSymmetricCryptoFactory Factory = null;
        Factory = new TElSymmetricCryptoFactory();
        try
        {
            Factory.setCryptoProviderManager(getCryptoProviderManager());
            if (FCipherAlgorithm != 28673)
                result = Factory.createInstance(FCipherAlgorithm, FCipherChaining);
            else
                result = Factory.createInstance(FCipherAlgorithm, TSBSymmetricCryptoMode.cmDefault);
        }
        finally
        {
            Object[] factoryRef = { Factory };
            SBUtils.freeAndNil(factoryRef);
            Factory = (TElSymmetricCryptoFactory) factoryRef[0];
        }

        return result;
    }

    /**
     * Accepts one of seven cipher codes, then takes key and block length from the factory defaults
     * for that code. Example: a default 16-byte key and 16-byte block give FKeyBits 128 and
     * FBlockSize 16.
     */
    public final void setCipherAlgorithm(int Value)
    {
        TElSymmetricCryptoFactory Factory = null;
        int KeyLen = 0;
        int BlockLen = 0;
        TElSymmetricKeyAndBlockLengths Lens = null;
        // Rejected once a salt exists, because the key and the wrapped copies were already made
        // with the old settings.
        if (((FSaltValue == null)  ? (0) : (FSaltValue.length)) != 0)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
        if (Value == 28677 || Value == 28678 || Value == 28676 || Value == 28673 || Value == 28674 || Value == 28675 || Value == 28679)
            FCipherAlgorithm = Value;
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_ALGORITHM, "Unsupported algorithm (%d)", Value);
        Factory = new TElSymmetricCryptoFactory();
        try
        {
            Factory.setCryptoProviderManager(getCryptoProviderManager());
            Lens = new TElSymmetricKeyAndBlockLengths();
            Factory.getDefaultKeyAndBlockLengths(FCipherAlgorithm, Lens);
            KeyLen = Lens.KeyLen;
            BlockLen = Lens.BlockLen;
        }
        finally
        {
            Object[] factoryRef = { Factory };
            SBUtils.freeAndNil(factoryRef);
            Factory = (TElSymmetricCryptoFactory) factoryRef[0];
        }

        FKeyBits = KeyLen << 3;
        // A block length of 0 or 1 is stored as 2, so FBlockSize is always at least 2.
        // loadFromStream applies the same rule, so the check of a descriptor's block size still
        // matches.
        if (BlockLen <= 1)
            FBlockSize = 2;
        else
            FBlockSize = BlockLen;
    }

    /**
     * Only the modes whose ordinal is 2 or 4 are accepted; any other mode throws. Like the other
     * setters, it is locked once the salt exists.
     */
    public final void setCipherChaining(TSBSymmetricCryptoMode Value)
    {
        if (((FSaltValue == null)  ? (0) : (FSaltValue.length)) != 0)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
        if (Value.fpcOrdinal() == 2 || Value.fpcOrdinal() == 4)
            FCipherChaining = Value;
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_CIPHER_MODE, "Invalid cipher mode");
    }

    /**
     * Accepts only the listed hash codes and derives FHashSize from the digest width. Example: a
     * 256-bit digest gives 32 bytes, which becomes the HMAC key length in encryptStream and the
     * expected digest length in decryptStream.
     */
    public final void setHashAlgorithm(int Value)
    {
        if (((FSaltValue == null)  ? (0) : (FSaltValue.length)) != 0)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
        if (Value == 28929 || Value == 28932 || Value == 28933 || Value == 28934 || Value == 28946 || Value == 28944 || Value == 28945 || Value == 28947 || Value == 28948 || Value == 28949 || Value == 28950 || Value == 28951 || Value == 28952 || Value == 28953 || Value == 28954 || Value == 28930 || Value == 28937)
            FHashAlgorithm = Value;
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_DIGEST_ALGORITHM, "Unsupported hash algorithm (%d)", Value);
        FHashSize = SBUtils.getDigestSizeBits(FHashAlgorithm) >>> 3;
    }

    /**
     * Salt sizes from 1 to 65536 bytes are allowed; loadFromStream checks descriptors against the
     * same range.
     */
    public final void setSaltSize(int Value)
    {
        if (((FSaltValue == null)  ? (0) : (FSaltValue.length)) != 0)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
        if (Value < 1 || Value > 65536)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SALT_SIZE, "Invalid salt size");
        FSaltSize = Value;
    }

    /**
     * Number of key encryptors currently owned by the handler.
     */
    public final int getKeyEncryptorCount() 
    {
        int result = 0;
        result = FKeyEncryptors.getCount();
        return result;
    }

    /**
     * Bounds-checked access: an index below 0 or at or above the count throws an office error
     * rather than a list exception.
     */
    public final TElOfficeOpenXMLKeyEncryptor getKeyEncryptor(int Index)
    {
        TElOfficeOpenXMLKeyEncryptor result = null;
        if (Index < 0 || FKeyEncryptors.getCount() <= Index)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
        result = (TElOfficeOpenXMLKeyEncryptor)(FKeyEncryptors.getItem(Index));
        return result;
    }

    /**
     * True only for document format ordinal 2 with version 4.4, the same version
     * getEncryptionVersionInfo reports for writing.
     */
    protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        if (DocumentFormat.fpcOrdinal() != 2 || (Version.Major & 0xffff) != 4 || (Version.Minor & 0xffff) != 4)
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * Reads the encryption info record, parses its embedded XML descriptor, and copies the
     * key-data and integrity fields into the handler. Each size in the descriptor is checked
     * against the value derived from the algorithm codes. Password key encryptors found in the
     * descriptor are appended to FKeyEncryptors; encryptors of other kinds are skipped. A
     * non-empty salt is left set, so setters are locked after a successful load.
     */
    @Override
    protected void loadFromStream(TElStream Stream)
    {
        TElOfficeEncryptionInfoV4 EncInfo = null;
        TElMemoryStream MemStream = null;
        TElXMLDOMDocument Doc = null;
        TElOfficeXMLEncryption XmlEnc = null;
        TElOfficeOpenXMLKeyEncryptor KeyEnc = null;
        TElSymmetricCryptoFactory Factory = null;
        int KeyLen = 0;
        int BlockLen = 0;
        TElSymmetricKeyAndBlockLengths Lens = null;
        EncInfo = new TElOfficeEncryptionInfoV4();
        try
        {
            EncInfo.loadFromStream(Stream);
            MemStream = new TElMemoryStream();
            Doc = new TElXMLDOMDocument();
            try
            {
                // The descriptor bytes go into a memory stream rewound to 0 because the DOM loader
                // reads from a stream.
                MemStream.write(EncInfo.getXmlEncryptionDescriptor(), 0, (EncInfo.getXmlEncryptionDescriptor() == null)  ? (0) : (EncInfo.getXmlEncryptionDescriptor().length));
                MemStream.setPosition((long)(0));
                Doc.loadFromStream(MemStream);
                XmlEnc = new TElOfficeXMLEncryption();
                try
                {
                    XmlEnc.loadFromXML(Doc.getDocumentElement());
                    FSaltSize = XmlEnc.getKeyData().getSaltSize();
                    FSaltValue = XmlEnc.getKeyData().getSaltValue();
                    // The salt must be in range and its actual length must equal the declared
                    // size; a mismatch would otherwise give IVs built from the wrong salt.
                    if (FSaltSize < 1 || FSaltSize > 65536 || ((FSaltValue == null)  ? (0) : (FSaltValue.length)) != FSaltSize)
                        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SALT_SIZE, "Invalid salt size");
                    FCipherAlgorithm = ObnoRix.Office.SBOfficeSecurity.agileEncryptionStringToCipherAlgorithm(XmlEnc.getKeyData().getCipherAlgorithm());
                    // The descriptor names the cipher family separately from the key length. For
                    // code 28677, keyBits 192 selects 28678 and 256 selects 28679; any other key
                    // length keeps 28677 and is then checked below.
                    if (FCipherAlgorithm == 28677)
                    {
                        if (XmlEnc.getKeyData().getKeyBits() != 192)
                        {
                            if (XmlEnc.getKeyData().getKeyBits() == 256)
                                FCipherAlgorithm = 28679;
                        }
                        else
                            FCipherAlgorithm = 28678;
                    }
                    // Same length derivation as setCipherAlgorithm, repeated here because the
                    // setter would refuse to run once the salt is set.
                    Factory = new TElSymmetricCryptoFactory();
                    try
                    {
                        Factory.setCryptoProviderManager(getCryptoProviderManager());
                        Lens = new TElSymmetricKeyAndBlockLengths();
                        Factory.getDefaultKeyAndBlockLengths(FCipherAlgorithm, Lens);
                        KeyLen = Lens.KeyLen;
                        BlockLen = Lens.BlockLen;
                    }
                    finally
                    {
                        Object[] factoryRef = { Factory };
                        SBUtils.freeAndNil(factoryRef);
                        Factory = (TElSymmetricCryptoFactory) factoryRef[0];
                    }

                    FKeyBits = KeyLen << 3;
                    if (BlockLen <= 1)
                        FBlockSize = 2;
                    else
                        FBlockSize = BlockLen;
                    // The declared key bits, block size and hash size must equal what the chosen
                    // algorithms imply, otherwise the load fails. Example: 128 declared key bits
                    // against a cipher whose default key is 32 bytes (256 bits) throws.
                    if (XmlEnc.getKeyData().getKeyBits() != FKeyBits)
                        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_ALGORITHM_KEY_SIZE, "Invalid encryption algorithm key size");
                    if (XmlEnc.getKeyData().getBlockSize() != FBlockSize)
                        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_BLOCK_SIZE, "Invalid block size");
                    FCipherChaining = ObnoRix.Office.SBOfficeSecurity.agileEncryptionStringToCipherChaining(XmlEnc.getKeyData().getCipherChaining());
                    FHashAlgorithm = ObnoRix.Office.SBOfficeSecurity.agileEncryptionStringToHashAlgorithm(XmlEnc.getKeyData().getHashAlgorithm());
                    FHashSize = SBUtils.getDigestSizeBits(FHashAlgorithm) >>> 3;
                    if (XmlEnc.getKeyData().getHashSize() != FHashSize)
                        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_HASH_SIZE, "Invalid hash size");
                    FEncryptedHmacKey = XmlEnc.getDataIntegrity().getEncryptedHmacKey();
                    FEncryptedHmacValue = XmlEnc.getDataIntegrity().getEncryptedHmacValue();
                    for (int i = 0, stop_ = XmlEnc.getKeyEncryptors().getCount() - 1; i <= stop_; i++)
                    {
                        if (XmlEnc.getKeyEncryptors().getKeyEncryptor(i) instanceof TElOfficeXMLPasswordKeyEncryptor)
                        {
                            // The encryptor is added to the list before it loads, so the handler
                            // owns it and frees it in reset even if loading throws.
                            KeyEnc = new TElOfficeOpenXMLPasswordKeyEncryptor(this);
                            FKeyEncryptors.add(KeyEnc);
                            KeyEnc.loadFromXMLKeyEncryptor(XmlEnc.getKeyEncryptors().getKeyEncryptor(i));
                        }
                    }
                }
                finally
                {
                    Object[] xmlEncRef = { XmlEnc };
                    SBUtils.freeAndNil(xmlEncRef);
                    XmlEnc = (TElOfficeXMLEncryption) xmlEncRef[0];
                }

            }
            finally
            {
                Object[] docRef = { Doc };
                SBUtils.freeAndNil(docRef);
                Doc = (TElXMLDOMDocument) docRef[0];
                Object[] memStreamRef = { MemStream };
                SBUtils.freeAndNil(memStreamRef);
                MemStream = (TElMemoryStream) memStreamRef[0];
            }

        }
        finally
        {
            Object[] encInfoRef = { EncInfo };
            SBUtils.freeAndNil(encInfoRef);
            EncInfo = (TElOfficeEncryptionInfoV4) encInfoRef[0];
        }

    }

    /**
     * Writes the encryption info record with a freshly built XML descriptor. If no salt exists
     * yet, it generates one first, which also creates the key and wraps it with each key
     * encryptor. The HMAC fields written are whatever encryptStream last stored, so they are empty
     * if encryption has not run.
     */
    @Override
    protected void saveToStream(TElStream Stream)
    {
        byte[] Buf = new byte[0];
        TElOfficeEncryptionInfoV4 EncInfo = null;
        TElMemoryStream MemStream = null;
        TElXMLDOMDocument Doc = null;
        TElOfficeXMLEncryption XmlEnc = null;
        TElXMLCodec Codec = null;
        if (((FSaltValue == null)  ? (0) : (FSaltValue.length)) == 0)
            generateEncryptionInfo();
        EncInfo = new TElOfficeEncryptionInfoV4();
        try
        {
            Buf = new byte[0];
            MemStream = new TElMemoryStream();
            Doc = new TElXMLDOMDocument();
            try
            {
                XmlEnc = new TElOfficeXMLEncryption();
                try
                {
                    XmlEnc.getDataIntegrity().setEncryptedHmacKey(FEncryptedHmacKey);
                    XmlEnc.getDataIntegrity().setEncryptedHmacValue(FEncryptedHmacValue);
                    XmlEnc.getKeyData().setSaltSize(FSaltSize);
                    XmlEnc.getKeyData().setBlockSize(FBlockSize);
                    XmlEnc.getKeyData().setKeyBits(FKeyBits);
                    XmlEnc.getKeyData().setHashSize(FHashSize);
                    XmlEnc.getKeyData().setCipherAlgorithm(ObnoRix.Office.SBOfficeSecurity.agileEncryptionCipherAlgorithmToString(FCipherAlgorithm));
                    XmlEnc.getKeyData().setCipherChaining(ObnoRix.Office.SBOfficeSecurity.agileEncryptionCipherChainingToString(FCipherChaining));
                    XmlEnc.getKeyData().setHashAlgorithm(ObnoRix.Office.SBOfficeSecurity.agileEncryptionHashAlgorithmToString(FHashAlgorithm));
                    XmlEnc.getKeyData().setSaltValue(FSaltValue);
                    // Each key encryptor supplies its own XML element; the descriptor lists them
                    // in list order.
                    for (int i = 0, stop_ = FKeyEncryptors.getCount() - 1; i <= stop_; i++)
                        XmlEnc.getKeyEncryptors().add(((TElOfficeOpenXMLKeyEncryptor)(FKeyEncryptors.getItem(i))).createXMLKeyEncryptor());
                    Doc.appendChild(XmlEnc.saveToXML(Doc));
                }
                finally
                {
                    Object[] xmlEncRef = { XmlEnc };
                    SBUtils.freeAndNil(xmlEncRef);
                    XmlEnc = (TElOfficeXMLEncryption) xmlEncRef[0];
                }

                // The XML is serialized as UTF-8 without a byte-order mark, then the whole memory
                // stream is copied into Buf.
                Codec = new TElXMLUTF8Codec();
                try
                {
                    Codec.setWriteBOM(false);
                    Doc.saveToStream(MemStream, (short)(0) , Codec);
                }
                finally
                {
                    Object[] codecRef = { Codec };
                    SBUtils.freeAndNil(codecRef);
                    Codec = (TElXMLCodec) codecRef[0];
                }

                byte[][] bufRef = { Buf };
                SBUtils.setLength(bufRef, (int)(MemStream.getLength()));
                Buf = bufRef[0];
                MemStream.setPosition((long)(0));
                MemStream.read(Buf, 0, (Buf == null)  ? (0) : (Buf.length));
            }
            finally
            {
                Object[] docRef = { Doc };
                SBUtils.freeAndNil(docRef);
                Doc = (TElXMLDOMDocument) docRef[0];
                Object[] memStreamRef = { MemStream };
                SBUtils.freeAndNil(memStreamRef);
                MemStream = (TElMemoryStream) memStreamRef[0];
            }

            // The serialized XML becomes the descriptor payload of the version 4.4 info record.
            EncInfo.setXmlEncryptionDescriptor(Buf);
            EncInfo.saveToStream(Stream);
        }
        finally
        {
            Object[] encInfoRef = { EncInfo };
            SBUtils.freeAndNil(encInfoRef);
            EncInfo = (TElOfficeEncryptionInfoV4) encInfoRef[0];
            byte[][] releaseRef = { Buf };
            // Buf is released in the finally block, so it is cleared on both success and failure.
            SBUtils.releaseArray(releaseRef);
            Buf = releaseRef[0];
        }

    }

    /**
     * Version 4.4, the only version isEncryptionVersionSupported accepts.
     */
    @Override
    protected TSBOfficeVersion getEncryptionVersionInfo()
    {
        TSBOfficeVersion result = new TSBOfficeVersion();
        result.Major = (short)(4);
        result.Minor = (short)(4);
        return result;
    }

    /**
     * Writes a transform-info record with an empty name, zero block size and zero cipher mode;
     * this handler keeps its real parameters in the XML descriptor.
     */
    @Override
    protected void writeEncryptionTransformInfo(TElStream Stream)
    {
        TElOfficeEncryptionTransformInfo EncTransformInfo = null;
        EncTransformInfo = new TElOfficeEncryptionTransformInfo();
        try
        {
            EncTransformInfo.setEncryptionName("");
            EncTransformInfo.setEncryptionBlockSize(0);
            EncTransformInfo.setCipherMode(0);
            EncTransformInfo.saveToStream(Stream);
        }
        finally
        {
            Object[] transformInfoRef = { EncTransformInfo };
            SBUtils.freeAndNil(transformInfoRef);
            EncTransformInfo = (TElOfficeEncryptionTransformInfo) transformInfoRef[0];
        }

    }

    /**
     * Decrypts an encrypted package and checks its HMAC before fixing the output length. The
     * source starts with an 8-byte plaintext size followed by ciphertext chunks. Each chunk is
     * decrypted with an IV derived from its chunk index. The HMAC runs over the size bytes and the
     * raw ciphertext. Dest receives all decrypted chunks first and is then cut to the stored size.
     * A bad password or a failed integrity check throws, and every temporary array is released in
     * the finally block.
     */
    @Override
    protected void decryptStream(TElStream Source, TElStream Dest)
    {
        byte[] HMACKey = new byte[0];
        byte[] HMACValue = new byte[0];
        byte[] Buffer = new byte[0];
        byte[] OutBuffer = new byte[0];
        byte[] BlockBuf = new byte[0];
        byte[] Digest = new byte[0];
        TElSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        TElHashFunction HashFunc = null;
        TElHMACKeyMaterial HMACKeyMaterial = null;
        TElOfficeOpenXMLKeyEncryptor KeyEnc = null;
        long Size = 0L;
        long Processed = 0L;
        long BytesLeft = 0L;
        int Block = 0;
        int InSize = 0;
        int OutSize = 0;
        try
        {
            // The key is recovered only once; a key already set, for example by a previous call,
            // is reused.
            if (((FEncryptionKey == null)  ? (0) : (FEncryptionKey.length)) == 0)
            {
                for (int i = 0, stop_ = FKeyEncryptors.getCount() - 1; i <= stop_; i++)
                {
                    KeyEnc = (TElOfficeOpenXMLKeyEncryptor)(FKeyEncryptors.getItem(i));
                    // First pass prefers an encryptor that has already been checked and found
                    // valid.
                    if (KeyEnc.FUserInfoChecked && KeyEnc.FUserInfoValid)
                    {
                        FEncryptionKey = KeyEnc.decryptEncryptionKey();
                        break;
                    }
                }
                if (((FEncryptionKey == null)  ? (0) : (FEncryptionKey.length)) == 0)
                {
                    for (int i = 0, stop_ = FKeyEncryptors.getCount() - 1; i <= stop_; i++)
                    {
                        KeyEnc = (TElOfficeOpenXMLKeyEncryptor)(FKeyEncryptors.getItem(i));
                        // Second pass tries each unchecked encryptor and stops at the first that
                        // yields a non-empty key. Exceptions are swallowed unless
                        // SBUtils.defaultExceptionHandler asks for them to be rethrown, so one
                        // failing encryptor does not stop the others.
                        if (!KeyEnc.FUserInfoChecked)
                        {
                            try
                            {
                                FEncryptionKey = KeyEnc.decryptEncryptionKey();
                                if (((FEncryptionKey == null)  ? (0) : (FEncryptionKey.length)) > 0)
                                    break;
                            }
                            catch (Exception e)
                            {
                                if (SBUtils.defaultExceptionHandler(e))
                                    throw e;
                            }
                        }
                    }
                    if (((FEncryptionKey == null)  ? (0) : (FEncryptionKey.length)) == 0)
                        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PASSWORD, "Invalid password");
                }
                // A recovered key longer than the configured key length is cut. Example: a 32-byte
                // result with FKeyBits 128 keeps the first 16 bytes.
                if (((FEncryptionKey == null)  ? (0) : (FEncryptionKey.length)) > (FKeyBits >>> 3))
                {
                    byte[][] keyRef = { FEncryptionKey };
                    SBUtils.setLength(keyRef, FKeyBits >>> 3);
                    FEncryptionKey = keyRef[0];
                }
            }
            byte[][] sizeBufRef = { Buffer };
            SBUtils.setLength(sizeBufRef, 8);
            Buffer = sizeBufRef[0];
            // Buffer keeps these 8 size bytes until the HMAC update below, so the stored length is
            // covered by the integrity check.
            if (Source.read(Buffer, 0, 8) != 8)
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_ENCRYPTED_PACKAGE_DATA_SIZE_READ_FAILED, "Failed to read data size from EncryptedPackage");
            Size = ObnoRix.Office.SBOfficeBinaryCore.bufferToInt64(Buffer, 0);
            // The stored size may not exceed the remaining ciphertext; padding makes the
            // ciphertext longer, never shorter.
            if (Source.getLength() - Source.getPosition() < Size)
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTED_PACKAGE_STREAM_SIZE_VALUE, "Invalid EncryptedPackage stream size value");
            Crypto = getSymmetricCrypto();
            KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            try
            {
                KeyMaterial.setKey(FEncryptionKey);
                // The HMAC key and value each have their own fixed block key for the IV, matching
                // encryptStream; using the wrong one gives wrong plaintext and a failed integrity
                // check.
                KeyMaterial.setIV(generateIV(ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTED_HMAC_KEY_BLOCK_KEY));
                Crypto.setKeyMaterial(KeyMaterial);
                Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                // a call with zero output size only reports the required size
                OutSize = 0;
                byte[][] hmacKeyRef = { HMACKey };
                OutSize = Crypto.decrypt(FEncryptedHmacKey, 0, (FEncryptedHmacKey == null)  ? (0) : (FEncryptedHmacKey.length), hmacKeyRef, 0, OutSize);
                HMACKey = hmacKeyRef[0];
                // After the sizing call, HMACKey is grown to the reported size and the second call
                // fills it.
                SBUtils.setLength(hmacKeyRef, OutSize);
                HMACKey = hmacKeyRef[0];
                OutSize = Crypto.decrypt(FEncryptedHmacKey, 0, (FEncryptedHmacKey == null)  ? (0) : (FEncryptedHmacKey.length), hmacKeyRef, 0, OutSize);
                HMACKey = hmacKeyRef[0];
                // Encryption padded the HMAC key to whole cipher blocks. Example: a 20-byte key
                // with 16-byte blocks was stored as 32 bytes, and trimming to FHashSize restores
                // the 20 bytes.
                if (FHashSize > OutSize)
                    throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_HMAC_KEY_SIZE, "Invalid HMAC key size");
                SBUtils.setLength(hmacKeyRef, FHashSize);
                HMACKey = hmacKeyRef[0];
                KeyMaterial.setIV(generateIV(ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTED_HMAC_VALUE_BLOCK_KEY));
                OutSize = 0;
                byte[][] hmacValueRef = { HMACValue };
                OutSize = Crypto.decrypt(FEncryptedHmacValue, 0, (FEncryptedHmacValue == null)  ? (0) : (FEncryptedHmacValue.length), hmacValueRef, 0, OutSize);
                HMACValue = hmacValueRef[0];
                SBUtils.setLength(hmacValueRef, OutSize);
                HMACValue = hmacValueRef[0];
                OutSize = Crypto.decrypt(FEncryptedHmacValue, 0, (FEncryptedHmacValue == null)  ? (0) : (FEncryptedHmacValue.length), hmacValueRef, 0, OutSize);
                HMACValue = hmacValueRef[0];
                SBUtils.setLength(hmacValueRef, OutSize);
                HMACValue = hmacValueRef[0];
            }
            finally
            {
                Object[] cryptoRef = { Crypto };
                SBUtils.freeAndNil(cryptoRef);
                Crypto = (TElSymmetricCrypto) cryptoRef[0];
                Object[] keyMaterialRef = { KeyMaterial };
                SBUtils.freeAndNil(keyMaterialRef);
                KeyMaterial = (TElSymmetricKeyMaterial) keyMaterialRef[0];
            }

            // The HMAC key material is freed in the outer finally block together with the hash
            // function that uses it.
            HMACKeyMaterial = new TElHMACKeyMaterial(FCryptoProviderManager, null);
            HMACKeyMaterial.setKey(HMACKey);
            HashFunc = new TElHashFunction(SBConstants.getHMACAlgorithmByHashAlgorithm(FHashAlgorithm), HMACKeyMaterial, getCryptoProviderManager(), (TElCustomCryptoProvider)(null));
            try
            {
                HashFunc.update(Buffer, 0, (Buffer == null)  ? (0) : (Buffer.length));
                Block = 0;
                Crypto = getSymmetricCrypto();
                KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                try
                {
                    KeyMaterial.setKey(FEncryptionKey);
                    Crypto.setKeyMaterial(KeyMaterial);
                    Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    // Everything after the size prefix is treated as ciphertext, including any
                    // padding beyond Size.
                    BytesLeft = Source.getLength() - Source.getPosition();
                    Processed = 0;
                    byte[][] bufferRef = { Buffer };
                    SBUtils.setLength(bufferRef, ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTION_BLOCK_SIZE);
                    Buffer = bufferRef[0];
                    byte[][] outBufferRef = { OutBuffer };
                    SBUtils.setLength(outBufferRef, ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTION_BLOCK_SIZE);
                    OutBuffer = outBufferRef[0];
                    byte[][] blockBufRef = { BlockBuf };
                    SBUtils.setLength(blockBufRef, 4);
                    BlockBuf = blockBufRef[0];
                    while (BytesLeft > 0)
                    {
                        InSize = Source.read(Buffer, 0, (int)(SBUtils.min((long)(ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTION_BLOCK_SIZE), (long)(BytesLeft))));
                        // The ciphertext is hashed before it is decrypted, matching encryptStream,
                        // which hashes its encrypted output.
                        HashFunc.update(Buffer, 0, InSize);
                        BytesLeft = BytesLeft - InSize;
                        OutSize = ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTION_BLOCK_SIZE;
                        // The chunk index, written into the 4-byte BlockBuf, becomes the block key
                        // for this chunk's IV. Example: the third chunk uses index 2, hashed with
                        // the salt.
                        ObnoRix.Office.SBOfficeBinaryCore.uInt32ToBuffer(blockBufRef, 0, Block);
                        BlockBuf = blockBufRef[0];
                        KeyMaterial.setIV(generateIV(BlockBuf));
                        // Each chunk gets a new IV, so chunks can be decrypted independently of
                        // one another.
                        OutSize = Crypto.decrypt(Buffer, 0, InSize, outBufferRef, 0, OutSize);
                        OutBuffer = outBufferRef[0];
                        Dest.write(OutBuffer, 0, OutSize);
                        Processed = Processed + InSize;
                        Block++;
                    }
                }
                finally
                {
                    Object[] cryptoRef = { Crypto };
                    SBUtils.freeAndNil(cryptoRef);
                    Crypto = (TElSymmetricCrypto) cryptoRef[0];
                    Object[] keyMaterialRef = { KeyMaterial };
                    SBUtils.freeAndNil(keyMaterialRef);
                    KeyMaterial = (TElSymmetricKeyMaterial) keyMaterialRef[0];
                }

                Digest = HashFunc.finish();
            }
            finally
            {
                Object[] hashRef = { HashFunc };
                SBUtils.freeAndNil(hashRef);
                HashFunc = (TElHashFunction) hashRef[0];
                Object[] hmacKeyMaterialRef = { HMACKeyMaterial };
                SBUtils.freeAndNil(hmacKeyMaterialRef);
                HMACKeyMaterial = (TElHMACKeyMaterial) hmacKeyMaterialRef[0];
            }

            // The digest must be exactly FHashSize bytes, and only the first FHashSize bytes of
            // the decrypted value are compared, because the stored value carries block padding.
            if (((Digest == null)  ? (0) : (Digest.length)) == FHashSize && ((HMACValue == null)  ? (0) : (HMACValue.length)) >= FHashSize && SBUtils.compareMem(HMACValue, 0, Digest, 0, (Digest == null)  ? (0) : (Digest.length)))
            {
                // The position is moved back first so that shrinking the stream never leaves it
                // past the end. Example: 5 plaintext bytes with 16-byte blocks give 16 decrypted
                // bytes, cut to 5.
                if (Dest.getPosition() > Size)
                    Dest.setPosition(Size);
                Dest.setLength(Size);
            }
            else
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DATA_INTEGRITY_ERROR, "Data integrity error");
        }
        finally
        {
            // Each temporary buffer goes through one shared holder array so that releaseArray can
            // clear it.
            byte[][] releaseRef = { HMACKey };
            SBUtils.releaseArray(releaseRef);
            HMACKey = releaseRef[0];
            releaseRef[0] = HMACValue;
            SBUtils.releaseArray(releaseRef);
            HMACValue = releaseRef[0];
            releaseRef[0] = Buffer;
            SBUtils.releaseArray(releaseRef);
            Buffer = releaseRef[0];
            releaseRef[0] = OutBuffer;
            SBUtils.releaseArray(releaseRef);
            OutBuffer = releaseRef[0];
            releaseRef[0] = BlockBuf;
            SBUtils.releaseArray(releaseRef);
            BlockBuf = releaseRef[0];
            releaseRef[0] = Digest;
            SBUtils.releaseArray(releaseRef);
            Digest = releaseRef[0];
        }

    }

    /**
     * Encrypts the rest of Source into Dest and records the integrity data. Dest receives an
     * 8-byte plaintext size, then each chunk encrypted under an IV derived from its chunk index. A
     * random HMAC key of FHashSize bytes authenticates the size bytes plus all ciphertext. The
     * HMAC key and HMAC value are then encrypted under the document key and stored in the fields
     * that saveToStream writes.
     */
    @Override
    protected void encryptStream(TElStream Source, TElStream Dest)
    {
        byte[] HMACKey = new byte[0];
        byte[] HMACValue = new byte[0];
        byte[] Buffer = new byte[0];
        byte[] OutBuffer = new byte[0];
        byte[] BlockBuf = new byte[0];
        TElSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KeyMaterial = null;
        TElHashFunction HashFunc = null;
        TElHMACKeyMaterial HMACKeyMaterial = null;
        long Size = 0L;
        long Processed = 0L;
        long BytesLeft = 0L;
        int Block = 0;
        int InSize = 0;
        int OutSize = 0;
        try
        {
            // A missing salt makes a new salt and key here, and each key encryptor wraps the key.
            // Fields set by generateEncryptionInfo are therefore valid before any chunk is
            // processed.
            if (((FSaltValue == null)  ? (0) : (FSaltValue.length)) == 0)
                generateEncryptionInfo();
            // Size counts only bytes from the current position onward, and it is this count that
            // decryptStream later restores exactly.
            Size = Source.getLength() - Source.getPosition();
            byte[][] sizeBufRef = { Buffer };
            SBUtils.setLength(sizeBufRef, 8);
            Buffer = sizeBufRef[0];
            ObnoRix.Office.SBOfficeBinaryCore.int64ToBuffer(sizeBufRef, 0, Size);
            Buffer = sizeBufRef[0];
            Dest.write(Buffer, 0, 8);
            byte[][] hmacKeyRef = { HMACKey };
            SBUtils.setLength(hmacKeyRef, FHashSize);
            HMACKey = hmacKeyRef[0];
            SBRandom.sbRndGenerate(HMACKey, (HMACKey == null)  ? (0) : (HMACKey.length));
            HMACKeyMaterial = new TElHMACKeyMaterial(FCryptoProviderManager, null);
            HMACKeyMaterial.setKey(HMACKey);
            HashFunc = new TElHashFunction(SBConstants.getHMACAlgorithmByHashAlgorithm(FHashAlgorithm), HMACKeyMaterial, getCryptoProviderManager(), (TElCustomCryptoProvider)(null));
            try
            {
                // Buffer still holds the 8 size bytes, so they are hashed ahead of any ciphertext,
                // in the same order that decryptStream uses.
                HashFunc.update(Buffer, 0, (Buffer == null)  ? (0) : (Buffer.length));
                Block = 0;
                Crypto = getSymmetricCrypto();
                KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                try
                {
                    KeyMaterial.setKey(FEncryptionKey);
                    Crypto.setKeyMaterial(KeyMaterial);
                    BytesLeft = Size;
                    Processed = 0;
                    byte[][] bufferRef = { Buffer };
                    SBUtils.setLength(bufferRef, ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTION_BLOCK_SIZE);
                    Buffer = bufferRef[0];
                    byte[][] outBufferRef = { OutBuffer };
                    SBUtils.setLength(outBufferRef, ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTION_BLOCK_SIZE);
                    OutBuffer = outBufferRef[0];
                    byte[][] blockBufRef = { BlockBuf };
                    SBUtils.setLength(blockBufRef, 4);
                    BlockBuf = blockBufRef[0];
                    while (BytesLeft > 0)
                    {
                        InSize = Source.read(Buffer, 0, (int)(SBUtils.min((long)(ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTION_BLOCK_SIZE), (long)(BytesLeft))));
                        BytesLeft = BytesLeft - InSize;
                        ObnoRix.Office.SBOfficeBinaryCore.uInt32ToBuffer(blockBufRef, 0, Block);
                        BlockBuf = blockBufRef[0];
                        KeyMaterial.setIV(generateIV(BlockBuf));
                        // With padding off, input must be whole cipher blocks. In the rounding
                        // below, a last chunk of 4100 bytes with 16-byte blocks becomes
                        // 16*((4100+15)/16) = 4112. The extra bytes come from whatever Buffer
                        // holds past the read count, and decryptStream trims them off using the
                        // stored size.
                        Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                        // round the last chunk up to a whole number of cipher blocks
                        if (Crypto.getBlockSize() > 0 && InSize % Crypto.getBlockSize() > 0)
                            InSize = Crypto.getBlockSize() * (((InSize + Crypto.getBlockSize() - 1) / Crypto.getBlockSize()));
                        OutSize = ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTION_BLOCK_SIZE;
                        OutSize = Crypto.encrypt(Buffer, 0, InSize, outBufferRef, 0, OutSize);
                        OutBuffer = outBufferRef[0];
                        Dest.write(OutBuffer, 0, OutSize);
                        // The ciphertext is hashed, not the plaintext, so decryptStream can check
                        // the ciphertext before trusting it.
                        HashFunc.update(OutBuffer, 0, OutSize);
                        Processed = Processed + InSize;
                        Block++;
                    }
                }
                finally
                {
                    Object[] cryptoRef = { Crypto };
                    SBUtils.freeAndNil(cryptoRef);
                    Crypto = (TElSymmetricCrypto) cryptoRef[0];
                    Object[] keyMaterialRef = { KeyMaterial };
                    SBUtils.freeAndNil(keyMaterialRef);
                    KeyMaterial = (TElSymmetricKeyMaterial) keyMaterialRef[0];
                }

                // HMACValue is the raw digest, FHashSize bytes long, before it is encrypted below.
                HMACValue = HashFunc.finish();
            }
            finally
            {
                Object[] hashRef = { HashFunc };
                SBUtils.freeAndNil(hashRef);
                HashFunc = (TElHashFunction) hashRef[0];
                Object[] hmacKeyMaterialRef = { HMACKeyMaterial };
                SBUtils.freeAndNil(hmacKeyMaterialRef);
                HMACKeyMaterial = (TElHMACKeyMaterial) hmacKeyMaterialRef[0];
            }

            // A fresh cipher instance is used for the integrity fields, with the IV for each field
            // derived from its own fixed block key.
            Crypto = getSymmetricCrypto();
            KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            try
            {
                KeyMaterial.setKey(FEncryptionKey);
                KeyMaterial.setIV(generateIV(ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTED_HMAC_KEY_BLOCK_KEY));
                Crypto.setKeyMaterial(KeyMaterial);
                Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                hmacKeyRef[0] = HMACKey;
                // Rounds the key up to whole FBlockSize blocks with zero bytes. Example: a 20-byte
                // key with 16-byte blocks becomes 32 bytes, which decryptStream cuts back to
                // FHashSize.
                SBUtils.setLength(hmacKeyRef, (FBlockSize * ((((HMACKey == null)  ? (0) : (HMACKey.length)) + (int)(FBlockSize) - 1) / FBlockSize)));
                HMACKey = hmacKeyRef[0];
                // a call with zero output size only reports the required size
                OutSize = 0;
                byte[][] encryptedKeyRef = { FEncryptedHmacKey };
                OutSize = Crypto.encrypt(HMACKey, 0, (HMACKey == null)  ? (0) : (HMACKey.length), encryptedKeyRef, 0, OutSize);
                FEncryptedHmacKey = encryptedKeyRef[0];
                // The sizing call reports the needed output length; the field is grown to it
                // before the second call fills it, then set to the exact count written.
                SBUtils.setLength(encryptedKeyRef, OutSize);
                FEncryptedHmacKey = encryptedKeyRef[0];
                OutSize = Crypto.encrypt(HMACKey, 0, (HMACKey == null)  ? (0) : (HMACKey.length), encryptedKeyRef, 0, OutSize);
                FEncryptedHmacKey = encryptedKeyRef[0];
                SBUtils.setLength(encryptedKeyRef, OutSize);
                FEncryptedHmacKey = encryptedKeyRef[0];
                KeyMaterial.setIV(generateIV(ObnoRix.Office.SBOfficeSecurity.AGILE_ENCRYPTED_HMAC_VALUE_BLOCK_KEY));
                byte[][] hmacValueRef = { HMACValue };
                // The digest gets the same padding as the HMAC key before it is encrypted with its
                // own IV.
                SBUtils.setLength(hmacValueRef, (FBlockSize * ((((HMACValue == null)  ? (0) : (HMACValue.length)) + (int)(FBlockSize) - 1) / FBlockSize)));
                HMACValue = hmacValueRef[0];
                OutSize = 0;
                byte[][] encryptedValueRef = { FEncryptedHmacValue };
                OutSize = Crypto.encrypt(HMACValue, 0, (HMACValue == null)  ? (0) : (HMACValue.length), encryptedValueRef, 0, OutSize);
                FEncryptedHmacValue = encryptedValueRef[0];
                SBUtils.setLength(encryptedValueRef, OutSize);
                FEncryptedHmacValue = encryptedValueRef[0];
                OutSize = Crypto.encrypt(HMACValue, 0, (HMACValue == null)  ? (0) : (HMACValue.length), encryptedValueRef, 0, OutSize);
                FEncryptedHmacValue = encryptedValueRef[0];
                SBUtils.setLength(encryptedValueRef, OutSize);
                FEncryptedHmacValue = encryptedValueRef[0];
            }
            finally
            {
                Object[] cryptoRef = { Crypto };
                SBUtils.freeAndNil(cryptoRef);
                Crypto = (TElSymmetricCrypto) cryptoRef[0];
                Object[] keyMaterialRef = { KeyMaterial };
                SBUtils.freeAndNil(keyMaterialRef);
                KeyMaterial = (TElSymmetricKeyMaterial) keyMaterialRef[0];
            }

        }
        finally
        {
            // Releases all temporary buffers whether encryption succeeds or fails; the encrypted
            // HMAC fields stay in the handler for saveToStream.
            byte[][] releaseRef = { HMACKey };
            SBUtils.releaseArray(releaseRef);
            HMACKey = releaseRef[0];
            releaseRef[0] = HMACValue;
            SBUtils.releaseArray(releaseRef);
            HMACValue = releaseRef[0];
            releaseRef[0] = Buffer;
            SBUtils.releaseArray(releaseRef);
            Buffer = releaseRef[0];
            releaseRef[0] = OutBuffer;
            SBUtils.releaseArray(releaseRef);
            OutBuffer = releaseRef[0];
            releaseRef[0] = BlockBuf;
            SBUtils.releaseArray(releaseRef);
            BlockBuf = releaseRef[0];
        }

    }

    /**
     * Sets the same defaults as reset: code 28677 with CBC, 128-bit key, 16-byte blocks, hash code
     * 28929 with 20-byte size, and 16-byte salt. Arrays start empty, so all setters are open.
     */
    public  TElOfficeOpenXMLAgileEncryptionHandler(TSBBaseObject Owner)
    {
        super(Owner);
        FKeyEncryptors = new ArrayList();
        FCipherAlgorithm = 28677;
        FCipherChaining = TSBSymmetricCryptoMode.cmCBC;
        FKeyBits = 128;
        FBlockSize = 16;
        FHashAlgorithm = 28929;
        FHashSize = 20;
        FSaltSize = 16;
        byte[][] arrayRef = { FSaltValue };
        SBUtils.setLength(arrayRef, 0);
        FSaltValue = arrayRef[0];
        arrayRef[0] = FEncryptedHmacKey;
        SBUtils.setLength(arrayRef, 0);
        FEncryptedHmacKey = arrayRef[0];
        arrayRef[0] = FEncryptedHmacValue;
        SBUtils.setLength(arrayRef, 0);
        FEncryptedHmacValue = arrayRef[0];
        arrayRef[0] = FEncryptionKey;
        SBUtils.setLength(arrayRef, 0);
        FEncryptionKey = arrayRef[0];
    }

    /**
     * Parameterless form with the same defaults as the owner-taking constructor;
     * create__fpcvirtualclassmethod__ uses it.
     */
    public  TElOfficeOpenXMLAgileEncryptionHandler()
    {
        super();
        FKeyEncryptors = new ArrayList();
        FCipherAlgorithm = 28677;
        FCipherChaining = TSBSymmetricCryptoMode.cmCBC;
        FKeyBits = 128;
        FBlockSize = 16;
        FHashAlgorithm = 28929;
        FHashSize = 20;
        FSaltSize = 16;
        byte[][] arrayRef = { FSaltValue };
        SBUtils.setLength(arrayRef, 0);
        FSaltValue = arrayRef[0];
        arrayRef[0] = FEncryptedHmacKey;
        SBUtils.setLength(arrayRef, 0);
        FEncryptedHmacKey = arrayRef[0];
        arrayRef[0] = FEncryptedHmacValue;
        SBUtils.setLength(arrayRef, 0);
        FEncryptedHmacValue = arrayRef[0];
        arrayRef[0] = FEncryptionKey;
        SBUtils.setLength(arrayRef, 0);
        FEncryptionKey = arrayRef[0];
    }

    /**
     * reset frees every key encryptor first, so freeing the list afterwards does not leak them.
     * The arrays holding key and salt are then released.
     */
    @Override
    public void Destroy()
    {
        reset();
        Object[] encryptorsRef = { FKeyEncryptors };
        SBUtils.freeAndNil(encryptorsRef);
        FKeyEncryptors = (ArrayList) encryptorsRef[0];
        byte[][] releaseRef = { FSaltValue };
        SBUtils.releaseArray(releaseRef);
        FSaltValue = releaseRef[0];
        releaseRef[0] = FEncryptedHmacKey;
        SBUtils.releaseArray(releaseRef);
        FEncryptedHmacKey = releaseRef[0];
        releaseRef[0] = FEncryptedHmacValue;
        SBUtils.releaseArray(releaseRef);
        FEncryptedHmacValue = releaseRef[0];
        releaseRef[0] = FEncryptionKey;
        SBUtils.releaseArray(releaseRef);
        FEncryptionKey = releaseRef[0];
        super.Destroy();
    }

    /**
     * Fixed display name of this handler.
     */
    public static String getName__fpcvirtualclassmethod__(Class c)
    {
        String result = "";
        result = "Open XML Agile Encryption";
        return result;
    }

    /**
     * Frees and nulls each key encryptor, empties the list, and restores the constructor defaults.
     * The salt and key are emptied, so the setters and key-encryptor changes are allowed again
     * afterwards.
     */
    @Override
    public void reset()
    {
        // Each slot is nulled after Free so the list holds no freed object before the clear.
        for (int i = 0, stop_ = FKeyEncryptors.getCount() - 1; i <= stop_; i++)
        {
            ((TElOfficeOpenXMLKeyEncryptor)(FKeyEncryptors.getItem(i))).Free();
            FKeyEncryptors.setItem(i, (Object)null);
        }
        ((java.util.ArrayList) FKeyEncryptors).clear();
        FCipherAlgorithm = 28677;
        FCipherChaining = TSBSymmetricCryptoMode.cmCBC;
        FKeyBits = 128;
        FBlockSize = 16;
        FHashAlgorithm = 28929;
        FHashSize = 20;
        FSaltSize = 16;
        byte[][] arrayRef = { FSaltValue };
        SBUtils.setLength(arrayRef, 0);
        FSaltValue = arrayRef[0];
        arrayRef[0] = FEncryptedHmacKey;
        SBUtils.setLength(arrayRef, 0);
        FEncryptedHmacKey = arrayRef[0];
        arrayRef[0] = FEncryptedHmacValue;
        SBUtils.setLength(arrayRef, 0);
        FEncryptedHmacValue = arrayRef[0];
        arrayRef[0] = FEncryptionKey;
        SBUtils.setLength(arrayRef, 0);
        FEncryptionKey = arrayRef[0];
    }

    /**
     * Wraps a password of 1 to 255 characters in a new password key encryptor owned by this
     * handler and returns its list index. An empty or null password throws "too short".
     */
    public final int addPasswordKeyEncryptor(String Password)
    {
        int result = 0;
        TElOfficeOpenXMLPasswordKeyEncryptor KeyEncryptor = null;
        if (((FSaltValue == null)  ? (0) : (FSaltValue.length)) != 0)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_KEY_ENCRYPTORS, "Cannot modify key encryptors (document already encrypted)");
        if (((Password == null) ? 0 : (Password.length())) > 0)
        {
            if (((Password == null) ? 0 : (Password.length())) <= 255)
            {
                KeyEncryptor = new TElOfficeOpenXMLPasswordKeyEncryptor(this);
                KeyEncryptor.setPassword(Password);
                result = FKeyEncryptors.add(KeyEncryptor);
            }
            else
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_LONG, "Password is too long");
        }
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_SHORT, "Password is too short");
        return result;
    }

    /**
     * Takes ownership of the given encryptor and points it back at this handler; reset or
     * deleteKeyEncryptor will free it later.
     */
    public final int addKeyEncryptor(TElOfficeOpenXMLKeyEncryptor KeyEncryptor)
    {
        int result = 0;
        if (((FSaltValue == null)  ? (0) : (FSaltValue.length)) != 0)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_KEY_ENCRYPTORS, "Cannot modify key encryptors (document already encrypted)");
        KeyEncryptor.FHandler = this;
        result = FKeyEncryptors.add(KeyEncryptor);
        return result;
    }

    /**
     * Like addKeyEncryptor but places the encryptor at Index, shifting later ones.
     */
    public final void insertKeyEncryptor(int Index, TElOfficeOpenXMLKeyEncryptor KeyEncryptor)
    {
        if (((FSaltValue == null)  ? (0) : (FSaltValue.length)) != 0)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_KEY_ENCRYPTORS, "Cannot modify key encryptors (document already encrypted)");
        KeyEncryptor.FHandler = this;
        FKeyEncryptors.insert(Index, KeyEncryptor);
    }

    /**
     * Frees the encryptor before removing it from the list, so the caller must not use it
     * afterwards.
     */
    public final void deleteKeyEncryptor(int Index)
    {
        if (((FSaltValue == null)  ? (0) : (FSaltValue.length)) != 0)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_KEY_ENCRYPTORS, "Cannot modify key encryptors (document already encrypted)");
        ((TElOfficeOpenXMLKeyEncryptor)(FKeyEncryptors.getItem(Index))).Free();
        FKeyEncryptors.removeAt(Index);
    }

    /**
     * Getters return the current settings, which loadFromStream may have replaced with values from
     * a descriptor.
     */
    public int getCipherAlgorithm() 
    {
        int result = 0;
        result = FCipherAlgorithm;
        return result;
    }

    public TSBSymmetricCryptoMode getCipherChaining() 
    {
        TSBSymmetricCryptoMode result = TSBSymmetricCryptoMode.cmDefault;
        result = FCipherChaining;
        return result;
    }

    public int getHashAlgorithm() 
    {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }

    public int getSaltSize() 
    {
        int result = 0;
        result = FSaltSize;
        return result;
    }

    /**
     * Delegates unchanged to the base handler.
     */
    protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        result = TElOfficeOpenXMLCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
        return result;
    }

    /**
     * Forwards to the base class's dispatcher with the given class.
     */
    protected static  boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        result = TElOfficeOpenXMLCustomEncryptionHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
        return result;
    }

    /**
     * Class-method body that create reaches through reflection; builds a handler with default
     * settings.
     */
    public static TElOfficeOpenXMLAgileEncryptionHandler create__fpcvirtualclassmethod__(Class c)
    {
        TElOfficeOpenXMLAgileEncryptionHandler result = null;
        result = new TElOfficeOpenXMLAgileEncryptionHandler();
        return result;
    }

    /**
     * The result is cast to this handler type, so c must name this class or a subclass whose class
     * method returns one.
     */
    public static  TElOfficeOpenXMLAgileEncryptionHandler create(Class c)
    {
        // dispatch to the class method of the given (possibly derived) class
        CreateMethodProcVar method = new CreateMethodProcVar();
        TElOfficeOpenXMLAgileEncryptionHandler result = null;
        Class[] argTypes = new Class[] { Class.class };
        new CreateMethodProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(method);
        result = method.invoke();
        return result;
    }

    /**
     * Forwards to the base class's name lookup for the given class.
     */
    public static  String getName(Class c)
    {
        String result = "";
        result = TElOfficeOpenXMLCustomEncryptionHandler.getName(c);
        return result;
    }

    protected static  boolean isSignatureTypeSupported(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        result = TElOfficeOpenXMLCustomEncryptionHandler.isSignatureTypeSupported(c, SigType, DocumentFormat);
        return result;
    }

    /**
     * Typed wrapper over the procedure-variable base type used by create; its invoke calls the
     * bound no-argument function and casts the result.
     */
    private static final class CreateMethodProcVar extends FpcBaseProcVarType
    {
        public CreateMethodProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateMethodProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateMethodProcVar()
        {
        }

        /**
         * Calls the bound function with no arguments and casts the returned object to this handler
         * type.
         */
        public final TElOfficeOpenXMLAgileEncryptionHandler invoke()
        {
            TElOfficeOpenXMLAgileEncryptionHandler result = null;
            result = (TElOfficeOpenXMLAgileEncryptionHandler) invokeObjectFunc(new Object[0]);
            return result;
        }
    }

}
