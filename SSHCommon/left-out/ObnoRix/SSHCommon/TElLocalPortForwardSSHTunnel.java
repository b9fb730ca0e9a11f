/*
 * Adds host, port and destination fields to the base tunnel. Its open passes the caller's
 * originating host and port to the SSH class in a params object that lives only for that call. The
 * destination host is stored as bytes and converted to and from a string by getToHost and
 * setToHost.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElLocalPortForwardSSHTunnel extends TElCustomSSHTunnel 
{

	int FPort;
	public int getPort() 
	{
		int result;
		result = FPort;
		return result;
	}
	public void setPort(int value) 
	{
		FPort = value;
	}
	String FHost;
	public String getHost() 
	{
		String result;
		result = FHost;
		return result;
	}
	public void setHost(String value) 
	{
		FHost = value;
	}
	byte[] FToHost;
	public byte[] getToHostB() 
	{
		byte[] result;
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
		int result;
		result = FToPort;
		return result;
	}
	public void setToPort(int value) 
	{
		FToPort = value;
	}
	public final String getToHost() 
	{
		String result = "";
		// Both string accessors convert through SBUtils, so getToHostB and getToHost see the same
		// stored value.
		result = SBUtils.stringOfBytes(FToHost);
		return result;
	}
	public final void setToHost(String AValue) 
	{
		FToHost = SBUtils.bytesOfString(AValue);
	}
	public TElLocalPortForwardSSHTunnel() 
	{
		super();
		// Makes FToHost an empty array so it is not null before any setter runs.
		byte[][] bs = new byte[1][];
		system.fpc_initialize_array_dynarr(bs, 0);
		bs[0] = FToHost;
		SBUtils.setLength(bs, 0);
		FToHost = bs[0];
	}
	public void Destroy() 
	{
		super.Destroy();
	}
	public final void open(TObject Data, String OrigHost, int OrigPort) 
	{
		TElLocalPortForwardSSHTunnelParams Pars = null;
		if (FTunnelList != null && FTunnelList.FSSHClass != null)
		{
			// Same checks as the base open: error 702 if the SSH class is inactive, error 701
			// without a list or SSH class.
			if (FTunnelList != null && FTunnelList.FSSHClass != null && !FTunnelList.FSSHClass.FActive)
			{
				doError(702, Data);
				return;
			}
			FTunnelList.FSSHClass.FSharedResource.waitToWrite();
			try
			{
				// The params object is made inside the locked region and freed in the inner
				// finally, before the lock is released.
				Pars = new TElLocalPortForwardSSHTunnelParams(OrigHost, OrigPort);
				try
				{
					internalOpen(Data, Pars);
				}
				finally
				{
					Object[] os = new Object[1];
					os[0] = Pars;
					SBUtils.freeAndNil(os);
					Pars = (TElLocalPortForwardSSHTunnelParams)(os[0]);
				}
			}
			finally
			{
				FTunnelList.FSSHClass.FSharedResource.done();
			}
		}
		else
			doError(701, Data);
	}
	static
	{
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper() 
	{
	}
}
