package ObnoRix.SSLServer;

import java.io.ByteArrayOutputStream;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import ObnoRix.Base.TElCertificateValidityInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDHPublicKeyCrypto;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDHPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSRPCredentialStore;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.SSLClient.SBSSLClient;
import ObnoRix.SSLCommon.EElSSLError;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.SBSSLConstants;
import ObnoRix.SSLCommon.TElCertificateTypeSSLExtension;
import ObnoRix.SSLCommon.TElClientCertURLsSSLExtension;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElDTLSFlightItem;
import ObnoRix.SSLCommon.TElOpenPGPCertDescriptorType;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCertChainType;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLCommon.TSBRenegotiationStartEvent;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;

/**
 * The server side of TLS 1.0 to 1.2 (RFC 2246, 4346, 5246) and, in TElDTLSServer, of DTLS 1.0 and
 * 1.2 (RFC 4347, 6347). The records come through OnReceive when dataAvailable is called and go out
 * through OnSend; the application data comes out through OnData and goes in with sendData.
 *
 * The server answers a ClientHello with the highest version both sides enable and the enabled suite
 * of the client's list with the highest priority (the client's order among equals) that its
 * certificates and handlers can serve: RSA key transport, DHE and ECDHE key agreement signed with
 * the RSA, DSA or ECDSA key of a certificate of CertStorage (one with its private key), anonymous
 * DH and ECDH, and PSK (plain, DHE, ECDHE and RSA) with the keys OnKeyNeeded gives. It sends its
 * certificate (with ForceCertificateChain, the issuers found in CertStorage too), the key exchange,
 * and with ClientAuthentication a CertificateRequest naming the certificates of ClientCertStorage;
 * it checks the client's certificates through OnCertificateValidate (without a handler, against
 * ClientCertStorage) and its CertificateVerify. With a SessionPool, sessions are kept and resumed.
 * For a certificate type the client lists (cert_type, RFC 6091; client_certificate_type and
 * server_certificate_type, RFC 7250) that a handler is added for (OpenPGP), the certificates are of
 * that type: the handler gives the server's and checks the client's. With an Environment, the DHE
 * exchanges take its DH group.
 * Records are protected with the suite's cipher (stream, CBC, GCM, ChaCha20-Poly1305) and MAC.
 * Secure renegotiation (RFC 5746), the extended master secret (RFC 7627), the server_name,
 * max_fragment_length, ec_point_formats and heartbeat (RFC 6520) answers are handled. SSL 2.0/3.0,
 * compression, SRP and the static DH/ECDH suites are not: the server never picks them.
 */
public class TElSSLServer extends TElSSLClass
{
	// ---- handshake states (FState)

	/** No handshake yet: a ClientHello is awaited. */
	static final int ST_ALONE = 0;
	/** The hello flight went out: the client's Certificate or ClientKeyExchange is awaited. */
	static final int ST_HELLO_DONE_SENT = 1;
	/** The ClientKeyExchange came: the CertificateVerify (after a certificate) or the ChangeCipherSpec is awaited. */
	static final int ST_KEY_EXCHANGE_RECEIVED = 2;
	/** The client's ChangeCipherSpec came: its Finished is awaited. */
	static final int ST_CHANGE_CIPHER_SPEC_RECEIVED = 3;
	/** A session is resumed and the server's Finished went out: the client's ChangeCipherSpec is awaited. */
	static final int ST_RESUMED_FINISHED_SENT = 4;
	/** The handshake is done: application data flows, a ClientHello starts a renegotiation. */
	static final int ST_ESTABLISHED = 5;
	/** The connection is closed (or failed). */
	static final int ST_CLOSED = 6;

	/** The protection of the records of one direction. */
	static final class TRecordProtection
	{
		/** The suite; null while the records go in the clear. */
		TSSLCipherSuite Suite;
		TElSymmetricCrypto Crypto;
		byte[] MACKey = new byte[0];
		/** The implicit part of the AEAD nonce (GCM: 4 bytes, ChaCha20-Poly1305: 12 bytes). */
		byte[] IV = new byte[0];
		/** The DTLS epoch the records have. */
		int Epoch;
	}

	protected TElCustomCertStorage FCertStorage;
	protected TElCustomCertStorage FClientCertStorage;
	protected boolean FClientAuthentication;
	protected TSBAuthenticationLevel FAuthenticationLevel = TSBAuthenticationLevel.alRequestCert;
	protected boolean FForceCertificateChain;
	protected TElServerSSLExtensions FExtensions = new TElServerSSLExtensions();
	protected TElClientSSLExtensions FPeerExtensions = new TElClientSSLExtensions();
	protected TElSessionPool FSessionPool;
	protected TElSRPCredentialStore FSRPCredentialStore;
	/** The shared state whose DH group the DHE exchanges take; without one, each makes its own. */
	protected TElSSLServerEnvironment FEnvironment;
	/** DTLS: whether a ClientHello without the cookie is answered with a HelloVerifyRequest (RFC 6347 section 4.2.1). */
	protected boolean FUseClientVerification = true;

	protected TSBCloseConnectionEvent FOnCloseConnection = new TSBCloseConnectionEvent();
	protected TSBServerKeyNeededEvent FOnKeyNeeded = new TSBServerKeyNeededEvent();
	protected TSBServerSrpDbNeededEvent FOnGetSrpDb = new TSBServerSrpDbNeededEvent();
	protected TSBRenegotiationStartEvent FOnRenegotiationStart = new TSBRenegotiationStartEvent();
	protected TSBCertificateURLsEvent FOnCertificateURLs = new TSBCertificateURLsEvent();

	// ---- the handshake

	protected int FState;
	/** The parameters of the running handshake: randoms, session, suite and (once known) the secrets. */
	protected TSSL3SecureParams FParams = new TSSL3SecureParams();
	/** The version of the ClientHello (the RSA pre-master secret starts with it). */
	protected int FClientHelloVersion;
	protected boolean FResumed;
	protected boolean FRenegotiating;
	/** The client signalled secure renegotiation (RFC 5746). */
	protected boolean FSecureRenegotiation;
	protected boolean FUseExtendedMasterSecret;
	protected byte[] FClientVerifyData = new byte[0];
	protected byte[] FServerVerifyData = new byte[0];
	/** The handshake messages so far (DTLS: with their 12-byte headers, unfragmented). */
	protected ByteArrayOutputStream FHandshakeMessages = new ByteArrayOutputStream();
	protected byte[] FHandshakeIn = new byte[0];
	protected ByteArrayOutputStream FHandshakeOut = new ByteArrayOutputStream();
	protected TElX509Certificate FCertificate;
	/** The handler of the certificate type of the server's certificate (RFC 6091, RFC 7250); null for X.509. */
	protected TElSSLCertificateTypeHandler FCertHandler;
	/** The handler of the certificate type of the client's certificate; null for X.509. */
	protected TElSSLCertificateTypeHandler FClientCertHandler;
	/** The key of a client certificate of another type than X.509. */
	protected TElPublicKeyMaterial FClientKey;
	protected boolean FCertificateRequested;
	protected boolean FClientCertificateReceived;
	protected boolean FClientVerified;
	protected TElX509CertificateChain FClientChain;
	protected boolean FAuthDone;
	protected int FECCurve;
	protected TElECKeyMaterial FECKey;
	protected TElDHKeyMaterial FDHParams;
	protected byte[] FDHSecret = new byte[0];
	protected String FPSKIdentity = "";
	protected byte[] FPreMasterSecret = new byte[0];
	protected byte[] FSessionHash = new byte[0];
	protected TSBBoolean FSessionFreeOnRelease = new TSBBoolean();

	// ---- the record layer

	protected TRecordProtection FInput = new TRecordProtection();
	protected TRecordProtection FOutput = new TRecordProtection();
	protected TRecordProtection FPendingInput;
	protected TRecordProtection FPendingOutput;
	/** DTLS: the protection of the epoch before the current one (a flight sent again may need it). */
	protected TRecordProtection FPrevOutput;
	protected long FClientSeqNum;
	/** The sequence number of the next record sent (TElDTLSServerFactory counts its HelloVerifyRequest in it). */
	protected long FServerSeqNum;
	protected long FPrevServerSeqNum;
	protected byte[] FRecordBuffer = new byte[0];
	protected int FRecordIndex;
	protected int FRecordNeeded = 5;
	protected boolean FRecordHeaderWanted = true;
	protected int FMaxFragmentLength = SBSSLServer.MAX_FRAGMENT;
	/** DTLS: the cookie the client has to return in its ClientHello. */
	protected byte[] FDTLSCookie = new byte[0];
	protected boolean FDTLSFlightResent;

	public TElSSLServer()
	{
		super();
		FEnabled = true;
		FParams.fpcInitializeRec();
		FExtensions.getECPoints().setPointType((byte) 0, true);
	}

	@Override
	public void Destroy()
	{
		resetCryptos();
		Object[] ChainRef = new Object[] { FClientChain };
		SBUtils.freeAndNil(ChainRef);
		FClientChain = (TElX509CertificateChain) ChainRef[0];
		FParams.cleanup();
		FExtensions.Free();
		FPeerExtensions.Free();
		super.Destroy();
	}

	// ---- opening, feeding and closing

	/** Starts a connection: the server then waits for the client's hello (or, disabled, passes data in the clear). */
	public void open()
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		enterCS();
		try
		{
			FConnectionInfo.reset();
			FTotalBytesSent = 0;
			FTotalBytesReceived = 0;
			if (!FEnabled)
			{
				FActive = true;
				FConnectionInfo.initializeNonSecure();
				doOpenConnection();
			}
			else
				tls1Init();
		}
		finally
		{
			leaveCS();
		}
	}

	/** Puts the server in the state of a new connection: clear records, no session, a ClientHello awaited. */
	protected void tls1Init()
	{
		resetCryptos();
		FActive = false;
		FState = ST_ALONE;
		FResumed = false;
		FRenegotiating = false;
		FSecureRenegotiation = false;
		FUseExtendedMasterSecret = false;
		FClientVerifyData = new byte[0];
		FServerVerifyData = new byte[0];
		FHandshakeMessages.reset();
		FHandshakeIn = new byte[0];
		FHandshakeOut.reset();
		FPeerExtensions.clear();
		FClientSeqNum = 0;
		FServerSeqNum = 0;
		FPrevServerSeqNum = 0;
		FRecordIndex = 0;
		FRecordNeeded = 5;
		FRecordHeaderWanted = true;
		FMaxFragmentLength = SBSSLServer.MAX_FRAGMENT;
		FDTLSCookie = new byte[0];
		FDTLSHandshakeMessageSeq = 0;
		FDTLSIncomingHandshakeMessageSeq = -1;
		dtlsResetPacketWindow();
		dtlsResetPrevPacketWindow();
		dtlsInitFlight();
		clearFlight(FDTLSIncomingFlight);
		FVersion = 0;
		if (FUseDTLS)
		{
			// until a version is agreed, records carry the DTLS 1.0 version (or OpenSSL's old one)
			FSSLVersion.Major = (byte) ((getOptions() & 2) != 0 ? 1 : 0xFE);
			FSSLVersion.Minor = (byte) ((getOptions() & 2) != 0 ? 0 : 0xFF);
		}
		else
		{
			FSSLVersion.Major = 3;
			FSSLVersion.Minor = 1;
		}
	}

	/** Forgets the record protection and the keys of the handshake. */
	protected final void resetCryptos()
	{
		FInput = new TRecordProtection();
		FOutput = new TRecordProtection();
		FPendingInput = null;
		FPendingOutput = null;
		FPrevOutput = null;
		FECKey = null;
		FDHParams = null;
		FDHSecret = new byte[0];
		byte[][] SecretRef = new byte[][] { FPreMasterSecret };
		SBUtils.releaseArray(SecretRef);
		FPreMasterSecret = new byte[0];
	}

	/**
	 * Reads what the client sent: in TLS the rest of the record header or record under way (one
	 * read a call), in DTLS one datagram; disabled, up to 8192 bytes that go to OnData as they are.
	 */
	public void dataAvailable()
	{
		TSBInteger Count = new TSBInteger();
		enterCS();
		try
		{
			if (!FEnabled)
			{
				byte[][] Buf = new byte[][] { new byte[8192] };
				doReceive(Buf, 8192, Count);
				if (Count.value > 0)
					doData(SBUtils.cloneArray(Buf[0], 0, Count.value));
				return;
			}
			if (FState == ST_CLOSED)
			{
				// what comes after the connection closed is read and dropped
				byte[][] Buf = new byte[][] { new byte[SBSSLServer.MAX_CIPHERTEXT] };
				doReceive(Buf, Buf[0].length, Count);
				return;
			}
			if (FUseDTLS)
			{
				byte[][] Buf = new byte[][] { new byte[SBSSLServer.MAX_CIPHERTEXT + 13] };
				doReceive(Buf, Buf[0].length, Count);
				if (Count.value > 0)
					dtlsParseDatagram(Buf[0], Count.value);
				return;
			}
			int Needed = FRecordNeeded - FRecordIndex;
			if (FRecordBuffer.length < FRecordNeeded)
				FRecordBuffer = java.util.Arrays.copyOf(FRecordBuffer, Math.max(FRecordNeeded, 5));
			byte[][] Buf = new byte[][] { new byte[Needed] };
			doReceive(Buf, Needed, Count);
			if (Count.value <= 0)
				return;
			System.arraycopy(Buf[0], 0, FRecordBuffer, FRecordIndex, Math.min(Count.value, Needed));
			FRecordIndex += Math.min(Count.value, Needed);
			if (FRecordIndex < FRecordNeeded)
				return;
			if (FRecordHeaderWanted)
			{
				int Len = ((FRecordBuffer[3] & 0xFF) << 8) | (FRecordBuffer[4] & 0xFF);
				int Type = FRecordBuffer[0] & 0xFF;
				if (Type < 20 || Type > 24 || FRecordBuffer[1] != 3)
				{
					fail(TSBAlertDescription.adDecodeError);
					return;
				}
				if (Len > SBSSLServer.MAX_CIPHERTEXT)
				{
					fail(TSBAlertDescription.adRecordOverflow);
					return;
				}
				FRecordHeaderWanted = false;
				FRecordNeeded = 5 + Len;
				if (Len > 0)
					return;
			}
			byte[] Fragment = SBUtils.cloneArray(FRecordBuffer, 5, FRecordNeeded - 5);
			int Type = FRecordBuffer[0] & 0xFF;
			FRecordHeaderWanted = true;
			FRecordIndex = 0;
			FRecordNeeded = 5;
			tls1ParseRecord(Type, Fragment, FClientSeqNum, FInput.Epoch);
		}
		finally
		{
			leaveCS();
		}
	}

	/** Sends Buffer as application data (in records of the largest fragment the client takes; DTLS: of one datagram). */
	public void sendData(byte[] Buffer)
	{
		enterCS();
		try
		{
			if (!FEnabled)
			{
				doSend(Buffer);
				return;
			}
			if (FState != ST_ESTABLISHED && !(FRenegotiating && FActive))
				throw new EElSSLError("The TLS connection is not established");
			int Size = Buffer == null ? 0 : Buffer.length;
			int Chunk = FMaxFragmentLength;
			if (FUseDTLS)
			{
				if (!getSplitLongData() && getMaxDataSize() - recordOverhead(FOutput) < Size)
					throw new EElSSLError("Data too long");
				Chunk = Math.min(Chunk, getMaxDataSize() - recordOverhead(FOutput));
			}
			for (int Ptr = 0; Ptr < Size; Ptr += Chunk)
				sendRecord(TSSL3ContentType.ctApplicationData, Buffer, Ptr, Math.min(Chunk, Size - Ptr));
		}
		finally
		{
			leaveCS();
		}
	}

	/** Sends Count bytes of Buffer from StartIndex as application data. */
	public void sendData(byte[] Buffer, int StartIndex, int Count)
	{
		sendData(SBUtils.cloneArray(Buffer, StartIndex, Count));
	}

	/**
	 * Closes the connection: Silent closes it at once (OnCloseConnection), otherwise a close_notify
	 * alert goes out and the connection is closed when the client's close_notify comes.
	 */
	public void close(boolean Silent)
	{
		enterCS();
		try
		{
			if (Silent || !FEnabled || FState == ST_CLOSED)
			{
				if (FState != ST_CLOSED || FActive)
				{
					FState = ST_CLOSED;
					doCloseConnection(TSBCloseReason.crClose);
				}
				return;
			}
			sendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adCloseNotify);
			if ((getOptions() & 1) == 0)
				FActive = false;
		}
		finally
		{
			leaveCS();
		}
	}

	// ---- settings

	/** Takes the settings of Tpl (not its events): versions, suites, certificates, authentication, extensions, pool. */
	public void assignFromTemplate(TElSSLServer Tpl)
	{
		FEnabled = Tpl.FEnabled;
		FVersions = Tpl.FVersions;
		FOptions = Tpl.FOptions;
		System.arraycopy(Tpl.FCipherSuites, 0, FCipherSuites, 0, FCipherSuites.length);
		System.arraycopy(Tpl.FCipherSuitePriorities, 0, FCipherSuitePriorities, 0, FCipherSuitePriorities.length);
		System.arraycopy(Tpl.FCompressionAlgorithms, 0, FCompressionAlgorithms, 0, FCompressionAlgorithms.length);
		FRenegotiationAttackPreventionMode = Tpl.FRenegotiationAttackPreventionMode;
		FCertStorage = Tpl.FCertStorage;
		FClientCertStorage = Tpl.FClientCertStorage;
		FClientAuthentication = Tpl.FClientAuthentication;
		FAuthenticationLevel = Tpl.FAuthenticationLevel;
		FForceCertificateChain = Tpl.FForceCertificateChain;
		FExtensions.assign(Tpl.FExtensions);
		FSessionPool = Tpl.FSessionPool;
		FSRPCredentialStore = Tpl.FSRPCredentialStore;
		FEnvironment = Tpl.FEnvironment;
		FUseClientVerification = Tpl.FUseClientVerification;
		FDatagramSize = Tpl.FDatagramSize;
		FSplitLongData = Tpl.FSplitLongData;
		FUseRetransmissionTimer = Tpl.FUseRetransmissionTimer;
		FTimerValue = Tpl.FTimerValue;
		FAutoAdjustTimerValue = Tpl.FAutoAdjustTimerValue;
		for (int i = 0; i < Tpl.FCertTypeHandlers.size(); i++)
			if (!FCertTypeHandlers.contains(Tpl.FCertTypeHandlers.get(i)))
				addCertTypeHandler(Tpl.FCertTypeHandlers.get(i));
	}

	/** Applies a predefined set of versions, suites and renegotiation settings. */
	public void configure(TSBServerSSLPredefinedConfiguration Configuration)
	{
		java.util.Arrays.fill(FCipherSuitePriorities, 0);
		if (Configuration == TSBServerSSLPredefinedConfiguration.sspcSecure)
		{
			FVersions = 16;
			FRenegotiationAttackPreventionMode = TSBRenegotiationAttackPreventionMode.rapmStrict;
			for (int i = 0; i < SBSSLClient.TLS1Suites.length; i++)
			{
				TSBKeyExchangeAlgorithm Kex = SBSSLClient.TLS1SuitesExchanges[i];
				int Enc = SBSSLClient.TLS1SuitesEncryptions[i].fpcOrdinal();
				FCipherSuites[SBSSLClient.TLS1Suites[i]] = Enc >= 11 && Enc <= 15 && (Kex == TSBKeyExchangeAlgorithm.kaDHE
					|| Kex == TSBKeyExchangeAlgorithm.kaECDHE_RSA || Kex == TSBKeyExchangeAlgorithm.kaECDHE_ECDSA)
					&& SBSSLClient.TLS1SuitesSignatures[i] != TSBSignatureAlgorithm.saAnonymous;
			}
		}
		else
		{
			FVersions = 28;
			FRenegotiationAttackPreventionMode = TSBRenegotiationAttackPreventionMode.rapmAuto;
			for (int i = 1; i < FCipherSuites.length; i++)
				FCipherSuites[i] = true;
			for (int i = 0; i < SBSSLClient.TLS1Suites.length; i++)
				if (SBSSLClient.TLS1SuitesEncryptions[i] == TSBEncryptAlgorithm.eaNULL)
					FCipherSuites[SBSSLClient.TLS1Suites[i]] = false;
		}
		if (FUseDTLS)
			disableNonDTLSCipherSuites();
	}

	public TElCustomCertStorage getCertStorage()
	{
		return FCertStorage;
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	public TElCustomCertStorage getClientCertStorage()
	{
		return FClientCertStorage;
	}

	public void setClientCertStorage(TElCustomCertStorage Value)
	{
		FClientCertStorage = Value;
	}

	public boolean getClientAuthentication()
	{
		return FClientAuthentication;
	}

	public void setClientAuthentication(boolean Value)
	{
		FClientAuthentication = Value;
	}

	public TSBAuthenticationLevel getAuthenticationLevel()
	{
		return FAuthenticationLevel;
	}

	public void setAuthenticationLevel(TSBAuthenticationLevel Value)
	{
		FAuthenticationLevel = Value;
	}

	public boolean getForceCertificateChain()
	{
		return FForceCertificateChain;
	}

	public void setForceCertificateChain(boolean Value)
	{
		FForceCertificateChain = Value;
	}

	public TElServerSSLExtensions getExtensions()
	{
		return FExtensions;
	}

	public TElClientSSLExtensions getPeerExtensions()
	{
		return FPeerExtensions;
	}

	public TElSessionPool getSessionPool()
	{
		return FSessionPool;
	}

	public void setSessionPool(TElSessionPool Value)
	{
		FSessionPool = Value;
	}

	public TElSRPCredentialStore getSRPCredentialStore()
	{
		return FSRPCredentialStore;
	}

	public void setSRPCredentialStore(TElSRPCredentialStore Value)
	{
		FSRPCredentialStore = Value;
	}

	public TElSSLServerEnvironment getEnvironment()
	{
		return FEnvironment;
	}

	public void setEnvironment(TElSSLServerEnvironment Value)
	{
		FEnvironment = Value;
	}

	public boolean getUseClientVerification()
	{
		return FUseClientVerification;
	}

	public void setUseClientVerification(boolean Value)
	{
		FUseClientVerification = Value;
	}

	/** The index of the suite in use (TElSSLClass.getCipherSuite(short)); 0 before one is agreed. */
	public short getCipherSuite()
	{
		return FOutput.Suite != null ? FOutput.Suite.Index : FParams.CipherSuite.Index;
	}

	public void setOnCloseConnection(TSBCloseConnectionEvent Value)
	{
		Value.fpcDeepCopy(FOnCloseConnection);
	}

	public void setOnKeyNeeded(TSBServerKeyNeededEvent Value)
	{
		Value.fpcDeepCopy(FOnKeyNeeded);
	}

	public void setOnGetSrpDb(TSBServerSrpDbNeededEvent Value)
	{
		Value.fpcDeepCopy(FOnGetSrpDb);
	}

	public void setOnRenegotiationStart(TSBRenegotiationStartEvent Value)
	{
		Value.fpcDeepCopy(FOnRenegotiationStart);
	}

	public void setOnCertificateURLs(TSBCertificateURLsEvent Value)
	{
		Value.fpcDeepCopy(FOnCertificateURLs);
	}

	/** The cookie of a HelloVerifyRequest: 32 random bytes. */
	protected byte[] generateCookie()
	{
		byte[] result = new byte[32];
		SBRandom.sbRndGenerate(result, 0, result.length);
		return result;
	}

	// ---- events

	protected void doReceive(byte[][] Buffer, int MaxSize, TSBInteger Written)
	{
		Written.value = 0;
		if (FOnReceive.method.code != null)
		{
			FOnReceive.invoke(this, Buffer[0], MaxSize, Written);
			if (Written.value > 0)
				FTotalBytesReceived += Written.value;
		}
	}

	protected void doSend(byte[] Buffer)
	{
		if (FOnSend.method.code != null && Buffer != null && Buffer.length > 0)
			FOnSend.invoke(this, Buffer);
		FTotalBytesSent += Buffer == null ? 0 : Buffer.length;
	}

	protected void doData(byte[] Buffer)
	{
		if (FOnData.method.code != null)
			FOnData.invoke(this, Buffer);
	}

	protected void doOpenConnection()
	{
		if (!FRenegotiating)
		{
			if (FOnOpenConnection.method.code != null)
				FOnOpenConnection.invoke(this);
		}
		else if (FOnCiphersNegotiated.method.code != null)
			FOnCiphersNegotiated.invoke(this);
	}

	protected void doCloseConnection(TSBCloseReason CloseReason)
	{
		dtlsStopRetransmissionTimer();
		FActive = false;
		if (FOnCloseConnection.method.code != null)
			FOnCloseConnection.invoke(this, CloseReason);
	}

	protected void doError(int ErrorCode, boolean Fatal, boolean Remote)
	{
		if (FOnError.method.code != null)
			FOnError.invoke(this, ErrorCode, Fatal, Remote);
	}

	protected void doExtensionsReceived()
	{
		if (FOnExtensionsReceived.method.code != null)
			FOnExtensionsReceived.invoke(this);
	}

	/** The client certificate Certificate is accepted: by OnCertificateValidate, or without a handler when ClientCertStorage trusts the chain. */
	protected boolean doCertificateValidate(TElX509Certificate Certificate)
	{
		if (FOnCertificateValidate.method.code != null)
		{
			TSBBoolean Validate = new TSBBoolean();
			FOnCertificateValidate.invoke(this, Certificate, Validate);
			return Validate.value;
		}
		if (FClientCertStorage == null || FClientChain == null || FClientChain.getCount() == 0)
			return false;
		int[] Reason = new int[1];
		TSBCertificateValidity Validity = FClientChain.validate(Reason, SBUtils.dateTimeFromOADate(0.0));
		if (Validity != TSBCertificateValidity.cvOk && Validity != TSBCertificateValidity.cvSelfSigned)
			return false;
		TElCertificateValidityInfo Res = FClientCertStorage.validate(FClientChain.getCertificate(FClientChain.getCount() - 1),
			SBUtils.dateTimeFromOADate(0.0));
		return Res.Validity == TSBCertificateValidity.cvOk;
	}

	/** The pre-shared key of Identity (OnKeyNeeded); empty when there is none. */
	protected byte[] doKeyNeeded(String Identity)
	{
		if (FOnKeyNeeded.method.code == null)
			return new byte[0];
		byte[] Key = FOnKeyNeeded.invoke(this, Identity);
		return Key == null ? new byte[0] : Key;
	}

	// ---- alerts and failures

	/** Sends an alert (in the record protection in use). */
	protected final void sendAlert(TSBAlertLevel Level, TSBAlertDescription Description)
	{
		byte[] Alert = new byte[] { (byte) (Level == TSBAlertLevel.alFatal ? 2 : 1),
			(byte) (SBSSLCommon.convertToErrorCode(Description) - SBSSLCommon.SB_SSL_ERROR_ALERT_BASE) };
		sendRecord(TSSL3ContentType.ctAlert, Alert, 0, 2);
	}

	/** Ends the connection with a fatal alert. */
	protected final void fail(TSBAlertDescription Description)
	{
		if (FState == ST_CLOSED)
			return;
		try
		{
			sendAlert(TSBAlertLevel.alFatal, Description);
		}
		finally
		{
			FState = ST_CLOSED;
			doError(SBSSLCommon.convertToErrorCode(Description), true, false);
			doCloseConnection(TSBCloseReason.crError);
		}
	}

	// ---- the record layer: sending

	/** The most bytes protection adds to a record (header, explicit IV or nonce, MAC, padding, tag). */
	protected final int recordOverhead(TRecordProtection Protection)
	{
		int Header = FUseDTLS ? 13 : 5;
		if (Protection.Suite == null)
			return Header;
		if (Protection.Suite.AEADCipher)
			return Header + 8 + 16;
		return Header + 2 * 16 + (Protection.Suite.HashSize & 0xFF);
	}

	/** Sends Len bytes of Buffer from Offset in records of ContentType (fragments of at most the largest fragment). */
	protected final void sendRecord(TSSL3ContentType ContentType, byte[] Buffer, int Offset, int Len)
	{
		int Ptr = 0;
		do
		{
			int Chunk = Math.min(FMaxFragmentLength, Len - Ptr);
			byte[] Fragment = SBUtils.cloneArray(Buffer, Offset + Ptr, Chunk);
			if (!FUseDTLS)
				doSend(protectRecord(ContentType, Fragment, FOutput, FServerSeqNum++));
			else
				doSend(dtlsProtectRecord(ContentType, Fragment, FOutput.Epoch));
			Ptr += Chunk;
		}
		while (Ptr < Len);
	}

	/** A DTLS record of epoch Epoch (the current one or the one before), with the next sequence number of that epoch. */
	protected final byte[] dtlsProtectRecord(TSSL3ContentType ContentType, byte[] Fragment, int Epoch)
	{
		if (Epoch != FOutput.Epoch && FPrevOutput != null && FPrevOutput.Epoch == Epoch)
			return protectRecord(ContentType, Fragment, FPrevOutput, ((long) Epoch << 48) | FPrevServerSeqNum++);
		return protectRecord(ContentType, Fragment, FOutput, ((long) FOutput.Epoch << 48) | FServerSeqNum++);
	}

	/** Sends a record of a DTLS flight. */
	@Override
	protected void tls1SendDataOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer, int Len, int Epoch, boolean Encrypted)
	{
		doSend(dtlsProtectRecord(ContentType, SBUtils.cloneArray(Buffer, 0, Len), Epoch));
	}

	static byte contentTypeByte(TSSL3ContentType ContentType)
	{
		return SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()];
	}

	/**
	 * The record of Fragment under Protection: header, then the protected fragment. SeqNum is the
	 * sequence number of the record (DTLS: with the epoch in its top 16 bits).
	 */
	protected final byte[] protectRecord(TSSL3ContentType ContentType, byte[] Fragment, TRecordProtection Protection, long SeqNum)
	{
		byte Type = contentTypeByte(ContentType);
		byte[] Body = Fragment;
		if (Protection.Suite != null)
		{
			TSSLCipherSuite Suite = Protection.Suite;
			TElSymmetricCrypto Crypto = Protection.Crypto;
			byte[] AData = additionalData(SeqNum, Type, Fragment.length);
			if (Suite.EncryptAlgorithm == TSBEncryptAlgorithm.eaChaCha20Poly1305)
			{
				TElAEADChaCha20Poly1305SymmetricCrypto ChaCha = (TElAEADChaCha20Poly1305SymmetricCrypto) Crypto;
				ChaCha.setNonce(chaChaNonce(Protection.IV, SeqNum));
				ChaCha.setAAD(AData);
				ChaCha.setPoly1305Mode(TSBPoly1305Mode.pmDefault);
				byte[][] Out = new byte[][] { new byte[Fragment.length + 16] };
				ChaCha.encryptUpdate(Fragment, 0, Fragment.length, Out, 0, Fragment.length);
				System.arraycopy(ChaCha.getTag(), 0, Out[0], Fragment.length, 16);
				Body = Out[0];
			}
			else if (Suite.AEADCipher)
			{
				// the explicit part of the GCM nonce is the sequence number (unique per key)
				byte[] Explicit = long64(SeqNum);
				Crypto.setTagSize(16);
				Crypto.setNonce(concat(Protection.IV, Explicit));
				byte[][] Out = new byte[][] { new byte[8 + Fragment.length + 16] };
				System.arraycopy(Explicit, 0, Out[0], 0, 8);
				Crypto.encryptAEAD(AData, 0, AData.length, Fragment, 0, Fragment.length, Out, 8, Fragment.length + 16);
				Body = Out[0];
			}
			else
			{
				byte[] MAC = mac(Suite, Protection.MACKey, SeqNum, Type, Fragment, 0, Fragment.length);
				int BlockSize = Crypto.getIsStreamCipher() ? 0 : Crypto.getBlockSize();
				int IVSize = BlockSize > 0 && FVersion >= 8 ? BlockSize : 0;
				int PadSize = BlockSize > 0 ? BlockSize - (Fragment.length + MAC.length) % BlockSize : 0;
				byte[] Plain = new byte[IVSize + Fragment.length + MAC.length + PadSize];
				// TLS 1.1 and later: a random block is encrypted first; its ciphertext is the record's IV
				if (IVSize > 0)
					SBRandom.sbRndGenerate(Plain, 0, IVSize);
				System.arraycopy(Fragment, 0, Plain, IVSize, Fragment.length);
				System.arraycopy(MAC, 0, Plain, IVSize + Fragment.length, MAC.length);
				for (int i = Plain.length - PadSize; i < Plain.length; i++)
					Plain[i] = (byte) (PadSize - 1);
				byte[][] Out = new byte[][] { new byte[Plain.length] };
				int n = Crypto.encryptUpdate(Plain, 0, Plain.length, Out, 0, Plain.length);
				Body = SBUtils.cloneArray(Out[0], 0, n);
			}
		}
		int Header = FUseDTLS ? 13 : 5;
		byte[] Record = new byte[Header + Body.length];
		Record[0] = Type;
		Record[1] = FSSLVersion.Major;
		Record[2] = FSSLVersion.Minor;
		if (FUseDTLS)
			System.arraycopy(long64(SeqNum), 0, Record, 3, 8);
		Record[Header - 2] = (byte) (Body.length >>> 8);
		Record[Header - 1] = (byte) Body.length;
		System.arraycopy(Body, 0, Record, Header, Body.length);
		return Record;
	}

	static byte[] long64(long Value)
	{
		return SBUtils.getByteArrayFromInt64BE(Value);
	}

	/** The additional data of an AEAD record (RFC 5246 section 6.2.3.3): sequence number, type, version, length. */
	protected final byte[] additionalData(long SeqNum, byte Type, int Len)
	{
		byte[] result = new byte[13];
		System.arraycopy(long64(SeqNum), 0, result, 0, 8);
		result[8] = Type;
		result[9] = FSSLVersion.Major;
		result[10] = FSSLVersion.Minor;
		result[11] = (byte) (Len >>> 8);
		result[12] = (byte) Len;
		return result;
	}

	/** The ChaCha20-Poly1305 nonce of a record (RFC 7905 section 2): the write IV XOR the sequence number. */
	static byte[] chaChaNonce(byte[] IV, long SeqNum)
	{
		byte[] result = SBUtils.cloneArray(IV);
		byte[] Seq = long64(SeqNum);
		for (int i = 0; i < 8; i++)
			result[4 + i] ^= Seq[i];
		return result;
	}

	static int macAlgorithm(TSBDigestAlgorithm Digest)
	{
		switch (Digest)
		{
			case daMD5:
				return 29446;
			case daSHA256:
				return 29443;
			case daSHA384:
				return 29444;
			case daSHA512:
				return 29445;
			default:
				return 29441;
		}
	}

	/** The HMAC of a record (RFC 5246 section 6.2.3.1): sequence number, type, version, length, then the fragment. */
	protected final byte[] mac(TSSLCipherSuite Suite, byte[] Key, long SeqNum, byte Type, byte[] Buffer, int Index, int Len)
	{
		if (Suite.DigestAlgorithm == TSBDigestAlgorithm.daNULL)
			return new byte[0];
		TElHMACKeyMaterial KeyMaterial = new TElHMACKeyMaterial(null);
		KeyMaterial.setKey(Key);
		TElHashFunction Hash = new TElHashFunction(macAlgorithm(Suite.DigestAlgorithm), KeyMaterial);
		try
		{
			byte[] Header = additionalData(SeqNum, Type, Len);
			Hash.update(Header, 0, Header.length);
			Hash.update(Buffer, Index, Len);
			return Hash.finish();
		}
		finally
		{
			Hash.Free();
			KeyMaterial.Free();
		}
	}

	// ---- the record layer: receiving

	/**
	 * The plain fragment of a record the client sent, or null when its protection doesn't hold (a
	 * wrong MAC, padding or tag: the caller ends the connection with bad_record_mac).
	 */
	protected final byte[] unprotectRecord(byte Type, byte[] Body, TRecordProtection Protection, long SeqNum)
	{
		TSSLCipherSuite Suite = Protection.Suite;
		if (Suite == null)
			return Body;
		TElSymmetricCrypto Crypto = Protection.Crypto;
		if (Suite.EncryptAlgorithm == TSBEncryptAlgorithm.eaChaCha20Poly1305)
		{
			if (Body.length < 16)
				return null;
			int Len = Body.length - 16;
			TElAEADChaCha20Poly1305SymmetricCrypto ChaCha = (TElAEADChaCha20Poly1305SymmetricCrypto) Crypto;
			ChaCha.setNonce(chaChaNonce(Protection.IV, SeqNum));
			ChaCha.setAAD(additionalData(SeqNum, Type, Len));
			ChaCha.setTag(SBUtils.cloneArray(Body, Len, 16));
			ChaCha.setPoly1305Mode(TSBPoly1305Mode.pmDefault);
			byte[][] Out = new byte[][] { new byte[Len] };
			try
			{
				ChaCha.decryptUpdate(Body, 0, Len, Out, 0, Len);
			}
			catch (RuntimeException e)
			{
				return null;
			}
			return Out[0];
		}
		if (Suite.AEADCipher)
		{
			if (Body.length < 8 + 16)
				return null;
			int Len = Body.length - 8 - 16;
			byte[] AData = additionalData(SeqNum, Type, Len);
			Crypto.setTagSize(16);
			Crypto.setNonce(concat(Protection.IV, SBUtils.cloneArray(Body, 0, 8)));
			byte[][] Out = new byte[][] { new byte[Len] };
			int n = Crypto.decryptAEAD(AData, 0, AData.length, Body, 8, Body.length - 8, Out, 0, Len);
			return n < 0 ? null : SBUtils.cloneArray(Out[0], 0, n);
		}
		int MACSize = Suite.DigestAlgorithm == TSBDigestAlgorithm.daNULL ? 0 : Suite.HashSize & 0xFF;
		int BlockSize = Crypto.getIsStreamCipher() ? 0 : Crypto.getBlockSize();
		int IVSize = BlockSize > 0 && FVersion >= 8 ? BlockSize : 0;
		if (Body.length < IVSize + MACSize + (BlockSize > 0 ? 1 : 0) || (BlockSize > 0 && Body.length % BlockSize != 0))
			return null;
		byte[][] Out = new byte[][] { new byte[Body.length] };
		int n = Crypto.decryptUpdate(Body, 0, Body.length, Out, 0, Body.length);
		byte[] Plain = Out[0];
		int PadSize = 0;
		boolean PadOk = true;
		if (BlockSize > 0)
		{
			int Pad = Plain[n - 1] & 0xFF;
			PadSize = Pad + 1;
			if (PadSize > n - IVSize - MACSize)
			{
				PadOk = false;
				PadSize = 1;
			}
			for (int i = n - PadSize; i < n; i++)
				if ((Plain[i] & 0xFF) != Pad)
					PadOk = false;
		}
		int Len = n - IVSize - MACSize - PadSize;
		byte[] Expected = mac(Suite, Protection.MACKey, SeqNum, Type, Plain, IVSize, Len);
		boolean MACOk = SBUtils.compareMem(Expected, 0, Plain, IVSize + Len, MACSize);
		if (!PadOk || !MACOk)
			return null;
		return SBUtils.cloneArray(Plain, IVSize, Len);
	}

	/** Handles one TLS record (DTLS: one record of a datagram) the client sent. */
	protected final void tls1ParseRecord(int Type, byte[] Body, long SeqNum, int Epoch)
	{
		byte[] Plain = unprotectRecord((byte) Type, Body, FInput, FUseDTLS ? ((long) Epoch << 48) | SeqNum : SeqNum);
		if (Plain == null)
		{
			if (FUseDTLS)
				return; // RFC 6347 section 4.1.2.7: invalid records are dropped
			fail(TSBAlertDescription.adBadRecordMac);
			return;
		}
		if (!FUseDTLS)
			FClientSeqNum++;
		else
			dtlsUpdatePacketWindow(SeqNum, false);
		if (Plain.length > SBSSLServer.MAX_FRAGMENT)
		{
			fail(TSBAlertDescription.adRecordOverflow);
			return;
		}
		switch (Type)
		{
			case 20:
				tls1ParseChangeCipherSpec(Plain);
				break;
			case 21:
				tls1ParseAlert(Plain);
				break;
			case 22:
				if (FUseDTLS)
					dtlsParseHandshakeRecord(Plain);
				else
					tls1ParseHandshakeRecord(Plain);
				break;
			case 23:
				if (FState == ST_ESTABLISHED || (FRenegotiating && FActive))
					doData(Plain);
				else
					fail(TSBAlertDescription.adUnexpectedMessage);
				break;
			case 24:
				tls1ParseHeartbeat(Plain);
				break;
			default:
				fail(TSBAlertDescription.adUnexpectedMessage);
		}
	}

	protected final void tls1ParseChangeCipherSpec(byte[] Buffer)
	{
		if (FUseDTLS && FPendingInput == null && FInput.Epoch > 0)
			return; // a ChangeCipherSpec sent again
		boolean Expected = (FState == ST_KEY_EXCHANGE_RECEIVED && (!clientCertificateSent() || FClientVerified))
			|| FState == ST_RESUMED_FINISHED_SENT;
		if (Buffer.length != 1 || Buffer[0] != 1 || !Expected || FPendingInput == null || FHandshakeIn.length > 0)
		{
			fail(TSBAlertDescription.adUnexpectedMessage);
			return;
		}
		FInput = FPendingInput;
		FPendingInput = null;
		FClientSeqNum = 0;
		if (FUseDTLS)
		{
			dtlsSavePacketWindow();
			dtlsResetPacketWindow();
		}
		FState = ST_CHANGE_CIPHER_SPEC_RECEIVED;
	}

	protected final void tls1ParseAlert(byte[] Buffer)
	{
		if (Buffer.length != 2)
		{
			fail(TSBAlertDescription.adDecodeError);
			return;
		}
		TSBAlertDescription Description = SBSSLCommon.convertSSLError(Buffer[1]);
		if (Buffer[0] == 1 && Buffer[1] == 0)
		{
			// close_notify: answered with one, unless this side sent one first (close)
			boolean Answer = FActive;
			FState = ST_CLOSED;
			if (Answer)
				sendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adCloseNotify);
			doCloseConnection(TSBCloseReason.crClose);
		}
		else if (Buffer[0] == 1)
			doError(SBSSLCommon.convertToErrorCode(Description), false, true);
		else
		{
			FState = ST_CLOSED;
			doError(SBSSLCommon.convertToErrorCode(Description), true, true);
			doCloseConnection(TSBCloseReason.crError);
		}
	}

	/** A heartbeat request (RFC 6520) is answered when the server agreed to heartbeats; other messages are dropped. */
	protected final void tls1ParseHeartbeat(byte[] Buffer)
	{
		if (Buffer.length < 3 + 16)
			return;
		int Len = ((Buffer[1] & 0xFF) << 8) | (Buffer[2] & 0xFF);
		if (Len + 3 + 16 > Buffer.length)
			return;
		if (Buffer[0] == 1 && FHeartbeatAllowResponse)
		{
			byte[] Response = createHeartbeatResponse(SBUtils.cloneArray(Buffer, 3, Len));
			sendRecord(TSSL3ContentType.ctHeartbeat, Response, 0, Response.length);
		}
	}

	/** Collects the handshake messages of a record (they may span records) and handles each whole one. */
	protected final void tls1ParseHandshakeRecord(byte[] Buffer)
	{
		FHandshakeIn = concat(FHandshakeIn, Buffer);
		while (FHandshakeIn.length >= 4 && FState != ST_CLOSED)
		{
			int Len = ((FHandshakeIn[1] & 0xFF) << 16) | ((FHandshakeIn[2] & 0xFF) << 8) | (FHandshakeIn[3] & 0xFF);
			if (Len > 65536 + 4096)
			{
				fail(TSBAlertDescription.adDecodeError);
				return;
			}
			if (FHandshakeIn.length < 4 + Len)
				return;
			byte[] Message = SBUtils.cloneArray(FHandshakeIn, 0, 4 + Len);
			FHandshakeIn = SBUtils.cloneArray(FHandshakeIn, 4 + Len, FHandshakeIn.length - 4 - Len);
			tls1ParseHandshakeMessage(Message[0] & 0xFF, SBUtils.cloneArray(Message, 4, Len), Message);
		}
	}

	/**
	 * Handles a handshake message of the client: Type, its body and the message as it goes into the
	 * handshake hash (DTLS: with the 12-byte header, unfragmented).
	 */
	protected final void tls1ParseHandshakeMessage(int Type, byte[] Body, byte[] Message)
	{
		try
		{
			switch (Type)
			{
				case 1: // ClientHello
					if (FState == ST_ALONE)
						tls1ParseClientHello(Body, Message);
					else if (FState == ST_ESTABLISHED)
						tls1StartRenegotiation(Body, Message);
					else
						fail(TSBAlertDescription.adUnexpectedMessage);
					break;
				case 11: // Certificate
					if (FState != ST_HELLO_DONE_SENT || !FCertificateRequested || FClientCertificateReceived)
					{
						fail(TSBAlertDescription.adUnexpectedMessage);
						return;
					}
					addToHandshakeHash(Message);
					tls1ParseCertificate(Body);
					break;
				case 21: // CertificateURL
					if (FState != ST_HELLO_DONE_SENT || !FCertificateRequested || FClientCertificateReceived
						|| !answers(FExtensions.getClientCertURLs()))
					{
						fail(TSBAlertDescription.adUnexpectedMessage);
						return;
					}
					addToHandshakeHash(Message);
					tls1ParseCertificateURL(Body);
					break;
				case 16: // ClientKeyExchange
					if (FState != ST_HELLO_DONE_SENT || (FCertificateRequested && !FClientCertificateReceived))
					{
						fail(TSBAlertDescription.adUnexpectedMessage);
						return;
					}
					addToHandshakeHash(Message);
					tls1ParseClientKeyExchange(Body);
					break;
				case 15: // CertificateVerify
					if (FState != ST_KEY_EXCHANGE_RECEIVED || !clientCertificateSent() || FClientVerified)
					{
						fail(TSBAlertDescription.adUnexpectedMessage);
						return;
					}
					tls1ParseCertificateVerify(Body);
					addToHandshakeHash(Message);
					break;
				case 20: // Finished
					if (FState != ST_CHANGE_CIPHER_SPEC_RECEIVED)
					{
						fail(TSBAlertDescription.adUnexpectedMessage);
						return;
					}
					tls1ParseFinished(Body, Message);
					break;
				default:
					fail(TSBAlertDescription.adUnexpectedMessage);
			}
		}
		catch (ArrayIndexOutOfBoundsException | EElSSLError e)
		{
			fail(TSBAlertDescription.adDecodeError);
		}
	}

	// ---- the handshake: the hash

	protected final void addToHandshakeHash(byte[] Message)
	{
		FHandshakeMessages.write(Message, 0, Message.length);
	}

	/** The hash of the handshake messages so far: the suite's PRF hash in TLS 1.2, MD5 and SHA-1 before. */
	protected final byte[] handshakeHash()
	{
		byte[] Messages = FHandshakeMessages.toByteArray();
		if (FVersion == 16)
			return TElHashFunction.hash(TElHashFunction.class, FParams.CipherSuite.PRFHashAlgorithm, Messages, 0, Messages.length);
		return concat(TElHashFunction.hash(TElHashFunction.class, 28930, Messages, 0, Messages.length),
			TElHashFunction.hash(TElHashFunction.class, 28929, Messages, 0, Messages.length));
	}

	// ---- the PRF (RFC 5246 section 5, RFC 2246 section 5)

	protected final byte[] tls1PHash(int Algorithm, byte[] Secret, byte[] Seed, int Bytes)
	{
		TElHMACKeyMaterial Key = new TElHMACKeyMaterial(null);
		Key.setKey(Secret);
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		try
		{
			byte[] A = Seed;
			while (Out.size() < Bytes)
			{
				TElHashFunction Hash = new TElHashFunction(Algorithm, Key);
				Hash.update(A, 0, A.length);
				A = Hash.finish();
				Hash.Free();
				Hash = new TElHashFunction(Algorithm, Key);
				Hash.update(A, 0, A.length);
				Hash.update(Seed, 0, Seed.length);
				byte[] Block = Hash.finish();
				Hash.Free();
				Out.write(Block, 0, Block.length);
			}
		}
		finally
		{
			Key.Free();
		}
		return SBUtils.cloneArray(Out.toByteArray(), 0, Bytes);
	}

	protected final byte[] tls1PRF(byte[] Secret, byte[] Label, byte[] Seed, int Bytes)
	{
		byte[] LabelSeed = concat(Label, Seed);
		if (FVersion == 16)
			return tls1PHash(FParams.CipherSuite.PRFHashAlgorithm == 28933 ? 29444 : 29443, Secret, LabelSeed, Bytes);
		int Half = (Secret.length + 1) / 2;
		byte[] MD5 = tls1PHash(29446, SBUtils.cloneArray(Secret, 0, Half), LabelSeed, Bytes);
		byte[] SHA1 = tls1PHash(29441, SBUtils.cloneArray(Secret, Secret.length - Half, Half), LabelSeed, Bytes);
		for (int i = 0; i < Bytes; i++)
			MD5[i] ^= SHA1[i];
		return MD5;
	}

	// ---- the handshake: ClientHello

	/** The table index of suite First.Second in SBSSLClient's TLS tables, -1 when it is not there. */
	static int findSuite(int First, int Second)
	{
		for (int i = 0; i < SBSSLClient.TLS1Suites.length; i++)
			if ((SBSSLClient.TLS1SuitesFirsts[i] & 0xFF) == First && (SBSSLClient.TLS1SuitesSeconds[i] & 0xFF) == Second)
				return i;
		return -1;
	}

	/** Fills Suite from entry I of SBSSLClient's TLS tables. */
	static void fillSuite(int I, TSSLCipherSuite Suite)
	{
		Suite.Index = SBSSLClient.TLS1Suites[I];
		Suite.first = SBSSLClient.TLS1SuitesFirsts[I];
		Suite.second = SBSSLClient.TLS1SuitesSeconds[I];
		Suite.third = 0;
		Suite.Exportable = SBSSLClient.TLS1SuitesExportables[I];
		Suite.EncryptAlgorithm = SBSSLClient.TLS1SuitesEncryptions[I];
		Suite.DigestAlgorithm = SBSSLClient.TLS1SuitesDigests[I];
		Suite.KeyExchangeAlgorithm = SBSSLClient.TLS1SuitesExchanges[I];
		Suite.SignatureAlgorithm = SBSSLClient.TLS1SuitesSignatures[I];
		Suite.PRFHashAlgorithm = SBSSLClient.TLS1SuitesPRFs[I];
		Suite.HashSize = (byte) SBSSLClient.TLS1SuitesHashSizes[I];
		Suite.RealHashSize = Suite.HashSize;
		Suite.KeySize = (byte) SBSSLClient.TLS1SuitesKeySizes[I];
		Suite.IVSize = (byte) SBSSLClient.TLS1SuitesIVSizes[I];
		int Enc = Suite.EncryptAlgorithm.fpcOrdinal();
		Suite.AEADCipher = Enc >= 11 && Enc <= 15;
		Suite.BlockSize = (byte) blockSizeOf(Suite.EncryptAlgorithm);
		Suite.PaddingSize = 0;
	}

	static int blockSizeOf(TSBEncryptAlgorithm Algorithm)
	{
		switch (Algorithm)
		{
			case eaRC2:
			case eaDES:
			case ea3DES:
			case eaIDEA:
				return 8;
			case eaAES128:
			case eaAES256:
			case eaCamellia128:
			case eaCamellia256:
			case eaSeed:
				return 16;
			default:
				return 0;
		}
	}

	/** Whether entry I of the TLS tables needs TLS 1.2: an AEAD cipher, a SHA-256/384 MAC or PRF. */
	static boolean needsTLS12(int I)
	{
		int Enc = SBSSLClient.TLS1SuitesEncryptions[I].fpcOrdinal();
		TSBDigestAlgorithm Dig = SBSSLClient.TLS1SuitesDigests[I];
		return (Enc >= 11 && Enc <= 15) || Dig == TSBDigestAlgorithm.daSHA256 || Dig == TSBDigestAlgorithm.daSHA384;
	}

	/** The certificate of CertStorage with a private key of that kind (RSA 0, DSA 4, EC 21), null if none. */
	protected final TElX509Certificate findCertificate(int KeyAlgorithm)
	{
		if (FCertStorage == null)
			return null;
		for (int i = 0; i < FCertStorage.getCount(); i++)
		{
			TElX509Certificate Cert = FCertStorage.getCertificate(i);
			if (!Cert.getPrivateKeyExists())
				continue;
			if (Cert.getPublicKeyAlgorithm() == KeyAlgorithm)
				return Cert;
		}
		return null;
	}

	/**
	 * Whether the server has a key of that kind (RSA 0, DSA 4, EC 21) for suite I (table entry): in
	 * a certificate of CertStorage or, for another certificate type, one its handler gives for the suite.
	 */
	protected final boolean hasKey(int I, int KeyAlgorithm)
	{
		if (FCertHandler == null)
			return findCertificate(KeyAlgorithm) != null;
		byte[][] Data = new byte[1][];
		int[] PKType = new int[1], Algorithm = new int[1];
		TElKeyMaterial[] Key = new TElKeyMaterial[1];
		if (FCertHandler.getDataForRemote(SBSSLClient.TLS1Suites[I], SBSSLClient.TLS1SuitesExchanges[I], Data, 0) >= 0)
			FCertHandler.getRemoteKeyMaterial(Data[0], TElOpenPGPCertDescriptorType.cdtKey.fpcOrdinal(), PKType, Algorithm, Key);
		return KeyAlgorithm == (Key[0] instanceof TElRSAKeyMaterial ? 0 : Key[0] instanceof TElDSAKeyMaterial ? 4
			: Key[0] instanceof TElECKeyMaterial ? 21 : -1);
	}

	/**
	 * The certificate type the server takes from the types the client lists in Types (X.509 when it
	 * lists none): the first that is X.509 or has a handler; null when none is.
	 */
	protected final TElSSLCertificateType chooseCertType(TElCertificateTypeSSLExtension Types)
	{
		if (!Types.getEnabled())
			return TElSSLCertificateType.ctX509;
		for (int i = 0; i < Types.getCertTypesCount(); i++)
			if (Types.getCertType(i) == TElSSLCertificateType.ctX509 || getCertTypeHandler(Types.getCertType(i)) != null)
				return Types.getCertType(i);
		return null;
	}

	/** The key the server signs or decrypts with: that of its certificate, or the one the handler of its certificate type gives. */
	protected final TElPublicKeyMaterial serverKey()
	{
		return FCertHandler != null ? (TElPublicKeyMaterial) FCertHandler.getKeyMaterial() : FCertificate.getKeyMaterial();
	}

	/** Whether the client sent a certificate: an X.509 chain, or the key of another certificate type. */
	protected final boolean clientCertificateSent()
	{
		return FClientKey != null || (FClientChain != null && FClientChain.getCount() > 0);
	}

	/** The TLS id (RFC 4492) of an elliptic curve of TElECKeyMaterial, 0 when TLS has none for it. */
	static int tlsCurveOf(int Curve)
	{
		for (int Id = 1; Id <= 28; Id++)
			if (SBSSLCommon.getCurveByTlsCurve(Id) == Curve)
				return Id;
		return 0;
	}

	/** The curve of the ECDHE key: the first of the server's order that both sides take, 0 when none. */
	protected final int chooseCurve()
	{
		// secp256r1, secp384r1, secp521r1, the brainpool curves, then the other TLS curves
		int[] Order = { 23, 24, 25, 26, 27, 28, 22, 21, 19, 20, 18, 17, 16, 15, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };
		boolean ClientList = FPeerExtensions.getECCurves().getEnabled();
		boolean OwnList = false;
		for (int Id = 1; Id <= 28; Id++)
			OwnList |= FExtensions.getECCurves().isCurveEnabled(Id);
		for (int Id : Order)
		{
			if (ClientList && !FPeerExtensions.getECCurves().isCurveEnabled(Id))
				continue;
			if (OwnList && !FExtensions.getECCurves().isCurveEnabled(Id))
				continue;
			return Id;
		}
		return 0;
	}

	/** Whether the server can serve suite I (table entry) in Version: enabled, its keys and handlers there. */
	protected final boolean canUseSuite(int I, int Version)
	{
		if (!getCipherSuite(SBSSLClient.TLS1Suites[I]) || SBSSLClient.TLS1SuitesExportables[I])
			return false;
		if (Version < 16 && needsTLS12(I))
			return false;
		if (FUseDTLS && SBSSLClient.TLS1SuitesEncryptions[I] == TSBEncryptAlgorithm.eaRC4)
			return false;
		TSBSignatureAlgorithm Sig = SBSSLClient.TLS1SuitesSignatures[I];
		switch (SBSSLClient.TLS1SuitesExchanges[I])
		{
			case kaRSA:
				return hasKey(I, 0);
			case kaDHE:
				return Sig == TSBSignatureAlgorithm.saRSA ? hasKey(I, 0) : Sig == TSBSignatureAlgorithm.saDSA && hasKey(I, 4);
			case kaDHanon:
				return true;
			case kaECDHE_RSA:
				return hasKey(I, 0) && chooseCurve() != 0;
			case kaECDHE_ECDSA:
				return hasKey(I, 21) && chooseCurve() != 0;
			case kaECDH_anon:
				return chooseCurve() != 0;
			case kaPSK:
			case kaDHEPSK:
				return FOnKeyNeeded.method.code != null;
			case kaECDHE_PSK:
				return FOnKeyNeeded.method.code != null && chooseCurve() != 0;
			case kaRSAPSK:
				return FOnKeyNeeded.method.code != null && hasKey(I, 0);
			default:
				return false;
		}
	}

	/**
	 * The table entry of the suite the server picks from the client's list (two bytes each): the
	 * usable one with the highest priority, the client's first among equals; -1 when none is usable.
	 */
	protected final int chooseSuite(byte[] Suites, int Version)
	{
		int Best = -1;
		for (int p = 0; p + 1 < Suites.length; p += 2)
		{
			int I = findSuite(Suites[p] & 0xFF, Suites[p + 1] & 0xFF);
			if (I < 0 || !canUseSuite(I, Version))
				continue;
			if (Best < 0 || getCipherSuitePriority(SBSSLClient.TLS1Suites[I]) > getCipherSuitePriority(SBSSLClient.TLS1Suites[Best]))
				Best = I;
		}
		return Best;
	}

	/** The version (4, 8, 16) the server takes for a client offering Major.Minor; 0 when none fits. */
	protected final int chooseVersion(int Major, int Minor)
	{
		int Offered;
		if (FUseDTLS)
		{
			if (Major == 0xFE && Minor <= 0xFD)
				Offered = 16;
			else if ((Major == 0xFE && Minor == 0xFF) || (Major == 1 && Minor == 0))
				Offered = 8;
			else
				return 0;
			if (Offered == 16 && (FVersions & 16) != 0)
				return 16;
			return (FVersions & 8) != 0 ? 8 : 0;
		}
		if (Major != 3 || Minor < 1)
			return 0;
		Offered = Minor >= 3 ? 16 : Minor == 2 ? 8 : 4;
		for (int v = Offered; v >= 4; v >>= 1)
			if ((FVersions & v) != 0)
				return v;
		return 0;
	}

	protected final void setVersion(int Version)
	{
		FVersion = (short) Version;
		if (!FUseDTLS)
		{
			FSSLVersion.Major = 3;
			FSSLVersion.Minor = (byte) (Version == 16 ? 3 : Version == 8 ? 2 : 1);
		}
		else if ((getOptions() & 2) != 0 && Version == 8)
		{
			FSSLVersion.Major = 1;
			FSSLVersion.Minor = 0;
		}
		else
		{
			FSSLVersion.Major = (byte) 0xFE;
			FSSLVersion.Minor = (byte) (Version == 16 ? 0xFD : 0xFF);
		}
	}

	/** Reads the extensions of a ClientHello (from Ptr to End) into the peer's extensions. */
	protected final void tls1ParseExtensions(byte[] Buffer, int Ptr, int End)
	{
		int Len = ((Buffer[Ptr] & 0xFF) << 8) | (Buffer[Ptr + 1] & 0xFF);
		Ptr += 2;
		if (Ptr + Len != End)
			throw new EElSSLError("Malformed extensions");
		while (Ptr < End)
		{
			int Type = ((Buffer[Ptr] & 0xFF) << 8) | (Buffer[Ptr + 1] & 0xFF);
			int[] Read = new int[1];
			byte[] Data = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr + 2, End - Ptr - 2, 2, Read);
			Ptr += 2 + Read[0];
			TElCustomSSLExtension Ext = knownExtension(FPeerExtensions, Type);
			if (Type == 35)
			{
				FPeerExtensions.setStatelessTLS(true);
				continue;
			}
			if (Type == 9)
			{
				// cert_type (RFC 6091) lists the types of both certificates, where the client sends
				// no client_certificate_type or server_certificate_type (RFC 7250)
				for (TElCustomSSLExtension Types : new TElCustomSSLExtension[] { FPeerExtensions.getServerCertificateType(),
					FPeerExtensions.getClientCertificateType() })
					if (!Types.getEnabled() || Types.getExtensionType() == 9)
					{
						Types.setExtensionType(9);
						Types.setServer(false);
						Types.setExtensionData(Data);
						Types.setEnabled(true);
					}
				continue;
			}
			if (Ext == null)
			{
				FPeerExtensions.setOtherCount(FPeerExtensions.getOtherCount() + 1);
				Ext = FPeerExtensions.getOtherExtension(FPeerExtensions.getOtherCount() - 1);
			}
			Ext.setExtensionType(Type);
			Ext.setServer(false);
			Ext.setExtensionData(Data);
			Ext.setEnabled(true);
		}
	}

	/** The extension of Extensions with the type Type, null for a type it doesn't know. */
	static TElCustomSSLExtension knownExtension(TElCustomSSLExtensions Extensions, int Type)
	{
		switch (Type)
		{
			case 0:
				return Extensions.getServerName();
			case 1:
				return Extensions.getMaxFragmentLength();
			case 2:
				return Extensions.getClientCertURLs();
			case 3:
				return Extensions.getTrustedCAs();
			case 4:
				return Extensions.getTruncatedHMAC();
			case 5:
				return Extensions.getCertificateStatus();
			case 6:
				return Extensions.getUserName();
			case 10:
				return Extensions.getECCurves();
			case 11:
				return Extensions.getECPoints();
			case 12:
				return Extensions.getSRP();
			case 13:
				return Extensions.getSignatureAlgorithms();
			case 15:
				return Extensions.getHeartbeat();
			case 19:
				return Extensions.getClientCertificateType();
			case 20:
				return Extensions.getServerCertificateType();
			case 23:
				return Extensions.getExtendedMasterSecret();
			case 65281:
				return Extensions.getRenegotiationInfo();
			default:
				return null;
		}
	}

	/** A renegotiation the client asks for with a ClientHello: allowed as the settings and OnRenegotiationStart say. */
	protected final void tls1StartRenegotiation(byte[] Body, byte[] Message)
	{
		boolean Safe = FSecureRenegotiation;
		TSBBoolean Allow = TSBBoolean.assign(Safe || FRenegotiationAttackPreventionMode == TSBRenegotiationAttackPreventionMode.rapmCompatible);
		if (FOnRenegotiationStart.method.code != null)
			FOnRenegotiationStart.invoke(this, Safe, Allow);
		if (!Allow.value)
		{
			sendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adNoRenegotiation);
			return;
		}
		FRenegotiating = true;
		FState = ST_ALONE;
		tls1ParseClientHello(Body, Message);
	}

	/** Handles the ClientHello (RFC 5246 section 7.4.1.2) and answers it with the server's hello flight. */
	protected final void tls1ParseClientHello(byte[] Body, byte[] Message)
	{
		int Ptr = 0;
		int[] Read = new int[1];
		int Major = Body[0] & 0xFF, Minor = Body[1] & 0xFF;
		byte[] ClientRandom = SBUtils.cloneArray(Body, 2, 32);
		if (ClientRandom.length != 32)
			throw new EElSSLError("Short ClientHello");
		Ptr = 34;
		byte[] SessionID = SBSSLCommon.readLengthPrefixedArray(Body, Ptr, Body.length - Ptr, 1, Read);
		Ptr += Read[0];
		byte[] Cookie = new byte[0];
		if (FUseDTLS)
		{
			Cookie = SBSSLCommon.readLengthPrefixedArray(Body, Ptr, Body.length - Ptr, 1, Read);
			Ptr += Read[0];
		}
		byte[] Suites = SBSSLCommon.readLengthPrefixedArray(Body, Ptr, Body.length - Ptr, 2, Read);
		Ptr += Read[0];
		byte[] Compressions = SBSSLCommon.readLengthPrefixedArray(Body, Ptr, Body.length - Ptr, 1, Read);
		Ptr += Read[0];
		if (SessionID.length > 32 || Suites.length < 2 || (Suites.length & 1) != 0 || Compressions.length < 1)
			throw new EElSSLError("Malformed ClientHello");
		// DTLS: the client proves it gets the server's datagrams by returning the cookie
		if (FUseDTLS && FUseClientVerification && !FRenegotiating
			&& (FDTLSCookie.length == 0 || !SBUtils.compareMem(Cookie, FDTLSCookie) || Cookie.length != FDTLSCookie.length))
		{
			dtlsSendHelloVerifyRequest(Major, Minor);
			return;
		}
		addToHandshakeHash(Message);

		FPeerExtensions.clear();
		if (Ptr < Body.length)
			tls1ParseExtensions(Body, Ptr, Body.length);

		int Version = chooseVersion(Major, Minor);
		if (Version == 0 || (FRenegotiating && Version != FVersion))
		{
			fail(TSBAlertDescription.adProtocolVersion);
			return;
		}
		setVersion(Version);
		FClientHelloVersion = (Major << 8) | Minor;

		boolean Fallback = false, RenegotiationSCSV = false;
		for (int p = 0; p + 1 < Suites.length; p += 2)
		{
			int Code = ((Suites[p] & 0xFF) << 8) | (Suites[p + 1] & 0xFF);
			Fallback |= Code == SBSSLServer.FALLBACK_SCSV;
			RenegotiationSCSV |= Code == SBSSLServer.EMPTY_RENEGOTIATION_INFO_SCSV;
		}
		if (Fallback && !FUseDTLS && (FVersions & ~((Version << 1) - 1) & 28) != 0)
		{
			fail(TSBAlertDescription.adInappropriateFallback);
			return;
		}

		// secure renegotiation (RFC 5746 section 3.6 and 3.7)
		boolean RenegotiationInfo = FPeerExtensions.getRenegotiationInfo().getEnabled();
		if (!FRenegotiating)
		{
			if (RenegotiationInfo && FPeerExtensions.getRenegotiationInfo().getInfo().length != 0)
			{
				fail(TSBAlertDescription.adHandshakeFailure);
				return;
			}
			FSecureRenegotiation = RenegotiationInfo || RenegotiationSCSV;
			if (!FSecureRenegotiation && FRenegotiationAttackPreventionMode == TSBRenegotiationAttackPreventionMode.rapmStrict)
			{
				fail(TSBAlertDescription.adHandshakeFailure);
				return;
			}
		}
		else if (FSecureRenegotiation && (RenegotiationSCSV || !RenegotiationInfo
			|| !SBUtils.compareMem(FPeerExtensions.getRenegotiationInfo().getInfo(), FClientVerifyData)
			|| FPeerExtensions.getRenegotiationInfo().getInfo().length != FClientVerifyData.length))
		{
			fail(TSBAlertDescription.adHandshakeFailure);
			return;
		}
		else if (!FSecureRenegotiation && RenegotiationInfo)
		{
			fail(TSBAlertDescription.adHandshakeFailure);
			return;
		}
		doExtensionsReceived();

		boolean NullCompression = false;
		for (byte c : Compressions)
			NullCompression |= c == 0;
		if (!NullCompression)
		{
			fail(TSBAlertDescription.adHandshakeFailure);
			return;
		}

		FParams.ClientRandom = ClientRandom;
		FParams.ServerRandom = new byte[32];
		SBRandom.sbRndGenerate(FParams.ServerRandom, 0, 32);
		int Time = SBSSLClient.getSecondsCount();
		for (int i = 0; i < 4; i++)
			FParams.ServerRandom[i] = (byte) (Time >>> (24 - 8 * i));
		FResumed = false;
		FCertificateRequested = false;
		FClientCertificateReceived = false;
		FClientVerified = false;
		FAuthDone = false;
		Object[] ChainRef = new Object[] { FClientChain };
		SBUtils.freeAndNil(ChainRef);
		FClientChain = null;
		FClientKey = null;

		// the certificate types: from the client's lists, those the server has handlers for
		TElSSLCertificateType ServerType = chooseCertType(FPeerExtensions.getServerCertificateType());
		TElSSLCertificateType ClientType = FClientAuthentication ? chooseCertType(FPeerExtensions.getClientCertificateType())
			: TElSSLCertificateType.ctX509;
		if (ServerType == null || ClientType == null)
		{
			fail(TSBAlertDescription.adUnsupportedCertificate);
			return;
		}
		FCertHandler = ServerType == TElSSLCertificateType.ctX509 ? null : getCertTypeHandler(ServerType);
		FClientCertHandler = ClientType == TElSSLCertificateType.ctX509 ? null : getCertTypeHandler(ClientType);

		// a session of the pool is resumed when the client names it and it fits
		TSBSessionContext Session = null;
		if (SessionID.length > 0 && FSessionPool != null && !FRenegotiating)
			Session = (TSBSessionContext) FSessionPool.getContext(SessionID);
		int Suite = -1;
		if (Session != null && (Session.Version & 0xFFFF) == Version)
		{
			int I = Session.Version >>> 16;
			for (int p = 0; p + 1 < Suites.length; p += 2)
				if (I < SBSSLClient.TLS1Suites.length && (Suites[p] & 0xFF) == (SBSSLClient.TLS1SuitesFirsts[I] & 0xFF)
					&& (Suites[p + 1] & 0xFF) == (SBSSLClient.TLS1SuitesSeconds[I] & 0xFF) && getCipherSuite(SBSSLClient.TLS1Suites[I]))
					Suite = I;
		}
		if (Suite >= 0)
		{
			FResumed = true;
			FAuthDone = Session.AuthDone;
			FParams.SessionID = SBUtils.cloneArray(SessionID);
			FParams.MasterSecret = SBUtils.cloneArray(Session.MasterKey);
		}
		else
		{
			Suite = chooseSuite(Suites, Version);
			if (Suite < 0)
			{
				fail(TSBAlertDescription.adHandshakeFailure);
				return;
			}
			FParams.SessionID = new byte[FSessionPool != null ? 32 : 0];
			SBRandom.sbRndGenerate(FParams.SessionID, 0, FParams.SessionID.length);
		}
		fillSuite(Suite, FParams.CipherSuite);
		FUseExtendedMasterSecret = FPeerExtensions.getExtendedMasterSecret().getEnabled()
			&& FExtensions.getExtendedMasterSecret().getEnabled();

		if (FUseDTLS)
			dtlsInitFlight();
		tls1SendServerHello();
		if (FResumed)
		{
			tls1CalculateKeys();
			tls1SendChangeCipherSpecAndFinished();
			FState = ST_RESUMED_FINISHED_SENT;
			return;
		}
		tls1SendCertificate();
		tls1SendServerKeyExchange();
		if (FState == ST_CLOSED)
			return;
		tls1SendCertificateRequest();
		tls1SendHandshake(14, new byte[0]);
		tls1FlushHandshake(true);
		FState = ST_HELLO_DONE_SENT;
	}

	// ---- the handshake: the server's messages

	/** Queues a handshake message of the server (hashed; DTLS: as a flight record of fragments that fit a datagram). */
	protected final void tls1SendHandshake(int Type, byte[] Body)
	{
		int Len = Body.length;
		if (!FUseDTLS)
		{
			byte[] Message = new byte[4 + Len];
			Message[0] = (byte) Type;
			Message[1] = (byte) (Len >>> 16);
			Message[2] = (byte) (Len >>> 8);
			Message[3] = (byte) Len;
			System.arraycopy(Body, 0, Message, 4, Len);
			addToHandshakeHash(Message);
			FHandshakeOut.write(Message, 0, Message.length);
			return;
		}
		int Seq = FDTLSHandshakeMessageSeq;
		dtlsIncHandshakeMessageSeq();
		byte[] Header = dtlsHandshakeHeader(Type, Len, Seq, 0, Len);
		if (Type != 3)
			addToHandshakeHash(concat(Header, Body));
		int Room = Math.max(FDatagramSize - recordOverhead(FOutput) - 12, 64);
		int Offset = 0;
		do
		{
			int Chunk = Math.min(Room, Len - Offset);
			byte[] FragmentHeader = dtlsHandshakeHeader(Type, Len, Seq, Offset, Chunk);
			FDTLSFlight.add(new TElDTLSFlightItem(TSSL3ContentType.ctHandshake, FragmentHeader, 0, 12, Body, Offset, Chunk,
				FOutput.Epoch));
			Offset += Chunk;
		}
		while (Offset < Len);
	}

	static byte[] dtlsHandshakeHeader(int Type, int Len, int Seq, int Offset, int FragmentLen)
	{
		return new byte[] { (byte) Type, (byte) (Len >>> 16), (byte) (Len >>> 8), (byte) Len, (byte) (Seq >>> 8), (byte) Seq,
			(byte) (Offset >>> 16), (byte) (Offset >>> 8), (byte) Offset, (byte) (FragmentLen >>> 16), (byte) (FragmentLen >>> 8),
			(byte) FragmentLen };
	}

	/** Sends the queued handshake messages (DTLS: the flight; Retransmit: sent again until the client answers). */
	protected final void tls1FlushHandshake(boolean Retransmit)
	{
		if (!FUseDTLS)
		{
			byte[] Out = FHandshakeOut.toByteArray();
			FHandshakeOut.reset();
			if (Out.length > 0)
				sendRecord(TSSL3ContentType.ctHandshake, Out, 0, Out.length);
		}
		else if (Retransmit)
			dtlsFlushFlight();
		else
			sendFlight();
	}

	/** The 2-byte big-endian length of Data, then Data. */
	static byte[] vector16(byte[] Data)
	{
		return concat(new byte[] { (byte) (Data.length >>> 8), (byte) Data.length }, Data);
	}

	static byte[] vector8(byte[] Data)
	{
		return concat(new byte[] { (byte) Data.length }, Data);
	}

	static byte[] vector24(byte[] Data)
	{
		return concat(new byte[] { (byte) (Data.length >>> 16), (byte) (Data.length >>> 8), (byte) Data.length }, Data);
	}

	/** The arrays one after the other. */
	static byte[] concat(byte[]... Arrays)
	{
		return SBUtils.sbConcatMultipleArrays(Arrays);
	}

	protected final void tls1SendServerHello()
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		Out.write(FSSLVersion.Major);
		Out.write(FSSLVersion.Minor);
		Out.write(FParams.ServerRandom, 0, 32);
		byte[] SID = vector8(FParams.SessionID);
		Out.write(SID, 0, SID.length);
		Out.write(FParams.CipherSuite.first);
		Out.write(FParams.CipherSuite.second);
		Out.write(0);
		byte[][] Extensions = new byte[1][];
		tls1WriteExtensions(Extensions);
		Out.write(Extensions[0], 0, Extensions[0].length);
		tls1SendHandshake(2, Out.toByteArray());
	}

	/**
	 * The extensions of the ServerHello (a 2-byte length, then each extension; empty when there is
	 * none): the answers to the extensions the client sent that the server's own extensions enable,
	 * and those the protocol asks for (renegotiation_info, ec_point_formats).
	 */
	protected final void tls1WriteExtensions(byte[][] Buffer)
	{
		TSBSSLServerTls1WriteExtensionsVars nestedVars = new TSBSSLServerTls1WriteExtensionsVars();
		nestedVars.Extensions = new byte[0];
		TSBKeyExchangeAlgorithm Kex = FParams.CipherSuite.KeyExchangeAlgorithm;
		boolean ECC = Kex == TSBKeyExchangeAlgorithm.kaECDHE_RSA || Kex == TSBKeyExchangeAlgorithm.kaECDHE_ECDSA
			|| Kex == TSBKeyExchangeAlgorithm.kaECDH_anon || Kex == TSBKeyExchangeAlgorithm.kaECDHE_PSK;
		FHeartbeatAllowResponse = false;
		if (answers(FExtensions.getServerName()) && !FResumed)
			addExtension(nestedVars, FExtensions.getServerName());
		if (answers(FExtensions.getMaxFragmentLength()))
		{
			// the server takes the client's limit (RFC 6066 section 4) and answers with it
			FExtensions.getMaxFragmentLength().setExtensionData(FPeerExtensions.getMaxFragmentLength().getExtensionData());
			addExtension(nestedVars, FExtensions.getMaxFragmentLength());
			FMaxFragmentLength = 512 << FPeerExtensions.getMaxFragmentLength().getMaxLength().fpcOrdinal();
		}
		if (FPeerExtensions.getECPoints().getEnabled() && ECC)
			addExtension(nestedVars, FExtensions.getECPoints());
		if (FSecureRenegotiation)
		{
			FExtensions.getRenegotiationInfo().setInfo(concat(FClientVerifyData, FServerVerifyData));
			addExtension(nestedVars, FExtensions.getRenegotiationInfo());
		}
		if (answers(FExtensions.getHeartbeat()))
		{
			addExtension(nestedVars, FExtensions.getHeartbeat());
			FHeartbeatAllowResponse = true;
		}
		if (FUseExtendedMasterSecret)
			addExtension(nestedVars, FExtensions.getExtendedMasterSecret());
		// the certificate types taken: cert_type or server_certificate_type, client_certificate_type when a certificate is asked for
		if (FPeerExtensions.getServerCertificateType().getEnabled())
			addCertType(nestedVars, FExtensions.getServerCertificateType(), FPeerExtensions.getServerCertificateType(), FCertHandler);
		if (FClientAuthentication && FPeerExtensions.getClientCertificateType().getEnabled()
			&& FPeerExtensions.getClientCertificateType().getExtensionType() != 9)
			addCertType(nestedVars, FExtensions.getClientCertificateType(), FPeerExtensions.getClientCertificateType(), FClientCertHandler);
		for (int i = 0; i < FExtensions.getOtherCount(); i++)
		{
			TElCustomSSLExtension Ext = FExtensions.getOtherExtension(i);
			for (int j = 0; Ext.getEnabled() && j < FPeerExtensions.getOtherCount(); j++)
				if (FPeerExtensions.getOtherExtension(j).getExtensionType() == Ext.getExtensionType())
					addExtension(nestedVars, Ext);
		}
		doExtensionsPrepared();
		Buffer[0] = nestedVars.Extensions.length == 0 ? new byte[0] : vector16(nestedVars.Extensions);
	}

	/** Whether the server answers Own: the client sent it and the server enables it. */
	protected final boolean answers(TElCustomSSLExtension Own)
	{
		TElCustomSSLExtension Peer = knownExtension(FPeerExtensions, Own.getExtensionType());
		return Own.getEnabled() && Peer != null && Peer.getEnabled();
	}

	/** Appends Extension (in the server's form) to the extensions of the ServerHello. */
	static void addExtension(TSBSSLServerTls1WriteExtensionsVars nestedVars, TElCustomSSLExtension Extension)
	{
		Extension.setServer(true);
		byte[] Data = Extension.getExtensionData();
		int Type = Extension.getExtensionType();
		byte[] Ext = concat(new byte[] { (byte) (Type >>> 8), (byte) Type }, vector16(Data));
		nestedVars.Extensions = concat(nestedVars.Extensions, Ext);
	}

	/** Appends Own, of the type of the client's Peer, naming the certificate type of Handler (X.509 without one). */
	static void addCertType(TSBSSLServerTls1WriteExtensionsVars nestedVars, TElCertificateTypeSSLExtension Own, TElCertificateTypeSSLExtension Peer,
		TElSSLCertificateTypeHandler Handler)
	{
		Own.clearCertTypes();
		Own.addCertType(Handler == null ? TElSSLCertificateType.ctX509 : Handler.getCertificateType());
		Own.setExtensionType(Peer.getExtensionType());
		addExtension(nestedVars, Own);
	}

	/** The kind of certificate key the suite's exchange signs or decrypts with (RSA 0, DSA 4, EC 21), -1 for none. */
	static int keyAlgorithmOf(TSSLCipherSuite Suite)
	{
		switch (Suite.KeyExchangeAlgorithm)
		{
			case kaRSA:
			case kaRSAPSK:
			case kaECDHE_RSA:
				return 0;
			case kaDHE:
				return Suite.SignatureAlgorithm == TSBSignatureAlgorithm.saDSA ? 4 : 0;
			case kaECDHE_ECDSA:
				return 21;
			default:
				return -1;
		}
	}

	/**
	 * The server's Certificate: its certificate, with ForceCertificateChain the issuers CertStorage
	 * holds after it; for another certificate type, the data its handler gives (as the whole key).
	 */
	protected final void tls1SendCertificate()
	{
		int KeyAlgorithm = keyAlgorithmOf(FParams.CipherSuite);
		if (FCertHandler != null)
		{
			byte[][] Data = new byte[1][];
			FCertificate = null;
			if (KeyAlgorithm < 0 || FCertHandler.getDataForRemote(FParams.CipherSuite.Index, FParams.CipherSuite.KeyExchangeAlgorithm, Data,
				0) < 0)
				return;
			tls1SendHandshake(11, vector24(concat(new byte[] { (byte) TElOpenPGPCertDescriptorType.cdtKey.fpcOrdinal() },
				vector24(Data[0]))));
			return;
		}
		FCertificate = KeyAlgorithm < 0 ? null : findCertificate(KeyAlgorithm);
		if (FCertificate == null)
			return;
		ByteArrayOutputStream List = new ByteArrayOutputStream();
		TElX509Certificate Cert = FCertificate;
		java.util.ArrayList<TElX509Certificate> Sent = new java.util.ArrayList<TElX509Certificate>();
		while (Cert != null && !Sent.contains(Cert))
		{
			Sent.add(Cert);
			byte[] Data = vector24(Cert.getCertificateBinary());
			List.write(Data, 0, Data.length);
			if (!FForceCertificateChain || Cert.getSelfSigned())
				break;
			int Issuer = FCertStorage.getIssuerCertificate(Cert);
			Cert = Issuer >= 0 ? FCertStorage.getCertificate(Issuer) : null;
		}
		tls1SendHandshake(11, vector24(List.toByteArray()));
	}

	/** The hash (TLS id) the server signs with in TLS 1.2: the first of the client's signature_algorithms that fits the key. */
	protected final int chooseSignatureHash(int SigAlgorithm)
	{
		if (!FPeerExtensions.getSignatureAlgorithms().getEnabled())
			return 2;
		for (int i = 0; i < FPeerExtensions.getSignatureAlgorithms().getCount(); i++)
		{
			int Hash = FPeerExtensions.getSignatureAlgorithms().getHashAlgorithm(i);
			if (FPeerExtensions.getSignatureAlgorithms().getSigAlgorithm(i) == SigAlgorithm && Hash >= 2 && Hash <= 6)
				return Hash;
		}
		return 0;
	}

	/** The hash algorithm (TElHashFunction) of a TLS hash id. */
	static int hashAlgorithmOf(int TlsHash)
	{
		switch (TlsHash)
		{
			case 1:
				return 28930;
			case 3:
				return 28935;
			case 4:
				return 28932;
			case 5:
				return 28933;
			case 6:
				return 28934;
			default:
				return 28929;
		}
	}

	/**
	 * The signature of Data with the key of the server's certificate (RFC 5246 section 4.7): in TLS
	 * 1.2 preceded by the hash and signature ids, before it over MD5 and SHA-1 (RSA) or SHA-1.
	 */
	protected final byte[] signData(byte[] Data)
	{
		TElPublicKeyMaterial Key = serverKey();
		int SigAlgorithm = Key instanceof TElRSAKeyMaterial ? 1 : Key instanceof TElDSAKeyMaterial ? 2 : 3;
		int TlsHash = FVersion == 16 ? chooseSignatureHash(SigAlgorithm) : (SigAlgorithm == 1 ? 0 : 2);
		if (FVersion == 16 && TlsHash == 0)
			throw new EElSSLError("No signature algorithm in common");
		byte[] Digest;
		TElPublicKeyCrypto Crypto;
		if (TlsHash == 0)
			Digest = concat(TElHashFunction.hash(TElHashFunction.class, 28930, Data, 0, Data.length),
				TElHashFunction.hash(TElHashFunction.class, 28929, Data, 0, Data.length));
		else
			Digest = TElHashFunction.hash(TElHashFunction.class, hashAlgorithmOf(TlsHash), Data, 0, Data.length);
		if (SigAlgorithm == 1)
		{
			TElRSAPublicKeyCrypto RSA = new TElRSAPublicKeyCrypto();
			if (FVersion == 16)
			{
				RSA.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
				RSA.setUseAlgorithmPrefix(true);
				RSA.setHashAlgorithm(hashAlgorithmOf(TlsHash));
			}
			else
			{
				RSA.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
				RSA.setUseAlgorithmPrefix(false);
			}
			Crypto = RSA;
		}
		else if (SigAlgorithm == 2)
			Crypto = new TElDSAPublicKeyCrypto();
		else
			Crypto = new TElECDSAPublicKeyCrypto();
		try
		{
			Crypto.setHashAlgorithm(hashAlgorithmOf(TlsHash));
			Crypto.setInputIsHash(true);
			Crypto.setKeyMaterial(Key);
			int Size = Crypto.signDetached(Digest, 0, Digest.length, null, 0, 0);
			byte[] Sig = new byte[Size];
			Size = Crypto.signDetached(Digest, 0, Digest.length, Sig, 0, Size);
			Sig = vector16(SBUtils.cloneArray(Sig, 0, Size));
			if (FVersion == 16)
				Sig = concat(new byte[] { (byte) TlsHash, (byte) SigAlgorithm }, Sig);
			return Sig;
		}
		finally
		{
			Crypto.Free();
		}
	}

	/** The ServerKeyExchange of the DHE, ECDHE, anonymous and PSK-with-DH exchanges (RFC 5246 section 7.4.3, RFC 4492 section 5.4, RFC 4279). */
	protected final void tls1SendServerKeyExchange()
	{
		TSSLCipherSuite Suite = FParams.CipherSuite;
		TSBKeyExchangeAlgorithm Kex = Suite.KeyExchangeAlgorithm;
		byte[] Params;
		switch (Kex)
		{
			case kaDHE:
			case kaDHanon:
			case kaDHEPSK:
			{
				FDHParams = new TElDHKeyMaterial();
				if (FEnvironment == null)
					FDHParams.generate(SBSSLServer.G_SSLDHKeyLength);
				else
				{
					FEnvironment.FSharedResource.waitToRead();
					try
					{
						FDHParams.assign(FEnvironment.FDHParams);
					}
					finally
					{
						FEnvironment.FSharedResource.done();
					}
				}
				FDHSecret = new byte[FDHParams.getP().length - 1];
				SBRandom.sbRndGenerate(FDHSecret, 0, FDHSecret.length);
				FDHSecret[0] |= 1;
				TElDHPublicKeyCrypto DH = new TElDHPublicKeyCrypto();
				byte[] Y;
				try
				{
					DH.setKeyMaterial(FDHParams);
					Y = new byte[FDHParams.getP().length];
					int n = DH.encrypt(FDHSecret, 0, FDHSecret.length, Y, 0, Y.length);
					Y = stripZeros(SBUtils.cloneArray(Y, 0, n));
				}
				finally
				{
					DH.Free();
				}
				Params = concat(vector16(FDHParams.getP()), vector16(FDHParams.getG()), vector16(Y));
				break;
			}
			case kaECDHE_RSA:
			case kaECDHE_ECDSA:
			case kaECDH_anon:
			case kaECDHE_PSK:
			{
				FECCurve = chooseCurve();
				FECKey = new TElECKeyMaterial();
				FECKey.setCurve(SBSSLCommon.getCurveByTlsCurve(FECCurve));
				FECKey.generate();
				Params = concat(new byte[] { 3, (byte) (FECCurve >>> 8), (byte) FECCurve }, vector8(FECKey.getQ()));
				break;
			}
			default:
				return;
		}
		if (Kex == TSBKeyExchangeAlgorithm.kaDHEPSK || Kex == TSBKeyExchangeAlgorithm.kaECDHE_PSK)
			Params = concat(vector16(new byte[0]), Params);
		else if (Suite.SignatureAlgorithm != TSBSignatureAlgorithm.saAnonymous)
		{
			try
			{
				Params = concat(Params, signData(concat(FParams.ClientRandom, FParams.ServerRandom, Params)));
			}
			catch (EElSSLError e)
			{
				fail(TSBAlertDescription.adHandshakeFailure);
				return;
			}
		}
		tls1SendHandshake(12, Params);
	}

	static byte[] stripZeros(byte[] Value)
	{
		int i = 0;
		while (i < Value.length - 1 && Value[i] == 0)
			i++;
		return SBUtils.cloneArray(Value, i, Value.length - i);
	}

	/** With ClientAuthentication (and a suite with a server certificate), the CertificateRequest (RFC 5246 section 7.4.4). */
	protected final void tls1SendCertificateRequest()
	{
		if (!FClientAuthentication || keyAlgorithmOf(FParams.CipherSuite) < 0)
			return;
		FCertificateRequested = true;
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		byte[] Types = vector8(new byte[] { 1, 2, 64 }); // rsa_sign, dss_sign, ecdsa_sign
		Out.write(Types, 0, Types.length);
		if (FVersion == 16)
		{
			ByteArrayOutputStream Algs = new ByteArrayOutputStream();
			for (int Hash = 6; Hash >= 2; Hash--)
				for (int Sig = 1; Sig <= 3; Sig++)
				{
					Algs.write(Hash);
					Algs.write(Sig);
				}
			byte[] List = vector16(Algs.toByteArray());
			Out.write(List, 0, List.length);
		}
		ByteArrayOutputStream Names = new ByteArrayOutputStream();
		for (int i = 0; FClientCertStorage != null && i < FClientCertStorage.getCount(); i++)
		{
			byte[] Name = vector16(FClientCertStorage.getCertificate(i).getSubjectRDN().saveToBuffer());
			Names.write(Name, 0, Name.length);
		}
		byte[] CAs = vector16(Names.toByteArray());
		Out.write(CAs, 0, CAs.length);
		tls1SendHandshake(13, Out.toByteArray());
	}

	// ---- the handshake: the client's messages

	/**
	 * The client's Certificate: the chain, checked (OnCertificateValidate, else ClientCertStorage);
	 * for another certificate type, the descriptor type and the data, which its handler checks and reads the key of.
	 */
	protected final void tls1ParseCertificate(byte[] Body)
	{
		FClientCertificateReceived = true;
		int[] Read = new int[1];
		byte[] List = SBSSLCommon.readLengthPrefixedArray(Body, 0, Body.length, 3, Read);
		if (Read[0] != Body.length)
			throw new EElSSLError("Malformed Certificate");
		if (FClientCertHandler != null && List.length > 0)
		{
			byte[] Data = SBSSLCommon.readLengthPrefixedArray(List, 1, List.length - 1, 3, Read);
			int[] PKType = new int[1], Algorithm = new int[1];
			TElKeyMaterial[] Key = new TElKeyMaterial[1];
			if (FClientCertHandler.validateRemoteCert(Data, List[0]))
				FClientCertHandler.getRemoteKeyMaterial(Data, List[0], PKType, Algorithm, Key);
			if (!(Key[0] instanceof TElPublicKeyMaterial))
			{
				fail(TSBAlertDescription.adBadCertificate);
				return;
			}
			FClientKey = (TElPublicKeyMaterial) Key[0];
			return;
		}
		FClientChain = new TElX509CertificateChain();
		for (int Ptr = 0; Ptr < List.length;)
		{
			byte[] Der = SBSSLCommon.readLengthPrefixedArray(List, Ptr, List.length - Ptr, 3, Read);
			Ptr += Read[0];
			TElX509Certificate Cert = new TElX509Certificate();
			try
			{
				Cert.loadFromBuffer(Der);
			}
			catch (RuntimeException e)
			{
				fail(TSBAlertDescription.adBadCertificate);
				return;
			}
			FClientChain.add(Cert);
		}
		tls1CheckClientChain();
	}

	/** The client's chain is checked: an empty one only passes alRequestCert, each certificate has to be accepted. */
	protected final void tls1CheckClientChain()
	{
		if (FClientChain.getCount() == 0)
		{
			if (FAuthenticationLevel == TSBAuthenticationLevel.alRequireCert)
				fail(TSBAlertDescription.adHandshakeFailure);
			return;
		}
		for (int i = 0; i < FClientChain.getCount(); i++)
			if (!doCertificateValidate(FClientChain.getCertificate(i)))
			{
				fail(TSBAlertDescription.adBadCertificate);
				return;
			}
	}

	/**
	 * The client's CertificateURL (RFC 6066 section 5): OnCertificateURLs fetches the certificates the
	 * URLs name; each has to have the hash given with its URL. They are then the client's chain.
	 */
	protected final void tls1ParseCertificateURL(byte[] Body)
	{
		FClientCertificateReceived = true;
		TElClientCertURLsSSLExtension URLs = FPeerExtensions.getClientCertURLs();
		URLs.loadFromCertificateURL(Body);
		TElMemoryCertStorage Certificates = new TElMemoryCertStorage();
		try
		{
			if (FOnCertificateURLs.method.code != null)
				FOnCertificateURLs.invoke(this, URLs, Certificates);
			FClientChain = new TElX509CertificateChain();
			for (int i = 0; i < Certificates.getCount(); i++)
			{
				TElX509Certificate Cert = Certificates.getCertificate(i);
				byte[] Hash = TElHashFunction.hash(TElHashFunction.class, 28929, Cert.getCertificateBinary(), 0,
					Cert.getCertificateBinary().length);
				if (URLs.getChainType() == TSBCertChainType.cctIndividualCerts && (i >= URLs.getCount()
					|| !SBUtils.compareMem(Hash, URLs.getURL(i).getHash())))
				{
					fail(TSBAlertDescription.adBadCertificate);
					return;
				}
				TElX509Certificate Copy = new TElX509Certificate();
				Cert.clone(Copy, false);
				FClientChain.add(Copy);
			}
		}
		finally
		{
			Certificates.Free();
		}
		tls1CheckClientChain();
	}

	/** The client's ClientKeyExchange: the pre-master secret, then the master secret and the keys. */
	protected final void tls1ParseClientKeyExchange(byte[] Body)
	{
		if (FCertificateRequested && !clientCertificateSent()
			&& FAuthenticationLevel == TSBAuthenticationLevel.alRequireCert)
		{
			fail(TSBAlertDescription.adHandshakeFailure);
			return;
		}
		int[] Read = new int[1];
		int Ptr = 0;
		TSBKeyExchangeAlgorithm Kex = FParams.CipherSuite.KeyExchangeAlgorithm;
		byte[] PSK = null;
		if (Kex == TSBKeyExchangeAlgorithm.kaPSK || Kex == TSBKeyExchangeAlgorithm.kaDHEPSK
			|| Kex == TSBKeyExchangeAlgorithm.kaECDHE_PSK || Kex == TSBKeyExchangeAlgorithm.kaRSAPSK)
		{
			byte[] Identity = SBSSLCommon.readLengthPrefixedArray(Body, 0, Body.length, 2, Read);
			Ptr = Read[0];
			FPSKIdentity = new String(Identity, java.nio.charset.StandardCharsets.UTF_8);
			PSK = doKeyNeeded(FPSKIdentity);
			if (PSK.length == 0)
			{
				fail(TSBAlertDescription.adDecryptError);
				return;
			}
		}
		byte[] Other;
		switch (Kex)
		{
			case kaRSA:
			case kaRSAPSK:
				Other = rsaPreMasterSecret(SBSSLCommon.readLengthPrefixedArray(Body, Ptr, Body.length - Ptr, 2, Read));
				Ptr += Read[0];
				break;
			case kaDHE:
			case kaDHanon:
			case kaDHEPSK:
			{
				byte[] Yc = SBSSLCommon.readLengthPrefixedArray(Body, Ptr, Body.length - Ptr, 2, Read);
				Ptr += Read[0];
				Other = dhSharedSecret(Yc);
				break;
			}
			case kaPSK:
				Other = new byte[PSK.length];
				break;
			default:
			{
				byte[] Point = SBSSLCommon.readLengthPrefixedArray(Body, Ptr, Body.length - Ptr, 1, Read);
				Ptr += Read[0];
				Other = ecdhSharedSecret(Point);
				break;
			}
		}
		if (Ptr != Body.length)
			throw new EElSSLError("Malformed ClientKeyExchange");
		if (Other == null)
		{
			fail(TSBAlertDescription.adIllegalParameter);
			return;
		}
		FPreMasterSecret = PSK == null ? Other : concat(vector16(Other), vector16(PSK));
		FSessionHash = handshakeHash();
		tls1CalculateKeys();
		FState = ST_KEY_EXCHANGE_RECEIVED;
	}

	/**
	 * The RSA pre-master secret (RFC 5246 section 7.4.7.1): the decrypted one when it has 48 bytes
	 * and starts with the ClientHello version, random bytes otherwise (so the client learns nothing).
	 */
	protected final byte[] rsaPreMasterSecret(byte[] Encrypted)
	{
		byte[] Random = new byte[48];
		SBRandom.sbRndGenerate(Random, 0, 48);
		Random[0] = (byte) (FClientHelloVersion >>> 8);
		Random[1] = (byte) FClientHelloVersion;
		TElRSAPublicKeyCrypto RSA = new TElRSAPublicKeyCrypto();
		try
		{
			RSA.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
			RSA.setKeyMaterial(serverKey());
			byte[] Out = new byte[Encrypted.length];
			int n = RSA.decrypt(Encrypted, 0, Encrypted.length, Out, 0, Out.length);
			if (n == 48 && (Out[0] & 0xFF) == (FClientHelloVersion >>> 8) && (Out[1] & 0xFF) == (FClientHelloVersion & 0xFF))
				return SBUtils.cloneArray(Out, 0, 48);
		}
		catch (RuntimeException e)
		{
			// a padding error is answered as a wrong secret is
		}
		finally
		{
			RSA.Free();
		}
		return Random;
	}

	/** The DH shared secret with the client's public value Yc, leading zeros stripped; null for a bad value. */
	protected final byte[] dhSharedSecret(byte[] Yc)
	{
		TElDHKeyMaterial Peer = new TElDHKeyMaterial();
		TElDHPublicKeyCrypto DH = new TElDHPublicKeyCrypto();
		try
		{
			byte[] P = FDHParams.getP(), G = FDHParams.getG();
			Peer.loadPublic(P, 0, P.length, G, 0, G.length, Yc, 0, Yc.length);
			DH.setKeyMaterial(Peer);
			byte[] Z = new byte[P.length];
			int n = DH.decrypt(FDHSecret, 0, FDHSecret.length, Z, 0, Z.length);
			return stripZeros(SBUtils.cloneArray(Z, 0, n));
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			DH.Free();
			Peer.Free();
		}
	}

	/** The ECDH shared secret (the X coordinate) with the client's point; null for a bad point. */
	protected final byte[] ecdhSharedSecret(byte[] Point)
	{
		TElECDHPublicKeyCrypto ECDH = new TElECDHPublicKeyCrypto();
		try
		{
			ECDH.setKeyMaterial(FECKey);
			byte[] Z = new byte[(FECKey.getFieldBits() + 7) / 8];
			int n = ECDH.decrypt(Point, 0, Point.length, Z, 0, Z.length);
			return SBUtils.cloneArray(Z, 0, n);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			ECDH.Free();
		}
	}

	/** The client's CertificateVerify: its signature over the handshake so far with the key of its certificate. */
	protected final void tls1ParseCertificateVerify(byte[] Body)
	{
		byte[] Messages = FHandshakeMessages.toByteArray();
		TElPublicKeyMaterial Key = FClientKey != null ? FClientKey : FClientChain.getCertificate(0).getKeyMaterial();
		int Ptr = 0, TlsHash = 0;
		if (FVersion == 16)
		{
			TlsHash = Body[0] & 0xFF;
			Ptr = 2;
			// only the hashes the CertificateRequest lists (SHA-1 to SHA-512) are taken
			if (TlsHash < 2 || TlsHash > 6)
			{
				fail(TSBAlertDescription.adIllegalParameter);
				return;
			}
		}
		int[] Read = new int[1];
		byte[] Sig = SBSSLCommon.readLengthPrefixedArray(Body, Ptr, Body.length - Ptr, 2, Read);
		if (Ptr + Read[0] != Body.length)
			throw new EElSSLError("Malformed CertificateVerify");
		byte[] Digest;
		TElPublicKeyCrypto Crypto;
		if (Key instanceof TElRSAKeyMaterial)
		{
			TElRSAPublicKeyCrypto RSA = new TElRSAPublicKeyCrypto();
			if (FVersion == 16)
			{
				RSA.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
				RSA.setUseAlgorithmPrefix(true);
			}
			else
			{
				RSA.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
				RSA.setUseAlgorithmPrefix(false);
			}
			Crypto = RSA;
		}
		else if (Key instanceof TElDSAKeyMaterial)
			Crypto = new TElDSAPublicKeyCrypto();
		else if (Key instanceof TElECKeyMaterial)
			Crypto = new TElECDSAPublicKeyCrypto();
		else
		{
			fail(TSBAlertDescription.adUnsupportedCertificate);
			return;
		}
		if (FVersion != 16 && Key instanceof TElRSAKeyMaterial)
			Digest = concat(TElHashFunction.hash(TElHashFunction.class, 28930, Messages, 0, Messages.length),
				TElHashFunction.hash(TElHashFunction.class, 28929, Messages, 0, Messages.length));
		else
			Digest = TElHashFunction.hash(TElHashFunction.class, hashAlgorithmOf(FVersion == 16 ? TlsHash : 2), Messages, 0,
				Messages.length);
		boolean Ok;
		try
		{
			Crypto.setHashAlgorithm(hashAlgorithmOf(FVersion == 16 ? TlsHash : 2));
			Crypto.setInputIsHash(true);
			Crypto.setKeyMaterial(Key);
			Ok = Crypto.verifyDetached(Digest, 0, Digest.length, Sig, 0, Sig.length) == TSBPublicKeyVerificationResult.pkvrSuccess;
		}
		catch (RuntimeException e)
		{
			Ok = false;
		}
		finally
		{
			Crypto.Free();
		}
		if (!Ok)
		{
			fail(TSBAlertDescription.adDecryptError);
			return;
		}
		FClientVerified = true;
		FAuthDone = true;
	}

	/** The verify_data of a Finished (RFC 5246 section 7.4.9) of the client (Client) or the server. */
	protected final byte[] tls1CalculateFinishedDigest(boolean Client)
	{
		TByteArrayConst Label = Client ? SBSSLConstants.SB_SSL_CLIENT_FINISHED : SBSSLConstants.SB_SSL_SERVER_FINISHED;
		return tls1PRF(FParams.MasterSecret, TByteArrayConst.assign(Label), handshakeHash(), 12);
	}

	protected final void tls1ParseFinished(byte[] Body, byte[] Message)
	{
		byte[] Expected = tls1CalculateFinishedDigest(true);
		if (Body.length != Expected.length || !SBUtils.compareMem(Body, Expected))
		{
			fail(TSBAlertDescription.adDecryptError);
			return;
		}
		addToHandshakeHash(Message);
		FClientVerifyData = Expected;
		if (!FResumed)
		{
			if (FUseDTLS)
				dtlsInitFlight();
			tls1SendChangeCipherSpecAndFinished();
		}
		else if (FUseDTLS)
			dtlsStopRetransmissionTimer();
		tls1HandshakeDone();
	}

	/** The server's ChangeCipherSpec, then its Finished under the new keys. */
	protected final void tls1SendChangeCipherSpecAndFinished()
	{
		if (!FUseDTLS)
		{
			tls1FlushHandshake(false);
			sendRecord(TSSL3ContentType.ctChangeCipherSpec, new byte[] { 1 }, 0, 1);
		}
		else
			FDTLSFlight.add(new TElDTLSFlightItem(TSSL3ContentType.ctChangeCipherSpec, new byte[0], 0, 0, new byte[] { 1 }, 0, 1,
				FOutput.Epoch));
		if (FUseDTLS)
		{
			FPrevOutput = FOutput;
			FPrevServerSeqNum = FServerSeqNum;
			FPendingOutput.Epoch = FOutput.Epoch + 1;
		}
		FOutput = FPendingOutput;
		FPendingOutput = null;
		FServerSeqNum = 0;
		FServerVerifyData = tls1CalculateFinishedDigest(false);
		tls1SendHandshake(20, FServerVerifyData);
		// resumed: the client's ChangeCipherSpec and Finished are still to come, and they answer this flight
		tls1FlushHandshake(FResumed);
	}

	/** The handshake is done: the session goes to the pool, the connection opens (or the renegotiation ends). */
	protected final void tls1HandshakeDone()
	{
		FState = ST_ESTABLISHED;
		FHandshakeMessages.reset();
		if (clientCertificateSent() && FClientVerified)
			FAuthDone = true;
		if (FSessionPool != null && !FResumed && FParams.SessionID.length > 0)
		{
			int I = findSuite(FParams.CipherSuite.first & 0xFF, FParams.CipherSuite.second & 0xFF);
			// the pool keeps the version in the low 16 bits of Version and the suite's table entry above
			FSessionFreeOnRelease.value = true;
			FSessionPool.add(this, FVersion | (I << 16), FParams.MasterSecret, FParams.SessionID, FAuthDone, null,
				FSessionFreeOnRelease);
		}
		FActive = true;
		doOpenConnection();
		FRenegotiating = false;
	}

	/** The master secret (or, resumed, the session's) and the key block: the pending protection of both directions. */
	protected final void tls1CalculateKeys()
	{
		TSSLCipherSuite Suite = FParams.CipherSuite;
		if (!FResumed)
		{
			if (FUseExtendedMasterSecret)
				FParams.MasterSecret = tls1PRF(FPreMasterSecret, TByteArrayConst.assign(SBSSLConstants.SB_SSL_EXTENDED_MASTER_SECRET),
					FSessionHash, 48);
			else
				FParams.MasterSecret = tls1PRF(FPreMasterSecret, TByteArrayConst.assign(SBSSLConstants.SB_SSL_MASTER_SECRET),
					concat(FParams.ClientRandom, FParams.ServerRandom), 48);
			byte[][] SecretRef = new byte[][] { FPreMasterSecret };
			SBUtils.releaseArray(SecretRef);
			FPreMasterSecret = new byte[0];
		}
		int MACSize = Suite.HashSize & 0xFF, KeySize = Suite.KeySize & 0xFF, IVSize = Suite.IVSize & 0xFF;
		byte[] Block = tls1PRF(FParams.MasterSecret, TByteArrayConst.assign(SBSSLConstants.SB_SSL_KEY_EXPANSION),
			concat(FParams.ServerRandom, FParams.ClientRandom), 2 * (MACSize + KeySize + IVSize));
		int p = 0;
		FParams.ClientWriteMACSecret = SBUtils.cloneArray(Block, p, MACSize);
		p += MACSize;
		FParams.ServerWriteMACSecret = SBUtils.cloneArray(Block, p, MACSize);
		p += MACSize;
		FParams.ClientWriteKey = SBUtils.cloneArray(Block, p, KeySize);
		p += KeySize;
		FParams.ServerWriteKey = SBUtils.cloneArray(Block, p, KeySize);
		p += KeySize;
		FParams.ClientWriteIV = SBUtils.cloneArray(Block, p, IVSize);
		p += IVSize;
		FParams.ServerWriteIV = SBUtils.cloneArray(Block, p, IVSize);
		FPendingInput = createProtection(Suite, FParams.ClientWriteMACSecret, FParams.ClientWriteKey, FParams.ClientWriteIV, false);
		FPendingInput.Epoch = FInput.Epoch + 1;
		FPendingOutput = createProtection(Suite, FParams.ServerWriteMACSecret, FParams.ServerWriteKey, FParams.ServerWriteIV, true);
		FPendingOutput.Epoch = FOutput.Epoch + 1;
	}

	/** The symmetric algorithm (TElSymmetricCrypto) of a suite's cipher. */
	static int symmetricAlgorithmOf(TSBEncryptAlgorithm Algorithm)
	{
		switch (Algorithm)
		{
			case eaRC4:
				return 28673;
			case eaRC2:
				return 28676;
			case eaDES:
				return 28674;
			case ea3DES:
				return 28675;
			case eaIDEA:
				return 28692;
			case eaAES128:
			case eaAES128GCM:
				return 28677;
			case eaAES256:
			case eaAES256GCM:
				return 28679;
			case eaCamellia128:
			case eaCamellia256:
			case eaCamellia128GCM:
			case eaCamellia256GCM:
				return 28690;
			case eaSeed:
				return 28704;
			case eaChaCha20Poly1305:
				return 28708;
			default:
				return 28682;
		}
	}

	/** The protection of one direction with a suite's keys. */
	protected final TRecordProtection createProtection(TSSLCipherSuite Suite, byte[] MACKey, byte[] Key, byte[] IV, boolean Encrypt)
	{
		TRecordProtection result = new TRecordProtection();
		result.Suite = new TSSLCipherSuite();
		Suite.fpcDeepCopy(result.Suite);
		result.MACKey = MACKey;
		int Alg = symmetricAlgorithmOf(Suite.EncryptAlgorithm);
		TElSymmetricCryptoFactory Factory = new TElSymmetricCryptoFactory();
		try
		{
			if (Suite.EncryptAlgorithm == TSBEncryptAlgorithm.eaChaCha20Poly1305)
				result.Crypto = Factory.createInstance(Alg, 29462, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
			else
				result.Crypto = Factory.createInstance(Alg, Suite.AEADCipher ? TSBSymmetricCryptoMode.cmGCM : TSBSymmetricCryptoMode.cmDefault);
		}
		finally
		{
			Factory.Free();
		}
		if (result.Crypto == null)
			throw new EElSSLError("Unsupported cipher");
		TElSymmetricKeyMaterial KeyMaterial = new TElSymmetricKeyMaterial((ObnoRix.Base.TElCustomCryptoProvider) null);
		KeyMaterial.setKey(Key);
		if (Suite.AEADCipher)
			result.IV = IV;
		else if (!result.Crypto.getIsStreamCipher())
			KeyMaterial.setIV(IV);
		result.Crypto.setKeyMaterial(KeyMaterial);
		result.Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
		if (Encrypt)
			result.Crypto.initializeEncryption();
		else
			result.Crypto.initializeDecryption();
		return result;
	}

	// ---- DTLS

	/** A HelloVerifyRequest (RFC 6347 section 4.2.1) with a new cookie; it goes out at once and is not kept for sending again. */
	protected final void dtlsSendHelloVerifyRequest(int Major, int Minor)
	{
		FDTLSCookie = generateCookie();
		byte[] Body = concat(new byte[] { FSSLVersion.Major, FSSLVersion.Minor }, vector8(FDTLSCookie));
		int Seq = FDTLSIncomingHandshakeMessageSeq < 0 ? 0 : FDTLSIncomingHandshakeMessageSeq;
		byte[] Message = concat(dtlsHandshakeHeader(3, Body.length, Seq, 0, Body.length), Body);
		FDTLSHandshakeMessageSeq = Seq + 1;
		doSend(dtlsProtectRecord(TSSL3ContentType.ctHandshake, Message, FOutput.Epoch));
		// the next ClientHello starts the handshake again
		FDTLSIncomingHandshakeMessageSeq = -1;
		clearFlight(FDTLSIncomingFlight);
	}

	/** Handles the records of a datagram. */
	protected final void dtlsParseDatagram(byte[] Buffer, int Size)
	{
		FDTLSFlightResent = false;
		int Ptr = 0;
		while (Ptr + 13 <= Size && FState != ST_CLOSED)
		{
			int Type = Buffer[Ptr] & 0xFF;
			int Epoch = ((Buffer[Ptr + 3] & 0xFF) << 8) | (Buffer[Ptr + 4] & 0xFF);
			long SeqNum = 0;
			for (int i = 5; i < 11; i++)
				SeqNum = (SeqNum << 8) | (Buffer[Ptr + i] & 0xFF);
			int Len = ((Buffer[Ptr + 11] & 0xFF) << 8) | (Buffer[Ptr + 12] & 0xFF);
			if (Ptr + 13 + Len > Size)
				return;
			byte[] Body = SBUtils.cloneArray(Buffer, Ptr + 13, Len);
			Ptr += 13 + Len;
			// records of another epoch, and records already seen, are dropped
			if (Epoch != FInput.Epoch || dtlsIsPacketReceived(SeqNum, false) || Type < 20 || Type > 24)
				continue;
			tls1ParseRecord(Type, Body, SeqNum, Epoch);
		}
	}

	/** Takes the handshake fragments of a DTLS record; the messages that are whole are handled in order. */
	protected final void dtlsParseHandshakeRecord(byte[] Buffer)
	{
		int Ptr = 0;
		while (Ptr + 12 <= Buffer.length)
		{
			int Type = Buffer[Ptr] & 0xFF;
			int Len = ((Buffer[Ptr + 1] & 0xFF) << 16) | ((Buffer[Ptr + 2] & 0xFF) << 8) | (Buffer[Ptr + 3] & 0xFF);
			int Seq = ((Buffer[Ptr + 4] & 0xFF) << 8) | (Buffer[Ptr + 5] & 0xFF);
			int Offset = ((Buffer[Ptr + 6] & 0xFF) << 16) | ((Buffer[Ptr + 7] & 0xFF) << 8) | (Buffer[Ptr + 8] & 0xFF);
			int FragLen = ((Buffer[Ptr + 9] & 0xFF) << 16) | ((Buffer[Ptr + 10] & 0xFF) << 8) | (Buffer[Ptr + 11] & 0xFF);
			if (Ptr + 12 + FragLen > Buffer.length || Offset + FragLen > Len)
				return;
			if (Type == 1 && FState == ST_ALONE && FDTLSIncomingHandshakeMessageSeq < 0)
				FDTLSIncomingHandshakeMessageSeq = Seq - 1;
			if (Seq <= FDTLSIncomingHandshakeMessageSeq)
			{
				// the client sent its flight again: it lacks the server's answer
				if (!FDTLSFlightResent && !FDTLSFlight.isEmpty())
				{
					FDTLSFlightResent = true;
					sendFlight();
				}
			}
			else
				FDTLSIncomingFlight.add(new TElDTLSFlightItem(Type, Len, Seq, Offset, FragLen, Buffer, Ptr + 12));
			Ptr += 12 + FragLen;
		}
		int Next = FDTLSIncomingHandshakeMessageSeq + 1;
		byte[] Body;
		while (FState != ST_CLOSED && (Body = dtlsAssembleBody(Next)) != null)
		{
			int Type = dtlsGetHandshakePacketBySeq(Next);
			byte[] Message = concat(dtlsHandshakeHeader(Type, Body.length, Next, 0, Body.length), Body);
			FDTLSIncomingHandshakeMessageSeq = Next;
			tls1ParseHandshakeMessage(Type, Body, Message);
			if (FDTLSIncomingHandshakeMessageSeq < 0)
				return; // a HelloVerifyRequest went out: a new ClientHello is awaited
			Next = FDTLSIncomingHandshakeMessageSeq + 1;
		}
		// the fragments of the messages handled go once none of a later message is waiting
		boolean Waiting = false;
		for (int s = Next; s <= Next + 16; s++)
			Waiting |= dtlsGetHandshakePacketBySeq(s) >= 0;
		if (!Waiting)
			clearFlight(FDTLSIncomingFlight);
	}
}
