/*
 * Presents the socket, transfer and DNS settings of a TElSimpleFTPSClient as a separate options
 * object. Every accessor reads or writes the client in FClient at call time, so nothing is cached
 * here and changes take effect on the shared client at once. Buffer sizes are split in two places.
 * BufferSize maps to the client's FTP buffer size, while the send, receive, minimum and maximum
 * sizes belong to the socket settings object fetched through getSocketSettings on each call.
 * assign copies a listed set of values from another options object's client. The port is exposed
 * as a signed short and converted to and from the client's value.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElDNSSettings;
import ObnoRix.FTPSClient.TElSimpleFTPSClient;

import org.freepascal.rtl.TObject;

public class TElAS3SocketOptions extends TObject
{
	/**
	 * Shared client that every accessor goes through. It is set only by the one-argument
	 * constructor.
	 */
	TElSimpleFTPSClient FClient;

    public final String getAddress()
    {
        String result = "";
        result = FClient.getAddress();
        return result;
    }

    /**
     * BufferSize is the client's FTP buffer size. It is not the socket send or receive buffer;
     * those come from getSendBufferSize and getRecvBufferSize.
     */
    public final int getBufferSize()
    {
        int result = 0;
        result = FClient.getFTPBufferSize();
        return result;
    }

    public final TElClientSocketBinding getCommandBinding()
    {
        TElClientSocketBinding result = null;
        result = FClient.getCommandSocketBinding();
        return result;
    }

    public final int getConcurrentConnections()
    {
        int result = 0;
        result = FClient.getConcurrentConnections();
        return result;
    }

    public final TElClientSocketBinding getDataBinding()
    {
        TElClientSocketBinding result = null;
        result = FClient.getDataSocketBinding();
        return result;
    }

    public final int getIncomingSpeedLimit()
    {
        int result = 0;
        result = FClient.getIncomingSpeedLimit();
        return result;
    }

    public final int getListenTimeout()
    {
        int result = 0;
        result = FClient.getListenTimeout();
        return result;
    }

    public final long getMinSizeForConcurrentDownload()
    {
        long result = 0;
        result = FClient.getMinSizeForConcurrentDownload();
        return result;
    }

    public final int getOutgoingSpeedLimit()
    {
        int result = 0;
        result = FClient.getOutgoingSpeedLimit();
        return result;
    }

    /**
     * Keeps the client's port in its low 16 bits and narrows it to short, so ports above 32767
     * come back negative: 65535 returns as -1, while 443 is unchanged.
     */
    public final short getPort()
    {
        int result = 0;
        result = FClient.getPort() & 0xFFFF;
        return (short)result;
    }

    /**
     * Timeout maps to the client's socket timeout, which is separate from its transfer and listen
     * timeouts.
     */
    public final int getTimeout()
    {
        int result = 0;
        result = FClient.getSocketTimeout();
        return result;
    }

    public final int getTransferTimeout()
    {
        int result = 0;
        result = FClient.getTransferTimeout();
        return result;
    }

    public final boolean getUseIPv6()
    {
        boolean result = false;
        result = FClient.getUseIPv6();
        return result;
    }

    /**
     * Maps to the client's flag for applying its proxy settings to the data channel.
     */
    public final boolean getUseProxyForData()
    {
        boolean result = false;
        result = FClient.getUseProxySettingsForDataChannel();
        return result;
    }

    /**
     * Read-only: unlike UseIPv6, this class has no setter for it, and assign does not copy it.
     */
    public final boolean getUsingIPv6()
    {
        boolean result = false;
        result = FClient.getUsingIPv6();
        return result;
    }

    public final void setAddress(String Value)
    {
        FClient.setAddress(Value);
    }

    public final void setBufferSize(int Value)
    {
        FClient.setFTPBufferSize(Value);
    }

    public final void setCommandBinding(TElClientSocketBinding Value)
    {
        FClient.setCommandSocketBinding(Value);
    }

    /**
     * Stores the client's concurrent connection count. getMinSizeForConcurrentDownload holds the
     * related size threshold as a long.
     */
    public final void setConcurrentConnections(int Value)
    {
        FClient.setConcurrentConnections(Value);
    }

    public final void setDataBinding(TElClientSocketBinding Value)
    {
        FClient.setDataSocketBinding(Value);
    }

    public final void setIncomingSpeedLimit(int Value)
    {
        FClient.setIncomingSpeedLimit(Value);
    }

    public final void setListenTimeout(int Value)
    {
        FClient.setListenTimeout(Value);
    }

    public final void setMinSizeForConcurrentDownload(long Value)
    {
        FClient.setMinSizeForConcurrentDownload(Value);
    }

    public final void setOutgoingSpeedLimit(int Value)
    {
        FClient.setOutgoingSpeedLimit(Value);
    }

    /**
     * Reverses getPort by masking the signed short back into 0..65535, so -15536 becomes 50000
     * again.
     */
    public final void setPort(short s)
    {
        int Value = s & 0xFFFF;
        FClient.setPort(Value);
    }

    public final void setTimeout(int Value)
    {
        FClient.setSocketTimeout(Value);

    }

    public final void setTransferTimeout(int Value)
    {
        FClient.setTransferTimeout(Value);
    }

    public final void setUseIPv6(boolean Value)
    {
        FClient.setUseIPv6(Value);
    }

    public final void setUseProxyForData(boolean Value)
    {
        FClient.setUseProxySettingsForDataChannel(Value);
    }

    /**
     * This and the following buffer accessors call getSocketSettings on every access instead of
     * keeping the settings object. They therefore act on whatever object the client returns at
     * that moment.
     */
    public final boolean getAutoAdjustBuffersSize()
    {
        boolean result = false;
        result = FClient.getSocketSettings().getAutoAdjustBuffersSize();
        return result;
    }

    public final double getBuffersAdjustStep()
    {
        double result = 0;
        result = FClient.getSocketSettings().getBuffersAdjustStep();
        return result;
    }

    public final int getMaxBufferSize()
    {
        int result = 0;
        result = FClient.getSocketSettings().getMaxBufferSize();
        return result;
    }

    public final int getMinBufferSize()
    {
        int result = 0;
        result = FClient.getSocketSettings().getMinBufferSize();
        return result;
    }

    public final int getRecvBufferSize()
    {
        int result = 0;
        result = FClient.getSocketSettings().getRecvBufferSize();
        return result;
    }

    public final int getSendBufferSize()
    {
        int result = 0;
        result = FClient.getSocketSettings().getSendBufferSize();
        return result;
    }

    public final void setAutoAdjustBuffersSize(boolean Value)
    {
        FClient.getSocketSettings().setAutoAdjustBuffersSize(Value);
    }

    /**
     * The step is a double and is passed to the socket settings unchanged.
     */
    public final void setBuffersAdjustStep(double Value)
    {
        FClient.getSocketSettings().setBuffersAdjustStep(Value);
    }

    public final void setMaxBufferSize(int Value)
    {
        FClient.getSocketSettings().setMaxBufferSize(Value);
    }

    public final void setMinBufferSize(int Value)
    {
        FClient.getSocketSettings().setMinBufferSize(Value);
    }

    public final void setRecvBufferSize(int Value)
    {
        FClient.getSocketSettings().setRecvBufferSize(Value);
    }

    public final void setSendBufferSize(int Value)
    {
        FClient.getSocketSettings().setSendBufferSize(Value);
    }

    public final TElDNSSettings getDNS()
    {
        TElDNSSettings result = null;
        result = FClient.getDNS();
        return result;
    }

    /**
     * Keeps the client's DNS settings object and copies AValue into it through assign, rather than
     * storing AValue itself.
     */
    public final void setDNS(TElDNSSettings AValue)
    {
        FClient.getDNS().assign(AValue);
    }

    /**
     * AClient is stored by reference, so this instance and every other holder of the same client
     * see each other's changes.
     */
    public TElAS3SocketOptions(TElSimpleFTPSClient AClient)
    {
        super();
        FClient = AClient;
    }

    /**
     * Copies address, bindings, concurrency, buffer sizes, speed limits, timeouts, port, IPv6 and
     * proxy flags from Source's client. DNS settings are not included, so setDNS has to be called
     * separately to copy them. The port goes across as the client's own value, skipping the short
     * conversion of getPort and setPort.
     */
    public final void assign(TElAS3SocketOptions Source)
    {
        FClient.setAddress(Source.FClient.getAddress());
        FClient.setCommandSocketBinding(Source.FClient.getCommandSocketBinding());
        FClient.setDataSocketBinding(Source.FClient.getDataSocketBinding());
        FClient.setConcurrentConnections(Source.FClient.getConcurrentConnections());
        FClient.setFTPBufferSize(Source.FClient.getFTPBufferSize());
        FClient.setIncomingSpeedLimit(Source.FClient.getIncomingSpeedLimit());
        FClient.setListenTimeout(Source.FClient.getListenTimeout());
        FClient.setMinSizeForConcurrentDownload(Source.FClient.getMinSizeForConcurrentDownload());
        FClient.setOutgoingSpeedLimit(Source.FClient.getOutgoingSpeedLimit());
        FClient.setPort(Source.FClient.getPort());
        FClient.setSocketTimeout(Source.FClient.getSocketTimeout());
        FClient.setTransferTimeout(Source.FClient.getTransferTimeout());
        FClient.setUseIPv6(Source.FClient.getUseIPv6());
        FClient.setUseProxySettingsForDataChannel(Source.FClient.getUseProxySettingsForDataChannel());
        // Socket settings are copied value by value through each client's getSocketSettings,
        // leaving each client's settings object in place.
        FClient.getSocketSettings().setAutoAdjustBuffersSize(Source.FClient.getSocketSettings().getAutoAdjustBuffersSize());
        FClient.getSocketSettings().setBuffersAdjustStep(Source.FClient.getSocketSettings().getBuffersAdjustStep());
        FClient.getSocketSettings().setMaxBufferSize(Source.FClient.getSocketSettings().getMaxBufferSize());
        FClient.getSocketSettings().setMinBufferSize(Source.FClient.getSocketSettings().getMinBufferSize());
        FClient.getSocketSettings().setRecvBufferSize(Source.FClient.getSocketSettings().getRecvBufferSize());
        FClient.getSocketSettings().setSendBufferSize(Source.FClient.getSocketSettings().getSendBufferSize());
    }

    /**
     * FClient stays null here, and every accessor dereferences it, so it has to be set before any
     * accessor is used.
     */
    public TElAS3SocketOptions()
    {
        super();
    }

	
}
