/*
 * Exposes an HTTPS client's socket settings as AS2 options by forwarding each getter and setter to
 * the TElHTTPSClient in FClient, viewed as TElCustomSimpleSSLClient. The class stores no option
 * values itself, so writes land on the client at once and two wrappers over one client see each
 * other's changes. Buffer values go through the client's socket-settings object, while speed
 * limits, timeout, binding, DNS and the IPv6 flags are read on the client directly. assign copies
 * values from another wrapper's client into this one's.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElDNSSettings;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;

/**
 * <p>Socket options for AS2</p>
 */
public class TElAS2SocketOptions extends TSBBaseObject
{

	/**
	 * The client every accessor works on; set by the one-argument constructor and left null by the
	 * no-argument one.
	 */
	TElHTTPSClient FClient;

	public final boolean getAutoAdjustBuffersSize()
	{
		// The initial false never reaches the caller; the next line always overwrites it with the
		// socket settings' value.
		boolean result = false;
		result = ((TElCustomSimpleSSLClient)FClient).getSocketSettings().getAutoAdjustBuffersSize();
		return result;
	}

	public final int getIncomingSpeedLimit()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getIncomingSpeedLimit();
		return result;
	}

	public final int getOutgoingSpeedLimit()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getOutgoingSpeedLimit();
		return result;
	}

	/**
	 * The option is called Timeout here but maps to the client's SocketTimeout, which setTimeout
	 * and assign also use.
	 */
	public final int getTimeout()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getSocketTimeout();
		return result;
	}

	public final void setIncomingSpeedLimit(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).setIncomingSpeedLimit(Value);
	}

	public final void setOutgoingSpeedLimit(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).setOutgoingSpeedLimit(Value);
	}

	public final void setTimeout(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).setSocketTimeout(Value);
	}

	public final TElClientSocketBinding getBinding()
	{
		TElClientSocketBinding result = null;
		result = ((TElCustomSimpleSSLClient)FClient).getSocketBinding();
		return result;
	}

	/**
	 * Value is not stored by this class; it is passed to assign on the object returned by the
	 * client's getSocketBinding.
	 */
	public final void setBinding(TElClientSocketBinding Value)
	{
		((TElCustomSimpleSSLClient)FClient).getSocketBinding().assign(Value);
	}

	public final double getBuffersAdjustStep()
	{
		double result = 0.0;
		result = ((TElCustomSimpleSSLClient)FClient).getSocketSettings().getBuffersAdjustStep();
		return result;
	}

	/**
	 * Min and max sizes are forwarded separately, with no check here that the minimum stays at or
	 * below the maximum.
	 */
	public final int getMaxBufferSize()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getSocketSettings().getMaxBufferSize();
		return result;
	}

	public final int getMinBufferSize()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getSocketSettings().getMinBufferSize();
		return result;
	}

	public final int getRecvBufferSize()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getSocketSettings().getRecvBufferSize();
		return result;
	}

	public final int getSendBufferSize()
	{
		int result = 0;
		result = ((TElCustomSimpleSSLClient)FClient).getSocketSettings().getSendBufferSize();
		return result;
	}

	public final void setAutoAdjustBuffersSize(boolean Value)
	{
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setAutoAdjustBuffersSize(Value);
	}

	public final void setBuffersAdjustStep(double Value)
	{
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setBuffersAdjustStep(Value);
	}

	public final void setMaxBufferSize(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setMaxBufferSize(Value);
	}

	public final void setMinBufferSize(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setMinBufferSize(Value);
	}

	public final void setRecvBufferSize(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setRecvBufferSize(Value);
	}

	public final void setSendBufferSize(int Value)
	{
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setSendBufferSize(Value);
	}

	/**
	 * Read-only here: there is no setter for UsingIPv6, and assign copies UseIPv6 but not this
	 * value.
	 */
	public final boolean getUsingIPv6()
	{
		boolean result = false;
		result = ((TElCustomSimpleSSLClient)FClient).getUsingIPv6();
		return result;
	}

	/**
	 * <p>Indicates whether client will use IP version 6 to connect to servers</p>
	 */
	public final boolean getUseIPv6()
	{
		boolean result = false;
		result = ((TElCustomSimpleSSLClient)FClient).getUseIPv6();
		return result;
	}

	/**
	 * <p>Setter for property UseIPv6.</p>
	 */
	public final void setUseIPv6(boolean Value)
	{
		((TElCustomSimpleSSLClient)FClient).setUseIPv6(Value);
	}

	public final TElDNSSettings getDNS()
	{
		TElDNSSettings result = null;
		result = ((TElCustomSimpleSSLClient)FClient).getDNS();
		return result;
	}

	/**
	 * Like setBinding, hands AValue to assign on the client's current DNS settings object instead
	 * of keeping AValue.
	 */
	public final void setDNS(TElDNSSettings AValue)
	{
		((TElCustomSimpleSSLClient)FClient).getDNS().assign(AValue);
	}

	/**
	 * AClient is not checked; a null client only shows up later as a NullPointerException on the
	 * first accessor call.
	 */
	public TElAS2SocketOptions(TElHTTPSClient AClient)
	{
		super();
		FClient = AClient;
	}

	/**
	 * Copies twelve values from Source's client into this client, one call each, in the order
	 * written. Arguments are evaluated before each setter runs, so a null Source throws
	 * NullPointerException on the first line before anything changes, while an exception later on
	 * leaves the earlier values already copied.
	 */
	public final void assign(TElAS2SocketOptions Source)
	{
		((TElCustomSimpleSSLClient)FClient).setIncomingSpeedLimit(((TElCustomSimpleSSLClient)Source.FClient).getIncomingSpeedLimit());
		((TElCustomSimpleSSLClient)FClient).setOutgoingSpeedLimit(((TElCustomSimpleSSLClient)Source.FClient).getOutgoingSpeedLimit());
		((TElCustomSimpleSSLClient)FClient).setSocketTimeout(((TElCustomSimpleSSLClient)Source.FClient).getSocketTimeout());
		((TElCustomSimpleSSLClient)FClient).getSocketBinding().assign(((TElCustomSimpleSSLClient)Source.FClient).getSocketBinding());
		((TElCustomSimpleSSLClient)FClient).getDNS().assign(((TElCustomSimpleSSLClient)Source.FClient).getDNS());
		((TElCustomSimpleSSLClient)FClient).setUseIPv6(((TElCustomSimpleSSLClient)Source.FClient).getUseIPv6());
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setAutoAdjustBuffersSize(((TElCustomSimpleSSLClient)Source.FClient).getSocketSettings().getAutoAdjustBuffersSize());
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setBuffersAdjustStep(((TElCustomSimpleSSLClient)Source.FClient).getSocketSettings().getBuffersAdjustStep());
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setMaxBufferSize(((TElCustomSimpleSSLClient)Source.FClient).getSocketSettings().getMaxBufferSize());
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setMinBufferSize(((TElCustomSimpleSSLClient)Source.FClient).getSocketSettings().getMinBufferSize());
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setRecvBufferSize(((TElCustomSimpleSSLClient)Source.FClient).getSocketSettings().getRecvBufferSize());
		((TElCustomSimpleSSLClient)FClient).getSocketSettings().setSendBufferSize(((TElCustomSimpleSSLClient)Source.FClient).getSocketSettings().getSendBufferSize());
	}

	/**
	 * Leaves FClient null, so every accessor and assign throw NullPointerException until FClient
	 * is set.
	 */
	public TElAS2SocketOptions()
	{
	}

}
