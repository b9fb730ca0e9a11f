package ObnoRix.SSLCommon;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElTimer;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import org.freepascal.rtl.TObject;

/**
 * The base of the TLS client and server: the settings both have (versions, cipher suites and their
 * priorities, compression, options), the connection state both keep, the transport and data events,
 * the heartbeat messages (RFC 6520), the certificate type handlers, and the DTLS machinery (RFC
 * 6347): flights kept for retransmission, the incoming flight put together from its fragments, the
 * replay windows and the retransmission timer.
 *
 * Versions are bits: 1 SSL 2, 2 SSL 3, 4 TLS 1.0, 8 TLS 1.1, 16 TLS 1.2 (DTLS 1.0 and 1.2 use the TLS
 * 1.1 and 1.2 bits); FVersion holds the bit of the version in use. Cipher suites are numbered by
 * their suite index (SBSSLCommon.CIPHER_SUITE_COUNT of them); compression algorithms are 0 (null)
 * and 1 (deflate, RFC 3749).
 */
public class TElSSLClass extends TSBBaseObject implements IElSSLCertificateHandlerContainer
{
	protected boolean FActive;
	protected boolean FEnabled;
	protected short FVersion;
	protected short FVersions = 28;
	protected short FOptions;
	/** The version as it is sent (public: the client reads another client's in join). */
	public TSSLVersion FSSLVersion = new TSSLVersion();
	protected TSSLVersion FClientMaxVersion = new TSSLVersion();
	protected boolean[] FCipherSuites = new boolean[SBSSLCommon.CIPHER_SUITE_COUNT];
	protected int[] FCipherSuitePriorities = new int[SBSSLCommon.CIPHER_SUITE_COUNT];
	protected boolean[] FCompressionAlgorithms = { true, false };
	protected short FCompressionAlgorithm;
	protected byte[] FCompressionResult = new byte[0];
	protected byte[] FDecompressionResult = new byte[0];
	protected TElSSLConnectionInfo FConnectionInfo;
	protected long FTotalBytesSent;
	protected long FTotalBytesReceived;
	protected TSBRenegotiationAttackPreventionMode FRenegotiationAttackPreventionMode = TSBRenegotiationAttackPreventionMode.rapmAuto;
	protected boolean FHeartbeatAllowRequest;
	protected boolean FHeartbeatAllowResponse;
	/** The payload of the last heartbeat request sent, which the response must echo. */
	protected byte[] FHeartbeatPayload = new byte[0];
	protected ArrayList<TElSSLCertificateTypeHandler> FCertTypeHandlers = new ArrayList<TElSSLCertificateTypeHandler>();
	protected final ReentrantLock FCS = new ReentrantLock();

	protected TSBSendEvent FOnSend = new TSBSendEvent();
	protected TSBReceiveEvent FOnReceive = new TSBReceiveEvent();
	protected TSBDataEvent FOnData = new TSBDataEvent();
	protected TSBOpenConnectionEvent FOnOpenConnection = new TSBOpenConnectionEvent();
	protected TSBErrorEvent FOnError = new TSBErrorEvent();
	protected TSBCertificateValidateEvent FOnCertificateValidate = new TSBCertificateValidateEvent();
	protected TSBRawPublicKeyValidateEvent FOnRawPublicKeyValidate = new TSBRawPublicKeyValidateEvent();
	protected TNotifyEvent FOnCiphersNegotiated = new TNotifyEvent();
	protected TSBExtensionsReceivedEvent FOnExtensionsReceived = new TSBExtensionsReceivedEvent();
	protected TSBExtensionsPreparedEvent FOnExtensionsPrepared = new TSBExtensionsPreparedEvent();
	protected TNotifyEvent FOnKeepAliveResponse = new TNotifyEvent();

	// ---- DTLS
	protected boolean FUseDTLS;
	protected int FDatagramSize = 1400;
	protected boolean FSplitLongData;
	protected boolean FUseRetransmissionTimer = true;
	/** The retransmission timeout in milliseconds (RFC 6347 section 4.2.4.1 starts at 1 second). */
	protected int FTimerValue = 1000;
	/** Doubles the timeout on each retransmission, up to 60 seconds (RFC 6347 section 4.2.4.1). */
	protected boolean FAutoAdjustTimerValue = true;
	protected TElTimer FDTLSRetransmissionTimer;
	/** The wait before the next retransmission. */
	protected int FDTLSRetransmissionTimeout;
	/** The last flight sent, kept to be sent again. */
	protected ArrayList<TElDTLSFlightItem> FDTLSFlight = new ArrayList<TElDTLSFlightItem>();
	/** The fragments and ChangeCipherSpecs of the peer's flight received so far. */
	protected ArrayList<TElDTLSFlightItem> FDTLSIncomingFlight = new ArrayList<TElDTLSFlightItem>();
	/** The message_seq of the next handshake message sent (public: the DTLS server factory counts the HelloVerifyRequest it answered for the server). */
	public int FDTLSHandshakeMessageSeq;
	/** The message_seq of the last peer message handled (-1 for none). */
	protected int FDTLSIncomingHandshakeMessageSeq = -1;
	/** The replay windows (RFC 6347 section 4.1.2.6) of the current and the previous epoch: the highest sequence number received (-1 for none) and a bit a number below it. */
	protected long FDTLSWindowTop = -1;
	protected long FDTLSWindowBits;
	protected long FDTLSPrevWindowTop = -1;
	protected long FDTLSPrevWindowBits;

	public TElSSLClass()
	{
		super();
		for (int i = 1; i < SBSSLCommon.CIPHER_SUITE_COUNT; i++)
			FCipherSuites[i] = true;
		for (short i : SBSSLCommon.NULL_CIPHER_SUITES)
			FCipherSuites[i] = false;
		FConnectionInfo = createConnectionInfo();
	}

	protected TElSSLConnectionInfo createConnectionInfo()
	{
		return new TElSSLConnectionInfo(this);
	}

	@Override
	public void Destroy()
	{
		if (FDTLSRetransmissionTimer != null)
		{
			FDTLSRetransmissionTimer.Free();
			FDTLSRetransmissionTimer = null;
		}
		clearFlight(FDTLSFlight);
		clearFlight(FDTLSIncomingFlight);
		if (FConnectionInfo != null)
		{
			FConnectionInfo.Free();
			FConnectionInfo = null;
		}
		super.Destroy();
	}

	protected final void enterCS()
	{
		FCS.lock();
	}

	protected final void leaveCS()
	{
		FCS.unlock();
	}

	// ---- settings

	public boolean getActive()
	{
		return FActive;
	}

	public boolean getEnabled()
	{
		return FEnabled;
	}

	public void setEnabled(boolean Value)
	{
		FEnabled = Value;
	}

	/** The version in use (its bit; 0 when none is). */
	public short getCurrentVersion()
	{
		return FVersion;
	}

	public short getVersions()
	{
		return FVersions;
	}

	public void setVersions(short Value)
	{
		FVersions = Value;
	}

	public short getOptions()
	{
		return FOptions;
	}

	public void setOptions(short Value)
	{
		FOptions = Value;
	}

	/** Whether the suite with that index may be used. */
	public boolean getCipherSuite(short Index)
	{
		return Index >= 0 && Index < FCipherSuites.length && FCipherSuites[Index];
	}

	public void setCipherSuite(short Index, boolean Value)
	{
		if (Index >= 0 && Index < FCipherSuites.length)
			FCipherSuites[Index] = Value;
	}

	/** The priority of a suite: suites of higher priority are offered (and chosen) first. */
	public int getCipherSuitePriority(short Index)
	{
		return Index >= 0 && Index < FCipherSuitePriorities.length ? FCipherSuitePriorities[Index] : 0;
	}

	public void setCipherSuitePriority(short Index, int Value)
	{
		if (Index >= 0 && Index < FCipherSuitePriorities.length)
			FCipherSuitePriorities[Index] = Value;
	}

	/** Whether compression algorithm Index (0 null, 1 deflate) may be used. */
	public boolean getCompressionAlgorithm(short Index)
	{
		return Index >= 0 && Index < FCompressionAlgorithms.length && FCompressionAlgorithms[Index];
	}

	public void setCompressionAlgorithm(short Index, boolean Value)
	{
		if (Index >= 0 && Index < FCompressionAlgorithms.length)
			FCompressionAlgorithms[Index] = Value;
	}

	/** The compression algorithm in use. */
	public short getCompressionAlgorithm()
	{
		return FCompressionAlgorithm;
	}

	public TSBRenegotiationAttackPreventionMode getRenegotiationAttackPreventionMode()
	{
		return FRenegotiationAttackPreventionMode;
	}

	public void setRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode Value)
	{
		FRenegotiationAttackPreventionMode = Value;
	}

	public TElSSLConnectionInfo getConnectionInfo()
	{
		return FConnectionInfo;
	}

	// ---- events

	public TSBReceiveEvent getOnReceive()
	{
		TSBReceiveEvent result = new TSBReceiveEvent();
		FOnReceive.fpcDeepCopy(result);
		return result;
	}

	public void setOnReceive(TSBReceiveEvent Value)
	{
		Value.fpcDeepCopy(FOnReceive);
	}

	public void setOnSend(TSBSendEvent Value)
	{
		Value.fpcDeepCopy(FOnSend);
	}

	public void setOnData(TSBDataEvent Value)
	{
		Value.fpcDeepCopy(FOnData);
	}

	public void setOnOpenConnection(TSBOpenConnectionEvent Value)
	{
		Value.fpcDeepCopy(FOnOpenConnection);
	}

	public void setOnError(TSBErrorEvent Value)
	{
		Value.fpcDeepCopy(FOnError);
	}

	public void setOnCertificateValidate(TSBCertificateValidateEvent Value)
	{
		Value.fpcDeepCopy(FOnCertificateValidate);
	}

	public TNotifyEvent getOnCiphersNegotiated()
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnCiphersNegotiated.fpcDeepCopy(result);
		return result;
	}

	public void setOnCiphersNegotiated(TNotifyEvent Value)
	{
		Value.fpcDeepCopy(FOnCiphersNegotiated);
	}

	public void setOnExtensionsReceived(TSBExtensionsReceivedEvent Value)
	{
		Value.fpcDeepCopy(FOnExtensionsReceived);
	}

	public void setOnExtensionsPrepared(TSBExtensionsPreparedEvent Value)
	{
		Value.fpcDeepCopy(FOnExtensionsPrepared);
	}

	/** Fired when the extensions to send are set up, so that the owner can change them. */
	protected void doExtensionsPrepared()
	{
		if (FOnExtensionsPrepared.method.code != null)
			FOnExtensionsPrepared.invoke(this);
	}

	// ---- certificate type handlers

	public void addCertTypeHandler(TElSSLCertificateTypeHandler Handler)
	{
		TElSSLCertificateTypeHandler old = getCertTypeHandler(Handler.getCertificateType());
		if (old != null)
			FCertTypeHandlers.remove(old);
		FCertTypeHandlers.add(Handler);
	}

	public void removeCertTypeHandler(TElSSLCertificateTypeHandler Handler)
	{
		FCertTypeHandlers.remove(Handler);
	}

	public TElSSLCertificateTypeHandler getCertTypeHandler(TElSSLCertificateType CertType)
	{
		for (TElSSLCertificateTypeHandler h : FCertTypeHandlers)
			if (h.getCertificateType() == CertType)
				return h;
		return null;
	}

	/**
	 * The DER SubjectPublicKeyInfo of an RSA, DSA or EC public key (the certificate of a raw public key,
	 * RFC 7250 section 3).
	 */
	protected final byte[] writeSubjectPublicKeyInfo(TElPublicKeyMaterial Key)
	{
		TSBInteger size = TSBInteger.assign(0);
		Key.savePublic(null, 0, size);
		byte[] pub = new byte[TSBInteger.assign(size)];
		Key.savePublic(pub, 0, size);
		pub = SBUtils.cloneArray(pub, 0, TSBInteger.assign(size));
		int alg = Key.getAlgorithm() == 29697 ? 0 : Key.getAlgorithm() == 29698 ? 4 : 21;
		TElASN1ConstrainedTag spki = TElASN1ConstrainedTag.createInstance();
		try
		{
			// an RSA key that saves itself as a SubjectPublicKeyInfo already
			if (alg == 0 && spki.loadFromBuffer(pub) && spki.getCount() == 1 && spki.getField(0).getIsConstrained()
				&& ((TElASN1ConstrainedTag) spki.getField(0)).getCount() == 2
				&& ((TElASN1ConstrainedTag) spki.getField(0)).getField(0).checkType((byte) 0x30, true))
				return pub;
			spki.clear();
			spki.setTagId((byte) 0x30);
			TElAlgorithmIdentifier id = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, alg);
			try
			{
				Key.saveParameters(id);
				id.saveToTag((TElASN1ConstrainedTag) spki.getField(spki.addField(true)));
			}
			finally
			{
				id.Free();
			}
			TElASN1SimpleTag bits = (TElASN1SimpleTag) spki.getField(spki.addField(false));
			bits.setTagId((byte) 3);
			bits.setContent(SBUtils.sbConcatArrays(new byte[1], pub));
			return spki.encode();
		}
		finally
		{
			spki.Free();
		}
	}

	// ---- heartbeat (RFC 6520)

	/** A heartbeat_request with 16 random payload bytes (kept to check the response) and 16 of padding. */
	protected byte[] createHeartbeatRequest()
	{
		FHeartbeatPayload = new byte[16];
		SBRandom.sbRndGenerate(FHeartbeatPayload, 0, 16);
		return heartbeatMessage(1, FHeartbeatPayload);
	}

	/** The heartbeat_response to a request with that payload. */
	public byte[] createHeartbeatResponse(byte[] Payload)
	{
		return heartbeatMessage(2, Payload);
	}

	static byte[] heartbeatMessage(int Type, byte[] Payload)
	{
		int n = Payload == null ? 0 : Payload.length;
		byte[] res = new byte[3 + n + 16];
		res[0] = (byte) Type;
		res[1] = (byte) (n >>> 8);
		res[2] = (byte) n;
		if (n > 0)
			System.arraycopy(Payload, 0, res, 3, n);
		SBRandom.sbRndGenerate(res, 3 + n, 16);
		return res;
	}

	// ---- DTLS settings

	public int getDatagramSize()
	{
		return FDatagramSize;
	}

	public void setDatagramSize(int Value)
	{
		FDatagramSize = Value;
	}

	/** The most application data one record takes (0 for no limit, as in TLS). */
	protected int getMaxDataSize()
	{
		return FUseDTLS ? FDatagramSize - 13 : 0;
	}

	/** Whether data too long for one datagram is sent in several records (otherwise it is refused). */
	public boolean getSplitLongData()
	{
		return FSplitLongData;
	}

	public void setSplitLongData(boolean Value)
	{
		FSplitLongData = Value;
	}

	public boolean getUseRetransmissionTimer()
	{
		return FUseRetransmissionTimer;
	}

	public void setUseRetransmissionTimer(boolean Value)
	{
		FUseRetransmissionTimer = Value;
	}

	public int getTimerValue()
	{
		return FTimerValue;
	}

	public void setTimerValue(int Value)
	{
		FTimerValue = Value;
	}

	public boolean getAutoAdjustTimerValue()
	{
		return FAutoAdjustTimerValue;
	}

	public void setAutoAdjustTimerValue(boolean Value)
	{
		FAutoAdjustTimerValue = Value;
	}

	/** Whether this component sends its flights again when no answer comes (DTLS components do). */
	protected boolean retransmissionTimerNeeded()
	{
		return false;
	}

	/** Turns off the suites DTLS can't use: those with a stream cipher. */
	protected final void disableNonDTLSCipherSuites()
	{
		for (short i : SBSSLCommon.STREAM_CIPHER_SUITES)
			FCipherSuites[i] = false;
	}

	// ---- DTLS flights

	/**
	 * Sends a record of a flight: Len bytes of Buffer in a record of ContentType and Epoch, Encrypted
	 * with that epoch's keys. The client and the server send it through their record layers.
	 */
	protected void tls1SendDataOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer, int Len, int Epoch, boolean Encrypted)
	{
	}

	protected void dtlsIncHandshakeMessageSeq()
	{
		FDTLSHandshakeMessageSeq++;
	}

	protected static void clearFlight(ArrayList<TElDTLSFlightItem> Flight)
	{
		for (TElDTLSFlightItem i : Flight)
			i.Free();
		Flight.clear();
	}

	/** Starts a new flight: the peer answered the last one, which is no longer sent again. */
	protected final void dtlsInitFlight()
	{
		dtlsStopRetransmissionTimer();
		clearFlight(FDTLSFlight);
	}

	/** Sends the records of the flight, and (with the retransmission timer) sends them again until the peer answers. */
	protected final void dtlsFlushFlight()
	{
		if (FDTLSFlight.isEmpty())
			return;
		sendFlight();
		if (FUseRetransmissionTimer && retransmissionTimerNeeded())
		{
			if (FDTLSRetransmissionTimer == null)
			{
				FDTLSRetransmissionTimer = new TElTimer();
				FDTLSRetransmissionTimer.setOnTimer(new TNotifyEvent(this, "dtlsRetransmissionTimerHandler", new Class[] { TObject.class }));
			}
			FDTLSRetransmissionTimeout = getTimerValue();
			FDTLSRetransmissionTimer.setInterval(FDTLSRetransmissionTimeout);
			FDTLSRetransmissionTimer.setEnabled(true);
		}
	}

	protected final void sendFlight()
	{
		for (TElDTLSFlightItem i : FDTLSFlight)
			tls1SendDataOnRecordLayer(i.FContentType, i.FData, i.FData.length, i.FEpoch, i.FEpoch > 0);
	}

	/** Sends the last flight again (the timer ran out); with AutoAdjustTimerValue the next wait is twice as long. */
	protected void dtlsRetransmissionTimerHandler(TObject Sender)
	{
		enterCS();
		try
		{
			if (FDTLSRetransmissionTimer == null || !FDTLSRetransmissionTimer.getEnabled())
				return;
			sendFlight();
			if (FAutoAdjustTimerValue)
			{
				FDTLSRetransmissionTimeout = Math.min(60000, FDTLSRetransmissionTimeout * 2);
				FDTLSRetransmissionTimer.setInterval(FDTLSRetransmissionTimeout);
			}
		}
		finally
		{
			leaveCS();
		}
	}

	protected final void dtlsStopRetransmissionTimer()
	{
		if (FDTLSRetransmissionTimer != null)
			FDTLSRetransmissionTimer.setEnabled(false);
	}

	/** The peer's flight has been handled: its messages are not taken again. */
	protected final void dtlsCompleteFlight()
	{
		for (TElDTLSFlightItem i : FDTLSIncomingFlight)
			if (i.FMessageSeq > FDTLSIncomingHandshakeMessageSeq)
				FDTLSIncomingHandshakeMessageSeq = i.FMessageSeq;
		clearFlight(FDTLSIncomingFlight);
	}

	/** Whether a fragment of a handshake message of that type has come. */
	protected final boolean dtlsHandshakePacketPresent(int HandshakeType)
	{
		return dtlsGetHandshakePacketSeq(HandshakeType) >= 0;
	}

	/** The message_seq of the handshake message of that type, -1 if none has come. */
	protected final int dtlsGetHandshakePacketSeq(int HandshakeType)
	{
		for (TElDTLSFlightItem i : FDTLSIncomingFlight)
			if (i.FContentType == TSSL3ContentType.ctHandshake && i.FHandshakeType == HandshakeType)
				return i.FMessageSeq;
		return -1;
	}

	/** The type of the handshake message with that message_seq, -1 if none has come. */
	protected final int dtlsGetHandshakePacketBySeq(int Seq)
	{
		for (TElDTLSFlightItem i : FDTLSIncomingFlight)
			if (i.FContentType == TSSL3ContentType.ctHandshake && i.FMessageSeq == Seq)
				return i.FHandshakeType;
		return -1;
	}

	/** The body of message Seq put together from its fragments; null while bytes are missing. */
	protected final byte[] dtlsAssembleBody(int Seq)
	{
		byte[] body = null;
		boolean[] have = null;
		for (TElDTLSFlightItem i : FDTLSIncomingFlight)
		{
			if (i.FContentType != TSSL3ContentType.ctHandshake || i.FMessageSeq != Seq)
				continue;
			if (body == null)
			{
				body = new byte[i.FMessageLength];
				have = new boolean[i.FMessageLength];
			}
			int n = Math.min(i.FData.length, body.length - i.FFragmentOffset);
			for (int k = 0; k < n; k++)
			{
				body[i.FFragmentOffset + k] = i.FData[k];
				have[i.FFragmentOffset + k] = true;
			}
		}
		if (body == null)
			return null;
		for (boolean b : have)
			if (!b)
				return null;
		return body;
	}

	/** Whether all fragments of the handshake message of that type have come. */
	protected final boolean dtlsHandshakePacketCompleted(int HandshakeType)
	{
		int seq = dtlsGetHandshakePacketSeq(HandshakeType);
		return seq >= 0 && dtlsAssembleBody(seq) != null;
	}

	/**
	 * Whether the messages StartSeq to EndSeq have all come whole; with ChangeCipherSpec a
	 * ChangeCipherSpec must have come too.
	 */
	protected final boolean dtlsHandshakePacketRangeCompleted(int StartSeq, int EndSeq, boolean ChangeCipherSpec)
	{
		if (StartSeq < 0 || EndSeq < StartSeq)
			return false;
		for (int s = StartSeq; s <= EndSeq; s++)
			if (dtlsAssembleBody(s) == null)
				return false;
		if (ChangeCipherSpec)
		{
			for (TElDTLSFlightItem i : FDTLSIncomingFlight)
				if (i.FContentType == TSSL3ContentType.ctChangeCipherSpec)
					return true;
			return false;
		}
		return true;
	}

	/**
	 * The handshake message of that type as one unfragmented message: its 12-byte header (type,
	 * length, message_seq, fragment_offset 0, fragment_length = length), then its body.
	 */
	protected final byte[] dtlsAssembleCanonicalPacket(int HandshakeType)
	{
		int seq = dtlsGetHandshakePacketSeq(HandshakeType);
		byte[] body = seq < 0 ? null : dtlsAssembleBody(seq);
		if (body == null)
			return new byte[0];
		byte[] res = new byte[12 + body.length];
		res[0] = (byte) HandshakeType;
		res[1] = res[9] = (byte) (body.length >>> 16);
		res[2] = res[10] = (byte) (body.length >>> 8);
		res[3] = res[11] = (byte) body.length;
		res[4] = (byte) (seq >>> 8);
		res[5] = (byte) seq;
		System.arraycopy(body, 0, res, 12, body.length);
		return res;
	}

	// ---- DTLS replay windows (RFC 6347 section 4.1.2.6), 64 records wide

	protected final void dtlsResetPacketWindow()
	{
		FDTLSWindowTop = -1;
		FDTLSWindowBits = 0;
	}

	protected final void dtlsResetPrevPacketWindow()
	{
		FDTLSPrevWindowTop = -1;
		FDTLSPrevWindowBits = 0;
	}

	/** Keeps the window of the epoch that ends as the previous epoch's. */
	protected final void dtlsSavePacketWindow()
	{
		FDTLSPrevWindowTop = FDTLSWindowTop;
		FDTLSPrevWindowBits = FDTLSWindowBits;
	}

	/** Whether record SeqNum (of the previous epoch with Prev) came already, or is too old for the window. */
	protected final boolean dtlsIsPacketReceived(long SeqNum, boolean Prev)
	{
		long top = Prev ? FDTLSPrevWindowTop : FDTLSWindowTop;
		long bits = Prev ? FDTLSPrevWindowBits : FDTLSWindowBits;
		if (SeqNum > top)
			return false;
		if (top - SeqNum >= 64)
			return true;
		return (bits & (1L << (top - SeqNum))) != 0;
	}

	/** Marks record SeqNum (of the previous epoch with Prev) as received. */
	protected final void dtlsUpdatePacketWindow(long SeqNum, boolean Prev)
	{
		long top = Prev ? FDTLSPrevWindowTop : FDTLSWindowTop;
		long bits = Prev ? FDTLSPrevWindowBits : FDTLSWindowBits;
		if (SeqNum > top)
		{
			bits = SeqNum - top >= 64 ? 0 : bits << (SeqNum - top);
			bits |= 1;
			top = SeqNum;
		}
		else if (top - SeqNum < 64)
			bits |= 1L << (top - SeqNum);
		if (Prev)
		{
			FDTLSPrevWindowTop = top;
			FDTLSPrevWindowBits = bits;
		}
		else
		{
			FDTLSWindowTop = top;
			FDTLSWindowBits = bits;
		}
	}
}
