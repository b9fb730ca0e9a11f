package ObnoRix.Cloud;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyAndBlockLengths;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Builds the key material, the key protection handlers and the layered read and write streams for
 * a data storage object. Data is always run through a chunked CTR cipher. Optionally it is also
 * passed through an encoding handler or an authentication stream.
 */
public class TElDefaultDataStorageSecurityHandler extends TElCustomDataStorageSecurityHandler {
  protected long FDataSize;

  protected TElCustomCertStorage FEncryptionCertificates;

  protected byte[] FDataEncryptionAlgorithmParams;

  protected int FDataEncryptionAlgorithmInt;

  protected int FKeyEncryptionAlgorithm;

  protected TElByteArrayList FGenericEncryptionKeys;

  protected TSBDSDataAuthInfoType FAuthInfoType;

  protected int FAuthDigestAlgInt;

  protected byte[] FAuthDigestValue;

  protected long FAuthBlockSize;

  protected int FAuthHashSize;

  protected TSBDSDigestLocation FAuthDigestLocation;

  protected int FAuthKeyLen;

  protected byte[] FCachedEncryptionKey;

  protected byte[] FCachedIV;

  protected byte[] FCachedMACKey;

  protected boolean FCacheEncryptionKey;

  protected int FVersion;

  protected TElCustomDataStorageEncodingHandler FEncodingHandler;

  protected byte[] FDecryptedProtectedUserData;

  protected byte[] FUnprotectedUserData;

  @SuppressWarnings("unused")
  protected final void prepareEncryption(final byte[][] Key, final byte[][] IV, final byte[][] MACKey) {
    byte[] OID;
    OID = new byte[0];
    // The nested ifs throw only when all three hold: the algorithm is not 28682, there are no
    // certificates and there are no generic keys.
    if (!(FDataEncryptionAlgorithmInt == 28682))
    if (!(FEncryptionCertificates != null && FEncryptionCertificates.getCount() != 0))
    if (FGenericEncryptionKeys.getCount() == 0) {
      throw new EElDataStorageSecurityHandlerError("No encryption key material found");
    }
    OID = SBConstants.getOIDByAlgorithm(FDataEncryptionAlgorithmInt);
    if ((OID != null ? OID.length : 0) == 0) {
      throw new EElDataStorageSecurityHandlerError("Unsupported data encryption algorithm");
    }
    // The key encryption algorithm is checked here only when generic keys exist. The certificate
    // path checks it in prepareKeyEncryption.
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
    // The holders pass the caller's arrays through generateKeyAndIV and copy the results back.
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
    if (!(FDataEncryptionAlgorithmInt == 28682))
    if (!(FEncryptionCertificates != null && FEncryptionCertificates.getCount() != 0))
    if (FGenericEncryptionKeys.getCount() == 0) {
      throw new EElDataStorageSecurityHandlerError("No encryption key material found");
    }
    // 4 is the ASN.1 OCTET STRING tag, 48 the SEQUENCE tag
    Tmp1 = SBASN1Tree.formatAttributeValue(4, Key);
    Tmp2 = SBASN1Tree.formatAttributeValue(4, MACKey);
    Tmp = SBUtils.sbConcatArrays(Tmp1, Tmp2);
    FmtKey = addChecksumToKey(SBASN1Tree.formatAttributeValue(48, Tmp));
    final byte[][] tmp1Holder = new byte[1][];
    system.fpc_initialize_array_dynarr(tmp1Holder, 0);
    final byte[][] tmp1Ref = tmp1Holder;
    tmp1Ref[0] = Tmp1;
    // The intermediate encodings are released once FmtKey holds the combined form.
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
      // The IV is kept apart from the protected key, as an OCTET STRING in the algorithm params.
      FDataEncryptionAlgorithmParams = SBASN1Tree.formatAttributeValue(4, IV);
      // Old handlers are cleared first so that repeated calls do not pile up protection entries.
      clearKeyProtectionHandlers();
      // A single enveloped handler covers the whole certificate storage. Each generic key gets its
      // own encrypted-data handler below.
      if (FEncryptionCertificates != null && FEncryptionCertificates.getCount() > 0) {
        // The value 32767 is rejected as an unset key encryption algorithm, per the error text.
        if (FKeyEncryptionAlgorithm == 32767) throw new EElDataStorageSecurityHandlerError("Key encryption algorithm is not set");
        EnvKPH = new TElDSEnvelopedDataKeyProtectionHandler();
        EnvKPH.setCertStorage(FEncryptionCertificates);
        EnvKPH.setAlgorithm(FKeyEncryptionAlgorithm);
        if (FKeyEncryptionAlgorithm == 28676) {
          EnvKPH.setBitsInKey(128);
        }
        EnvKPH.setKey(FmtKey);
        addKeyProtectionHandler(EnvKPH);
      }
      {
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
      // Only algorithm 28682 also stores the formatted key through a plain handler.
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
      I = 0;
      final int last = getKeyProtectionHandlerCount() - 1;
      if (last >= I) {
        I--;
        do {
          I++;
          // Loaded handlers get the current certificates or generic keys before keyAvailable is
          // asked, because they carry only what was stored.
          if ((getKeyProtectionHandlers(I) instanceof TElDSEnvelopedDataKeyProtectionHandler)) {
            ((TElDSEnvelopedDataKeyProtectionHandler)(getKeyProtectionHandlers(I))).setCertStorage(FEncryptionCertificates);
            // FKeyEncryptionAlgorithm is overwritten by every handler visited, so it ends holding
            // the algorithm of the last handler examined.
            FKeyEncryptionAlgorithm = ((TElDSEnvelopedDataKeyProtectionHandler)(getKeyProtectionHandlers(I))).getAlgorithm();
          } else {
            if ((getKeyProtectionHandlers(I) instanceof TElDSEncryptedDataKeyProtectionHandler)) {
              ((TElDSEncryptedDataKeyProtectionHandler)(getKeyProtectionHandlers(I))).getGenericKeys().clear();
              for(I1 = 0, I2 = FGenericEncryptionKeys.getCount() - 1;I1 <= I2;I1++)
              ((TElDSEncryptedDataKeyProtectionHandler)(getKeyProtectionHandlers(I))).getGenericKeys().add(FGenericEncryptionKeys.getItem(I1));
              FKeyEncryptionAlgorithm = ((TElDSEncryptedDataKeyProtectionHandler)getKeyProtectionHandlers(I)).getAlgorithm();
            }
          }
          // A handler that throws is skipped, unless defaultExceptionHandler asks for a rethrow.
          // The first handler with an available key wins, and later handlers are never asked.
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
    // An empty key is tolerated only for algorithm 28682. Every other algorithm needs recovered
    // key material.
    if ((FmtKey != null ? FmtKey.length : 0) == 0) {
      if (!(FDataEncryptionAlgorithmInt == 28682)) throw new EElDataStorageSecurityHandlerError("Failed to extract key material");
    }
    EncKey = extractKey(FmtKey);
    try {
      Tag = new TElASN1ConstrainedTag();
      try {
        if(!Tag.loadFromBuffer(EncKey, 0, EncKey != null ? EncKey.length : 0)) {
          throw new EElDataStorageSecurityHandlerError("Failed to extract key material");
        }
        // The recovered key must have the shape written by prepareKeyEncryption, which is one
        // SEQUENCE holding exactly two OCTET STRINGs, the data key first and the MAC key second.
        if (!(Tag.getCount() == 1 && Tag.getField(0).checkType((byte)48, true))) {
          throw new EElDataStorageSecurityHandlerError("Failed to extract key material");
        }
        Seq = (TElASN1ConstrainedTag)(Tag.getField(0));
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
      // The IV is not inside the protected key. It is read back from the algorithm params written
      // in prepareKeyEncryption.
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
    // Throws only when authentication type 2 is combined with an encoding handler that lacks
    // random-access encoding.
    if(!(FAuthInfoType.fpcOrdinal() != 2 || FEncodingHandler == null || FEncodingHandler.isFeatureSupported(TSBEncodingHandlerFeature.ehfRandomAccessEncoding))) {
      throw new EElDataStorageSecurityHandlerError("Extended authentication information is not supported by the selected encoding handler");
    }
    if (FAuthInfoType.fpcOrdinal() != 2) {
      if (FEncodingHandler == null) {
        InputStream = SrcStream;
        ReleaseSource = false;
      } else {
        // Encoded output can only be written from the start, so a non-zero Offset is refused.
        if (!(Offset == 0)) {
          throw new EElDataStorageEncodingHandlerError("Random access to encoded objects is not supported");
        }
        result = FEncodingHandler.createEncodingStream(SrcStream, Count, false);
        EncodingStream = result;
        InputStream = EncodingStream;
        ReleaseSource = true;
        // From here on the encoding stream feeds the encryptor, which is given -1 as its count.
        // Using an encoding handler raises FVersion to 2.
        Count = -1;
        FVersion = 2;
      }
    } else {
      if(!(FAuthBlockSize != 0)) {
        throw new EElDataStorageSecurityHandlerError("Bad block size");
      }
      // Authenticated writes start on a block boundary. The block index passed on is Offset /
      // FAuthBlockSize, so an Offset of 4096 with block size 1024 gives 4.
      if(!(Offset%FAuthBlockSize == 0)) {
        throw new EElDataStorageSecurityHandlerError("Offset should be a multiple of block size");
      }
      // Ordinal 1 maps to appended digests, 2 to embedded digests, and anything else to external
      // digests.
      if ((FAuthDigestLocation).fpcOrdinal() != 1) {
        if ((FAuthDigestLocation).fpcOrdinal() != 2) {
          DL = TSBAuthenticatedDataDigestsLocation.addlExternal;
        } else {
          DL = TSBAuthenticatedDataDigestsLocation.addlEmbedded;
        }
      } else {
        DL = TSBAuthenticatedDataDigestsLocation.addlAppended;
      }
      AuthStream = new TElAuthenticatedDataWriteStream(SrcStream, FAuthDigestAlgInt, FAuthBlockSize, FAuthHashSize, DL, MACKey, (long)(Offset/FAuthBlockSize), Count, (TElStream)(null));
      InputStream = AuthStream;
      ReleaseSource = true;
    }
    // Any protected or unprotected user data forces FVersion 2.
    if (!((FDecryptedProtectedUserData != null ? FDecryptedProtectedUserData.length : 0) <= 0)) {
      FVersion = 2;
    } else {
      if (!((FUnprotectedUserData != null ? FUnprotectedUserData.length : 0) <= 0)) {
        FVersion = 2;
      }
    }
    // ReleaseSource is true only for a wrapper stream built here, so the caller's SrcStream is
    // never released by the encryptor.
    result = new TElChunkedEncryptingStream(InputStream, FDataEncryptionAlgorithmInt, TSBSymmetricCryptoMode.cmCTR, Key, IV, Offset, Count, (TElStream)(null), ReleaseSource);
    // Under authentication type 1 the encrypting stream computes the hash itself and reports it
    // through handleEncStreamHashResultAvailable. FAuthDigestValue is emptied until that callback
    // runs.
    if (FAuthInfoType.fpcOrdinal() == 1) {
      ((TElChunkedEncryptingStream)result).setHashAlgorithm(FAuthDigestAlgInt);
      ((TElChunkedEncryptingStream)result).setOnHashResultAvailable(new TNotifyEvent(this, "handleEncStreamHashResultAvailable", new Class[]{TObject.class}));
    }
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
    // With an encoding handler, no authentication stream is built and none of the block-size rules
    // apply.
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
        // A range may end on a partial block only if it reaches the end of the data (Offset +
        // Count >= FDataSize).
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
          // Appended digests can only be checked over a whole-data read. When Offset or Count is
          // non-zero, the digests are located as external instead.
          if (Offset != 0 || Count != 0) {
            AuthDigestsLocation = TSBAuthenticatedDataDigestsLocation.addlExternal;
          } else {
            AuthDigestsLocation = TSBAuthenticatedDataDigestsLocation.addlAppended;
          }
        }
        AuthStream = new TElAuthenticatedDataReadStream(DestStream, FAuthDigestAlgInt, FAuthBlockSize, FAuthHashSize, AuthDigestsLocation, MACKey, (long)(Offset/FAuthBlockSize), (TElStream)(null));
        DestinationStream = AuthStream;
        ReleaseDest = true;
        if ((FAuthDigestLocation).fpcOrdinal() == 2) {
          // embedded digests follow every block, so the raw range grows by one hash per block
          FinalCount = Count;
          FinalOffset = Offset;
          // Worked example with block size 1024, hash size 32, Offset 2048 and Count 3000: Count
          // becomes 1056 * ((2999 / 1024) + 1) = 1056 * 3 = 3168, and Offset becomes (2048 / 1024)
          // * 1056 = 2112. A Count of 0 still yields one block, because Java division truncates -1
          // / 1024 to 0.
          Count = ((long)(FAuthBlockSize + FAuthHashSize) * ((FinalCount - 1)/FAuthBlockSize + 1));
          Offset = (long)(((FinalOffset/FAuthBlockSize) * (FAuthBlockSize + FAuthHashSize)));
        }
      }
    } else {
      DecodingStream = FEncodingHandler.createDecodingStream(DestStream, false);
      DestinationStream = DecodingStream;
      ReleaseDest = true;
    }
    result = new TElChunkedDecryptingStream(DestinationStream, FDataEncryptionAlgorithmInt, TSBSymmetricCryptoMode.cmCTR, Key, IV, Offset, Count, (TElStream)(null), ReleaseDest);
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
    // New material is generated only when all three cached arrays are empty. If any one of them is
    // non-empty, the cached set is returned as it is, clones included.
    if ((FCachedEncryptionKey != null ? FCachedEncryptionKey.length : 0) <= 0) {
      if ((FCachedIV != null ? FCachedIV.length : 0) <= 0) {
        if ((FCachedMACKey != null ? FCachedMACKey.length : 0) <= 0) {
          // The MAC key length is FAuthKeyLen, and 0 gives an empty MAC key.
          MACKey[0] = (byte[])system.fpc_setlength_dynarr_generic(MACKey[0], new byte[FAuthKeyLen], false, true);
          SBRandom.sbRndGenerate(MACKey[0], 0, MACKey[0] != null ? MACKey[0].length : 0);
          // Under algorithm 28682 the data key and IV stay empty, and only the MAC key is random.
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
            // The key and IV lengths are the factory defaults for the data algorithm.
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
    Key[0] = SBUtils.cloneArray(FCachedEncryptionKey);
    IV[0] = SBUtils.cloneArray(FCachedIV);
    MACKey[0] = SBUtils.cloneArray(FCachedMACKey);
    // Without caching, the cached set is handed out once and then cleared, so the next call
    // generates fresh material.
    if (!(FCacheEncryptionKey)) {
      FCachedEncryptionKey = SBUtils.emptyArray();
      FCachedIV = SBUtils.emptyArray();
      FCachedMACKey = SBUtils.emptyArray();
    }
  }

}
