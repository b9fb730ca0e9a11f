package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;

public class TElSSLClient extends TElSSLClass
{

  protected byte[] FOutBuffer;
  protected TElSymmetricCrypto FOutputCrypto;
  protected TElSymmetricCrypto FPrevOutputCrypto;
  protected long FTLS1ClientSeqNum;
  protected long FTLS1PrevClientSeqNum;
  protected int FTLS1ClientEpoch;
  protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
  protected TSSL3CipherSuite FTLS1PrevCipherSuite;
  protected TSSL3State FTLS1State;
  protected boolean FNegotiationFailed;
  protected boolean FSecureHandshake;
  protected int FMaxFragmentLength;

  // buffers contain all headers, so pay attention on offsets
  protected final void tls1SendEncrypted(TSSL3ContentType ContentType, int Len, int Epoch)
  {
    byte[] macData;
    byte[] ivBuf;
    byte[] tmpBuf;
    byte[] gcmExpNonce;
    byte[] gcmNonce;
    byte[] gcmData;
    int macSize;
    int ivSize;
    int addedSize;
    TSBDigestAlgorithm digestAlgorithm;
    long seqNum;
    TElSymmetricCrypto crypto;
    int encSize;
    int expNonceLen;
    boolean aeadCipher;
    int outLen;

    macData = new byte[0];
    ivBuf = new byte[0];
    tmpBuf = new byte[0];
    gcmExpNonce = new byte[0];
    gcmNonce = new byte[0];
    gcmData = new byte[0];
    macSize = 0;
    ivSize = 0;
    addedSize = 0;
    crypto = null;
    encSize = 0;
    expNonceLen = 0;

    // Expects a 5-byte header at the start of FOutBuffer with Len payload bytes after it. The
    // buffer must also have room past the payload for up to TLS1MaxDigestSize MAC bytes plus one
    // block of padding, because both are written in place.
    try
    {
      if (FSecureHandshake)
      {
        if (ContentType.fpcOrdinal() == 2)
        {
          // During a secure handshake, only a handshake message of this type is protected with the
          // current suite; every other record still uses the previous suite.
          if ((FOutBuffer[5] & 0xff & 0xff) == (SBSSLClient.SSL3HandshakeTypes[9] & 0xff & 0xff))
          {
            digestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
            aeadCipher = FTLS1CurrentCipherSuite.AEADCipher;
          }
          else
          {
            digestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
            aeadCipher = FTLS1PrevCipherSuite.AEADCipher;
          }
        }
        else
        {
          digestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
          aeadCipher = FTLS1PrevCipherSuite.AEADCipher;
        }
      }
      else
      {
        digestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
        aeadCipher = FTLS1CurrentCipherSuite.AEADCipher;
      }
      if (FTLS1State.fpcOrdinal() == 12 || FTLS1State.fpcOrdinal() == 8 || FSecureHandshake)
      {
        // Payloads larger than FMaxFragmentLength are copied out and passed whole to
        // tls1SendFragmented; nothing below runs for them.
        if (FMaxFragmentLength < Len)
        {
          //--- Send record with fragmentation ---------
          tmpBuf = new byte[Len];
          SBUtils.sbMove(FOutBuffer, 5, tmpBuf, 0, Len);
          tls1SendFragmented(ContentType, tmpBuf, SBUtils.emptyArray(),SBUtils.emptyArray(), true, 0);
        }
        //--- Send usual record ----------------------
        else
        {
          // Handshake bytes are hashed before compression and MAC, so the hash covers the plain
          // message.
          if (FTLS1State.fpcOrdinal() == 8 && ContentType.fpcOrdinal() == 2)
          {
            tmpBuf = new byte[Len];
            SBUtils.sbMove(FOutBuffer, 5, tmpBuf, 0, Len);
            tls1AddToHash(tmpBuf);
          }
          if (super.FCompressionAlgorithm == 1)
          {
            byte[][] compressionRef = new byte[][] { super.FCompressionResult };
            SBUtils.setLength(compressionRef, 0);
            super.FCompressionResult = compressionRef[0];
            if (!tls1Compress(tmpBuf))
            {
              tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInternalError);
              FNegotiationFailed = true;
              doError(73733, true, false);
              doCloseConnection(TSBCloseReason.crError);
              return;
            }
            // From here on, Len is the compressed length, and FOutBuffer holds the compressed
            // payload at offset 5.
            Len = (super.FCompressionResult) == null ? 0 : (super.FCompressionResult).length;
            SBUtils.sbMove(super . FCompressionResult, 0, FOutBuffer, 5, Len);
          }
          if (digestAlgorithm.fpcOrdinal() != 0 && !aeadCipher)
          {
            // do NOT append MAC for null hash algorithm
            macSize = SBSSLClient.TLS1MaxDigestSize;
            if (!super.FUseDTLS)
              seqNum = FTLS1ClientSeqNum;
            else
            {
              // Under DTLS, a record for an epoch other than the current one is MACed with the
              // previous sequence number.
              if (FTLS1ClientEpoch != Epoch)
                seqNum = FTLS1PrevClientSeqNum;
              else
                seqNum = FTLS1ClientSeqNum;
            }
            macData = new byte[SBSSLClient.TLS1MaxDigestSize];
            tmpBuf = new byte[Len];
            SBUtils.sbMove(FOutBuffer, 5, tmpBuf, 0, Len);
            byte[][] macDataRef = new byte[][] { macData };
            int[] macSizeRef = new int[] { macSize };
            tls1CalculateMACData(tmpBuf, ContentType, TSBRole.sClient, macDataRef, macSizeRef, Epoch, seqNum);
            macData = macDataRef[0];
            macSize = macSizeRef[0];
            // The MAC goes straight after the payload, at offset Len + 5.
            SBUtils.sbMove(macData, 0, FOutBuffer, Len + 5, macSize);
          }
          else
            macSize = 0;
          // From here on, Len counts the payload plus the MAC.
          Len = Len + macSize;
          // prepare MAC buffer, and encrypt
          // set the active encoder according to the epoch
          if (!super.FUseDTLS)
            crypto = FOutputCrypto;
          else if (FTLS1ClientEpoch != Epoch)
            crypto = FPrevOutputCrypto;
          else
            crypto = FOutputCrypto;
          if (crypto != null)
          {
            // Process AEAD ciphersuites separately
            if (crypto.getMode().fpcOrdinal() == 7)
            {
              // For ChaCha20-Poly1305, the nonce comes from the role and the epoch, and no
              // explicit nonce is sent.
              gcmNonce = tls1BuildChaChaNonce(TSBRole.sClient, Epoch);
              gcmData = tls1GenerateAEADAdditionalData(TSBRole.sClient, ContentType, Len, Epoch);
              crypto.setTagSize(16);
              crypto.setNonce(gcmNonce);
              ((TElAEADChaCha20Poly1305SymmetricCrypto)crypto).setAAD(gcmData);
              ((TElAEADChaCha20Poly1305SymmetricCrypto)crypto).setPoly1305Mode(TSBPoly1305Mode.pmSSL);
              outLen = Len;
              tmpBuf = new byte[outLen];

              byte[][] bufRef = new byte[][] { tmpBuf };
              outLen = crypto.encryptUpdate(FOutBuffer, 5, Len, bufRef, 0, outLen);
              tmpBuf = bufRef[0];
              // The record is the ciphertext followed by the 16-byte tag, so 100 bytes of input
              // give 116 bytes.
              encSize = outLen + crypto.getTagSize();
              SBUtils.setLength(bufRef, encSize);
              tmpBuf = bufRef[0];
              for (int i = 0, stop_5 = crypto.getTagSize() - 1; i <= stop_5; i++)
                tmpBuf[outLen + i] = (byte) (((TElAEADChaCha20Poly1305SymmetricCrypto)crypto).getTag()[i] & 0xff & 0xff);
              tls1SendOnRecordLayer(ContentType, tmpBuf, Epoch);
            }
            else if (crypto.getMode().fpcOrdinal() == 5)
            {
              byte[][] expNonceRef = new byte[][] { gcmExpNonce };
              gcmNonce = tls1GenerateAEADNonce(expNonceRef);
              gcmExpNonce = expNonceRef[0];
              expNonceLen = (gcmExpNonce) == null ? 0 : (gcmExpNonce).length;
              gcmData = tls1GenerateAEADAdditionalData(TSBRole.sClient, ContentType, Len, Epoch);
              crypto.setTagSize(16);
              crypto.setNonce(gcmNonce);
              tmpBuf = new byte[0];
              encSize = 0;
              byte[][] bufRef = new byte[][] { tmpBuf };
              // This first call is made with zero output size; its result plus the 16-byte tag
              // sizes the output.
              encSize = crypto.encryptAEAD(gcmData, 0, (gcmData) == null ? 0 : (gcmData).length, FOutBuffer, 5, Len, bufRef, 0, encSize);
              tmpBuf = bufRef[0];
              encSize += 16;
              SBUtils.setLength(bufRef, expNonceLen + encSize);
              tmpBuf = bufRef[0];
              // The record starts with the explicit nonce, and the ciphertext is encrypted after
              // it, at offset expNonceLen.
              SBUtils.sbMove(gcmExpNonce, 0, tmpBuf, 0, expNonceLen);
              encSize = crypto.encryptAEAD(gcmData, 0, (gcmData) == null ? 0 : (gcmData).length, FOutBuffer, 5, Len, bufRef, expNonceLen, encSize);
              tmpBuf = bufRef[0];
              SBUtils.setLength(bufRef, expNonceLen + encSize);
              tmpBuf = bufRef[0];
              tls1SendOnRecordLayer(ContentType, tmpBuf, Epoch);
            }
            else
            {
              // Add padding for non-stream encryption algorithms
              if (!crypto.getIsStreamCipher())
              {
                // add 1..block size padding bytes and increase Len accordingly
                addedSize = crypto.getBlockSize() - Len % crypto.getBlockSize();
                // Every padding byte holds addedSize - 1. For example, with a block size of 16 and
                // Len = 37: 37 % 16 = 5, so addedSize = 11. Eleven bytes of value 10 are added,
                // and Len becomes 48. A Len that is already a multiple of the block size gets a
                // full block of padding.
                for (int i = addedSize - 1, stop_1 = 0; i >= stop_1; i--)
                  FOutBuffer[i + Len + 5] = (byte) ((addedSize - 1) & 0xff);
                Len = Len + addedSize;
              }

              // For these versions, a random block is encrypted first, and its output becomes the
              // leading ivSize bytes of the record.
              if ((super.FVersion == 8 || super.FVersion == 16) && !crypto.getIsStreamCipher())
              {
                // TLS1.1 & 1.2
                ivSize = crypto.getBlockSize();
                tmpBuf = new byte[Len + ivSize];
                ivBuf = new byte[ivSize];
                SBRandom.sbRndGenerate(ivBuf, 0, ivSize);
                byte[][] bufRef = new byte[][] { tmpBuf };
                // ivSize becomes the number of bytes the encryptor actually produced for the
                // random block.
                ivSize = crypto.encryptUpdate(ivBuf, 0, ivSize, bufRef, 0, ivSize);
                tmpBuf = bufRef[0];
              }
              else
                // TLS1.0
                tmpBuf = new byte[Len];
              byte[][] bufRef = new byte[][] { tmpBuf };
              // Encrypts the payload after the IV block; Len becomes the encrypted byte count.
              Len = crypto.encryptUpdate(FOutBuffer, 5, Len, bufRef, ivSize, Len);
              tmpBuf = bufRef[0];
              SBUtils.setLength(bufRef, Len + ivSize);
              tmpBuf = bufRef[0];
              tls1SendOnRecordLayer(ContentType, tmpBuf, Epoch);
            }
          }
          else
          {
            // if there are no active encryptor
            doError(73734, true, false);
            // With no encryptor for the epoch, nothing is sent and the connection is closed.
            doCloseConnection(TSBCloseReason.crError);
          }
        }
      }
      else
      {
        //--- Send the record unencrypted on the record layer
        tmpBuf = new byte[Len];
        SBUtils.sbMove(FOutBuffer, 5, tmpBuf, 0, Len);
        // Plain records are always sent with epoch 0.
        tls1SendOnRecordLayer(ContentType, tmpBuf, 0);
      }
    }
    finally
    {
      // Only macData, ivBuf and tmpBuf are released here.
      byte[][] releaseRef = new byte[][] { macData };
      SBUtils.releaseArray(releaseRef);
      macData = releaseRef[0];
      releaseRef[0] = ivBuf;
      SBUtils.releaseArray(releaseRef);
      ivBuf = releaseRef[0];
      releaseRef[0] = tmpBuf;
      SBUtils.releaseArray(releaseRef);
      tmpBuf = releaseRef[0];
    }
  }


}
