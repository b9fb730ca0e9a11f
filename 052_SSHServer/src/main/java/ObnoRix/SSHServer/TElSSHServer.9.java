/*
 * Answers a client's ECDH key-exchange init on the server side. The client point is split into its
 * coordinates. ssh2KexECDHGroupGenerate and ssh2KexECDHPower then fill FECDHParams.Q and K, so
 * they must run before those values are hashed. The exchange hash covers both version strings,
 * both KEXINIT payloads, the host key blob, both public points and the secret. That hash then sets
 * the session ID, drives key generation and is signed for the reply. Every failure path closes the
 * connection instead of returning a value.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TMessageDigest256;
import ObnoRix.Base.TMessageDigest384;
import ObnoRix.Base.TMessageDigest512;
import ObnoRix.SSHCommon.EElSSHError;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHKey;
import org.freepascal.rtl.system;

/**
 * Server-side SSH class; the handler below works on inherited state such as FHandshakeParams,
 * FSSH2Params and FECDHParams and on inherited helpers such as getKeyStorage, doError and
 * closeByError.
 */
public class TElSSHServer extends TElSSHClass {

  // Server side of an ECDH key exchange: parses the client's public point, derives the
  // shared secret and exchange hash, generates keys and sends the signed reply.
  protected final void ssh2ParseKexECDHInit(byte[] Buffer, int Size) {
    // Only the digest holder that matches HashAlg is filled later; the other two keep their
    // initial values and are never read.
    TMessageDigest256 Hash256 = new TMessageDigest256();
    TMessageDigest384 Hash384 = new TMessageDigest384();
    TMessageDigest512 Hash512 = new TMessageDigest512();
    byte[] PubKeyStr = new byte[0];
    byte[] QC = new byte[0];
    byte[] QCx = new byte[0];
    byte[] QCy = new byte[0];
    byte[] Tmp = new byte[0];
    byte[] FHostAlg = new byte[0];
    byte[] ArrBuf = new byte[0];
    byte[] HashBuf = new byte[0];
    byte[] M = new byte[0];
    byte[] Signature = new byte[0];
    int Len = 0;
    int HashAlg = 0;
    int HashSize = 0;
    TElHashFunction HashFunc = null;
    TElSSHKey Key = null;
    int KeyIndex = 0;
    // check if we have such a key
    if (getKeyStorage() != null) {
      try {
        // The host key is looked up by the negotiated public key algorithm; KeyIndex is kept
        // because ssh2CalculateSignature signs with the key at that same index.
        KeyIndex = findKeyByAlgorithm(tElSSHClass$PublicKeyAlgorithm$public$getter$949());
        Key = getKeyStorage().getKey(KeyIndex);
      } catch (Exception e) {
        // When defaultExceptionHandler returns false the exchange ends here with error 103 and
        // close reason 3; when it returns true the exception is rethrown to the caller.
        if (!SBUtils.defaultExceptionHandler(e)) {
          doError(103);
          closeByError(3, "Key exchange failed");
          return;
        }
        throw e;
      }
    } else {
      // Without a key storage there is no host key to sign with, so the exchange is closed the
      // same way; Key stays null.
      doError(103);
      closeByError(3, "Key exchange failed");
      return;
    }
    try {
      try {
        // read at first
        QC = SBSSHUtils.readBuffer(Buffer, 1, Size);
        // The client point is read from offset 1 of the packet and must start with byte 4, the
        // uncompressed point marker. An empty point makes QC[0] throw, which lands in the same
        // invalid-packet path.
        if ((QC[0] & 0xff & 0xff) != 4) {
          throw new EElSSHError("Unsupported key type");
        }
        // Len is half of the bytes after the marker: a 65-byte point gives (65-1)>>>1 = 32, so QCx
        // takes bytes 1..32 and QCy bytes 33..64.
        Len = ((QC != null ? QC.length : 0) - 1) >>> 1;
        {
          // setLength receives a one-element holder so it can replace the array; the resized array
          // is copied back into QCx afterwards.
          byte[][] tempRef_ = new byte[1][];
          system.fpc_initialize_array_dynarr(tempRef_, 0);
          byte[][] qcxRef = tempRef_;
          qcxRef[0] = QCx;
          SBUtils.setLength(qcxRef, Len);
          QCx = qcxRef[0];
        }
        {
          byte[][] tempRef_ = new byte[1][];
          system.fpc_initialize_array_dynarr(tempRef_, 0);
          byte[][] qcyRef = tempRef_;
          qcyRef[0] = QCy;
          SBUtils.setLength(qcyRef, Len);
          QCy = qcyRef[0];
        }
        SBUtils.sbMove(QC, 1, QCx, 0, Len);
        SBUtils.sbMove(QC, Len + 1, QCy, 0, Len);
      } catch (Exception e) {
        if (!SBUtils.defaultExceptionHandler(e)) {
          doError(6);
          closeByError(2, "Invalid packet");
          return;
        }
        throw e;
      }
      // The host key blob is hashed below; the reply fetches it again with a second getKeyBlob
      // call.
      PubKeyStr = getKeyBlob(Key);
      try {
        // A blob that readBuffer cannot parse is handled like a malformed client packet, with
        // error 6 and close reason 2.
        FHostAlg = SBSSHUtils.readBuffer(PubKeyStr, 0, PubKeyStr != null ? PubKeyStr.length : 0);
      } catch (Exception e) {
        if (!SBUtils.defaultExceptionHandler(e)) {
          doError(6);
          closeByError(2, "Invalid packet");
          return;
        }
        throw e;
      }
      // generate server's part
      ssh2KexECDHGroupGenerate();
      // calculate shared secret
      ssh2KexECDHPower(QCx, QCy);
      // now calculate exchange hash
      try {
        // The negotiated KEX algorithm picks the exchange-hash digest: 7 and 14 give 48 bytes, 8
        // and 15 to 17 give 64, anything else 32. HashSize later sizes SessionID and M, so it must
        // match the digest length.
        switch (FSSH2Params.KexAlgorithm) {
          case 7:
          case 14: {
            HashAlg = 28933;
            HashSize = 48;
            break;
          }
          case 8:
          case 15:
          case 16:
          case 17: {
            HashAlg = 28934;
            HashSize = 64;
            break;
          }
          default: {
            HashAlg = 28932;
            HashSize = 32;
            break;
          }
        }
        // The hash object is freed in the inner finally even if an update throws; the outer catch
        // then closes the connection.
        HashFunc = new TElHashFunction(HashAlg, null, FCryptoProviderManager, null);
        try {
          // client and server ID strings
          Tmp = SBUtils.getBytes32(FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
          // Each field goes in as a 4-byte length from getBytes32 followed by its bytes; a 21-byte
          // version string adds 4+21 bytes. The client computes the same hash, so changing the
          // field order or framing makes the signature fail on its side.
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(FHandshakeParams.ClientVersionString, 0, FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            // Tmp is released after each field and reassigned before the next, so no length prefix
            // stays in it.
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
          Tmp = SBUtils.getBytes32(FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(FHandshakeParams.ServerVersionString, 0, FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
          // then client and server KEXINITs
          Tmp = SBUtils.getBytes32(FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(FHandshakeParams.ClientKexInit, 0, FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
          Tmp = SBUtils.getBytes32(FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(FHandshakeParams.ServerKexInit, 0, FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
            // then server's public key
          Tmp = SBUtils.getBytes32(PubKeyStr != null ? PubKeyStr.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(PubKeyStr, 0, PubKeyStr != null ? PubKeyStr.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
            // then client's and server's ephemeral public points
          Tmp = SBUtils.getBytes32(QC != null ? QC.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(QC, 0, QC != null ? QC.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
          Tmp = SBUtils.getBytes32(FECDHParams.Q != null ? FECDHParams.Q.length : 0);
          HashFunc.update(Tmp, 0, 4);
          HashFunc.update(FECDHParams.Q, 0, FECDHParams.Q != null ? FECDHParams.Q.length : 0);
          {
            byte[][] tempRef_ = new byte[1][];
            system.fpc_initialize_array_dynarr(tempRef_, 0);
            byte[][] tempVar_ = tempRef_;
            tempVar_[0] = Tmp;
            SBUtils.releaseArray(tempVar_);
            Tmp = tempVar_[0];
          };
          // then negotiated secret
          Tmp = SBSSHUtils.writeSSH2MPInt(FECDHParams.K, FECDHParams.K != null ? FECDHParams.K.length : 0);
          // The secret goes in as the mpint encoding from writeSSH2MPInt, without a getBytes32
          // prefix. Tmp keeps this encoding after the hash is done and is later handed to
          // ssh2GenerateKeys.
          HashFunc.update(Tmp, 0, Tmp != null ? Tmp.length : 0);
          HashBuf = HashFunc.finish();
          // The digest bytes from finish are copied into the fixed-size holder chosen by the same
          // HashAlg value that picked the hash function.
          switch (HashAlg) {
            case 28933:
              SBUtils.byteArrayToDigest384(HashBuf, 0, Hash384);
              break;
            case 28934:
              SBUtils.byteArrayToDigest512(HashBuf, 0, Hash512);
              break;
            default:
              SBUtils.byteArrayToDigest256(HashBuf, 0, Hash256);
              break;
          }
        } finally {
          // freeAndNil takes a holder so it can clear the reference after freeing; HashFunc is
          // then read back from it.
          Object[] holder = new Object[1];
          holder[0] = HashFunc;
          SBUtils.freeAndNil(holder);
          HashFunc = (TElHashFunction) holder[0];
        }
      } catch (Exception e) {
        if (!SBUtils.defaultExceptionHandler(e)) {
          doError(103);
          closeByError(3, "Key exchange failed");
          return;
        }
        throw e;
      }
      // When the state's ordinal is 1 the existing SessionID is left as it is. In any other state
      // it is resized to HashSize here and overwritten with this exchange hash below.
      if (FSSH2State.fpcOrdinal() != 1) {
        byte[][] tempRef_ = new byte[1][];
        system.fpc_initialize_array_dynarr(tempRef_, 0);
        byte[][] sessionIDRef = tempRef_;
        sessionIDRef[0] = FSSH2Params.SessionID;
        SBUtils.setLength(sessionIDRef, HashSize);
        FSSH2Params.SessionID = sessionIDRef[0];
      }
      byte[][] tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef = tempRef_;
      mRef[0] = M;
      // M is a separate HashSize copy of the exchange hash to be signed, so releasing M in the
      // finally block does not touch SessionID.
      SBUtils.setLength(mRef, HashSize);
      M = mRef[0];
      // Each branch turns the filled digest back into bytes and uses it three times: for the
      // session ID when it applies, for M, and for key generation together with the encoded secret
      // still held in Tmp.
      switch (HashAlg) {
        case 28933:
          if (FSSH2State.fpcOrdinal() != 1) {
            SBUtils.sbMove(SBUtils.digestToByteArray384(Hash384), 0, FSSH2Params.SessionID, 0, HashSize);
          }
          SBUtils.sbMove(SBUtils.digestToByteArray384(Hash384), 0, M, 0, HashSize);
          ssh2GenerateKeys(Tmp, SBUtils.digestToByteArray384(Hash384), HashSize);
          break;
        case 28934:
          if (FSSH2State.fpcOrdinal() != 1) {
            SBUtils.sbMove(SBUtils.digestToByteArray512(Hash512), 0, FSSH2Params.SessionID, 0, HashSize);
          }
          SBUtils.sbMove(SBUtils.digestToByteArray512(Hash512), 0, M, 0, HashSize);
          ssh2GenerateKeys(Tmp, SBUtils.digestToByteArray512(Hash512), HashSize);
          break;
        default:
          if (FSSH2State.fpcOrdinal() != 1) {
            SBUtils.sbMove(SBUtils.digestToByteArray256(Hash256), 0, FSSH2Params.SessionID, 0, HashSize);
          }
          SBUtils.sbMove(SBUtils.digestToByteArray256(Hash256), 0, M, 0, HashSize);
          ssh2GenerateKeys(Tmp, SBUtils.digestToByteArray256(Hash256), HashSize);
          break;
      }
      // now calculate signature
      Signature = ssh2CalculateSignature(M, KeyIndex);
      // send the host key, our public point and the signature
      ssh2SendKexECDHReply(getKeyBlob(Key), Signature, 31);
    } finally {
      // Runs on every exit from the outer try, including the early returns after a parsing or
      // hashing failure. Each local buffer is released through the same one-element holder, so the
      // variable is updated with whatever releaseArray leaves.
      byte[][] tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef1 = tempRef_;
      mRef1[0] = PubKeyStr;
      SBUtils.releaseArray(mRef1);
      PubKeyStr = mRef1[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef2 = tempRef_;
      mRef2[0] = QC;
      SBUtils.releaseArray(mRef2);
      QC = mRef2[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef3 = tempRef_;
      mRef3[0] = QCx;
      SBUtils.releaseArray(mRef3);
      QCx = mRef3[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef4 = tempRef_;
      mRef4[0] = QCy;
      SBUtils.releaseArray(mRef4);
      QCy = mRef4[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef5 = tempRef_;
      mRef5[0] = Tmp;
      SBUtils.releaseArray(mRef5);
      Tmp = mRef5[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef6 = tempRef_;
      mRef6[0] = FHostAlg;
      SBUtils.releaseArray(mRef6);
      FHostAlg = mRef6[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef7 = tempRef_;
      mRef7[0] = ArrBuf;
      SBUtils.releaseArray(mRef7);
      ArrBuf = mRef7[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef8 = tempRef_;
      mRef8[0] = M;
      SBUtils.releaseArray(mRef8);
      M = mRef8[0];
      tempRef_ = new byte[1][];
      system.fpc_initialize_array_dynarr(tempRef_, 0);
      byte[][] mRef9 = tempRef_;
      mRef9[0] = Signature;
      SBUtils.releaseArray(mRef9);
      Signature = mRef9[0];
    }
  }
}
