package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;

public class TElSSLClient extends TElSSLClass
{
	protected TElRSAKeyMaterial FRSAParams;
	protected byte[] FOutBuffer;
	protected byte[] FSSL2Challenge;
	protected TSSL2CipherSuite[] FSSL2ClientCipherSuites;
	protected int FSSL2ClientSequenceNumber;
	protected byte[] FSSL2ConnectionID;
	protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
	protected byte[] FSSL2InitVector;
	protected byte[] FSSL2MasterKey;
	protected TSSL2CipherSuite[] FSSL2ServerCipherSuites;
	protected byte[] FSSL2SessionID;
	protected TSSL2State FSSL2State;
	
	protected boolean FRenegotiating;

	
	protected final void ssl2SendOnRecordLayer(byte[] part1, byte[] part2)
	{
		int sum;
		byte[] buffer = new byte[0];
		try
		{
			sum = (part2 != null ? part2.length : 0) + (part1 != null ? part1.length : 0);
			
			FSSL2ClientSequenceNumber++;
			
			byte[][] bufferRef = new byte[][] { buffer };
			SBUtils.setLength(bufferRef, 2);
			buffer = bufferRef[0];
			// two-byte SSL2 record header: high bit set, no padding
			buffer[0] = (byte)((((sum >>> 8) & 0x7f) | 0x80) & 0xFF);
			buffer[1] = (byte)(sum & 0xFF & 0xFF);
			
			doSend(buffer);
			doSend(part1);
			doSend(part2);
		}
		finally
		{
			byte[][] bufferRef = new byte[][] { buffer };
			SBUtils.releaseArray(bufferRef);
			buffer = bufferRef[0];
		}
	}
	
	protected final void ssl2SendOnRecordLayer(byte[] part1, byte[] part2, byte[] part3, byte padding)
	{
		int sum;
		short paddingsh;
		byte[] buffer = new byte[0];
		
		paddingsh = (short)((padding) & 0xFF & 0xFF);
		sum = 0;
		
		try
		{
			if ((part1 != null ? part1.length : 0) != 0)
			{
				sum += part1 != null ? part1.length : 0;
			}
			
			if ((part2 != null ? part2.length : 0) != 0)
			{
				sum += part2 != null ? part2.length : 0;
			}
			
			if ((part3 != null ? part3.length : 0) != 0)
			{
				sum += part3 != null ? part3.length : 0; 
			}
			
			FSSL2ClientSequenceNumber++;
			byte[][] bufferRef = new byte[][] { buffer };
			SBUtils.setLength(bufferRef, 3);
			buffer = bufferRef[0];
			// three-byte SSL2 record header carrying the padding length
			buffer[0] = (byte)(((sum >>> 8) & 0x7F) & 0xFF);
			buffer[1] = (byte)(sum & 0xFF & 0xFF);
			buffer[2] = (byte)paddingsh;
			
			doSend(buffer);
			
			if ((part1 != null ? part1.length : 0) != 0)
				doSend(part1);
			
			if ((part2 != null ? part2.length : 0) != 0)
				doSend(part2);
			
			if ((part3 != null ? part3.length : 0) != 0)
				doSend(part3);
		}
		finally
		{
			byte[][] bufferRef = new byte[][] { buffer };
			SBUtils.releaseArray(bufferRef);
			buffer = bufferRef[0];
		}
	}

	protected final void ssl2SendOnRecordLayer(int Size)
	{
		byte[] TmpBuf = new byte[0];
		try
		{
			FOutBuffer[0] = (byte)((((Size >>> 8) & 0x7F) | 0x80) & 0xFF);			
			FOutBuffer[1] = (byte)(Size & 0xFF & 0xFF);
			FSSL2ClientSequenceNumber++;
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.setLength(tmpRef, Size + 2);
			TmpBuf = tmpRef[0];
			SBUtils.sbMove(FOutBuffer, 0, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
			doSend(TmpBuf);
		}
		finally
		{
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpRef);
			TmpBuf = tmpRef[0];
		}
	}

	protected final void ssl2SendClientFinish()
	{
		byte[] TmpBuf = new byte[0];
		FSSL2State = TSSL2State.stClientFinishedSent;
		
		// CLIENT-FINISHED message type
		FOutBuffer[0] = 3;
		try
		{
			SBUtils.sbMove(FSSL2ConnectionID, 0, FOutBuffer, 1, (FSSL2ConnectionID != null ? FSSL2ConnectionID.length 
																							: 0));
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.setLength(tmpRef, (FSSL2ConnectionID != null ? FSSL2ConnectionID.length : 0) + 1);
			TmpBuf = tmpRef[0];
			SBUtils.sbMove(FOutBuffer, 0, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
			ssl2SendEncrypted(TmpBuf);
		}
		finally
		{
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpRef);
			TmpBuf = tmpRef[0];
		}
	}

	protected final void ssl2SendClientHello()
	{
		int I, SIDLen;
		int L;
		
		SIDLen = 0;
		L = 0;
		I = 0;
		
		// CLIENT-HELLO message type, followed by version 0x0002
		FOutBuffer[2] = 1;
		FOutBuffer[3] = 0;
		FOutBuffer[4] = 2;
		
		L = (FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0) * 3;
		FOutBuffer[5] = (byte)((L >>> 8) & 0xFF & 0xFF);
		FOutBuffer[6] = (byte)(L & 0xFF & 0xFF);
		
		if (!FRenegotiating)
		{
			SIDLen = 0;
			FOutBuffer[7] = 0;
			FOutBuffer[8] = 0;
		}
		else
		{
			SIDLen = (FSSL2SessionID != null ? FSSL2SessionID.length : 0);
			FOutBuffer[7] = (byte)((SIDLen >>> 8) & 0xFF & 0xFF);
			FOutBuffer[8] = (byte)(SIDLen & 0xFF & 0xFF);
		}
		
		FOutBuffer[9] = 0;
		FOutBuffer[10] = 16;
		
		for (I = 0; I <= ((FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0) - 1); I++)
		{
			FOutBuffer[(I * 3) + 11] = (byte)(FSSL2ClientCipherSuites[I].First & 0xFF & 0xFF);
			FOutBuffer[(I * 3) + 12] = (byte)(FSSL2ClientCipherSuites[I].Second & 0xFF & 0xFF);
			FOutBuffer[(I * 3) + 13] = (byte)(FSSL2ClientCipherSuites[I].Third & 0xFF & 0xFF);
		}
		
		if (FRenegotiating)
		{
			for (I = 0; I <= (SIDLen - 1); I++)
				FOutBuffer[11 + L + I] = (byte)(FSSL2SessionID[I] & 0xFF & 0xFF);
		}
		
		byte[][] challengeRef = new byte[][] { FSSL2Challenge };
		SBUtils.setLength(challengeRef, 16);
		FSSL2Challenge = challengeRef[0];
		for (I = 1; I <= 16; I++)
			FSSL2Challenge[I - 1] = (byte)(SBRandom.sbRndGenerate(256) & 0xFF);
		
		SBUtils.sbMove(FSSL2Challenge, 0, FOutBuffer, 11 + L + SIDLen, 16);
		
		FSSL2State = TSSL2State.stClientHelloSent;
		ssl2SendOnRecordLayer(25 + L + SIDLen);
	}
	
	protected final void ssl2SendClientMasterKey()
	{	
		int I = 0, J = 0, ClearKeyLen = 0;
		int EncKeyOffset = 0, EncKeyLen = 0;
		byte[] EncryptedKey = new byte[0];
		
		int EncryptedKeyLen = 0, KeyArgLen = 0;
		
		TElRSAPublicKeyCrypto Crypto = null;
		
		// size the master key by the cipher's algorithm, then fill it with random nonzero bytes
		try
		{
			byte[][] masterKeyRef = new byte[][] { FSSL2MasterKey };
			switch (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal())
			{
				case 1:
				case 2:
				case 5:
					SBUtils.setLength(masterKeyRef, 16);
					break;
				case 3:
					SBUtils.setLength(masterKeyRef, 8);
					break;
				case 4:
					SBUtils.setLength(masterKeyRef, 24);
					break;
			}
			FSSL2MasterKey = masterKeyRef[0];
			
			for (I = 1; I <= (FSSL2MasterKey != null ? FSSL2MasterKey.length : 0); I++)
				FSSL2MasterKey[I - 1] = (byte)((SBRandom.sbRndGenerate(254) + 1) & 0xFF);
			
			try
			{
				ssl2GenerateKeys();
			}
			catch (Exception ee)
			{
				if ( !SBUtils.defaultExceptionHandler(ee) )
				{
					ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
					doCloseConnection(TSBCloseReason.crError);
					return;
				}
				else
					throw ee;
			}
			
			if (!FSSL2CurrentCipherSuite.Exportable)
			{
				ClearKeyLen = 0;
				EncKeyOffset = 0;
				EncKeyLen = (FSSL2MasterKey != null ? FSSL2MasterKey.length : 0);
			}
			else
			{
				ClearKeyLen = 11;
				EncKeyOffset = ((FSSL2MasterKey != null ? FSSL2MasterKey.length : 0) - 4) - 1;
				EncKeyLen = 5;
			}
			
			try
			{
				Crypto = new TElRSAPublicKeyCrypto();
				try
				{
					Crypto.setKeyMaterial(FRSAParams);
					Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
					EncryptedKeyLen = 0;
					// first call only reports the required output size
					EncryptedKeyLen = Crypto.encrypt(FSSL2MasterKey, EncKeyOffset, EncKeyLen, EncryptedKey, 
												 0, 0);
					byte[][] encryptedRef = new byte[][] { EncryptedKey };
					SBUtils.setLength(encryptedRef, EncryptedKeyLen);
					EncryptedKey = encryptedRef[0];
					EncryptedKeyLen = Crypto.encrypt(FSSL2MasterKey, EncKeyOffset, EncKeyLen, EncryptedKey, 
																 0, EncryptedKeyLen);
				}
				finally
				{
					Object[] cryptoRef = new Object[] { Crypto };
					SBUtils.freeAndNil(cryptoRef);
					Crypto = (TElRSAPublicKeyCrypto) cryptoRef[0];
				}
			}
			catch (Exception ee)
			{
				if ( !SBUtils.defaultExceptionHandler(ee) )
				{
					ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
					doCloseConnection(TSBCloseReason.crError);
					return;
				}
				else
					throw ee;
			}
			
			// CLIENT-MASTER-KEY message: type, cipher kind, clear key and encrypted key lengths
			FOutBuffer[2] = 2;
			FOutBuffer[3] = (byte)(FSSL2ServerCipherSuites[0].First & 0xFF & 0xFF);
			FOutBuffer[4] = (byte)(FSSL2ServerCipherSuites[0].Second & 0xFF & 0xFF);
			FOutBuffer[5] = (byte)(FSSL2ServerCipherSuites[0].Third & 0xFF & 0xFF);
			FOutBuffer[6] = (byte)((ClearKeyLen >>> 8) & 0xFF);
			FOutBuffer[7] = (byte)(ClearKeyLen & 0xFF & 0xFF);
			FOutBuffer[8] = (byte)((EncryptedKeyLen >>> 8) & 0xFF);
			FOutBuffer[9] = (byte)(EncryptedKeyLen & 0xFF & 0xFF);
			if ((FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 2)
			|| (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 5)
			|| (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 4)
			|| (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 3))
				KeyArgLen = 8;
			else if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 1)
				KeyArgLen = 0;
			else
			{
				KeyArgLen = 0;
			}
			FOutBuffer[10] = (byte)((KeyArgLen >>> 8) & 0xFF);
			FOutBuffer[11] = (byte)(KeyArgLen & 0xFF & 0xFF);
			
			SBUtils.sbMove(FSSL2MasterKey, 0, FOutBuffer, 12, ClearKeyLen);
			J = 12 + ClearKeyLen;
			
			SBUtils.sbMove(EncryptedKey, 0, FOutBuffer, J, EncryptedKeyLen);
			J = J + EncryptedKeyLen;
			
			if (KeyArgLen > 0)
				SBUtils.sbMove(FSSL2InitVector, 0, FOutBuffer, 12 + ClearKeyLen + EncryptedKeyLen, KeyArgLen);
			
			FSSL2State = TSSL2State.stClientMasterKeySent;
			ssl2SendOnRecordLayer((J - 2) + KeyArgLen);
		}
		finally
		{
			byte[][] encryptedRef = new byte[][] { EncryptedKey };
			SBUtils.releaseArray(encryptedRef);
			EncryptedKey = encryptedRef[0];
		}
	}
	
}
