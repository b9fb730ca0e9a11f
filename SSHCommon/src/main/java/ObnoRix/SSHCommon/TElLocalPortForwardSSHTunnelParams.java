/*
 * Carries the originating host and port to the SSH class when a tunnel opens; the values are fixed
 * at construction and only read afterwards.
 */
package ObnoRix.SSHCommon;

public class TElLocalPortForwardSSHTunnelParams extends TElCustomSSHTunnelParams 
{

	String FOrigHost;
	public String getOrigHost() 
	{
		String result = "";
		result = FOrigHost;
		return result;
	}
	int FOrigPort;
	public int getOrigPort() 
	{
		int result = 0;
		result = FOrigPort;
		return result;
	}
	public TElLocalPortForwardSSHTunnelParams(String OrigHost, int OrigPort) 
	{
		super();
		FOrigHost = OrigHost;
		FOrigPort = OrigPort;
	}
	public TElLocalPortForwardSSHTunnelParams() 
	{
	}
}
