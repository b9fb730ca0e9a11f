package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;

public class TElSSLClient extends TElSSLClass
{
  protected byte[] FSSL3ClientRandom;
  protected byte[] FSSL3ServerRandom;
  protected byte[] FSSL3PreMasterSecret;
  protected byte[] FSSL3DHPreMasterSecret;
  protected byte[] FSSL3MasterSecret;
  protected byte[] FSSL3ClientWriteMACSecret;
  protected byte[] FSSL3ServerWriteMACSecret;
  protected byte[] FSSL3TempServerWriteMACSecret;
  protected byte[] FSSL3ClientWriteKey;
  protected byte[] FSSL3ServerWriteKey;
  protected byte[] FSSL3ClientWriteIV;
  protected byte[] FSSL3ServerWriteIV;
  protected TElSymmetricCrypto FInputCrypto;
  protected TElSymmetricCrypto FOutputCrypto;
  protected TElSymmetricKeyMaterial FInputKeyMaterial;
  protected TElSymmetricKeyMaterial FOutputKeyMaterial;
  protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
  protected TSSL3CipherSuite FSSL3PrevCipherSuite;
  protected long FSSL3ClientSeqNum;
  protected boolean FSecureHandshake;
  protected boolean FRenegotiating;
  protected TElCustomCryptoProviderManager FCryptoProviderManager;
  
  protected final void ssl3CalculateKeys()
  {    
    byte[] keyBlock = new byte[144];
    TElHashFunction sha1Hash = null;
    TElHashFunction md5Hash = null;
    byte[] sha1Out = new byte[0];
    byte[] md5Out = new byte[0];
    byte[] keyPrefix = new byte[0];
    byte[] label = new byte[0];
    byte[] keyGen = new byte[0];
    byte[] tmpBuf = new byte[0];
    int keyGenLen;
    int j;
    int i;
    TElSymmetricCryptoFactory cryptoFactory = null;
    int bulkAlg;
    // holders for the by-reference helpers of SBUtils
    byte[][] arrRef = new byte[1][];
    Object[] objRef = new Object[1];
        
    label = new byte[3];
    
    try
    {
    
      if (!FRenegotiating)
      {
        keyGenLen = 0;
        if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
        {
          keyGen = FSSL3PreMasterSecret;
          keyGenLen = 48;
        }
        else
        {
          if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3 || FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4 || FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2)
          {
            keyGen = FSSL3DHPreMasterSecret;
            keyGenLen = FSSL3DHPreMasterSecret != null ? FSSL3DHPreMasterSecret.length : 0;
          }
          else
          {
            keyGen = FSSL3PreMasterSecret;
          }
        }
  
        sha1Hash = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
  
        md5Hash = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
  
        try
        {
          keyPrefix = SBSSLCommon.SingleKeys[0];
          SBUtils.sbMove(keyPrefix, 0, label, 0, 1);
          sha1Hash.update(label, 0, 1);
          sha1Hash.update(keyGen, 0, keyGenLen);
          sha1Hash.update(FSSL3ClientRandom, 0, 32);
          sha1Hash.update(FSSL3ServerRandom, 0, 32);
  
          md5Hash.update(keyGen, 0, keyGenLen);
  
          sha1Out = sha1Hash.finish();
          md5Hash.update(sha1Out, 0, 20);
          md5Out = md5Hash.finish();
          SBUtils.sbMove(md5Out, 0, FSSL3MasterSecret, 0, 16);
  
          sha1Hash.reset();
          keyPrefix = SBSSLCommon.SingleKeys[1];
          SBUtils.sbMove(keyPrefix, 0, label, 0, 2);
          sha1Hash.update(label, 0, 2);
          sha1Hash.update(keyGen, 0, keyGenLen);
          sha1Hash.update(FSSL3ClientRandom, 0, 32);
          sha1Hash.update(FSSL3ServerRandom, 0, 32);
  
          md5Hash.reset();
          md5Hash.update(keyGen, 0, keyGenLen);
  
          sha1Out = sha1Hash.finish();
          md5Hash.update(sha1Out, 0, 20);
          md5Out = md5Hash.finish();
          SBUtils.sbMove(md5Out, 0, FSSL3MasterSecret, 16, 16);
  
          sha1Hash.reset();
          keyPrefix = SBSSLCommon.SingleKeys[2];
          SBUtils.sbMove(keyPrefix, 0, label, 0, 3);
          sha1Hash.update(label, 0, 3);
          sha1Hash.update(keyGen, 0, keyGenLen);
          sha1Hash.update(FSSL3ClientRandom, 0, 32);
          sha1Hash.update(FSSL3ServerRandom, 0, 32);
  
          md5Hash.reset();
          md5Hash.update(keyGen, 0, keyGenLen);
  
          sha1Out = sha1Hash.finish();
          md5Hash.update(sha1Out, 0, 20);
          md5Out = md5Hash.finish();
          SBUtils.sbMove(md5Out, 0, FSSL3MasterSecret, 32, 16);
        }
        finally
        {
          objRef[0] = sha1Hash;
          SBUtils.freeAndNil(objRef);
          sha1Hash = (TElHashFunction) objRef[0];
          objRef[0] = md5Hash;
          SBUtils.freeAndNil(objRef);
          md5Hash = (TElHashFunction) objRef[0];
        }
      }
  
      if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 7)
      {
        j = 9;
      }
      else
      {
        j = 7;
      }
  
      // key block: 16 bytes per chunk
      for (i = 0; i <= j - 1; i++)
      {
        arrRef[0] = tmpBuf;
        SBUtils.setLength(arrRef, i + 1);
        tmpBuf = arrRef[0];
        SBUtils.sbMove(SBSSLCommon.SingleKeys[i], 0, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
        arrRef[0] = tmpBuf;
        ssl3CalculateSingleKeyBlock(tmpBuf, arrRef);
        tmpBuf = arrRef[0];
        SBUtils.sbMove(tmpBuf, 0, keyBlock, i << 4, tmpBuf != null ? tmpBuf.length : 0);
      }
  
      // layout: client MAC, server MAC, client key, server key, client IV, server IV
      arrRef[0] = FSSL3ClientWriteMACSecret;
      SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.HashSize & 0xff);
      FSSL3ClientWriteMACSecret = arrRef[0];
      SBUtils.sbMove(keyBlock, 0, FSSL3ClientWriteMACSecret, 0, FSSL3CurrentCipherSuite.HashSize & 0xff);
      if (!FSecureHandshake)
      {
        arrRef[0] = FSSL3ServerWriteMACSecret;
        SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.HashSize & 0xff);
        FSSL3ServerWriteMACSecret = arrRef[0];
        SBUtils.sbMove(keyBlock, FSSL3CurrentCipherSuite.HashSize & 0xff, FSSL3ServerWriteMACSecret, 0, FSSL3CurrentCipherSuite.HashSize & 0xff);
      }
      else
      {
        arrRef[0] = FSSL3TempServerWriteMACSecret;
        SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.HashSize & 0xff);
        FSSL3TempServerWriteMACSecret = arrRef[0];
        SBUtils.sbMove(keyBlock, FSSL3CurrentCipherSuite.HashSize & 0xff, FSSL3TempServerWriteMACSecret, 0, FSSL3CurrentCipherSuite.HashSize & 0xff);
      }
  
      arrRef[0] = FSSL3ClientWriteKey;
      SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.KeySize & 0xff);
      FSSL3ClientWriteKey = arrRef[0];
      arrRef[0] = FSSL3ServerWriteKey;
      SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.KeySize & 0xff);
      FSSL3ServerWriteKey = arrRef[0];
  
      SBUtils.sbMove(keyBlock, 2 * (FSSL3CurrentCipherSuite.HashSize & 0xff), FSSL3ClientWriteKey, 0, FSSL3CurrentCipherSuite.KeySize & 0xff);
  
      SBUtils.sbMove(keyBlock, 2 * (FSSL3CurrentCipherSuite.HashSize & 0xff) + (FSSL3CurrentCipherSuite.KeySize & 0xff), FSSL3ServerWriteKey, 0, FSSL3CurrentCipherSuite.KeySize & 0xff);
  
      arrRef[0] = FSSL3ClientWriteIV;
      SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.IVSize & 0xff);
      FSSL3ClientWriteIV = arrRef[0];
      arrRef[0] = FSSL3ServerWriteIV;
      SBUtils.setLength(arrRef, FSSL3CurrentCipherSuite.IVSize & 0xff);
      FSSL3ServerWriteIV = arrRef[0];
  
      SBUtils.sbMove(keyBlock, 2 * (FSSL3CurrentCipherSuite.HashSize & 0xff) + 2 * (FSSL3CurrentCipherSuite.KeySize & 0xff), FSSL3ClientWriteIV, 0, FSSL3CurrentCipherSuite.IVSize & 0xff);
  
      SBUtils.sbMove(keyBlock, 2 * (FSSL3CurrentCipherSuite.HashSize & 0xff) + 2 * (FSSL3CurrentCipherSuite.KeySize & 0xff) + (FSSL3CurrentCipherSuite.IVSize & 0xff), FSSL3ServerWriteIV, 0, FSSL3CurrentCipherSuite.IVSize & 0xff);
  
      if (FSSL3CurrentCipherSuite.Exportable)
      {
        md5Hash = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
        try
        {
          md5Hash.update(FSSL3ClientWriteKey, 0, FSSL3ClientWriteKey != null ? FSSL3ClientWriteKey.length : 0);
          md5Hash.update(FSSL3ClientRandom, 0, 32);
          md5Hash.update(FSSL3ServerRandom, 0, 32);
          md5Out = md5Hash.finish();
          arrRef[0] = FSSL3ClientWriteKey;
          SBUtils.setLength(arrRef, 16);
          FSSL3ClientWriteKey = arrRef[0];
          SBUtils.sbMove(md5Out, 0, FSSL3ClientWriteKey, 0, 16);
          md5Hash.reset();
          
          md5Hash.update(FSSL3ServerWriteKey, 0, FSSL3ServerWriteKey != null ? FSSL3ServerWriteKey.length : 0);
          md5Hash.update(FSSL3ServerRandom, 0, 32);
          md5Hash.update(FSSL3ClientRandom, 0, 32);
          md5Out = md5Hash.finish();
          arrRef[0] = FSSL3ServerWriteKey;
          SBUtils.setLength(arrRef, 16);
          FSSL3ServerWriteKey = arrRef[0];
          SBUtils.sbMove(md5Out, 0, FSSL3ServerWriteKey, 0, 16);
          md5Hash.reset();
  
          if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 3)
          {
            arrRef[0] = FSSL3ClientWriteKey;
            SBUtils.setLength(arrRef, 8);
            FSSL3ClientWriteKey = arrRef[0];
            arrRef[0] = FSSL3ServerWriteKey;
            SBUtils.setLength(arrRef, 8);
            FSSL3ServerWriteKey = arrRef[0];
          }
  
          md5Hash.update(FSSL3ClientRandom, 0, 32);
          md5Hash.update(FSSL3ServerRandom, 0, 32);
          md5Out = md5Hash.finish();
          arrRef[0] = FSSL3ClientWriteIV;
          SBUtils.setLength(arrRef, 8);
          FSSL3ClientWriteIV = arrRef[0];
          SBUtils.sbMove(md5Out, 0, FSSL3ClientWriteIV, 0, 8);
          md5Hash.reset();
  
          md5Hash.update(FSSL3ServerRandom, 0, 32);
          md5Hash.update(FSSL3ClientRandom, 0, 32);
          md5Out = md5Hash.finish();
        }
        finally
        {
          objRef[0] = md5Hash;
          SBUtils.freeAndNil(objRef);
          md5Hash = (TElHashFunction) objRef[0];
        }
  
        arrRef[0] = FSSL3ServerWriteIV;
        SBUtils.setLength(arrRef, 8);
        FSSL3ServerWriteIV = arrRef[0];
        SBUtils.sbMove(md5Out, 0, FSSL3ServerWriteIV, 0, 8);
      }
  
      FSSL3ClientSeqNum = 0;
  
      // map the suite's cipher to a symmetric algorithm identifier
      switch (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal())
      {
        case 1:
        {
          bulkAlg = 28673;
          
          break;
        }
        case 5:
        {
          bulkAlg = 28692;
          
          break;
        }
        case 2:
        {
          bulkAlg = 28676;
          
          break;
        }
        case 10:
        {
          bulkAlg = 28704;
          
          break;
        }
        case 3:
        {
          bulkAlg = 28674;
          
          break;
        }
        case 4:
        {
          bulkAlg = 28675;
          
          break;
        }
        case 6:
        {
          bulkAlg = 28677;
          
          break;
        }
        case 7:
        {
          bulkAlg = 28679;
          
          break;
        }
        default:
          bulkAlg = 28682;
      }
        
      if (FOutputCrypto != null)
      {
        objRef[0] = FOutputCrypto;
        SBUtils.freeAndNil(objRef);
        FOutputCrypto = (TElSymmetricCrypto) objRef[0];
      }
      if (FOutputKeyMaterial != null)
      {
        objRef[0] = FOutputKeyMaterial;
        SBUtils.freeAndNil(objRef);
        FOutputKeyMaterial = (TElSymmetricKeyMaterial) objRef[0];
      }
      FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
        
      cryptoFactory = new TElSymmetricCryptoFactory();
      try
      {
        cryptoFactory.setCryptoProviderManager(FCryptoProviderManager);
        FOutputCrypto = cryptoFactory.createInstance(bulkAlg, TSBSymmetricCryptoMode.cmDefault);
        if (FOutputCrypto == null)
        {
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
          doCloseConnection(TSBCloseReason.crError);
          return;
        }
  
        FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
        FOutputKeyMaterial.setKey(FSSL3ClientWriteKey);
        if (!FOutputCrypto.getIsStreamCipher())
        {
          FOutputKeyMaterial.setIV(FSSL3ClientWriteIV);
        }
  
        FOutputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
        FOutputCrypto.initializeEncryption();
  
        if (!FSecureHandshake)
        {
          if (FInputCrypto != null)
          {
            objRef[0] = FInputCrypto;
            SBUtils.freeAndNil(objRef);
            FInputCrypto = (TElSymmetricCrypto) objRef[0];
          }
          if (FInputKeyMaterial != null)
          {
            objRef[0] = FInputKeyMaterial;
            SBUtils.freeAndNil(objRef);
            FInputKeyMaterial = (TElSymmetricKeyMaterial) objRef[0];
          }
          FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
          FInputCrypto = cryptoFactory.createInstance(bulkAlg, TSBSymmetricCryptoMode.cmDefault);
          if (FInputCrypto == null)
          {
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
          }
  
          FInputCrypto.setKeyMaterial(FInputKeyMaterial);
          FInputKeyMaterial.setKey(FSSL3ServerWriteKey);
          if (!FInputCrypto.getIsStreamCipher())
          {
            FInputKeyMaterial.setIV(FSSL3ServerWriteIV);
          }
          FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
          FInputCrypto.initializeDecryption();
  
          FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3PrevCipherSuite);
        }
      }
      finally
      {
        objRef[0] = cryptoFactory;
        SBUtils.freeAndNil(objRef);
        cryptoFactory = (TElSymmetricCryptoFactory) objRef[0];
      }
    }
    finally
    {
      arrRef[0] = sha1Out;
      SBUtils.releaseArray(arrRef);
      sha1Out = arrRef[0];
      arrRef[0] = md5Out;
      SBUtils.releaseArray(arrRef);
      md5Out = arrRef[0];
      arrRef[0] = keyGen;
      SBUtils.releaseArray(arrRef);
      keyGen = arrRef[0];
      arrRef[0] = tmpBuf;
      SBUtils.releaseArray(arrRef);
      tmpBuf = arrRef[0];
    }
  }
}
