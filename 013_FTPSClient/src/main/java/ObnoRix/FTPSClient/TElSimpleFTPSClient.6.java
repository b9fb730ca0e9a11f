/*
 * Implements an FTP client whose control channel runs over an SSL client on its own socket, with a
 * second socket and SSL client for data transfers. After FEAT, the server's advertised extensions
 * are parsed into boolean flags that other operations can check. It also holds the MODE Z
 * compression context, the rules for quoting command parameters and optional converters for the
 * remote character set. Proxy, speed-limit and SSL settings are kept in fields and pushed onto the
 * control and data sockets and SSL clients. Each Pascal-style holder array passes a value by
 * reference to a helper and reads it back after the call.
 */
package ObnoRix.FTPSClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDNSSettings;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBParamQuoteMode;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

/**
 * The component implement the FTP client by SSL that can work with an SSL-enabled FTP server.
 *  
 */
public class TElSimpleFTPSClient extends TSBBaseObject
{
	protected TElSSLClient FClient;
	protected TElSSLClient FDataClient;
	protected TElSocket FSocket;
	protected TElSocket FDataSocket;
	protected TElPortKnock FPortKnock;
	protected int FFTPBufferSize;
	protected boolean FModeZSupported;
	protected boolean FModeZ;
	protected boolean FModeZFinalize;
	protected TZlibContext FZSendContext;
	protected boolean FZSendContextInitialized;
	protected TSBParamQuoteMode FParamQuoteMode;
	protected char FParamQuoteChar;
	protected TElFTPProxySettings FProxySettings;
	protected TElClientSocketBinding FCmdSocketBinding;
	protected TElClientSocketBinding FDataSocketBinding;
	protected TSBProgressEvent FOnProgressInternal;
	protected int FSocketTimeout;
	protected String FAddress;
	protected String FLastGotString;
	protected boolean FExtSIZESupported;
	protected boolean FExtRESTSupported;
	protected boolean FExtMLSTSupported;
	protected boolean FExtMDTMSupported;
	protected boolean FExtMFMTSupported;
	protected boolean FExtXCRCSupported;
	protected boolean FExtXMD5Supported;
	protected boolean FExtXSHA1Supported;
	protected boolean FExtHOSTSupported;
	protected boolean FExtOPTSUTF8Supported;
	protected int FIncomingSpeedLimit;
	protected int FOutgoingSpeedLimit;
	protected TPlConverter FRemoteEncodingToLocal;
	protected TPlConverter FRemoteEncodingFromLocal;
	protected int FSocksAuthentication;
	protected String FSocksPassword;
	protected int FSocksPort;
	protected boolean FSocksResolveAddress;
	protected String FSocksServer;
	protected String FSocksUserCode;
	protected int FSocksVersion;
	protected boolean FSocksUseIPv6;
	protected boolean FUseSocks;
	protected boolean FUseWebTunneling;
	protected String FWebTunnelAddress;
	protected int FWebTunnelAuthentication;
	protected String FWebTunnelPassword;
	protected int FWebTunnelPort;
	protected String FWebTunnelUserId;
	protected TElStringList FWebTunnelRequestHeaders;
	protected TElCustomFileSystemAdapter FFileSystemAdapter;

	protected final void getFeatures()
	{
		int res = 0;
		TElStringList sl = null;
		String s = "";
		int k = 0;
		try
		{
			// If FEAT gets an unaccepted reply, the method returns and every extension flag keeps
			// its current value.
			res = sendCmd("FEAT", SBSimpleFTPS.FeatAccCodes);
		}
		catch (EElFTPSUnacceptedReplyError e)
		{
			return;
		}

		// Cool! Do we got any features then?
		if (res == 211 || res == 221)
		{
			// Only a 211 or 221 reply is parsed. The whole multi-line reply text, taken from
			// FLastGotString, is split into lines.
			sl = new TElStringList();
			try
			{
				sl.setText(FLastGotString);
				for (k = 1; k <= sl.getCount() - 2; k++)
				{
					s = SBStrUtils.stringTrim(sl.getString(k));
					// MLST matches either the bare word or the word followed by a space and a fact
					// list. XCRC, XMD5, XSHA1 and MODE Z match by prefix, and the other keywords
					// must equal the trimmed line. The else chain sets at most one flag per line.
					if (SBStrUtils.stringEquals(s, "MLST", true) || SBStrUtils.stringStartsWith(s, "MLST ", true))
						FExtMLSTSupported = true;
					else
						if (SBStrUtils.stringEquals(s, "MDTM", true))
							FExtMDTMSupported = true;
						else
							if (SBStrUtils.stringEquals(s, "MFMT", true))
								FExtMFMTSupported = true;
							else
								if (SBStrUtils.stringStartsWith(s, "XCRC", true))
									FExtXCRCSupported = true;
								else
									if (SBStrUtils.stringStartsWith(s, "XMD5", true))
										FExtXMD5Supported = true;
									else
										if (SBStrUtils.stringStartsWith(s, "XSHA1", true))
											FExtXSHA1Supported = true;
										else
											if (SBStrUtils.stringEquals(s, "SIZE", true))
												FExtSIZESupported = true;
											else
												if (SBStrUtils.stringStartsWith(s, "MODE Z", true))
													FModeZSupported = true;
												else
													if (SBStrUtils.stringEquals(s, "HOST", true))
														FExtHOSTSupported = true;
													else
														if (SBStrUtils.stringEquals(s, "REST", true))
															FExtRESTSupported = true;
														else
															if (SBStrUtils.stringEquals(s, "UTF8", true))
																FExtOPTSUTF8Supported = true;
					String lineHolder[] = new String[1]; system.fpc_initialize_array_unicodestring(lineHolder,0); lineHolder[0] = s; SBUtils.releaseString(lineHolder); s = lineHolder[0];
				}
			}
			finally
			{
				// Runs in finally, so the list is freed even when parsing throws.
				Object listHolder[] = new Object[1]; listHolder[0] = sl;
				SBUtils.freeAndNil(listHolder); sl = (TElStringList)listHolder[0];
			}
		}
	}

	/**
	 * Emits the closing block of the MODE Z stream. This is done only when compression was both
	 * requested and reported by the server.
	 */
	protected final void finalizeZLib()
	{
		byte[] d = new byte[0];
		int tmp = 0;
		if (FModeZ && FModeZSupported)
		{
			// A 1024-byte scratch buffer receives the final compressed output.
			tmp = 1024;
			d = (byte[])system.fpc_setlength_dynarr_generic(d, new byte[tmp], false, true);
			// finalizeCompressionEx writes the tail into the buffer and returns the number of
			// bytes actually produced through sizeHolder.
			byte dataHolder[][] = new byte[1][]; system.fpc_initialize_array_dynarr(dataHolder,0); dataHolder[0] = d; int sizeHolder[] = new int[1]; sizeHolder[0] = tmp; SBZlib.finalizeCompressionEx(FZSendContext, dataHolder, sizeHolder); d = dataHolder[0]; tmp = sizeHolder[0];
			// Trims the buffer to the reported length, so only the produced bytes are sent. For
			// example, a 12-byte tail leaves a 12-byte array.
			d = (byte[])system.fpc_setlength_dynarr_generic(d, new byte[tmp], false, true);
			// FModeZFinalize is true only while this last block is passed to sendDataBinary, and
			// it is cleared right after.
			FModeZFinalize = true;
			sendDataBinary(d);
			byte releaseHolder[][] = new byte[1][]; system.fpc_initialize_array_dynarr(releaseHolder,0); releaseHolder[0] = d; SBUtils.releaseArray(releaseHolder); d = releaseHolder[0];
			FModeZFinalize = false;
			// Marks the compression context as finished, so it must be set up again before any
			// further compressed sending.
			FZSendContextInitialized = false;
		}
	}

	/**
	 * Without a converter, the bytes are turned straight into a string. With one, the converter's
	 * output is decoded as UTF-16LE. A null output gives length 0 and so an empty string.
	 */
	protected final String convertFromRemoteEncoding(byte[] Value)
	{
		String result = "";
		AnsistringClass InBuf = null;
		AnsistringClass OutBuf = null;
		if (FRemoteEncodingToLocal == null)
			result = SBUtils.stringOfBytes(Value);
		else
		{
			InBuf = SBUtils.ansiStringOfBytes(Value);
			OutBuf = null;
			AnsistringClass outHolder[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(outHolder,0);
			FRemoteEncodingToLocal.convert(InBuf, outHolder, (short)0); OutBuf = outHolder[0];
			result = SBUtils.getStringUTF16LE(SBUtils.bytesOfAnsiString(OutBuf), 0, ((OutBuf == null) ? 0 : OutBuf.length()));
			AnsistringClass inRelease[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(inRelease,0); inRelease[0] = InBuf; SBUtils.releaseString(inRelease); InBuf = inRelease[0];
			AnsistringClass outRelease[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(outRelease,0); outRelease[0] = OutBuf; SBUtils.releaseString(outRelease); OutBuf = outRelease[0];
		}
		return result;
	}

	/**
	 * Does the reverse of convertFromRemoteEncoding. The string is encoded as UTF-16LE, passed
	 * through the converter, and the converter's output bytes are returned.
	 */
	protected final byte[] convertToRemoteEncoding(String Value)
	{
		byte[] result = new byte[0];
		AnsistringClass InBuf = null;
		AnsistringClass OutBuf = null;
		if (FRemoteEncodingFromLocal == null)
			result = SBUtils.bytesOfString(Value);
		else
		{
			InBuf = SBUtils.ansiStringOfBytes(SBUtils.getBytesUTF16LEStr(Value));
			AnsistringClass outHolder[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(outHolder,0);
			FRemoteEncodingFromLocal.convert(InBuf, outHolder, (short)0); OutBuf = outHolder[0];
			result = SBUtils.bytesOfAnsiString(OutBuf);
			AnsistringClass inRelease[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(inRelease,0); inRelease[0] = InBuf; SBUtils.releaseString(inRelease); InBuf = inRelease[0];
			AnsistringClass outRelease[] = new AnsistringClass[1]; system.fpc_initialize_array_ansistring(outRelease,0); outRelease[0] = OutBuf; SBUtils.releaseString(outRelease); OutBuf = outRelease[0];
		}
		return result;
	}

	/**
	 * Returns a deep copy of the handler, so changing the returned object leaves the stored one
	 * unchanged.
	 */
	protected TSBProgressEvent getOnProgressInternal()
	{
		TSBProgressEvent result;
		result = new TSBProgressEvent();
		((FpcBaseProcVarType)FOnProgressInternal).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies the given handler into the existing field object instead of replacing the reference.
	 */
	protected void setOnProgressInternal(TSBProgressEvent value)
	{
		((FpcBaseProcVarType)value).fpcDeepCopy(FOnProgressInternal);
	}

	/**
	 * Transfers every stored SOCKS and web-tunnel setting to the given socket. The request headers
	 * are assigned into the socket's own list rather than shared.
	 */
	protected final void copyProxySettings(TElSocket Socket)
	{
		Socket.setSocksAuthentication(FSocksAuthentication);
		Socket.setSocksPassword(FSocksPassword);
		Socket.setSocksPort(FSocksPort);
		Socket.setSocksResolveAddress(FSocksResolveAddress);
		Socket.setSocksServer(FSocksServer);
		Socket.setSocksUserCode(FSocksUserCode);
		Socket.setSocksVersion(FSocksVersion);
		Socket.setSocksUseIPv6(FSocksUseIPv6);
		Socket.setUseSocks(FUseSocks);
		Socket.setUseWebTunneling(FUseWebTunneling);
		Socket.setWebTunnelAddress(FWebTunnelAddress);
		Socket.setWebTunnelAuthentication(FWebTunnelAuthentication);
		Socket.setWebTunnelPassword(FWebTunnelPassword);
		Socket.setWebTunnelPort(FWebTunnelPort);
		Socket.setWebTunnelUserId(FWebTunnelUserId);
		Socket.getWebTunnelRequestHeaders().assign(FWebTunnelRequestHeaders);
	}

	/**
	 * Mode ordinal 1 wraps the value in FParamQuoteChar only when it contains a space or tab.
	 * Ordinal 2 always wraps it, and any other mode returns it unchanged. For example, with mode 1
	 * and a double quote as the quote char, my file.txt becomes "my file.txt", while a.txt stays
	 * as it is.
	 */
	protected final String quoteParams(String Value)
	{
		String result = "";
		switch (FParamQuoteMode.fpcOrdinal())
		{
			case 1 :
				if (SBStrUtils.stringIndexOf(Value, (char)32) > 0 || SBStrUtils.stringIndexOf(Value, (char)9) > 0)
				{
					String Value1[] = new String[1]; system.fpc_initialize_array_unicodestring(Value1,0); Value1[0] = result; String parts1[] = new String[3]; system.fpc_initialize_array_unicodestring(parts1,0); parts1[0] = system.fpc_uchar_to_unicodestr(FParamQuoteChar);parts1[1] = Value;parts1[2] = system.fpc_uchar_to_unicodestr(FParamQuoteChar); system.fpc_unicodestr_concat_multi(Value1, parts1); result = Value1[0];
				}
				else
					result = Value;
				break;

			case 2 :
				String Value2[] = new String[1]; system.fpc_initialize_array_unicodestring(Value2,0); Value2[0] = result; String parts2[] = new String[3]; system.fpc_initialize_array_unicodestring(parts2,0); parts2[0] = system.fpc_uchar_to_unicodestr(FParamQuoteChar);parts2[1] = Value;parts2[2] = system.fpc_uchar_to_unicodestr(FParamQuoteChar); system.fpc_unicodestr_concat_multi(Value2, parts2); result = Value2[0];
				break;

			default :
				result = Value;
				break;
			}
		return result;
	}

	/**
	 * Reports the cipher suite of the control connection's SSL client only.
	 */
	protected final short getCipherSuite()
	{
		short result = 0;
		result = FClient.getCipherSuite();
		return result;
	}

	public final short getVersion()
	{
		short result = 0;
		// The protocol version comes from the control connection's SSL session.
		result = (short)((TElSSLClass)(FClient)).getCurrentVersion();
		return result;
	}

	public final TElCustomCertStorage getCertStorage()
	{
		TElCustomCertStorage result = null;
		result = FClient.getCertStorage();
		return result;
	}

	public final void setCertStorage(TElCustomCertStorage Value)
	{
		FClient.setCertStorage(Value);
	}

	public final TElCustomCertStorage getClientCertStorage()
	{
		TElCustomCertStorage result = null;
		result = FClient.getClientCertStorage();
		return result;
	}

	public final void setClientCertStorage(TElCustomCertStorage Value)
	{
		FClient.setClientCertStorage(Value);
	}

	public final TSBRenegotiationAttackPreventionMode getRenegotiationAttackPreventionMode()
	{
		TSBRenegotiationAttackPreventionMode result = TSBRenegotiationAttackPreventionMode.rapmCompatible;
		result = ((TElSSLClass)(FClient)).getRenegotiationAttackPreventionMode();
		return result;
	}

	/**
	 * Applies the mode to the control SSL client and, when a data SSL client already exists, to
	 * that one too.
	 */
	public final void setRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode Value)
	{
		((TElSSLClass)(FClient)).setRenegotiationAttackPreventionMode(Value);
		if (FDataClient != null)
			((TElSSLClass)(FDataClient)).setRenegotiationAttackPreventionMode(Value);
	}

	/**
	 * Defines socket binding for the control connection
	 *   
	 */
	protected final void setCmdSocketBinding(TElClientSocketBinding Value)
	{
		// Copies into the existing binding object, so the caller keeps ownership of Value.
		FCmdSocketBinding.assign(Value);
	}

	/**
	 * Defines socket binding for the data connection
	 *   
	 */
	public final void setDataSocketBinding(TElClientSocketBinding Value)
	{
		// Also a copy by assign, like the command binding.
		FDataSocketBinding.assign(Value);
	}

	/**
	 * SOCKS and web tunneling exclude each other, so enabling one turns the other off. The mutual
	 * calls stop because disabling never recurses.
	 */
	public final void setUseSocks(boolean Value)
	{
		FUseSocks = Value;
		if (Value)
			setUseWebTunneling(false);
	}

	public final void setUseWebTunneling(boolean Value)
	{
		FUseWebTunneling = Value;
		if (Value)
			setUseSocks(false);
	}

	/**
	 * Returns -1 when no control socket exists. Otherwise it returns the proxy result code from
	 * the socket.
	 */
	public final int getWebTunnelResult()
	{
		int result = 0;
		if (FSocket == null)
			result = -1;
		else
			result = FSocket.getProxyResult();
		return result;
	}

	public final boolean getUsingIPv6()
	{
		boolean result = false;
		if (FSocket == null)
			result = false;
		else
			result = FSocket.getUsingIPv6();
		return result;
	}

	/**
	 * Returns the stored address only when the socket state is 4 and resolving that address gives
	 * a different string. Otherwise the result is empty.
	 */
	public final String getRemoteHost()
	{
		String result = "";
		String sH = "";
		if (FSocket.getState() != 4)
			result = SBStrUtils.EmptyString;
		else
		{
			sH = FSocket.ipFromHost(FSocket.getAddress(), getUseIPv6());
			if (system.fpc_unicodestr_compare_equal(sH, FSocket.getAddress()) != 0)
				result = FSocket.getAddress();
			else
				result = SBStrUtils.EmptyString;
			String Value[] = new String[1]; system.fpc_initialize_array_unicodestring(Value,0); Value[0] = sH; SBUtils.releaseString(Value); sH = Value[0];
		}
		return result;
	}

	/**
	 * Returns the address resolved to an IP when the socket state is 4, and an empty string
	 * otherwise.
	 */
	public final String getRemoteIP()
	{
		String result = "";
		String sIP = "";
		if (FSocket.getState() != 4)
			result = SBStrUtils.EmptyString;
		else
		{
			sIP = FSocket.ipFromHost(FSocket.getAddress(), getUseIPv6());
			result = sIP;
			String Value[] = new String[1]; system.fpc_initialize_array_unicodestring(Value,0); Value[0] = sIP; SBUtils.releaseString(Value); sIP = Value[0];
		}
		return result;
	}

	/**
	 * Returns null when there is no socket, and the socket's own list otherwise.
	 */
	public final TElStringList getWebTunnelResponseHeaders()
	{
		TElStringList result = null;
		if (FSocket == null)
			result = null;
		else
			result = FSocket.getWebTunnelResponseHeaders();
		return result;
	}

	public final String getWebTunnelResponseBody()
	{
		String result = "";
		if (FSocket == null)
			result = "";
		else
			result = FSocket.getWebTunnelResponseBody();
		return result;
	}

	public final TElDNSSettings getDNS()
	{
		TElDNSSettings result = null;
		result = FSocket.getDNS();
		return result;
	}

	/**
	 * Copies the settings into the socket's DNS object, so the caller keeps Settings.
	 */
	public final void setDNS(TElDNSSettings Settings)
	{
		FSocket.getDNS().assign(Settings);
	}

	public final void setPortKnock(TElPortKnock Value)
   {
	   // Stores the reference as given, without copying.
	   FPortKnock = Value;
   }
	
	public final TNotifyEvent getOnCiphersNegotiated()
	{
		TNotifyEvent result;
		result = new TNotifyEvent();
		// The handler object allocated just above is replaced by the one read from the control SSL
		// client.
		result = ((TElSSLClass)(FClient)).getOnCiphersNegotiated();
		return result;
	}

	public final short getVersions()
	{
		short result = 0;
		result = ((TElSSLClass)(FClient)).getVersions();
		return result;
	}

	/**
	 * Sets the allowed protocol versions on the control SSL client only.
	 */
	public final void setVersions(short Value)
	{
		((TElSSLClass)(FClient)).setVersions(Value);
	}

	public final void setOnCiphersNegotiated(TNotifyEvent Value)
	{
		((TElSSLClass)(FClient)).setOnCiphersNegotiated(Value);
	}

	/**
	 * Sets the per-operation timeout; negative values are ignored.
	 *   
	 */
	public final void setSocketTimeout(int Value)
	{
		// Zero is accepted. Only values below zero are rejected.
		if (Value != FSocketTimeout && Value >= 0)
			FSocketTimeout = Value;
	}

	public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
	{
		// Keeps the adapter reference as given.
		FFileSystemAdapter = Value;
	}

	protected final short getCompressionAlgorithm()
	{
		short result = 0;
		// Reads the compression algorithm negotiated on the control SSL connection.
		result = ((TElSSLClass)(FClient)).tElSSLClass$CompressionAlgorithm$public$getter$1166();
		return result;
	}

	public final TElClientSSLExtensions getExtensions()
	{
		TElClientSSLExtensions result = null;
		result = FClient.getExtensions();
		return result;
	}

	public final TElCustomSSLExtensions getPeerExtensions()
	{
		TElCustomSSLExtensions result = null;
		result = FClient.getPeerExtensions();
		return result;
	}

	/**
	 * This defines the size of FTP buffer.
	 *   
	 */
	public final void setFTPBufferSize(int Value)
	{
		// Zero and negative sizes are ignored. For example, setFTPBufferSize(0) leaves the current
		// size in place, while 8192 replaces it.
		if (Value != FFTPBufferSize && Value > 0)
			FFTPBufferSize = Value;
	}

	public final void setProxySettings(TElFTPProxySettings v)
	{
		// Copies the values into the existing proxy settings object.
		FProxySettings.assign(v);
	}

	/**
	 * This property allows to limit the bandwith used for incoming traffic.
	 *   
	 */
	public final void setIncomingSpeedLimit(int Value)
	{
		// Stores the limit and applies it at once to the control socket, and to the data socket
		// when one exists.
		FIncomingSpeedLimit = Value;
		FSocket.setIncomingSpeedLimit(Value);
		if (FDataSocket != null)
			FDataSocket.setIncomingSpeedLimit(Value);
	}

	/**
	 * This property allows to limit the bandwith used for outgoing traffic.
	 *   
	 */
	public final void setOutgoingSpeedLimit(int Value)
	{
		// Same handling as the incoming limit, applied to outgoing traffic.
		FOutgoingSpeedLimit = Value;
		FSocket.setOutgoingSpeedLimit(Value);
		if (FDataSocket != null)
			FDataSocket.setOutgoingSpeedLimit(Value);
	}

	/**
	 * Sets the server address (host name or IP address); surrounding whitespace is trimmed.
	 *   
	 */
	public final void setAddress(String Value)
	{
		// Only the trimmed form is kept. For example, " host " is stored as "host".
		FAddress = SBStrUtils.stringTrim(Value);
	}

}
