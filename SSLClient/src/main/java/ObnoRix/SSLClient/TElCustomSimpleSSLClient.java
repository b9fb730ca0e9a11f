package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDNSSettings;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSLCommon.EElSSLError;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLCommon.TSBSendEvent;
import org.freepascal.rtl.TObject;

/**
 * A TLS client over its own TCP socket (directly, through a SOCKS proxy or an HTTP proxy): open
 * connects to Address:Port and (when Enabled) makes the handshake; sendData and receiveData then
 * carry the application data. The TElSSLClient in FClient does the TLS part; its transport and data
 * events are handled here (doSend, doReceive, doData, doError, doCloseConnection). The socket
 * settings are kept here and given to the socket when it connects.
 */
public class TElCustomSimpleSSLClient extends TSBBaseObject
{
	protected TElSocket FSocket;
	protected TElSSLClient FClient;
	/** The last error the TLS client reported (0 for none). */
	protected int FErrorCode;
	/** The application data received and not read yet. */
	protected byte[] FDataBuffer = new byte[0];
	/** Set when the peer closed the connection. */
	protected boolean FClosed;
	protected int FSocketTimeout;
	protected int FIncomingSpeedLimit;
	protected int FOutgoingSpeedLimit;
	protected boolean FUseIPv6;
	protected TElClientSocketBinding FSocketBinding = new TElClientSocketBinding();
	protected TElSocketSettings FSocketSettings = new TElSocketSettings(null);
	protected boolean FUseSocks;
	protected int FSocksVersion = 1;
	protected int FSocksAuthentication;
	protected String FSocksServer = "";
	protected int FSocksPort = 1080;
	protected String FSocksUserCode = "";
	protected String FSocksPassword = "";
	protected boolean FSocksResolveAddress;
	protected boolean FSocksUseIPv6;
	protected boolean FUseWebTunneling;
	protected String FWebTunnelAddress = "";
	protected int FWebTunnelPort = 3128;
	protected int FWebTunnelAuthentication;
	protected String FWebTunnelUserId = "";
	protected String FWebTunnelPassword = "";
	protected TSBCertificateValidateEvent FOnCertificateValidate = new TSBCertificateValidateEvent();

	public TElCustomSimpleSSLClient(TObject Owner)
	{
		super();
		FSocket = new TElSocket();
		FClient = new TElSSLClient(this);
		FClient.setOnSend(new TSBSendEvent(this, "doSend", new Class[] { TObject.class, byte[].class }));
		FClient.setOnReceive(new TSBReceiveEvent(this, "doReceive", new Class[] { TObject.class, byte[].class, Integer.TYPE, TSBInteger.class }));
		FClient.setOnData(new TSBDataEvent(this, "doData", new Class[] { TObject.class, byte[].class }));
		FClient.setOnError(new TSBErrorEvent(this, "doError", new Class[] { TObject.class, Integer.TYPE, Boolean.TYPE, Boolean.TYPE }));
		FClient.setOnCloseConnection(new TSBCloseConnectionEvent(this, "doCloseConnection", new Class[] { TObject.class, TSBCloseReason.class }));
	}

	public TElCustomSimpleSSLClient()
	{
		this(null);
	}

	@Override
	public void Destroy()
	{
		if (getActive())
			close(true);
		FClient.Free();
		FSocket.Free();
		super.Destroy();
	}

	// ---- the handlers of the TLS client's events

	/** Sends what the TLS client gives to the socket. */
	protected void doSend(TObject Sender, byte[] Buffer)
	{
		int[] sent = new int[1];
		int off = 0;
		int len = Buffer == null ? 0 : Buffer.length;
		while (off < len)
		{
			if (FSocket.send(Buffer, off, len - off, sent) != 0)
			{
				FClosed = true;
				return;
			}
			off += sent[0];
		}
	}

	/** Reads what the socket has (up to MaxSize bytes) for the TLS client; a closed socket gives none. */
	protected void doReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)
	{
		Written.value = 0;
		if (FClosed || !FSocket.canReceive(0))
			return;
		if (FSocket.receive(Buffer, MaxSize, Written) != 0 || Written.value == 0)
			FClosed = true;
	}

	protected void doData(TObject Sender, byte[] Buffer)
	{
		FDataBuffer = SBUtils.sbConcatArrays(FDataBuffer, Buffer);
	}

	protected void doError(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote)
	{
		FErrorCode = ErrorCode;
	}

	protected void doCloseConnection(TObject Sender, TSBCloseReason CloseReason)
	{
		FClosed = true;
	}

	/** Hands the validation of the server's certificates to the OnCertificateValidate handler. */
	protected void doCertificateValidate(TObject Sender, TElX509Certificate Certificate, TSBBoolean Validate)
	{
		FOnCertificateValidate.invoke(this, Certificate, Validate);
	}

	// ---- connecting, sending and receiving

	/**
	 * Connects (with the socket settings) and, when Enabled, makes the TLS handshake. Raises
	 * EElSocketError when no connection comes about and EElSSLError (with the TLS error code) when
	 * the handshake fails.
	 */
	public void open()
	{
		connect(FClient::open);
	}

	/** open, behind the TLS client's licence check. */
	final void internalOpen()
	{
		connect(FClient::internalOpen);
	}

	/** open's work, with OpenTLS opening the TLS client on the connected socket. */
	private void connect(Runnable OpenTLS)
	{
		FErrorCode = 0;
		FClosed = false;
		FDataBuffer = new byte[0];
		FSocket.setUseIPv6(FUseIPv6);
		FSocket.setOutgoingLocalBinding(FSocketBinding);
		FSocket.applySettings(FSocketSettings);
		FSocket.setIncomingSpeedLimit(FIncomingSpeedLimit);
		FSocket.setOutgoingSpeedLimit(FOutgoingSpeedLimit);
		FSocket.setUseSocks(FUseSocks);
		FSocket.setSocksVersion(FSocksVersion);
		FSocket.setSocksAuthentication(FSocksAuthentication);
		FSocket.setSocksServer(FSocksServer);
		FSocket.setSocksPort(FSocksPort);
		FSocket.setSocksUserCode(FSocksUserCode);
		FSocket.setSocksPassword(FSocksPassword);
		FSocket.setSocksResolveAddress(FSocksResolveAddress);
		FSocket.setSocksUseIPv6(FSocksUseIPv6);
		FSocket.setUseWebTunneling(FUseWebTunneling);
		FSocket.setWebTunnelAddress(FWebTunnelAddress);
		FSocket.setWebTunnelPort(FWebTunnelPort);
		FSocket.setWebTunnelAuthentication(FWebTunnelAuthentication);
		FSocket.setWebTunnelUserId(FWebTunnelUserId);
		FSocket.setWebTunnelPassword(FWebTunnelPassword);
		FSocket.connect(FSocketTimeout);
		try
		{
			OpenTLS.run();
			waitForHandshake();
		}
		catch (RuntimeException e)
		{
			FSocket.close(true);
			throw e;
		}
	}

	/** Reads from the socket until the TLS client is active; raises EElSSLError when it fails or the time runs out. */
	protected final void waitForHandshake()
	{
		while (!FClient.getActive() && !FClosed && FErrorCode == 0)
		{
			if (!FSocket.canReceive(FSocketTimeout > 0 ? FSocketTimeout : -1))
				throw new EElSSLError(FErrorCode, "Timeout waiting for the TLS handshake");
			FClient.dataAvailable();
		}
		if (!FClient.getActive())
			throw new EElSSLError(FErrorCode, "TLS handshake failed");
	}

	/** Starts TLS on the open plain connection (e.g. after STARTTLS). */
	public void startTLS()
	{
		FClient.setEnabled(true);
		FClient.open();
		waitForHandshake();
	}

	/** Ends the connection: with Silent without sending close_notify. */
	public void close(boolean Silent)
	{
		try
		{
			if (FClient.getActive() && !FClosed)
				FClient.close(Silent);
		}
		finally
		{
			FSocket.close(true);
			FDataBuffer = new byte[0];
		}
	}

	public boolean getActive()
	{
		return FClient.getActive() && !FClosed;
	}

	/** Lets the TLS client read what the socket has. */
	public void dataAvailable()
	{
		FClient.dataAvailable();
	}

	/** Whether application data can be read within Timeout ms. */
	public boolean canReceive(int Timeout)
	{
		if (FDataBuffer.length > 0)
			return true;
		if (!getActive() || !FSocket.canReceive(Timeout))
			return false;
		FClient.dataAvailable();
		return FDataBuffer.length > 0;
	}

	public void sendData(byte[] Buffer, int StartIndex, int Count)
	{
		FClient.sendData(Buffer, StartIndex, Count);
	}

	public void sendData(byte[] Buffer, int Count)
	{
		sendData(Buffer, 0, Count);
	}

	public void sendData(byte[] Buffer)
	{
		sendData(Buffer, 0, Buffer == null ? 0 : Buffer.length);
	}

	public void sendText(String Text)
	{
		sendData(SBUtils.bytesOfString(Text));
	}

	/**
	 * Reads up to Count bytes of application data into Buffer from StartIndex on, waiting (up to the
	 * socket timeout each time) until some come, or all Count with ReadAll; returns the count read.
	 */
	public int receiveData(byte[] Buffer, int StartIndex, int Count, boolean ReadAll)
	{
		int got = 0;
		while (true)
		{
			int n = Math.min(FDataBuffer.length, Count - got);
			if (n > 0)
			{
				System.arraycopy(FDataBuffer, 0, Buffer, StartIndex + got, n);
				FDataBuffer = SBUtils.cloneArray(FDataBuffer, n, FDataBuffer.length - n);
				got += n;
			}
			if (got >= Count || (got > 0 && !ReadAll) || !getActive())
				return got;
			if (!FSocket.canReceive(FSocketTimeout > 0 ? FSocketTimeout : -1))
				return got;
			FClient.dataAvailable();
		}
	}

	/** The same with Size: the room on the way in, the count read on the way out. */
	public void receiveData(byte[] Buffer, TSBInteger Size, boolean ReadAll)
	{
		Size.value = receiveData(Buffer, 0, Size.value, ReadAll);
	}

	/** Validates the server's chain against CertStorage (see TElSSLClient.internalValidate). */
	public void internalValidate(TSBCertificateValidity[] Validity, int[] Reason)
	{
		FClient.internalValidate(Validity, Reason);
	}

	public void renegotiateCiphers()
	{
		FClient.renegotiateCiphers();
	}

	// ---- the TLS settings (of the TLS client)

	public void setEnabled(boolean Value)
	{
		FClient.setEnabled(Value);
	}

	public TElCustomCertStorage getCertStorage()
	{
		return FClient.getCertStorage();
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FClient.setCertStorage(Value);
	}

	public TElCustomCertStorage getClientCertStorage()
	{
		return FClient.getClientCertStorage();
	}

	public void setClientCertStorage(TElCustomCertStorage Value)
	{
		FClient.setClientCertStorage(Value);
	}

	/** The cipher suite in use. */
	public short getCipherSuite()
	{
		return FClient.getCipherSuite();
	}

	public boolean getCipherSuite(short Index)
	{
		return FClient.getCipherSuite(Index);
	}

	public void setCipherSuite(short Index, boolean Value)
	{
		FClient.setCipherSuite(Index, Value);
	}

	public int getCipherSuitePriority(short Index)
	{
		return FClient.getCipherSuitePriority(Index);
	}

	public void setCipherSuitePriority(short Index, int Value)
	{
		FClient.setCipherSuitePriority(Index, Value);
	}

	public boolean getCompressionAlgorithm(short Index)
	{
		return FClient.getCompressionAlgorithm(Index);
	}

	public void setCompressionAlgorithm(short Index, boolean Value)
	{
		FClient.setCompressionAlgorithm(Index, Value);
	}

	/** The compression algorithm in use. */
	public short getCompressionAlgorithm()
	{
		return FClient.getCompressionAlgorithm();
	}

	public short getCurrentVersion()
	{
		return FClient.getCurrentVersion();
	}

	public short getVersions()
	{
		return FClient.getVersions();
	}

	public void setVersions(short Value)
	{
		FClient.setVersions(Value);
	}

	public short getSSLOptions()
	{
		return FClient.getOptions();
	}

	public void setSSLOptions(short Value)
	{
		FClient.setOptions(Value);
	}

	public TElClientSSLExtensions getExtensions()
	{
		return FClient.getExtensions();
	}

	public TElCustomSSLExtensions getPeerExtensions()
	{
		return FClient.getPeerExtensions();
	}

	public TSBRenegotiationAttackPreventionMode getRenegotiationAttackPreventionMode()
	{
		return FClient.getRenegotiationAttackPreventionMode();
	}

	public void setRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode Value)
	{
		FClient.setRenegotiationAttackPreventionMode(Value);
	}

	public String getSRPUserName()
	{
		return FClient.getSRPUsername();
	}

	public void setSRPUserName(String Value)
	{
		FClient.setSRPUsername(Value);
	}

	public String getSRPPassword()
	{
		return FClient.getSRPPassword();
	}

	public void setSRPPassword(String Value)
	{
		FClient.setSRPPassword(Value);
	}

	public void setOnCertificateValidate(TSBCertificateValidateEvent Value)
	{
		Value.fpcDeepCopy(FOnCertificateValidate);
		FClient.setOnCertificateValidate(Value.method.code == null ? new TSBCertificateValidateEvent()
			: new TSBCertificateValidateEvent(this, "doCertificateValidate", new Class[] { TObject.class, TElX509Certificate.class, TSBBoolean.class }));
	}

	// ---- the socket settings

	public String getAddress()
	{
		return FSocket.getAddress();
	}

	public void setAddress(String Value)
	{
		FSocket.setAddress(Value);
	}

	public int getPort()
	{
		return FSocket.getPort();
	}

	public void setPort(int Value)
	{
		FSocket.setPort(Value);
	}

	/** The time (ms) to wait for a connection and for data; 0 for no limit. */
	public int getSocketTimeout()
	{
		return FSocketTimeout;
	}

	public void setSocketTimeout(int Value)
	{
		FSocketTimeout = Value;
	}

	public TElDNSSettings getDNS()
	{
		return FSocket.getDNS();
	}

	public TElClientSocketBinding getSocketBinding()
	{
		return FSocketBinding;
	}

	public TElSocketSettings getSocketSettings()
	{
		return FSocketSettings;
	}

	public int getIncomingSpeedLimit()
	{
		return FIncomingSpeedLimit;
	}

	public void setIncomingSpeedLimit(int Value)
	{
		FIncomingSpeedLimit = Value;
		FSocket.setIncomingSpeedLimit(Value);
	}

	public int getOutgoingSpeedLimit()
	{
		return FOutgoingSpeedLimit;
	}

	public void setOutgoingSpeedLimit(int Value)
	{
		FOutgoingSpeedLimit = Value;
		FSocket.setOutgoingSpeedLimit(Value);
	}

	public boolean getUseIPv6()
	{
		return FUseIPv6;
	}

	public void setUseIPv6(boolean Value)
	{
		FUseIPv6 = Value;
	}

	public boolean getUsingIPv6()
	{
		return FSocket.getUsingIPv6();
	}

	/** The answer of the proxy to the last connection through it. */
	public int getProxyResult()
	{
		return FSocket.getProxyResult();
	}

	public boolean getUseSocks()
	{
		return FUseSocks;
	}

	public void setUseSocks(boolean Value)
	{
		FUseSocks = Value;
	}

	public int getSocksVersion()
	{
		return FSocksVersion;
	}

	public void setSocksVersion(int Value)
	{
		FSocksVersion = Value;
	}

	public int getSocksAuthentication()
	{
		return FSocksAuthentication;
	}

	public void setSocksAuthentication(int Value)
	{
		FSocksAuthentication = Value;
	}

	public String getSocksServer()
	{
		return FSocksServer;
	}

	public void setSocksServer(String Value)
	{
		FSocksServer = Value;
	}

	public int getSocksPort()
	{
		return FSocksPort;
	}

	public void setSocksPort(int Value)
	{
		FSocksPort = Value;
	}

	public String getSocksUserCode()
	{
		return FSocksUserCode;
	}

	public void setSocksUserCode(String Value)
	{
		FSocksUserCode = Value;
	}

	public String getSocksPassword()
	{
		return FSocksPassword;
	}

	public void setSocksPassword(String Value)
	{
		FSocksPassword = Value;
	}

	public boolean getSocksResolveAddress()
	{
		return FSocksResolveAddress;
	}

	public void setSocksResolveAddress(boolean Value)
	{
		FSocksResolveAddress = Value;
	}

	public boolean getSocksUseIPv6()
	{
		return FSocksUseIPv6;
	}

	public void setSocksUseIPv6(boolean Value)
	{
		FSocksUseIPv6 = Value;
	}

	public boolean getUseWebTunneling()
	{
		return FUseWebTunneling;
	}

	public void setUseWebTunneling(boolean Value)
	{
		FUseWebTunneling = Value;
	}

	public String getWebTunnelAddress()
	{
		return FWebTunnelAddress;
	}

	public void setWebTunnelAddress(String Value)
	{
		FWebTunnelAddress = Value;
	}

	public int getWebTunnelPort()
	{
		return FWebTunnelPort;
	}

	public void setWebTunnelPort(int Value)
	{
		FWebTunnelPort = Value;
	}

	public int getWebTunnelAuthentication()
	{
		return FWebTunnelAuthentication;
	}

	public void setWebTunnelAuthentication(int Value)
	{
		FWebTunnelAuthentication = Value;
	}

	public String getWebTunnelUserId()
	{
		return FWebTunnelUserId;
	}

	public void setWebTunnelUserId(String Value)
	{
		FWebTunnelUserId = Value;
	}

	public String getWebTunnelPassword()
	{
		return FWebTunnelPassword;
	}

	public void setWebTunnelPassword(String Value)
	{
		FWebTunnelPassword = Value;
	}
}
