package ObnoRix.SSLClient;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SSLCommon.EElSecureClientError;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBCertificateTypeExtension;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass  
{
	/** [Advanced] Renegotiates an existing SSL/TLS session. */
	public final void resume() 
	{
		// Throws EElLicenseError unless the license covers the SSL client or the SSL server.
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

		if (((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) && (super.FEnabled)) {
			SBSSLClient.tickCounter();
		}
	
		// Every reset below happens under the lock. leaveCS runs in finally, so an exception from
		// a hello send still releases it.
		enterCS();
		try
		{
			super.FTotalBytesSent = 0;
			super.FTotalBytesReceived = 0;
			FConnectionOpened = false;
			FSecureHandshake = false;
			FClientCertificates.clear();
			FClientRawKeys.clear();
			FExtensions.clearAcceptableCAs();
			{byte[][] TempVar1 = new byte[1][];
			// setLength works through a one-element holder. The finally writes the holder back, so
			// the field holds the array even if setLength throws. This pattern repeats for every
			// buffer cleared below.
			try
			{
				system.fpc_initialize_array_dynarr(TempVar1, 0);
				TempVar1[0] = FPSKIdentityHint;
				SBUtils.setLength(TempVar1, 0);
				FPSKIdentityHint = TempVar1[0];
			}
			finally
			{
				FPSKIdentityHint = TempVar1[0];
			}
			}
			
			{byte[][] TempVar2 = new byte[1][];
			try
			{
				system.fpc_initialize_array_dynarr(TempVar2, 0);
				TempVar2[0] = FHandshakeSpool;
				SBUtils.setLength(TempVar2, 0);
				FHandshakeSpool = TempVar2[0];
			}
			finally
			{
				FHandshakeSpool = TempVar2[0];
			}
			}
			
			if (super.FUseDTLS) {
				FTLS1ClientSeqNum = 0;
				FTLS1ServerSeqNum = 0;
				FTLS1PrevClientSeqNum = 0;
				{byte[][] TempVar3 = new byte[1][];
				try
				{
					system.fpc_initialize_array_dynarr(TempVar3, 0);
					TempVar3[0] = FDTLSCookie;
					SBUtils.setLength(TempVar3, 0);
					FDTLSCookie = TempVar3[0];
				}
				finally
				{
					FDTLSCookie = TempVar3[0];
				}
				}
				
				FTLS1ClientEpoch = 0;
				FTLS1ServerEpoch = 0;
				super.FDTLSHandshakeMessageSeq = 0;
				// The incoming sequence starts at -1, one below the 0 used for the first outgoing
				// handshake message.
				super.FDTLSIncomingHandshakeMessageSeq = -1;
				FDTLSHelloVerifyRequestReceived = false;
				if (super.FDTLSRetransmissionTimer != null) {
					// The retransmission interval is reset only when a timer exists. Without a
					// timer, DTLS resume goes ahead with no retransmission timing.
					super.FDTLSRetransmissionTimer.setInterval(getTimerValue());
				}
			}
	
			if (super.FUseDTLS) {
				// The replay windows are reset after the sequence numbers and epochs are zeroed.
				// This way, packets from before resume are not judged against the new counters.
				dtlsResetPacketWindow();
				dtlsResetPrevPacketWindow();
			}
	
			// With SSL/TLS disabled, no handshake is sent. The connection is marked open and
			// active and is reported as non-secure right away.
			if (!super.FEnabled) 
			{
				super.FActive = true;
				FConnectionOpened = true;
				super.FConnectionInfo.initializeNonSecure();
				doOpenConnection();
			} 
			else 
			{
				// An enabled client can resume only after its session is closed, for example after
				// join().
				if (!FSessionClosed)
					throw new EElSecureClientError("Cannot renegotiate");
	
				FRenegotiating = true;
				FByteHandshakeBufferIndex = 0;
	
				// 1 sends the SSL2 hello, 2 sends the SSL3 hello, and 4, 8 or 16 send the TLS
				// hello. Any other value sends nothing, but FRenegotiating stays true.
				switch (super.FVersion) 
				{
					case 1:
						ssl2SendClientHello();
						break;
					case 2:
						ssl3SendClientHello();
						break;
					case 4:
					case 8:
					case 16:
						{
							// For DTLS, the hello is buffered between dtlsInitFlight and
							// dtlsFlushFlight so that it goes out as one flight. Sending it
							// outside this pair would skip the flight buffering.
							if (super.FUseDTLS) {
								dtlsInitFlight();
							}
							tls1SendClientHello(false);
							if (super.FUseDTLS) {
								dtlsFlushFlight();
							}
						}
						break;
				}
			}
		}
		finally
		{
			leaveCS();
		}
	}
	
	/** [Advanced] Fast reconnect feature for multiple connections. */
	public final void join(TElSSLClient ElSecureClient)
	{
		int i;

		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

		enterCS();
		try
		{
			// Version settings are copied from the other client before the switch below. The
			// switch picks the branch from that client's current version.
			super.FVersion = ((TElSSLClass)ElSecureClient).getCurrentVersion();
			super.FVersions = ((TElSSLClass)ElSecureClient).getVersions();
			((TElSSLClass)ElSecureClient).FSSLVersion.fpcDeepCopy(super.FSSLVersion);
			// Marking the session closed here is what lets a later resume() on an enabled client
			// send a hello. resume() throws "Cannot renegotiate" unless FSessionClosed is true.
			FSessionClosed = true;
			FSessionTicket = SBUtils.cloneArray(ElSecureClient.FSessionTicket);
			// copy the cipher suite settings, indices 0..232
			for (i = -1; i < 232; i++) 
			{
				// i runs from -1 to 231, so the index i + 1 covers 0 through 232, which is 233
				// calls. The other client's whole cipher suite table is copied, not just the
				// suites that are enabled.
				setCipherSuite((short)(i + 1), ((TElSSLClass)ElSecureClient).getCipherSuite((short)(i + 1)));
			}
			switch (((TElSSLClass)ElSecureClient).getCurrentVersion()) 
			{
				case 1:
					{
						// ssl2Initialize runs before the SSL2 key material is copied in. ssl3Init
						// and tls1Init run after their copies, so keep each order as it is.
						ssl2Initialize();
						FSSL2SessionID = SBStrUtils.copy(ElSecureClient.FSSL2SessionID, 0, ElSecureClient.FSSL2SessionID != null ? ElSecureClient.FSSL2SessionID.length : 0);
						FSSL2MasterKey = SBStrUtils.copy(ElSecureClient.FSSL2MasterKey, 0, ElSecureClient.FSSL2MasterKey != null ? ElSecureClient.FSSL2MasterKey.length : 0);
						ElSecureClient.FSSL2CurrentCipherSuite.fpcDeepCopy(FSSL2CurrentCipherSuite);
					}						
					break;
				case 2:
					{
						{byte[][] TempVar4 = new byte[1][];
						try
						{
							system.fpc_initialize_array_dynarr(TempVar4, 0);
							TempVar4[0] = FSSL3SessionID;
							// The session ID is resized to the other client's length, or 0 when
							// that is null. The sbMove below then copies exactly that many bytes.
							SBUtils.setLength(TempVar4, ElSecureClient.FSSL3SessionID != null ? ElSecureClient.FSSL3SessionID.length : 0);
							FSSL3SessionID = TempVar4[0];
						}
						finally
						{
							FSSL3SessionID = TempVar4[0];
						}
						}
						
						SBUtils.sbMove(ElSecureClient.FSSL3SessionID, 0, (byte[])FSSL3SessionID, 0, FSSL3SessionID != null ? FSSL3SessionID.length : 0);
						// This always copies exactly 48 bytes, the SSL3/TLS master secret length.
						// Both master secret arrays must already hold at least 48 bytes.
						SBUtils.sbMove(ElSecureClient.FSSL3MasterSecret, 0, (byte[])FSSL3MasterSecret, 0, 48);
						ElSecureClient.FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3CurrentCipherSuite);
						ssl3Init();
					}						
					break;
				case 4:
				case 8:
				case 16:
					{
						{byte[][] TempVar5 = new byte[1][];
						try
						{
							system.fpc_initialize_array_dynarr(TempVar5, 0);
							TempVar5[0] = FTLS1SessionID;
							SBUtils.setLength(TempVar5, ElSecureClient.FTLS1SessionID != null ? ElSecureClient.FTLS1SessionID.length : 0);
							FTLS1SessionID = TempVar5[0];
						}
						finally
						{
							FTLS1SessionID = TempVar5[0];
						}
						}
						
						SBUtils.sbMove(ElSecureClient.FTLS1SessionID, 0, (byte[])FTLS1SessionID, 0, FTLS1SessionID != null ? FTLS1SessionID.length : 0);
						// This is the same fixed 48-byte copy as the SSL3 branch.
						// FTLS1MasterSecret is not resized here.
						SBUtils.sbMove(ElSecureClient.FTLS1MasterSecret, 0, (byte[])FTLS1MasterSecret, 0, 48);
						ElSecureClient.FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1CurrentCipherSuite);
						// Only the TLS branch carries over the max fragment length. The SSL2 and
						// SSL3 branches leave it unchanged.
						FMaxFragmentLength = ElSecureClient.FMaxFragmentLength;
						tls1Init();
					}
					break;
			}
		}
		finally
		{
			leaveCS();
		}
		
	}
	
	/** [Advanced] Renegotiates the existing SSL/TLS session, substituting new ciphers for the old ones. */
	public final void renegotiateCiphers() 
	{
		// Both checks run before the lock is taken. A closed session, or SSL2 (version 1), fails
		// without touching any state.
		if (!getActive())
			throw new EElSecureClientError("Session closed, ciphers cannot be renegotiated");
	
		if (super.FVersion == 1) 
		{
			throw new EElSecureClientError("Action is unsupported by current protocol version");
		}
	
		enterCS();
		try
		{
			FClientCertificates.clear();
			FClientRawKeys.clear();
			FExtensions.clearAcceptableCAs();
			{byte[][] TempVar6 = new byte[1][];
			try
			{
				system.fpc_initialize_array_dynarr(TempVar6, 0);
				TempVar6[0] = FPSKIdentityHint;
				SBUtils.setLength(TempVar6, 0);
				FPSKIdentityHint = TempVar6[0];
			}
			finally
			{
				FPSKIdentityHint = TempVar6[0];
			}
			}
			
			{byte[][] TempVar7 = new byte[1][];
			try
			{
				system.fpc_initialize_array_dynarr(TempVar7, 0);
				TempVar7[0] = FHandshakeSpool;
				SBUtils.setLength(TempVar7, 0);
				FHandshakeSpool = TempVar7[0];
			}
			finally
			{
				FHandshakeSpool = TempVar7[0];
			}
			}
			
			// The peer's extensions are cleared and disabled, so none from the previous handshake
			// stay in effect for the new one.
			FPeerExtensions.clear();
			FPeerExtensions.disableAll();
			super.FDTLSHandshakeMessageSeq = 0;
			{byte[][] TempVar8 = new byte[1][];
			try
			{
				system.fpc_initialize_array_dynarr(TempVar8, 0);
				TempVar8[0] = FDTLSCookie;
				SBUtils.setLength(TempVar8, 0);
				FDTLSCookie = TempVar8[0];
			}
			finally
			{
				FDTLSCookie = TempVar8[0];
			}
			}
			
			// Unlike resume(), this marks the handshake secure and sets FRenegotiating to false.
			FSecureHandshake = true;
			FByteHandshakeBufferIndex = 0;
			FRenegotiating = false;
	
			if (!super.FEnabled) 
			{
				super.FActive = true;
				FConnectionOpened = true;
				super.FConnectionInfo.initializeNonSecure();
				doOpenConnection();
			} 
			else 
			{
				switch (super.FVersion) 
				{
					// Version 1 was rejected above. Any value other than 2, 4, 8 or 16 sends no
					// hello.
					case 2:
						ssl3GetCipherSuites();
						ssl3SendClientHello();
						break;
					case 4:
					case 8:
					case 16:
						{
							// When the negotiated hash is not truncated, the truncated HMAC
							// extension is turned off for the new hello.
							if (FTLS1CurrentCipherSuite.RealHashSize == FTLS1CurrentCipherSuite.HashSize) {
								((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC()).setEnabled(false);
							}
	
							// The cipher suite list is rebuilt before the hello is built, so the
							// hello carries the current suite settings.
							tls1GetCipherSuites();
							if (super.FUseDTLS) {
								if (super.FDTLSRetransmissionTimer != null) {
									super.FDTLSRetransmissionTimer.setInterval(getTimerValue());
								}
								dtlsInitFlight();
							}
	
							tls1SendClientHello(false);
							if (super.FUseDTLS) {
								dtlsFlushFlight();
							}
						}
						break;
				}
			}
		}
		finally
		{
			leaveCS();
		}
	}
	
	/** Adds a certificate type to the array of certificate types. */
	public final void addCertificateType(TElSSLCertificateType C_Type) 
	{
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setEnabled(true);
		FExtensions.getServerCertificateType().addCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType((short)9);
	}
	
	/** Deletes a certificate type from the array of certificate types. */
	public final void delCertificateType(TElSSLCertificateType C_Type) 
	{
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setEnabled(true);
		FExtensions.getServerCertificateType().delCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType((short)9);
	}
	
	/** Returns the number of items in the certificate type array. */
	public final int getCertTypesCount() 
	{
		int result = 0;
		result = FExtensions.getServerCertificateType().getCertTypesCount();
		
		return result;
	}
	
	/** Clears the certificate type array. */
	public final void clearCertificateType() 
	{
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setEnabled(true);
		FExtensions.getServerCertificateType().clearCertTypes();
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType((short)9);
	}
	
	/** Adds a certificate type to the array of certificate types. */
	public final void addClientCertificateType(TElSSLCertificateType C_Type) 
	{
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(true);
		FExtensions.getClientCertificateType().addCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType((short)19);
	}
	
	/** Deletes a certificate type from the array of certificate types. */
	public final void delClientCertificateType(TElSSLCertificateType C_Type) 
	{
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(true);
		FExtensions.getClientCertificateType().delCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType((short)19);
	}
	
	/** Returns the number of items in the certificate type array. */
	public final int getClientCertTypesCount() 
	{
		int result = 0;
		result = FExtensions.getClientCertificateType().getCertTypesCount();
	
		return result;
	}
	
	/** Clears the certificate type array. */
	public final void clearClientCertificateType() 
	{
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(true);
		FExtensions.getClientCertificateType().clearCertTypes();
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType((short)19);
	}
	
	public final TElSSLCertificateType tElSSLClient$CertTypes$public$getter$470(int Index) 
	{
		// The ctX509 default is always overwritten by fGetCertType. This accessor returns the same
		// result as getCertType.
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetCertType(Index);
		return result;
	}
	
	public final void tElSSLClient$CertTypes$public$setter$471(int Index, TElSSLCertificateType Value) 
	{
		fSetCertType(Index, Value);
	}
	
	public final TElSSLCertificateType tElSSLClient$ClientCertTypes$public$getter$474(int Index) 
	{
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetClientCertType(Index);
		return result;
	}
	
	public final void tElSSLClient$ClientCertTypes$public$setter$475(int Index, TElSSLCertificateType Value) 
	{
		fSetClientCertType(Index, Value);
	}
	
	public final boolean tElSSLClient$ECCurves$public$getter$478(int Index) 
	{
		boolean result = false;
		result = fGetECCurves(Index);
		return result;
	}
	
	public final void tElSSLClient$ECCurves$public$setter$479(int Index, boolean Enabled) 
	{
		fSetECCurves(Index, Enabled);
	}
	
	public final boolean tElSSLClient$ECPoints$public$getter$482(int Index) 
	{
		boolean result = false;
		result = fGetECPoints(Index);
		return result;
	}
	
	public final void tElSSLClient$ECPoints$public$setter$483(int Index, boolean Enabled) 
	{
		fSetECPoints(Index, Enabled);
	}

	public final TElSSLCertificateType getCertType(int Index) 
	{
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetCertType(Index);
		return result;
	}
	
	public final void setCertType(int Index, TElSSLCertificateType Value) 
	{
		fSetCertType(Index, Value);
	}
	
	public final TElSSLCertificateType getClientCertType(int Index) 
	{
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetClientCertType(Index);
		return result;
	}

	public final void setClientCertType(int Index, TElSSLCertificateType Value) 
	{
		fSetClientCertType(Index, Value);
	}
	
	/** Used to enable and disable the curves. */
	public final void setECCurves(int Index, boolean Enabled) 
	{
		fSetECCurves(Index, Enabled);
	}
	
	/** Used to enable or disable compressed and/or uncompressed points in specific curve for usage in connections. */
	public final void setECPoints(int Index, boolean Enabled)
	{
		fSetECPoints(Index, Enabled);
	}

	/** Specifies whether SSL/TLS is used; when disabled, the connection is opened without security. */
	public boolean getEnabled(){	boolean result = false;
		result = super.FEnabled;
		return result;
	}
	
	public void setEnabled(boolean newValue){ super.FEnabled = newValue;
	}

	/** Allows customizing the cryptographic algorithms used for cryptographic operations. */
	public TElCustomCryptoProviderManager getCryptoProviderManager(){	TElCustomCryptoProviderManager result = null;
		result = (TElCustomCryptoProviderManager)FCryptoProviderManager;
		return result;
	}	
	
	/** A convenience property to access the value of the certificate type extension to be used in the latest negotiation */
	public TSBCertificateTypeExtension getUsedCertificateTypeExtension(){	TSBCertificateTypeExtension result = TSBCertificateTypeExtension.cteAuto;
		result = FUsedCertificateTypeExtension;
		return result;
	}
	
	public void setUsedCertificateTypeExtension(TSBCertificateTypeExtension newValue){ FUsedCertificateTypeExtension = newValue;
	}
	
	/** Enables or disables the extended master secret extension. */
	public boolean getUseExtendedMasterSecret(){	boolean result = false;
		result = FUseExtendedMasterSecret;
		return result;
	}
	
	public void setUseExtendedMasterSecret(boolean newValue){ FUseExtendedMasterSecret = newValue;
	}
	
	/** Occurs when the connection is closed. */
	public TSBCloseConnectionEvent getOnCloseConnection(){	TSBCloseConnectionEvent result = new TSBCloseConnectionEvent();
		((FpcBaseProcVarType)FOnCloseConnection).fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * The setter copies into the existing field object, which must be non-null.
	 */
	public void setOnCloseConnection(TSBCloseConnectionEvent newValue){ newValue.fpcDeepCopy(FOnCloseConnection);
	}
	
	public TSBChooseCertificateEvent getOnCertificateChoose(){	TSBChooseCertificateEvent result = new TSBChooseCertificateEvent();
		((FpcBaseProcVarType)FOnCertificateChoose).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCertificateChoose(TSBChooseCertificateEvent newValue){ newValue.fpcDeepCopy(FOnCertificateChoose);
	}
	
	/** Occurs when the library needs a Certificate to authenticate the Client. */
	public TSBCertificateNeededEvent getOnCertificateNeeded(){	TSBCertificateNeededEvent result = new TSBCertificateNeededEvent();
		((FpcBaseProcVarType)FOnCertificateNeeded).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCertificateNeeded(TSBCertificateNeededEvent newValue){ newValue.fpcDeepCopy(FOnCertificateNeeded);
	}
	
	/** Occurs when the library needs a Certificate to authenticate the Client. */
	public TSBCertificateNeededExEvent getOnCertificateNeededEx(){	TSBCertificateNeededExEvent result = new TSBCertificateNeededExEvent();
		((FpcBaseProcVarType)FOnCertificateNeededEx).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCertificateNeededEx(TSBCertificateNeededExEvent newValue){ newValue.fpcDeepCopy(FOnCertificateNeededEx);
	}

	public TSBCertificateStatusEvent getOnCertificateStatus(){	TSBCertificateStatusEvent result = new TSBCertificateStatusEvent();
		((FpcBaseProcVarType)FOnCertificateStatus).fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCertificateStatus(TSBCertificateStatusEvent newValue){ newValue.fpcDeepCopy(FOnCertificateStatus);
	}

	// Fields
	protected boolean FConnectionOpened;
  protected TSBCloseConnectionEvent FOnCloseConnection;
  protected TSBChooseCertificateEvent FOnCertificateChoose;
  protected TSBCertificateNeededEvent FOnCertificateNeeded;
  protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
  protected TSBCertificateStatusEvent FOnCertificateStatus;
  protected TSBCertificateTypeExtension FUsedCertificateTypeExtension;

  protected int FByteHandshakeBufferIndex;

	protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
	protected byte[] FSSL2MasterKey;
	protected byte[] FSSL2SessionID;

	protected byte[] FSSL3MasterSecret;
	protected TSSL3CipherSuite FSSL3CurrentCipherSuite;

	protected long FTLS1ClientSeqNum;
	protected long FTLS1ServerSeqNum;

	protected long FTLS1PrevClientSeqNum;

	protected int FTLS1ClientEpoch;
	protected int FTLS1ServerEpoch;

	protected byte[] FTLS1SessionID;
	protected byte[] FTLS1MasterSecret;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;

  protected boolean FSecureHandshake;

	protected boolean FSessionClosed;
  protected boolean FRenegotiating;

	protected TElMemoryCertStorage FClientCertificates;
	protected TElKeyMaterialStorage FClientRawKeys;

	protected TElClientSSLExtensions FExtensions;
	protected TElServerSSLExtensions FPeerExtensions;

	protected byte[] FPSKIdentityHint;
	protected int FMaxFragmentLength;
	protected byte[] FHandshakeSpool;
	protected byte[] FDTLSCookie;

	protected boolean FDTLSHelloVerifyRequestReceived;
	protected byte[] FSessionTicket;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	protected boolean FUseExtendedMasterSecret;
	protected byte[] FSSL3SessionID;
}
