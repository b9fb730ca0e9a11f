/*
 * Manages the control and data channels of an FTP(S) client. A data connection is opened in one of
 * two ways: connectDataViaProxy dials out to the server, or bindData and then listenData wait for
 * the server to connect in. In both cases FDataSocket is shared with the send, receive and
 * closeDataConnection methods. sendEnc and receiveEnc choose between the raw socket routines
 * (sendViaProxy, receiveViaProxy) and the TLS clients, and decrypted input waits in per-channel
 * buffers until receiveEncBufferC or receiveEncBufferD hands it out. The error and end-of-data
 * flags set on the raw receive path end those wait loops. The class also creates directories
 * recursively and deletes local files after a transfer, reporting each step through callbacks.
 */
package ObnoRix.FTPSClient;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElCustomSocketBinding;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSecondaryEvent;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSLClient.TElSSLClient;
import org.freepascal.rtl.TObject;

public class TElSimpleFTPSClient extends TSBBaseObject 
{
	/**
	 * FClient carries control traffic once FState is non-zero, and FDataClient carries encrypted
	 * data traffic; closeDataConnection closes and releases FDataClient.
	 */
	protected TElSSLClient FClient;
	protected TElSSLClient FDataClient;

	/**
	 * FSocket is the control socket; bindData reuses its bound address for listening, and
	 * listenData polls it for replies while waiting.
	 */
	protected TElSocket FSocket;
	protected TElSocketSettings FSocketSettings;
	protected TElSocket FDataSocket;

	/**
	 * sendEnc sends data through FDataClient only when both flags are true, while receiveEnc
	 * checks FEncryptDataChannel alone.
	 */
	protected boolean FUseSSL;
	protected boolean FEncryptDataChannel;

	protected TElClientSocketBinding FDataSocketBinding;

	/**
	 * While FState is 0, control bytes go over the raw socket in both directions.
	 */
	protected short FState;

	/**
	 * Holds control-channel bytes not yet handed out; receiveEncBufferC keeps whatever exceeds the
	 * caller's array here for the next call.
	 */
	protected byte[] FRecvBufferC;

	protected byte[] FRecvBufferD;

	/**
	 * Set by receiveViaProxy when a control receive fails or times out; it ends the wait loop in
	 * receiveEncBufferC and makes it return -1.
	 */
	protected TSBBoolean FErrorOccuredC;

	protected TSBBoolean FErrorOccuredD;

	/**
	 * Set when a data receive yields zero bytes without error, or times out; it ends the wait loop
	 * in receiveEncBufferD without an error result.
	 */
	protected TSBBoolean FEODOccuredD;

	/**
	 * Reply codes that count as acceptable while a data connection is pending, copied in by
	 * connectDataViaProxy.
	 */
	protected short[] FAsyncCodes;

	/**
	 * Last control reply code seen while a data connection was pending; 0 means no reply was
	 * captured.
	 */
	protected int FAsyncReply;

	protected int FIncomingSpeedLimit;

	protected int FOutgoingSpeedLimit;

	/**
	 * When true, the data socket receives the proxy settings through copyProxySettings.
	 */
	protected boolean FUseProxySettingsForDataChannel;

	/**
	 * Control traffic is counted in FTotalBytes*, and data traffic in FTotalDataBytes*.
	 */
	protected long FTotalBytesSent;
	protected long FTotalBytesReceived;
	protected long FTotalDataBytesSent;
	protected long FTotalDataBytesReceived;

	/**
	 * Directories already made by internalCreateCompletePath, so later calls can skip the
	 * existence check.
	 */
	protected TElStringList FCreatedPaths;

	/**
	 * Returns -1 when no control reply was captured during the connect. Otherwise it returns that
	 * reply code, and closes the socket if it is not in state 4 or the code is not in AcceptCodes;
	 * the code is still returned in that case.
	 */
	protected final int connectDataViaProxy(String AHost, int APort, short[]
		AcceptCodes, boolean Outbound)
	{
		int result = 0;
		int Err;
		int i;
		boolean ProxyUsed;
		Err = 0;
		ProxyUsed = false;
		result = -1;
		FAsyncReply = 0;
		
		FDataSocket = new TElSocket();
		FDataSocket.setSocketType(0);
		FDataSocket.setAddress(AHost);
		FDataSocket.setPort(APort);
		FDataSocket.setUseIPv6(this.getUsingIPv6());
		
		if (FUseProxySettingsForDataChannel)
		{
			this.copyProxySettings(FDataSocket);
		}
		
		FDataSocket.setIncomingSpeedLimit(FIncomingSpeedLimit);
		FDataSocket.setOutgoingSpeedLimit(FOutgoingSpeedLimit);
		// Settings are applied after the speed limits are set.
		FDataSocket.applySettings(FSocketSettings);
		
		FDataSocket.setOutgoingLocalBinding(FDataSocketBinding);
		// A SOCKS or web-tunnel proxy forces the blocking connect below.
		ProxyUsed = FDataSocket.getUseSocks() || FDataSocket.getUseWebTunneling();
		
		// A null AcceptCodes gives an empty list, so no reply is treated as accepted.
		FAsyncCodes = (short[]) org.freepascal.rtl.system.fpc_setlength_dynarr_generic(
			FAsyncCodes, new short[AcceptCodes != null ? AcceptCodes.length : 0], false, true);
		for (i = 0; i <= (AcceptCodes != null ? AcceptCodes.length : 0) - 1; i++)
		{
			FAsyncCodes[i] = AcceptCodes[i];
		}
		// The blocking connect does not run the reply handler, so FAsyncReply stays 0 and the
		// result stays -1.
		if (((getOptions() & 2) != 0) || ProxyUsed)
		{
			FDataSocket.connect(getTransferTimeout());
		}
		else
		{
			// control channel replies are processed while the data connection is being established
			Err = FDataSocket.asyncConnectEx(getTransferTimeout(), FSocket, false, true, new TElSocketSecondaryEvent(this, "handleCtlSocketReply", new Class[] { TObject.class, TElSocket.class, int.class, TSBBoolean.class }));
			// Only positive error codes are raised; zero or negative values fall through to the
			// reply check.
			if (Err > 0)
			{
				throw new ObnoRix.FTPSClient.EElFTPSError("Connection failed", Err);
			}
		}
		
		
		if (FAsyncReply != 0)
		{
			result = FAsyncReply;
			if (!((FDataSocket.getState() == 4) && this.checkReply((short)(result), AcceptCodes)))
			{
				try
				{
					FDataSocket.close(true);
				}
				catch (java.lang.Exception e)
				{
					// The handler decides whether the close failure is rethrown or ignored.
					if (ObnoRix.Base.SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
				}
			}
		}
		
		
		
		return result;
	}

	/**
	 * The data socket listens on the control socket's bound address, using the port or port range
	 * from FDataSocketBinding. Success requires bind to give state 3 and listen to give state 5;
	 * otherwise it throws with the last result, which may be 0 if only the state was wrong.
	 */
	protected final void bindData()
	{
		FDataSocket = new TElSocket();
		FDataSocket.setSocketType(0);
		FDataSocket.setListenAddress(FSocket.getBoundAddress());
		
		FDataSocket.setListenPort(((TElCustomSocketBinding)FDataSocketBinding).getPort());
		FDataSocket.setListenPortRangeFrom(FDataSocketBinding.getPortRangeFrom());
		FDataSocket.setListenPortRangeTo(FDataSocketBinding.getPortRangeTo());
		
		FDataSocket.applySettings(FSocketSettings);
		
		FDataSocket.setUseIPv6(this.getUsingIPv6());
		int tempSock;
		tempSock = FDataSocket.bind();
		if ((tempSock == 0) && (FDataSocket.getState() == 3))
		{
			tempSock = FDataSocket.listen();
		}
		
		if ((tempSock == 0) && (FDataSocket.getState() == 5))
		{
			return ;
		}
		else
		{
			throw new ObnoRix.FTPSClient.EElFTPSError("Can't establish data connection", tempSock);
		}
		
	}

	/**
	 * Polls for the incoming data connection in 500 ms steps and handles control replies in
	 * between. It ends when a connection is accepted, when the wait is cancelled, or when
	 * ListenTimeout runs out; only an accepted connection reaches tuneSecureData.
	 */
	protected final void listenData()
	{
		TSBBoolean Cancel = new TSBBoolean();
		int Err = 0;
		int Start;
		int i;
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		Err = 0;
		
		Start = (int)ObnoRix.Base.SBUtils.getTickCount();
		
		
		while (true)
		{
			
			if (FDataSocket.canAccept(500))
			{
				Err = FDataSocket.accept((int)0);
				break;
			}
			
			// The zero wait keeps the poll loop from blocking on the control socket; FAsyncCodes
			// is emptied so no reply counts as accepted here.
			if (FSocket.canReceive(0))
			{
				FAsyncReply = 0;
				FAsyncCodes = new short[0];
				this.handleCtlSocketReply(this, FSocket, 0, Cancel);
				if (FAsyncReply != 0)
				{
					// a reply telling that active mode failed cancels waiting for the data connection
					i = -1;
					// The do-while runs with i from 0 to 8, so nine entries of ActiveModeFailCodes
					// are compared.
					do
					{
						i++;
						if (ObnoRix.FTPSClient.SBSimpleFTPS.ActiveModeFailCodes[i] == FAsyncReply)
						{
							TSBBoolean.assign(true).fpcDeepCopy(Cancel);
							break;
						}
					}
					while (i < 8);
				}
				
				// Cancel may also have been set by handleCtlSocketReply itself.
				if (TSBBoolean.assign(Cancel))
				{
					FDataSocket.close(true);
					break;
				}
				
			}
			
			// the timeout is compared as an unsigned value
			if ((getListenTimeout() != -1) && (Integer.compareUnsigned(getListenTimeout(), ObnoRix.Base.SBUtils.tickDiff(Start, (int)ObnoRix.Base.SBUtils.getTickCount())) < 0))
			{
				// Uses the same error code that sendViaProxy raises on its timeout.
				Err = 10060;
				break;
			}
			
		}
		
		
		if (Err != 0)
		{
			throw new ObnoRix.FTPSClient.EElFTPSError("Socket error", Err);
		}
		
		// A cancelled wait reports a generic failure, since Err is still 0.
		if (!TSBBoolean.not(Cancel))
		{
			throw new ObnoRix.FTPSClient.EElFTPSError("Can't establish data connection");
		}
		
		
		this.tuneSecureData();
	}

	/**
	 * Closes the TLS client before the socket. The finally block releases the socket even if
	 * closing throws. Socket and FTPS errors are swallowed, while other exceptions propagate.
	 * Nothing is done when FDataSocket is null, even if FDataClient is set.
	 */
	protected final void closeDataConnection()
	{
		try
		{
			if (FDataSocket != null)
			{
				try
				{
					if (FDataClient != null)
					{
						FDataClient.close(false);
						Object[] __tempObjArray0 = new Object[1];
						__tempObjArray0[0] = FDataClient;
						ObnoRix.Base.SBUtils.freeAndNil(__tempObjArray0);
						FDataClient = (ObnoRix.SSLClient.TElSSLClient)__tempObjArray0[0];
					}
					
					FDataSocket.close(false, 500);
				}
				finally
				{
					Object[] __tempObjArray1 = new Object[1];
					__tempObjArray1[0] = FDataSocket;
					ObnoRix.Base.SBUtils.freeAndNil(__tempObjArray1);
					FDataSocket = (TElSocket)__tempObjArray1[0];
				}
			}
			
			
		}
		catch (ObnoRix.Base.EElSocketError e)
		{
			
		}
		catch (ObnoRix.FTPSClient.EElFTPSError e)
		{
			
		}
		
	}

	/**
	 * Waits once for the socket to become writable, then loops until every byte is sent, advancing
	 * by each partial count. For example, 1000 bytes sent as 600 and then 400 finish with Offset
	 * 1000. The total is updated only after the whole array is out.
	 */
	protected final void sendViaProxy(boolean Control, byte[] Data)
	{
		int Sent;
		TElSocket ASocket = null;
		int Err;
		int Time;
		int Offset;
		Sent = 0;
		Err = 0;
		
		if (!Control)
		{
			ASocket = FDataSocket;
		}
		else
		{
			ASocket = FSocket;
		}
		
		// A TransferTimeout of 0 becomes -1, meaning wait without limit.
		if (getTransferTimeout() != 0)
		{
			Time = getTransferTimeout();
		}
		else
		{
			Time = -1;
		}
		
		if (!ASocket.canSend(Time))
		{
			throw new ObnoRix.FTPSClient.EElFTPSError("Timeout occured", 10060);
		}
		
		
		Offset = 0;
		while ((Data != null ? Data.length : 0) > Offset)
		{
			int[] __tempIntArray0 = new int[1];
			__tempIntArray0[0] = Sent;
			Err = ASocket.send(Data, Offset, (Data != null ? Data.length : 0) - Offset, __tempIntArray0);
			Sent = __tempIntArray0[0];
			if (Err == 0)
			{
				Offset += Sent;
			}
			else
			{
				if (!Control)
				{
					throw new ObnoRix.FTPSClient.EElFTPSError("Data channel transfer error", Err);
				}
				else
				{
					throw new ObnoRix.FTPSClient.EElFTPSError("Control channel transfer error", Err);
				}
				
			}
			
			
		}
		
		
		if (!Control)
		{
			FTotalDataBytesSent += (long)(Data != null ? Data.length : 0);
		}
		else
		{
			FTotalBytesSent += (long)(Data != null ? Data.length : 0);
		}
		
	}

	/**
	 * Control bytes bypass TLS while FState is 0; data bytes bypass it unless both
	 * FEncryptDataChannel and FUseSSL are set.
	 */
	protected final void sendEnc(boolean Control, byte[] Data)
	{
		if (((FState == 0) && Control) || (!Control && (!FEncryptDataChannel || !FUseSSL)))
		{
			sendViaProxy(Control, Data);
		}
		else
		{
			if (!Control)
			{
				FDataClient.sendData(Data);
			}
			else
			{
				FClient.sendData(Data);
			}
			
		}
		
	}

	/**
	 * Returns the socket error code, or 0. With AllowZero the readiness check does not wait, and
	 * finding nothing sets no flag. Otherwise it waits up to TransferTimeout, where 0 means no
	 * limit, and a timeout sets FEODOccuredD on the data channel or FErrorOccuredC on the control
	 * channel.
	 */
	protected final int receiveViaProxy(boolean Control, byte[] Data, int DataLen, boolean AllowZero, TSBInteger Received)
	{
		int result = 0;
		int Time;
		TElSocket ASocket = null;
		int Err;
		Err = 0;
		
		if (!Control)
		{
			ASocket = FDataSocket;
		}
		else
		{
			ASocket = FSocket;
		}
		
		if (!AllowZero)
		{
			if (getTransferTimeout() != 0)
			{
				Time = getTransferTimeout();
			}
			else
			{
				Time = -1;
			}
			
		}
		else
		{
			Time = 0;
		}
		
		if (!(ASocket.canReceive(Time)))
		{
			result = 0;
			TSBInteger.assign(0).fpcDeepCopy(Received);
			if (!AllowZero)
			{
				if (!Control)
				{
					TSBBoolean.assign(true).fpcDeepCopy(FEODOccuredD);
				}
				else
				{
					TSBBoolean.assign(true).fpcDeepCopy(FErrorOccuredC);
				}
				
			}
			
		}
		else
		{
			Err = ASocket.receive(Data, DataLen, Received);
			result = Err;
			// On the data channel, zero bytes with no error mean end of data, and a non-zero code
			// means error. On the control channel, either case is an error unless AllowZero.
			if ((result != 0) || TSBInteger.equal(Received,(int)0))
			{
				if (!Control)
				{
					if (!Control && (Err == 0) && TSBInteger.equal(Received,(int)0))
					{
						TSBBoolean.assign(true).fpcDeepCopy(FEODOccuredD);
					}
					else
					{
						if (!Control && (Err != 0))
						{
							TSBBoolean.assign(true).fpcDeepCopy(FErrorOccuredD);
						}
						
					}
					
				}
				else
				{
					if (!AllowZero)
					{
						TSBBoolean.assign(true).fpcDeepCopy(FErrorOccuredC);
					}
					
				}
				
			}
			
			if (TSBInteger.greater(Received,(int)0))
			{
				if (!Control)
				{
					FTotalDataBytesReceived = TSBInteger.assign(TSBInteger.plus((int)FTotalDataBytesReceived,Received));
					
				}
				else
				{
					FTotalBytesReceived = TSBInteger.assign(TSBInteger.plus((int)FTotalBytesReceived,Received));
				}
				
			}
			
		}
		
		
		return result;
	}

	/**
	 * If the buffer is empty, calls dataAvailable until bytes arrive, an error is flagged or
	 * SocketTimeout elapses (0 means no limit). With AllowZero it stops after one empty pass. The
	 * error flag makes it return -1 even if bytes are buffered; otherwise it returns 0, possibly
	 * with Received 0.
	 */
	protected final int receiveEncBufferC(byte[][] Data, boolean AllowZero, TSBInteger Received)
	{
		int result = 0;
		int Elapsed;
		int StartTime = 0;
		boolean fakeeod;
		fakeeod = false;
		
		if ((FRecvBufferC != null ? FRecvBufferC.length : 0) <= 0)
		{
			Elapsed = 0;
			StartTime = (int)ObnoRix.Base.SBUtils.getTickCount();
			while (((FRecvBufferC != null ? FRecvBufferC.length : 0) <= 0) && TSBBoolean.not(FErrorOccuredC) && !fakeeod && ((getSocketTimeout() == 0) || (Elapsed < getSocketTimeout())))
			{
				this.dataAvailable(AllowZero);
				if (AllowZero && ((FRecvBufferC != null ? FRecvBufferC.length : 0) == 0))
				{
					break;
				}
				
				Elapsed = ObnoRix.Base.SBUtils.tickDiff(StartTime, (int)ObnoRix.Base.SBUtils.getTickCount());
			}
			
			
		}
		
		if (!(TSBBoolean.not(FErrorOccuredC)))
		{
			result = -1;
		}
		else
		{
			// For example, 10 buffered bytes and a 4-byte array give Received 4; the other 6 bytes
			// are shifted to the front and the buffer shrinks to 6.
			if ((Data[0] != null ? Data[0].length : 0) < (FRecvBufferC != null ? FRecvBufferC.length : 0))
			{
				// return what fits and keep the rest buffered
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferC, 0, Data[0], 0
					, Data[0] != null ? Data[0].length : 0);
				TSBInteger.assign((Data[0] != null ? Data[0].length : 0)).fpcDeepCopy(Received);
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferC, TSBInteger.assign(Received),
					FRecvBufferC, 0, 
					TSBInteger.assign(TSBInteger.minus(FRecvBufferC != null ? FRecvBufferC.length : 0,Received)));
				FRecvBufferC = (byte[]) org.freepascal.rtl.system.fpc_setlength_dynarr_generic(
					FRecvBufferC, new byte[TSBInteger.assign(TSBInteger.minus(FRecvBufferC != null ? FRecvBufferC.length : 0,Received))], false, true);
			}
			else
			{
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferC, 0, Data[0], 0, FRecvBufferC != null ? FRecvBufferC.length : 0)
					;
				
				TSBInteger.assign(FRecvBufferC != null ? FRecvBufferC.length : 0).fpcDeepCopy(Received);
				FRecvBufferC = new byte[0];
			}
			
			
			result = 0;
		}
		
		
		return result;
	}

	/**
	 * Works like receiveEncBufferC, but waits on dataAvailableD with TransferTimeout and also
	 * stops at end of data. End of data with an empty buffer gives result 0 and Received 0.
	 */
	protected final int receiveEncBufferD(byte[][] Data, boolean AllowZero, TSBInteger Received)
	{
		int result = 0;
		int Elapsed;
		int StartTime = 0;
		if ((FRecvBufferD != null ? FRecvBufferD.length : 0) <= 0)
		{
			Elapsed = 0;
			StartTime = (int)ObnoRix.Base.SBUtils.getTickCount();
			while (((FRecvBufferD != null ? FRecvBufferD.length : 0) <= 0) && TSBBoolean.not(FErrorOccuredD) && TSBBoolean.not(FEODOccuredD) && ((getTransferTimeout() == 0) || (Elapsed < getTransferTimeout())
				))
			{
				this.dataAvailableD(AllowZero);
				if (AllowZero && ((FRecvBufferD != null ? FRecvBufferD.length : 0) == 0))
				{
					break;
				}
				
				Elapsed = ObnoRix.Base.SBUtils.tickDiff(StartTime, (int)ObnoRix.Base.SBUtils.getTickCount());
			}
			
			
		}
		
		if (!(TSBBoolean.not(FErrorOccuredD)))
		{
			result = -1;
		}
		else
		{
			if ((Data[0] != null ? Data[0].length : 0) < (FRecvBufferD != null ? FRecvBufferD.length : 0))
			{
				// return what fits and keep the rest buffered
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferD, 0, Data[0], 0
					, Data[0] != null ? Data[0].length : 0);
				TSBInteger.assign((Data[0] != null ? Data[0].length : 0)).fpcDeepCopy(Received);
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferD, TSBInteger.assign(Received),
					FRecvBufferD, 0, 
					TSBInteger.assign(TSBInteger.minus(FRecvBufferD != null ? FRecvBufferD.length : 0,Received)));
				FRecvBufferD = (byte[]) org.freepascal.rtl.system.fpc_setlength_dynarr_generic(
					FRecvBufferD, new byte[TSBInteger.assign(TSBInteger.minus(FRecvBufferD != null ? FRecvBufferD.length : 0,Received))], false, true);
			}
			else
			{
				ObnoRix.Base.SBUtils.sbMove(FRecvBufferD, 0, Data[0], 0
					, FRecvBufferD != null ? FRecvBufferD.length : 0);
				
				TSBInteger.assign(FRecvBufferD != null ? FRecvBufferD.length : 0).fpcDeepCopy(Received);
				FRecvBufferD = new byte[0];
			}
			
			result = 0;
		}
		
		return result;
	}

	/**
	 * Data is passed as a one-element array so the callee can replace the array reference; each
	 * branch copies it back. The plain data path depends on FEncryptDataChannel only.
	 */
	protected final int receiveEnc(boolean Control, byte[][] Data, boolean AllowZero, TSBInteger Received)
	{
		int result = 0;
		if (((FState == 0) && Control) || (!Control && !FEncryptDataChannel))
		{
			result = receiveViaProxy(Control, Data[0], Data[0] != null ? Data[0].length : 0, AllowZero, Received);
		}
		else
		{
			if (!Control)
			{
				
				byte[][] __dataArray2 = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(__dataArray2, 0);
				__dataArray2[0] = Data[0];
				result = receiveEncBufferD(__dataArray2, AllowZero, Received);
				Data[0] = __dataArray2[0];
			}
			else
			{
				
				byte[][] __dataArray3 = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(__dataArray3, 0);
				__dataArray3[0] = Data[0];
				result = receiveEncBufferC(__dataArray3, AllowZero, Received);
				Data[0] = __dataArray3[0];
			}
			
		}
		
		return result;
	}

	/**
	 * Strips one trailing slash and returns when nothing follows the last separator. If the
	 * directory is missing, it first ensures the parent through createCompletePath and then makes
	 * the directory. For example, "/a/b/" becomes "/a/b", and the parent taken by
	 * sbExtractFilePath is handled before "/a/b" is made. Only directories actually created are
	 * recorded.
	 */
	protected final void internalCreateCompletePath(String Path, boolean IgnoreKnownPaths)
	{
		String WorkPath;
		WorkPath = "";
		
		if (!ObnoRix.Base.SBStrUtils.stringEndsWith(Path,"/"))
		{
			WorkPath = Path;
		}
		else
		{
			WorkPath = ObnoRix.Base.SBStrUtils.stringSubstring(Path, 1, (Path == null ? 0 : Path.length()) - 1);
		}
		
		if ((ObnoRix.Base.SBStrUtils.sbExtractFileName(WorkPath) == null ? 0 : ObnoRix.Base.SBStrUtils.sbExtractFileName(WorkPath).length()) == 0)
		{
			return ;
		}
		
		// indexOf must be above 0, so an entry at index 0 does not count as known.
		if (!IgnoreKnownPaths && (FCreatedPaths != null) && (FCreatedPaths.indexOf(WorkPath) > 0))
		{
			return ;
		}
		
		if (!(this.directoryExists(WorkPath)))
		{
			this.createCompletePath(ObnoRix.Base.SBStrUtils.sbExtractFilePath(WorkPath));
			this.makeDirectory(WorkPath);
			if (!IgnoreKnownPaths && (FCreatedPaths != null))
			{
				FCreatedPaths.add(WorkPath);
			}
			
		}
		
	}

	/**
	 * The single-element arrays act as output parameters. ErrorHappened is only ever set to true
	 * here, never cleared. Skip or Cancel from the first callback stops the delete before it
	 * starts.
	 */
	protected final void postTransferDeleteLocalFile(TElCustomFileSystemAdapter FileSystemAdapter, String FileName,
		boolean[] ErrorHappened, boolean[] LastOpFailed, int[] LastErrCode, String[] LastErrMsg, TSBBoolean Skip, TSBBoolean Cancel)
	{
		this.doFileOperation(ObnoRix.FTPSClient.TSBFtpFileOperation.ffoDeleteFile, "", FileName, Skip, Cancel);
		if (TSBBoolean.assign(Cancel) || TSBBoolean.assign(Skip))
		{
			return ;
		}
		
		LastOpFailed[0] = false;
		try
		{
			FileSystemAdapter.fileDelete(FileName);
		}
		catch (java.lang.Exception E)
		{
			if (ObnoRix.Base.SBUtils.defaultExceptionHandler(E))
			{
				throw E;
			}
			
			// An OperationErrorHandling value with ordinal 1 rethrows; any other value records the
			// failure and continues.
			switch (getOperationErrorHandling().fpcOrdinal())
			{
				case 1:
					 {
						throw E;
					}
				
			}
			LastOpFailed[0] = true;
			ErrorHappened[0] = true;
			LastErrMsg[0] = E.getMessage();
			if (!(E instanceof ObnoRix.Base.EObnoRixError))
			{
				// Exceptions outside the EObnoRixError family carry no code, so -1 is
				// recorded.
				LastErrCode[0] = -1;
			}
			else
			{
				LastErrCode[0] = ((ObnoRix.Base.EObnoRixError)E).getErrorCode();
			}
			
		}
		
		// Cancel is reset so that only the result callback decides it; the caller reads the value
		// through Cancel.
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		if (!LastOpFailed[0])
		{
			this.doFileOperationResult(ObnoRix.FTPSClient.TSBFtpFileOperation.ffoDeleteFile, "", FileName, 0, "", Cancel);
		}
		else
		{
			this.doFileOperationResult(ObnoRix.FTPSClient.TSBFtpFileOperation.ffoDeleteFile, "", FileName, LastErrCode[0], LastErrMsg[0], Cancel);
		}
		
		if (TSBBoolean.assign(Cancel))
		{
			return ;
		}
		
	}

}
