package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBCRC;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElRelativeDistinguishedName;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Holds one storage object's parsed security info: data size and properties, an optional encoding
 * handler, key protection handlers and data authentication settings. FVersion selects the data
 * info layout.
 */
public class TElDefaultDataStorageSecurityHandler extends TElCustomDataStorageSecurityHandler {
  protected ArrayList FKeyProtectionHandlers;
  protected long FDataSize;
  protected TElRelativeDistinguishedName FDataProps;
  protected TSBDSDataAuthInfoType FAuthInfoType;
  protected byte[] FAuthDigestAlgOID;
  protected byte[] FAuthDigestAlgParams;
  protected int FAuthDigestAlgInt;
  protected byte[] FAuthDigestValue;
  protected long FAuthBlockSize;
  protected int FAuthHashSize;
  protected TSBDSDigestLocation FAuthDigestLocation;
  protected ArrayList FAuthDigests;
  protected int FVersion;
  protected TElCustomDataStorageEncodingHandler FEncodingHandler;
  protected boolean FReleaseEncodingHandler;
  protected byte[] FEncryptedProtectedUserData;
  protected byte[] FUnprotectedUserData;

  /**
   * Returns the key followed by a four-byte CRC32 of it. A 16-byte key becomes 20 bytes, with the
   * checksum in bytes 16 to 19. A null key yields just the four checksum bytes.
   */
  protected final byte[] addChecksumToKey(byte[] Key) {
    byte[] result = new byte[0];
    byte[] SumBuf = new byte[0];
    int i = 0;
    int KeyLen = 0;
    if (Key == null) KeyLen = 0; else KeyLen = Key.length;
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
    // Null or input shorter than four bytes gets the same message as a checksum mismatch, so
    // callers cannot tell the two apart. Exactly four bytes yields an empty key.
    if (ClaimedSum < 4) throw new EElDataStorageSecurityHandlerError("Bad key material");
    if (KeyWithChecksum == null) ClaimedSum = 0; else ClaimedSum = KeyWithChecksum.length;
    KeyLen = ClaimedSum - 4;
    // The CRC covers only the key bytes and uses the same seed as addChecksumToKey. Changing the
    // seed or byte order on one side alone makes every stored key fail with "Bad key material".
    ActualSum = SBCRC.crc32(KeyWithChecksum, 0, KeyLen, -16842461);
    // the checksum is stored big-endian in the last four bytes
    i = ((KeyWithChecksum[KeyLen] & 0xff) << 24)
        | ((KeyWithChecksum[KeyLen + 1] & 0xff) << 16)
        | ((KeyWithChecksum[KeyLen + 2] & 0xff) << 8)
        | (KeyWithChecksum[KeyLen + 3] & 0xff);
    ClaimedSum = i;
    if (ClaimedSum != ActualSum) throw new EElDataStorageSecurityHandlerError("Bad key material");
    result = SBUtils.cloneArray(KeyWithChecksum, 0, KeyLen);
    return result;
  }

  protected final void readSecurityInfo(TElCustomDataStorage Storage, TElCustomDataStorageObject Obj, TObject Data) {
    byte[] Metadata = new byte[0];
    { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = Metadata; boolean found = Storage.dsGetSecMetadata(Obj, Data, ref); Metadata = ref[0]; if (!found) throw new EElDataStorageError("Object does not exist"); };
    { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = Metadata; SBUtils.releaseArray(ref); Metadata = ref[0]; };
  }

  protected final void processDataInfo(TElASN1ConstrainedTag Tag) {
    byte[] EncOID = new byte[0];
    byte[] EncParams = new byte[0];
    TElASN1ConstrainedTag CTag = null;
    int CurrIdx = 0;
    // Version 1 must hold exactly the size and the property set. Version 2 needs at least three
    // fields. Any other version parses nothing.
    if (FVersion == 1) {
      if ((Tag.getCount() != 2) || !Tag.getField(0).checkType((byte) 0x2, false) || !Tag.getField(1).checkType((byte) 0x30, true)) throw new EElDataStorageError("Bad security info");
      FDataSize = SBASN1Tree.asn1ReadInteger64((TElASN1SimpleTag) (Tag.getField(0)));
      FDataProps.loadFromTag((TElASN1ConstrainedTag) (Tag.getField(1)), false);
    } else if (FVersion == 2) {
      if ((Tag.getCount() < 3) || !Tag.getField(0).checkType((byte) 0x2, false) || !Tag.getField(1).checkType((byte) 0x30, true)) throw new EElDataStorageError("Bad security info");
      FDataSize = SBASN1Tree.asn1ReadInteger64((TElASN1SimpleTag) (Tag.getField(0)));
      FDataProps.loadFromTag((TElASN1ConstrainedTag) (Tag.getField(1)), false);
      // Field 2 is either an AlgorithmIdentifier naming the encoding handler or NULL. With NULL
      // the current handler is kept as it is, and any other type is rejected.
      if (Tag.getField(2).checkType((byte) 0x30, true)) {
        { TElASN1CustomTag algField = Tag.getField(2); { byte[][] oidRef = new byte[1][]; system.fpc_initialize_array_dynarr(oidRef, 0); oidRef[0] = EncOID; { byte[][] paramsRef = new byte[1][]; system.fpc_initialize_array_dynarr(paramsRef, 0); paramsRef[0] = EncParams; int status = SBPKCS7Utils.processAlgorithmIdentifier(algField, oidRef, paramsRef, false); EncOID = oidRef[0]; EncParams = paramsRef[0]; if (status != 0) throw new EElDataStorageError("Bad security info"); }; }; }
        // The previous handler is released before the factory result replaces it. The flag marks
        // the new one as owned by this object.
        releaseEncodingHandler();
        FEncodingHandler = SBDataStorage.dataStorageEncodingHandlersFactory().createInstance(EncOID, EncParams);
        FReleaseEncodingHandler = true;
        { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = EncOID; SBUtils.releaseArray(ref); EncOID = ref[0]; };
        { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = EncParams; SBUtils.releaseArray(ref); EncParams = ref[0]; };
      } else if (Tag.getField(2).checkType((byte) 0x5, false)) { } else throw new EElDataStorageError("Bad security info");
      // The user-data field is optional and read only when it is a SEQUENCE, so the NULL that
      // saveDataInfo writes for empty user data is skipped. Inside, [0] unprotected data must come
      // before [1] encrypted protected data. An item out of that order is ignored, and items not
      // found keep their previous values.
      if ((Tag.getCount() >= 4) && Tag.getField(3).checkType((byte) 0x30, true)) {
        CTag = (TElASN1ConstrainedTag) (Tag.getField(3));
        CurrIdx = 0;
        if ((CTag.getCount() > CurrIdx) && CTag.getField(CurrIdx).checkType((byte) 0x80, false)) {
          FUnprotectedUserData = ((TElASN1SimpleTag) (CTag.getField(CurrIdx))).getContent();
          CurrIdx++;
        }
        if ((CTag.getCount() > CurrIdx) && CTag.getField(CurrIdx).checkType((byte) 0x81, false)) FEncryptedProtectedUserData = ((TElASN1SimpleTag) (CTag.getField(CurrIdx))).getContent();
      }
    }
    // Runs for every version, including ones not parsed above. It runs after the encoding handler
    // and user-data fields have been updated.
    tryDecryptProtectedUserData();
  }

  protected final void processKeyInfo(TElASN1ConstrainedTag Tag) {
    byte[] OID = new byte[0];
    TElDSCustomKeyProtectionHandler KPH = null;
    byte[] V = new byte[0];
    // A key info record is exactly an OID naming the protection handler and an OCTET STRING
    // holding its serialized state.
    if ((Tag.getCount() != 2) || !Tag.getField(0).checkType((byte) 0x6, false) || !Tag.getField(1).checkType((byte) 0x4, false)) throw new EElDataStorageError("Bad key info record");
    OID = ((TElASN1SimpleTag) (Tag.getField(0))).getContent();
    V = ((TElASN1SimpleTag) (Tag.getField(1))).getContent();
    // If load throws, the new handler is freed before the exception is rethrown.
    // FKeyProtectionHandlers therefore only receives handlers that loaded, and holds them from
    // then on.
    try {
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
    if ((Tag.getCount() != 2) || !Tag.getField(0).checkType((byte) 0x6, false) || !Tag.getField(1).checkType((byte) 0x4, false)) throw new EElAuthInfoError("Bad data authentication info");
    OID = ((TElASN1SimpleTag) (Tag.getField(0))).getContent();
    Val = ((TElASN1SimpleTag) (Tag.getField(1))).getContent();
    try {
      // An OID matching none of the three known kinds is accepted silently and leaves
      // FAuthInfoType and the digest fields as they were.
      if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_AUTHINFO_NONE))) FAuthInfoType = TSBDSDataAuthInfoType.aitNone;
      else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_AUTHINFO_BASIC))) {
        FAuthInfoType = TSBDSDataAuthInfoType.aitBasic;
        Seq = new TElASN1ConstrainedTag();
        try {
          // The OCTET STRING content is itself DER. It must decode to a single SEQUENCE of an
          // AlgorithmIdentifier and the digest value.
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
          // Extended info is an AlgorithmIdentifier, block size, hash size and an ENUMERATED
          // digest location. Extra trailing fields are allowed.
          if ((InnerSeq.getCount() < 4) || !InnerSeq.getField(0).checkType((byte) 0x30, true) || !InnerSeq.getField(1).checkType((byte) 0x2, false) || !InnerSeq.getField(2).checkType((byte) 0x2, false) || !InnerSeq.getField(3).checkType((byte) 0xa, false)) throw new EElAuthInfoError("Bad data authentication info");
          { TElASN1CustomTag algField = InnerSeq.getField(0); { byte[][] oidRef = new byte[1][]; system.fpc_initialize_array_dynarr(oidRef, 0); oidRef[0] = AlgOID; { byte[][] paramsRef = new byte[1][]; system.fpc_initialize_array_dynarr(paramsRef, 0); paramsRef[0] = AlgParams; int status = SBPKCS7Utils.processAlgorithmIdentifier(algField, oidRef, paramsRef, false); AlgOID = oidRef[0]; AlgParams = paramsRef[0]; if (status != 0) throw new EElAuthInfoError("Bad data authentication info"); }; }; }
          FAuthDigestAlgOID = AlgOID;
          FAuthDigestAlgInt = SBConstants.getAlgorithmByOID(AlgOID, false);
          { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = AlgOID; SBUtils.releaseArray(ref); AlgOID = ref[0]; };
          FAuthDigestAlgParams = AlgParams;
          { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = AlgParams; SBUtils.releaseArray(ref); AlgParams = ref[0]; };
          FAuthBlockSize = SBASN1Tree.asn1ReadInteger64((TElASN1SimpleTag) (InnerSeq.getField(1)));
          // The block size steps the per-block offsets below, so it must be positive.
          if (FAuthBlockSize <= 0) throw new EElAuthInfoError("Bad data authentication info");
          FAuthHashSize = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag) (InnerSeq.getField(2)));
          Loc = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag) (InnerSeq.getField(3)));
          if ((SBDataStorage.SB_DIGEST_LOCATION_LOCAL & 0xff) == Loc) FAuthDigestLocation = TSBDSDigestLocation.dlLocal;
          else if ((SBDataStorage.SB_DIGEST_LOCATION_EMBEDDED_TO_DATA & 0xff) == Loc) FAuthDigestLocation = TSBDSDigestLocation.dlEmbedded;
          else if ((SBDataStorage.SB_DIGEST_LOCATION_APPENDED_TO_DATA & 0xff) == Loc) FAuthDigestLocation = TSBDSDigestLocation.dlAppended;
          else throw new EElAuthInfoError("Bad data authentication info");
          // Only local digests are listed here, one OCTET STRING per block. With a block size of
          // 65536, three digests get offsets 0, 65536 and 131072. An empty list is accepted.
          // Entries are appended to FAuthDigests without clearing it first.
          if (FAuthDigestLocation == TSBDSDigestLocation.dlLocal) {
            if ((InnerSeq.getCount() < 5) || !InnerSeq.getField(4).checkType((byte) 0x30, true)) throw new EElAuthInfoError("Bad data authentication info");
            InnerSeq = (TElASN1ConstrainedTag) (InnerSeq.getField(4));
            CurrOffset = 0;
            for (idx = 0;idx <= InnerSeq.getCount() - 1; idx++) {
              if (!InnerSeq.getField(idx).checkType((byte) 0x4, false)) throw new EElAuthInfoError("Bad data authentication info");
              FAuthDigests.add(new TElDSDataBlockHash(CurrOffset, ((TElASN1SimpleTag) (InnerSeq.getField(idx))).getContent()));
              CurrOffset += FAuthBlockSize;
            }
          }
        } finally {  { Object[] objRef = new Object[1]; objRef[0] = Seq; SBUtils.freeAndNil(objRef); Seq = (TElASN1ConstrainedTag)objRef[0]; }; }
      }
    } finally {  { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = OID; SBUtils.releaseArray(ref); OID = ref[0]; }; { byte[][] ref = new byte[1][]; system.fpc_initialize_array_dynarr(ref, 0); ref[0] = Val; SBUtils.releaseArray(ref); Val = ref[0]; }; }
  }

  /**
   * Writes the layout that processDataInfo reads: size and property set, then, for version 2 and
   * above, the encoding handler (or NULL) and the user data (or NULL). Version 1 stops after two
   * fields because the reader demands exactly two.
   */
  protected final void saveDataInfo(TElASN1ConstrainedTag Tag) {
    TElASN1ConstrainedTag CTag = null;
    TElASN1SimpleTag STag = null;
    byte[] EncHandlerOID = new byte[0];
    byte[] EncHandlerPars = new byte[0];
    CTag = Tag;
    CTag.setTagId((byte) 0x30);
    STag = (TElASN1SimpleTag) (Tag.getField(Tag.addField(false)));
    SBASN1Tree.asn1WriteInteger64(STag, FDataSize);
    CTag = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
    FDataProps.saveToTag(CTag);
    if (FVersion >= 2) {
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
      // With no user data, a NULL is written in place of an empty SEQUENCE.
      if (((FEncryptedProtectedUserData!=null?FEncryptedProtectedUserData.length:0) <= 0) && ((FUnprotectedUserData!=null?FUnprotectedUserData.length:0) <= 0)) {
        STag = (TElASN1SimpleTag) (Tag.getField(Tag.addField(false)));
        STag.setTagId((byte) 0x5);
        return;
      }
      CTag = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
      CTag.setTagId((byte) 0x30);
      // The order matches the reader: [0] before [1], and each item is written only when
      // non-empty. Contents are cloned so the tag does not share arrays with this handler.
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

}
