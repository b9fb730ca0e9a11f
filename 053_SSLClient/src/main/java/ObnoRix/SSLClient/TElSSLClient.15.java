package ObnoRix.SSLClient;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.SBSSLConstants;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;

public class TElSSLClient extends TElSSLClass
{
  protected byte[] FByteHandshakeBuffer;
  protected int FByteHandshakeBufferIndex;
  
  protected TElSymmetricCrypto FInputCrypto;
  protected TElSymmetricKeyMaterial FInputKeyMaterial;
  
  protected byte[] FSSL3ClientRandom;
  protected byte[] FSSL3ServerRandom;
  
  protected byte[] FSSL3PreMasterSecret;
  protected byte[] FSSL3DHPreMasterSecret;
  protected byte[] FSSL3MasterSecret;

  protected byte[] FSSL3ServerWriteMACSecret;


  protected byte[] FSSL3TempServerWriteMACSecret;


  protected byte[] FSSL3ServerWriteKey;
  protected byte[] FSSL3ServerWriteIV;



  protected TSSL3CipherSuite FSSL3CurrentCipherSuite;


  protected TSSL3CipherSuite FSSL3PrevCipherSuite;


  protected TSSL3State FSSL3State;
  protected long FSSL3ServerSeqNum;



  protected boolean FSecureHandshake;
  protected boolean FRenegotiating;

  protected TElCustomCryptoProviderManager FCryptoProviderManager;

  // SSL 3.0 Finished message digest: MD5 (16 bytes) followed by SHA-1 (20 bytes)
  protected final void ssl3CalculateFinishedDigest(TSBRole Side,byte[][] DigestBuffer) 
  {

    byte[] Sender = new byte[0];
    byte[] Pad = new byte[0];
    byte[] MD128 = new byte[0];
    byte[] MD160 = new byte[0];
    int i = 0;

    TElHashFunction MD5Ctx = null;
    TElHashFunction SHACtx = null;
    
    try
    {
      byte[][] PadRef = new byte[][] { Pad };
      SBUtils.setLength(PadRef, 48);
      Pad = PadRef[0];
      // 28930 = MD5, 28929 = SHA-1
      MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider)(null));
      SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider)(null));
      try
      {
        MD5Ctx.update(this.FByteHandshakeBuffer, 0, this.FByteHandshakeBufferIndex);
        SHACtx.update(this.FByteHandshakeBuffer, 0, this.FByteHandshakeBufferIndex);

        if (Side.fpcOrdinal() != 0)
        {
          Sender = TByteArrayConst.assign(SBSSLConstants.SB_SSL_SRVR);
        }
        else
        {
          Sender = TByteArrayConst.assign(SBSSLConstants.SB_SSL_CLNT);
        }

        // The 4-byte sender label goes after the handshake messages. Either side's label yields a
        // different digest for the same transcript.
        MD5Ctx.update(Sender, 0, 4);
        if (this.FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
        {
          MD5Ctx.update(this.FSSL3MasterSecret, 0, 48);
        }

        SHACtx.update(Sender, 0, 4);
        if (this.FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
        {
          SHACtx.update(this.FSSL3MasterSecret, 0, 48);
        }

        // pad_1
        for(i = 0; i <= 47; i++)
        {
          Pad[i] = (byte)0x36;
        }

        MD5Ctx.update(Pad, 0, 48);
        // SSL 3.0 pads MD5 with 48 bytes and SHA-1 with 40 bytes, so only the first 40 bytes of
        // the shared pad buffer feed SHA-1.
        SHACtx.update(Pad, 0, 40);

        MD128 = MD5Ctx.finish();

        // pad_2
        for(i = 0; i <= 47; i++)
        {
          Pad[i] = (byte)0x5C;
        }

        MD5Ctx.reset();
        if (this.FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
        {
          MD5Ctx.update(this.FSSL3MasterSecret, 0, 48);
        }

        MD5Ctx.update(Pad, 0, 48);
        MD5Ctx.update(MD128, 0, MD128 != null ? MD128.length : 0);
        // The inner SHA-1 result must be taken before the reset below, because the outer hash
        // consumes it.
        MD160 = SHACtx.finish();
        SHACtx.reset();
        if (this.FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
        {
          SHACtx.update(this.FSSL3MasterSecret, 0, 48);
        }
        
        SHACtx.update(Pad, 0, 40);
        SHACtx.update(MD160, 0, MD160 != null ? MD160.length : 0);

        MD128 = MD5Ctx.finish();
        MD160 = SHACtx.finish();

      }
      finally
      {
        SBUtils.freeAndNil(new Object[] { MD5Ctx });
        SBUtils.freeAndNil(new Object[] { SHACtx });
      }

      SBUtils.setLength(DigestBuffer, 36);
      SBUtils.sbMove(MD128, 0, DigestBuffer[0], 0, 16);
      SBUtils.sbMove(MD160, 0, DigestBuffer[0], 16, 20);
    }
    finally
    {
      SBUtils.releaseArray(new byte[][] { Sender });
      SBUtils.releaseArray(new byte[][] { MD128 });
      SBUtils.releaseArray(new byte[][] { MD160 });
    }
  }


  /**
   * The handshake buffer must have room for Buffer beyond the current index. A null Buffer adds
   * nothing.
   */
  protected final void ssl3AddToHash(byte[] Buffer) 
  {
    SBUtils.sbMove(Buffer, 0, FByteHandshakeBuffer, FByteHandshakeBufferIndex, Buffer != null ? Buffer.length : 0);
    this.FByteHandshakeBufferIndex += Buffer != null ? Buffer.length : 0;
  }

  protected final void ssl3ParseOnChangeCipherSpecLayer() 
  {

    this.FSSL3State = TSSL3State.st3ServerChangeCipherSpecReceived;
    if (! this.FRenegotiating)
    {
      if (this.FSecureHandshake)
      {
        ssl3SetInputKeys();
      }
      // 0xFFFFFFFF is an int literal, so it widens to -1L here, not 4294967295.
      this.FSSL3ServerSeqNum = 0xFFFFFFFF;
    }
    else 
    {
      ssl3CalculateKeys();
      this.FSSL3ServerSeqNum = 0xFFFFFFFF;
    }
  }

  /**
   * Builds the 48-byte master secret from three 16-byte MD5 blocks. Each block is MD5(PMS +
   * SHA-1(label + PMS + client random + server random)), and the labels are 1, 2 and 3 bytes long.
   * FSSL3MasterSecret must already hold 48 bytes.
   */
  protected final void ssl3PreCalculateKeys() 
  {
    byte[] C = new byte[0];
    byte[] CB = new byte[0];
    byte[] PMS = new byte[0];
    byte[] MD128 = new byte[0];
    byte[] MD160 = new byte[0];
    TElHashFunction MD5Ctx = null;
    TElHashFunction SHACtx = null;
    
    int PMSSize = 0;
    
    try 
    {
      byte[][] CBRef = new byte[][] { CB };
      // Sized for the longest label (3 bytes). Shorter labels use only its first bytes.
      SBUtils.setLength(CBRef, 3);
      CB = CBRef[0];

      PMSSize = 0;
      switch( this.FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal())
      {
      // Key exchange 1 uses a fixed 48-byte premaster secret. Kinds 2-4 use the DH secret at
      // whatever length it has.
      case 1:
        PMS = this.FSSL3PreMasterSecret;
        PMSSize = 48;
        break;
      case 2:
      case 3:
      case 4:
        PMS = this.FSSL3DHPreMasterSecret;
        PMSSize = this.FSSL3DHPreMasterSecret != null ? this.FSSL3DHPreMasterSecret.length : 0;
        break;
      default:
        PMS = this.FSSL3PreMasterSecret;
      }
      SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider)(null));
      MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider)(null));

      try
      {
        C = SBSSLCommon.SingleKeys3[0];
        SBUtils.sbMove(C, 0, CB, 0, 1);

        SHACtx.update(CB, 0, 1);
        SHACtx.update(PMS, 0, PMSSize);
        SHACtx.update(this.FSSL3ClientRandom, 0, 32);
        SHACtx.update(this.FSSL3ServerRandom, 0, 32);

        MD5Ctx.update(PMS, 0, PMSSize);
        MD160 = SHACtx.finish();
        MD5Ctx.update(MD160, 0, 20);
        MD128 = MD5Ctx.finish();
        // Blocks fill the master secret at offsets 0, 16 and 32, so their order fixes the result.
        SBUtils.sbMove(MD128, 0, this.FSSL3MasterSecret, 0, 16);

        SHACtx.reset();
        C = SBSSLCommon.SingleKeys3[1];
        SBUtils.sbMove(C, 0, CB, 0, 2);

        SHACtx.update(CB, 0, 2);
        SHACtx.update(PMS, 0, PMSSize);
        SHACtx.update(this.FSSL3ClientRandom, 0, 32);
        SHACtx.update(this.FSSL3ServerRandom, 0, 32);


        MD5Ctx.reset();
        MD5Ctx.update(PMS, 0, PMSSize);
        MD160 = SHACtx.finish();
        MD5Ctx.update(MD160, 0, 20);
        MD128 = MD5Ctx.finish();
        SBUtils.sbMove(MD128, 0, this.FSSL3MasterSecret, 16, 16);

        SHACtx.reset();
        C = SBSSLCommon.SingleKeys3[2];
        SBUtils.sbMove(C, 0, CB, 0, 3);

        SHACtx.update(CB, 0, 3);
        SHACtx.update(PMS, 0, PMSSize);
        SHACtx.update(this.FSSL3ClientRandom, 0, 32);
        SHACtx.update(this.FSSL3ServerRandom, 0, 32);

        MD5Ctx.reset();
        MD5Ctx.update(PMS, 0, PMSSize);
        MD160 = SHACtx.finish();
        MD5Ctx.update(MD160, 0, 20);
        MD128 = MD5Ctx.finish();
        SBUtils.sbMove(MD128, 0, this.FSSL3MasterSecret, 32, 16);

      }
      finally
      {
        SBUtils.freeAndNil(new Object[] { SHACtx });
        SBUtils.freeAndNil(new Object[] { MD5Ctx });
      }
    }
    finally
    {
      SBUtils.releaseArray(new byte[][] { MD160 });
      SBUtils.releaseArray(new byte[][] { MD128 });
      SBUtils.releaseArray(new byte[][] { CB });
    }
  }


  //Sets Input Crypto, MAC keys and IVs
  protected final void ssl3SetInputKeys()
  {
    int Alg = 0;
    TElSymmetricCryptoFactory Fac = null;
    
    byte[][] MACSecretRef = new byte[][] { this.FSSL3ServerWriteMACSecret };
    // HashSize is a byte, and the mask reads it as 0..255. The MAC secret is resized to exactly
    // that length.
    SBUtils.setLength(MACSecretRef, this.FSSL3CurrentCipherSuite.HashSize & 0xFF);
    this.FSSL3ServerWriteMACSecret = MACSecretRef[0];

    // The stored temporary secret is copied only when it holds at least HashSize bytes. Otherwise
    // the MAC secret is filled with random bytes.
    if ((this.FSSL3TempServerWriteMACSecret != null ? this.FSSL3TempServerWriteMACSecret.length : 0) < (this.FSSL3CurrentCipherSuite.HashSize & 0xFF))
    {
      SBRandom.sbRndGenerate(this.FSSL3ServerWriteMACSecret, 0, this.FSSL3CurrentCipherSuite.HashSize & 0xFF);
    }
    else
    {
      SBUtils.sbMove(this.FSSL3TempServerWriteMACSecret, 0, this.FSSL3ServerWriteMACSecret, 0, this.FSSL3CurrentCipherSuite.HashSize & 0xFF);
    }

    if (this.FSecureHandshake)
    {
      // map the suite's encryption algorithm to a symmetric algorithm id
      switch( this.FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal())
      {
      case 1:
        Alg = 28673;
        break;
      case 5:
        Alg = 28692;
        break;
      case 3:
        Alg = 28674;
        break;
      case 4:
        Alg = 28675;
        break;
      case 2:
        Alg = 28676;
        break;
      case 6:
        Alg = 28677;
        break;
      case 7:
        Alg = 28679;
        break;
      case 10:
        Alg = 28704;
        break;
      default:
        Alg = 28682;
        break;
      }

      if (this.FInputCrypto != null)
      {
        // freeAndNil works through the array slot, and the slot's value is written back so the
        // field ends up null.
        Object[] CryptoRef = new Object[] { this.FInputCrypto };
        SBUtils.freeAndNil(CryptoRef);
        this.FInputCrypto = (TElSymmetricCrypto) CryptoRef[0];
      }

      if (this.FInputKeyMaterial != null)
      {
        Object[] KeyMaterialRef = new Object[] { this.FInputKeyMaterial };
        SBUtils.freeAndNil(KeyMaterialRef);
        this.FInputKeyMaterial = (TElSymmetricKeyMaterial) KeyMaterialRef[0];
      }

      Fac = new TElSymmetricCryptoFactory();
      try
      {
        Fac.setCryptoProviderManager(this.FCryptoProviderManager);
        this.FInputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmDefault);

        if (this.FInputCrypto != null)
        {
          this.FInputKeyMaterial = new TElSymmetricKeyMaterial(this.FCryptoProviderManager, null);
          this.FInputKeyMaterial.setKey(this.FSSL3ServerWriteKey);

          // Stream ciphers take no IV, so one is set only for block ciphers.
          if (! this.FInputCrypto.getIsStreamCipher())
          {
            this.FInputKeyMaterial.setIV(this.FSSL3ServerWriteIV);
          }

          this.FInputCrypto.setKeyMaterial(this.FInputKeyMaterial);
          // No cipher-level padding is used, because records are decrypted as raw blocks.
          this.FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
          this.FInputCrypto.initializeDecryption();

          FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3PrevCipherSuite);
        }
        else
        {
          // When no cipher instance is available for the algorithm, the connection is closed with
          // an illegal-parameter alert. The finally block still frees the factory.
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
          doCloseConnection(TSBCloseReason.crError);
          return;
        }

      }
      finally
      {
        SBUtils.freeAndNil(new Object[] { Fac });
      }
    }
  }
}
