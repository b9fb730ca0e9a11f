/*
 * Runs one forwarded connection on its own thread, moving bytes between a local TElSocket and an
 * SSH tunnel channel. Data from the channel arrives through onConnectionData and is appended to a
 * socket-side buffer guarded by FSharedResource. execute reads the socket into a channel-side
 * buffer and, in the same loop, drains each buffer towards the opposite end. Socket and channel
 * states each move from establishing through active and closing to closed, and the loop ends when
 * the thread is terminated or both sides are closed. DNS events are relayed to the owning session
 * under its GUI lock, SOCKS events go to a local port forwarding session, and an optional
 * intercept taken from the owner's owner receives open, read and close notifications in place of
 * plain buffering.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.EElDNSSECError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCriticalSection;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElThread;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBSocksAuthMethodChooseEvent;
import ObnoRix.Base.TSBSocksAuthPasswordEvent;
import ObnoRix.Base.TSBSocksConnectEvent;
import ObnoRix.Base.TThreadMethod;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElLocalPortForwardSSHTunnel;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TSSHDataEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * A thread whose execute method does all the pumping; the owner-taking constructor creates it
 * suspended, so it only runs once resumed elsewhere.
 */
public class TElSSHForwardedConnection extends TElThread
{
	TElSocket FSocket;
	
	TElSSHTunnelConnection FConnection;
	
	TElSSHForwardingSession FOwner;
	
	TElSSHForwardingTunnel FTunnel;
	
	TElSharedResource FSharedResource;
	
	/**
	 * Four idle-time thresholds, filled by the static initializer. When auto priority adjustment
	 * is on, execute compares them as unsigned values against the idle time.
	 */
	static int inactivityThresholds[] = new int[4];
	
	/**
	 * Sleep periods paired index by index with inactivityThresholds; the highest index whose
	 * threshold the idle time exceeds picks the sleep.
	 */
	static int inactivitySleepPeriods[] = new int[4];

	/**
	 * Bytes read from the socket that are waiting to go to the channel. The array can be longer
	 * than FChannelBufferLen, because it grows but never shrinks.
	 */
	byte[] FChannelBuffer;

	/**
	 * Count of valid bytes at the start of FChannelBuffer. execute stops reading the socket once
	 * this reaches FMaxCacheSize.
	 */
	int FChannelBufferLen;

	/**
	 * Bytes received from the channel that are waiting to go to the socket. Its array length
	 * always equals the number of pending bytes.
	 */
	byte[] FSocketBuffer;

	/**
	 * Kept in step with FSocketBuffer's length, so that execute can test for pending data without
	 * entering the shared resource.
	 */
	boolean FSocketBufferEmpty;

	long FReceivedFromSocket;

	long FSentToSocket;

	long FReceivedFromChannel;

	long FSentToChannel;

	TSBSSHForwardingSocketState FSocketState;

	TSBSSHForwardingChannelState FChannelState;

	TObject FData;

	/**
	 * Guards the connection reference and its data handler, the termination flags, and the body of
	 * onConnectionData.
	 */
	TElCriticalSection FCS;

	boolean FEstablishSocketConnection;
	
	String FHost;
	
	int FPort;
	
	boolean FUseOwnerProxySettings;

	String FForwardedHost;

	int FForwardedPort;

	boolean FDestUsingIPv6;

	boolean FForwardedUsingIPv6;

	String FDestHost;

	int FDestPort;
	
	int FBoundPort;

	boolean FAutoAdjustPriority;

	int FKeepAlivePeriod;

	/**
	 * Read together with FTerminating in execute. When termination is requested without flushing,
	 * the socket is closed even while bytes are still pending.
	 */
	boolean FFlushCachedData;

	boolean FTerminating;
    
    boolean FUseDynamicForwarding;
    
    /**
     * Handed to socksAccept during SOCKS negotiation for dynamic forwarding.
     */
    TSBBoolean FResolveDynamicForwardingAddresses = new TSBBoolean();
    
    TElLocalPortForwardSSHTunnel FDynForwardingTunnel;
    
    /**
     * Destination captured by socksConnect during SOCKS negotiation and applied to
     * FDynForwardingTunnel in connectLocalTunnel.
     */
    String FDynDestHost;
    
    int FDynDestPort;
    
    int FSocketReadBufSize;

	int FSocketWriteBufSize;

	/**
	 * Upper limit on FChannelBufferLen beyond which the socket is no longer read, so a slow
	 * channel holds back the socket side.
	 */
	int FMaxCacheSize;

	/**
	 * Exit details copied from the tunnel connection in connClosed, so they remain available after
	 * FConnection is cleared.
	 */
	int FExitStatus;

	String FExitSignal;

	String FExitMessage;


	/**
	 * Both flags change under FCS so that execute reads a consistent pair. For example,
	 * startTermination(false) makes the next loop pass close an active socket once the channel is
	 * closing or closed, even if FSocketBuffer still holds data.
	 */
	final void  startTermination(boolean FlushCachedData)
	{

		FCS.acquire();
		try 
		{
			FFlushCachedData = FlushCachedData;
			FTerminating = true;
		}
		finally
		{
			FCS.release();
		}
	}

	/**
	 * Takes up to MaxSize bytes from the front of FSocketBuffer, shifts the rest down and shrinks
	 * the array to what is left. For example, with 10 bytes buffered and MaxSize 4, it copies 4
	 * bytes, keeps 6 and returns 4. An empty buffer returns 0.
	 */
	final int readFromSocketBuffer(byte[] Buffer, int StartIndex, int MaxSize)
	{
		int result = 0;

		FSharedResource.waitToRead();
		try 
		{
			result = (int)SBUtils.min((long)MaxSize, (long)((FSocketBuffer != null) ? FSocketBuffer.length: 0));
			SBUtils.sbMove(FSocketBuffer, 0, Buffer, StartIndex, result);
			SBUtils.sbMove(FSocketBuffer, result, FSocketBuffer, 0, ((FSocketBuffer != null) ? FSocketBuffer.length: 0) - result);
			// setLength takes a one-element holder so it can replace the array; the possibly new
			// array is read back into FSocketBuffer afterwards.
			byte[][] refArray____0 = new byte[1][];
			system.fpc_initialize_array_dynarr(refArray____0, 0);
			byte[][] refVar____0 = refArray____0;
			refVar____0[0] = FSocketBuffer;
			SBUtils.setLength(refVar____0, ((FSocketBuffer != null) ? FSocketBuffer.length: 0) - result);
			FSocketBuffer = refVar____0[0];
			if(((FSocketBuffer != null) ? FSocketBuffer.length: 0) != 0)
				FSocketBufferEmpty = false;
			else
				FSocketBufferEmpty = true;
		}
		finally
		{
			FSharedResource.done();
		}
		return result;
	}

	/**
	 * Called from execute with no lock. It copies min(MaxSize, FChannelBufferLen) bytes, then
	 * shifts the whole remaining array, including bytes past the valid length, and lowers the
	 * count. For example, with capacity 16, 10 valid bytes and MaxSize 4, it returns 4 and leaves
	 * 6 valid.
	 */
	final int readFromChannelBuffer(byte[] Buffer, int StartIndex, int MaxSize)
	{
		int result = 0;

		try 
		{
			result = (int)SBUtils.min((long)MaxSize, (long)FChannelBufferLen);
			SBUtils.sbMove(FChannelBuffer, 0, Buffer, StartIndex, result);
			SBUtils.sbMove(FChannelBuffer, result, FChannelBuffer, 0, ((FChannelBuffer != null) ? FChannelBuffer.length: 0) - result);
			FChannelBufferLen = FChannelBufferLen - result;
			return result;
		}
		finally
		{
		}
	}

	/**
	 * Appends Size bytes under the write side of FSharedResource, growing the array by exactly
	 * Size. This is how channel data reaches the socket when no intercept is installed.
	 */
	final void writeToSocketBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		int   OldLen = 0;

		FSharedResource.waitToWrite();
		try 
		{
			OldLen = ((FSocketBuffer != null) ? FSocketBuffer.length: 0);
			byte[][] refArray____1 = new byte[1][];
			system.fpc_initialize_array_dynarr(refArray____1, 0);
			byte[][] refVar____1 = refArray____1;
			refVar____1[0] = FSocketBuffer;
			SBUtils.setLength(refVar____1, OldLen + Size);
			FSocketBuffer = refVar____1[0];
			SBUtils.sbMove(Buffer, StartIndex, FSocketBuffer, OldLen, Size);
			FSocketBufferEmpty = false;
		}
		finally
		{
			FSharedResource.done();
		}
	}

	/**
	 * Appends at FChannelBufferLen and resizes only when capacity runs short, to exactly OldLen +
	 * Size. For example, with capacity 16, 10 valid bytes and Size 8, the array becomes 18 bytes
	 * long.
	 */
	final void writeToChannelBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		int   OldLen = 0;

		try 
		{
			OldLen = FChannelBufferLen;
			if((OldLen + Size) > (((FChannelBuffer != null) ? FChannelBuffer.length: 0)))
			{
				byte[][] refArray____2 = new byte[1][];
				system.fpc_initialize_array_dynarr(refArray____2, 0);
				byte[][] refVar____2 = refArray____2;
				refVar____2[0] = FChannelBuffer;
				SBUtils.setLength(refVar____2, OldLen + Size);
				FChannelBuffer = refVar____2[0];
			}
			SBUtils.sbMove(Buffer, StartIndex, FChannelBuffer, OldLen, Size);
			FChannelBufferLen = FChannelBufferLen + Size;
		}
		finally
		{
		}
	}

	/**
	 * Handler for the channel's data event, registered in setConnection and replaced by an empty
	 * event on shutdown. With an intercept present, the bytes go to it instead and Size stays 0,
	 * so FReceivedFromChannel counts only bytes that were buffered. A null Buffer appends nothing.
	 */
	final void onConnectionData(TObject Sender, byte[] Buffer)
	{
		TElSSHForwardingIntercept Intercept = null;
		int   Size = 0;

		FCS.acquire();
		try 
		{
			Size = 0;
			Intercept = getIntercept();
			if(Intercept != null)
				Intercept.channelRead(this, Buffer);
			else
			{
				Size = ((Buffer != null) ? Buffer.length: 0);
				writeToSocketBuffer(Buffer, 0, Size);
			}
			FReceivedFromChannel = FReceivedFromChannel + Size;
		}
		finally
		{
			FCS.release();
		}
	}

	/**
	 * Acts only if the owner's owner has an OnDNSError handler assigned. The code passes through
	 * the shared FLastInt slot, and FGuiCS keeps connections from overwriting that slot while
	 * doDNSError runs through doSynchronize.
	 */
	final void onDNSError(int ErrorCode)
	{

		if(((TSSHErrorEvent)FOwner.FOwner.getOnDNSError()).method.code != null)
		{
			FOwner.FGuiCS.acquire();
			try 
			{
				FOwner.FLastInt = ErrorCode;
				FOwner.doSynchronize(new TThreadMethod(FOwner, "doDNSError", new Class[]{}));
			}
			finally
			{
				FOwner.FGuiCS.release();
			}
		}
	}

	final void onDNSKeyNeeded(TObject Sender, String Owner, short a_KeyTag, byte a_Algorithm, TElDNSPublicKeyRecord[] Key, TSBBoolean ReleaseKey)
	{
        // The key tag and algorithm arrive as signed Java types; masking restores their unsigned
        // values, so a tag byte pattern of 0xFFFF becomes 65535 rather than -1.
        int KeyTag = a_KeyTag & 0xFFFF;
        short Algorithm = (short)(a_Algorithm & 0xFF);

		if(((TSBDNSKeyNeededEvent)FOwner.FOwner.getOnDNSKeyNeeded()).method.code != null)
		{
			FOwner.FGuiCS.acquire();
			try 
			{
				FOwner.FLastStr1 = Owner;
				FOwner.FLastInt = KeyTag;
				FOwner.FLastInt2 = Algorithm;
				// In/out marshalling: the key and release flag are copied into the owner's slots,
				// the handler runs, and the possibly changed values are copied back into Key[0]
				// and ReleaseKey.
				FOwner.FLastObj = Key[0];
				ReleaseKey.fpcDeepCopy(FOwner.FLastBool);
				FOwner.doSynchronize(new TThreadMethod(FOwner, "doDNSKeyNeeded", new Class[]{}));
				Key[0] = (TElDNSPublicKeyRecord)FOwner.FLastObj;
				FOwner.FLastBool.fpcDeepCopy(ReleaseKey);
			}
			finally
			{
				FOwner.FGuiCS.release();
			}
		}
	}

	/**
	 * Same slot marshalling as onDNSKeyNeeded. The handler's verdict is copied back into Valid,
	 * which the socket then reads.
	 */
	final void onDNSKeyValidate(TObject Sender, TElDNSPublicKeyRecord Key, TSBBoolean Valid)
	{

		if(((TSBDNSKeyValidateEvent)FOwner.FOwner.getOnDNSKeyValidate()).method.code != null)
		{
			FOwner.FGuiCS.acquire();
			try 
			{
				FOwner.FLastObj = Key;
				Valid.fpcDeepCopy(FOwner.FLastBool);
				FOwner.doSynchronize(new TThreadMethod(FOwner, "doDNSKeyValidate", new Class[]{}));
				FOwner.FLastBool.fpcDeepCopy(Valid);
			}
			finally
			{
				FOwner.FGuiCS.release();
			}
		}
	}
	
	/**
	 * One-way notification: the result is placed in the owner's slots and nothing is read back
	 * after doDNSResolve.
	 */
	final void onDNSResolve(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int ResolveResult, byte a_SecurityStatus)
	{
        short SecurityStatus = (short)(a_SecurityStatus & 0xFF);
		if(((TSBDNSResolveEvent)FOwner.FOwner.getOnDNSResolve()).method.code != null)
		{
			FOwner.FGuiCS.acquire();
			try 
			{
				FOwner.FLastStr1 = HostName;
				FOwner.FLastObj = Response;
				FOwner.FLastInt = ResolveResult;
				FOwner.FLastInt2 = SecurityStatus;
				FOwner.doSynchronize(new TThreadMethod(FOwner, "doDNSResolve", new Class[]{}));
			}
			finally
			{
				FOwner.FGuiCS.release();
			}
		}
	}

	/**
	 * Configures FSocket from the owner's owner settings, including DNS when enabled and SOCKS and
	 * web tunnel proxy settings when FUseOwnerProxySettings is set, then connects using the
	 * owner's socket timeout. A return of 0 marks the socket active, records the IPv6 use on the
	 * tunnel and calls the intercept's socketOpen. Any other code throws EElSSHForwardingError
	 * carrying that code.
	 */
	final void connectViaSocket()
	{
		int err = 0;
		TElSSHForwardingIntercept Intercept = null;
		
		FSocket.setAddress(FHost);
		FSocket.setPort(FPort);
		
		FSocket.applySettings(FOwner.FOwner.FSocketSettings);
		FSocket.setUseIPv6( FOwner.FOwner.getDestUseIPv6() );
		if (FOwner.FOwner.FDestUseDNS) 
		{
			FSocket.getDNS().assign( FOwner.FOwner.getDNS() );
			FSocket.getDNS().setEnabled(true);
		}
		if (FUseOwnerProxySettings) 
		{
			FSocket.setUseSocks( FOwner.FOwner.getUseSocks() );
			FSocket.setSocksAuthentication( FOwner.FOwner.getSocksAuthentication() );
			FSocket.setSocksPassword( FOwner.FOwner.getSocksPassword() );
			FSocket.setSocksUserCode( FOwner.FOwner.getSocksUserCode() );
			FSocket.setSocksPort(FOwner.FOwner.getSocksPort());
			FSocket.setSocksResolveAddress( FOwner.FOwner.getSocksResolveAddress() );
			FSocket.setSocksServer( FOwner.FOwner.getSocksServer() );
			FSocket.setSocksPort( FOwner.FOwner.getSocksPort() );
			FSocket.setSocksVersion( FOwner.FOwner.getSocksVersion() );
			FSocket.setSocksUseIPv6( FOwner.FOwner.getSocksUseIPv6() );

			FSocket.setUseWebTunneling (FOwner.FOwner.getUseWebTunneling());
			FSocket.setWebTunnelAddress (FOwner.FOwner.getWebTunnelAddress());
			FSocket.setWebTunnelPort (FOwner.FOwner.getWebTunnelPort());
			FSocket.setWebTunnelAuthentication (FOwner.FOwner.getWebTunnelAuthentication());
			FSocket.setWebTunnelUserId (FOwner.FOwner.getWebTunnelUserId());
			FSocket.setWebTunnelPassword (FOwner.FOwner.getWebTunnelPassword());
			FSocket.getWebTunnelRequestHeaders().assign (FOwner.FOwner.getWebTunnelRequestHeaders());
		}
		err = FSocket.connect(FOwner.FOwner.getSocketTimeout());
		if(err == 0)
		{
			FSocketState = TSBSSHForwardingSocketState.fssActive;
			FDestUsingIPv6 = FSocket.getUsingIPv6();

			if(FTunnel != null)
				FTunnel.FUsingIPv6 = FDestUsingIPv6;
			Intercept = getIntercept();
			//handling intercept if available
			if(Intercept != null)
				Intercept.socketOpen(this);
		}
		else
			throw new EElSSHForwardingError(SBStrUtils.format("SSH connection error (%d)", new Object[]{err}));
	}

	/**
	 * Runs SOCKS negotiation on the already open socket. The three event objects resolve by name
	 * and signature to socksAuthMethodChoose, socksAuthPassword and socksConnect on this instance.
	 * rethrow lets checked exceptions pass through unchanged.
	 */
	final void performSocksNegotiation()
	{
		try
		{
			FSocket.socksAccept(FOwner.FOwner.getSocketTimeout(),
				(TSBSocksAuthMethodChooseEvent) new TSBSocksAuthMethodChooseEvent(this, "socksAuthMethodChoose", new Class[]{TObject.class, int[].class, int[].class, TSBBoolean.class}),
				(TSBSocksAuthPasswordEvent) new TSBSocksAuthPasswordEvent(this, "socksAuthPassword", new Class[]{TObject.class, String.class, String.class, TSBBoolean.class}),
				(TSBSocksConnectEvent) new TSBSocksConnectEvent(this, "socksConnect", new Class[]{TObject.class, String.class, int.class, TSBBoolean.class}),
				true,
				TSBBoolean.assign(FResolveDynamicForwardingAddresses));
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	/**
	 * Acts only for a local port forwarding session with a dynamic tunnel. It points the tunnel at
	 * the host and port that socksConnect recorded, then opens it, either plainly or with the
	 * client's remote address and port when the owner is set to report the real client location.
	 * This runs under the owner's FCS.
	 */
	final void connectLocalTunnel()
	{
		String RemoteHost = "";
		int    RemotePort = 0;

		if (FOwner instanceof TElSSHLocalPortForwardingSession && FOwner.FOwner instanceof TElSSHLocalPortForwarding && FDynForwardingTunnel != null)
		{
			FOwner.FCS.acquire();
			try 
			{
				FDynForwardingTunnel.setToHost(FDynDestHost);
				FDynForwardingTunnel.setToPort(FDynDestPort);

				if (! ((TElSSHLocalPortForwarding)FOwner.FOwner).getReportRealClientLocationToServer())
					((TElCustomSSHTunnel)FDynForwardingTunnel).open(this);
				else
				{
					RemoteHost = FSocket.getRemoteAddress();
					RemotePort = FSocket.getPort();
					FDynForwardingTunnel.open(this, RemoteHost, RemotePort);
				}
			}
			finally
			{
				FOwner.FCS.release();
			}
		}

	}

	/**
	 * Records the requested destination before deciding. Sessions other than local port forwarding
	 * always refuse by setting Allow to false.
	 */
	final void socksConnect(TObject Sender, String DestHost, int DestPort, TSBBoolean Allow)
	{
		//TSBSocksConnectEvent
		FDynDestHost = DestHost;
		FDynDestPort = DestPort;
		
		if (! (FOwner instanceof TElSSHLocalPortForwardingSession))
			TSBBoolean.assign(false).fpcDeepCopy(Allow);
		else
			((TElSSHLocalPortForwardingSession)FOwner).doConnectionSocksConnect(this, DestHost, DestPort, Allow);
	}

	/**
	 * Works on a copy of AuthMethods. AuthMethod is a one-element in/out array that is routed
	 * through methodRef. Sessions other than local port forwarding cancel the negotiation.
	 */
	final void socksAuthMethodChoose(TObject Sender, int[] AuthMethods, int[] AuthMethod, TSBBoolean Cancel)
	{
		//TSBSocksAuthMethodChooseEvent
		int[] methodsCopy = new int[(AuthMethods != null) ? AuthMethods.length : 0];
		system.fpc_copy_shallow_array(AuthMethods, methodsCopy, -1, -1);
		AuthMethods = methodsCopy;
		
		if (! (FOwner instanceof TElSSHLocalPortForwardingSession))
		{
			TSBBoolean.assign(true).fpcDeepCopy(Cancel);
		}
		else
		{
			int[] methodRef = new int[]{AuthMethod[0]};
			((TElSSHLocalPortForwardingSession)FOwner).doConnectionSocksAuthMethodChoose(this, AuthMethods, methodRef, Cancel);
			AuthMethod[0] = methodRef[0];	
		}
	}

	/**
	 * Any session other than local port forwarding rejects the credentials.
	 */
	final void socksAuthPassword(TObject Sender, String Username, String Password, TSBBoolean Accept)
	{
		//TSBSocksAuthPasswordEvent
		if (!(FOwner instanceof TElSSHLocalPortForwardingSession))
			TSBBoolean.assign(false).fpcDeepCopy(Accept);
		else
			((TElSSHLocalPortForwardingSession)FOwner).doConnectionSocksAuthPassword(this, Username, Password, Accept);
	}

	
	/// Sets up the data received event for the specified tunnel connection so the connection may be serviced.
	protected final void setConnection(TElSSHTunnelConnection Value)
	{
		try
		{
			FCS.acquire();
			try 
			{
				FConnection = Value;
				// The descriptor "[B" names byte[] for the reflective lookup of onConnectionData.
				// A failed lookup is rethrown by the outer catch. Switching the channel to active
				// lets execute start sending to it.
				FConnection.setOnData((TSSHDataEvent) new TSSHDataEvent(this, "onConnectionData", new Class[]{TObject.class, Class.forName("[B")}));
				FChannelState = TSBSSHForwardingChannelState.fcsActive;
			}
			finally
			{
				FCS.release();
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	/// Assigns the socket connection used to forward data from the remote channel.
	public final void setSocket(TElSocket Value)
	{
		FCS.acquire();
		try 
		{
			FSocket = Value;
			if(FSocket.getState() == 4)
				FSocketState = TSBSSHForwardingSocketState.fssActive;
			else
			{
				if(FSocket.getState() == 6)
					FSocketState = TSBSSHForwardingSocketState.fssEstablishing;
				else
					FSocketState = TSBSSHForwardingSocketState.fssClosed;
			}
		}
		finally
		{
			FCS.release();
		}
	}


	/**
	 * Returns null when either link in the owner chain is missing, so callers can treat a null
	 * result as "no intercept".
	 */
	protected final TElSSHForwardingIntercept getIntercept()
	{
		TElSSHForwardingIntercept result = null;
		if(FOwner == null || FOwner.FOwner == null)
			result = null;
		else
			result = FOwner.FOwner.FIntercept;
		return result;
	}

	/**
	 * Holds execute's local variables in one object so the static helper socketCloseIntercept can
	 * read and update them.
	 */
	static final class ExecuteFrame
	{
		TElSSHForwardedConnection self;
		TElSSHForwardingIntercept Intercept;
		byte[]  Buf;
		byte[]  SendSpool;
		int   Read ;
		int   Sent ;
		int   Left ;
		int   SendSpoolOffset ;
		int   SendSpoolSize ;
		int   Ptr ;
		boolean  SendDone ;
		boolean  Changed ;
		int   SleepDelay ;
		int   WaitDelay ;
		int   Counter ;
		int   CounterThreshold ;
		int   SendCounter ;
		boolean  CanSend ;
		int   I1;
		int   LastActivityTick ;
		int   CurrTick ;
		int   LastKeepAliveTick ;
		boolean  ForcedTerminating ;

		ExecuteFrame(){
			Intercept = null;
			Buf=new byte[0];
			SendSpool=new byte[0];
			SleepDelay = 0;
			WaitDelay = 0;
			Counter = 0;
			CounterThreshold = 0;
		}
	}

	/**
	 * Main thread body. It optionally connects or negotiates SOCKS, then loops: socket to channel
	 * buffer, socket buffer to socket, channel buffer to channel, state transitions and idle
	 * handling. The loop stops when the thread is terminated or both sides are closed, and cleanup
	 * then detaches the data handler and removes this connection from the owner's list.
	 */
	protected void execute()
	{
		ExecuteFrame exFrame = new ExecuteFrame();

		exFrame.self = this;

		try 
		{
			exFrame.Read = 0;
			exFrame.Sent = 0;
			
			// An outgoing socket is created and connected only when requested with a non-empty
			// host. A DNSSEC failure is reported through onDNSError. Another exception is rethrown
			// if defaultExceptionHandler returns true; otherwise both states become closed, which
			// ends the main loop before its first pass.
			if (FEstablishSocketConnection && FHost != null && (FHost.length() > 0)) 
			{
				exFrame.self.FSocket = new TElSocket();

				try 
				{
					exFrame.self.FSocket.setSocketType(0);
					exFrame.self.FSocket.setOnDNSKeyNeeded((TSBDNSKeyNeededEvent) new TSBDNSKeyNeededEvent(this, "onDNSKeyNeeded", new Class[]{TObject.class, String.class, short.class, byte.class, Class.forName("[LObnoRix.Base.TElDNSPublicKeyRecord;"), TSBBoolean.class}));
					exFrame.self.FSocket.setOnDNSKeyValidate((TSBDNSKeyValidateEvent) new TSBDNSKeyValidateEvent(this, "onDNSKeyValidate", new Class[]{TObject.class, TElDNSPublicKeyRecord.class, TSBBoolean.class}));
					exFrame.self.FSocket.setOnDNSResolve((TSBDNSResolveEvent) new TSBDNSResolveEvent(this, "onDNSResolve", new Class[]{TObject.class, String.class, TElDNSResourceRecordSet.class, int.class, byte.class}));
					exFrame.self.connectViaSocket();
				}
				catch (EElDNSSECError e) 
				{
					onDNSError(e.getErrorCode());
					exFrame.self.FSocketState = TSBSSHForwardingSocketState.fssClosed;
					exFrame.self.FChannelState = TSBSSHForwardingChannelState.fcsClosed;
				}
				catch (Exception e)
				{
					if(SBUtils.defaultExceptionHandler(e))
						throw e;
					exFrame.self.FSocketState = TSBSSHForwardingSocketState.fssClosed;
					exFrame.self.FChannelState = TSBSSHForwardingChannelState.fcsClosed;						
				}
			}
			
			// For dynamic forwarding, SOCKS negotiation has to finish first because
			// connectLocalTunnel uses the destination that socksConnect recorded.
			if (FUseDynamicForwarding)
			{
				try 
				{
					performSocksNegotiation();
					connectLocalTunnel();
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
						throw e;
					exFrame.self.FSocketState = TSBSSHForwardingSocketState.fssClosed;
					exFrame.self.FChannelState = TSBSSHForwardingChannelState.fcsClosed;						
				}
			}

			// The priority ordinal picks the pacing. Ordinal 0 sets CounterThreshold 1000 and
			// ordinal 1 sets 2000, both with a 10 ms sleep; any other ordinal sets threshold 0 and
			// a 0 ms sleep on every pass. WaitDelay is 0 in every case, so canReceive only polls.
			switch(exFrame.self.FOwner.FOwner.FPriority.fpcOrdinal())
			{
				case 0:
					exFrame.SleepDelay = 10;
					exFrame.WaitDelay = 0;
					exFrame.CounterThreshold = 1000;
				break;
				case 1:
					exFrame.SleepDelay = 10;
					exFrame.WaitDelay = 0;
					exFrame.CounterThreshold = 2000;
				break;
				default:
					exFrame.SleepDelay = 0;
					exFrame.WaitDelay = 0;
					exFrame.CounterThreshold = 0;
				break;
			}

			byte[][] refArray____3 = new byte[1][];
			system.fpc_initialize_array_dynarr(refArray____3, 0);
			byte[][] refVar____3 = refArray____3;
			refVar____3[0] = exFrame.Buf;
			// Buf is sized once here, so later changes to FSocketReadBufSize or
			// FSocketWriteBufSize do not affect a loop that is already running.
			SBUtils.setLength(refVar____3, exFrame.self.FSocketReadBufSize);
			exFrame.Buf = refVar____3[0];
			byte[][] refArray____4 = new byte[1][];
			system.fpc_initialize_array_dynarr(refArray____4, 0);
			byte[][] refVar____4 = refArray____4;
			refVar____4[0] = exFrame.SendSpool;
			SBUtils.setLength(refVar____4, exFrame.self.FSocketWriteBufSize);
			exFrame.SendSpool = refVar____4[0];
			exFrame.SendSpoolOffset = 0;
			exFrame.SendSpoolSize = 0;
			exFrame.Counter = 0;

			// Both ticks start at the same moment. Activity resets both; a keep-alive resets only
			// LastKeepAliveTick.
			exFrame.LastActivityTick = (int)SBUtils.getTickCount();
			exFrame.LastKeepAliveTick = exFrame.LastActivityTick;

			while((!(exFrame.self.getTerminated())) && (!((exFrame.self.FSocketState.fpcOrdinal() == TSBSSHForwardingSocketState.fssClosed.fpcOrdinal()) && 
				(exFrame.self.FChannelState.fpcOrdinal() == TSBSSHForwardingChannelState.fcsClosed.fpcOrdinal()))))
			{
			
				exFrame.Changed = false;
				if(exFrame.self.FSocketState.fpcOrdinal() == TSBSSHForwardingSocketState.fssActive.fpcOrdinal())
				{
					if(exFrame.self.FSocket.getState() == 4)
					{
						try 
						{
							// The socket is read only while the channel buffer is below
							// FMaxCacheSize. A read of 0 or less means the peer has closed, so the
							// socket is closed and the intercept is told. Otherwise the bytes go
							// to the intercept, or to the channel buffer when there is none.
							if((exFrame.self.FMaxCacheSize > exFrame.self.FChannelBufferLen) && exFrame.self.FSocket.canReceive(exFrame.WaitDelay))
							{
								byte[][] refArray____8 = new byte[1][];
								system.fpc_initialize_array_dynarr(refArray____8, 0);
								byte[][] refVar____8 = refArray____8;
								refVar____8[0] = exFrame.Buf;
								int[] refRead = new int[]{exFrame.Read};
								exFrame.self.FSocket.receive(refVar____8, ((exFrame.Buf != null) ? exFrame.Buf.length: 0), refRead);
								exFrame.Buf = refVar____8[0];
								exFrame.Read = refRead[0];
								if(exFrame.Read <= 0)
								{
								  exFrame.self.FSocketState = TSBSSHForwardingSocketState.fssClosed;
										exFrame.self.FSocket.close(true);
										{
											exFrame.Intercept = exFrame.self.getIntercept();
											if(exFrame.Intercept != null)
												exFrame.Intercept.socketClose(exFrame.self);
										}
								}
								else
								{
									exFrame.Intercept = exFrame.self.getIntercept();
									if(exFrame.Intercept != null)
										exFrame.Intercept.socketRead(exFrame.self, SBUtils.cloneArray(exFrame.Buf, 0, exFrame.Read));
									else
										exFrame.self.writeToChannelBuffer(exFrame.Buf, 0, exFrame.Read);
								}
								exFrame.self.FReceivedFromSocket = exFrame.self.FReceivedFromSocket + exFrame.Read;
								exFrame.Changed = true;
							}
							// Send phase. The spool is refilled from FSocketBuffer once fully
							// sent, then written out. Each failed canSend(100) is followed by a
							// 100 ms sleep, and the pass gives up after the eleventh failure with
							// the rest still in the spool.
							if((exFrame.SendSpoolOffset < exFrame.SendSpoolSize) || (!exFrame.self.FSocketBufferEmpty))
							{
								do 
								{
									if(exFrame.SendSpoolSize <= exFrame.SendSpoolOffset)
									{
										exFrame.Read = exFrame.self.readFromSocketBuffer(exFrame.SendSpool, 0, ((exFrame.SendSpool != null) ? exFrame.SendSpool.length: 0));
										exFrame.SendSpoolOffset = 0;
										exFrame.SendSpoolSize = exFrame.Read;
									}
							
									if (exFrame.SendSpoolSize > exFrame.SendSpoolOffset) 
									{
										exFrame.Left = exFrame.SendSpoolSize - exFrame.SendSpoolOffset;
										exFrame.Ptr = exFrame.SendSpoolOffset;
										exFrame.Read = exFrame.Left;

										exFrame.SendCounter = 0;
										while(exFrame.Left > 0)
										{
											if (!exFrame.self.FSocket.canSend(100)) 
											{
												SBThreading.sleep(100);
												exFrame.SendCounter++;
											}
											else
											{
												int[] refSent = new int[]{exFrame.Sent};
												exFrame.self.FSocket.send(exFrame.SendSpool, exFrame.Ptr, exFrame.Left, refSent);
												exFrame.Sent = refSent[0];
												// A send result of 0 or less is treated like a peer
												// close: the socket is marked closed, closed, and
												// the intercept is notified.
												if(exFrame.Sent <= 0)
												{
													exFrame.self.FSocketState = TSBSSHForwardingSocketState.fssClosed;
													exFrame.self.FSocket.close(true);
													{
														exFrame.Intercept = exFrame.self.getIntercept();
														if(exFrame.Intercept != null)
															exFrame.Intercept.socketClose(exFrame.self);
													}
													break;
												}
												exFrame.Ptr = exFrame.Ptr + exFrame.Sent;
												exFrame.Left = exFrame.Left - exFrame.Sent;
												exFrame.self.FSentToSocket += exFrame.Sent;
												exFrame.SendSpoolOffset = exFrame.SendSpoolOffset + exFrame.Sent;
											}
							
											if (exFrame.SendCounter > 10) 
												break;
										}

										exFrame.Changed = true;
									}
								} while (!( ( (exFrame.self.FSocketState.fpcOrdinal() != TSBSSHForwardingSocketState.fssActive.fpcOrdinal()) 
									|| exFrame.self.FSocket.getState() != 4 ) 
									|| (exFrame.Read == 0) 
									|| (exFrame.self.FChannelBufferLen > 0)));
							}
						}
						catch (Exception e)
						{
							// An I/O exception closes only the socket side. The channel stays open
							// so buffered data can still be flushed to it.
							if(SBUtils.defaultExceptionHandler(e))
								throw e;
							exFrame.self.FSocketState = TSBSSHForwardingSocketState.fssClosed;
							exFrame.Changed = true;
							{
								exFrame.Intercept = exFrame.self.getIntercept();
								if(exFrame.Intercept != null)
									exFrame.Intercept.socketClose(exFrame.self);
							}
						}
					}
				}
				// Whether the channel can send is checked under the owner's FCS. The channel
				// buffer is then drained in chunks the size of Buf until it is empty.
				if((exFrame.self.FChannelState.fpcOrdinal() == TSBSSHForwardingChannelState.fcsActive.fpcOrdinal()) && (exFrame.self.FChannelBufferLen > 0))
				{
					exFrame.self.FOwner.FCS.acquire();
					try 
					{
						if((exFrame.self.FConnection == null) || (!exFrame.self.FConnection.canSend()))
							exFrame.CanSend = false;
						else
							exFrame.CanSend = true;
					}
					finally
					{
						exFrame.self.FOwner.FCS.release();
					}
					if(exFrame.CanSend)
					{
						do 
						{
							exFrame.Read = exFrame.self.readFromChannelBuffer(exFrame.Buf, 0, ((exFrame.Buf != null) ? exFrame.Buf.length: 0));
							if(exFrame.Read > 0)
							{
								exFrame.SendDone = false;
								// A chunk is retried with SleepDelay pauses until it is sent, the
								// thread terminates or the channel leaves the active state.
								// readFromChannelBuffer has already removed the chunk, and an
								// abandoned chunk is not added to FSentToChannel.
								while(!(exFrame.SendDone || ((exFrame.self.getTerminated()) || 
									(exFrame.self.FChannelState.fpcOrdinal() != TSBSSHForwardingChannelState.fcsActive.fpcOrdinal()))))
								{
									exFrame.self.FOwner.FCS.acquire();
									try 
									{
										if((exFrame.self.FConnection != null) && (exFrame.self.FChannelState.fpcOrdinal() == TSBSSHForwardingChannelState.fcsActive
											.fpcOrdinal()))
										{
											exFrame.self.FConnection.sendData(exFrame.Buf, 0, exFrame.Read);
											exFrame.SendDone = true;
										}
									}
									finally
									{
										exFrame.self.FOwner.FCS.release();
									}
									if(!exFrame.SendDone)
										SBThreading.sleep(exFrame.SleepDelay);
								}
								if(exFrame.SendDone)
									exFrame.self.FSentToChannel += exFrame.Read;
								exFrame.Changed = true;
							}
						} while (!(exFrame.Read == 0));
					}
				}
				exFrame.self.FCS.acquire();
				try 
				{
					// Forced termination means termination was requested without flushing. It lets
					// the next step close the socket with bytes still in FSocketBuffer.
					if(exFrame.self.FTerminating && (!exFrame.self.FFlushCachedData))
						exFrame.ForcedTerminating = true;
					else
						exFrame.ForcedTerminating = false;
				}
				finally
				{
					exFrame.self.FCS.release();
				}
				// When the channel is closing or closed, the active socket is closed once
				// FSocketBuffer is empty or termination is forced.
				if(((exFrame.self.FSocketState.fpcOrdinal() == TSBSSHForwardingSocketState.fssActive.fpcOrdinal()) && 
					(exFrame.self.FChannelState.fpcOrdinal() == TSBSSHForwardingChannelState.fcsClosing.fpcOrdinal() 
					|| exFrame.self.FChannelState.fpcOrdinal() == TSBSSHForwardingChannelState.fcsClosed.fpcOrdinal())) && 
					(((exFrame.self.FSocketBuffer != null) ? exFrame.self.FSocketBuffer.length: 0) == 0 || exFrame.ForcedTerminating))
				{
					exFrame.Changed = true;
					exFrame.self.FSocketState = TSBSSHForwardingSocketState.fssClosing;
					exFrame.self.FSocket.close(true);
					ObnoRix.SSHClient.TElSSHForwardedConnection.socketCloseIntercept(exFrame);
				}
				else if(((exFrame.self.FChannelState.fpcOrdinal() == TSBSSHForwardingChannelState.fcsActive.fpcOrdinal()) && 
					(exFrame.self.FSocketState.fpcOrdinal() == TSBSSHForwardingSocketState.fssClosing.fpcOrdinal() 
					|| exFrame.self.FSocketState.fpcOrdinal() == TSBSSHForwardingSocketState.fssClosed.fpcOrdinal())) && 
					(exFrame.self.FChannelBufferLen == 0))
				{
					exFrame.self.FOwner.FCS.acquire();
					try 
					{
						exFrame.Changed = true;
						if(exFrame.self.FConnection != null)
						{
							exFrame.self.FChannelState = TSBSSHForwardingChannelState.fcsClosing;
							exFrame.self.FConnection.close(true);
						}
					}
					finally
					{
						exFrame.self.FOwner.FCS.release();
					}
				}
				else if(exFrame.self.FSocketState.fpcOrdinal() == TSBSSHForwardingSocketState.fssClosing.fpcOrdinal() && exFrame.self.FSocket.getState() != 4) 
				{
					exFrame.Changed = true;
					exFrame.self.FSocketState = TSBSSHForwardingSocketState.fssClosed;
					{
						exFrame.Intercept = exFrame.self.getIntercept();
						if(exFrame.Intercept != null)
							exFrame.Intercept.socketClose(exFrame.self);
					}
				}
			
				exFrame.CurrTick = (int)SBUtils.getTickCount();
				if(!exFrame.Changed)
				{
					// Keep-alives go out only on idle passes, when the period is positive and more
					// than that many ticks have passed since the last one. The period is measured
					// against getTickCount differences.
					if(exFrame.self.getKeepAlivePeriod() > 0 && (exFrame.CurrTick - exFrame.LastKeepAliveTick) > exFrame.self.getKeepAlivePeriod() && 
						exFrame.self.FChannelState.fpcOrdinal() == TSBSSHForwardingChannelState.fcsActive.fpcOrdinal())
					{
						exFrame.self.FOwner.FCS.acquire();
						try 
						{
							exFrame.self.FOwner.FClient.sendKeepAlive(exFrame.self.FConnection);
						}
						finally
						{
							exFrame.self.FOwner.FCS.release();
						}
						
						exFrame.LastKeepAliveTick = (int)SBUtils.getTickCount();
					}
					
					if(exFrame.self.FAutoAdjustPriority)
					{
						// sleep longer the longer the connection has been idle
						exFrame.I1 = ObnoRix.SSHClient.TElSSHForwardedConnection.inactivityThresholds.length;
						do 
						{
							exFrame.I1--;
							if((ObnoRix.SSHClient.TElSSHForwardedConnection.inactivityThresholds[exFrame.I1] & 0xffffffffL) < (exFrame.CurrTick & 0xffffffffL) - (exFrame.LastActivityTick & 0xffffffffL))
							{
								SBThreading.sleep(ObnoRix.SSHClient.TElSSHForwardedConnection.inactivitySleepPeriods[exFrame.I1]);
								break;
							}
						} while (!(exFrame.I1 <= 0));
					}
				}
				else
				{
					// On activity, the owner is told to refresh this connection and both idle
					// clocks restart.
					exFrame.self.FOwner.refreshConnection(exFrame.self);
					exFrame.LastActivityTick = exFrame.CurrTick;
					exFrame.LastKeepAliveTick = exFrame.CurrTick;
				}
				exFrame.self.FOwner.doConnectionWork(exFrame.self);
				exFrame.Counter++;
				// The counter pacing sleeps on the pass after the counter exceeds
				// CounterThreshold. With threshold 1000 that is every 1001st pass; with threshold
				// 0 it is every pass.
				if(!(exFrame.CounterThreshold != 0 && exFrame.CounterThreshold >= exFrame.Counter))
				{
					exFrame.Counter = 0;
					SBThreading.sleep(exFrame.SleepDelay);
				}
			}
			// After an external terminate, any side that is still active is closed here, because
			// the loop exited before the state-driven closing steps could run.
			if(exFrame.self.getTerminated())
			{
				if(exFrame.self.FSocketState.fpcOrdinal() == TSBSSHForwardingSocketState.fssActive.fpcOrdinal())
				{
					exFrame.self.FSocketState = TSBSSHForwardingSocketState.fssClosing;
					exFrame.self.FSocket.close(true);
					{
						exFrame.Intercept = exFrame.self.getIntercept();
						if(exFrame.Intercept != null)
							exFrame.Intercept.socketClose(exFrame.self);
					}
				}
				if(exFrame.self.FChannelState.fpcOrdinal() == TSBSSHForwardingChannelState.fcsActive.fpcOrdinal())
				{
					exFrame.self.FOwner.FCS.acquire();
					try 
					{
						if(exFrame.self.FConnection != null)
						{
							exFrame.self.FChannelState = TSBSSHForwardingChannelState.fcsClosing;
							exFrame.self.FConnection.close(false);
						}
					}
					finally
					{
						exFrame.self.FOwner.FCS.release();
					}
				}
			}
			byte[][] refArray____5 = new byte[1][];
			system.fpc_initialize_array_dynarr(refArray____5, 0);
			byte[][] refVar____5 = refArray____5;
			refVar____5[0] = exFrame.Buf;
			SBUtils.setLength(refVar____5, 0);
			exFrame.Buf = refVar____5[0];
			// The channel's data event is replaced with an empty event under FCS, so
			// onConnectionData cannot run after this thread has finished.
			exFrame.self.FCS.acquire();
			try 
			{
				if(exFrame.self.FConnection != null)
					exFrame.self.FConnection.setOnData((TSSHDataEvent) new TSSHDataEvent());
			}
			finally
			{
				exFrame.self.FCS.release();
			}
			exFrame.self.FOwner.removeConnectionFromList(exFrame.self);
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	/**
	 * Looks up the intercept again at the moment of the call and notifies it that the socket
	 * closed.
	 */
	public static final void socketCloseIntercept(ExecuteFrame parentFrame)
	{
		parentFrame.Intercept = parentFrame.self.getIntercept();
		if(parentFrame.Intercept != null)
			parentFrame.Intercept.socketClose(parentFrame.self);
	}

	/**
	 * Runs under FCS, so it cannot interleave with onConnectionData. It marks the channel closed,
	 * detaches the data handler, keeps the exit status, signal and message, drops the connection
	 * reference and notifies the intercept.
	 */
	protected final void connClosed()
	{
		TElSSHForwardingIntercept Intercept = null;
		FCS.acquire();
		try 
		{
			FChannelState = TSBSSHForwardingChannelState.fcsClosed;
			if(FConnection != null)
			{
				FConnection.setOnData((TSSHDataEvent) new TSSHDataEvent());
				FExitStatus = FConnection.getExitStatus();
				FExitSignal = FConnection.getExitSignal();
				FExitMessage = FConnection.getExitMessage();
			}
			FConnection = null;
			Intercept = getIntercept();
			if(Intercept != null)
				Intercept.channelClose(this);
		}
		finally
		{
			FCS.release();
		}
	}

	protected boolean getEstablishSocketConnection()
	{
		boolean result = false;
		result = FEstablishSocketConnection;
		return result;
	}

	protected void setEstablishSocketConnection(boolean value)
	{
		FEstablishSocketConnection = value;
	}

	protected String getHost()
	{
		String result = "";
		result = FHost;
		return result;
	}

	protected void setHost(String value)
	{
		FHost = value;
	}

	protected int getPort()
	{
		int result = 0;
		result = FPort;
		return result;
	}

	protected void setPort(int value)
	{
		FPort = value;
	}

	protected boolean getUseOwnerProxySettings()
	{
		boolean result = false;
		result = FUseOwnerProxySettings;
		return result;
	}

	protected void setUseOwnerProxySettings(boolean value)
	{
		FUseOwnerProxySettings = value;
	}

	protected TElSSHTunnelConnection getConnection()
	{
		TElSSHTunnelConnection result = null;
		result = FConnection;
		return result;
	}


	/**
	 * Starts the thread suspended, creates the lock and shared resource, empties both buffers,
	 * sets both states to establishing and takes the buffer sizes from the SBSSHForwarding
	 * defaults.
	 */
	public TElSSHForwardedConnection(TElSSHForwardingSession Owner)
	{
		super(true);
		FAutoAdjustPriority = true;
		FFlushCachedData = true;
		FTerminating = false;
		FSocketReadBufSize = SBSSHForwarding.SB_DEF_SOCKET_READ_BUFFER_SIZE;
		FSocketWriteBufSize = SBSSHForwarding.SB_DEF_SOCKET_WRITE_BUFFER_SIZE;
		FMaxCacheSize = SBSSHForwarding.SB_DEF_MAX_CACHE_SIZE;
		FOwner = Owner;
		FSharedResource = new TElSharedResource();
		byte[][] refArray____6 = new byte[1][];
		system.fpc_initialize_array_dynarr(refArray____6, 0);
		byte[][] refVar____6 = refArray____6;
		refVar____6[0] = FChannelBuffer;
		SBUtils.setLength(refVar____6, 0);
		FChannelBuffer = refVar____6[0];
		FChannelBufferLen = 0;
		byte[][] refArray____7 = new byte[1][];
		system.fpc_initialize_array_dynarr(refArray____7, 0);
		byte[][] refVar____7 = refArray____7;
		refVar____7[0] = FSocketBuffer;
		SBUtils.setLength(refVar____7, 0);
		FSocketBuffer = refVar____7[0];
		FSocketBufferEmpty = true;
		FReceivedFromSocket = 0;
		FReceivedFromChannel = 0;
		FSentToSocket = 0;
		FSentToChannel = 0;
		FSocketState = TSBSSHForwardingSocketState.fssEstablishing;
		FChannelState = TSBSSHForwardingChannelState.fcsEstablishing;
		FCS = new TElCriticalSection();
		
		FEstablishSocketConnection = false;
		FHost = "";
		FPort = 0;
		FUseOwnerProxySettings = false;
		
        FKeepAlivePeriod = 0;
        FUseDynamicForwarding = false;
        FDynForwardingTunnel = null;
        
        FExitStatus = 0;
        FExitSignal = "";
        FExitMessage = "";
	}

	/**
	 * Releases the socket, lock and shared resource before the inherited destroy. It is meant to
	 * run only after execute has stopped, since the loop uses all three.
	 */
	public void Destroy()
	{
		Object[] refVar____8;
		if(FSocket != null)
		{
			refVar____8 = new Object[]{FSocket};
			SBUtils.freeAndNil(refVar____8);
			FSocket = (TElSocket)refVar____8[0];
		}
		
		refVar____8 = new Object[]{FCS};
		SBUtils.freeAndNil(refVar____8);
		FCS = (TElCriticalSection)refVar____8[0];
		
		refVar____8 = new Object[]{FSharedResource};
		SBUtils.freeAndNil(refVar____8);
		FSharedResource = (TElSharedResource)refVar____8[0];
		
		super.Destroy();
	}

	/**
	 * Only requests termination. execute then closes whichever sides are still active after its
	 * loop exits.
	 */
	public final void close()
	{
		terminate();
	}


	public boolean getAutoAdjustPriority()
	{
		boolean result = false;
		result = FAutoAdjustPriority;
		return result;
	}

	/**
	 * Read on every idle pass of the loop, so a change takes effect on the next idle pass.
	 */
	public void setAutoAdjustPriority(boolean value)
	{
		FAutoAdjustPriority = value;
	}

	public TElSocket getSocket()
	{
		TElSocket result = null;
		result = FSocket;
		return result;
	}

	public long getReceivedFromSocket()
	{
		long result = 0;
		result = FReceivedFromSocket;
		return result;
	}

	public long getSentToSocket()
	{
		long result = 0;
		result = FSentToSocket;
		return result;
	}

	public long getReceivedFromChannel()
	{
		long result = 0;
		result = FReceivedFromChannel;
		return result;
	}

	public long getSentToChannel()
	{
		long result = 0;
		result = FSentToChannel;
		return result;
	}

	public TSBSSHForwardingSocketState getSocketState()
	{
		TSBSSHForwardingSocketState result = TSBSSHForwardingSocketState.fssEstablishing;
		result = FSocketState;
		return result;
	}

	public TSBSSHForwardingChannelState getChannelState()
	{
		TSBSSHForwardingChannelState result = TSBSSHForwardingChannelState.fcsEstablishing;
		result = FChannelState;
		return result;
	}

	public TObject getData()
	{
		TObject result = null;
		result = FData;
		return result;
	}

	public void  setData(TObject value)
	{
		FData = value;
	}

	public String getForwardedHost()
	{
		String result = "";
		result = FForwardedHost;
		return result;
	}

	public int getForwardedPort()
	{
		int result = 0;
		result = FForwardedPort;
		return result;
	}

	public String getDestHost()
	{
		String result = "";
		result = FDestHost;
		return result;
	}

	public int getDestPort()
	{
		int result = 0;
		result = FDestPort;
		return result;
	}

	public int getBoundPort()
	{
		int result = 0;
		result = FBoundPort;
		return result;
	}

	public int getKeepAlivePeriod()
	{
		int result = 0;
		result = FKeepAlivePeriod;
		return result;
	}

	/**
	 * A value of 0 or less turns keep-alives off; the value is checked on each idle pass of the
	 * loop.
	 */
	public void setKeepAlivePeriod(int value)
	{
		FKeepAlivePeriod = value;
	}

	/**
	 * Set from the socket after a successful connectViaSocket and also copied onto the forwarding
	 * tunnel.
	 */
	public boolean getDestUsingIPv6()
	{
		boolean result = false;
		result = FDestUsingIPv6;
		return result;
	}

	public boolean getForwardedUsingIPv6()
	{
		boolean result = false;
		result = FForwardedUsingIPv6;
		return result;
	}

	public int getSocketReadBufSize()
	{
		int result = 0;
		result = FSocketReadBufSize;
		return result;
	}

	public void setSocketReadBufSize(int value)
	{
		FSocketReadBufSize = value;
		
	}

	public int getSocketWriteBufSize()
	{
		int result = 0;
		result = FSocketWriteBufSize;
		return result;
	}

	public void setSocketWriteBufSize(int value)
	{
		FSocketWriteBufSize = value;
	}

	public int getMaxCacheSize()
	{
		int result = 0;
		result = FMaxCacheSize;
		return result;
	}

	/**
	 * Compared against FChannelBufferLen on every pass, so a new value takes effect straight away.
	 */
	public void setMaxCacheSize(int value)
	{
		FMaxCacheSize = value;
	}

	/**
	 * Holds the value captured in connClosed, and 0 from construction until then.
	 */
	public int getExitStatus()
	{
		int result = 0;
		result = FExitStatus;
		return result;
	}

	public String getExitSignal()
	{
		String result = "";
		result = FExitSignal;
		return result;
	}

	public String getExitMessage()
	{
		String result = "";
		result = FExitMessage;
		return result;
	}

	/**
	 * Does none of the setup done by the owner-taking constructor.
	 */
	public TElSSHForwardedConnection()
	{
	}

	public TElSSHForwardedConnection(boolean  CreateSuspended)
	{
		super(CreateSuspended);
	}
	
	/**
	 * Creates the connection, then resumes it when CreateSuspended is false. The class argument is
	 * not used.
	 */
	public static TElSSHForwardedConnection create__fpcvirtualclassmethod__(Class<? extends TElSSHForwardedConnection> c, boolean  CreateSuspended)
	{
		TElSSHForwardedConnection result = null;
		result = new TElSSHForwardedConnection(CreateSuspended);
		if (!CreateSuspended)
			result.resume();
		return result;
	}

	/**
	 * Binds a procedure variable to create__fpcvirtualclassmethod__ on class c, looked up
	 * reflectively by name and parameter types, then invokes it with CreateSuspended. A subclass
	 * that declares that static method is therefore the one that gets built.
	 */
	public static TElSSHForwardedConnection create(Class<? extends TElSSHForwardedConnection> c, boolean  CreateSuspended)
	{
		class VirtualClassMethodPv extends FpcBaseProcVarType
		{
			public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
			{
				super(inst, methodName, argTypes);
			}

			public VirtualClassMethodPv(TMethod meth)
			{
				super(meth);
			}

			public VirtualClassMethodPv()
			{
			}
			
			public final TElSSHForwardedConnection invoke(boolean  CreateSuspended)
			{
				TElSSHForwardedConnection result = null;
				result = (TElSSHForwardedConnection)invokeObjectFunc(new Object[]{CreateSuspended});
				return result;
			}
		};
		VirtualClassMethodPv procVar = new VirtualClassMethodPv();
		TElSSHForwardedConnection result = null;
		((VirtualClassMethodPv)new VirtualClassMethodPv(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, boolean.class})).fpcDeepCopy(procVar);
		result = procVar.invoke(CreateSuspended);
		return result;
	}




	/**
	 * Throws any Throwable, checked or not, without declaring it, because the unchecked generic
	 * cast is erased. It never returns normally; the return type only lets callers write "throw
	 * rethrow(e)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Fills both four-element arrays from string constants, as unsigned 32-bit values for the
	 * thresholds and as signed 32-bit values for the sleep periods.
	 */
	static
	{
	    system.fpc_tcon_cardinal_array_from_string("", inactivityThresholds, 0, 4);
        system.fpc_tcon_longint_array_from_string("", inactivitySleepPeriods, 0, 4);
        
	}
}
