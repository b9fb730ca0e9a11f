package ObnoRix.Cloud;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElHashFunction;
import org.freepascal.rtl.system;

/**
 * Handler that writes and reads the storage trailer, can sign it with certificates from
 * FSigningCertificates, and packs the data key material as ASN.1.
 */
public class TElDefaultDataStorageSecurityHandler extends TElCustomDataStorageSecurityHandler {
    protected TElCustomCertStorage FSigningCertificates;
    protected int FDataEncryptionAlgorithmInt;
    protected TSBDSDataAuthInfoType FAuthInfoType;
    protected int FAuthDigestAlgInt;
    protected byte FAuthDigestValue[];
    protected byte FCachedEncryptionKey[];
    protected byte FCachedIV[];
    protected byte FCachedMACKey[];
    protected int FVersion;
    protected int FExtraTrailerSpace;

    protected boolean FSignatureFound;
    protected int FSignatureVerificationResult;
    protected boolean FObjectIntegrityRecordAvailable;
    protected boolean FMetadataIntegrityRecordAvailable;

    @Override
    protected void internalLoadTrailer(byte[] Data) {
        $SBDataStorage$$_fpc_nestedvars$483 NestedVars = new $SBDataStorage$$_fpc_nestedvars$483();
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

        // Reset all results first, so a trailer that fails to parse leaves no values from an
        // earlier load.
        FSignatureFound = false;
        FSignatureVerificationResult = -1;
        FObjectIntegrityRecordAvailable = false;
        FMetadataIntegrityRecordAvailable = false;

        // Default metadata digest algorithm, replaced when a metadata hash record is read.
        MetadataDigestAlg = 28932;
        FAuthDigestValue = new byte[0];
        MetadataDigestValue = new byte[0];

        Root = null;
        OthTag = null;

        // A malformed trailer is silently ignored
        try {
            Root = new TElASN1ConstrainedTag();
            Flag = Root.loadFromBuffer(Data, 0, Data != null ? Data.length : 0);

            if (!Flag) {
                return;
            }            

            // Expected layout: SEQUENCE { INTEGER 1, SEQUENCE { content type OID, SEQUENCE of
            // records } }, the same layout internalSaveTrailer writes.
            if (!(Root.getCount() == 1)) {
                return;
            }            

            if (!Root.getField(0).checkType((byte) 48, true)) {
                return;
            }            

            Tag = (TElASN1ConstrainedTag)Root.getField(0);
            if (!((Tag.getCount() == 2) && Tag.getField(0).checkType((byte) 2, false) && 
                SBUtils.compareContent(((TElASN1SimpleTag)Tag.getField(0)).getContent(), SBUtils.getByteArrayFromByte((byte) 1)) && Tag.getField(1).checkType((byte) 48, true))) {
                return;
            }            

            Tag = (TElASN1ConstrainedTag)Tag.getField(1);
            if (!((Tag.getCount() == 2) && Tag.getField(0).checkType((byte) 6, false) && Tag.getField(1).checkType((byte) 48, true))) {
                return;
            }            

            // Plain data holds the record SEQUENCE directly. Signed data is first passed through
            // verifyAndExtractContent, and its content must parse as exactly one SEQUENCE. Any
            // other content type ends parsing.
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

            // Each record is SEQUENCE { OID, value }. Records with other OIDs or shapes are
            // skipped, and a later record with the same OID overwrites an earlier one.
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
                                // The object digest is kept only if its algorithm matches
                                // FAuthDigestAlgInt and the auth info type has ordinal 1.
                                // Otherwise the record is ignored and
                                // FObjectIntegrityRecordAvailable stays false.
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
            Object[] tmpObjArray1 =new Object[]{Root};
            SBUtils.freeAndNil(tmpObjArray1);
            Root=(TElASN1ConstrainedTag)tmpObjArray1[0];            if (OthTag != null) {
                Object[] tmpObjArray2 =new Object[]{OthTag};
                SBUtils.freeAndNil(tmpObjArray2);
                OthTag=(TElASN1ConstrainedTag)tmpObjArray2[0];            }
        }

        // This check sits outside the try, so it runs only when parsing reached the end; every
        // early return skips it. A mismatch throws, unlike a malformed trailer.
        if ((MetadataDigestValue != null ? MetadataDigestValue.length : 0) > 0) {
            RealMetadataDigestValue = calculateMetadataHash(MetadataDigestAlg);

            if (!(SBUtils.compareContent(RealMetadataDigestValue, MetadataDigestValue))) {
                throw new EElDataStorageSecurityHandlerError("Metadata digest mismatch");
            }            
        }

    }

    // Reads a SEQUENCE of an AlgorithmIdentifier and an OCTET STRING hash value
    public static final boolean readHashStructure($SBDataStorage$$_fpc_nestedvars$483 NestedVars, TElASN1CustomTag Tag, byte [][]AlgID, byte [][]HashValue) {
        byte[] AlgPars = null;
        int ProcRes = 0;
        boolean result = false;
        TElASN1ConstrainedTag CTag = null;

        // Outputs start empty, so callers get empty arrays when the tag is not a SEQUENCE holding
        // a SEQUENCE and an OCTET STRING.
        result = false;
        AlgID[0] = SBUtils.emptyArray();
        HashValue[0] = SBUtils.emptyArray();
        AlgPars = SBUtils.emptyArray();

        if (Tag.checkType((byte) 48, true)) {
            CTag = (TElASN1ConstrainedTag)Tag;

            if ((CTag.getCount() == 2) && CTag.getField(0).checkType((byte) 48, true) && CTag.getField(1).checkType((byte) 4, false)) {
                ProcRes = SBPKCS7Utils.processAlgorithmIdentifier((TElASN1CustomTag)CTag.getField(0), AlgID, new byte[][]{AlgPars}, false);
                if (ProcRes != 0) {
                    result = false;
                } else {
                    result = true;
                }
                // The hash value is returned even when the algorithm identifier fails to parse.
                // Only the false result tells the caller to discard it.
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

        
        // The trailer is signed only when FSigningCertificates is set. In that case at least one
        // certificate must carry a private key, so an empty storage also throws.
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
            Root = new TElASN1ConstrainedTag();
            // Writes the layout internalLoadTrailer expects, with version INTEGER 1.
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

            // The record content is built first. For signed trailers it is then replaced by the
            // signed structure that wraps it.
            Content = saveUnsignedTrailerContent();

            if (SignedTrailer) {
                Content = signContent(Content);
            }

            VTag = (TElASN1SimpleTag)Data.getField(Data.addField(false));
            // The content is already encoded, so it is written raw without a second tag header.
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
            // Trims the buffer to the length actually written by the second call.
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

        
        // Space reserved for the trailer. For a 256-bit digest this is (32 + 64) << 1 = 192 bytes.
        // Each certificate then adds its size plus 16, a set certificate storage adds 1024 more
        // even when empty, and FExtraTrailerSpace is added last.
        result = ((TElHashFunction.getDigestSizeBits(TElHashFunction.class, FAuthDigestAlgInt, null) >>> 3) + 64) << 1;

        if (FSigningCertificates != null) {
            for (I = 0; I <= FSigningCertificates.getCount() - 1; I++) {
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

        
        byte[][] KeyRef = new byte[][]{Key};
        byte[][] IVRef = new byte[][]{IV};
        byte[][] MACKeyRef = new byte[][]{MACKey};
        // Key, IV and MAC key come from prepareDecryption and are released in the finally block
        // once encoded.
        prepareDecryption(KeyRef, IVRef, MACKeyRef);
        Key = KeyRef[0];
        IV = IVRef[0];
        MACKey = MACKeyRef[0];

        Tag = null;

        try {
            Tag = new TElASN1ConstrainedTag();
            // Encodes SEQUENCE { OCTET STRING key, OCTET STRING IV, OCTET STRING MAC key };
            // setDataEncryptionKey reads the fields back in this order.
            Tag.setTagId((byte) 48);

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

        // Accepts only one top-level SEQUENCE of exactly three OCTET STRINGs; anything else throws
        // "Bad key material". Empty strings are accepted.
        try {
            Tag = new TElASN1ConstrainedTag();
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
        
        // Settings can only be copied between handlers of this class, since they travel through
        // its own saveAuthInfo and saveDataInfo encodings.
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

            // Data info is applied before auth info.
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
        // Copying is allowed only with a handler of this class that uses the same data encryption
        // algorithm.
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
        // With signing certificates set, any auth info type other than ordinals 0 and 1 falls back
        // to aitNone.
        if ((FSigningCertificates != null) && (FAuthInfoType.fpcOrdinal() != 0 && FAuthInfoType.fpcOrdinal() != 1)) {
            FAuthInfoType = TSBDSDataAuthInfoType.aitNone;
        }
        
    }
}
