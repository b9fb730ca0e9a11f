/*
 * Presents an HTTPS client's SOCKS proxy settings as AS2 options, forwarding each getter and
 * setter to the client's matching Socks-prefixed accessor on its TElCustomSimpleSSLClient view.
 * Nothing is cached, so reads show the client's current state and writes take effect on it
 * immediately. Enabled maps to UseSocks and Host to SocksServer; the other names line up directly.
 * assign copies the settings from another wrapper's client.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;

/**
 * <p>SOCKS options for AS2</p>
 */
public class TElAS2SocksOptions extends TSBBaseObject
{

	/**
	 * Client that holds the SOCKS values; null after the no-argument constructor, in which case
	 * every accessor throws NullPointerException.
	 */
	TElHTTPSClient FClient;

	/**
	 * Enabled is the client's UseSocks flag; the other options here are kept on the client whether
	 * or not it is set.
	 */
	public final boolean getEnabled()
	{
		boolean result = false;
		result = ((TElCustomSimpleSSLClient)FClient).getUseSocks();
		return result;
	}

	public final void setEnabled(boolean Value)
	{
		((TElCustomSimpleSSLClient)FClient).setUseSocks(Value);
	}

	public final int getAuthentication()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getSocksAuthentication();
		return result;
	}

	public final String getHost()
	{
		// The empty-string initial value is always overwritten, so the caller gets exactly what
		// getSocksServer returns.
		String result = "";
		result = ((TElCustomSimpleSSLClient)FClient).getSocksServer();
		return result;
	}

	public final String getPassword()
	{
		// The password is read back from the client as held there.
		String result = "";
		result = ((TElCustomSimpleSSLClient)FClient).getSocksPassword();
		return result;
	}

	public final int getPort()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getSocksPort();
		return result;
	}

	/**
	 * <p>Indicates whether the proxy server is responsible for resolving the target host's IP address.</p>
	 */
	public final boolean getResolveAddress()
	{
		boolean result = false;
		result = ((TElCustomSimpleSSLClient)FClient).getSocksResolveAddress();
		return result;
	}

	/**
	 * <p>Indicates when IPv6 address resolving is required.</p>
	 */
	public final boolean getUseIPv6()
	{
		boolean result = false;
		result = ((TElCustomSimpleSSLClient)FClient).getSocksUseIPv6();
		return result;
	}

	public final String getUserCode()
	{
		String result = "";
		result = ((TElCustomSimpleSSLClient)FClient).getSocksUserCode();
		return result;
	}

	public final int getVersion()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getSocksVersion();
		return result;
	}

	public final void setAuthentication(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).setSocksAuthentication(Value);
	}

	public final void setHost(String Value)
	{
		((TElCustomSimpleSSLClient)FClient).setSocksServer(Value);
	}

	public final void setPassword(String Value)
	{
		((TElCustomSimpleSSLClient)FClient).setSocksPassword(Value);
	}

	public final void setPort(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).setSocksPort(Value);
	}

	/**
	 * <p>Setter for property ResolveAddress.</p>
	 */
	public final void setResolveAddress(boolean Value)
	{
		((TElCustomSimpleSSLClient)FClient).setSocksResolveAddress(Value);
	}

	/**
	 * <p>Setter for property UseIPv6.</p>
	 */
	public final void setUseIPv6(boolean Value)
	{
		((TElCustomSimpleSSLClient)FClient).setSocksUseIPv6(Value);
	}

	public final void setUserCode(String Value)
	{
		((TElCustomSimpleSSLClient)FClient).setSocksUserCode(Value);
	}

	public final void setVersion(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).setSocksVersion(Value);
	}

	public TElAS2SocksOptions(TElHTTPSClient AClient)
	{
		super();
		FClient = AClient;
	}

	/**
	 * Copies eight values from Source's client. A null Source throws NullPointerException on the
	 * first line before any value changes. UseSocks is copied last, so the target's enabled flag
	 * changes only after authentication, credentials, port, address resolution, server and version
	 * are in place; an exception part way through leaves the earlier values already changed.
	 */
	public final void assign(TElAS2SocksOptions Source)
	{
		((TElCustomSimpleSSLClient)FClient).setSocksAuthentication(((TElCustomSimpleSSLClient)Source.FClient).getSocksAuthentication());
		((TElCustomSimpleSSLClient)FClient).setSocksPassword(((TElCustomSimpleSSLClient)Source.FClient).getSocksPassword());
		((TElCustomSimpleSSLClient)FClient).setSocksPort(((TElCustomSimpleSSLClient)Source.FClient).getSocksPort());
		((TElCustomSimpleSSLClient)FClient).setSocksResolveAddress(((TElCustomSimpleSSLClient)Source.FClient).getSocksResolveAddress());
		((TElCustomSimpleSSLClient)FClient).setSocksServer(((TElCustomSimpleSSLClient)Source.FClient).getSocksServer());
		((TElCustomSimpleSSLClient)FClient).setSocksUserCode(((TElCustomSimpleSSLClient)Source.FClient).getSocksUserCode());
		((TElCustomSimpleSSLClient)FClient).setSocksVersion(((TElCustomSimpleSSLClient)Source.FClient).getSocksVersion());
		((TElCustomSimpleSSLClient)FClient).setUseSocks(((TElCustomSimpleSSLClient)Source.FClient).getUseSocks());
	}

	/**
	 * FClient stays null here, so this instance must get a client before any accessor or assign is
	 * used.
	 */
	public TElAS2SocksOptions()
	{
	}

}
