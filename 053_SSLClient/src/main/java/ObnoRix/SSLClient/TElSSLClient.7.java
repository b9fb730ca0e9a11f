package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSLVersion;

public class TElSSLClient extends TElSSLClass 
{
	protected TSSLVersion FSSLServerVersion;
	protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
	protected boolean FCertificateRequestReceived;

	//SSL2 fields
	protected byte[] FSSL2Challenge; //used for the server verify test
	protected byte[] FSSL2ConnectionID;
	protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
	protected byte[] FSSL2ServerCertificate;
	protected byte[] FSSL2CertificateChallengeData; //used for client authentication
	protected byte FSSL2PaddingLength; //used on record decryption
	protected TSSL2CipherSuite[] FSSL2ServerCipherSuites;
	protected int FSSL2ServerSequenceNumber;
    protected byte[] FSSL2SessionID;
	protected TSSL2State FSSL2State;
	protected TElSymmetricCrypto FOutputCrypto;
	protected boolean FNegotiationFailed;
	protected boolean FRenegotiating; //indicates if renegotiation takes place
	protected TElCustomCertStorage FClientCertStorage;
	protected TElMemoryCertStorage FClientCertificates;
	
	protected final void ssl2Negotiate()
	{
		if ((short)(FVersions & 0x6) == 0)
			ssl2SendClientHello();
		else
		{
			ssl3GetCipherSuites();
			tls1GetCipherSuites();
			ssl23SendClientHello();
		}
	}

	protected final void ssl2ParseError(byte[] Buffer)
	{
		int ErrorCode = 0;
		ErrorCode = (int)(((Buffer[1] & 0xFF) << 8) | (Buffer[2] & 0xFF));
		switch (ErrorCode)
		{
			case 0x0000: 
				ssl2Error(TSBAlertDescription.adIllegalParameter, true);
				break;
			case 0x0001: 
				ssl2Error(TSBAlertDescription.adHandshakeFailure, true);
				break;
			case 0x0002: 
				ssl2Error(TSBAlertDescription.adNoCertificate, true);
				break;
			case 0x0004: 
				ssl2Error(TSBAlertDescription.adBadCertificate, true);
				break;
			case 0x0006: 
				ssl2Error(TSBAlertDescription.adUnsupportedCertificate, true);
				break;
			default: 
				ssl2Error(TSBAlertDescription.adUnexpectedMessage, true);
				break;
		}
	}

	protected final void ssl2ParseOnRecordLayer(byte[] Buffer, int Size)
	{
		byte[] TmpBuf = new byte[0];
		int dataSize = 0;
		try
		{
			FSSL2ServerSequenceNumber++;
			if (FSSL2State.fpcOrdinal() != 1)
			{
				TmpBuf = SBStrUtils.copy(Buffer, 0, Size);
				byte[][] tmpRef = new byte[][] { TmpBuf };
				ssl2DecryptRecord(tmpRef);
				TmpBuf = tmpRef[0];
				dataSize = Size - (int)(FSSL2CurrentCipherSuite.HashSize & 0xFF) - (int)(FSSL2PaddingLength & 0xFF);
				if (dataSize < 0 || (TmpBuf != null ? TmpBuf.length : 0) < dataSize + (int)(FSSL2CurrentCipherSuite.HashSize & 0xFF))
				{
					ssl2Error(TSBAlertDescription.adIllegalParameter, false);
					return;
				}
				SBUtils.sbMove(TmpBuf, (int)(FSSL2CurrentCipherSuite.HashSize & 0xFF), TmpBuf, 0, dataSize);
				tmpRef = new byte[][] { TmpBuf };
				SBUtils.setLength(tmpRef, dataSize);
				TmpBuf = tmpRef[0];
				ssl2ParseRecord(TmpBuf);
			}
			else
				ssl2ParseRecord(SBStrUtils.copy(Buffer, 0, Size));
		}
		finally
		{
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpRef);
		}
	}

	protected final void ssl2ParseRecord(byte[] Buffer)
	{
		if (FSSL2State.fpcOrdinal() == 7)
			return;
		//states are compared by their ordinal values
		switch (Buffer[0] & 0xFF)
		{
			case 0: 
			{
				ssl2ParseError(Buffer);
				break;
			}
			case 4: 
			{
				if (FSSL2State.fpcOrdinal() != 1)
					ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
				else
					ssl2ParseServerHello(Buffer);
				break;
			}
			case 5: 
			{
				if (FSSL2State.fpcOrdinal() != 3 && FSSL2State.fpcOrdinal() != 5)
					ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
				else
					ssl2ParseServerVerify(Buffer);
				break;
			}
			case 6: 
			{
				if (FSSL2State.fpcOrdinal() != 5 && FSSL2State.fpcOrdinal() != 4)
					ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
				else
					ssl2ParseServerFinished(Buffer);
				break;
			}
			case 7:
			{
				if (FSSL2State.fpcOrdinal() == 4 || FSSL2State.fpcOrdinal() == 5)
					ssl2ParseRequestCertificate(Buffer);
				else if (FSSL2State.fpcOrdinal() != 7)
					ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
				break;
			}
		}
	}

	protected final void ssl2ParseServerFinished(byte[] Buffer)
	{
		if ((Buffer != null ? Buffer.length : 0) > 0)
		{
			byte[][] sessionRef = new byte[][] { FSSL2SessionID };
			SBUtils.setLength(sessionRef, (Buffer != null ? Buffer.length : 0) - 1);
			FSSL2SessionID = sessionRef[0];
			if ((Buffer != null ? Buffer.length : 0) > 0)
				SBUtils.sbMove(Buffer, 1, FSSL2SessionID, 0, (Buffer != null ? Buffer.length : 0) - 1);
		}
		FSSL2State = TSSL2State.stEncryptedDataTransfer;
        FActive = true;
		doOpenConnectionInternal();
	}

	protected final void ssl2ParseServerHello(byte[] Buffer)
	{
		byte[] BIB = new byte[0];
		int CertificateLen = 0;
		int CipherSpecsLen = 0;
		int ConnectionIDLen = 0;
		int I = 0;
		BIB = Buffer;
		if ((BIB[0] & 0xFF) != 4)
			ssl2Error(TSBAlertDescription.adHandshakeFailure, false);
		else
		{
			//parsing response
			if ((BIB[1] & 0xFF) == 0 && FRenegotiating)
			{
				FRenegotiating = false;
			}
			FSSLServerVersion.Major = (byte)(BIB[4] & 0xFF);
			FSSLServerVersion.Minor = (byte)(BIB[3] & 0xFF);
			CertificateLen = (int)(((BIB[5] & 0xFF) << 8) | (BIB[6] & 0xFF));
			CipherSpecsLen = (int)(((BIB[7] & 0xFF) << 8) | (BIB[8] & 0xFF));
			ConnectionIDLen = (int)(((BIB[9] & 0xFF) << 8) | (BIB[10] & 0xFF));
			if ((FSSLServerVersion.Major & 0xFF) != 1 || (FSSLServerVersion.Minor & 0xFF) != 0)
			{
				//bad version
				ssl2SendAlert(TSBAlertDescription.adInsufficientSecurity);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
			else
			{
				if (((!FRenegotiating) || (CertificateLen == 0 && CipherSpecsLen == 0)) && (BIB != null ? BIB.length : 0) == 11 + CertificateLen + CipherSpecsLen + ConnectionIDLen)
				{
					//parsing serverhello
					if (!FRenegotiating)
					{
						//ignore cert for renegotiation
						byte[][] certRef = new byte[][] { FSSL2ServerCertificate };
						SBUtils.setLength(certRef, CertificateLen);
						FSSL2ServerCertificate = certRef[0];
						SBUtils.sbMove(BIB, 11, FSSL2ServerCertificate, 0, CertificateLen);
						getKeyFromCertificate(FSSL2ServerCertificate, true);
						TSSL2CipherSuite[][] suitesRef = new TSSL2CipherSuite[][] { FSSL2ServerCipherSuites };
						SBSSLClient.setLength(suitesRef, CipherSpecsLen);
						FSSL2ServerCipherSuites = suitesRef[0];
						for (I = 0; I <= CipherSpecsLen / 3 - 1; I++)
						{
							FSSL2ServerCipherSuites[I].First = (byte)(BIB[11 + CertificateLen + I * 3] & 0xFF);
							FSSL2ServerCipherSuites[I].Second = (byte)(BIB[12 + CertificateLen + I * 3] & 0xFF);
							FSSL2ServerCipherSuites[I].Third = (byte)(BIB[13 + CertificateLen + I * 3] & 0xFF);
						}
						ssl2ChooseCipherSuite();
					}
					byte[][] connectionIdRef = new byte[][] { FSSL2ConnectionID };
					SBUtils.setLength(connectionIdRef, ConnectionIDLen);
					FSSL2ConnectionID = connectionIdRef[0];
					if (ConnectionIDLen > 0)
						SBUtils.sbMove(BIB, 11 + CertificateLen + CipherSpecsLen, FSSL2ConnectionID, 0, ConnectionIDLen);
					FSSL2State = TSSL2State.stServerHelloReceived;
					if (!FNegotiationFailed)
					{
						if (!FRenegotiating)
							ssl2SendClientMasterKey();
						else
						{
							ssl2GenerateKeys();
							ssl2SendClientFinish();
						}
					}
				}
				else
				{
					FNegotiationFailed = true;
					ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
					doCloseConnection(TSBCloseReason.crError);
				}
			}
		}
	}

	protected final void ssl2ParseServerVerify(byte[] Buffer)
	{
		if ((Buffer != null ? Buffer.length : 0) == (FSSL2Challenge != null ? FSSL2Challenge.length : 0) + 1)
		{
			//test if challenge matches
			if (!SBUtils.compareMem(Buffer, 1, FSSL2Challenge, 0))
				ssl2Error(TSBAlertDescription.adHandshakeFailure, false);
			else
			{
				if (!FRenegotiating)
					ssl2SendClientFinish();
			}
		}
		else
			ssl2Error(TSBAlertDescription.adHandshakeFailure, false);
	}

	protected final void ssl2ParseRequestCertificate(byte[] Buffer)
	{
		byte[] CertBuf = new byte[0];
		byte[] PrivKeyBuf = new byte[0];
		int CertSize = 0;
		int PrivKeySize = 0;
		TElX509Certificate NewCert = null;
		int Size = 0;
		try
		{
			Size = Buffer != null ? Buffer.length : 0;
			if ((Buffer[1] & 0xFF) != 1)
				ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
			byte[][] challengeRef = new byte[][] { FSSL2CertificateChallengeData };
			SBUtils.setLength(challengeRef, Size - 2);
			FSSL2CertificateChallengeData = challengeRef[0];
			SBUtils.sbMove(Buffer, 2, FSSL2CertificateChallengeData, 0, Size - 2);
			FCertificateRequestReceived = true;
			if (FClientCertStorage == null || FClientCertStorage.getCount() <= 0)
			{
				if (FOnCertificateNeededEx.method.code == null)
				{
					CertSize = 4096;
					PrivKeySize = 4096;
					byte[][] certBufRef = new byte[][] { CertBuf };
					SBUtils.setLength(certBufRef, CertSize);
					CertBuf = certBufRef[0];
					byte[][] keyBufRef = new byte[][] { PrivKeyBuf };
					SBUtils.setLength(keyBufRef, PrivKeySize);
					PrivKeyBuf = keyBufRef[0];
					certBufRef = new byte[][] { CertBuf };
					int[] certSizeRef = new int[] { CertSize };
					keyBufRef = new byte[][] { PrivKeyBuf };
					int[] keySizeRef = new int[] { PrivKeySize };
					doCertificateNeeded(certBufRef, certSizeRef, keyBufRef, keySizeRef, TClientCertificateType.ccRSA);
					CertBuf = certBufRef[0];
					CertSize = certSizeRef[0];
					PrivKeyBuf = keyBufRef[0];
					PrivKeySize = keySizeRef[0];
					if (CertSize > 0 && PrivKeySize > 0)
					{
						NewCert = SBX509.certificateFromBuffer(CertBuf);
						NewCert.loadKeyFromBuffer(PrivKeyBuf);
						FClientCertificates.add(NewCert, true);
						ssl2SendClientCertificate();
					}
					else
					{
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
						doCloseConnection(TSBCloseReason.crError);
					}
				}
				else
				{
					requestCertificateChain();
					if (FClientCertificates.getCount() <= 0)
					{
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adNoCertificate), true, false);
						doCloseConnection(TSBCloseReason.crError);
					}
					else
						ssl2SendClientCertificate();
				}
			}
			else
				copyClientCertificates();
		}
		finally
		{
			byte[][] certBufRef = new byte[][] { CertBuf };
			SBUtils.releaseArray(certBufRef);
			CertBuf = certBufRef[0];
			byte[][] keyBufRef = new byte[][] { PrivKeyBuf };
			SBUtils.releaseArray(keyBufRef);
			PrivKeyBuf = keyBufRef[0];
		}
	}

	protected final void ssl2SendEncrypted(byte[] Buffer)
	{
		byte[] Buf = new byte[0];
		byte[] Mac = new byte[0];
		byte[] TmpBuf = new byte[0];
		int MacSize = 0;
		int AddedSize = 0;
		int Size = 0;
		try
		{
			Size = Buffer != null ? Buffer.length : 0;
			if (!FOutputCrypto.getIsStreamCipher())
			{
				AddedSize = Size % FOutputCrypto.getBlockSize();
				AddedSize = FOutputCrypto.getBlockSize() - AddedSize;
			}
			else
			{
				AddedSize = 0;
			}
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.setLength(bufRef, Size + AddedSize);
			Buf = bufRef[0];
			SBUtils.sbMove(Buffer, 0, Buf, 0, Size);
			//add padding bytes
			SBRandom.sbRndGenerate(Buf, Size, AddedSize);
			Size += AddedSize;
			//get mac
			byte[][] macRef = new byte[][] { Mac };
			SBUtils.setLength(macRef, 16);
			Mac = macRef[0];
			MacSize = 16;
			TSSL2SequenceNumberOwner sequenceOwner = TSSL2SequenceNumberOwner.snClient;
			macRef = new byte[][] { Mac };
			ssl2CalcMACData(Buf, 0, Size, sequenceOwner, macRef);
			Mac = macRef[0];
			MacSize = Mac != null ? Mac.length : 0;
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.setLength(tmpRef, MacSize + Size);
			TmpBuf = tmpRef[0];
			tmpRef = new byte[][] { TmpBuf };
			MacSize = FOutputCrypto.encryptUpdate(Mac, 0, MacSize, tmpRef, 0, MacSize);
			TmpBuf = tmpRef[0];
			tmpRef = new byte[][] { TmpBuf };
			Size = FOutputCrypto.encryptUpdate(Buf, 0, Size, tmpRef, MacSize, Size);
			TmpBuf = tmpRef[0];
			//now send
			if (AddedSize == 0)
				ssl2SendOnRecordLayer(SBUtils.cloneArray(TmpBuf, 0, MacSize), SBUtils.cloneArray(TmpBuf, MacSize, Size));
			else
				ssl2SendOnRecordLayer(SBUtils.cloneArray(TmpBuf, 0, MacSize), SBUtils.cloneArray(TmpBuf, MacSize, Size), SBUtils.emptyArray(), (byte)(AddedSize & 0xFF));
		}
		finally
		{
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
			byte[][] macRef = new byte[][] { Mac };
			SBUtils.releaseArray(macRef);
			Mac = macRef[0];
			byte[][] tmpRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpRef);
			TmpBuf = tmpRef[0];
		}
	}
}
