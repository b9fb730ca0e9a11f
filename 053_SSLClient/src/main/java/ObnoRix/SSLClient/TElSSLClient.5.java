package ObnoRix.SSLClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;

/**
 * Provides client-side SSL functionality.
 */

public class TElSSLClient extends TElSSLClass
{
   protected final void ssl2CalcMACData(
      byte[] Buffer,
      int StartIndex, 
      int Size, 
      TSSL2SequenceNumberOwner Owner, 
      byte[][] MACBuffer) 
  {
     byte[] MD128 = new byte[0];
     byte[] TmpBuf = new byte[0];
     TElHashFunction Context = null;
     int SN = 0;
     try {
     // 28930: MD5 digest
     Context = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
     try 
     {
        if (Owner.fpcOrdinal() != 0) 
        {
          Context.update(FSSL2ClientWriteKey, 0, FSSL2ClientWriteKey != null ? FSSL2ClientWriteKey.length : 0);
        } 
        else 
        {
           Context.update(FSSL2ClientReadKey, 0, FSSL2ClientReadKey != null ? FSSL2ClientReadKey.length : 0);
        }
        Context.update(Buffer, StartIndex, Size);
        if (Owner.fpcOrdinal() != 0) 
        {
          SN = SBUtils.swapInt32(FSSL2ClientSequenceNumber);
        } 
        else 
        {
           SN = SBUtils.swapInt32(FSSL2ServerSequenceNumber);
        }
        TmpBuf = SBUtils.getByteArrayFromDWordLE(SN);
        Context.update(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
        MD128 = Context.finish();
     } finally {
      Object[] contextRef = new Object[]{Context};
      SBUtils.freeAndNil(contextRef);
      Context = (TElHashFunction) contextRef[0];
     }
     SBUtils.sbMove(MD128, 0, MACBuffer[0], 0, MD128 != null ? MD128.length : 0);
     } finally {
    SBUtils.releaseArray(new byte[][]{MD128});
    SBUtils.releaseArray(new byte[][]{TmpBuf});
     }
  }
  
   protected final void ssl2ChooseCipherSuite() 
  {
             int i = 0;
     int index = 0;
     index = -1;
     if (
        (FSSL2ServerCipherSuites != null ? FSSL2ServerCipherSuites.length : 0)
         >= 1) 
     {
        i = 0;
        i--;
	do 
	{
           i++;
           if (((FSSL2ServerCipherSuites[ 0  - 0].First & 0xFF & 0xFF) 
		   == (SBSSLClient.SSL2SuitesFirsts[i] & 0xFF & 0xFF)) 
		   && ((FSSL2ServerCipherSuites[ 0  - 0].Second & 0xFF & 0xFF) 
		   == (SBSSLClient.SSL2SuitesSeconds[i] & 0xFF & 0xFF)) 
		   && ((FSSL2ServerCipherSuites[ 0  - 0].Third & 0xFF & 0xFF) 
		   == (SBSSLClient.SSL2SuitesThirds[i] & 0xFF & 0xFF)))
           {
              index = i;
              break;
           }
	}
        while (i < 6
        );
        if (index >= 0) 
        {
          FSSL2CurrentCipherSuite.First = (byte)( SBSSLClient.SSL2SuitesFirsts[index] & 0xFF & 0xFF);
          FSSL2CurrentCipherSuite.Second = (byte)( SBSSLClient.SSL2SuitesSeconds[index] & 0xFF & 0xFF);
          FSSL2CurrentCipherSuite.Third = (byte)( SBSSLClient.SSL2SuitesThirds[index] & 0xFF & 0xFF);
          FSSL2CurrentCipherSuite.EncryptAlgorithm = SBSSLClient.SSL2SuitesEncryptions[index];
          FSSL2CurrentCipherSuite.Exportable = SBSSLClient.SSL2SuitesExportables[index];
          FSSL2CurrentCipherSuite.HashSize = (byte)( SBSSLClient.SSL2SuitesHashSizes[index] & 0xFF);
          FSSL2CurrentCipherSuite.Index = SBSSLClient.SSL2Suites[index];
        } 
        else 
        {
           doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
           doCloseConnection(TSBCloseReason.crError);
        }
     } 
     else 
     {
        FNegotiationFailed = true;
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
        doCloseConnection(TSBCloseReason.crError);
     }
  }
  
   protected final void ssl2DecryptRecord(byte[][] Buffer) 
  {
      byte[] ActualMAC = new byte[0];
     byte[] TmpBuf = new byte[0];
     int OutSize = 0;
     int Size = 0;
     try {
     Size = Buffer[0] != null ? Buffer[0].length : 0;
     ActualMAC = new byte[16];
     OutSize = Size;
     TmpBuf = new byte[OutSize];
     byte[][] outBuf = new byte[][]{TmpBuf};
     OutSize = FInputCrypto.decryptUpdate(Buffer[0], 0, Size, outBuf, 0, OutSize);
     TmpBuf = outBuf[0];
     SBUtils.sbMove(TmpBuf, 0, Buffer[0], 0, OutSize);
     if ((FSSL2CurrentCipherSuite.HashSize & 0xFF & 0xFF) != 16) {
        ssl2Error(TSBAlertDescription.adBadRecordMac, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
     }
     if (((FSSL2PaddingLength & 0xFF & 0xFF) + (FSSL2CurrentCipherSuite.HashSize & 0xFF & 0xFF))
         > OutSize) 
     {
        ssl2Error(TSBAlertDescription.adBadRecordMac, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
     }
     TmpBuf = SBStrUtils.copy(Buffer[0], FSSL2CurrentCipherSuite.HashSize & 0xFF & 0xFF,
			     Size - (FSSL2CurrentCipherSuite.HashSize & 0xFF & 0xFF));
     ssl2CalcMACData(TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0), 
		     TSSL2SequenceNumberOwner.snServer, new byte[][]{ActualMAC});
     if (!SBUtils.compareMem(Buffer[0], 0, ActualMAC, 0, 16)) 
     {
        ssl2Error(TSBAlertDescription.adBadRecordMac, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
     }
     if (FSSL2State.fpcOrdinal() == 7) 
     {
	TmpBuf = SBStrUtils.copy(
	   Buffer[0],
	   FSSL2CurrentCipherSuite.HashSize & 0xFF & 0xFF,
	   Size - (FSSL2PaddingLength & 0xFF & 0xFF) - (FSSL2CurrentCipherSuite.HashSize & 0xFF & 0xFF));
	doData(TmpBuf);
     }
    } finally {
    SBUtils.releaseArray(new byte[][]{ActualMAC});
    ActualMAC = null;
    SBUtils.releaseArray(new byte[][]{TmpBuf});
    TmpBuf = null;
    
     }
  }
  
   protected final void ssl2Error(TSBAlertDescription Desc, boolean Remote) 
  {
     int Code = 0;
     Code = SBSSLCommon.convertToErrorCode(Desc);
     doError(Code, true, Remote);
  }
  
   protected final void ssl2Finalize() 
  {
     FSessionClosed = true;
     doCloseConnection(TSBCloseReason.crClose);
  }
  protected byte[] FSSL2ClientReadKey;
  protected int FSSL2ClientSequenceNumber;
  protected byte[] FSSL2ClientWriteKey;
  protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
  protected byte FSSL2PaddingLength;
  protected TSSL2CipherSuite[] FSSL2ServerCipherSuites;
  protected int FSSL2ServerSequenceNumber;
  protected TSSL2State FSSL2State;
  protected TElSymmetricCrypto FInputCrypto;
  protected boolean FNegotiationFailed;
  protected boolean FSessionClosed;
  
}
