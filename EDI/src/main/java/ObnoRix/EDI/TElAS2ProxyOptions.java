/*
 * Exposes the HTTP proxy settings of a TElHTTPSClient without keeping any of its own. Every getter
 * and setter reads or writes the wrapped client, so changes apply to that client directly. assign
 * copies the host, password, port, user name and enabled flag from the source's client. The
 * no-argument constructor leaves FClient null, so every accessor needs the client-taking
 * constructor.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPClient.TElHTTPSClient;

public class TElAS2ProxyOptions extends TSBBaseObject 
{

	TElHTTPSClient FClient;

	public final boolean getEnabled()
	{
		boolean result = false;

		result = FClient.getUseHTTPProxy();

		return result;
	}

	public final String getHost()
	{
		String result = "";

		result = FClient.getHTTPProxyHost();

		return result;
	}

	public final String getPassword()
	{
		String result = "";

		result = FClient.getHTTPProxyPassword();

		return result;
	}

	public final int getPort()
	{
		int result = 0;

		result = FClient.getHTTPProxyPort();

		return result;
	}

	public final String getUserName()
	{
		String result = "";

		result = FClient.getHTTPProxyUsername();

		return result;
	}

	public final void setEnabled(boolean Value)
	{
		FClient.setUseHTTPProxy(Value);
	}

	public final void setHost(String Value)
	{
		FClient.setHTTPProxyHost(Value);
	}

	public final void setPassword(String Value)
	{
		FClient.setHTTPProxyPassword(Value);
	}

	public final void setPort(int Value)
	{
		FClient.setHTTPProxyPort(Value);
	}

	public final void setUserName(String Value)
	{
		FClient.setHTTPProxyUsername(Value);
	}

	public TElAS2ProxyOptions(TElHTTPSClient AClient) {
		super();
		FClient = AClient;
	}

	/**
	 * The enabled flag is copied after the four connection values.
	 */
	public final void assign(TElAS2ProxyOptions Source)
	{
		FClient.setHTTPProxyHost(Source.FClient.getHTTPProxyHost());
		FClient.setHTTPProxyPassword(Source.FClient.getHTTPProxyPassword());
		FClient.setHTTPProxyPort(Source.FClient.getHTTPProxyPort());
		FClient.setHTTPProxyUsername(Source.FClient.getHTTPProxyUsername());
		FClient.setUseHTTPProxy(Source.FClient.getUseHTTPProxy());
	}

	public TElAS2ProxyOptions() {
	}

}
