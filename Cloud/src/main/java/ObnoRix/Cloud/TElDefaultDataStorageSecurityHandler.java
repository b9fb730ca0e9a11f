/*
 * Encrypts and decrypts data storage objects and keeps the security metadata that goes with each
 * one. Object content is encrypted in CTR mode under a per-object key, IV and MAC key. The key and
 * MAC key are wrapped by key protection handlers built from encryption certificates, generic keys
 * or a plain handler. All of this is serialized as ASN.1 security metadata. Data can be
 * authenticated by a whole-data digest or by per-block digests, which are kept in the metadata,
 * appended after the data, or embedded after each block. A trailer can carry hashes of the data
 * and of the metadata, and can be signed. Writes call prepareEncryption, prepareWriteStream,
 * prepareKeyEncryption and save, in that order. Reads call prepareDecryption and
 * prepareReadStream, then check digests after the storage's raw read finishes. Both paths share
 * FDataSize, FAuthDigests, FSerializedMetadata and FCurrDecStream.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElMessageSigner;
import ObnoRix.Base.TElMessageVerifier;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyAndBlockLengths;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

//--------------------------------------------------------------------------
// TElDefaultDataStorageSecurityHandler class implementation
//--------------------------------------------------------------------------

public class TElDefaultDataStorageSecurityHandler extends TElCustomDataStorageSecurityHandler {
    /**
     * Key protection handlers owned by this instance, each holding a wrapped copy of the data key.
     * processKeyInfo fills the list on load and prepareKeyEncryption rebuilds it on write.
     * clearKeyProtectionHandlers and reset free every entry before clearing the list. internalSave
     * writes one key info record per entry, in list order.
     */
    protected ArrayList FKeyProtectionHandlers;

    /**
     * Plain length of the object's content. It is written as the first field of the data info.
     * readBlock clamps reads to it, and appended digests start at this byte offset in the stored
     * stream.
     */
    protected long FDataSize;
    /**
     * Data properties carried in the data info. They are loaded by processDataInfo, saved by
     * saveDataInfo and cleared by reset.
     */
    protected TElRelativeDistinguishedName FDataProps;

    /**
     * Externally supplied certificate storages. Encryption certificates yield an enveloped-data
     * key handler. When signing certificates are set, the trailer is signed, and
     * internalSaveTrailer requires at least one of them to have a private key.
     */
    protected TElCustomCertStorage FEncryptionCertificates, FSigningCertificates;

    /**
     * The IV wrapped as an ASN.1 OCTET STRING. It is saved as the parameters of the data
     * encryption algorithm identifier, and prepareDecryption unwraps it back into the IV.
     */
    protected byte[] FDataEncryptionAlgorithmParams;
    /**
     * The constructor's default is 28677. The value 28682 is handled specially throughout: no key
     * material is needed, the key and IV are empty, and user data is stored as-is.
     */
    protected int FDataEncryptionAlgorithmInt;
    /**
     * The value 32767 is taken as unset. prepareKeyEncryption refuses to wrap the key while it
     * holds that value. prepareDecryption overwrites it with the algorithm read from whichever
     * handler it tries.
     */
    protected int FKeyEncryptionAlgorithm;
    /**
     * Generic keys used as key-encryption keys. Each one gets its own encrypted-data handler on
     * write, and all of them are copied into each such handler before decryption.
     */
    protected TElByteArrayList FGenericEncryptionKeys;

    /**
     * Ordinal 0 means no authentication, 1 a single digest of the whole data, and 2 per-block
     * digests. This is the order processAuthInfo assigns: aitNone, aitBasic, aitExtended.
     */
    protected TSBDSDataAuthInfoType FAuthInfoType;
    protected byte[] FAuthDigestAlgOID;
    protected byte[] FAuthDigestAlgParams;
    protected int FAuthDigestAlgInt;
    /**
     * The whole-data digest for auth type 1. It is filled from the encrypting stream's hash event
     * or read back from metadata or trailer, and compared against the decrypting stream's hash on
     * read.
     */
    protected byte[] FAuthDigestValue;
    /**
     * Plain bytes covered by each block digest. Extended authentication rejects a zero value and
     * requires offsets to be multiples of it.
     */
    protected long FAuthBlockSize;
    /**
     * Bytes each block digest occupies in the stored layouts. It drives the offset math for
     * appended and embedded digests.
     */
    protected int FAuthHashSize;
    /**
     * Ordinal 0 keeps digests in metadata (FAuthDigests), 1 appends them after the data, and 2
     * embeds one after every data block.
     */
    protected TSBDSDigestLocation FAuthDigestLocation;
    /**
     * TElDSDataBlockHash entries in block order, with offsets 0, B, 2B and so on for block size B.
     * readBlock and readObject compare them by index against the digests a read stream computes.
     */
    protected ArrayList FAuthDigests;

    /**
     * Length of the random MAC key that generateKeyAndIV creates; the default is 16.
     */
    protected int FAuthKeyLen;

    /**
     * Key material set by setDataEncryptionKey, or kept by generateKeyAndIV when
     * FCacheEncryptionKey is true. The next generateKeyAndIV call returns it instead of generating
     * new values.
     */
    protected byte[] FCachedEncryptionKey, FCachedIV, FCachedMACKey;
    protected boolean FCacheEncryptionKey;

    /**
     * Metadata format version; only 1 and 2 load. Version 2 adds the encoding handler and user
     * data fields, and prepareWriteStream raises it to 2 when either is in use.
     */
    protected int FVersion;

    protected TElCustomDataStorageEncodingHandler FEncodingHandler;
    /**
     * Set only when processDataInfo created the handler, so releaseEncodingHandler frees just
     * handlers this instance made. A handler passed to setEncodingHandler is only dropped.
     */
    protected boolean FReleaseEncodingHandler;

    /**
     * Stored form of the protected user data, written to metadata under tag 0x81.
     */
    protected byte[] FEncryptedProtectedUserData;
    /**
     * Plain form of the protected user data. Reading fills it lazily from the stored form once the
     * key can be recovered.
     */
    protected byte[] FDecryptedProtectedUserData;
    protected byte[] FUnprotectedUserData;
    /**
     * Exact bytes of the metadata last loaded or saved. calculateMetadataHash hashes this copy for
     * the trailer's metadata hash record.
     */
    protected byte[] FSerializedMetadata;

    /**
     * Hash algorithm used when signing the trailer. The constructor sets 28932 and reset sets
     * 28929.
     */
    protected int FSignatureHashAlgorithm;
    protected int FExtraTrailerSpace;
    protected TSBDataStorageSecHandlerSignatureFoundEvent FOnSignatureFound;
    protected TSBDataStorageSecHandlerSigningPreparedEvent FOnSigningPrepared;

    /**
     * Outcome of the last trailer verification. The result is -1 until verifyAndExtractContent
     * runs; 0 means the signature verified.
     */
    protected boolean FSignatureFound;
    protected TElMessageVerifier FSignatureVerifier;
    protected int FSignatureVerificationResult;

    protected boolean FObjectIntegrityRecordAvailable, FMetadataIntegrityRecordAvailable;

    /**
     * Decrypting stream of the read now in progress. getProcessingStream hands it to the storage,
     * and releaseProcessingStream leaves it alone because its read method frees it.
     */
    protected TElStream FCurrDecStream;

    /**
     * Frees the handler only when this instance owns it, and otherwise just drops the reference.
     * Either way the field and the ownership flag end up cleared, so a new handler can be
     * assigned.
     */
    protected final void releaseEncodingHandler() {
        if (FEncodingHandler != null && FReleaseEncodingHandler) {
            Object[] HandlerRef = new Object[]{FEncodingHandler};
            SBUtils.freeAndNil(HandlerRef);
            FEncodingHandler = (TElCustomDataStorageEncodingHandler) HandlerRef[0];
        } else
            FEncodingHandler = null;

        FReleaseEncodingHandler = false;
    }

    /**
     * Gives the storage a fresh handler of this type with constructor defaults.
     */
    @Override
    protected TElCustomDataStorageSecurityHandler createInstance() {
        return new TElDefaultDataStorageSecurityHandler();
    }

    @Override
    protected void writeBlock(TElCustomDataStorage Storage, TElStream Stream, long Count, long Offset, long[] Written, TElCustomDataStorageObject Obj, TObject Data) {
        // The chunk is encrypted under the object's key at its offset, as readBlock decrypts it.
        // A new object gets a fresh key, which its metadata keeps. An encoded object is refused at
        // any offset, since a block written at 0 would replace the head of the encoded stream.
        if (FEncodingHandler != null) {
            throw new EElDataStorageEncodingHandlerError("Random access to encoded objects is not supported");
        }
        // When no handler can release a key, the object is treated as new and gets fresh key
        // material. Otherwise the existing key and IV are recovered, so the CTR keystream of this
        // block lines up with the rest of the object.
        boolean NewKey = !canDecrypt();
        byte[][] KeyRef = new byte[][]{SBUtils.emptyArray()};
        byte[][] IVRef = new byte[][]{SBUtils.emptyArray()};
        byte[][] MACKeyRef = new byte[][]{SBUtils.emptyArray()};
        if (NewKey) {
            prepareEncryption(KeyRef, IVRef, MACKeyRef);
        } else {
            prepareDecryption(KeyRef, IVRef, MACKeyRef);
        }
        // The stream encrypts Count bytes of Stream as if they sat at Offset, so the CTR counter
        // matches the block's position in the object.
        TElStream EncStream = prepareWriteStream(KeyRef[0], IVRef[0], MACKeyRef[0], Stream, Offset, Count);
        byte[] MDBlob = SBUtils.emptyArray();
        try {
            if (NewKey) {
                prepareKeyEncryption(KeyRef[0], IVRef[0], MACKeyRef[0]);
            }
            // The metadata is rewritten when the key is new or the block makes the object longer.
            if (NewKey || Offset + EncStream.getLength() > FDataSize) {
                // Example: FDataSize 1000, Offset 4096 and 100 encrypted bytes give a new size of
                // 4196. A block inside existing data leaves the size unchanged and saves no
                // metadata.
                FDataSize = SBUtils.max(FDataSize, Offset + EncStream.getLength());
                MDBlob = save();
            }
            // The metadata blob is passed with a flag that is true only when it is non-empty. An
            // unchanged size with an old key therefore rewrites only the data.
            Storage.dsSafeRawWriteBlock(EncStream, Count, Offset, MDBlob, (MDBlob != null ? MDBlob.length : 0) > 0, Written, Obj, Data, new TSBDataStorageProgressFunc(Storage, "dsDefaultProgressFunc", new Class[]{TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class}));
        } finally {
            // The stream is freed and every key buffer released even when the raw write throws.
            SBUtils.freeAndNil(new Object[]{EncStream});
            SBUtils.releaseArray(new byte[][]{MDBlob});
            SBUtils.releaseArray(KeyRef);
            SBUtils.releaseArray(IVRef);
            SBUtils.releaseArray(MACKeyRef);
        }
    }

    @Override
    protected void writeObject(TElCustomDataStorage Storage, TElStream Stream, long Count, TElCustomDataStorageObject Obj, TObject Data) {
        // Count 0 means the rest of the stream; otherwise the count is capped by what remains.
        // Example: length 5000, position 1000 and Count 10000 give 4000.
        if (Count != 0) {
            FDataSize = SBUtils.min(Count, Stream.getLength() - Stream.getPosition());
        } else {
            FDataSize = Stream.getLength() - Stream.getPosition();
        }

        // Must run before encryption starts, since it can change the auth type that
        // prepareWriteStream reads.
        prepareSigning();

        byte[] MDBlob = new byte[0];
        byte[] Key = new byte[0];
        byte[] IV = new byte[0];
        byte[] MACKey = new byte[0];
        byte[][] KeyRef = new byte[][]{Key};
        byte[][] IVRef = new byte[][]{IV};
        byte[][] MACKeyRef = new byte[][]{MACKey};
        // Every whole-object write asks for new key material. The cache is used only when
        // setDataEncryptionKey or FCacheEncryptionKey supplied it.
        prepareEncryption(KeyRef, IVRef, MACKeyRef);
        Key = KeyRef[0];
        IV = IVRef[0];
        MACKey = MACKeyRef[0];
        // Has to come before save, because saveDataInfo writes the encrypted user data into the
        // metadata.
        encryptProtectedUserData(Key, IV);
        TElStream EncStream = prepareWriteStream(Key, IV, MACKey, Stream, 0, Count);
        try {
            // Builds the key protection handlers that internalSave serializes. This must precede
            // the first save.
            prepareKeyEncryption(Key, IV, MACKey);

            // This first metadata blob is written with the data, before any digest exists.
            MDBlob = save();

            // The storage pulls the whole source through EncStream here. Digests and the type-1
            // hash are known only after this call returns.
            Storage.dsSafeRawWriteObject(EncStream, 0, MDBlob, Obj, this, Data, new TSBDataStorageProgressFunc(Storage, "dsDefaultProgressFunc", new Class[]{TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class}));

            // In embedded metadata mode the storage already wrote the metadata with the data. Only
            // otherwise is it sent again with the digests filled in.
            if (!Storage.getEmbeddedMetadataMode()) {
                // auth info type 1: digest of the whole data
                if (FAuthInfoType.fpcOrdinal() == 1) {
                    if (EncStream instanceof TElChunkedEncryptingStream) {
                        // The encrypting stream's hash result is the whole-data digest, available
                        // now that the stream has been read to the end.
                        FAuthDigestValue = ((TElChunkedEncryptingStream) EncStream).getHashResult();
                    }

                    // Re-serializing puts the digest into the auth info, and dsSetSecMetadata
                    // replaces the blob stored at the first write.
                    MDBlob = save();
                    Storage.dsSetSecMetadata(MDBlob, Obj, Data);
                // auth info type 2: per-block digests, kept in the metadata when the location is 0
                } else if (FAuthInfoType.fpcOrdinal() == 2) {
                    if (FAuthDigestLocation.fpcOrdinal() == 0) {
                        if (EncStream instanceof TElChunkedEncryptingStream && ((TElChunkedEncryptingStream) EncStream).getSourceStream() instanceof TElAuthenticatedDataWriteStream) {
                            TElAuthenticatedDataWriteStream AuthStream = (TElAuthenticatedDataWriteStream) ((TElChunkedEncryptingStream) EncStream).getSourceStream();

                            long CurrOffset = 0;
                            for (int I = 0, stop_1 = AuthStream.getCachedDigests().getCount() - 1; I <= stop_1; I++) {
                                FAuthDigests.add(new TElDSDataBlockHash(CurrOffset, AuthStream.getCachedDigests().getItem(I)));
                                CurrOffset += FAuthBlockSize;
                            }

                            MDBlob = save();
                            Storage.dsSetSecMetadata(MDBlob, Obj, Data);
                        }
                    }
                }
            }
        } finally {
            // Frees the stream chain and wipes the key, IV, MAC key and metadata buffers even when
            // writing fails.
            SBUtils.freeAndNil(new Object[]{EncStream});
            SBUtils.releaseArray(new byte[][]{MDBlob});
            SBUtils.releaseArray(new byte[][]{Key});
            SBUtils.releaseArray(new byte[][]{IV});
            SBUtils.releaseArray(new byte[][]{MACKey});
        }
    }

    @Override
    protected void readBlock(TElCustomDataStorage Storage, long Offset, long Size, TElStream Dest, long[] Read, TElCustomDataStorageObject Obj, TObject Data) {
        // Random access is allowed without an encoder, or with one that declares random-access
        // decoding.
        if ((FEncodingHandler == null) || (FEncodingHandler.isFeatureSupported(TSBEncodingHandlerFeature.ehfRandomAccessDecoding))) {
            // Clamps the request to the object's end. Example: FDataSize 1000, Offset 900 and Size
            // 500 become Size 100.
            if (FDataSize - Offset < Size) {
                Size = FDataSize - Offset;
            }

            byte[] Key = new byte[0];
            byte[] IV = new byte[0];
            byte[] MACKey = new byte[0];
            byte[][] KeyRef = new byte[][]{Key};
            byte[][] IVRef = new byte[][]{IV};
            byte[][] MACKeyRef = new byte[][]{MACKey};
            prepareDecryption(KeyRef, IVRef, MACKeyRef);
            Key = KeyRef[0];
            IV = IVRef[0];
            MACKey = MACKeyRef[0];
            // For extended authentication, prepareReadStream checks alignment and, for embedded
            // digests, widens its own range in the same way as below.
            TElStream DecStream = prepareReadStream(Key, IV, MACKey, Dest, Offset, Size);

            try {
                // While this is set, getProcessingStream returns DecStream, so the storage
                // decrypts through the stream this method checks.
                FCurrDecStream = DecStream;

                // block digests with location 2 are stored inline, after each data block
                if (FAuthInfoType.fpcOrdinal() == 2 && FAuthDigestLocation.fpcOrdinal() == 2) {
                    // The raw range grows by one digest per block. Example: block 1024, hash 16,
                    // Offset 2048 and Size 2048 give two blocks, raw Size 2080 and raw Offset
                    // 2080.
                    long NumBlocks = (Size - 1) / FAuthBlockSize + 1;
                    Size = (FAuthHashSize + FAuthBlockSize) * NumBlocks;
                    Offset = (Offset / FAuthBlockSize) * (FAuthHashSize + FAuthBlockSize);
                }

                long[] Read_0 = new long[1];
                // Read is an in/out slot, so its value is passed through a fresh holder and copied
                // back after the call.
                Read_0[0] = Read[0];
                Storage.dsSafeRawReadBlock(Offset, Size, DecStream, Read_0, Obj, this, Data, new TSBDataStorageProgressFunc(Storage, "dsDefaultProgressFunc", new Class[]{TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class}));
                Read[0] = Read_0[0];

                byte[] DigestBuf = new byte[0];
                TElAuthenticatedDataReadStream AuthStream = null;
                if ((FAuthInfoType.fpcOrdinal() == 2) && (FAuthDigestLocation.fpcOrdinal() == 2) && (Read[0] != 0)) {
                    // A short raw read means the object ended early, so the streams are flushed to
                    // process the last, partial block.
                    if (Read[0] < Size) {
                        if ((DecStream instanceof TElChunkedDecryptingStream)) {
                            ((TElChunkedDecryptingStream) DecStream).finalizeOutput();

                            if ((((TElChunkedDecryptingStream) DecStream).getDestStream() instanceof TElAuthenticatedDataReadStream)) {
                                AuthStream = (TElAuthenticatedDataReadStream) (((TElChunkedDecryptingStream) DecStream).getDestStream());
                                AuthStream.finalizeOutput();
                            }
                        }
                    }

                    // Strips the digest bytes from the reported count. Example: 1500 raw bytes are
                    // one 1040-byte chunk plus 460 more, which makes two blocks, 32 digest bytes
                    // and 1468 data bytes.
                    long NumBlocks = (Read[0] - 1) / (FAuthBlockSize + FAuthHashSize) + 1;
                    long DigestsSize = NumBlocks * FAuthHashSize;
                    Read[0] -= DigestsSize;
                // location 1: digests are stored encrypted after the data
                } else if (FAuthInfoType.fpcOrdinal() == 2 && FAuthDigestLocation.fpcOrdinal() == 1 && (Read[0] != 0)) {
                    if ((DecStream instanceof TElChunkedDecryptingStream)) {
                        ((TElChunkedDecryptingStream) DecStream).finalizeOutput();

                        if ((((TElChunkedDecryptingStream) DecStream).getDestStream() instanceof TElAuthenticatedDataReadStream)) {
                            AuthStream = (TElAuthenticatedDataReadStream) (((TElChunkedDecryptingStream) DecStream).getDestStream());
                            AuthStream.finalizeOutput();
                        }
                    }

                    // Appended digests follow the data, one per block. Example: FDataSize 10000,
                    // hash 16, Offset 2048 and Size 2048 read 32 bytes starting at 10032.
                    long DigOffset = FDataSize + (Offset / FAuthBlockSize) * FAuthHashSize;
                    long DigSize = ((Size - 1) / FAuthBlockSize + 1) * FAuthHashSize;
                    long DigRead = 0;
                    TElMemoryStream DigStream = new TElMemoryStream();
                    try {
                        // The digest area is decrypted with the same key and IV in CTR mode at its
                        // own offset. It is therefore read as a continuation of the data's
                        // keystream.
                        TElStream DigDecStream = new TElChunkedDecryptingStream(DigStream, FDataEncryptionAlgorithmInt, TSBSymmetricCryptoMode.cmCTR, Key, IV, DigOffset, DigSize, null, false);
                        try {
                            long[] DigRead_0 = new long[1];
                            DigRead_0[0] = DigRead;
                            Storage.dsSafeRawReadBlock(DigOffset, DigSize, DigDecStream, DigRead_0, Obj, this, Data, new TSBDataStorageProgressFunc());
                            DigRead = DigRead_0[0];
                        } finally {
                            SBUtils.freeAndNil(new Object[]{DigDecStream});
                        }

                        if ((((TElChunkedDecryptingStream) DecStream).getDestStream() instanceof TElAuthenticatedDataReadStream)) {
                            AuthStream = (TElAuthenticatedDataReadStream) (((TElChunkedDecryptingStream) DecStream).getDestStream());

                            // The stored digest count has to match the digests computed for the
                            // blocks just read, or authentication fails.
                            if (AuthStream.getCachedDigests().getCount() * FAuthHashSize != DigStream.getLength()) {
                                throw new EElDataStorageSecurityHandlerError("Data authentication failed");
                            }

                            DigStream.setPosition(0);
                            // A buffer of one digest. Each stored digest must read back in full
                            // and equal the computed one at the same index.
                            DigestBuf = (byte[]) system.fpc_setlength_dynarr_generic(DigestBuf, new byte[FAuthHashSize], false, true);
                            for (int I = 0, stop_1 = AuthStream.getCachedDigests().getCount() - 1; I <= stop_1; I++) {
                                if (DigStream.read(DigestBuf, 0, DigestBuf != null ? DigestBuf.length : 0) != FAuthHashSize) {
                                    throw new EElDataStorageSecurityHandlerError("Data authentication failed");
                                }

                                if (!SBUtils.compareContent(DigestBuf, AuthStream.getCachedDigests().getItem(I))) {
                                    throw new EElDataStorageSecurityHandlerError("Data authentication failed");
                                }
                            }
                        }
                    } finally {
                        SBUtils.freeAndNil(new Object[]{DigStream});
                    }
                // location 0: digests are kept in the metadata
                } else if ((FAuthInfoType.fpcOrdinal() == 2) && (FAuthDigestLocation.fpcOrdinal() == 0) && (Read[0] != 0)) {
                    if ((DecStream instanceof TElChunkedDecryptingStream)) {
                        ((TElChunkedDecryptingStream) DecStream).finalizeOutput();

                        if ((((TElChunkedDecryptingStream) DecStream).getDestStream() instanceof TElAuthenticatedDataReadStream)) {
                            AuthStream = (TElAuthenticatedDataReadStream) (((TElChunkedDecryptingStream) DecStream).getDestStream());
                            AuthStream.finalizeOutput();
                        }
                    }

                    if (((TElChunkedDecryptingStream) DecStream).getDestStream() instanceof TElAuthenticatedDataReadStream) {
                        AuthStream = (TElAuthenticatedDataReadStream) (((TElChunkedDecryptingStream) DecStream).getDestStream());

                        // Index of the first block and number of blocks covered. Example: Offset
                        // 2048, Size 1500 and block 1024 give index 2 and count 2.
                        long DigOffset = Offset / FAuthBlockSize;
                        long DigSize = (Size - 1) / FAuthBlockSize + 1;

                        // The computed digest count must equal the block count, and the range must
                        // lie within the digests loaded from metadata.
                        if ((AuthStream.getCachedDigests().getCount() != DigSize) ||
                           	(DigOffset + DigSize > FAuthDigests.getCount())) {
                            throw new EElDataStorageSecurityHandlerError("Data authentication failed");
                        }

                        for (int I = 0, stop_2 = (int) (DigSize - 1); I <= stop_2; I++) {
                            if (!SBUtils.compareContent(((TElDSDataBlockHash) FAuthDigests.getItem((int) (DigOffset + I))).getHash(), AuthStream.getCachedDigests().getItem(I))) {
                                throw new EElDataStorageSecurityHandlerError("Data authentication failed");
                            }
                        }
                    }
                }

            } finally {
                // Cleared before the stream is freed, so no later getProcessingStream call can
                // return a freed stream.
                FCurrDecStream = null;
                SBUtils.freeAndNil(new Object[]{DecStream});
                SBUtils.releaseArray(new byte[][]{Key});
                SBUtils.releaseArray(new byte[][]{IV});
                SBUtils.releaseArray(new byte[][]{MACKey});
            }
        } else {
            // An encoder without random-access decoding can only serve whole-object reads.
            throw new EElDataStorageSecurityHandlerError("Random access to encoded objects is not supported");
        }
    }

/**
 * Default data storage security handler. Reads and writes the stored security metadata
 * and runs the read, copy and processing-stream operations.
 */

  protected void readObject(TElCustomDataStorage Storage, TElStream Dest, TElCustomDataStorageObject Obj, TObject Data) {
    byte[] key = new byte[0];
    byte[] IV = new byte[0];
    byte[] MACKey = new byte[0];
    byte[] hashResult = new byte[0];
    TElStream decStream = null;
    TElAuthenticatedDataReadStream authStream = null;
    int i = 0;
    int last = 0;
    hashResult = SBUtils.emptyArray();
    byte[][] keyRef = new byte[1][];
    system.fpc_initialize_array_dynarr(keyRef, 0);
    keyRef[0] = key;
    byte[][] ivRef = new byte[1][];
    system.fpc_initialize_array_dynarr(ivRef, 0);
    ivRef[0] = IV;
    byte[][] macKeyRef = new byte[1][];
    system.fpc_initialize_array_dynarr(macKeyRef, 0);
    macKeyRef[0] = MACKey;
    // Recovers the data key, IV and MAC key from the first handler that can release them. It
    // throws when none can and the algorithm needs a key.
    prepareDecryption(keyRef, ivRef, macKeyRef);
    key = keyRef[0];
    IV = ivRef[0];
    MACKey = macKeyRef[0];
    // Offset 0 and Count 0 mean the whole object. With appended digests this makes the read stream
    // consume the digests after the data itself.
    decStream = prepareReadStream(key, IV, MACKey, Dest, 0, 0);
    try {
      FCurrDecStream = decStream;
      try {
        Class[] progressArgTypes = new Class[5];
        progressArgTypes[0] = TSBDataStorageOperation.class;
        progressArgTypes[1] = long.class;
        progressArgTypes[2] = long.class;
        progressArgTypes[3] = TObject.class;
        progressArgTypes[4] = TSBBoolean.class;
        // The storage feeds all stored bytes through decStream into Dest, consulting
        // getProcessingStream along the way.
        Storage.dsSafeRawReadObject
        (
          decStream,
          Obj,
          this,
          Data,
          new TSBDataStorageProgressFunc(Storage, "dsDefaultProgressFunc",progressArgTypes)
        )
        ;
      } finally {
        // Cleared as soon as the raw read returns, so getProcessingStream stops handing out this
        // stream even if the read failed.
        FCurrDecStream = null;
      }
      // Flushing after the raw read processes buffered tail bytes. Flushing the authenticating
      // stream then lets it check the final block.
      if (decStream instanceof TElChunkedDecryptingStream) {
        ((TElChunkedDecryptingStream)decStream).finalizeOutput();
        if (((TElChunkedDecryptingStream)decStream).getDestStream() instanceof TElAuthenticatedDataReadStream) {
          authStream = (TElAuthenticatedDataReadStream)
            ((TElChunkedDecryptingStream)decStream).getDestStream()
          ;
          authStream.finalizeOutput();
          // For digests kept in metadata, the counts must match exactly, so data that gained or
          // lost whole blocks also fails.
          if (FAuthInfoType.fpcOrdinal() == 2 && FAuthDigestLocation.fpcOrdinal() == 0) {
            if (FAuthDigests.getCount() != 
              authStream.getCachedDigests().getCount()
            ) {
              throw new EElDataStorageSecurityHandlerError("Data authentication failed");
            } else {
              for (i = 0, last = authStream.getCachedDigests().getCount() - 1; i <= last; i++) {
                if (!SBUtils.compareContent
                (
                  authStream.getCachedDigests().getItem(i),
                  ((TElDSDataBlockHash)FAuthDigests.getItem(i)).getHash()
                ))
                {
                  throw new EElDataStorageSecurityHandlerError("Data authentication failed");
                }
              }
            }
          }
        } else if (FAuthInfoType.fpcOrdinal() == 1) {
          // This branch belongs to the test on the destination stream, so the whole-data hash is
          // compared only when no authenticating stream is attached.
          hashResult = ((TElChunkedDecryptingStream)decStream).getHashResult();
          if (!SBUtils.compareContent(hashResult, FAuthDigestValue)) {
            throw new EElDataStorageSecurityHandlerError("Data authentication failed");
          }
        }
      }
    } finally {
      Object[] streamRef = new Object[1];
      streamRef[0] = decStream;
      SBUtils.freeAndNil(streamRef);
      decStream = (TElStream)streamRef[0];
      byte[][] keyRelease = new byte[1][];
      system.fpc_initialize_array_dynarr(keyRelease, 0);
      keyRelease[0] = key;
      SBUtils.releaseArray(keyRelease);
      key = keyRelease[0];
      byte[][] ivRelease = new byte[1][];
      system.fpc_initialize_array_dynarr(ivRelease, 0);
      ivRelease[0] = IV;
      SBUtils.releaseArray(ivRelease);
      IV = ivRelease[0];
      byte[][] macKeyRelease = new byte[1][];
      system.fpc_initialize_array_dynarr(macKeyRelease, 0);
      macKeyRelease[0] = MACKey;
      SBUtils.releaseArray(macKeyRelease);
      MACKey = macKeyRelease[0];
    }
  }

  protected TElCustomDataStorageObject copyObject(TElCustomDataStorage Storage, TElCustomDataStorageObject Obj, TObject Data) {
    TElCustomDataStorageObject result = null;
    byte[] key = new byte[0];
    byte[] IV = new byte[0];
    byte[] MACKey = new byte[0];
    byte[] MDBlob = new byte[0];
    // Applies the same auth-type rule as writeObject before the copy's metadata is built.
    prepareSigning();
    byte[][] keyRef = new byte[1][];
    system.fpc_initialize_array_dynarr(keyRef, 0);
    keyRef[0] = key;
    byte[][] ivRef = new byte[1][];
    system.fpc_initialize_array_dynarr(ivRef, 0);
    ivRef[0] = IV;
    byte[][] macKeyRef = new byte[1][];
    system.fpc_initialize_array_dynarr(macKeyRef, 0);
    macKeyRef[0] = MACKey;
    // The key comes from generateKeyAndIV, which returns the cached key when one was set through
    // setDataEncryptionKey or kept by FCacheEncryptionKey.
    prepareEncryption(keyRef, ivRef, macKeyRef);
    key = keyRef[0];
    IV = ivRef[0];
    MACKey = macKeyRef[0];
    try {
      // Rebuilds the key protection handlers so the saved metadata wraps the key returned above
      // for this handler's certificates and generic keys.
      prepareKeyEncryption(key,IV,MACKey);
      MDBlob = this.save();
      try {
        Class[] progressArgTypes = new Class[5];
        progressArgTypes[0] = TSBDataStorageOperation.class;
        progressArgTypes[1] = long.class;
        progressArgTypes[2] = long.class;
        progressArgTypes[3] = TObject.class;
        progressArgTypes[4] = TSBBoolean.class;
        // The storage copies the object's stored bytes and attaches MDBlob as the copy's metadata,
        // returning the new object.
        result = Storage.dsRawCopyObject
        (
          Obj,
          Data,
          MDBlob,
          false,
          new TSBDataStorageProgressFunc(Storage, "dsDefaultProgressFunc",progressArgTypes)
        );
      } finally {
        byte[][] blobRelease = new byte[1][];
        system.fpc_initialize_array_dynarr(blobRelease, 0);
        blobRelease[0] = MDBlob;
        SBUtils.releaseArray(blobRelease);
        MDBlob = blobRelease[0];
      }
    } finally {
      byte[][] keyRelease = new byte[1][];
      system.fpc_initialize_array_dynarr(keyRelease, 0);
      keyRelease[0] = key;
      SBUtils.releaseArray(keyRelease);
      key = keyRelease[0];
      byte[][] ivRelease = new byte[1][];
      system.fpc_initialize_array_dynarr(ivRelease, 0);
      ivRelease[0] = IV;
      SBUtils.releaseArray(ivRelease);
      IV = ivRelease[0];
      byte[][] macKeyRelease = new byte[1][];
      system.fpc_initialize_array_dynarr(macKeyRelease, 0);
      macKeyRelease[0] = MACKey;
      SBUtils.releaseArray(macKeyRelease);
      MACKey = macKeyRelease[0];
    }
    return result;
  }

  protected TElStream getProcessingStream(TElCustomDataStorage Storage, TElStream Dest, TElCustomDataStorageObject Obj, TObject Data) {
    TElStream result = null;
    byte[] key = new byte[0];
    byte[] IV = new byte[0];
    byte[] MACKey = new byte[0];
    // While readObject or readBlock is running, the storage gets their stream. Otherwise it gets a
    // new whole-object decrypting stream and must give it back through releaseProcessingStream.
    if (FCurrDecStream == null) {
      byte[][] keyRef = new byte[1][];
      system.fpc_initialize_array_dynarr(keyRef, 0);
      keyRef[0] = key;
      byte[][] ivRef = new byte[1][];
      system.fpc_initialize_array_dynarr(ivRef, 0);
      ivRef[0] = IV;
      byte[][] macKeyRef = new byte[1][];
      system.fpc_initialize_array_dynarr(macKeyRef, 0);
      macKeyRef[0] = MACKey;
      prepareDecryption(keyRef, ivRef, macKeyRef);
      key = keyRef[0];
      IV = ivRef[0];
      MACKey = macKeyRef[0];
      result = prepareReadStream(key, IV, MACKey, Dest, 0, 0);
    } else {
      result = FCurrDecStream;
    }
    return result;
  }

  protected void releaseProcessingStream(TElStream Stream) {
    // A stream equal to FCurrDecStream belongs to a read method that frees it. Only separately
    // created decrypting streams are finalized and freed here.
    if (FCurrDecStream != Stream && Stream instanceof TElChunkedDecryptingStream) {
      try {
        ((TElChunkedDecryptingStream)Stream).finalizeOutput();
        // Finalizing the authenticating stream checks digests appended to or embedded in the
        // data; digests kept in the metadata are not checked here.
        if (((TElChunkedDecryptingStream)Stream).getDestStream() instanceof TElAuthenticatedDataReadStream) {
          ((TElAuthenticatedDataReadStream)((TElChunkedDecryptingStream)Stream).getDestStream()).finalizeOutput();
        }
        // For auth type 1 the whole-data hash computed while decrypting must equal the stored
        // digest.
        if (FAuthInfoType.fpcOrdinal() == 1 && !SBUtils.compareContent(
          ((TElChunkedDecryptingStream)Stream).getHashResult(),FAuthDigestValue)) {
          throw new EElDataStorageSecurityHandlerError("Data authentication failed");
        }
      } finally {
        // The stream is freed even when the digest check throws.
        Object[] streamRef = new Object[1];
        streamRef[0] = Stream;
        SBUtils.freeAndNil(streamRef);
        Stream = (TElStream)streamRef[0];
      }
    }
  }

  protected void internalLoad(byte[] Data) {
    TElASN1ConstrainedTag tag = null;
    byte[] DEAIdentifier = new byte[0];
    byte[] DEAPars = new byte[0];
    TElASN1ConstrainedTag rootTag = null;
    TElASN1ConstrainedTag keyInfos = null;
    int res = 0;
    int i = 0;
    int last = 0;
    tag = new TElASN1ConstrainedTag();
    try {
      // Expects exactly one top-level SEQUENCE holding version, data info, data encryption
      // algorithm identifier, key info list and auth info, in that order.
      if (!tag.loadFromBuffer(Data, 0, (Data != null) ? Data.length : 0)) {
        throw new EElDataStorageError("Bad security info");
      }
      if (tag.getCount() != 1 || !tag.getField(0).checkType((byte)0x30, true)) {
        throw new EElDataStorageError("Bad security info");
      }
      rootTag = (TElASN1ConstrainedTag)tag.getField(0);
      // Fewer than five fields is an error; fields after the fifth are ignored.
      if (rootTag.getCount() < 5) {
        throw new EElDataStorageError("Bad security info");
      }
      if (!rootTag.getField(0).checkType((byte)0x02, false)) {
        throw new EElDataStorageError("Bad security info");
      }
      // The version is read before processDataInfo because that method's layout depends on it.
      FVersion = 
        SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)rootTag.getField(0))
      ;
      // only versions 1 and 2 are accepted
      if (FVersion < 1 || FVersion > 2) {
        throw new EElDataStorageError("Bad security info");
      }
      if (!rootTag.getField(1).checkType((byte)0x30, true)) {
        throw new EElDataStorageError("Bad security info");
      }
      // Sets FDataSize, the data properties, the encoding handler and user data, then tries to
      // decrypt the protected user data.
      processDataInfo((TElASN1ConstrainedTag)rootTag.getField(1));
      TElASN1CustomTag algIdTag = rootTag.getField(2);
      byte[][] identifierRef = new byte[1][];
      system.fpc_initialize_array_dynarr(identifierRef, 0);
      identifierRef[0] = DEAIdentifier;
      byte[][] parsRef = new byte[1][];
      system.fpc_initialize_array_dynarr(parsRef, 0);
      parsRef[0] = DEAPars;
      // A nonzero status means the identifier could not be parsed.
      res = 
        SBPKCS7Utils.processAlgorithmIdentifier(algIdTag,identifierRef,parsRef, false)
      ;
      DEAIdentifier = identifierRef[0];
      DEAPars = parsRef[0];
      if (res != 0) {
        throw new EElDataStorageError("Bad security info");
      }
      // The parameters hold the wrapped IV that prepareDecryption later unwraps.
      FDataEncryptionAlgorithmParams = DEAPars;
      byte[][] parsRelease = new byte[1][];
      system.fpc_initialize_array_dynarr(parsRelease, 0);
      parsRelease[0] = DEAPars;
      SBUtils.releaseArray(parsRelease);
      DEAPars = parsRelease[0];
      FDataEncryptionAlgorithmInt = SBConstants.getAlgorithmByOID(DEAIdentifier,false);
      byte[][] identifierRelease = new byte[1][];
      system.fpc_initialize_array_dynarr(identifierRelease, 0);
      identifierRelease[0] = DEAIdentifier;
      SBUtils.releaseArray(identifierRelease);
      DEAIdentifier = identifierRelease[0];
      if (!rootTag.getField(3).checkType((byte)0x30, true)) {
        throw new EElDataStorageError("Bad security info");
      }
      keyInfos = (TElASN1ConstrainedTag)rootTag.getField(3);
      // Each entry must be a SEQUENCE; processKeyInfo appends one handler per entry to
      // FKeyProtectionHandlers.
      for (i = 0, last = keyInfos.getCount() - 1; i <= last; i++) {
        if (!keyInfos.getField(i).checkType((byte)0x30, true)) {
          throw new EElDataStorageError("Bad security info");
        }
        processKeyInfo((TElASN1ConstrainedTag)keyInfos.getField(i));
      }
      if (!rootTag.getField(4).checkType((byte)0x30, true)) {
        throw new EElDataStorageError("Bad security info");
      }
      processAuthInfo((TElASN1ConstrainedTag)rootTag.getField(4));
      // The exact input bytes are kept, so a trailer's metadata hash is checked against what was
      // stored rather than a re-encoding.
      FSerializedMetadata = SBUtils.cloneArray(Data);
    } finally {
      Object[] tagRef = new Object[1];
      tagRef[0] = tag;
      SBUtils.freeAndNil(tagRef);
      tag = (TElASN1ConstrainedTag)tagRef[0];
    }
  }

  protected byte[] internalSave() {
    byte[] result = new byte[0];
    TElASN1ConstrainedTag tag = null;
    TElASN1ConstrainedTag constrTag = null;
    TElASN1ConstrainedTag innerSeqTag = null;
    TElASN1SimpleTag simpTag = null;
    int i = 0;
    int last = 0;
    int size = 0;
    tag = new TElASN1ConstrainedTag();
    try {
      // Fields go in the same order internalLoad reads them: version, data info, algorithm
      // identifier, key infos, auth info.
      tag.setTagId((byte)0x30);
      simpTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
      SBASN1Tree.asn1WriteInteger(simpTag,FVersion);
      constrTag = (TElASN1ConstrainedTag)tag.getField(tag.addField(true));
      saveDataInfo(constrTag);
      constrTag = (TElASN1ConstrainedTag)tag.getField(tag.addField(true));
      // Uses the current data algorithm's OID and the IV parameters that prepareKeyEncryption
      // stored.
      SBPKCS7Utils.saveAlgorithmIdentifier(constrTag, SBConstants.getOIDByAlgorithm(FDataEncryptionAlgorithmInt),FDataEncryptionAlgorithmParams,(byte)0x00,true);
      constrTag = (TElASN1ConstrainedTag)tag.getField(tag.addField(true));
      constrTag.setTagId((byte)0x30);
      // One key info SEQUENCE per handler, in list order.
      for (i = 0, last = FKeyProtectionHandlers.getCount() - 1; i <= last; i++) {
        innerSeqTag = (TElASN1ConstrainedTag)constrTag.getField(constrTag.addField(true));
        saveKeyInfo((TElDSCustomKeyProtectionHandler)FKeyProtectionHandlers.getItem(i), innerSeqTag);
      }
      constrTag = (TElASN1ConstrainedTag)tag.getField(tag.addField(true));
      saveAuthInfo(constrTag);
      size = 0;
      // first call only reports the needed size
      byte[][] bufRef = new byte[1][];
      system.fpc_initialize_array_dynarr(bufRef, 0);
      bufRef[0] = result;
      int[] sizeRef = new int[1];
      sizeRef[0] = size;
      tag.saveToBuffer(bufRef,0,sizeRef);
      result = bufRef[0];
      size = sizeRef[0];
      // The buffer is sized from the first pass, the second pass fills it, and the final resize
      // trims it to the bytes actually written.
      result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[size], false, true);
      byte[][] outRef = new byte[1][];
      system.fpc_initialize_array_dynarr(outRef, 0);
      outRef[0] = result;
      int[] outSizeRef = new int[1];
      outSizeRef[0] = size;
      tag.saveToBuffer(outRef,0,outSizeRef);
      result = outRef[0];
      size = outSizeRef[0];
      result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[size], false, true);
      // Kept so the trailer written next can hash exactly these bytes.
      FSerializedMetadata = SBUtils.cloneArray(result);
    } finally {
      Object[] tagRef = new Object[1];
      tagRef[0] = tag;
      SBUtils.freeAndNil(tagRef);
      tag = (TElASN1ConstrainedTag)tagRef[0];
    }
    return result;
  }


    @Override
    protected void internalLoadTrailer(byte[] Data) {
        TSBDataStorageInternalLoadTrailerVars NestedVars = new TSBDataStorageInternalLoadTrailerVars();
        byte[] Cnt = new byte[0];
        byte[] AlgID = new byte[0];
        byte[] HashValue = new byte[0];
        byte[] MetadataDigestValue = new byte[0];
        byte[] RealMetadataDigestValue = new byte[0];
        TElASN1ConstrainedTag Root = null;
        TElASN1ConstrainedTag Tag = null;
        TElASN1ConstrainedTag Rec = null;
        TElASN1ConstrainedTag OthTag = null;
        int I = 0;
        boolean Flag = false;
        int MetadataDigestAlg = 0;

        // All status fields are reset first, so after an early return they show that no valid
        // trailer was found.
        FSignatureFound = false;
        FSignatureVerificationResult = -1;
        FObjectIntegrityRecordAvailable = false;
        FMetadataIntegrityRecordAvailable = false;

        MetadataDigestAlg = 28932;
        // The whole-data digest is cleared here and is set again only by a matching data-hash
        // record in this trailer.
        FAuthDigestValue = new byte[0];
        MetadataDigestValue = new byte[0];

        Root = null;
        OthTag = null;

        // A malformed trailer is silently ignored
        try {
            Root = new TElASN1ConstrainedTag();
            // Any structural mismatch below returns quietly. A failed signature check in
            // verifyAndExtractContent, however, throws.
            Flag = Root.loadFromBuffer(Data, 0, Data != null ? Data.length : 0);

            if (!Flag) {
                return;
            }            

            if (!(Root.getCount() == 1)) {
                return;
            }            

            if (!Root.getField(0).checkType((byte) 48, true)) {
                return;
            }            

            Tag = (TElASN1ConstrainedTag)Root.getField(0);
            // The root is SEQUENCE { INTEGER 1, SEQUENCE { content type OID, content } }.
            if (!((Tag.getCount() == 2) && Tag.getField(0).checkType((byte) 2, false) && 
                SBUtils.compareContent(((TElASN1SimpleTag)Tag.getField(0)).getContent(), SBUtils.getByteArrayFromByte((byte) 1)) && Tag.getField(1).checkType((byte) 48, true))) {
                return;
            }            

            Tag = (TElASN1ConstrainedTag)Tag.getField(1);
            if (!((Tag.getCount() == 2) && Tag.getField(0).checkType((byte) 6, false) && Tag.getField(1).checkType((byte) 48, true))) {
                return;
            }            

            // With the plain data type the content is the record SEQUENCE itself. With signed
            // data, the content is verified first and the extracted bytes are parsed into the
            // record SEQUENCE.
            if (SBUtils.compareContent(((TElASN1SimpleTag)Tag.getField(0)).getContent(), TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA))) {
                Rec = (TElASN1ConstrainedTag)Tag.getField(1);
            } else {
                if (SBUtils.compareContent(((TElASN1SimpleTag)Tag.getField(0)).getContent(), TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_SIGNED_DATA))) {
                    Cnt = verifyAndExtractContent((TElASN1ConstrainedTag)Tag.getField(1));

                    OthTag = new TElASN1ConstrainedTag();
                    Flag = OthTag.loadFromBuffer(Cnt, 0, Cnt != null ? Cnt.length : 0);

                    if (!(Flag && ((OthTag.getCount() == 1) && OthTag.getField(0).checkType((byte) 48, true)))) {
                        return;
                    }                    

                    Rec = (TElASN1ConstrainedTag)OthTag.getField(0);
                } else {
                    return;
                }
            }

            // Each property is SEQUENCE { OID, hash structure }. Entries with other OIDs or shapes
            // are skipped.
            for (I = 0; I <= Rec.getCount() - 1; I++) {
                Flag = Rec.getField(I).checkType((byte) 48, true);

                if (Flag) {
                    Tag = (TElASN1ConstrainedTag)Rec.getField(I);
                    Flag = (Tag.getCount() == 2) && Tag.getField(0).checkType((byte) 6, false);

                    if (Flag) {
                        Flag = SBUtils.compareContent(((TElASN1SimpleTag)Tag.getField(0)).getContent(), TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_TRAILER_PROPERTY_DATA_HASH));
                        if (Flag) {

                            byte[][] AlgIDRef = new byte[][]{AlgID};
                            byte[][] HashValueRef = new byte[][]{HashValue};
                            Flag = readHashStructure(NestedVars, (TElASN1CustomTag)Tag.getField(1), AlgIDRef, HashValueRef);
                            AlgID = AlgIDRef[0];
                            HashValue = HashValueRef[0];
                            if (Flag) {
                                // The data hash is taken only when its algorithm equals the
                                // configured auth digest algorithm and the auth type is 1.
                                if ((SBConstants.getAlgorithmByOID(AlgID, false) == FAuthDigestAlgInt) && (FAuthInfoType.fpcOrdinal() == 1)) {
                                    FAuthDigestValue = SBUtils.cloneArray(HashValue);
                                    FObjectIntegrityRecordAvailable = true;
                                }                                
                            }                            
                        } else {
                            Flag = SBUtils.compareContent(((TElASN1SimpleTag)Tag.getField(0)).getContent(), TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_TRAILER_PROPERTY_METADATA_HASH));
                            if (Flag) {

                                byte[][] AlgIDRef = new byte[][]{AlgID};
                                byte[][] HashValueRef = new byte[][]{HashValue};
                                Flag = readHashStructure(NestedVars, (TElASN1CustomTag)Tag.getField(1), AlgIDRef, HashValueRef);
                                AlgID = AlgIDRef[0];
                                HashValue = HashValueRef[0];
                                if (Flag) {
                                    // Remembers the algorithm named by the record, so the stored
                                    // metadata is hashed with that algorithm below.
                                    MetadataDigestAlg = SBConstants.getAlgorithmByOID(AlgID, false);
                                    MetadataDigestValue = SBUtils.cloneArray(HashValue);
                                    FMetadataIntegrityRecordAvailable = true;
                                }                                
                            }                            
                        }                        
                    }                    
                }                
            }
        } finally {
            // Frees both parsed trees on every path, early returns included.
            Object[] tmpObjArray1 =new Object[]{Root};
            SBUtils.freeAndNil(tmpObjArray1);
            Root=(TElASN1ConstrainedTag)tmpObjArray1[0];            if (OthTag != null) {
                Object[] tmpObjArray2 =new Object[]{OthTag};
                SBUtils.freeAndNil(tmpObjArray2);
                OthTag=(TElASN1ConstrainedTag)tmpObjArray2[0];            }
        }

        // Checked only when a metadata hash record was found. It hashes FSerializedMetadata, so
        // internalLoad must have loaded this object's metadata first.
        if ((MetadataDigestValue != null ? MetadataDigestValue.length : 0) > 0) {
            RealMetadataDigestValue = calculateMetadataHash(MetadataDigestAlg);

            if (!(SBUtils.compareContent(RealMetadataDigestValue, MetadataDigestValue))) {
                throw new EElDataStorageSecurityHandlerError("Metadata digest mismatch");
            }            
        }

    }

    // Reads a SEQUENCE of an AlgorithmIdentifier and an OCTET STRING hash value
    public static final boolean readHashStructure(TSBDataStorageInternalLoadTrailerVars NestedVars, TElASN1CustomTag Tag, byte [][]AlgID, byte [][]HashValue) {
        byte[] AlgPars = null;
        int ProcRes = 0;
        boolean result = false;
        TElASN1ConstrainedTag CTag = null;

        // Both out-values start empty, so a structure that fails the shape test returns false with
        // empty algorithm and hash.
        result = false;
        AlgID[0] = SBUtils.emptyArray();
        HashValue[0] = SBUtils.emptyArray();
        AlgPars = SBUtils.emptyArray();

        if (Tag.checkType((byte) 48, true)) {
            CTag = (TElASN1ConstrainedTag)Tag;

            if ((CTag.getCount() == 2) && CTag.getField(0).checkType((byte) 48, true) && CTag.getField(1).checkType((byte) 4, false)) {
                // The algorithm parameters are read but not returned. The result is true only when
                // the algorithm identifier parses, though the hash value is copied either way.
                ProcRes = SBPKCS7Utils.processAlgorithmIdentifier((TElASN1CustomTag)CTag.getField(0), AlgID, new byte[][]{AlgPars}, false);
                if (ProcRes != 0) {
                    result = false;
                } else {
                    result = true;
                }
                HashValue[0] = ((TElASN1SimpleTag)CTag.getField(1)).getContent();
            }
        }

        return result;
    }

    @Override
    protected byte[] internalSaveTrailer() {
        byte[] result = new byte[0];
        byte[] Content = null;
        TElASN1ConstrainedTag Root = null;
        TElASN1ConstrainedTag Data = null;
        TElASN1SimpleTag VTag = null;
        int Size = 0;
        int I1 = 0;
        boolean SigningCertFound = false;
        boolean SignedTrailer = false;

        
        // Signing certificates make the trailer signed, and at least one of them must hold a
        // private key, or saving fails.
        if (FSigningCertificates == null) {
            SignedTrailer = false;
        } else {
            SigningCertFound = false;
            for (I1 = 0; I1 <= FSigningCertificates.getCount() - 1; I1++) {
                if (FSigningCertificates.getCertificate(I1).getPrivateKeyExists()) {
                    SigningCertFound = true;
                    break;
                }
            }

            if (!SigningCertFound) {
                throw new EElDataStorageSecurityHandlerError("No signing-capable certificate found");
            }
            SignedTrailer = true;
        }
        Root = null;

        try {
            // Builds SEQUENCE { INTEGER 1, SEQUENCE { content type OID, content } }, the shape
            // internalLoadTrailer accepts.
            Root = new TElASN1ConstrainedTag();
            Root.setTagId((byte) 48);
            VTag = (TElASN1SimpleTag)Root.getField(Root.addField(false));
            VTag.setTagId((byte) 2);
            VTag.setContent(new byte[]{(byte) 1});
            Data = (TElASN1ConstrainedTag)Root.getField(Root.addField(true));
            Data.setTagId((byte) 48);

            VTag = (TElASN1SimpleTag)Data.getField(Data.addField(false));
            VTag.setTagId((byte) 6);

            if (!SignedTrailer) {
                VTag.setContent(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA));
            } else {
                VTag.setContent(TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_SIGNED_DATA));
            }

            // Holds the data-hash and metadata-hash records. When signing, this encoding becomes
            // the signed content.
            Content = saveUnsignedTrailerContent();

            if (SignedTrailer) {
                Content = signContent(Content);
            }

            VTag = (TElASN1SimpleTag)Data.getField(Data.addField(false));
            // The content is already complete ASN.1, so it is emitted as-is without another
            // header.
            VTag.setWriteHeader(false);
            VTag.setContent(Content);
            Size = 0;

            // The first call only reports the required size
            byte[][] ResultRef = new byte[][]{result};
            int[] SizeRef = new int[]{Size};
            Root.saveToBuffer(ResultRef, 0, SizeRef);
            result = ResultRef[0];
            Size = SizeRef[0];
            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
            ResultRef = new byte[][]{result};
            SizeRef = new int[]{Size};
            Root.saveToBuffer(ResultRef, 0, SizeRef);
            result = ResultRef[0];
            Size = SizeRef[0];
            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);

        } finally {
            Object[] tmpObjArray3 =new Object[]{Root};
            SBUtils.freeAndNil(tmpObjArray3);
            Root=(TElASN1ConstrainedTag)tmpObjArray3[0];
        }
        
        return result;
    }

    @Override
    protected int getMaxTrailerSize() {
        int result = 0;
        int I = 0;

        
        // Room for two hash records of the auth digest size plus 64 bytes each, matching the two
        // records saveUnsignedTrailerContent can write. Example: a 32-byte digest gives (32 + 64)
        // * 2 = 192.
        result = ((TElHashFunction.getDigestSizeBits(TElHashFunction.class, FAuthDigestAlgInt, null) >>> 3) + 64) << 1;

        if (FSigningCertificates != null) {
            for (I = 0; I <= FSigningCertificates.getCount() - 1; I++) {
                // Signed trailers embed the certificates, so each adds its size plus 16, and 1024
                // more bytes are reserved once for the signature structure.
                result += FSigningCertificates.getCertificate(I).getCertificateSize() + 16;
            }
            result += 1024;
        }

        result += FExtraTrailerSpace;

        return result;
    }

    @Override
    protected byte[] getDataEncryptionKey() {
        byte[] result = new byte[0];
        byte[] Key = new byte[0];
        byte[] IV = new byte[0];
        byte[] MACKey = new byte[0];
        TElASN1ConstrainedTag Tag = null;
        TElASN1SimpleTag STag = null;
        int Size = 0;

        
        // The key must be recoverable from a handler, or prepareDecryption throws before anything
        // is encoded.
        byte[][] KeyRef = new byte[][]{Key};
        byte[][] IVRef = new byte[][]{IV};
        byte[][] MACKeyRef = new byte[][]{MACKey};
        prepareDecryption(KeyRef, IVRef, MACKeyRef);
        Key = KeyRef[0];
        IV = IVRef[0];
        MACKey = MACKeyRef[0];

        Tag = null;

        try {
            Tag = new TElASN1ConstrainedTag();
            Tag.setTagId((byte) 48);

            // Encodes SEQUENCE { OCTET STRING key, OCTET STRING IV, OCTET STRING MAC key }, the
            // layout setDataEncryptionKey parses.
            STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
            STag.setTagId((byte) 4);
            STag.setContent(Key);
            STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
            STag.setTagId((byte) 4);
            STag.setContent(IV);
            STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
            STag.setTagId((byte) 4);
            STag.setContent(MACKey);
            Size = 0;

            // The first call only reports the required size
            byte[][] ResultRef = new byte[][]{result};
            int[] SizeRef = new int[]{Size};
            Tag.saveToBuffer(ResultRef, 0, SizeRef);
            result = ResultRef[0];
            Size = SizeRef[0];
            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
            ResultRef = new byte[][]{result};
            SizeRef = new int[]{Size};
            Tag.saveToBuffer(ResultRef, 0, SizeRef);
            result = ResultRef[0];
            Size = SizeRef[0];
            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);

        } finally {
            Object[] tmpObjArray4 =new Object[]{Tag};
            SBUtils.freeAndNil(tmpObjArray4);
            Tag=(TElASN1ConstrainedTag)tmpObjArray4[0];
            SBUtils.releaseArray(new byte[][]{Key});
            SBUtils.releaseArray(new byte[][]{IV});
            SBUtils.releaseArray(new byte[][]{MACKey});
        }

        
        return result;
    }

    @Override
    protected void setDataEncryptionKey(byte[] Value) {
        TElASN1ConstrainedTag Tag = null;
        TElASN1ConstrainedTag SeqTag = null;
        boolean Flag = false;
        Tag = null;

        try {
            Tag = new TElASN1ConstrainedTag();
            // Accepts only one SEQUENCE of exactly three OCTET STRINGs in key, IV, MAC key order;
            // anything else is bad key material.
            Flag = Tag.loadFromBuffer(Value);

            if (!Flag) {
                throw new EElDataStorageSecurityHandlerError("Bad key material");
            }            

            if (!(Tag.getCount() == 1)) {
                throw new EElDataStorageSecurityHandlerError("Bad key material");
            }            

            if (!Tag.getField(0).checkType((byte) 48, true)) {
                throw new EElDataStorageSecurityHandlerError("Bad key material");
            }            

            SeqTag = (TElASN1ConstrainedTag)Tag.getField(0);

            if (!(SeqTag.getCount() == 3)) {
                throw new EElDataStorageSecurityHandlerError("Bad key material");
            }            

            if (!(SeqTag.getField(0).checkType((byte) 4, false) && SeqTag.getField(1).checkType((byte) 4, false) && SeqTag.getField(2).checkType((byte) 4,
                false))) {
                throw new EElDataStorageSecurityHandlerError("Bad key material");
            }            

            // Filling the caches makes the next generateKeyAndIV return this key instead of
            // generating one. When FCacheEncryptionKey is false, that call empties the caches
            // after one use.
            FCachedEncryptionKey = ((TElASN1SimpleTag)SeqTag.getField(0)).getContent();
            FCachedIV = ((TElASN1SimpleTag)SeqTag.getField(1)).getContent();
            FCachedMACKey = ((TElASN1SimpleTag)SeqTag.getField(2)).getContent();

        } finally {
            Object[] tmpObjArray5 =new Object[]{Tag};
            SBUtils.freeAndNil(tmpObjArray5);
            Tag=(TElASN1ConstrainedTag)tmpObjArray5[0];
        }
        
    }

    @Override
    protected void assignAuthSettings(TElCustomDataStorageSecurityHandler Source) {
        TElASN1ConstrainedTag AuthTag = null;
        TElASN1ConstrainedTag DataTag = null;
        
        // Settings are copied through the source's own encoders, so only this handler type can be
        // a source.
        if (!(Source instanceof TElDefaultDataStorageSecurityHandler)) {
            throw new EElDataStorageSecurityHandlerError("Unsupported security handler type");
        }

        FVersion = ((TElDefaultDataStorageSecurityHandler)Source).FVersion;

        AuthTag = null;
        DataTag = null;

        try {
            AuthTag = new TElASN1ConstrainedTag();
            DataTag = new TElASN1ConstrainedTag();

            ((TElDefaultDataStorageSecurityHandler)Source).saveAuthInfo(AuthTag);
            ((TElDefaultDataStorageSecurityHandler)Source).saveDataInfo(DataTag);

            // Copies the settings by serializing the source's data info and auth info and parsing
            // them here. The data size, properties, encoding handler and user data come along with
            // the auth settings.
            processDataInfo(DataTag);
            processAuthInfo(AuthTag);

        } finally {
            Object[] tmpObjArray6 =new Object[]{AuthTag};
            SBUtils.freeAndNil(tmpObjArray6);
            AuthTag=(TElASN1ConstrainedTag)tmpObjArray6[0];
            Object[] tmpObjArray7 =new Object[]{DataTag};
            SBUtils.freeAndNil(tmpObjArray7);
            DataTag=(TElASN1ConstrainedTag)tmpObjArray7[0];
        }
        
    }

    @Override
    protected boolean canCopyWith(TElCustomDataStorageSecurityHandler Handler) {
        boolean result = false;
        // Copying needs the same handler type and the same data encryption algorithm; nothing else
        // is compared.
        if (!(Handler instanceof TElDefaultDataStorageSecurityHandler)) {
            result = false;
            return result;
        }

        if (((TElDefaultDataStorageSecurityHandler)Handler).FDataEncryptionAlgorithmInt != FDataEncryptionAlgorithmInt) {
            result = false;
            return result;
        }
        result = true;
        return result;
    }

    protected final void prepareSigning() {
        // With signing certificates present, any auth type other than none or basic is reset to
        // none. Signed objects therefore never use per-block digests.
        if ((FSigningCertificates != null) && (FAuthInfoType.fpcOrdinal() != 0 && FAuthInfoType.fpcOrdinal() != 1)) {
            FAuthInfoType = TSBDSDataAuthInfoType.aitNone;
        }
        
    }


  @SuppressWarnings("unused")
  protected final void prepareEncryption(final byte[][] Key, final byte[][] IV, final byte[][] MACKey) {
    byte[] OID;
    OID = new byte[0];
    // The nested tests throw only when all three hold: the algorithm is not 28682, no encryption
    // certificate is set, and no generic key is set.
    if (!(FDataEncryptionAlgorithmInt == 28682))
    if (!(FEncryptionCertificates != null && FEncryptionCertificates.getCount() != 0))
    if (FGenericEncryptionKeys.getCount() == 0) {
      throw new EElDataStorageSecurityHandlerError("No encryption key material found");
    }
    // The algorithm must have an OID because internalSave writes it into the metadata.
    OID = SBConstants.getOIDByAlgorithm(FDataEncryptionAlgorithmInt);
    if ((OID != null ? OID.length : 0) == 0) {
      throw new EElDataStorageSecurityHandlerError("Unsupported data encryption algorithm");
    }
    // The key encryption algorithm's OID is checked only when generic keys will be used to wrap
    // the key.
    if (FGenericEncryptionKeys.getCount() > 0) {
      OID = SBConstants.getOIDByAlgorithm(FKeyEncryptionAlgorithm);
      if ((OID != null ? OID.length : 0) == 0) {
        throw new EElDataStorageSecurityHandlerError("Unsupported key encryption algorithm");
      }
    }
    final byte[][] keyHolder = new byte[1][];
    system.fpc_initialize_array_dynarr(keyHolder, 0);
    final byte[][] keyRef = keyHolder;
    keyRef[0] = Key[0];
    final byte[][] ivHolder = new byte[1][];
    system.fpc_initialize_array_dynarr(ivHolder, 0);
    final byte[][] ivRef = ivHolder;
    ivRef[0] = IV[0];
    final byte[][] macHolder = new byte[1][];
    system.fpc_initialize_array_dynarr(macHolder, 0);
    final byte[][] macRef = macHolder;
    macRef[0] = MACKey[0];
    // Fills the key, IV and MAC key from the cache or with fresh random values.
    generateKeyAndIV(keyRef, ivRef, macRef);
    Key[0] = keyRef[0];
    IV[0] = ivRef[0];
    MACKey[0] = macRef[0];
  }

  @SuppressWarnings("unused")
  protected final void prepareKeyEncryption(final byte[] Key, final byte[] IV, final byte[] MACKey) {
    TElDSPlainKeyProtectionHandler PlainKPH;
    TElDSEncryptedDataKeyProtectionHandler EncKPH;
    TElDSEnvelopedDataKeyProtectionHandler EnvKPH;
    int I;
    byte[] FmtKey;
    byte[] Tmp;
    byte[] Tmp1;
    byte[] Tmp2;
    FmtKey = new byte[0];
    Tmp = new byte[0];
    Tmp1 = new byte[0];
    Tmp2 = new byte[0];
    EnvKPH = null;
    EncKPH = null;
    PlainKPH = null;
    I = 0;
    // Same key material check as prepareEncryption, since this method can run on its own, as in
    // writeBlock.
    if (!(FDataEncryptionAlgorithmInt == 28682))
    if (!(FEncryptionCertificates != null && FEncryptionCertificates.getCount() != 0))
    if (FGenericEncryptionKeys.getCount() == 0) {
      throw new EElDataStorageSecurityHandlerError("No encryption key material found");
    }
    // 4 is the ASN.1 OCTET STRING tag, 48 the SEQUENCE tag
    Tmp1 = SBASN1Tree.formatAttributeValue(4, Key);
    Tmp2 = SBASN1Tree.formatAttributeValue(4, MACKey);
    Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
    // The wrapped secret is SEQUENCE { OCTET STRING key, OCTET STRING MAC key } followed by a
    // CRC32. The IV is not part of it and goes into the algorithm parameters instead.
    FmtKey = addChecksumToKey(SBASN1Tree.formatAttributeValue(48, Tmp));
    final byte[][] tmp1Holder = new byte[1][];
    system.fpc_initialize_array_dynarr(tmp1Holder, 0);
    final byte[][] tmp1Ref = tmp1Holder;
    tmp1Ref[0] = Tmp1;
    SBUtils.releaseArray(tmp1Ref);
    Tmp1 = tmp1Ref[0];
    final byte[][] tmp2Holder = new byte[1][];
    system.fpc_initialize_array_dynarr(tmp2Holder, 0);
    final byte[][] tmp2Ref = tmp2Holder;
    tmp2Ref[0] = Tmp2;
    SBUtils.releaseArray(tmp2Ref);
    Tmp2 = tmp2Ref[0];
    final byte[][] tmpHolder = new byte[1][];
    system.fpc_initialize_array_dynarr(tmpHolder, 0);
    final byte[][] tmpRef = tmpHolder;
    tmpRef[0] = Tmp;
    SBUtils.releaseArray(tmpRef);
    Tmp = tmpRef[0];
    try {
      // Stores the IV where internalSave writes it and prepareDecryption reads it back.
      FDataEncryptionAlgorithmParams = SBASN1Tree.formatAttributeValue(4, IV);
      // Frees the previous handlers, so every call rebuilds the list from the current certificates
      // and keys.
      clearKeyProtectionHandlers();
      if (FEncryptionCertificates != null && FEncryptionCertificates.getCount() > 0) {
        if (FKeyEncryptionAlgorithm == 32767) throw new EElDataStorageSecurityHandlerError("Key encryption algorithm is not set");
        EnvKPH = new TElDSEnvelopedDataKeyProtectionHandler();
        EnvKPH.setCertStorage(FEncryptionCertificates);
        EnvKPH.setAlgorithm(FKeyEncryptionAlgorithm);
        // When the key encryption algorithm is 28676, the handler is given a 128-bit key length.
        if (FKeyEncryptionAlgorithm == 28676) {
          EnvKPH.setBitsInKey(128);
        }
        EnvKPH.setKey(FmtKey);
        addKeyProtectionHandler(EnvKPH);
      }
      {
        // One encrypted-data handler per generic key, each wrapping the same formatted key.
        I = 0;
        final int last = FGenericEncryptionKeys.getCount() - 1;
        if (last >= I) {
          I--;
          do {
            I++;
            if (FKeyEncryptionAlgorithm == 32767) throw new EElDataStorageSecurityHandlerError("Key encryption algorithm is not set");
            EncKPH = new TElDSEncryptedDataKeyProtectionHandler();
            EncKPH.setEncryptionKey(FGenericEncryptionKeys.getItem(I));
            EncKPH.setAlgorithm(FKeyEncryptionAlgorithm);
            if (FKeyEncryptionAlgorithm == 28676) {
              EncKPH.setBitsInKey(128);
            }
            EncKPH.setKey(FmtKey);
            addKeyProtectionHandler(EncKPH);
          } while (!(last == I));
        }
      }
      // With 28682 a plain handler is added as well, so the formatted key can still be recovered
      // on read.
      if (FDataEncryptionAlgorithmInt == 28682) {
        PlainKPH = new TElDSPlainKeyProtectionHandler();
        PlainKPH.setKey(FmtKey);
        addKeyProtectionHandler(PlainKPH);
      }
    } finally {
      final byte[][] fmtHolder = new byte[1][];
      system.fpc_initialize_array_dynarr(fmtHolder, 0);
      final byte[][] fmtRef = fmtHolder;
      fmtRef[0] = FmtKey;
      SBUtils.releaseArray(fmtRef);
      FmtKey = fmtRef[0];
    }
  }

  @SuppressWarnings("unused")
  protected final void prepareDecryption(final byte[][] Key, final byte[][] IV, final byte[][] MACKey) {
    byte[] FmtKey;
    byte[] EncKey;
    int I;
    int I1;
    int TagID;
    TElASN1ConstrainedTag Tag;
    TElASN1ConstrainedTag Seq;
    int I2;
    I = 0;
    I1 = 0;
    TagID = 0;
    Tag = null;
    Seq = null;
    I2 = 0;
    FmtKey = new byte[0];
    EncKey = new byte[0];
    {
      // Handlers are tried in list order; the first one with a key available supplies it. Each is
      // first given the current certificates or generic keys, and FKeyEncryptionAlgorithm is
      // updated from it.
      I = 0;
      final int last = getKeyProtectionHandlerCount() - 1;
      if (last >= I) {
        I--;
        do {
          I++;
          if ((getKeyProtectionHandlers(I) instanceof TElDSEnvelopedDataKeyProtectionHandler)) {
            ((TElDSEnvelopedDataKeyProtectionHandler)(getKeyProtectionHandlers(I))).setCertStorage(FEncryptionCertificates);
            FKeyEncryptionAlgorithm = ((TElDSEnvelopedDataKeyProtectionHandler)(getKeyProtectionHandlers(I))).getAlgorithm();
          } else {
            if ((getKeyProtectionHandlers(I) instanceof TElDSEncryptedDataKeyProtectionHandler)) {
              ((TElDSEncryptedDataKeyProtectionHandler)(getKeyProtectionHandlers(I))).getGenericKeys().clear();
              for(I1 = 0, I2 = FGenericEncryptionKeys.getCount() - 1;I1 <= I2;I1++)
              ((TElDSEncryptedDataKeyProtectionHandler)(getKeyProtectionHandlers(I))).getGenericKeys().add(FGenericEncryptionKeys.getItem(I1));
              FKeyEncryptionAlgorithm = ((TElDSEncryptedDataKeyProtectionHandler)getKeyProtectionHandlers(I)).getAlgorithm();
            }
          }
          try {
            if (getKeyProtectionHandlers(I).keyAvailable()) {
              FmtKey = getKeyProtectionHandlers(I).getKey();
              break;
            }
          } catch (java.lang.Exception E) {
            if (SBUtils.defaultExceptionHandler(E)) {
              throw E;
            }
          }
        } while (!(last == I));
      }
    }
    // No key from any handler is fatal unless the algorithm is 28682.
    if ((FmtKey != null ? FmtKey.length : 0) == 0) {
      if (!(FDataEncryptionAlgorithmInt == 28682)) throw new EElDataStorageSecurityHandlerError("Failed to extract key material");
    }
    // Checks and strips the CRC32 that addChecksumToKey appended.
    EncKey = extractKey(FmtKey);
    try {
      Tag = new TElASN1ConstrainedTag();
      try {
        if(!Tag.loadFromBuffer(EncKey, 0, EncKey != null ? EncKey.length : 0)) {
          throw new EElDataStorageSecurityHandlerError("Failed to extract key material");
        }
        if (!(Tag.getCount() == 1 && Tag.getField(0).checkType((byte)48, true))) {
          throw new EElDataStorageSecurityHandlerError("Failed to extract key material");
        }
        Seq = (TElASN1ConstrainedTag)(Tag.getField(0));
        // The payload must be exactly two OCTET STRINGs, the key and the MAC key, as
        // prepareKeyEncryption wrote them.
        if (!(Seq.getCount() == 2 && Seq.getField(0).checkType((byte)4, false) && Seq.getField(1).checkType((byte)4, false))) {
          throw new EElDataStorageSecurityHandlerError("Failed to extract key material");
        }
        Key[0] = ((TElASN1SimpleTag)(Seq.getField(0))).getContent();
        MACKey[0] = ((TElASN1SimpleTag)(Seq.getField(1))).getContent();
      } finally {
        final Object[] objHolder = new Object[1];
        objHolder[0] = Tag;
        SBUtils.freeAndNil(objHolder);
        Tag = (TElASN1ConstrainedTag)objHolder[0];
      }
      final int[] tagIdBox = new int[1];
      // The IV is unwrapped from the algorithm parameters that internalLoad read.
      IV[0] = SBASN1Tree.unformatAttributeValue(FDataEncryptionAlgorithmParams, tagIdBox);
      TagID = tagIdBox[0];
    } finally {
      final byte[][] fmtHolder = new byte[1][];
      system.fpc_initialize_array_dynarr(fmtHolder, 0);
      final byte[][] fmtRef = fmtHolder;
      fmtRef[0] = FmtKey;
      SBUtils.releaseArray(fmtRef);
      FmtKey = fmtRef[0];
      final byte[][] encHolder = new byte[1][];
      system.fpc_initialize_array_dynarr(encHolder, 0);
      final byte[][] encRef = encHolder;
      encRef[0] = EncKey;
      SBUtils.releaseArray(encRef);
      EncKey = encRef[0];
    }
  }

  @SuppressWarnings("unused")
  protected final TElStream prepareWriteStream(final byte[] Key, final byte[] IV, final byte[] MACKey, final TElStream SrcStream, final long Offset, long Count) {
    TElStream result;
    TElAuthenticatedDataWriteStream AuthStream;
    TSBAuthenticatedDataDigestsLocation DL;
    TElStream InputStream;
    boolean ReleaseSource;
    TElStream EncodingStream = null;
    result = null;
    EncodingStream = null;
    AuthStream = null;
    DL = TSBAuthenticatedDataDigestsLocation.addlNoDigests;
    InputStream = null;
    ReleaseSource = false;
    // Per-block authentication together with an encoder is allowed only when the encoder supports
    // random-access encoding.
    if(!(FAuthInfoType.fpcOrdinal() != 2 || FEncodingHandler == null || FEncodingHandler.isFeatureSupported(TSBEncodingHandlerFeature.ehfRandomAccessEncoding))) {
      throw new EElDataStorageSecurityHandlerError("Extended authentication information is not supported by the selected encoding handler");
    }
    if (FAuthInfoType.fpcOrdinal() != 2) {
      if (FEncodingHandler == null) {
        InputStream = SrcStream;
        ReleaseSource = false;
      } else {
        // Encoded output has no fixed mapping to plain offsets, so only whole-object writes from
        // offset 0 are accepted.
        if (!(Offset == 0)) {
          throw new EElDataStorageEncodingHandlerError("Random access to encoded objects is not supported");
        }
        result = FEncodingHandler.createEncodingStream(SrcStream, Count, false);
        EncodingStream = result;
        InputStream = EncodingStream;
        ReleaseSource = true;
        // The encoded length is not known in advance, so Count becomes -1 for the encrypting
        // stream.
        Count = -1;
        // Version 2 is required so that saveDataInfo records the encoder.
        FVersion = 2;
      }
    } else {
      if(!(FAuthBlockSize != 0)) {
        throw new EElDataStorageSecurityHandlerError("Bad block size");
      }
      if(!(Offset%FAuthBlockSize == 0)) {
        throw new EElDataStorageSecurityHandlerError("Offset should be a multiple of block size");
      }
      // Maps the location: ordinal 1 is appended, 2 is embedded, and anything else is external.
      // External digests stay cached in the stream, and writeObject copies them into FAuthDigests.
      if ((FAuthDigestLocation).fpcOrdinal() != 1) {
        if ((FAuthDigestLocation).fpcOrdinal() != 2) {
          DL = TSBAuthenticatedDataDigestsLocation.addlExternal;
        } else {
          DL = TSBAuthenticatedDataDigestsLocation.addlEmbedded;
        }
      } else {
        DL = TSBAuthenticatedDataDigestsLocation.addlAppended;
      }
      // The starting block index is Offset divided by the block size, so digests follow the
      // object's block numbering. Example: Offset 3072 and block 1024 start at block 3.
      AuthStream = new TElAuthenticatedDataWriteStream(SrcStream, FAuthDigestAlgInt, FAuthBlockSize, FAuthHashSize, DL, MACKey, (long)(Offset/FAuthBlockSize), Count, (ObnoRix.Base.TElCustomCryptoProviderManager)(null));
      InputStream = AuthStream;
      ReleaseSource = true;
    }
    // Either kind of user data needs the version 2 layout.
    if (!((FDecryptedProtectedUserData != null ? FDecryptedProtectedUserData.length : 0) <= 0)) {
      FVersion = 2;
    } else {
      if (!((FUnprotectedUserData != null ? FUnprotectedUserData.length : 0) <= 0)) {
        FVersion = 2;
      }
    }
    // The authenticating stream, when present, is the source, so digests cover the plain data and
    // embedded or appended digests are encrypted with it.
    result = new TElChunkedEncryptingStream(InputStream, FDataEncryptionAlgorithmInt, TSBSymmetricCryptoMode.cmCTR, Key, IV, Offset, Count, (ObnoRix.Base.TElCustomCryptoProviderManager)(null), ReleaseSource);
    // For auth type 1 the encrypting stream hashes its data and reports the result through
    // handleEncStreamHashResultAvailable.
    if (FAuthInfoType.fpcOrdinal() == 1) {
      ((TElChunkedEncryptingStream)result).setHashAlgorithm(FAuthDigestAlgInt);
      ((TElChunkedEncryptingStream)result).setOnHashResultAvailable(new TNotifyEvent(this, "handleEncStreamHashResultAvailable", new Class[]{TObject.class}));
    }
    // Cleared so a previous object's digest is not saved if no new hash arrives.
    FAuthDigestValue = new byte[0];
    return result;
  }

  @SuppressWarnings("unused")
  protected final TElStream prepareReadStream(final byte[] Key, final byte[] IV, final byte[] MACKey, final TElStream DestStream, long Offset, long Count) {
    TElStream result;
    TElAuthenticatedDataReadStream AuthStream;
    TSBAuthenticatedDataDigestsLocation AuthDigestsLocation;
    TElStream DestinationStream;
    boolean ReleaseDest;
    TElStream DecodingStream;
    long FinalCount;
    long FinalOffset;
    result = null;
    AuthStream = null;
    AuthDigestsLocation = TSBAuthenticatedDataDigestsLocation.addlNoDigests;
    DestinationStream = null;
    ReleaseDest = false;
    DecodingStream = null;
    if (FEncodingHandler == null) {
      if (FAuthInfoType.fpcOrdinal() != 2) {
        DestinationStream = DestStream;
        ReleaseDest = false;
      } else {
        if(!(FAuthBlockSize != 0)) {
          throw new EElDataStorageSecurityHandlerError("Bad block size");
        }
        if(!(Offset%FAuthBlockSize == 0)) {
          throw new EElDataStorageSecurityHandlerError("Offset should be a multiple of block size");
        }
        // Count must be whole blocks unless the range reaches the end. Example: FDataSize 5000,
        // Offset 4096 and Count 904 are accepted; Count 0 passes as well.
        if(!(Count%FAuthBlockSize == 0 || (Offset + Count >= FDataSize))) {
          throw new EElDataStorageSecurityHandlerError("Size should be a multiple of block size");
        }
        if ((FAuthDigestLocation).fpcOrdinal() != 1) {
          if ((FAuthDigestLocation).fpcOrdinal() != 2) {
            AuthDigestsLocation = TSBAuthenticatedDataDigestsLocation.addlExternal;
          } else {
            AuthDigestsLocation = TSBAuthenticatedDataDigestsLocation.addlEmbedded;
          }
        } else {
          // Appended digests are read inline only on a whole-object read. Partial reads use
          // external mode, and readBlock fetches the digests itself.
          if (Offset != 0 || Count != 0) {
            AuthDigestsLocation = TSBAuthenticatedDataDigestsLocation.addlExternal;
          } else {
            AuthDigestsLocation = TSBAuthenticatedDataDigestsLocation.addlAppended;
          }
        }
        // The starting block index lets the stream match digests to the right block numbers on a
        // partial read.
        AuthStream = new TElAuthenticatedDataReadStream(DestStream, FAuthDigestAlgInt, FAuthBlockSize, FAuthHashSize, AuthDigestsLocation, MACKey, (long)(Offset/FAuthBlockSize), (ObnoRix.Base.TElCustomCryptoProviderManager)(null));
        DestinationStream = AuthStream;
        ReleaseDest = true;
        if ((FAuthDigestLocation).fpcOrdinal() == 2) {
          // embedded digests follow every block, so the raw range grows by one hash per block
          FinalCount = Count;
          FinalOffset = Offset;
          // Example: Offset 2048, Count 2048, block 1024 and hash 16 become raw Count 2080 and raw
          // Offset 2080.
          Count = ((long)(FAuthBlockSize + FAuthHashSize) * ((FinalCount - 1)/FAuthBlockSize + 1));
          Offset = (long)(((FinalOffset/FAuthBlockSize) * (FAuthBlockSize + FAuthHashSize)));
        }
      }
    } else {
      // With an encoder, decrypted bytes flow into its decoding stream, and the decrypting stream
      // takes ownership of it.
      DecodingStream = FEncodingHandler.createDecodingStream(DestStream, false);
      DestinationStream = DecodingStream;
      ReleaseDest = true;
    }
    // ReleaseDest makes the decrypting stream own any wrapper created above, so freeing it frees
    // the chain.
    result = new TElChunkedDecryptingStream(DestinationStream, FDataEncryptionAlgorithmInt, TSBSymmetricCryptoMode.cmCTR, Key, IV, Offset, Count, (ObnoRix.Base.TElCustomCryptoProviderManager)(null), ReleaseDest);
    if (FAuthInfoType.fpcOrdinal() == 1) {
      ((TElChunkedDecryptingStream)result).setHashAlgorithm(FAuthDigestAlgInt);
    }
    return result;
  }

  @SuppressWarnings("unused")
  protected final void generateKeyAndIV(final byte[][] Key, final byte[][] IV, final byte[][] MACKey) {
    int BlockLen;
    int KeyLen;
    TElSymmetricCryptoFactory factory;
    TElSymmetricKeyAndBlockLengths lens;
    factory = null;
    KeyLen = 0;
    BlockLen = 0;
    lens = null;
    // Fresh values are generated only when all three caches are empty; a non-empty cache skips to
    // the copy at the end.
    if ((FCachedEncryptionKey != null ? FCachedEncryptionKey.length : 0) <= 0) {
      if ((FCachedIV != null ? FCachedIV.length : 0) <= 0) {
        if ((FCachedMACKey != null ? FCachedMACKey.length : 0) <= 0) {
          // The MAC key is FAuthKeyLen random bytes and is generated even when the data algorithm
          // needs no key.
          MACKey[0] = (byte[])system.fpc_setlength_dynarr_generic(MACKey[0], new byte[FAuthKeyLen], false, true);
          SBRandom.sbRndGenerate(MACKey[0], 0, MACKey[0] != null ? MACKey[0].length : 0);
          // With 28682 the key and IV are empty. Only the MAC key is random, and it is cached only
          // when caching is on.
          if (FDataEncryptionAlgorithmInt == 28682) {
            Key[0] = SBUtils.emptyArray();
            IV[0] = SBUtils.emptyArray();
            if (!(FCacheEncryptionKey)) {
              return;
            }
            FCachedEncryptionKey = SBUtils.cloneArray(Key[0]);
            FCachedIV = SBUtils.cloneArray(IV[0]);
            FCachedMACKey = SBUtils.cloneArray(MACKey[0]);
            return;
          }
          factory = new TElSymmetricCryptoFactory();
          try {
            BlockLen = 0;
            KeyLen = 0;
            lens = new TElSymmetricKeyAndBlockLengths();
            // Key and IV lengths come from the algorithm's default key and block lengths.
            factory.getDefaultKeyAndBlockLengths(FDataEncryptionAlgorithmInt, lens);
            Key[0] = (byte[])system.fpc_setlength_dynarr_generic(Key[0], new byte[lens.KeyLen], false, true);
            SBRandom.sbRndGenerate(Key[0], 0, Key[0] != null ? Key[0].length : 0);
            IV[0] = (byte[])system.fpc_setlength_dynarr_generic(IV[0], new byte[lens.BlockLen], false, true);
            SBRandom.sbRndGenerate(IV[0], 0, IV[0] != null ? IV[0].length : 0);
            if (FCacheEncryptionKey) {
              FCachedEncryptionKey = SBUtils.cloneArray(Key[0]);
              FCachedIV = SBUtils.cloneArray(IV[0]);
              FCachedMACKey = SBUtils.cloneArray(MACKey[0]);
            }
          } finally {
            final Object[] objHolder = new Object[1];
            objHolder[0] = factory;
            SBUtils.freeAndNil(objHolder);
            factory = (TElSymmetricCryptoFactory)objHolder[0];
          }
          return;
        }
      }
    }
    // Reached when any cache is non-empty. Without FCacheEncryptionKey the cache serves a single
    // call and is then emptied.
    Key[0] = SBUtils.cloneArray(FCachedEncryptionKey);
    IV[0] = SBUtils.cloneArray(FCachedIV);
    MACKey[0] = SBUtils.cloneArray(FCachedMACKey);
    if (!(FCacheEncryptionKey)) {
      FCachedEncryptionKey = SBUtils.emptyArray();
      FCachedIV = SBUtils.emptyArray();
      FCachedMACKey = SBUtils.emptyArray();
    }
  }


  protected final byte[] addChecksumToKey(byte[] Key) {
    byte[] result = new byte[0];
    byte[] SumBuf = new byte[0];
    int i = 0;
    int KeyLen = 0;
    if (Key == null) KeyLen = 0; else KeyLen = Key.length;
    // CRC32 with a fixed initial value over the whole key; extractKey must use the same value.
    // Example: a 10-byte input becomes 14 bytes.
    i = SBCRC.crc32(Key, 0, KeyLen, -16842461);
    SumBuf = SBUtils.getBytes32(i);
    {  result = new byte[0];  result = new byte[KeyLen + 4]; };
    SBUtils.sbMove(Key, 0, result, 0, KeyLen);
    SBUtils.sbMove(SumBuf, 0, result, KeyLen, 4);
    { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = SumBuf; SBUtils.releaseArray(ref); SumBuf = ref[0]; }
    return result;
  }

  protected final byte[] extractKey(byte[] KeyWithChecksum) {
    byte[] result = new byte[0];
    int i = 0;
    int ClaimedSum = 0;
    int ActualSum = 0;
    int KeyLen = 0;
    if (KeyWithChecksum == null) ClaimedSum = 0; else ClaimedSum = KeyWithChecksum.length;
    // Anything shorter than the four checksum bytes is rejected before indexing.
    if (ClaimedSum < 4) throw new EElDataStorageSecurityHandlerError("Bad key material");
    if (KeyWithChecksum == null) ClaimedSum = 0; else ClaimedSum = KeyWithChecksum.length;
    KeyLen = ClaimedSum - 4;
    ActualSum = SBCRC.crc32(KeyWithChecksum, 0, KeyLen, -16842461);
    // the checksum is stored big-endian in the last four bytes
    i = ((KeyWithChecksum[KeyLen] & 0xff) << 24)
        | ((KeyWithChecksum[KeyLen + 1] & 0xff) << 16)
        | ((KeyWithChecksum[KeyLen + 2] & 0xff) << 8)
        | (KeyWithChecksum[KeyLen + 3] & 0xff);
    ClaimedSum = i;
    // A checksum mismatch means the handler released wrong or damaged key material.
    if (ClaimedSum != ActualSum) throw new EElDataStorageSecurityHandlerError("Bad key material");
    // Returns the bytes before the checksum.
    result = SBUtils.cloneArray(KeyWithChecksum, 0, KeyLen);
    return result;
  }

  protected final void readSecurityInfo(TElCustomDataStorage Storage, TElCustomDataStorageObject Obj, TObject Data) {
    byte[] Metadata = new byte[0];
    { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = Metadata; boolean found = Storage.dsGetSecMetadata(Obj, Data, ref); Metadata = ref[0]; if (!found) throw new EElDataStorageError("Object does not exist"); };
    try {
      load(Metadata);
    } finally {
    { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = Metadata; SBUtils.releaseArray(ref); Metadata = ref[0]; };
    }
  }

  protected final void processDataInfo(TElASN1ConstrainedTag Tag) {
    byte[] EncOID = new byte[0];
    byte[] EncParams = new byte[0];
    TElASN1ConstrainedTag CTag = null;
    int CurrIdx = 0;
    if (FVersion == 1) {
      // Version 1 is exactly SEQUENCE { INTEGER data size, SEQUENCE properties }.
      if ((Tag.getCount() != 2) || !Tag.getField(0).checkType((byte) 0x2, false) || !Tag.getField(1).checkType((byte) 0x30, true)) throw new EElDataStorageError("Bad security info");
      FDataSize = SBASN1Tree.asn1ReadInteger64((TElASN1SimpleTag) (Tag.getField(0)));
      FDataProps.loadFromTag((TElASN1ConstrainedTag) (Tag.getField(1)), false);
    } else if (FVersion == 2) {
      // Version 2 adds a third field, either an encoder AlgorithmIdentifier or NULL, and an
      // optional fourth SEQUENCE of user data.
      if ((Tag.getCount() < 3) || !Tag.getField(0).checkType((byte) 0x2, false) || !Tag.getField(1).checkType((byte) 0x30, true)) throw new EElDataStorageError("Bad security info");
      FDataSize = SBASN1Tree.asn1ReadInteger64((TElASN1SimpleTag) (Tag.getField(0)));
      FDataProps.loadFromTag((TElASN1ConstrainedTag) (Tag.getField(1)), false);
      if (Tag.getField(2).checkType((byte) 0x30, true)) {
        { TElASN1CustomTag algField = Tag.getField(2); { byte[][] oidRef = new byte[1][]; system.fpc_initialize_array_dynarr(oidRef, 0); oidRef[0] = EncOID; { byte[][] paramsRef = new byte[1][]; system.fpc_initialize_array_dynarr(paramsRef, 0); paramsRef[0] = EncParams; int status = SBPKCS7Utils.processAlgorithmIdentifier(algField, oidRef, paramsRef, false); EncOID = oidRef[0]; EncParams = paramsRef[0]; if (status != 0) throw new EElDataStorageError("Bad security info"); }; }; }
        // The previous handler is released before the factory creates the new one, which this
        // instance then owns.
        releaseEncodingHandler();
        FEncodingHandler = SBDataStorage.dataStorageEncodingHandlersFactory().createInstance(EncOID, EncParams);
        FReleaseEncodingHandler = true;
        { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = EncOID; SBUtils.releaseArray(ref); EncOID = ref[0]; };
        { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = EncParams; SBUtils.releaseArray(ref); EncParams = ref[0]; };
      } else if (Tag.getField(2).checkType((byte) 0x5, false)) { } else throw new EElDataStorageError("Bad security info");
      if ((Tag.getCount() >= 4) && Tag.getField(3).checkType((byte) 0x30, true)) {
        CTag = (TElASN1ConstrainedTag) (Tag.getField(3));
        CurrIdx = 0;
        // Tag 0x80 holds the unprotected user data and 0x81 the encrypted protected user data.
        // Either may be absent, but 0x80 must come first.
        if ((CTag.getCount() > CurrIdx) && CTag.getField(CurrIdx).checkType((byte) 0x80, false)) {
          FUnprotectedUserData = ((TElASN1SimpleTag) (CTag.getField(CurrIdx))).getContent();
          CurrIdx++;
        }
        if ((CTag.getCount() > CurrIdx) && CTag.getField(CurrIdx).checkType((byte) 0x81, false)) FEncryptedProtectedUserData = ((TElASN1SimpleTag) (CTag.getField(CurrIdx))).getContent();
      }
    }
    // Runs for both versions. It returns quietly when there is no stored user data or no key can
    // be recovered yet.
    tryDecryptProtectedUserData();
  }

  protected final void processKeyInfo(TElASN1ConstrainedTag Tag) {
    byte[] OID = new byte[0];
    TElDSCustomKeyProtectionHandler KPH = null;
    byte[] V = new byte[0];
    // Each key info is SEQUENCE { OID, OCTET STRING handler data }.
    if ((Tag.getCount() != 2) || !Tag.getField(0).checkType((byte) 0x6, false) || !Tag.getField(1).checkType((byte) 0x4, false)) throw new EElDataStorageError("Bad key info record");
    OID = ((TElASN1SimpleTag) (Tag.getField(0))).getContent();
    V = ((TElASN1SimpleTag) (Tag.getField(1))).getContent();
    try {
      // The OID picks the handler class from the factory. If load fails, the new handler is freed
      // before the error propagates.
      KPH = SBDataStorage.keyProtectionHandlersFactory().createInstance(OID);
      try {
        KPH.load(V);
      } catch (Throwable e) { { Object[] objRef = new Object[1]; objRef[0] = KPH; SBUtils.freeAndNil(objRef); KPH = (TElDSCustomKeyProtectionHandler)objRef[0]; }; throw e; }
      FKeyProtectionHandlers.add(KPH);
    } finally {  { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = OID; SBUtils.releaseArray(ref); OID = ref[0]; }; { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = V; SBUtils.releaseArray(ref); V = ref[0]; }; }
  }

  protected final void processAuthInfo(TElASN1ConstrainedTag Tag) {
    byte[] OID = new byte[0];
    byte[] Val = new byte[0];
    byte[] AlgOID = new byte[0];
    byte[] AlgParams = new byte[0];
    TElASN1ConstrainedTag Seq = null;
    TElASN1ConstrainedTag InnerSeq = null;
    long CurrOffset = 0;
    int Loc = 0;
    int idx = 0;
    // Auth info is SEQUENCE { OID, OCTET STRING }. An unrecognised OID leaves the current auth
    // type unchanged.
    if ((Tag.getCount() != 2) || !Tag.getField(0).checkType((byte) 0x6, false) || !Tag.getField(1).checkType((byte) 0x4, false)) throw new EElAuthInfoError("Bad data authentication info");
    OID = ((TElASN1SimpleTag) (Tag.getField(0))).getContent();
    Val = ((TElASN1SimpleTag) (Tag.getField(1))).getContent();
    try {
      if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_AUTHINFO_NONE))) FAuthInfoType = TSBDSDataAuthInfoType.aitNone;
      else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_AUTHINFO_BASIC))) {
        FAuthInfoType = TSBDSDataAuthInfoType.aitBasic;
        Seq = new TElASN1ConstrainedTag();
        try {
          // The basic value is SEQUENCE { AlgorithmIdentifier, OCTET STRING digest }, wrapped in
          // the outer OCTET STRING.
          if (!Seq.loadFromBuffer(Val, 0, Val == null ? 0 : Val.length)) throw new EElAuthInfoError("Bad data authentication info");
          if ((Seq.getCount() != 1) || !Seq.getField(0).checkType((byte) 0x30, true)) throw new EElAuthInfoError("Bad data authentication info");
          InnerSeq = (TElASN1ConstrainedTag) (Seq.getField(0));
          if ((InnerSeq.getCount() != 2) || !InnerSeq.getField(0).checkType((byte) 0x30, true) || !InnerSeq.getField(1).checkType((byte) 0x4, false)) throw new EElAuthInfoError("Bad data authentication info");
          { TElASN1CustomTag algField = InnerSeq.getField(0); { byte[][] oidRef = new byte[1][]; system.fpc_initialize_array_dynarr(oidRef, 0); oidRef[0] = AlgOID; { byte[][] paramsRef = new byte[1][]; system.fpc_initialize_array_dynarr(paramsRef, 0); paramsRef[0] = AlgParams; int status = SBPKCS7Utils.processAlgorithmIdentifier(algField, oidRef, paramsRef, false); AlgOID = oidRef[0]; AlgParams = paramsRef[0]; if (status != 0) throw new EElAuthInfoError("Bad data authentication info"); }; }; }
          FAuthDigestAlgOID = AlgOID;
          FAuthDigestAlgParams = AlgParams;
          FAuthDigestValue = ((TElASN1SimpleTag) (InnerSeq.getField(1))).getContent();
          FAuthDigestAlgInt = SBConstants.getAlgorithmByOID(AlgOID, false);
        } finally {  { Object[] objRef = new Object[1]; objRef[0] = Seq; SBUtils.freeAndNil(objRef); Seq = (TElASN1ConstrainedTag)objRef[0]; }; }
      } else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_AUTHINFO_EXTENDED))) {
        FAuthInfoType = TSBDSDataAuthInfoType.aitExtended;
        Seq = new TElASN1ConstrainedTag();
        try {
          if (!Seq.loadFromBuffer(Val, 0, Val == null ? 0 : Val.length)) throw new EElAuthInfoError("Bad data authentication info");
          if ((Seq.getCount() != 1) || !Seq.getField(0).checkType((byte) 0x30, true)) throw new EElAuthInfoError("Bad data authentication info");
          InnerSeq = (TElASN1ConstrainedTag) (Seq.getField(0));
          // The extended value starts with the digest AlgorithmIdentifier, INTEGER block size,
          // INTEGER hash size and ENUMERATED location.
          if ((InnerSeq.getCount() < 4) || !InnerSeq.getField(0).checkType((byte) 0x30, true) || !InnerSeq.getField(1).checkType((byte) 0x2, false) || !InnerSeq.getField(2).checkType((byte) 0x2, false) || !InnerSeq.getField(3).checkType((byte) 0xa, false)) throw new EElAuthInfoError("Bad data authentication info");
          { TElASN1CustomTag algField = InnerSeq.getField(0); { byte[][] oidRef = new byte[1][]; system.fpc_initialize_array_dynarr(oidRef, 0); oidRef[0] = AlgOID; { byte[][] paramsRef = new byte[1][]; system.fpc_initialize_array_dynarr(paramsRef, 0); paramsRef[0] = AlgParams; int status = SBPKCS7Utils.processAlgorithmIdentifier(algField, oidRef, paramsRef, false); AlgOID = oidRef[0]; AlgParams = paramsRef[0]; if (status != 0) throw new EElAuthInfoError("Bad data authentication info"); }; }; }
          FAuthDigestAlgOID = AlgOID;
          FAuthDigestAlgInt = SBConstants.getAlgorithmByOID(AlgOID, false);
          { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = AlgOID; SBUtils.releaseArray(ref); AlgOID = ref[0]; };
          FAuthDigestAlgParams = AlgParams;
          { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = AlgParams; SBUtils.releaseArray(ref); AlgParams = ref[0]; };
          FAuthBlockSize = SBASN1Tree.asn1ReadInteger64((TElASN1SimpleTag) (InnerSeq.getField(1)));
          // A block size of zero or less would break every offset division, so it is rejected
          // here.
          if (FAuthBlockSize <= 0) throw new EElAuthInfoError("Bad data authentication info");
          FAuthHashSize = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag) (InnerSeq.getField(2)));
          Loc = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag) (InnerSeq.getField(3)));
          // Maps the stored location code to the enum; an unknown code is an error.
          if ((SBDataStorage.SB_DIGEST_LOCATION_LOCAL & 0xff) == Loc) FAuthDigestLocation = TSBDSDigestLocation.dlLocal;
          else if ((SBDataStorage.SB_DIGEST_LOCATION_EMBEDDED_TO_DATA & 0xff) == Loc) FAuthDigestLocation = TSBDSDigestLocation.dlEmbedded;
          else if ((SBDataStorage.SB_DIGEST_LOCATION_APPENDED_TO_DATA & 0xff) == Loc) FAuthDigestLocation = TSBDSDigestLocation.dlAppended;
          else throw new EElAuthInfoError("Bad data authentication info");
          if (FAuthDigestLocation == TSBDSDigestLocation.dlLocal) {
            // Local digests must follow as a SEQUENCE of OCTET STRINGs, one per block in order.
            if ((InnerSeq.getCount() < 5) || !InnerSeq.getField(4).checkType((byte) 0x30, true)) throw new EElAuthInfoError("Bad data authentication info");
            InnerSeq = (TElASN1ConstrainedTag) (InnerSeq.getField(4));
            CurrOffset = 0;
            for (idx = 0;idx <= InnerSeq.getCount() - 1; idx++) {
              if (!InnerSeq.getField(idx).checkType((byte) 0x4, false)) throw new EElAuthInfoError("Bad data authentication info");
              // Offsets are assigned as block index times block size and are appended to any
              // entries already in FAuthDigests.
              FAuthDigests.add(new TElDSDataBlockHash(CurrOffset, ((TElASN1SimpleTag) (InnerSeq.getField(idx))).getContent()));
              CurrOffset += FAuthBlockSize;
            }
          }
        } finally {  { Object[] objRef = new Object[1]; objRef[0] = Seq; SBUtils.freeAndNil(objRef); Seq = (TElASN1ConstrainedTag)objRef[0]; }; }
      }
    } finally {  { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = OID; SBUtils.releaseArray(ref); OID = ref[0]; }; { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = Val; SBUtils.releaseArray(ref); Val = ref[0]; }; }
  }

  protected final void saveDataInfo(TElASN1ConstrainedTag Tag) {
    TElASN1ConstrainedTag CTag = null;
    TElASN1SimpleTag STag = null;
    byte[] EncHandlerOID = new byte[0];
    byte[] EncHandlerPars = new byte[0];
    CTag = Tag;
    CTag.setTagId((byte) 0x30);
    STag = (TElASN1SimpleTag) (Tag.getField(Tag.addField(false)));
    // Field order matches processDataInfo: size, properties, then version 2 fields.
    SBASN1Tree.asn1WriteInteger64(STag, FDataSize);
    CTag = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
    FDataProps.saveToTag(CTag);
    if (FVersion >= 2) {
      // A NULL marks that no encoder is used; processDataInfo accepts only NULL or an
      // AlgorithmIdentifier here.
      if (FEncodingHandler == null) {
        STag = (TElASN1SimpleTag) (Tag.getField(Tag.addField(false)));
        STag.setTagId((byte) 0x5);
      } else {
        EncHandlerOID = FEncodingHandler.getOID();
        EncHandlerPars = FEncodingHandler.internalSave();
        CTag = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
        SBPKCS7Utils.saveAlgorithmIdentifier(CTag, EncHandlerOID, EncHandlerPars, (byte) (0), true);
        { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = EncHandlerOID; SBUtils.releaseArray(ref); EncHandlerOID = ref[0]; };
        { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = EncHandlerPars; SBUtils.releaseArray(ref); EncHandlerPars = ref[0]; };
      }
      // Without user data the fourth field is NULL. processDataInfo skips it because it is not a
      // SEQUENCE.
      if (((FEncryptedProtectedUserData!=null?FEncryptedProtectedUserData.length:0) <= 0) && ((FUnprotectedUserData!=null?FUnprotectedUserData.length:0) <= 0)) {
        STag = (TElASN1SimpleTag) (Tag.getField(Tag.addField(false)));
        STag.setTagId((byte) 0x5);
        return;
      }
      CTag = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
      CTag.setTagId((byte) 0x30);
      // Unprotected data goes first under 0x80, then protected data under 0x81, the order
      // processDataInfo reads.
      if ((FUnprotectedUserData==null?0:FUnprotectedUserData.length) > 0) {
        STag = (TElASN1SimpleTag) (CTag.getField(CTag.addField(false)));
        STag.setTagId((byte) 0x80);
        STag.setContent(SBUtils.cloneArray(FUnprotectedUserData));
      }
      if ((FEncryptedProtectedUserData==null?0:FEncryptedProtectedUserData.length) > 0) {
        STag = (TElASN1SimpleTag) (CTag.getField(CTag.addField(false)));
        STag.setTagId((byte) 0x81);
        STag.setContent(SBUtils.cloneArray(FEncryptedProtectedUserData));
      }
    }
  }


	protected final void saveKeyInfo(TElDSCustomKeyProtectionHandler Handler, TElASN1ConstrainedTag Tag)
	{
		byte[] buf;
		TElASN1SimpleTag subTag = null;
		int index;

		// SEQUENCE { OBJECT IDENTIFIER, OCTET STRING }
		((TElASN1CustomTag)Tag).setTagId((byte)48);
		index = Tag.addField(false);
		subTag = (TElASN1SimpleTag)Tag.getField(index);
		((TElASN1CustomTag)subTag).setTagId((byte)6);
		subTag.setContent(Handler.getOID());

		index = Tag.addField(false);
		subTag = (TElASN1SimpleTag)Tag.getField(index);
		((TElASN1CustomTag)subTag).setTagId((byte)4);
		// The handler's own serialization becomes the OCTET STRING value that processKeyInfo
		// passes to load.
		buf = Handler.save();
		subTag.setContent(buf);
	}

	protected final void saveAuthInfo(TElASN1ConstrainedTag Tag)
	{
		byte[] buf = new byte[0];
		TElASN1SimpleTag subTag = null, valueTag = null, simpleTag = null;
		TElASN1ConstrainedTag seqTag = null, innerSeqTag = null;
		int index, i, len;
		int size, location;

		size  = 0;
		location = 0;
		
		// SEQUENCE { OBJECT IDENTIFIER, OCTET STRING }
		((TElASN1CustomTag)Tag).setTagId((byte)48);
		
		index = Tag.addField(false);
		subTag = (TElASN1SimpleTag)Tag.getField(index);
		((TElASN1CustomTag)subTag).setTagId((byte)6);

		index = Tag.addField(false);
		valueTag = (TElASN1SimpleTag)Tag.getField(index);
		((TElASN1CustomTag)valueTag).setTagId((byte)4);

		// Auth type none writes the none OID with an empty value.
		if (FAuthInfoType.fpcOrdinal() == 0)
		{
			subTag.setContent(TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_AUTHINFO_NONE));
			valueTag.setContent(SBUtils.emptyArray());
		}
		else if (getAuthInfoType().fpcOrdinal() == 1)
		{
			subTag.setContent(TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_AUTHINFO_BASIC));
			
			seqTag = new TElASN1ConstrainedTag();
			try
			{
			((TElASN1CustomTag)seqTag).setTagId((byte)48);
			
			index = seqTag.addField(true);
			innerSeqTag = (TElASN1ConstrainedTag)seqTag.getField(index);
			// The OID is refreshed from the algorithm number, so a changed digest algorithm is
			// saved consistently.
			FAuthDigestAlgOID = SBConstants.getOIDByAlgorithm(FAuthDigestAlgInt);
		    SBPKCS7Utils.saveAlgorithmIdentifier(innerSeqTag, FAuthDigestAlgOID, FAuthDigestAlgParams, (byte)0, true);

		    index = seqTag.addField(false);
		    simpleTag = (TElASN1SimpleTag)seqTag.getField(index);
		    ((TElASN1CustomTag)simpleTag).setTagId((byte)4);
		    // For basic auth this is the digest writeObject collected; it is empty on the first
		    // save.
		    simpleTag.setContent(FAuthDigestValue);
		    
		    // the first pass only reports the needed size, the second one writes the data
		    size = 0;
		    byte[][] bufRef = new byte[][] {buf};
		    int[] sizeRef = new int[] {size};
		    seqTag.saveToBuffer(bufRef, 0, sizeRef);
		    buf = bufRef[0];
		    size = sizeRef[0];
            buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);

            bufRef = new byte[][] {buf};
            sizeRef = new int[] {size};
            seqTag.saveToBuffer(bufRef, 0, sizeRef);
            buf = bufRef[0];
            size = sizeRef[0];
            buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);

			valueTag.setContent(SBUtils.cloneArray(buf));

			bufRef = new byte[][] {buf};
			SBUtils.releaseArray(bufRef);
			buf = bufRef[0];
			}
			finally
			{
				Object[] objRef = new Object[] {seqTag};
				SBUtils.freeAndNil(objRef);
				seqTag = (TElASN1ConstrainedTag)objRef[0];
			}
		}
		else if (getAuthInfoType().fpcOrdinal() == 2)
		{
			subTag.setContent(TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_AUTHINFO_EXTENDED));
			
			seqTag = new TElASN1ConstrainedTag();
			try
			{
			((TElASN1CustomTag)seqTag).setTagId((byte)48);
			
			index = seqTag.addField(true);
			innerSeqTag = (TElASN1ConstrainedTag)seqTag.getField(index);
			FAuthDigestAlgOID = SBConstants.getOIDByAlgorithm(FAuthDigestAlgInt);
		    SBPKCS7Utils.saveAlgorithmIdentifier(innerSeqTag, FAuthDigestAlgOID, FAuthDigestAlgParams, (byte)0, true);

		    index = seqTag.addField(false);
		    simpleTag = (TElASN1SimpleTag)seqTag.getField(index);
		    // Block and hash sizes are written in the order processAuthInfo reads them.
		    SBASN1Tree.asn1WriteInteger64(simpleTag, FAuthBlockSize);

		    index = seqTag.addField(false);
		    simpleTag = (TElASN1SimpleTag)seqTag.getField(index);
		    SBASN1Tree.asn1WriteInteger(simpleTag, FAuthHashSize);

		    index = seqTag.addField(false);
		    simpleTag = (TElASN1SimpleTag)seqTag.getField(index);
		    // Location ordinals 0, 1 and 2 map to local, appended and embedded codes; any other
		    // ordinal is an internal error.
		    switch (FAuthDigestLocation.fpcOrdinal())
		    {
		    case 0:
		    	location = SBDataStorage.SB_DIGEST_LOCATION_LOCAL & 0xFF;
		    	break;
		    case 1:
		    	location = SBDataStorage.SB_DIGEST_LOCATION_APPENDED_TO_DATA & 0xFF;
		    	break;
		    case 2:
		    	location = SBDataStorage.SB_DIGEST_LOCATION_EMBEDDED_TO_DATA & 0xFF;
		    	break;
		    default:
		    	throw new EElAuthInfoError("Internal error");
		    }
		    SBASN1Tree.asn1WriteInteger(simpleTag, location);
		    // ENUMERATED
		    ((TElASN1CustomTag)simpleTag).setTagId((byte)10);
	
		    // local digests are stored right in the auth info
		    if (FAuthDigestLocation.fpcOrdinal() == 0)
		    {
		    	index = seqTag.addField(true);
		    	innerSeqTag = (TElASN1ConstrainedTag)seqTag.getField(index);
		    	((TElASN1CustomTag)innerSeqTag).setTagId((byte)48);
		    	
		         for (i = 0, len = FAuthDigests.getCount() - 1; i <= len; i++)
                 {
                    index = innerSeqTag.addField(false);
                    simpleTag = (TElASN1SimpleTag)innerSeqTag.getField(index);
                    ((TElASN1CustomTag)simpleTag).setTagId((byte)4);
                    simpleTag.setContent(
                    		((TElDSDataBlockHash)FAuthDigests.getItem(i)).getHash());
                 }
		    }

		    // the first pass only reports the needed size, the second one writes the data
		    size = 0;
		    byte[][] bufRef = new byte[][] {buf};
		    int[] sizeRef = new int[] {size};
		    seqTag.saveToBuffer(bufRef, 0, sizeRef);
		    buf = bufRef[0];
		    size = sizeRef[0];
            buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);

            bufRef = new byte[][] {buf};
            sizeRef = new int[] {size};
            seqTag.saveToBuffer(bufRef, 0, sizeRef);
            buf = bufRef[0];
            size = sizeRef[0];
            buf = (byte[])system.fpc_setlength_dynarr_generic(buf, new byte[size], false, true);

			valueTag.setContent(SBUtils.cloneArray(buf));

			bufRef = new byte[][] {buf};
			SBUtils.releaseArray(bufRef);
			buf = bufRef[0];
			}
			finally
			{
				Object[] objRef = new Object[] {seqTag};
				SBUtils.freeAndNil(objRef);
				seqTag = (TElASN1ConstrainedTag)objRef[0];
			}
		}
	}

	protected final int addKeyProtectionHandler(TElDSCustomKeyProtectionHandler Value)
    {
        int result = 0;
        // Returns the index the list assigned to the handler.
        result = FKeyProtectionHandlers.add(Value);
        return result;
    }

    protected final TElDSCustomKeyProtectionHandler getKeyProtectionHandler(int Index)
    {
        TElDSCustomKeyProtectionHandler result = null;
        result = (TElDSCustomKeyProtectionHandler) FKeyProtectionHandlers.getItem(Index);
        return result;
    }

    protected final int getKeyProtectionHandlerCount()
    {
        int result = 0;
        result = FKeyProtectionHandlers.getCount();
        return result;
    }

    protected final void clearKeyProtectionHandlers()
    {
    	int i, ii;
    	
        // Handlers are owned here, so each is freed before the list is cleared.
        for (i = 0, ii = FKeyProtectionHandlers.getCount() - 1; i <= ii; i++)
        {
        	((TElDSCustomKeyProtectionHandler)FKeyProtectionHandlers.getItem(i)).Free();
        }
        FKeyProtectionHandlers.clear();
    }

    protected final void tryDecryptProtectedUserData()
    {
        byte[] Key = new byte[0];
        byte[] IV = new byte[0];
        byte[] MACKey = new byte[0];
        byte[] LocalKey = new byte[0], LocalIV = new byte[0];

        byte[] Tmp = new byte[0];
        TElSymmetricCryptoFactory Fac = null;
        TElSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KM = null;
        int TmpSize = 0;

        // Without stored user data the plain form is emptied too.
        if ((FEncryptedProtectedUserData != null ? FEncryptedProtectedUserData.length : 0) <= 0)
        {
            FDecryptedProtectedUserData = new byte[0];
            return;
        }

        // 28682: the data is stored unencrypted
        if (getDataEncryptionAlgorithm() == 28682)
        {
            FDecryptedProtectedUserData = SBUtils.cloneArray(FEncryptedProtectedUserData);
            return;
        }

        // Without a recoverable key the stored form stays encrypted and the plain form is left
        // untouched. getProtectedUserData retries later.
        if (!canDecrypt())
            return;

        byte[][] keyRef = new byte[][] {Key};
        byte[][] ivRef = new byte[][] {IV};
        byte[][] macKeyRef = new byte[][] {MACKey};
        prepareDecryption(keyRef, ivRef, macKeyRef);
        Key = keyRef[0];
        IV = ivRef[0];
        MACKey = macKeyRef[0];

        byte[][] localKeyRef = new byte[][] {LocalKey};
        byte[][] localIVRef = new byte[][] {LocalIV};
        // User data is encrypted under a key and IV derived from the data key and IV, not under
        // them directly.
        generateProtectedUserDataParams(Key, IV, localKeyRef, localIVRef);
        LocalKey = localKeyRef[0];
        LocalIV = localIVRef[0];

        try
        {

            Fac = new TElSymmetricCryptoFactory();
            try
            {
            Crypto = Fac.createInstance(getDataEncryptionAlgorithm(), TSBSymmetricCryptoMode.cmDefault);
        	}
        	finally
        	{
        		Object[] objRef = new Object[] {Fac};
        		SBUtils.freeAndNil(objRef);
        		Fac = (TElSymmetricCryptoFactory)objRef[0];
        	}

            try
            {
            KM = new TElSymmetricKeyMaterial(null);
            try
            {
            // PKCS#5 padding, so the ciphertext length is a whole number of cipher blocks.
            Crypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);

            KM.setKey(LocalKey);
            KM.setIV(LocalIV);

            // The output buffer is 32 bytes larger than the ciphertext.
            TmpSize = (FEncryptedProtectedUserData != null ? FEncryptedProtectedUserData.length : 0) + 32;
            Tmp = (byte[])system.fpc_setlength_dynarr_generic(Tmp, new byte[TmpSize], false, true);
			Crypto.setKeyMaterial(KM);
			byte[][] tmpRef = new byte[][] {Tmp};
			Crypto.decrypt(FEncryptedProtectedUserData, 0, FEncryptedProtectedUserData != null ? FEncryptedProtectedUserData.length : 0, tmpRef, 0, TmpSize);
			Tmp = tmpRef[0];

			try
			{
				// The decrypted bytes must end in a valid CRC32. Otherwise the plain form becomes
				// empty, unless SBUtils.defaultExceptionHandler asks for a rethrow.
				FDecryptedProtectedUserData = checkAndTrimChecksumFromProtUserData(SBUtils.cloneArray(Tmp, 0, TmpSize));
			}
			catch (Exception e)
			{
                if (SBUtils.defaultExceptionHandler(e))
                    throw e;
				FDecryptedProtectedUserData = new byte[0];
			}
			tmpRef = new byte[][] {Tmp};
            SBUtils.releaseArray(tmpRef);
            Tmp = tmpRef[0];

        	}
        	finally
        	{
        		Object[] objRef = new Object[] {KM};
        		SBUtils.freeAndNil(objRef);
        		KM = (TElSymmetricKeyMaterial)objRef[0];
        	}
        	}
        	finally
        	{
        		Object[] objRef = new Object[] {Crypto};
        		SBUtils.freeAndNil(objRef);
        		Crypto = (TElSymmetricCrypto)objRef[0];
        	}
        }
        finally
        {
            keyRef = new byte[][] {Key};
            SBUtils.releaseArray(keyRef);
            Key = keyRef[0];
            ivRef = new byte[][] {IV};
            SBUtils.releaseArray(ivRef);
            IV = ivRef[0];
            macKeyRef = new byte[][] {MACKey};
            SBUtils.releaseArray(macKeyRef);
            MACKey = macKeyRef[0];
            localKeyRef = new byte[][] {LocalKey};
            SBUtils.releaseArray(localKeyRef);
            LocalKey = localKeyRef[0];
            localIVRef = new byte[][] {LocalIV};
            SBUtils.releaseArray(localIVRef);
            LocalIV = localIVRef[0];
        }
    }

    protected final void encryptProtectedUserData(byte[] Key, byte[] IV)
    {
        byte[] LocalKey = new byte[0], LocalIV = new byte[0];

        byte[] Tmp = new byte[0];
        TElSymmetricCryptoFactory Fac = null;
        TElSymmetricCrypto Crypto = null;
        TElSymmetricKeyMaterial KM = null;
        int TmpSize = 0;
        byte[] EncSrc = new byte[0];

        EncSrc = SBUtils.emptyArray();
        // With no plain user data the stored form is emptied, and saveDataInfo then omits it.
        if ((FDecryptedProtectedUserData != null ? FDecryptedProtectedUserData.length : 0) <= 0)
        {
            FEncryptedProtectedUserData = new byte[0];
            return;
        }

        // 28682: the data is stored unencrypted
        if (getDataEncryptionAlgorithm() == 28682)
        {
            FEncryptedProtectedUserData = SBUtils.cloneArray(FDecryptedProtectedUserData);
            return;
        }

        byte[][] localKeyRef = new byte[][] {LocalKey};
        byte[][] localIVRef = new byte[][] {LocalIV};
        // Derives the same local key and IV that tryDecryptProtectedUserData uses, so it can read
        // this output.
        generateProtectedUserDataParams(Key, IV, localKeyRef, localIVRef);
        LocalKey = localKeyRef[0];
        LocalIV = localIVRef[0];

        try
        {

        Fac = new TElSymmetricCryptoFactory();
        try
        {
        Crypto = Fac.createInstance(getDataEncryptionAlgorithm(), TSBSymmetricCryptoMode.cmDefault);
        }
        finally {
            Object[] objRef = new Object[] {Fac};
            SBUtils.freeAndNil(objRef);
            Fac = (TElSymmetricCryptoFactory)objRef[0];
        }

        try
        {
        KM = new TElSymmetricKeyMaterial(null);
        try
        {
        Crypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
        KM.setKey(LocalKey);
        KM.setIV(LocalIV);

        // The CRC32 appended here is what checkAndTrimChecksumFromProtUserData verifies after
        // decryption.
        EncSrc = addChecksumToProtUserData(FDecryptedProtectedUserData);
        
        // Leaves 64 bytes of headroom for padding beyond the input length.
        TmpSize = (EncSrc != null ? EncSrc.length : 0) + 64;
        Tmp = (byte[])system.fpc_setlength_dynarr_generic(Tmp, new byte[TmpSize], false, true);
        Crypto.setKeyMaterial(KM);
        byte[][] tmpRef = new byte[][] {Tmp};
        Crypto.encrypt(EncSrc, 0, EncSrc != null ? EncSrc.length : 0, tmpRef, 0, TmpSize);
        Tmp = tmpRef[0];
        FEncryptedProtectedUserData = SBUtils.cloneArray(Tmp, 0, TmpSize);
        tmpRef = new byte[][] {Tmp};
        SBUtils.releaseArray(tmpRef);
        Tmp = tmpRef[0];
        }
        finally
        {
        	Object[] objRef = new Object[] {KM};
        	SBUtils.freeAndNil(objRef);
        	KM = (TElSymmetricKeyMaterial)objRef[0];
        }
        }
        finally
        {
        	Object[] objRef = new Object[] {Crypto};
        	SBUtils.freeAndNil(objRef);
        	Crypto = (TElSymmetricCrypto)objRef[0];
        }
        }
        finally
        {
            localKeyRef = new byte[][] {LocalKey};
            SBUtils.releaseArray(localKeyRef);
            LocalKey = localKeyRef[0];
            localIVRef = new byte[][] {LocalIV};
            SBUtils.releaseArray(localIVRef);
            LocalIV = localIVRef[0];
        }

    }

    protected final void generateProtectedUserDataParams(byte[] BaseKey, byte[] BaseIV, byte[][] Key, byte[][] IV)
    {
        TSBDataStorageGenerateProtectedUserDataParamsVars FnParent = new TSBDataStorageGenerateProtectedUserDataParamsVars();
        
        // key and IV are derived from the base values with the PRF (algorithm 28932)
        Key[0] = prf(FnParent, 28932, BaseKey, SBUtils.bytesOfString("key"), (BaseKey != null ? BaseKey.length : 0));
        // Each output is as long as its input. Example: a 32-byte key and a 16-byte IV derive a
        // 32-byte key and a 16-byte IV.
        IV[0] = prf(FnParent, 28932, BaseIV, SBUtils.bytesOfString("iv"), (BaseIV != null ? BaseIV.length : 0));
    }

    
	// Expands secret and seed to the requested number of bytes (HMAC-based P_hash construction)
	public static final byte[] prf(TSBDataStorageGenerateProtectedUserDataParamsVars parentFrame,
			int hashAlg, byte[] secret, byte[] seed, int length)
	{
		byte[] result = new byte[0];
		byte[] workingHash = new byte[0];
		byte[] v1 = new byte[0];
		
		int hashIndex, i, hashSize;
		
		TElHashFunction hf = null;
		// Only hash algorithms with an HMAC counterpart can be used; 32767 signals none.
		hashIndex = SBConstants.getHMACAlgorithmByHashAlgorithm(hashAlg);
		// 32767 marks an unknown algorithm
		if (hashIndex == 32767)
		{
			throw new EElDataStorageSecurityHandlerError("Unsupported HMAC algorithm");
		}
		else
		{
			hashSize = (TElHashFunction.getDigestSizeBits(TElHashFunction.class, hashAlg, null) >>> 3);
			// Number of whole digest blocks needed. Example: length 20 with a 32-byte hash needs
			// one block, and length 40 needs two.
			int tmpVar = (length - 1) / hashSize + 1;
			result = new byte[tmpVar*hashSize];
			TElHMACKeyMaterial km = new TElHMACKeyMaterial(null);
			km.setKey(secret);
			hf = new TElHashFunction(hashIndex, km);
			hf.update(seed);
			// The first chain value is HMAC(secret, seed).
			workingHash = hf.finish();
			try
			{
				int stop = tmpVar - 1;
				i = 0;
				if (stop >= i)
				{
					i--;
					do
					{
						i++;
						// Each output block is HMAC(chain value plus seed), and the chain value
						// then advances to HMAC(chain value).
						hf.reset();
						hf.update(workingHash);
						hf.update(seed);
						v1 = hf.finish();
						SBUtils.sbMove(v1, 0, result, i*hashSize, hashSize);
						byte[][] tmpVar1 = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpVar1,0);
						tmpVar1[0] = v1;
						SBUtils.releaseArray(tmpVar1);
						v1 = tmpVar1[0];
						hf.reset();
						hf.update(workingHash);
						workingHash = hf.finish();
					}
					while (!(stop <= i));
				}
				Object[] tmpVar2 = new Object[1];
				tmpVar2[0] = hf;
				SBUtils.freeAndNil(tmpVar2);
				hf = (TElHashFunction) tmpVar2[0];
				Object[] tmpVar3 = new Object[1];
				tmpVar3[0] = km;
				SBUtils.freeAndNil(tmpVar3);
				km = (TElHMACKeyMaterial) tmpVar3[0];
				// Trims the whole-block output down to the requested length.
				result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[length], false, true);
			}
			finally
			{
				byte[][] tmpVar4 = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpVar4,0);
				tmpVar4[0] = workingHash;
				SBUtils.releaseArray(tmpVar4);
				workingHash = tmpVar4[0];
			}
		}
		
		return result;
	}
    
	// Verifies and removes the 4-byte CRC32 checksum at the end of arr
	protected final byte[] checkAndTrimChecksumFromProtUserData(byte[] arr)
	{
		byte[] result = new byte[0];
		int arrLn;
		int givenSum, computedSum;
		
		arrLn = (arr != null) ? arr.length : 0;
		if (arrLn >= 4)
		{
			// This CRC32 uses the default variant, unlike the key checksum, and must match
			// addChecksumToProtUserData.
			computedSum = SBCRC.crc32(arr, 0, arrLn - 4);
			// The last four bytes are read big-endian.
			givenSum = (((arr[arrLn - 4] & 0xFF) << 24) | ((arr[arrLn - 3] & 0xFF) << 16) | ((arr[arrLn - 2] & 0xFF) << 8) | ((arr[arrLn - 1] & 0xFF)));
			if (givenSum == computedSum)
				result = SBUtils.cloneArray(arr, 0, arr.length - 4);
			else
				throw new EElDataStorageSecurityHandlerError("Bad user data checksum");
		}
		else
			throw new EElDataStorageSecurityHandlerError("Bad user data checksum");
		return result;
	}
    
	protected final byte[] addChecksumToProtUserData(byte[] arr)
	{
		byte[] result = new byte[0];
		int lnArr, chSum;
        
		byte[] chSumArr = new byte[0];
		
		lnArr = (arr != null) ? arr.length : 0;
		// The checksum covers the whole plain input and is appended after it.
		chSum = SBCRC.crc32(arr, 0, lnArr);
		chSumArr = SBUtils.getBytes32(chSum);
		result = SBUtils.sbConcatArrays(arr, chSumArr);
		byte[][] tmpVar = new byte[1][];
		system.fpc_initialize_array_dynarr(tmpVar,0);
		tmpVar[0] = chSumArr;
		SBUtils.releaseArray(tmpVar);
		chSumArr = tmpVar[0];
		return result;
	}
    
	protected final void handleEncStreamHashResultAvailable(TObject sender)
	{
		// Keeps a copy of the hash the encrypting stream reports; any other sender clears the
		// digest.
		if (!(sender instanceof TElChunkedEncryptingStream))
			FAuthDigestValue = new byte[0];
		else
			FAuthDigestValue = SBUtils.cloneArray(((TElChunkedEncryptingStream)sender).getHashResult());
	}
		
	protected final byte[] saveUnsignedTrailerContent()
	{
		byte[] result = new byte[0];
		
		TElASN1ConstrainedTag contentSeq = null;
		TSBDataStorageSaveUnsignedTrailerContentVars frame = new TSBDataStorageSaveUnsignedTrailerContentVars();
		
		contentSeq = new TElASN1ConstrainedTag();
		try
		{
			// SEQUENCE
			contentSeq.setTagId((byte)48);
			// If the authentication info is of the hash type and a digest is available, add a "data hash" property to the output.
			if ((getAuthInfoType().fpcOrdinal() == 1) && (((FAuthDigestValue != null) ? FAuthDigestValue.length : 0) > 0))
				addOIDValuePair(frame, contentSeq, TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_TRAILER_PROPERTY_DATA_HASH), generateHashStructure(frame, FAuthDigestAlgInt, FAuthDigestValue));

			// Write metadata hash property
			addOIDValuePair(frame, contentSeq, TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_TRAILER_PROPERTY_METADATA_HASH), generateHashStructure(frame, FAuthDigestAlgInt, calculateMetadataHash(FAuthDigestAlgInt)));

			// Query the required buffer size.
			frame.Size = 0;
			byte[][] tmpBuf = new byte[1][];
			tmpBuf[0] = result;
			int[] tmpSize = new int[1];
			tmpSize[0] = frame.Size;
			contentSeq.saveToBuffer(tmpBuf, 0, tmpSize);
			result = tmpBuf[0];
			frame.Size = tmpSize[0];
			// Allocate memory and write the content.
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[frame.Size], false, true);
			byte[][] tmpBuf1 = new byte[1][];
			tmpBuf1[0] = result;
			int[] tmpSize1 = new int[1];
			tmpSize1[0] = frame.Size;
			contentSeq.saveToBuffer(tmpBuf1, 0, tmpSize1);
			result = tmpBuf1[0];
			frame.Size = tmpSize1[0];
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[frame.Size], false, true);
		}
		finally
		{
			Object[] tmpVar = new Object[1];
			tmpVar[0] = contentSeq;
			SBUtils.freeAndNil(tmpVar);
			contentSeq = (TElASN1ConstrainedTag) tmpVar[0];
		}
		
		return result;
	}
	
	// Adds a property sequence made of the given OID and value to the parent tag.
	public static final void addOIDValuePair(TSBDataStorageSaveUnsignedTrailerContentVars frame, TElASN1ConstrainedTag sequenceTag, byte[] oid, byte[] value )
	{
		TElASN1ConstrainedTag seq = null;
		TElASN1SimpleTag elem = null;
		
		seq = (TElASN1ConstrainedTag)sequenceTag.getField(sequenceTag.addField(true));
		// Form the property sequence
		seq.setTagId((byte)48);
		// Property name - OID
		elem = (TElASN1SimpleTag)seq.getField(seq.addField(false));
		elem.setTagId((byte)6);
		elem.setContent(oid);
		// Property value, written without its own header
		elem = (TElASN1SimpleTag)seq.getField(seq.addField(false));
		elem.setWriteHeader(false);
		elem.setContent(value);
	}
	
	// Generates an ASN.1 hash value structure that holds the hash algorithm identifier and the hash value.
	public static final byte[] generateHashStructure(TSBDataStorageSaveUnsignedTrailerContentVars frame, int digestAlg, byte[] hashValue)
	{
		byte[] result = new byte[0];
		
		TElASN1SimpleTag tmpElem = null;
		TElASN1ConstrainedTag algSeq, seq = null;
		
		seq = new TElASN1ConstrainedTag();
		try
		{
			seq.setTagId((byte)48);
			// Add algorithm identifier to the result.
			algSeq = (TElASN1ConstrainedTag)seq.getField(seq.addField(true));
			algSeq.setTagId((byte)48);
			SBPKCS7Utils.saveAlgorithmIdentifier(algSeq, SBConstants.getOIDByAlgorithm(digestAlg), SBUtils.emptyArray(), (byte)0, true);
			// Add hash value as an OCTET STRING
			tmpElem = (TElASN1SimpleTag)seq.getField(seq.addField(false));
			tmpElem.setTagId((byte)4);
			tmpElem.setContent(SBUtils.cloneArray(hashValue));
			// Query the required buffer size.
			frame.Size = 0;
			byte[][] tmpBuf = new byte[1][];
			tmpBuf[0] = result;
			int[] tmpSize = new int[1];
			tmpSize[0] = frame.Size;
			seq.saveToBuffer(tmpBuf, 0, tmpSize);
			result = tmpBuf[0];
			frame.Size = tmpSize[0];
			// Allocate memory and write the content.
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[frame.Size], false, true);
			byte[][] tmpBuf1 = new byte[1][];
			tmpBuf1[0] = result;
			int[] tmpSize1 = new int[1];
			tmpSize1[0] = frame.Size;
			seq.saveToBuffer(tmpBuf1, 0, tmpSize1);
			result = tmpBuf1[0];
			frame.Size = tmpSize1[0];
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[frame.Size], false, true);
		}
		finally
		{
			Object[] tmpVar = new Object[1];
			tmpVar[0] = seq;
			SBUtils.freeAndNil(tmpVar);
			seq = (TElASN1ConstrainedTag) tmpVar[0];
		}
		
		return result;
	}
	
	// Calculates the hash of the serialized metadata with the given algorithm.
	protected final byte[] calculateMetadataHash(int alg)
	{
		byte[] result = new byte[0];
		
		TElHashFunction function = new TElHashFunction(alg, (TElCustomCryptoProvider)null);
		try
		{
			function.update(FSerializedMetadata, 0, (FSerializedMetadata != null) ? FSerializedMetadata.length : 0);
			result = function.finish();
		}
		finally
		{
			function.Free();
		}
		
		return result;
	}
	
	protected final byte[] signContent(byte[] data)
	{
		int tmpVar1;
		TSBInteger size = new TSBInteger();
		byte[] result = new byte[0];
		
		TElMessageSigner signer = new TElMessageSigner(null);
		try
		{
			// The OnSigningPrepared event runs after these settings and before signing, so a
			// handler can adjust the signer.
			signer.setHashAlgorithm(FSignatureHashAlgorithm);
			signer.setSigningTime(SBUtils.utcNow());
			signer.setCertStorage(FSigningCertificates);
			signer.setIncludeCertificates(true);
			// Option value 49 is passed to the signer unchanged.
			signer.setSigningOptions((short)49);
            
			// Give a chance to set extra attributes to a user.
			if (FOnSigningPrepared.method.code != null)
				FOnSigningPrepared.invoke(this, signer);

			TSBInteger.assign(0).fpcDeepCopy(size);
			// The first call reports the needed size, the second fills a buffer of that size, and
			// the last resize trims the result.
			signer.sign(data, 0, (data != null) ? data.length : 0, result, 0, size, false);
			tmpVar1 = TSBInteger.assign(size);
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[tmpVar1], false, true);
			signer.sign(data, 0, (data != null) ? data.length : 0, result, 0, size, false);
			tmpVar1 = TSBInteger.assign(size);
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[tmpVar1], false, true);
		}
		finally
		{
			Object[] tmpVar = new Object[1];
			tmpVar[0] = signer;
			SBUtils.freeAndNil(tmpVar);
			signer = (TElMessageSigner) tmpVar[0];
		}
		
		return result;
	}
	
	protected final byte[] verifyAndExtractContent(TElASN1ConstrainedTag tag)
	{
		TSBInteger size = new TSBInteger();
		TSBBoolean tryAgain = new TSBBoolean();
		byte[] result = new byte[0];
		byte[] buf = new byte[0];
		
		int res;
		
		res = -1;
		TSBInteger.assign(0).fpcDeepCopy(size);
		// Re-encodes the signed data tag into bytes, since the verifier takes a buffer.
		tag.saveToBuffer(buf, 0, size);
		int tmpVar = TSBInteger.assign(size);
		buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[tmpVar], false, true);
		tag.saveToBuffer(buf, 0, size);
		tmpVar = TSBInteger.assign(size);
		buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[tmpVar], false, true);
		// Verification uses the signing certificate storage, which may be null.
		FSignatureVerifier.setCertStorage(getSigningCertificates());
		do
		{
			TSBInteger.assign(0).fpcDeepCopy(size);
			// Two-pass verify: the first call sizes the output and the second returns the result
			// code and the content.
			FSignatureVerifier.verify(buf, 0, (buf != null) ? buf.length : 0, result, 0, size);
			tmpVar = TSBInteger.assign(size);
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[tmpVar], false, true);
			res = FSignatureVerifier.verify(buf, 0, (buf != null) ? buf.length : 0, result, 0, size);
			tmpVar = TSBInteger.assign(size);
			result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[tmpVar], false, true);
			TSBBoolean.assign(false).fpcDeepCopy(tryAgain);
			FSignatureFound = true;
			FSignatureVerificationResult = res;
			// The event gets the result and may set tryAgain. The loop repeats only while
			// verification fails and tryAgain is true.
			if (FOnSignatureFound.method.code != null)
				FOnSignatureFound.invoke(this, res == 0, res, FSignatureVerifier, tryAgain);
		} while (!((res == 0) || (TSBBoolean.not(tryAgain))));
		FSignatureVerificationResult = res;
		// Any nonzero final result throws with the code, and internalLoadTrailer lets that error
		// propagate.
		if (res != 0)
		{
			Object[] tmpVar1 = new Object[1];
			tmpVar1[0] = res;
			throw new EElDataStorageSecurityHandlerError("Signature validation failed (%d)", tmpVar1);
		}
		
		return result;
	}
	
	protected final TElDSCustomKeyProtectionHandler getKeyProtectionHandlers(int Index)
	{
		TElDSCustomKeyProtectionHandler result = getKeyProtectionHandler(Index);
		return result;
	}
	
	public final void setEncryptionCertificates(TElCustomCertStorage Value)
	{
		FEncryptionCertificates = Value;
	}
	
	public final void setSigningCertificates(TElCustomCertStorage Value)
	{
		FSigningCertificates = Value;
	}
	
	public final byte[] getGenericEncryptionKey()
	{
		byte[] result = new byte[0];
		
		// Without a key set, the getter returns an empty array and adds no slot.
		if (FGenericEncryptionKeys.getCount() == 0)
			return SBUtils.emptyArray();
		
		result = FGenericEncryptionKeys.getItem(0);
		return result;
	}
	
	public final void setGenericEncryptionKey(byte[] Value)
	{
		// Creates slot 0 if the list is empty, then overwrites it; other generic keys are left as
		// they are.
		if (FGenericEncryptionKeys.getCount() == 0)
			FGenericEncryptionKeys.add(SBUtils.emptyArray());
		
		FGenericEncryptionKeys.setItem(0, Value);
	}
	
	public final boolean getGenericEncryptionKeyUsed()
	{
		boolean result = false;
		int i, stop;
		result = false;
		// True when any loaded or built handler is an encrypted-data handler, meaning a generic
		// key wraps the data key.
		stop = FKeyProtectionHandlers.getCount() - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				if ((getKeyProtectionHandlers(i) instanceof TElDSEncryptedDataKeyProtectionHandler))
				{
					result = true;
					break;
				}
			} while (!(stop <= i));
		}
		return result;
	}
	
	public final void setEncodingHandler(TElCustomDataStorageEncodingHandler Value)
	{
		// Any previous handler is released first, and only an owned one is freed. The new handler
		// is not owned, so reset and releaseEncodingHandler just drop it.
		if (FEncodingHandler != Value)
			releaseEncodingHandler();
		FEncodingHandler = Value;
	}
	
	public final byte[] getProtectedUserData()
	{
		byte[] result = new byte[0];
		
		// Returns the plain form if present; otherwise it tries to decrypt the stored form. If
		// decryption cannot run yet, the result stays empty.
		if (((FDecryptedProtectedUserData != null) ? FDecryptedProtectedUserData.length : 0) > 0)
			result = FDecryptedProtectedUserData;
		else
			if (((FEncryptedProtectedUserData != null) ? FEncryptedProtectedUserData.length : 0) > 0)
			{
				tryDecryptProtectedUserData();
				result = FDecryptedProtectedUserData;
			}
		return result;
	}
	
	public final void setProtectedUserData(byte[] Value)
	{
		// Clearing the stored form makes the next write encrypt the new value via
		// encryptProtectedUserData.
		FEncryptedProtectedUserData = new byte[0];
		FDecryptedProtectedUserData = SBUtils.cloneArray(Value);
	}
	
	public final TElPKCS7Issuer getCertID(int Index)
	{
		TElPKCS7Issuer result = null;
		int i, currIdx, j, stop;
		TElDSEnvelopedDataKeyProtectionHandler envKH = null;
		result = null;
		currIdx = 0;
		// Indexes run across all enveloped-data handlers in list order. Example: handlers with 2
		// and 3 IDs make Index 3 map to the second handler's ID 1.
		stop = FKeyProtectionHandlers.getCount() - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				if ((getKeyProtectionHandlers(i) instanceof TElDSEnvelopedDataKeyProtectionHandler))
				{
					envKH = (TElDSEnvelopedDataKeyProtectionHandler)getKeyProtectionHandlers(i);
					{
						int tempb = envKH.getCertIDCount();
						int cinitb = 0;
						for (j = cinitb; j <= tempb - 1; j++)
						{
							if (Index == currIdx)
							{
								result = envKH.getCertID(j);
								break;
							}
							currIdx++;
						}
					}//for

					if (result != null)
						break;
				}
			} while (!(stop <= i));
		}
		return result;
	}//getCertID
	
	public final int getCertIDCount()
	{
		int result = 0;
		int i, stop;
		result = 0;
		// Sums the certificate ID counts of the enveloped-data handlers, giving the range
		// getCertID accepts.
		stop = FKeyProtectionHandlers.getCount() - 1;
		i = 0;
		if (stop >= i)
		{
			i--;
			do
			{
				i++;
				if ((getKeyProtectionHandlers(i) instanceof TElDSEnvelopedDataKeyProtectionHandler))
					result += ((TElDSEnvelopedDataKeyProtectionHandler)getKeyProtectionHandlers(i)).getCertIDCount();
			} while (!(stop <= i));
		}
		return result;
	}		

/**
 * Default security handler for data storage objects: key protection, data
 * authentication and signature settings, and their cleanup.
 */
	public TSBDataStorageSecHandlerSignatureFoundEvent getOnSignatureFound() { TSBDataStorageSecHandlerSignatureFoundEvent result = new TSBDataStorageSecHandlerSignatureFoundEvent(); FOnSignatureFound.fpcDeepCopy(result); return result; }
	/**
	 * Copies the value into the existing event field rather than storing the caller's object.
	 */
	public void setOnSignatureFound(TSBDataStorageSecHandlerSignatureFoundEvent value) { value.fpcDeepCopy(FOnSignatureFound); }
	public TSBDataStorageSecHandlerSigningPreparedEvent getOnSigningPrepared() { TSBDataStorageSecHandlerSigningPreparedEvent result = new TSBDataStorageSecHandlerSigningPreparedEvent(); FOnSigningPrepared.fpcDeepCopy(result); return result; }
	public void setOnSigningPrepared(TSBDataStorageSecHandlerSigningPreparedEvent value) { value.fpcDeepCopy(FOnSigningPrepared); }

	public TElDefaultDataStorageSecurityHandler()
	{
		// reset later restores some of these defaults differently: block and hash sizes go to 0
		// and the signature hash to 28929.
		FOnSignatureFound = new TSBDataStorageSecHandlerSignatureFoundEvent();
		FOnSigningPrepared = new TSBDataStorageSecHandlerSigningPreparedEvent();
		FDataEncryptionAlgorithmInt = 28677;
		FKeyEncryptionAlgorithm = 32767;
		FKeyProtectionHandlers = new ArrayList();
		FDataProps = new TElRelativeDistinguishedName();
		FDataSize = 0;
		FDataProps.clear();
		FAuthInfoType = TSBDSDataAuthInfoType.aitNone;
		FAuthDigestLocation = TSBDSDigestLocation.dlLocal;
		FAuthDigestAlgInt = 28932;
		FAuthBlockSize = 1024;
		FAuthHashSize = 16;
		FAuthKeyLen = 16;
		FAuthDigests = new ArrayList();
		FCacheEncryptionKey = false;
		FCachedEncryptionKey = SBUtils.emptyArray();
		FCachedIV = SBUtils.emptyArray();
		FGenericEncryptionKeys = new TElByteArrayList();
		FVersion = 1;
		FEncodingHandler = null;
		FReleaseEncodingHandler = false;
		FEncryptedProtectedUserData = SBUtils.emptyArray();
		FDecryptedProtectedUserData = SBUtils.emptyArray();
		FUnprotectedUserData = SBUtils.emptyArray();
		FSerializedMetadata = SBUtils.emptyArray();
		FSignatureHashAlgorithm = 28932;
		FExtraTrailerSpace = 0;
		FSignatureFound = false;
		FSignatureVerifier = new TElMessageVerifier(null);
		FSignatureVerificationResult = -1;
		FObjectIntegrityRecordAvailable = false;
		FMetadataIntegrityRecordAvailable = false;
		FCurrDecStream = null;
	}

	public void Destroy()
	{
		// reset frees the handlers and digest entries first, so the lists freed below are already
		// empty.
		reset();
		Object[] ref = new Object[] { FAuthDigests };
		SBUtils.freeAndNil(ref);
		FAuthDigests = (ArrayList)ref[0];
		ref = new Object[] { FKeyProtectionHandlers };
		SBUtils.freeAndNil(ref);
		FKeyProtectionHandlers = (ArrayList)ref[0];
		ref = new Object[] { FGenericEncryptionKeys };
		SBUtils.freeAndNil(ref);
		FGenericEncryptionKeys = (TElByteArrayList)ref[0];
		ref = new Object[] { FDataProps };
		SBUtils.freeAndNil(ref);
		FDataProps = (TElRelativeDistinguishedName)ref[0];
		ref = new Object[] { FSignatureVerifier };
		SBUtils.freeAndNil(ref);
		FSignatureVerifier = (TElMessageVerifier)ref[0];
		byte[][] arr = new byte[][] { FCachedEncryptionKey };
		SBUtils.releaseArray(arr);
		FCachedEncryptionKey = arr[0];
		arr = new byte[][] { FCachedIV };
		SBUtils.releaseArray(arr);
		FCachedIV = arr[0];
		arr = new byte[][] { FEncryptedProtectedUserData };
		SBUtils.releaseArray(arr);
		FEncryptedProtectedUserData = arr[0];
		arr = new byte[][] { FDecryptedProtectedUserData };
		SBUtils.releaseArray(arr);
		FDecryptedProtectedUserData = arr[0];
		arr = new byte[][] { FUnprotectedUserData };
		SBUtils.releaseArray(arr);
		FUnprotectedUserData = arr[0];
		arr = new byte[][] { FSerializedMetadata };
		SBUtils.releaseArray(arr);
		FSerializedMetadata = arr[0];
		super.Destroy();
	}

	public boolean canEncrypt()
	{
		boolean result = false;
		// Always true; key material is checked later by prepareEncryption.
		result = true;
		return result;
	}

	public boolean canDecrypt()
	{
		boolean result = false;
		int i = 0;
		int j = 0;
		// Gives handlers the current certificates and generic keys, as prepareDecryption does. It
		// only asks whether a key is available, without extracting it.
		if (FDataEncryptionAlgorithmInt == 28682)
		{
			result = true;
		}
		else
		{
			result = false;
			for (i = 0; i <= getKeyProtectionHandlerCount() - 1; i++)
			{
				if (getKeyProtectionHandlers(i) instanceof TElDSEnvelopedDataKeyProtectionHandler)
				{
					((TElDSEnvelopedDataKeyProtectionHandler)getKeyProtectionHandlers(i)).setCertStorage(FEncryptionCertificates);
				}
				else 
				if (getKeyProtectionHandlers(i) instanceof TElDSEncryptedDataKeyProtectionHandler)
				{
					((TElDSEncryptedDataKeyProtectionHandler)getKeyProtectionHandlers(i)).getGenericKeys().clear();
					for (j = 0; j <= FGenericEncryptionKeys.getCount() - 1; j++)
					{
						((TElDSEncryptedDataKeyProtectionHandler)getKeyProtectionHandlers(i)).getGenericKeys().add(FGenericEncryptionKeys.getItem(j));
					}
				}
				
				if (getKeyProtectionHandlers(i).keyAvailable())
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Clears each handler's cache first, then drops the cached key, IV and MAC key held here.
	 */
	public void clearCache()
	{
		int i = 0;
		for (i = 0; i <= getKeyProtectionHandlerCount() - 1; i++)
		{
			getKeyProtectionHandlers(i).clearCache();
		}
		FCachedEncryptionKey = SBUtils.emptyArray();
		FCachedIV = SBUtils.emptyArray();
		FCachedMACKey = SBUtils.emptyArray();
	}

	public String getDescription()
	{
		String result = "";
		result = "Default data storage security handler (Sample Vendor Ltd.)";
		return result;
	}

	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_SECINFO_DEFAULT);
		return result;
	}

	public void reset()
	{
		int i = 0;
		// Frees owned digest entries and key handlers, clears generic keys and properties, and
		// restores auth, version and signature defaults.
		super.reset();
		for (i = 0; i <= FAuthDigests.getCount() - 1; i++)
		{
			((TElDSDataBlockHash)FAuthDigests.getItem(i)).Free();
		}
		FAuthDigests.clear();
		for (i = 0; i <= FKeyProtectionHandlers.getCount() - 1; i++)
		{
			((TElDSCustomKeyProtectionHandler)FKeyProtectionHandlers.getItem(i)).Free();
		}
		FKeyProtectionHandlers.clear();
		FGenericEncryptionKeys.clear();
		FDataProps.clear();
		FDataSize = 0;
		FAuthInfoType = TSBDSDataAuthInfoType.aitNone;
		FAuthDigestLocation = TSBDSDigestLocation.dlLocal;
		FAuthDigestAlgInt = 28932;
		// After reset the block and hash sizes are 0. Extended authentication needs them set
		// again, since prepareWriteStream rejects a zero block size.
		FAuthBlockSize = 0;
		FAuthHashSize = 0;
		FVersion = 1;
		FSerializedMetadata = SBUtils.emptyArray();
		// An owned encoding handler is freed; a handler set by the caller is only dropped.
		releaseEncodingHandler();
		FKeyEncryptionAlgorithm = 32767;
		FSignatureHashAlgorithm = 28929;
		FSignatureFound = false;
		FSignatureVerificationResult = -1;
		FObjectIntegrityRecordAvailable = false;
		FMetadataIntegrityRecordAvailable = false;
		FCurrDecStream = null;
	}

	public long getDataSize()
	{
		long result = 0;
		result = FDataSize;
		return result;
	}

	public TElByteArrayList getGenericEncryptionKeys()
	{
		TElByteArrayList result = null;
		result = FGenericEncryptionKeys;
		return result;
	}

	public byte[] getUnprotectedUserData()
	{
		byte[] result = new byte[0];
		result = FUnprotectedUserData;
		return result;
	}

	public void setUnprotectedUserData(byte[] Value)
	{
		FUnprotectedUserData = Value;
	}

	public boolean getSignatureFound()
	{
		boolean result = false;
		result = FSignatureFound;
		return result;
	}

	public TElMessageVerifier getSignatureVerifier()
	{
		TElMessageVerifier result = null;
		result = FSignatureVerifier;
		return result;
	}

	public int getSignatureVerificationResult()
	{
		int result = 0;
		result = FSignatureVerificationResult;
		return result;
	}

	public boolean getObjectIntegrityRecordAvailable()
	{
		boolean result = false;
		result = FObjectIntegrityRecordAvailable;
		return result;
	}

	public boolean getMetadataIntegrityRecordAvailable()
	{
		boolean result = false;
		result = FMetadataIntegrityRecordAvailable;
		return result;
	}

	public long getAuthBlockSize()
	{
		long result = 0;
		result = FAuthBlockSize;
		return result;
	}

	public void setAuthBlockSize(long Value)
	{
		// Must be positive for extended authentication; write and read offsets must be multiples
		// of it.
		FAuthBlockSize = Value;
	}

	public int getAuthDigestAlgorithm()
	{
		int result = 0;
		result = FAuthDigestAlgInt;
		return result;
	}

	public void setAuthDigestAlgorithm(int Value)
	{
		FAuthDigestAlgInt = Value;
	}

	public TSBDSDigestLocation getAuthDigestLocation()
	{
		TSBDSDigestLocation result = TSBDSDigestLocation.dlLocal;
		result = FAuthDigestLocation;
		return result;
	}

	public void setAuthDigestLocation(TSBDSDigestLocation Value)
	{
		FAuthDigestLocation = Value;
	}

	public int getAuthHashSize()
	{
		int result = 0;
		result = FAuthHashSize;
		return result;
	}

	public void setAuthHashSize(int Value)
	{
		// Sets the digest length used in the stored layouts and in readBlock's offset math.
		FAuthHashSize = Value;
	}

	public TSBDSDataAuthInfoType getAuthInfoType()
	{
		TSBDSDataAuthInfoType result = TSBDSDataAuthInfoType.aitNone;
		result = FAuthInfoType;
		return result;
	}

	public void setAuthInfoType(TSBDSDataAuthInfoType Value)
	{
		FAuthInfoType = Value;
	}

	public int getAuthKeyLen()
	{
		int result = 0;
		result = FAuthKeyLen;
		return result;
	}

	public void setAuthKeyLen(int Value)
	{
		// Takes effect at the next fresh key generation, since a cached MAC key keeps its length.
		FAuthKeyLen = Value;
	}

	public boolean getCacheEncryptionKey()
	{
		boolean result = false;
		result = FCacheEncryptionKey;
		return result;
	}

	public void setCacheEncryptionKey(boolean Value)
	{
		// When true, generated key material is kept and reused by later writes until clearCache
		// empties it.
		FCacheEncryptionKey = Value;
	}

	public int getDataEncryptionAlgorithm()
	{
		int result = 0;
		result = FDataEncryptionAlgorithmInt;
		return result;
	}

	public void setDataEncryptionAlgorithm(int Value)
	{
		// canCopyWith compares this value between handlers, and it is written as the metadata's
		// algorithm identifier.
		FDataEncryptionAlgorithmInt = Value;
	}

	public TElCustomDataStorageEncodingHandler getEncodingHandler()
	{
		TElCustomDataStorageEncodingHandler result = null;
		result = FEncodingHandler;
		return result;
	}

	public TElCustomCertStorage getEncryptionCertificates()
	{
		TElCustomCertStorage result = null;
		result = FEncryptionCertificates;
		return result;
	}

	public int getKeyEncryptionAlgorithm()
	{
		int result = 0;
		result = FKeyEncryptionAlgorithm;
		return result;
	}

	public void setKeyEncryptionAlgorithm(int Value)
	{
		FKeyEncryptionAlgorithm = Value;
	}

	public TElCustomCertStorage getSigningCertificates()
	{
		TElCustomCertStorage result = null;
		result = FSigningCertificates;
		return result;
	}

	public int getSignatureHashAlgorithm()
	{
		int result = 0;
		result = FSignatureHashAlgorithm;
		return result;
	}

	public void setSignatureHashAlgorithm(int Value)
	{
		FSignatureHashAlgorithm = Value;
	}

	public int getExtraTrailerSpace()
	{
		int result = 0;
		result = FExtraTrailerSpace;
		return result;
	}

	public void setExtraTrailerSpace(int Value)
	{
		FExtraTrailerSpace = Value;
	}

    /**
     * Target found by name through reflection in create; it ignores the class argument.
     */
    public static TElDefaultDataStorageSecurityHandler create__fpcvirtualclassmethod__(Class cls){
		TElDefaultDataStorageSecurityHandler result = null;
		result = new TElDefaultDataStorageSecurityHandler();
		return result;
    }

	// Looks up the virtual class constructor by name and invokes it.
	public static TElDefaultDataStorageSecurityHandler create(Class cls)
	{
	    ClassMethodProcVar procVar = new ClassMethodProcVar();
	    TElDefaultDataStorageSecurityHandler result = null;

	    // Binds the named static method with a Class parameter and invokes it with no arguments.
	    new ClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(procVar);
	    result = procVar.invoke();

		return result;
	}
	
	private static final class ClassMethodProcVar extends FpcBaseProcVarType { 
		public ClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public ClassMethodProcVar(TMethod meth) {
			super(meth);
		}

		public ClassMethodProcVar()
		{
			
		}

		public final TElDefaultDataStorageSecurityHandler invoke()
		{
			TElDefaultDataStorageSecurityHandler result = null;

			Object[] args = new Object[0];

			// invokeObjectFunc runs the bound method, and the result is cast to this handler type.
			result = (TElDefaultDataStorageSecurityHandler)(invokeObjectFunc(args));

			return result;
		}
	}

}
