/*
 * Presents an HTTPS client's web-tunnel (HTTP proxy) settings as AS2 options, forwarding each
 * accessor to the client's WebTunnel-prefixed counterpart. Enabled maps to UseWebTunneling, Host
 * to WebTunnelAddress and ServerResult to the client's ProxyResult. No state is kept beyond the
 * client reference, and assign copies the writable settings from another wrapper's client.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;

/**
 * <p>AS2 web tunneling options</p>
 */
public class TElAS2WebTunnelOptions extends TSBBaseObject
{

	TElHTTPSClient FClient;

	/**
	 * Reports the client's UseWebTunneling flag; host, port and credentials are held on the client
	 * regardless of it.
	 */
	public final boolean getEnabled()
	{
		boolean result = false;
		result = ((TElCustomSimpleSSLClient)FClient).getUseWebTunneling();
		return result;
	}

	public final void setEnabled(boolean Value)
	{
		((TElCustomSimpleSSLClient)FClient).setUseWebTunneling(Value);
	}

	public final int getAuthentication()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getWebTunnelAuthentication();
		return result;
	}

	public final String getHost()
	{
		String result = "";
		result = ((TElCustomSimpleSSLClient)FClient).getWebTunnelAddress();
		return result;
	}

	public final String getPassword()
	{
		String result = "";
		result = ((TElCustomSimpleSSLClient)FClient).getWebTunnelPassword();
		return result;
	}

	public final int getPort()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getWebTunnelPort();
		return result;
	}

	/**
	 * Read-only status taken from the client's ProxyResult; there is no setter, and assign does
	 * not copy it, so it always reflects this wrapper's own client.
	 */
	public final int getServerResult()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getProxyResult();
		return result;
	}

	public final String getUserID()
	{
		String result = "";
		result = ((TElCustomSimpleSSLClient)FClient).getWebTunnelUserId();
		return result;
	}

	public final void setAuthentication(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).setWebTunnelAuthentication(Value);
	}

	public final void setHost(String Value)
	{
		((TElCustomSimpleSSLClient)FClient).setWebTunnelAddress(Value);
	}

	public final void setPassword(String Value)
	{
		((TElCustomSimpleSSLClient)FClient).setWebTunnelPassword(Value);
	}

	public final void setPort(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).setWebTunnelPort(Value);
	}

	public final void setUserID(String Value)
	{
		((TElCustomSimpleSSLClient)FClient).setWebTunnelUserId(Value);
	}

	public TElAS2WebTunnelOptions(TElHTTPSClient AClient)
	{
		super();
		FClient = AClient;
	}

	/**
	 * Copies six values from Source's client. A null Source fails on the first line before any
	 * change. UseWebTunneling is written last, after address, authentication, password, port and
	 * user id, so an exception earlier leaves the flag as it was.
	 */
	public final void assign(TElAS2WebTunnelOptions Source)
	{
		((TElCustomSimpleSSLClient)FClient).setWebTunnelAddress(((TElCustomSimpleSSLClient)Source.FClient).getWebTunnelAddress());
		((TElCustomSimpleSSLClient)FClient).setWebTunnelAuthentication(((TElCustomSimpleSSLClient)Source.FClient).getWebTunnelAuthentication());
		((TElCustomSimpleSSLClient)FClient).setWebTunnelPassword(((TElCustomSimpleSSLClient)Source.FClient).getWebTunnelPassword());
		((TElCustomSimpleSSLClient)FClient).setWebTunnelPort(((TElCustomSimpleSSLClient)Source.FClient).getWebTunnelPort());
		((TElCustomSimpleSSLClient)FClient).setWebTunnelUserId(((TElCustomSimpleSSLClient)Source.FClient).getWebTunnelUserId());
		((TElCustomSimpleSSLClient)FClient).setUseWebTunneling(((TElCustomSimpleSSLClient)Source.FClient).getUseWebTunneling());
	}

	/**
	 * FClient stays null here; every accessor and assign then throw NullPointerException.
	 */
	public TElAS2WebTunnelOptions()
	{
	}

}
