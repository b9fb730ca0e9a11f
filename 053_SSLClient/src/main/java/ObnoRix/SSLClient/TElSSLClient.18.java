package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TMessageDigest160;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBReceiveState;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSLVersion;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass 
{
  
  
  protected TElRSAKeyMaterial FRSAParams;
  
  protected TElDSAKeyMaterial FDSSParams;
  
  protected TElECKeyMaterial FECParams;
  
  protected int FByteBufferIndex;
  
  protected int FByteBufferNeeded;
  
  protected int FByteHandshakeBufferIndex;
  
  protected int FHandshakeBufferToSecretIndex;
  
  protected byte[] FSSL3ClientRandom;
  
  protected byte[] FSSL3ServerRandom;
  
  protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
  
  protected TSSL3State FSSL3State;
  
  protected long FTLS1ClientSeqNum;
  
  protected long FTLS1ServerSeqNum;
  
  protected long FTLS1PrevClientSeqNum;
  
  protected int FTLS1ClientEpoch;
  
  protected int FTLS1ServerEpoch;
  
  protected byte[] FTLS1ClientRandom;
  
  protected byte[] FTLS1ServerRandom;
  
  protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
  
  protected TSSL3State FTLS1State;
  
  protected TSBReceiveState FTLS1ReceiveState;
  
  protected TSSLVersion FDTLSVersionID;
  
  protected boolean FKeyAvailable;
  
  protected boolean FSessionClosed;
  
  protected byte[] FDTLSCookie;
  
  protected boolean FDTLSHelloVerifyRequestReceived;

  /**
   * Checks the server key-exchange signature over both randoms plus Data; returns true only for a
   * verified signature or for an algorithm with ordinal 0.
   */
  protected final boolean ssl3ValidateKeyExchangeSignature(byte[] Data, int DataStartIndex, int DataSize, byte[] Sig, int SigStartIndex, int SigSize) {
    boolean result = false;
    TMessageDigest160 M160 = new TMessageDigest160();
    
    TElHashFunction MD5Ctx;
    TElHashFunction SHACtx;
    
    byte[] Md5Hash = new byte[0];
    byte[] ShaHash = new byte[0];
    byte[] SSLHash = new byte[0];
    int SigLen;
    TElRSAPublicKeyCrypto Crypto = null;
    TElDSAPublicKeyCrypto DSACrypto = null;
    TElECDSAPublicKeyCrypto ECCrypto = null;
    TElHashFunction HashFunc = null;
    int sigOffset;
    int hashAlg;
    TSBSignatureAlgorithm Alg = TSBSignatureAlgorithm.saAnonymous;

    sigOffset = 0;
    // 32767 matches the value translateHashAlgorithm returns for an unknown id.
    hashAlg = 32767;

    try 
    {
      if(super.FVersion == 16) // TLS 1.2
      {
        // With ordinal 0 no prefix is read, so sigOffset stays 0 and hashAlg stays 32767.
        if(FTLS1CurrentCipherSuite.SignatureAlgorithm.fpcOrdinal() == 0) 
        {
          Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;
        }
        else 
        {

          if(SigSize < 2)
            return false;

          Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;

          // the signature is prefixed with the hash and signature algorithm identifiers
          int HashAlgID;
          // Only the first prefix byte, the hash id, is read; sigOffset 2 skips both prefix bytes
          // when locating the length field.
          HashAlgID = ((Sig[SigStartIndex] & 255) & 255) & 255;
          sigOffset = 2;

          hashAlg = translateHashAlgorithm((byte)(HashAlgID));          
          HashFunc = new TElHashFunction(hashAlg, (TElCustomCryptoProvider) null);         
          try {
            // The hash input order is client random, server random, then the signed params; a null
            // random contributes no bytes.
            HashFunc.update(FTLS1ClientRandom, 0, (FTLS1ClientRandom != null) ? (FTLS1ClientRandom).length : 0);
            HashFunc.update(FTLS1ServerRandom, 0, (FTLS1ServerRandom != null) ? (FTLS1ServerRandom).length : 0);
            HashFunc.update(Data, DataStartIndex, DataSize);
            SSLHash = HashFunc.finish();

            // returning data in the M160 
            if(Alg.fpcOrdinal() == 2) //DSA uses only SHA1 so we take care of it early
              SBUtils.byteArrayToDigest160(SSLHash, 0, M160);
          }
          finally 
          {
            Object[] __TempObj14 = new Object[] { HashFunc };
            SBUtils.freeAndNil(__TempObj14);
            HashFunc = (TElHashFunction)__TempObj14[0];
          };
        }
      }
      else
      {
        MD5Ctx = new TElHashFunction((short)28930, (TElCustomCryptoProvider) null);
        SHACtx = new TElHashFunction((short)28929, (TElCustomCryptoProvider) null);

        try {

          // FVersion 2 selects the SSL3 randoms and cipher suite; all other non-16 versions use
          // the TLS1 fields.
          if(super.FVersion != 2) // TLS 1.0, TLS 1.1 and DTLS
          {
            MD5Ctx.update(FTLS1ClientRandom, 0, (FTLS1ClientRandom != null) ? FTLS1ClientRandom.length : 0);
            SHACtx.update(FTLS1ClientRandom, 0, (FTLS1ClientRandom != null) ? FTLS1ClientRandom.length : 0);
            MD5Ctx.update(FTLS1ServerRandom, 0, (FTLS1ServerRandom != null) ? FTLS1ServerRandom.length : 0);
            SHACtx.update(FTLS1ServerRandom, 0, (FTLS1ServerRandom != null) ? FTLS1ServerRandom.length : 0);
            Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;
          }
          else 
          {
            MD5Ctx.update(FSSL3ClientRandom, 0, (FSSL3ClientRandom != null) ? FSSL3ClientRandom.length : 0);
            SHACtx.update(FSSL3ClientRandom, 0, (FSSL3ClientRandom != null) ? FSSL3ClientRandom.length : 0);
            MD5Ctx.update(FSSL3ServerRandom, 0, (FSSL3ServerRandom != null) ? FSSL3ServerRandom.length : 0);
            SHACtx.update(FSSL3ServerRandom, 0, (FSSL3ServerRandom != null) ? FSSL3ServerRandom.length : 0);
            Alg = FSSL3CurrentCipherSuite.SignatureAlgorithm;
          };

          MD5Ctx.update(Data, DataStartIndex, DataSize);
          SHACtx.update(Data, DataStartIndex, DataSize);

          Md5Hash = MD5Ctx.finish();
          ShaHash = SHACtx.finish();

        }
        finally 
        {          
          Object[] __TempObj15 = new Object[] { MD5Ctx };
          SBUtils.freeAndNil(__TempObj15);
          MD5Ctx = (TElHashFunction)__TempObj15[0];
          Object[] __TempObj16 = new Object[] { SHACtx };
          SBUtils.freeAndNil(__TempObj16);
          SHACtx = (TElHashFunction)__TempObj16[0];
        };

        //constuction of MD5+SHA
        byte[][] __Temp324 = new byte[][] { SSLHash };
        // 36 bytes: 16 bytes of MD5Ctx output at offset 0, then 20 bytes of SHACtx output at
        // offset 16.
        SBUtils.setLength(__Temp324, 36);
        SSLHash = __Temp324[0];
        SBUtils.sbMove(Md5Hash, 0, SSLHash, 0, 16);
        SBUtils.sbMove(ShaHash, 0, SSLHash, 16, 20);

        // returning data in the M160 
        if(Alg.fpcOrdinal() == 2) //DSA uses only SHA1 so we take care of it early
          SBUtils.byteArrayToDigest160(ShaHash, 0, M160);
      }

      try 
      {
        // Ordinal 0 returns true without reading Sig at all.
        if(Alg.fpcOrdinal() == 0) 
          result = true;
        else 
        {          
          if(SigSize < 2)
            SigLen = 0;
          else
            SigLen = ((Sig[(SigStartIndex + sigOffset) + 1] & 255) & 255) | ((((Sig[SigStartIndex + sigOffset] & 255) & 255)) << 8);

          // A length larger than what follows the 2-byte length field (and the 2-byte algorithm
          // prefix, if any) fails the check without attempting verification.
          if((SigSize - 2 - sigOffset) < SigLen) 
            result = false;
          else 
          {            
            if(Alg.fpcOrdinal() == 1) 
            {
              Crypto = new TElRSAPublicKeyCrypto(null);
              try 
              {
                Crypto.setKeyMaterial(FRSAParams);

                if(super.FVersion == 16) // TLS 1.2
                {
                  // For version 16 the RSA signature carries the algorithm prefix and uses the
                  // hash named by the signature's own hash id.
                  Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                  Crypto.setUseAlgorithmPrefix(true);
                  Crypto.setHashAlgorithm(hashAlg);
                }
                else // SSL3, TLS 1.0/1.1 and DTLS
                {                  
                  Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
                  Crypto.setUseAlgorithmPrefix(false);
                }

                Crypto.setInputIsHash(true);

                // A verifyDetached result with ordinal 0 counts as a valid signature; any other
                // result is a failure.
                if(Crypto.verifyDetached(SSLHash, 0, (SSLHash != null) ? SSLHash.length : 0, Sig, (SigStartIndex + sigOffset) + 2, SigLen).fpcOrdinal() != 0)
                  result = false;
                else 
                  result = true;
              }
              finally 
              {                
                Object[] __TempObj17 = new Object[] { Crypto };
                SBUtils.freeAndNil(__TempObj17);
                Crypto = (TElRSAPublicKeyCrypto)__TempObj17[0];
              };
            }
            else 
            {
              // Every ordinal other than 1 and 3 takes the DSA path, which verifies the 20-byte
              // M160; M160 is filled only when Alg's ordinal is 2.
              if(Alg.fpcOrdinal() != 3) //ASN.1 structure ECDSA and DSA is almost same (r and s)
              {
                DSACrypto = new TElDSAPublicKeyCrypto(null);
                try 
                {
                  DSACrypto.setKeyMaterial(FDSSParams);
                  DSACrypto.setInputIsHash(true);
                  if(DSACrypto.verifyDetached(SBUtils.digestToByteArray160(M160), 0, 20, Sig, ((SigStartIndex + sigOffset) + 2), SigLen).fpcOrdinal() != 0)
                    result = false;
                  else 
                    result = true;
                }
                finally 
                {                  
                  Object[] __TempObj18 = new Object[] { DSACrypto };
                  SBUtils.freeAndNil(__TempObj18);
                  DSACrypto = (TElDSAPublicKeyCrypto)__TempObj18[0];
                };
              }
              else // ECDSA
              {                
                ECCrypto = new TElECDSAPublicKeyCrypto(null);
                try 
                {
                  ECCrypto.setKeyMaterial(FECParams);
                  // The ECDSA hash algorithm comes from the key material, not from hashAlg parsed
                  // out of the prefix.
                  ECCrypto.setHashAlgorithm(FECParams.getHashAlgorithm());
                  ECCrypto.setInputIsHash(true);
                  if(ECCrypto.verifyDetached(SSLHash, 0, (SSLHash != null) ? SSLHash.length : 0, Sig, ((SigStartIndex + sigOffset) + 2), SigLen).fpcOrdinal() != 0)
                    result = false;
                  else 
                    result = true;
                }
                finally 
                { 
                  Object[] __TempObj19 = new Object[] { ECCrypto };
                  SBUtils.freeAndNil(__TempObj19);
                  ECCrypto = (TElECDSAPublicKeyCrypto)__TempObj19[0];
                };
              };
            };
          };
        }
      }
      catch (Exception E)
      {
        // The default handler decides whether an exception propagates or is turned into a false
        // result.
        if(SBUtils.defaultExceptionHandler(E))
          throw E;
        else
          result = false;
      };
    }
    finally 
    {
      // The three digest buffers are released whether verification succeeded, failed or threw.
      byte[][] __TempObj20 = new byte[1][];
      system.fpc_initialize_array_dynarr(__TempObj20, 0);
      byte[][] __Temp321 = __TempObj20;
      __Temp321[0] = ShaHash;
      SBUtils.releaseArray(__Temp321);
      ShaHash = __Temp321[0];
      byte[][] __TempObj21 = new byte[1][];
      system.fpc_initialize_array_dynarr(__TempObj21, 0);
      byte[][] __Temp322 = __TempObj21;
      __Temp322[0] = Md5Hash;
      SBUtils.releaseArray(__Temp322);
      Md5Hash = __Temp322[0];
      byte[][] __TempObj22 = new byte[1][];
      system.fpc_initialize_array_dynarr(__TempObj22, 0);
      byte[][] __Temp323 = __TempObj22;
      __Temp323[0] = SSLHash;
      SBUtils.releaseArray(__Temp323);
      SSLHash = __Temp323[0];
    };

    return result;
  }
  
  /**
   * Maps a one-byte hash id, read as unsigned, to an internal algorithm constant; ids outside 1 to
   * 6 map to 32767.
   */
  public static final int translateHashAlgorithm(byte hashAlgId)
  {
    int result = 0;
    short HAlg = (short)((hashAlgId & 255) & 255);
    
    if(HAlg == 1) 
      result = 28930;
    else if(HAlg == 2) 
      result = 28929;
    else if(HAlg == 3) 
      result = 28935;
    else if(HAlg == 4) 
      result = 28932;
    else if(HAlg == 5) 
      result = 28933;
    else if(HAlg == 6) 
      result = 28934;
    else 
      result = 32767;

    return result;
  }

  protected final void tls1Negotiate() 
  {
    // In DTLS the ClientHello goes into a flight that is opened before it and flushed after it.
    if (super.FUseDTLS) 
      dtlsInitFlight();

    tls1SendClientHello(false);  

    if (super.FUseDTLS) 
      dtlsFlushFlight();
  }

   
  protected final void tls1Init() 
  {

    if (!super.FUseDTLS)
    {

      // Picks the highest version enabled in FVersions: bit 0x10 gives 3.3, bit 8 gives 3.2,
      // otherwise 3.1.
      if((short)(super.FVersions & 0x10) == 16) 
      {
        super.FSSLVersion.Major = (byte)3;
        super.FSSLVersion.Minor = (byte)3;
        super.FVersion = 16;
      }
      else if((short)(super.FVersions & 8) == 8) 
      {
        super.FSSLVersion.Major = (byte)3;
        super.FSSLVersion.Minor = (byte)2;
        super.FVersion = 8;
      }
      else 
      {
        super.FSSLVersion.Major = (byte)3;
        super.FSSLVersion.Minor = (byte)1;
        super.FVersion = 4;
      };

    }
    else 
    {

      if((short)(getOptions() & 2) != 2)
      {
        // Unless option bit 2 is set, the version bytes are 0xFE 0xFF.
        super.FSSLVersion.Major = -(byte)2;
        super.FSSLVersion.Minor = -(byte)1;
      }
      else 
      {
        super.FSSLVersion.Major = 1;
        super.FSSLVersion.Minor = 0;
      };

      // The chosen DTLS version is also kept in FDTLSVersionID.
      FSSLVersion.fpcDeepCopy(FDTLSVersionID);
      super.FVersion = 8;
      FDTLSHelloVerifyRequestReceived = false;
    };

    tls1GetCipherSuites();
    FTLS1State = TSSL3State.st3Alone;
    FSSL3State = TSSL3State.st3Alone;
    FTLS1ClientSeqNum = 0;
    FTLS1ServerSeqNum = 0;
    FTLS1PrevClientSeqNum = 0;
    FByteHandshakeBufferIndex = 0;
    FHandshakeBufferToSecretIndex = 0;
    FByteBufferIndex = 0;
    // Reception starts by waiting for 5 bytes in the rsRecordHeaderWanted state.
    FByteBufferNeeded = 5;
    FKeyAvailable = false;
    // Any cookie from an earlier handshake is cleared.
    byte[][] __Temp325 = new byte[][] { FDTLSCookie };
    SBUtils.setLength(__Temp325, 0);
    FDTLSCookie = __Temp325[0];
    FTLS1ClientEpoch = 0;
    FTLS1ServerEpoch = 0;
    FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
    FDTLSHandshakeMessageSeq = 0;
    // Starts at -1 so that no incoming handshake message has been counted yet.
    FDTLSIncomingHandshakeMessageSeq = -1;
  }
  
  protected final void tls1DeInit() 
  {
    // The session is marked closed before the close_notify alert is sent.
    FSessionClosed = true;
    tls1SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adCloseNotify);
  }

  protected void tls1SendDataOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer, int Len, int Epoch, boolean Encrypted) 
  {
    // Encrypted selects between the encrypting send and the plain record-layer send; only the
    // first Len bytes of Buffer are passed on.
    if(!Encrypted) 
      tls1SendOnRecordLayer(ContentType, SBUtils.cloneArray(Buffer, 0, Len), Epoch);
    else 
    {
      tls1SendEncrypted(ContentType, SBUtils.cloneArray(Buffer, 0, Len), Epoch);
    };
  }
}
