package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDHPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TSBDHPublicKeyCryptoType;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;

public class TElSSLClient extends TElSSLClass
{
  protected TElDHKeyMaterial FDHParams; // TElDHKeyMaterial


  // SSL3-specific stuff


  protected byte[] FSSL3ClientRandom; // ByteArray


  protected byte[] FSSL3ServerRandom; // ByteArray


  protected TSSL3CipherSuite[] FSSL3CipherSuites; // TSSL3CipherSuite


  protected byte[] FSSL3PreMasterSecret; // ByteArray


  protected byte[] FSSL3EncryptedPreMasterSecret; // ByteArray


  protected TSSL3CipherSuite FSSL3CurrentCipherSuite; // TSSL3CipherSuite


  protected long FSSL3ClientSeqNum; // Int64


  protected long FSSL3ServerSeqNum; // Int64

  // TLS1-specific stuff


  protected long FTLS1ClientSeqNum; // Int64


  protected long FTLS1ServerSeqNum; // Int64


  protected byte[] FTLS1ClientRandom; // ByteArray


  protected byte[] FTLS1ServerRandom; // ByteArray
  protected final TSSL3CipherSuite ssl3GetCipherSuite(byte ACipherFirst, byte ACipherSecond)
  {
    TSSL3CipherSuite result = new TSSL3CipherSuite();
    int i = 0;
    int index = 0;
    
     // Looking up the suite by its two identifier bytes 
    index = -1;
    // Linear scan over the 46 table entries; both identifier bytes are compared as unsigned
    // values.
    for (i = 0; i <= 45; i++)
    {
       if (((short)(0xFF & (0xFF & ACipherFirst)) == (0xFF & (0xFF & SBSSLClient.SSL3SuitesFirsts[i]))) && 
          ((short)(0xFF & (0xFF & ACipherSecond)) == (0xFF & (0xFF & SBSSLClient.SSL3SuitesSeconds[i])))) 
      {
        index = i;
        break;
      }
    }
    
    // A match also makes it the current suite as a side effect, and the caller gets a deep copy,
    // not the field itself.
    if (index >= 0)
    {
      // Copy single cipher suite record.  
      FSSL3CurrentCipherSuite.First = (byte)((0xFF & SBSSLClient.SSL3SuitesFirsts[index]) & (0xFF));
      FSSL3CurrentCipherSuite.Second = (byte)((0xFF & SBSSLClient.SSL3SuitesSeconds[index]) & (0xFF));
      FSSL3CurrentCipherSuite.EncryptAlgorithm = SBSSLClient.SSL3SuitesEncryptions[index];
      FSSL3CurrentCipherSuite.DigestAlgorithm = SBSSLClient.SSL3SuitesDigests[index];
      FSSL3CurrentCipherSuite.KeyExchangeAlgorithm = SBSSLClient.SSL3SuitesExchanges[index];
      FSSL3CurrentCipherSuite.Exportable = SBSSLClient.SSL3SuitesExportables[index];
      FSSL3CurrentCipherSuite.HashSize = (byte)(0xFF & SBSSLClient.SSL3SuitesHashSizes[index]);
      FSSL3CurrentCipherSuite.KeySize = (byte)(0xFF & SBSSLClient.SSL3SuitesKeySizes[index]);
      FSSL3CurrentCipherSuite.IVSize = (byte)(0xFF & SBSSLClient.SSL3SuitesIVSizes[index]);
      FSSL3CurrentCipherSuite.Index = SBSSLClient.SSL3Suites[index];
      FSSL3CurrentCipherSuite.SignatureAlgorithm = SBSSLClient.SSL3SuitesSignatures[index];
      FSSL3CurrentCipherSuite.fpcDeepCopy(result);
    }
    else
    {
      // An unknown pair is an illegal parameter: the error is raised, the connection closed, and
      // an empty suite record is still returned.
      doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
      doCloseConnection(TSBCloseReason.crError);
    }
    return result;
  }

  protected final void ssl3GetCipherSuites()
  {
    int i = 0;
    int suiteCount = 0;
    ArrayList sortedSuites = null;
    TElCipherSuiteSortHelper sh = null;

    
     // Determining the number of suites 
    suiteCount = 0;
    // First pass counts only suites that are enabled, to size the array.
    for (i = 0; i <= 45; i++)
    {
       if (getCipherSuite(SBSSLClient.SSL3Suites[i]))
      {
        ++suiteCount;
      }
    }
    
     // Allocate the memory and copy the suites 
    TSSL3CipherSuite[][] tempSuiteArray1 = new TSSL3CipherSuite[][] { FSSL3CipherSuites };
    SBSSLClient.setLength(tempSuiteArray1, suiteCount);
    FSSL3CipherSuites = tempSuiteArray1[0];
    if (suiteCount > 0)
    {
      sortedSuites = new ArrayList();
      try 
      {
        for (i = 0; i <= 45; i++)
        {
           // The second pass also drops suites the crypto provider cannot run, so fewer entries
           // may be collected than were counted.
           if (getCipherSuite(SBSSLClient.SSL3Suites[i]) && isCipherSuiteSupportedByCryptoProvider(SBSSLClient.SSL3SuitesEncryptions[i], SBSSLClient.SSL3SuitesDigests[i], SBSSLClient.SSL3SuitesExchanges[i], SBSSLClient.SSL3SuitesSignatures[i]))
          {
            sh = new TElCipherSuiteSortHelper(SBSSLClient.SSL3Suites[i], i, this);
            sortedSuites.add(sh);
          }
        }
        sortedSuites.sort(new TCipherSuiteSortFuncClass());
        // Only the two identifier bytes are filled in, taken in sorted order from the original
        // table index.
        for (i = 0; i <= (sortedSuites.getCount() - 1); i++)
        {
          FSSL3CipherSuites[i].First = (byte)((0xFF & SBSSLClient.SSL3SuitesFirsts[((TElCipherSuiteSortHelper) (sortedSuites.getItem(i))).FPrivateIndex]) & (0xFF));
          FSSL3CipherSuites[i].Second = (byte)((0xFF & SBSSLClient.SSL3SuitesSeconds[((TElCipherSuiteSortHelper) (sortedSuites.getItem(i))).FPrivateIndex]) & (0xFF));
        }
        TSSL3CipherSuite[][] tempSuiteArray2 = new TSSL3CipherSuite[][] { FSSL3CipherSuites };
        // Trim to the number actually collected, since the provider check can make it smaller than
        // suiteCount.
        SBSSLClient.setLength(tempSuiteArray2, sortedSuites.getCount());
        FSSL3CipherSuites = tempSuiteArray2[0];
      }
      finally
      {
        Object[] tempObjectArray6 = new Object[1];
        tempObjectArray6[0] = sortedSuites;
        SBUtils.freeAndNil(tempObjectArray6);
        sortedSuites = (ArrayList) tempObjectArray6[0];
      }
    }
  }

  protected final void ssl3CalculatePreMasterSecret()
  {
    byte[] pms = new byte[0];
    int i = 0;
    int pmsLen = 0;
    short tmpByte = 0;
    TElDHPublicKeyCrypto pubKeyCrypto = null;

    try 
    {
      // The premaster secret is built and encrypted only for key exchange ordinals 2, 3 and 4; for
      // any other suite both secret fields are left untouched.
      if (((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3) || (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2) || (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4)))
      {
         // 2 bytes for version 
        FSSL3PreMasterSecret[0] = (byte)((0xFF & ((TElSSLClass) this).FSSLVersion.Major)&(0xFF));
        FSSL3PreMasterSecret[1] = (byte)((0xFF & ((TElSSLClass) this).FSSLVersion.Minor)&(0xFF));
         // 46 random bytes 
        for (i = 2; i <= (48 - 1); i++)
        {
          tmpByte = (short)((SBRandom.sbRndGenerate(255) + 1) & 0xFF);
          FSSL3PreMasterSecret[i] = (byte)tmpByte;
        }
        try 
        {
          pubKeyCrypto = new TElDHPublicKeyCrypto();
          try 
          {
            ((TElPublicKeyCrypto) pubKeyCrypto).setKeyMaterial(FDHParams);
            pubKeyCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
            pmsLen = 0;
            // first call only yields the needed output length
            pmsLen = ((TElPublicKeyCrypto) pubKeyCrypto).encrypt(FSSL3PreMasterSecret, 0, 48, pms, 0, pmsLen);
            byte[][] tempByteArray1 = new byte[][] { pms };
            SBUtils.setLength(tempByteArray1, pmsLen);
            pms = tempByteArray1[0];
            pmsLen = ((TElPublicKeyCrypto) pubKeyCrypto).encrypt(FSSL3PreMasterSecret, 0, 48, pms, 0, pmsLen);
            byte[][] tempByteArray2 = new byte[][] { FSSL3EncryptedPreMasterSecret };
            SBUtils.setLength(tempByteArray2, pmsLen);
            FSSL3EncryptedPreMasterSecret = tempByteArray2[0];
            SBUtils.sbMove(pms, 0, FSSL3EncryptedPreMasterSecret, 0, pmsLen);
          }
          finally
          {
            Object[] tempObjectArray7 = new Object[1];
            tempObjectArray7[0] = pubKeyCrypto;
            SBUtils.freeAndNil(tempObjectArray7);
            pubKeyCrypto = (TElDHPublicKeyCrypto) tempObjectArray7[0];
          }
        }
        catch ( Exception e)
        {
          // When the handler does not rethrow, the encrypted secret is emptied, so a zero length
          // marks a failed encryption to later steps.
          if (SBUtils.defaultExceptionHandler(e))
          {
            throw e;
          }
          else
          {
            byte[][] tempByteArray3 = new byte[][] { FSSL3EncryptedPreMasterSecret };
            SBUtils.setLength(tempByteArray3, 0);
            FSSL3EncryptedPreMasterSecret = tempByteArray3[0];
          }
        }
      }
    }
    finally
    {
      // The intermediate ciphertext buffer is released on every path, including failure.
      byte[][] tempByteArray4 = new byte[][] { pms };
      SBUtils.releaseArray(tempByteArray4);
      pms = tempByteArray4[0];
    }
  }

  /**
   * Both random buffers on each side must hold at least 32 bytes; sequence numbers carry over as
   * is.
   */
  protected final void ssl3CopyHandshakeParameters()
  {
    SBUtils.sbMove(FTLS1ClientRandom, 0, FSSL3ClientRandom, 0, 32);
    SBUtils.sbMove(FTLS1ServerRandom, 0, FSSL3ServerRandom, 0, 32);
    FSSL3ClientSeqNum = FTLS1ClientSeqNum;
    FSSL3ServerSeqNum = FTLS1ServerSeqNum;
  }

}

;
