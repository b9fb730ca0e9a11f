/*
 * Adds the fields a remote tunnel needs on top of the base tunnel: host and port, destination host
 * and port, a bound port and a default bind address switch. It also holds handlers fired by
 * doSetupSucceeded and doSetupFailed. close asks the SSH class to cancel this tunnel under the
 * same write lock that open uses. It reports through doError when it cannot reach an active SSH
 * class.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;

import org.freepascal.rtl.system;

public class TElRemotePortForwardSSHTunnel extends TElCustomSSHTunnel 
{

	String FHost;
	public String getHost() 
	{
		String result = "";
		result = FHost;
		return result;
	}
	public void setHost(String value) 
	{
		FHost = value;
	}
	int FRemotePort;
	public int getPort() 
	{
		int result = 0;
		result = FRemotePort;
		return result;
	}
	public void setPort(int value) 
	{
		FRemotePort = value;
	}
	byte[] FToHost;
	public byte[] getToHostB() 
	{
		byte[] result = new byte[0];
		result = FToHost;
		return result;
	}
	public void setToHostB(byte[] value) 
	{
		FToHost = value;
	}
	int FToPort;
	public int getToPort() 
	{
		int result = 0;
		result = FToPort;
		return result;
	}
	public void setToPort(int value) 
	{
		FToPort = value;
	}
	/**
	 * Starts at 0 in the constructor.
	 */
	int FBoundPort;
	public int getBoundPort() 
	{
		int result = 0;
		result = FBoundPort;
		return result;
	}
	public void setBoundPort(int value) 
	{
		FBoundPort = value;
	}
	/**
	 * Starts true in the constructor.
	 */
	boolean FUseDefaultBindAddress;
	public boolean getUseDefaultBindAddress() 
	{
		boolean result = false;
		result = FUseDefaultBindAddress;
		return result;
	}
	public void setUseDefaultBindAddress(boolean value) 
	{
		FUseDefaultBindAddress = value;
	}
	TNotifyEvent FOnSetupSucceeded;
	public TNotifyEvent getOnSetupSucceeded() 
	{
		TNotifyEvent result = new TNotifyEvent();
		// Both setup handlers are copied out and in, as with the base events, so passing null to a
		// setter fails.
		FOnSetupSucceeded.fpcDeepCopy(result);
		return result;
	}
	public void setOnSetupSucceeded(TNotifyEvent value) 
	{
		value.fpcDeepCopy(FOnSetupSucceeded);
	}
	TNotifyEvent FOnSetupFailed;
	public TNotifyEvent getOnSetupFailed() 
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnSetupFailed.fpcDeepCopy(result);
		return result;
	}
	public void setOnSetupFailed(TNotifyEvent value) 
	{
		value.fpcDeepCopy(FOnSetupFailed);
	}
	public final void doSetupSucceeded()  
	{
		// Each setup notifier does nothing when no handler is assigned.
		if (FOnSetupSucceeded.method.code != null)
			FOnSetupSucceeded.invoke(this);
	}
	public final void doSetupFailed()  
	{
		if (FOnSetupFailed.method.code != null)
			FOnSetupFailed.invoke(this);
	}
	public final String getToHost() 
	{
		String result = "";
		result = SBUtils.stringOfBytes(FToHost);
		return result;
	}
	public final void setToHost(String AValue) 
	{
		FToHost = SBUtils.bytesOfString(AValue);
	}
	public TElRemotePortForwardSSHTunnel() 
	{
		super();
		FOnSetupSucceeded = new TNotifyEvent();
		FOnSetupFailed = new TNotifyEvent();
		// Makes FToHost an empty array rather than null.
		byte[][] bs = new byte[1][];
		system.fpc_initialize_array_dynarr(bs, 0);
		bs[0] = FToHost;
		SBUtils.setLength(bs, 0);
		FToHost = bs[0];
		FBoundPort = 0;
		FUseDefaultBindAddress = true;
	}
	public void Destroy() 
	{
		super.Destroy();
	}
	public final void close() 
	{
		// Without a list or SSH class this reports the not-bound error with null data. An inactive
		// SSH class gives the not-connected error, before any lock is taken.
		if (FTunnelList != null && FTunnelList.FSSHClass != null)
		{
			if (FTunnelList != null && FTunnelList.FSSHClass != null && !FTunnelList.FSSHClass.FActive)
			{
				doError(SBSSHConstants.SSH_TUNNEL_ERROR_SSH_NOT_CONNECTED, null);
				return;
			}
			// cancelTunnel runs under the write lock, which is released in finally even if it
			// throws.
			FTunnelList.FSSHClass.FSharedResource.waitToWrite();
			try
			{
				FTunnelList.FSSHClass.cancelTunnel(this);
			}
			finally
			{
				FTunnelList.FSSHClass.FSharedResource.done();
			}
		}
		else
			doError(SBSSHConstants.SSH_TUNNEL_ERROR_NOT_BOUND_TO_SSH_CLASS, null);
	}
}
