package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Default data storage security handler. Reads and writes the stored security metadata
 * and runs the read, copy and processing-stream operations.
 */
public class TElDefaultDataStorageSecurityHandler extends TElCustomDataStorageSecurityHandler {
  protected ArrayList FKeyProtectionHandlers;
  protected byte[] FDataEncryptionAlgorithmParams;
  protected int FDataEncryptionAlgorithmInt;
  protected TSBDSDataAuthInfoType FAuthInfoType;
  protected byte[] FAuthDigestValue;
  protected TSBDSDigestLocation FAuthDigestLocation;
  protected ArrayList FAuthDigests;
  protected int FVersion;
  protected byte[] FSerializedMetadata;
  /**
   * Non-null only while readObject's raw read is running. During that time getProcessingStream
   * returns this stream and releaseProcessingStream leaves it alone, so readObject alone
   * finalizes, verifies and frees it.
   */
  protected TElStream FCurrDecStream;

  /**
   * Decrypts Obj into Dest, then checks authentication. A mismatch throws "Data authentication
   * failed". The stream and all key material are released on every path.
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
    // The one-element arrays act as out parameters, so prepareDecryption can hand back new key, IV
    // and MAC key arrays.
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
    decStream = prepareReadStream(key, IV, MACKey, Dest, 0, 0);
    try {
      // Published before the raw read, so any processing-stream request made during that read
      // reuses this stream instead of building a second one.
      FCurrDecStream = decStream;
      try {
        Class[] progressArgTypes = new Class[5];
        progressArgTypes[0] = TSBDataStorageOperation.class;
        progressArgTypes[1] = long.class;
        progressArgTypes[2] = long.class;
        progressArgTypes[3] = TObject.class;
        progressArgTypes[4] = TSBBoolean.class;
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
        // Cleared before verification, so a later releaseProcessingStream call on this stream
        // would finalize and free it.
        FCurrDecStream = null;
      }
      // Digests and hash results are read only after finalizeOutput, so the comparisons cover the
      // whole data.
      if (decStream instanceof TElChunkedDecryptingStream) {
        ((TElChunkedDecryptingStream)decStream).finalizeOutput();
        if (((TElChunkedDecryptingStream)decStream).getDestStream() instanceof TElAuthenticatedDataReadStream) {
          authStream = (TElAuthenticatedDataReadStream)
            ((TElChunkedDecryptingStream)decStream).getDestStream()
          ;
          // The chunked stream is finalized first because it writes into this authenticating
          // stream.
          authStream.finalizeOutput();
          // Per-block check runs only for auth type ordinal 2 with digest location ordinal 0.
          if (FAuthInfoType.fpcOrdinal() == 2 && FAuthDigestLocation.fpcOrdinal() == 0) {
            // A count mismatch is rejected here, so the loop below never indexes past
            // FAuthDigests.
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

  /**
   * Builds metadata with fresh encryption keys and passes it to the storage's raw copy. The copy's
   * result is returned.
   */
  protected TElCustomDataStorageObject copyObject(TElCustomDataStorage Storage, TElCustomDataStorageObject Obj, TObject Data) {
    TElCustomDataStorageObject result = null;
    byte[] key = new byte[0];
    byte[] IV = new byte[0];
    byte[] MACKey = new byte[0];
    byte[] MDBlob = new byte[0];
    // Signing is prepared before encryption and key protection. Save runs after all three, so the
    // blob comes from the state they set up.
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
    prepareEncryption(keyRef, ivRef, macKeyRef);
    key = keyRef[0];
    IV = ivRef[0];
    MACKey = macKeyRef[0];
    try {
      prepareKeyEncryption(key,IV,MACKey);
      MDBlob = this.save();
      try {
        Class[] progressArgTypes = new Class[5];
        progressArgTypes[0] = TSBDataStorageOperation.class;
        progressArgTypes[1] = long.class;
        progressArgTypes[2] = long.class;
        progressArgTypes[3] = TObject.class;
        progressArgTypes[4] = TSBBoolean.class;
        result = Storage.dsRawCopyObject
        (
          Obj,
          Data,
          MDBlob,
          false,
          new TSBDataStorageProgressFunc(Storage, "dsDefaultProgressFunc",progressArgTypes)
        );
      } finally {
        // The metadata blob is released even if the copy throws.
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

  /**
   * Outside readObject this builds a new decrypting stream, which the caller must pass to
   * releaseProcessingStream.
   */
  protected TElStream getProcessingStream(TElCustomDataStorage Storage, TElStream Dest, TElCustomDataStorageObject Obj, TObject Data) {
    TElStream result = null;
    byte[] key = new byte[0];
    byte[] IV = new byte[0];
    byte[] MACKey = new byte[0];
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
    // Streams equal to FCurrDecStream are skipped because readObject still owns them. Other stream
    // types are neither finalized nor freed.
    if (FCurrDecStream != Stream && Stream instanceof TElChunkedDecryptingStream) {
      try {
        ((TElChunkedDecryptingStream)Stream).finalizeOutput();
        // Only the whole-data hash (ordinal 1) is checked here. Per-block digests are not.
        if (FAuthInfoType.fpcOrdinal() == 1 && !SBUtils.compareContent(
          ((TElChunkedDecryptingStream)Stream).getHashResult(),FAuthDigestValue)) {
          throw new EElDataStorageSecurityHandlerError("Data authentication failed");
        }
      } finally {
        // Runs even when authentication fails, so the stream is always freed.
        Object[] streamRef = new Object[1];
        streamRef[0] = Stream;
        SBUtils.freeAndNil(streamRef);
        // This reassigns the parameter only. The caller's reference is unchanged.
        Stream = (TElStream)streamRef[0];
      }
    }
  }

  /**
   * Expects one top-level SEQUENCE with at least five fields: INTEGER version, SEQUENCE data info,
   * algorithm identifier, SEQUENCE of key infos and SEQUENCE auth info. Fields after the fifth are
   * ignored. Any deviation throws "Bad security info".
   */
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
      // A null Data array is passed with length 0 and is not dereferenced.
      if (!tag.loadFromBuffer(Data, 0, (Data != null) ? Data.length : 0)) {
        throw new EElDataStorageError("Bad security info");
      }
      if (tag.getCount() != 1 || !tag.getField(0).checkType((byte)0x30, true)) {
        throw new EElDataStorageError("Bad security info");
      }
      rootTag = (TElASN1ConstrainedTag)tag.getField(0);
      if (rootTag.getCount() < 5) {
        throw new EElDataStorageError("Bad security info");
      }
      if (!rootTag.getField(0).checkType((byte)0x02, false)) {
        throw new EElDataStorageError("Bad security info");
      }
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
      processDataInfo((TElASN1ConstrainedTag)rootTag.getField(1));
      TElASN1CustomTag algIdTag = rootTag.getField(2);
      byte[][] identifierRef = new byte[1][];
      system.fpc_initialize_array_dynarr(identifierRef, 0);
      identifierRef[0] = DEAIdentifier;
      byte[][] parsRef = new byte[1][];
      system.fpc_initialize_array_dynarr(parsRef, 0);
      parsRef[0] = DEAPars;
      res = 
        SBPKCS7Utils.processAlgorithmIdentifier(algIdTag,identifierRef,parsRef, false)
      ;
      DEAIdentifier = identifierRef[0];
      DEAPars = parsRef[0];
      if (res != 0) {
        throw new EElDataStorageError("Bad security info");
      }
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
      // An empty key-info SEQUENCE is accepted and adds no key handlers. Each element must itself
      // be a SEQUENCE.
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
      // Stored only after every part has parsed, so a failed load leaves the previous metadata in
      // place.
      FSerializedMetadata = SBUtils.cloneArray(Data);
    } finally {
      Object[] tagRef = new Object[1];
      tagRef[0] = tag;
      SBUtils.freeAndNil(tagRef);
      tag = (TElASN1ConstrainedTag)tagRef[0];
    }
  }

  /**
   * Writes the five fields in the same order internalLoad reads them, and caches the encoding in
   * FSerializedMetadata.
   */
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
      tag.setTagId((byte)0x30);
      simpTag = (TElASN1SimpleTag)tag.getField(tag.addField(false));
      SBASN1Tree.asn1WriteInteger(simpTag,FVersion);
      constrTag = (TElASN1ConstrainedTag)tag.getField(tag.addField(true));
      saveDataInfo(constrTag);
      constrTag = (TElASN1ConstrainedTag)tag.getField(tag.addField(true));
      SBPKCS7Utils.saveAlgorithmIdentifier(constrTag, SBConstants.getOIDByAlgorithm(FDataEncryptionAlgorithmInt),FDataEncryptionAlgorithmParams,(byte)0x00,true);
      constrTag = (TElASN1ConstrainedTag)tag.getField(tag.addField(true));
      constrTag.setTagId((byte)0x30);
      // One inner SEQUENCE per handler, in list order. An empty list gives an empty SEQUENCE,
      // which internalLoad accepts.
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
      // The buffer is sized from the length reported by the first pass.
      result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[size], false, true);
      byte[][] outRef = new byte[1][];
      system.fpc_initialize_array_dynarr(outRef, 0);
      outRef[0] = result;
      int[] outSizeRef = new int[1];
      outSizeRef[0] = size;
      // The second pass fills the buffer, and the result is then trimmed to the length actually
      // written.
      tag.saveToBuffer(outRef,0,outSizeRef);
      result = outRef[0];
      size = outSizeRef[0];
      result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[size], false, true);
      FSerializedMetadata = SBUtils.cloneArray(result);
    } finally {
      Object[] tagRef = new Object[1];
      tagRef[0] = tag;
      SBUtils.freeAndNil(tagRef);
      tag = (TElASN1ConstrainedTag)tagRef[0];
    }
    return result;
  }

}
