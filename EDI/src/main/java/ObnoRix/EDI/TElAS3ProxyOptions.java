/*
 * Presents the proxy settings of a TElSimpleFTPSClient as AS3 proxy options. Every property reads
 * and writes straight through to the client's proxy settings, so no state is kept beyond the
 * client reference.
 */
package ObnoRix.EDI;

import ObnoRix.FTPSClient.TElSimpleFTPSClient;

public class TElAS3ProxyOptions extends org.freepascal.rtl.TObject 
{
	/**
	 * Set only by the one-argument constructor; the no-argument constructor leaves it null, so it
	 * must be assigned before any accessor is used.
	 */
	TElSimpleFTPSClient FClient;

	public final String getHost()
	{
		String result = "";
		result = FClient.getProxySettings().getHost();
		return result;
	}

	public final String getPassword()
	{
		String result = "";
		result = FClient.getProxySettings().getPassword();
		return result;
	}

	/**
	 * Masking to 16 bits and casting to short makes ports above 32767 come back negative; for
	 * example, 65535 is returned as -1. setPort masks -1 back to 65535.
	 */
	public final short getPort()
	{
		int result = 0;
		result = FClient.getProxySettings().getPort() & 0xffff;
		return (short) result;
	}

	public final short getProxyType()
	{
		short result = 0;
		result = FClient.getProxySettings().getProxyType();
		return result;
	}

	public final String getUserName()
	{
		String result = "";
		result = FClient.getProxySettings().getUsername();
		return result;
	}

	public final void setHost(String Value)
	{
		FClient.getProxySettings().setHost(Value);
	}

	public final void setPassword(String Value)
	{
		FClient.getProxySettings().setPassword(Value);
	}

	public final void setPort(short port)
	{
		int Value = port & 0xffff;
		FClient.getProxySettings().setPort(Value);
	}

	public final void setProxyType(short Value)
	{
		FClient.getProxySettings().setProxyType(Value);
	}

	public final void setUserName(String Value)
	{
		FClient.getProxySettings().setUsername(Value);
	}

	public TElAS3ProxyOptions(TElSimpleFTPSClient AClient)
	{
		FClient = AClient;
	}

	/**
	 * Copies five settings from Source's client into this object's client one by one; the two
	 * clients remain separate objects.
	 */
	public final void assign(TElAS3ProxyOptions Source)
	{
		FClient.getProxySettings().setHost(Source.FClient.getProxySettings().getHost());
		FClient.getProxySettings().setPassword(Source.FClient.getProxySettings().getPassword());
		FClient.getProxySettings().setPort(Source.FClient.getProxySettings().getPort());
		FClient.getProxySettings().setProxyType(Source.FClient.getProxySettings().getProxyType());
		FClient.getProxySettings().setUsername(Source.FClient.getProxySettings().getUsername());
	}

	public TElAS3ProxyOptions()
	{
	}
}
