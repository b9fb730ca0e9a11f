package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.FTPSClient.TElSimpleFTPSClient;

/**
 * Holds no SOCKS settings of its own. Every property reads and writes straight through to the FTPS
 * client given to the constructor, so two option objects built over one client share the same
 * state.
 */
public class TElAS3SocksOptions extends TSBBaseObject
{
	TElSimpleFTPSClient FClient;

	/**
	 * True if SOCKS proxy is used.
	 */
	public final boolean getEnabled()
	{
		boolean result = false;
		result = FClient.getUseSocks();
		return result;
	}
	
	public final void setEnabled(boolean Value)
	{
		FClient.setUseSocks(Value);
	}
	
	/**
	 * The authentication method to use when connecting through SOCKS proxy.
	 */
	public final int getAuthentication()
	{
		int result = 0;
		result = FClient.getSocksAuthentication();
		return result;
	}
	
	/**
	 * Host name for SOCKS proxy.
	 */
	public final String getHost()
	{
		String result = "";
		result = FClient.getSocksServer();
		return result;
	}
	
	/**
	 * Password for authentication on SOCKS server.
	 */
	public final String getPassword()
	{
		String result = "";
		result = FClient.getSocksPassword();
		return result;
	}
	
	/**
	 * SOCKS port number.
	 */
	public final int getPort()
	{
		int result = 0;
		result = FClient.getSocksPort();
		return result;
	}
	
	/**
	 * Specifies whether host name should be resolved by SOCKS server.
	 */
	public final boolean getResolveAddress()
	{
		boolean result = false;
		result = FClient.getSocksResolveAddress();
		return result;
	}
	
	/**
	 * Specifies whether SOCKS server may use IPv6 address type.
	 */
	public final boolean getUseIPv6()
	{
		boolean result = false;
		result = FClient.getSocksUseIPv6();
		return result;
	}
	
	/**
	 * User code for authentication on SOCKS server.
	 */
	public final String getUserCode()
	{
		String result = "";
		result = FClient.getSocksUserCode();
		return result;
	}
	
	/**
	 * The version of SOCKS protocol used to connect through SOCKS server.
	 */
	public final int getVersion()
	{
		int result = 0;
		result = FClient.getSocksVersion();
		return result;
	}
	
	public final void setAuthentication(int Value)
	{
		FClient.setSocksAuthentication(Value);
	}
	
	public final void setHost(String Value)
	{
		FClient.setSocksServer(Value);
	}
	
	public final void setPassword(String Value)
	{
		FClient.setSocksPassword(Value);
	}
	
	public final void setPort(int Value)
	{
		FClient.setSocksPort(Value);
	}
	
	public final void setResolveAddress(boolean Value)
	{
		FClient.setSocksResolveAddress(Value);
	}
	
	public final void setUseIPv6(boolean Value)
	{
		FClient.setSocksUseIPv6(Value);
	}
	
	public final void setUserCode(String Value)
	{
		FClient.setSocksUserCode(Value);
	}
	
	public final void setVersion(int Value)
	{
		FClient.setSocksVersion(Value);
	}
	
	/**
	 * The client is stored by reference, so setting a property here changes that client at once.
	 */
	public TElAS3SocksOptions(TElSimpleFTPSClient AClient)
	{
		FClient = AClient;
	}
	
	/**
	 * Copies each SOCKS setting from Source's client into this one's. UseSocks is applied last,
	 * after server, port and credentials are already in place. Both objects need a client, or this
	 * throws NullPointerException.
	 */
	public final void assign(TElAS3SocksOptions Source)
	{
		FClient.setSocksAuthentication(Source.FClient.getSocksAuthentication());
		FClient.setSocksPassword(Source.FClient.getSocksPassword());
		FClient.setSocksPort(Source.FClient.getSocksPort());
		FClient.setSocksResolveAddress(Source.FClient.getSocksResolveAddress());
		FClient.setSocksServer(Source.FClient.getSocksServer());
		FClient.setSocksUseIPv6(Source.FClient.getSocksUseIPv6());
		FClient.setSocksUserCode(Source.FClient.getSocksUserCode());
		FClient.setSocksVersion(Source.FClient.getSocksVersion());
		FClient.setUseSocks(Source.FClient.getUseSocks());
	}
	
	/**
	 * Leaves FClient null, so any getter, setter or assign call throws NullPointerException until
	 * a client is set.
	 */
	public TElAS3SocksOptions()
	{
	}
}
