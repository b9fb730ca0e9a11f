package ObnoRix.SSLClient;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateValidityInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SSLCommon.EElSSLError;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
	/**
	 * Resets all per-connection state, then starts the handshake, or marks the connection open at
	 * once when FEnabled is false. Runs under the critical section, and the scratch arrays are
	 * released even if a step throws.
	 */
	public final void open()
	{
		byte[] SuitesHashSizes;
		byte[] SuitesKeySizes;
		int I;
		SuitesHashSizes = new byte[0];
		SuitesKeySizes = new byte[0];
		I = 0;
		SBUtils.checkLicenseKey();
		if ((!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC)) && (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLS)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
		{
			if (FEnabled)
			{
				SBSSLClient.tickCounter();
			}
		}
		enterCS();
		try
		{
			try
			{
				FConnectionInfo.reset();
				FTotalBytesSent = 0L;
				FTotalBytesReceived = 0L;
				FSecureHandshake = false;
				FConnectionOpened = false;
				FRenegotiating = false;
				FCertificateRequestReceived = false;
				FCompressionAlgorithm = 0;
				FCertHashAlgorithm = 32767;
				FClientCertHashAlgorithm = 32767;
				FLastClientVerify = SBUtils.emptyArray();
				FLastServerVerify = SBUtils.emptyArray();
				// The one-element array is an out-parameter, so freeAndNil can replace the
				// reference. Copying it back leaves FChain null, and a new connection never sees
				// the previous peer chain.
				Object[] ChainRef = new Object[] { FChain };
				SBUtils.freeAndNil(ChainRef);
				FChain = (TElX509CertificateChain) ChainRef[0];
				FClientCertificates.clear();
				FClientRawKeys.clear();
				FPeerExtensions.clear();
				FPeerExtensions.disableAll();
				FExtensions.clearAcceptableCAs();
				// Clears the PSK hint, handshake spool and session ticket so nothing from the
				// previous session reaches the next handshake.
				byte[][] HintRef = new byte[][] { FPSKIdentityHint };
				SBUtils.setLength(HintRef, 0);
				FPSKIdentityHint = HintRef[0];
				byte[][] SpoolRef = new byte[][] { FHandshakeSpool };
				SBUtils.setLength(SpoolRef, 0);
				FHandshakeSpool = SpoolRef[0];
				resetCryptos();
				finalizeZlib();
				byte[][] TicketRef = new byte[][] { FSessionTicket };
				SBUtils.setLength(TicketRef, 0);
				FSessionTicket = TicketRef[0];
				if (FEnabled)
				{
					if ((!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC)) && (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLS)))
					{
						throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
					}
					// The loops below read fixed counts: 25 entries from getC4 and 37 from getC3.
					// Shorter arrays would throw ArrayIndexOutOfBoundsException. The tables
					// written are static, so every client instance shares them.
					SuitesKeySizes = SBUtils.getC3();
					SuitesHashSizes = SBUtils.getC4();
					for (I = 0; I <= 24; I++)
					{
						// The mask stores each byte as 0..255 rather than a negative int.
						SBSSLClient.SSL3SuitesHashSizes[I] = SuitesHashSizes[I] & 0xFF;
					}
					for (I = 0; I <= 36; I++)
					{
						SBSSLClient.TLS1SuitesKeySizes[I] = SuitesKeySizes[I] & 0xFF;
					}
					FNegotiationFailed = false;
					FMaxFragmentLength = 2048;
					// Initializing DTLS.
					if (FUseDTLS)
					{
						FVersions &= ~0x10;

						if (FDTLSRetransmissionTimer != null)
						{
							FDTLSRetransmissionTimer.setInterval(getTimerValue());
						}
						// Both DTLS packet windows start empty, so the new connection's first
						// records are checked against fresh state.
						dtlsResetPacketWindow();
						dtlsResetPrevPacketWindow();
					}
					sslNegotiate(true);
				}
				else
				{
					// Plain mode has no handshake, so the connection is active as soon as
					// doOpenConnection runs.
					FActive = true;
					FConnectionOpened = true;
					FConnectionInfo.initializeNonSecure();
					doOpenConnection();
				}
			}
			finally
			{
				leaveCS();
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { SuitesKeySizes });
			SBUtils.releaseArray(new byte[][] { SuitesHashSizes });
		}
	}

	/**
	 * When Silent is true, no closing exchange is sent through sslNegotiate and the session is
	 * only marked closed. Either way the peer chain is freed.
	 */
	public final void close(boolean Silent)
	{
		enterCS();
		try
		{
			if (Silent == false)
			{
				if (FEnabled == false)
				{
					doCloseConnection(TSBCloseReason.crClose);
				}
				else
				{
					sslNegotiate(false);
				}
			}
			else
			{
				FSessionClosed = true;
				doCloseConnection(TSBCloseReason.crClose);
			}
			if (FChain != null)
			{
				Object[] ChainRef = new Object[] { FChain };
				SBUtils.freeAndNil(ChainRef);
				FChain = (TElX509CertificateChain) ChainRef[0];
			}
		}
		finally{
			leaveCS();}
	}

	/**
	 * Plain mode passes up to 8192 received bytes straight to doData. TLS mode reads only the
	 * bytes still missing from the current piece. DTLS reads one datagram at a time.
	 */
	public final void dataAvailable()
	{
		TSBInteger Count;
		int ReqSize ;
		Count = new TSBInteger();

		ReqSize = 0;
		if (FEnabled == false)
		{
			adjustTemporaryBuffer(8192);
			byte[][] TmpBufferRef = new byte[][] { FTmpBuffer };
			doReceive(TmpBufferRef, 8192, Count);
			FTmpBuffer = TmpBufferRef[0];
			if (TSBInteger.greater(Count, 0))
			{
				doData(SBUtils.cloneArray(FTmpBuffer, 0, TSBInteger.assign(Count)));
			}
		}
		else
		{
			TSBInteger.assign(0).fpcDeepCopy(Count);
			// Receiving data as usual for TLS.
			if (!(FUseDTLS))
			{
				if (FByteBufferNeeded > 0)
				{
					// Example: 5 bytes already held and 16384 still needed gives ReqSize 16389.
					// Anything over 32768 is answered with a fatal record_overflow alert and the
					// connection is closed.
					ReqSize = FByteBufferIndex + FByteBufferNeeded;
					if (ReqSize <= 32768)
					{
						// adjust buffer first.
						if ((FByteBuffer != null ? FByteBuffer.length : 0) < ReqSize)
						{
							byte[][] ByteBufferRef = new byte[][] { FByteBuffer };
							SBSSLCommon.sslMemoryManager().resizeArray(ByteBufferRef, ReqSize);
							FByteBuffer = ByteBufferRef[0];
						}
						adjustTemporaryBuffer(FByteBufferNeeded);
						byte[][] TmpBufferRef = new byte[][] { FTmpBuffer };
						doReceive(TmpBufferRef, FByteBufferNeeded, Count);
						FTmpBuffer = TmpBufferRef[0];
						if (TSBInteger.greater(Count, 0))
						{
							SBUtils.sbMove(FTmpBuffer, 0, FByteBuffer, FByteBufferIndex, TSBInteger.assign(Count));
						}
						// A negative Count leaves the buffer state unchanged. analyzeBuffer runs
						// only once the whole requested piece has arrived.
						if (TSBInteger.lower(Count, 0) == false)
						{
							FByteBufferIndex = TSBInteger.assign(TSBInteger.plus(FByteBufferIndex, Count));
							FByteBufferNeeded = TSBInteger.assign(TSBInteger.minus(FByteBufferNeeded, Count));
							if (FByteBufferNeeded == 0)
							{
								analyzeBuffer();
							}
						}
					}
					else
					{
						sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adRecordOverflow);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adRecordOverflow), true, false);
						doCloseConnection(TSBCloseReason.crError);
					}
				}
			}
			else
			{
				// Receiving data via DTLS.
				enterCS();
				try
				{
					// Each datagram is written from offset 0, replacing the previous buffer
					// contents, and is analysed on its own.
					FByteBufferNeeded = 16384;

					adjustTemporaryBuffer(FByteBufferNeeded);
					byte[][] TmpBufferRef = new byte[][] { FTmpBuffer };
					doReceive(TmpBufferRef, FByteBufferNeeded, Count);
					FTmpBuffer = TmpBufferRef[0];
					if (TSBInteger.greater(Count, 0))
					{
						SBUtils.sbMove(FTmpBuffer, 0, FByteBuffer, 0, TSBInteger.assign(Count));
					}
					if (TSBInteger.greater(Count,0))
					{
						FByteBufferIndex = TSBInteger.assign(Count);
						analyzeBuffer();
					}
				}
				finally{
					leaveCS();}
			}
		}
	}

	/**
	 * Sends Buffer in chunks of PacketSize: 2048 for TLS, or getMaxDataSize for DTLS. For example,
	 * 5000 bytes over TLS go out as 2048, 2048 and 904. An empty buffer sends nothing when
	 * FEnabled is true. In plain mode the whole buffer goes to doSend unsplit.
	 */
	public final void sendData(byte[] Buffer)
	{
		byte[] TmpBuf;
		int Size ;
		int PacketSize ;
		int ChunkSize ;
		int Ptr ;
		TmpBuf = new byte[0];
		Size = 0;
		PacketSize = 0;
		ChunkSize = 0;
		Ptr = 0;
		try
		{
			Size = 0;
			enterCS();
			try
			{
				if (!(FUseDTLS))
				{
					PacketSize = 2048;
				}
				else
				{
					// Without SplitLongData, DTLS refuses data that would need more than one
					// record.
					if ((getSplitLongData() == false) && (getMaxDataSize() < (Buffer != null ? Buffer.length : 0)))
					{
						throw new EElSSLError("Data too long");
					}
					PacketSize = getMaxDataSize();
				}
				if (FEnabled)
				{
					Size = (Buffer != null ? Buffer.length : 0);
					Ptr = 0;
					while (Size > 0)
					{
						ChunkSize = (int)SBUtils.min(PacketSize, Size);
						TmpBuf = SBUtils.cloneArray(Buffer, Ptr, ChunkSize);
						// 3.1 to 3.3 are TLS 1.0 to 1.2, and 0xFE 0xFF is DTLS 1.0. A version that
						// matches no branch sends nothing for that chunk.
						if (((FSSLVersion.Major & 0xFF) == 3) && ((FSSLVersion.Minor & 0xFF) >= 1) && ((FSSLVersion.Minor & 0xFF) <= 3))
						{
							tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
						}
						else
						{
							if (((FUseDTLS) && ((getOptions() & 2) == 2)) && ((FSSLVersion.Major & 0xFF) == 0x01) && ((FSSLVersion.Minor & 0xFF) == 0x00))
							{
								tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
							}
							else
							{
								if (FUseDTLS && (((FSSLVersion.Major & 0xFF) == 0xFE) && ((FSSLVersion.Minor & 0xFF) == 0xFF)))
								{
									tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
								}
								else
								{
									if (((FSSLVersion.Major & 0xFF) == 0x03) && ((FSSLVersion.Minor & 0xFF) == 0x00))
									{
										ssl3SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf);
									}
									else
									{
										if (((FSSLVersion.Major & 0xFF) == 0x02) && ((FSSLVersion.Minor & 0xFF) == 0x00))
										{
											ssl2SendEncrypted(TmpBuf);
										}
									}
								}
							}
						}
						Ptr = Ptr + ChunkSize;
						Size = Size - ChunkSize;
					}
				}
				else
				{
					doSend(Buffer);
				}
			}
			finally{
				leaveCS();}
		}
		finally{
			SBUtils.releaseArray(new byte[][] { TmpBuf });}
	}

	/**
	 * Copies Count bytes starting at StartIndex into a new array and sends that array.
	 */
	public final void sendData(byte[] Buffer, int StartIndex, int Count)
	{
		byte[] TmpBuf;
		TmpBuf = new byte[0];
		try
		{
			byte[][] TmpBufRef = new byte[][] { TmpBuf };
			SBUtils.setLength(TmpBufRef, Count);
			TmpBuf = TmpBufRef[0];
			SBUtils.sbMove(Buffer, StartIndex, TmpBuf, 0, Count);
			sendData(TmpBuf);
		}
		finally{
			SBUtils.releaseArray(new byte[][] { TmpBuf });}
	}

	/**
	 * Sends a zero-length application-data record, using the same version dispatch as sendData.
	 */
	public final void sendEmptyDataPacket()
	{
		byte[] TmpBuf;
		TmpBuf = new byte[0];
		enterCS();
		try
		{
			byte[][] TmpBufRef = new byte[][] { TmpBuf };
			SBUtils.setLength(TmpBufRef, 0);
			TmpBuf = TmpBufRef[0];
			if (FEnabled == false)
			{
				doSend(TmpBuf);
			}
			else if (((FSSLVersion.Major & 0xFF) != 3) || ((FSSLVersion.Minor & 0xFF) < 1) || ((FSSLVersion.Minor & 0xFF) > 3))
			{
				if ((FUseDTLS && ((getOptions() & 2) == 2)) && ((FSSLVersion.Major & 0xFF) == 0x01) && ((FSSLVersion.Minor & 0xFF) == 0x00))
				{
					tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
				}
				else
				{
					if (FUseDTLS && (((FSSLVersion.Major & 0xFF) == 0xFE) && ((FSSLVersion.Minor & 0xFF) == 0xFF)))
					{
						tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
					}
					else
					{
						if (((FSSLVersion.Major & 0xFF) == 0x03) && ((FSSLVersion.Minor & 0xFF) == 0x00))
						{
							ssl3SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf);
						}
						else
						{
							if (((FSSLVersion.Major & 0xFF) == 0x02) && ((FSSLVersion.Minor & 0xFF) == 0x00))
							{
								ssl2SendEncrypted(TmpBuf);
							}
						}
					}
				}
			}
			else
			{
				tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { TmpBuf });
			leaveCS();
		}
	}

	/**
	 * Returns false and sends nothing unless heartbeat requests are allowed. The heartbeat always
	 * goes through the TLS record path.
	 */
	public final boolean sendKeepAlive()
	{
		byte[] Req;

		Req = new byte[0];
		boolean result = false;
		result = FHeartbeatAllowRequest;
		if (FHeartbeatAllowRequest)
		{
			enterCS();
			try
			{
				Req = createHeartbeatRequest();
				tls1SendEncrypted(TSSL3ContentType.ctHeartbeat, Req, FTLS1ClientEpoch);
			}
			finally{
				leaveCS();
				SBUtils.releaseArray(new byte[][] { Req });}
		}
		return result;
	}

	public final void internalValidate(TSBCertificateValidity[] Validity, int[] Reason)
	{
		TElCertificateValidityInfo Res;
		Res = new TElCertificateValidityInfo();
		enterCS();
		try
		{
			// Without a storage or a non-empty chain, the result is cvStorageError and Reason is
			// left unchanged.
			if ((FCertStorage == null) || (FChain == null) || (FChain.getCount() <= 0))
			{
				Validity[0] = TSBCertificateValidity.cvStorageError;
				return;
			}
			Validity[0] = FChain.validate(Reason, SBUtils.dateTimeFromOADate(0.0));
			if (Validity[0].fpcOrdinal() == 0)
			{
				// The chain itself is fine; check its last certificate against the trusted storage.
				FCertStorage.validate(FChain.getCertificate(FChain.getCount() - 1), SBUtils.dateTimeFromOADate(0.0)).fpcDeepCopy(Res);
				// The storage result replaces both the validity and the reason from the chain
				// check.
				Validity[0] = Res.Validity;
				Reason[0] = Res.Reason;
			}
		}
		finally
		{
			leaveCS();
		}
	}

	protected boolean FConnectionOpened;
	protected boolean FCertificateRequestReceived;
	protected byte[] FByteBuffer;
	/**
	 * Number of bytes of the current piece already in FByteBuffer.
	 */
	protected int FByteBufferIndex;
	/**
	 * Bytes still required before analyzeBuffer can run. Zero means dataAvailable reads nothing in
	 * TLS mode.
	 */
	protected int FByteBufferNeeded;
	protected byte[] FTmpBuffer;
	protected int FTLS1ClientEpoch;
	protected boolean FNegotiationFailed;
	protected boolean FSecureHandshake;
	protected TElCustomCertStorage FCertStorage;
	protected boolean FSessionClosed;
	protected boolean FRenegotiating;
	protected TElMemoryCertStorage FClientCertificates;
	protected TElKeyMaterialStorage FClientRawKeys;
	protected TElClientSSLExtensions FExtensions;
	protected TElServerSSLExtensions FPeerExtensions;
	protected byte[] FPSKIdentityHint;
	protected int FMaxFragmentLength;
	protected byte[] FHandshakeSpool;
	protected int FCertHashAlgorithm;
	protected int FClientCertHashAlgorithm;
	protected byte[] FSessionTicket;
	protected byte[] FLastClientVerify;
	protected byte[] FLastServerVerify;
	protected TElX509CertificateChain FChain;
}
