/*
 * Exposes a client's HTTP proxy tunnelling settings as a separate options object. Every getter and
 * setter reads or writes the matching web-tunnel property of the TElSimpleFTPSClient held in
 * FClient, so this object keeps no values of its own. Two option objects built on one client
 * therefore see each other's changes. The client must be given through the constructor before any
 * accessor is used.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.FTPSClient.TElSimpleFTPSClient;

public class TElAS3WebTunnelOptions extends TSBBaseObject
{
	/**
	 * Client that holds the actual values. It stays null after the parameterless constructor, and
	 * then any accessor throws NullPointerException.
	 */
	TElSimpleFTPSClient FClient;

	/**
	 * True if Web tunneling is enabled.
	 */
	public final boolean getEnabled()
	{
		boolean result = false;
		result = FClient.getUseWebTunneling();
		return result;
	}
	
	public final void setEnabled(boolean Value)
	{
		FClient.setUseWebTunneling(Value);
	}
	
	/**
	 * Authentication mode for HTTP proxy.
	 */
	public final int getAuthentication()
	{
		int result = 0;
		result = FClient.getWebTunnelAuthentication();
		return result;
	}
	
	/**
	 * Name or network address for the Web proxy.
	 */
	public final String getHost()
	{
		String result = "";
		result = FClient.getWebTunnelAddress();
		return result;
	}
	
	/**
	 * Password for Web proxy authentication.
	 */
	public final String getPassword()
	{
		String result = "";
		result = FClient.getWebTunnelPassword();
		return result;
	}
	
	/**
	 * The TCP port number for Web proxy.
	 */
	public final int getPort()
	{
		int result = 0;
		result = FClient.getWebTunnelPort();
		return result;
	}
	
	/**
	 * Connection result for Web tunneling.
	 */
	public final int getServerResult()
	{
		// Has no matching setter and is not copied by assign.
		int result = 0;
		result = FClient.getWebTunnelResult();
		return result;
	}
	
	/**
	 * User's ID for Web proxy authorization.
	 */
	public final String getUserID()
	{
		String result = "";
		result = FClient.getWebTunnelUserId();
		return result;
	}
	
	public final void setAuthentication(int Value)
	{
		FClient.setWebTunnelAuthentication(Value);
	}
	
	public final void setHost(String Value)
	{
		FClient.setWebTunnelAddress(Value);
	}
	
	public final void setPassword(String Value)
	{
		FClient.setWebTunnelPassword(Value);
	}
	
	public final void setPort(int Value)
	{
		FClient.setWebTunnelPort(Value);
	}
	
	public final void setUserID(String Value)
	{
		FClient.setWebTunnelUserId(Value);
	}
	
	public TElAS3WebTunnelOptions(TElSimpleFTPSClient AClient)
	{
		FClient = AClient;
	}
	
	/**
	 * Copies the address, authentication, password, port and user ID from Source's client into
	 * this client, then the enabled flag last; the server result is not copied.
	 */
	public final void assign(TElAS3WebTunnelOptions Source)
	{
		FClient.setWebTunnelAddress(Source.FClient.getWebTunnelAddress());
		FClient.setWebTunnelAuthentication(Source.FClient.getWebTunnelAuthentication());
		FClient.setWebTunnelPassword(Source.FClient.getWebTunnelPassword());
		FClient.setWebTunnelPort(Source.FClient.getWebTunnelPort());
		FClient.setWebTunnelUserId(Source.FClient.getWebTunnelUserId());
		FClient.setUseWebTunneling(Source.FClient.getUseWebTunneling());
	}
	
	public TElAS3WebTunnelOptions()
	{
	}
}
