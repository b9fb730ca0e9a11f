package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElMessageVerifier;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

//--------------------------------------------------------------------------
// TElDefaultDataStorageSecurityHandler class implementation
//--------------------------------------------------------------------------

public class TElDefaultDataStorageSecurityHandler extends TElCustomDataStorageSecurityHandler {
    protected ArrayList FKeyProtectionHandlers;

    protected long FDataSize;
    protected TElRelativeDistinguishedName FDataProps;

    protected TElCustomCertStorage FEncryptionCertificates, FSigningCertificates;

    protected byte[] FDataEncryptionAlgorithmParams;
    protected int FDataEncryptionAlgorithmInt;
    protected int FKeyEncryptionAlgorithm;
    protected TElByteArrayList FGenericEncryptionKeys;

    protected TSBDSDataAuthInfoType FAuthInfoType;
    protected byte[] FAuthDigestAlgOID;
    protected byte[] FAuthDigestAlgParams;
    protected int FAuthDigestAlgInt;
    protected byte[] FAuthDigestValue;
    protected long FAuthBlockSize;
    protected int FAuthHashSize;
    protected TSBDSDigestLocation FAuthDigestLocation;
    protected ArrayList FAuthDigests;

    protected int FAuthKeyLen;

    protected byte[] FCachedEncryptionKey, FCachedIV, FCachedMACKey;
    protected boolean FCacheEncryptionKey;

    protected int FVersion;

    protected TElCustomDataStorageEncodingHandler FEncodingHandler;
    protected boolean FReleaseEncodingHandler;

    protected byte[] FEncryptedProtectedUserData;
    protected byte[] FDecryptedProtectedUserData;
    protected byte[] FUnprotectedUserData;
    protected byte[] FSerializedMetadata;

    protected int FSignatureHashAlgorithm;
    protected int FExtraTrailerSpace;
    protected TSBDataStorageSecHandlerSignatureFoundEvent FOnSignatureFound;
    protected TSBDataStorageSecHandlerSigningPreparedEvent FOnSigningPrepared;

    protected boolean FSignatureFound;
    protected TElMessageVerifier FSignatureVerifier;
    protected int FSignatureVerificationResult;

    protected boolean FObjectIntegrityRecordAvailable, FMetadataIntegrityRecordAvailable;

    protected TElStream FCurrDecStream;

    static {
        fpc_init_typed_consts_helper();
    }

    protected final void releaseEncodingHandler() {
        // The handler is freed only when this object owns it, and otherwise the reference is just
        // dropped.
        if (FEncodingHandler != null && FReleaseEncodingHandler) {
            // freeAndNil clears the array slot, which is copied back into the field.
            Object[] HandlerRef = new Object[]{FEncodingHandler};
            SBUtils.freeAndNil(HandlerRef);
            FEncodingHandler = (TElCustomDataStorageEncodingHandler) HandlerRef[0];
        } else
            FEncodingHandler = null;

        // The ownership flag is reset either way, so a handler assigned later is not freed unless
        // ownership is set again.
        FReleaseEncodingHandler = false;
    }

    @Override
    protected TElCustomDataStorageSecurityHandler createInstance() {
        return new TElDefaultDataStorageSecurityHandler();
    }

    @Override
    protected void writeBlock(TElCustomDataStorage Storage, TElStream Stream, long Count, long Offset, long[] Written, TElCustomDataStorageObject Obj, TObject Data) {
    }

    @Override
    protected void writeObject(TElCustomDataStorage Storage, TElStream Stream, long Count, TElCustomDataStorageObject Obj, TObject Data) {
        // Count 0 means everything from the current position to the end, and a nonzero Count is
        // capped by what remains. Length 1000, position 200: Count 500 gives 500, and Count 0
        // gives 800.
        if (Count != 0) {
            FDataSize = SBUtils.min(Count, Stream.getLength() - Stream.getPosition());
        } else {
            FDataSize = Stream.getLength() - Stream.getPosition();
        }

        prepareSigning();

        byte[] MDBlob = new byte[0];
        byte[] Key = new byte[0];
        byte[] IV = new byte[0];
        byte[] MACKey = new byte[0];
        // One-element arrays act as out-parameters, and the produced values are read back after
        // the call.
        byte[][] KeyRef = new byte[][]{Key};
        byte[][] IVRef = new byte[][]{IV};
        byte[][] MACKeyRef = new byte[][]{MACKey};
        prepareEncryption(KeyRef, IVRef, MACKeyRef);
        Key = KeyRef[0];
        IV = IVRef[0];
        MACKey = MACKeyRef[0];
        encryptProtectedUserData(Key, IV);
        TElStream EncStream = prepareWriteStream(Key, IV, MACKey, Stream, 0, Count);
        try {
            prepareKeyEncryption(Key, IV, MACKey);

            MDBlob = save();

            Storage.dsSafeRawWriteObject(EncStream, 0, MDBlob, Obj, this, Data, new TSBDataStorageProgressFunc(Storage, "dsDefaultProgressFunc", new Class[]{TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class}));

            // In embedded metadata mode the metadata written with the object is final. Otherwise
            // it is saved a second time, because digest values come from the write streams only
            // after the data has passed through them.
            if (!Storage.getEmbeddedMetadataMode()) {
                // auth info type 1: digest of the whole data
                if (FAuthInfoType.fpcOrdinal() == 1) {
                    if (EncStream instanceof TElChunkedEncryptingStream) {
                        FAuthDigestValue = ((TElChunkedEncryptingStream) EncStream).getHashResult();
                    }

                    MDBlob = save();
                    Storage.dsSetSecMetadata(MDBlob, Obj, Data);
                // auth info type 2: per-block digests, kept in the metadata when the location is 0
                } else if (FAuthInfoType.fpcOrdinal() == 2) {
                    if (FAuthDigestLocation.fpcOrdinal() == 0) {
                        if (EncStream instanceof TElChunkedEncryptingStream && ((TElChunkedEncryptingStream) EncStream).getSourceStream() instanceof TElAuthenticatedDataWriteStream) {
                            TElAuthenticatedDataWriteStream AuthStream = (TElAuthenticatedDataWriteStream) ((TElChunkedEncryptingStream) EncStream).getSourceStream();

                            // Each cached digest is recorded with the byte offset of its block: 0,
                            // FAuthBlockSize, 2 * FAuthBlockSize and so on.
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
            // The stream and all key material are released even when the write throws.
            SBUtils.freeAndNil(new Object[]{EncStream});
            SBUtils.releaseArray(new byte[][]{MDBlob});
            SBUtils.releaseArray(new byte[][]{Key});
            SBUtils.releaseArray(new byte[][]{IV});
            SBUtils.releaseArray(new byte[][]{MACKey});
        }
    }

    @Override
    protected void readBlock(TElCustomDataStorage Storage, long Offset, long Size, TElStream Dest, long[] Read, TElCustomDataStorageObject Obj, TObject Data) {
        // Random-access reads need either no encoding handler or one that supports random-access
        // decoding. Otherwise the else branch throws.
        if ((FEncodingHandler == null) || (FEncodingHandler.isFeatureSupported(TSBEncodingHandlerFeature.ehfRandomAccessDecoding))) {
            // This clamps the read to the end of the object data. FDataSize 10000, Offset 9000 and
            // Size 4096 give Size = 1000.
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
            TElStream DecStream = prepareReadStream(Key, IV, MACKey, Dest, Offset, Size);

            try {
                // The active decrypting stream is exposed only for the duration of this read and
                // is cleared in the finally block.
                FCurrDecStream = DecStream;

                // block digests with location 2 are stored inline, after each data block
                if (FAuthInfoType.fpcOrdinal() == 2 && FAuthDigestLocation.fpcOrdinal() == 2) {
                    // Inline digests make each stored block FAuthBlockSize data bytes followed by
                    // FAuthHashSize digest bytes, so the request is widened to whole stored
                    // blocks. With block 4096, hash 32, Offset 8192 and Size 5000: NumBlocks =
                    // 4999 / 4096 + 1 = 2, Size = 4128 * 2 = 8256, Offset = 2 * 4128 = 8256.
                    long NumBlocks = (Size - 1) / FAuthBlockSize + 1;
                    Size = (FAuthHashSize + FAuthBlockSize) * NumBlocks;
                    Offset = (Offset / FAuthBlockSize) * (FAuthHashSize + FAuthBlockSize);
                }

                // The byte count travels through a one-element array and is copied back into Read.
                long[] Read_0 = new long[1];
                Read_0[0] = Read[0];
                Storage.dsSafeRawReadBlock(Offset, Size, DecStream, Read_0, Obj, this, Data, new TSBDataStorageProgressFunc(Storage, "dsDefaultProgressFunc", new Class[]{TSBDataStorageOperation.class, long.class, long.class, TObject.class, TSBBoolean.class}));
                Read[0] = Read_0[0];

                byte[] DigestBuf = new byte[0];
                TElAuthenticatedDataReadStream AuthStream = null;
                if ((FAuthInfoType.fpcOrdinal() == 2) && (FAuthDigestLocation.fpcOrdinal() == 2) && (Read[0] != 0)) {
                    // When fewer bytes arrive than requested, both streams are finalized
                    // explicitly so the trailing partial block is still processed.
                    if (Read[0] < Size) {
                        if ((DecStream instanceof TElChunkedDecryptingStream)) {
                            ((TElChunkedDecryptingStream) DecStream).finalizeOutput();

                            if ((((TElChunkedDecryptingStream) DecStream).getDestStream() instanceof TElAuthenticatedDataReadStream)) {
                                AuthStream = (TElAuthenticatedDataReadStream) (((TElChunkedDecryptingStream) DecStream).getDestStream());
                                AuthStream.finalizeOutput();
                            }
                        }
                    }

                    // Read counts stored bytes, digests included, so one digest per block is
                    // subtracted to report plain data bytes. Read 8256 with block 4096 and hash 32
                    // gives 8255 / 4128 + 1 = 2 blocks, 64 digest bytes and Read = 8192.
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

                    // Digests follow the data at FDataSize, one FAuthHashSize entry per block.
                    // With FDataSize 100000, Offset 8192, Size 5000, block 4096 and hash 32:
                    // DigOffset = 100000 + 2 * 32 = 100064 and DigSize = 2 * 32 = 64.
                    long DigOffset = FDataSize + (Offset / FAuthBlockSize) * FAuthHashSize;
                    long DigSize = ((Size - 1) / FAuthBlockSize + 1) * FAuthHashSize;
                    long DigRead = 0;
                    TElMemoryStream DigStream = new TElMemoryStream();
                    try {
                        // CTR mode lets decryption start at DigOffset without processing the bytes
                        // before it. The data key and IV are used here as well.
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

                            // The digests read back must match the digests computed for the blocks
                            // just read, in count and in content. Any difference, including a
                            // short read of one digest, rejects the whole read.
                            if (AuthStream.getCachedDigests().getCount() * FAuthHashSize != DigStream.getLength()) {
                                throw new EElDataStorageSecurityHandlerError("Data authentication failed");
                            }

                            DigStream.setPosition(0);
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

                        // FAuthDigests holds one entry per block in block order, as writeObject
                        // fills it, so a block index selects its digest. Offset 8192 with block
                        // 4096 starts at entry 2.
                        long DigOffset = Offset / FAuthBlockSize;
                        long DigSize = (Size - 1) / FAuthBlockSize + 1;

                        // The second condition also keeps the loop below from indexing past the
                        // end of FAuthDigests.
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
                // Key, IV and MAC key are released on every path, including authentication
                // failures.
                FCurrDecStream = null;
                SBUtils.freeAndNil(new Object[]{DecStream});
                SBUtils.releaseArray(new byte[][]{Key});
                SBUtils.releaseArray(new byte[][]{IV});
                SBUtils.releaseArray(new byte[][]{MACKey});
            }
        } else {
            throw new EElDataStorageSecurityHandlerError("Random access to encoded objects is not supported");
        }
    }

}
