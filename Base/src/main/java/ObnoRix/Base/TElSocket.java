package ObnoRix.Base;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.freepascal.rtl.TObject;

/**
 * A TCP socket over java.nio channels: connects to Address:Port, directly or through a SOCKS 4/5
 * proxy or an HTTP proxy (web tunneling with CONNECT), or binds to ListenAddress:ListenPort to
 * accept connections. Calls return 0 or a socket error number (10060 timed out, 10061 refused,
 * 10054 reset...); connect raises EElSocketError when the connection can't be made.
 *
 * State: 0 no socket, 3 bound, 4 connected, 5 listening, 6 connecting. Timeouts are in
 * milliseconds; a connect timeout of 0 waits as long as the system does, a wait of 0 only polls
 * and a negative wait has no limit. Speed limits are in kilobytes per second, 0 for none.
 */
public class TElSocket extends TObject
{
	static final int ST_NONE = 0;
	static final int ST_BOUND = 3;
	static final int ST_CONNECTED = 4;
	static final int ST_LISTENING = 5;
	static final int ST_CONNECTING = 6;

	static final int WSAEINVAL = 10022;
	static final int WSAESOCKTNOSUPPORT = 10044;
	static final int WSAEADDRINUSE = 10048;
	static final int WSAEADDRNOTAVAIL = 10049;
	static final int WSAECONNABORTED = 10053;
	static final int WSAECONNRESET = 10054;
	static final int WSAENOTCONN = 10057;
	static final int WSAETIMEDOUT = 10060;
	static final int WSAECONNREFUSED = 10061;
	static final int WSAEHOSTUNREACH = 10065;
	static final int WSAHOST_NOT_FOUND = 11001;

	/** The last socket error number a call ran into. */
	public int LastNetError;

	protected int FState = ST_NONE;
	protected int FSocketType = 0;
	protected SocketChannel FChannel;
	protected ServerSocketChannel FServerChannel;
	protected Selector FSelector;
	/** Waits to send have their own selector, so a thread sending is not held up by one waiting to receive. */
	protected Selector FWriteSelector;

	protected String FAddress = "";
	protected int FPort;
	protected String FListenAddress = "";
	protected int FListenPort;
	protected int FListenPortRangeFrom;
	protected int FListenPortRangeTo;
	protected boolean FUseIPv6;
	protected boolean FUsingIPv6;
	protected TElClientSocketBinding FOutgoingLocalBinding = new TElClientSocketBinding();
	protected TElSocketSettings FSocketSettings = new TElSocketSettings(null);
	protected int FRecvBufferSize;

	protected int FIncomingSpeedLimit;
	protected int FOutgoingSpeedLimit;
	protected long FInWindowStart;
	protected long FInWindowBytes;
	protected long FOutWindowStart;
	protected long FOutWindowBytes;

	protected boolean FUseSocks;
	protected int FSocksVersion = 1;
	protected int FSocksAuthentication;
	protected String FSocksServer = "";
	protected int FSocksPort = 1080;
	protected String FSocksUserCode = "";
	protected String FSocksPassword = "";
	protected boolean FSocksResolveAddress;
	protected boolean FSocksUseIPv6;

	protected boolean FUseWebTunneling;
	protected String FWebTunnelAddress = "";
	protected int FWebTunnelPort = 3128;
	protected int FWebTunnelAuthentication;
	protected String FWebTunnelUserId = "";
	protected String FWebTunnelPassword = "";
	protected TElStringList FWebTunnelRequestHeaders = new TElStringList();
	protected TElStringList FWebTunnelResponseHeaders = new TElStringList();
	protected String FWebTunnelResponseBody = "";
	protected int FProxyResult;

	protected TElDNSSettings FDNS = new TElDNSSettings();
	protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded = new TSBDNSKeyNeededEvent();
	protected TSBDNSKeyValidateEvent FOnDNSKeyValidate = new TSBDNSKeyValidateEvent();
	protected TSBDNSResolveEvent FOnDNSResolve = new TSBDNSResolveEvent();

	public TElSocket()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		close(true);
		super.Destroy();
	}

	// ---------------------------------------------------------------- connecting

	/**
	 * Connects to Address:Port, through the SOCKS or HTTP proxy when one is in use, and returns 0.
	 * Raises EElSocketError (or EElDNSSECError when the DNS settings are enabled and the name
	 * can't be resolved) when no connection comes about within Timeout; ProxyResult then holds the
	 * proxy's answer. Returns an error number without connecting when the socket is busy.
	 */
	public int connect(int Timeout)
	{
		if (FSocketType != 0)
			return fail(WSAESOCKTNOSUPPORT);
		if ((FState != ST_NONE) && (FState != ST_BOUND))
			return fail(WSAEINVAL);
		long Deadline = Timeout > 0 ? System.currentTimeMillis() + Timeout : 0;
		FProxyResult = 0;
		FWebTunnelResponseHeaders.clear();
		FWebTunnelResponseBody = "";
		String Host = FAddress;
		int Port = FPort;
		boolean IPv6 = FUseIPv6;
		if (FUseSocks)
		{
			Host = FSocksServer;
			Port = FSocksPort;
		}
		else if (FUseWebTunneling)
		{
			Host = FWebTunnelAddress;
			Port = FWebTunnelPort;
		}
		try
		{
			InetAddress Addr = resolve(Host, IPv6);
			int Err = startConnect(new InetSocketAddress(Addr, Port));
			if (Err == 0)
				Err = finishConnect(Deadline);
			if (Err != 0)
			{
				closeChannels();
				throw new EElSocketError(Err == WSAETIMEDOUT ? "Connection timeout" : "Connection failed", Err);
			}
			if (FUseSocks)
			{
				if (FSocksVersion == 0)
					socks4Connect(Deadline);
				else
					socks5Connect(Deadline);
			}
			else if (FUseWebTunneling)
				webTunnelConnect(Deadline);
		}
		catch (EObnoRixError E)
		{
			closeChannels();
			if (E.getErrorCode() != 0)
				LastNetError = E.getErrorCode();
			throw E;
		}
		return 0;
	}

	/**
	 * Connects directly to Address:Port and returns 0 or the error number, raising nothing.
	 */
	public int asyncConnect(int Timeout)
	{
		return asyncConnectEx(Timeout, null, false, false, null);
	}

	/**
	 * Connects directly to Address:Port and returns 0 or the error number. While the connection is
	 * being made, OnSecondary is called each time SecondarySocket has data to read (when
	 * WatchSecondaryReceive) or room to write (when WatchSecondarySend); when the handler sets
	 * AbortConnect the attempt is given up and -1 returned.
	 */
	public int asyncConnectEx(int Timeout, TElSocket SecondarySocket, boolean WatchSecondarySend, boolean WatchSecondaryReceive, TElSocketSecondaryEvent OnSecondary)
	{
		if (FSocketType != 0)
			return fail(WSAESOCKTNOSUPPORT);
		if ((FState != ST_NONE) && (FState != ST_BOUND))
			return fail(WSAEINVAL);
		long Deadline = Timeout > 0 ? System.currentTimeMillis() + Timeout : 0;
		int Err;
		try
		{
			Err = startConnect(new InetSocketAddress(resolve(FAddress, FUseIPv6), FPort));
		}
		catch (EObnoRixError E)
		{
			Err = (E.getErrorCode() != 0 ? E.getErrorCode() : WSAHOST_NOT_FOUND);
		}
		TSBBoolean Abort = new TSBBoolean();
		while ((Err == 0) && (FState == ST_CONNECTING))
		{
			boolean Watch = (SecondarySocket != null) && (OnSecondary != null) && (OnSecondary.method.code != null);
			Err = stepConnect(Watch ? 20 : remaining(Deadline, -1));
			if ((Err != 0) || (FState != ST_CONNECTING))
				break;
			if (Watch && ((WatchSecondaryReceive && SecondarySocket.canReceive(0)) || (WatchSecondarySend && SecondarySocket.canSend(0))))
			{
				Abort.value = false;
				OnSecondary.invoke(this, SecondarySocket, FState, Abort);
				if (Abort.value)
				{
					closeChannels();
					return -1;
				}
			}
			if ((Deadline != 0) && (System.currentTimeMillis() >= Deadline))
				Err = WSAETIMEDOUT;
		}
		if (Err != 0)
		{
			closeChannels();
			return fail(Err);
		}
		return 0;
	}

	/**
	 * Opens the channel, binds it to the outgoing local binding and starts connecting.
	 */
	protected final int startConnect(InetSocketAddress Target)
	{
		try
		{
			if (FServerChannel != null)
			{
				FServerChannel.close();
				FServerChannel = null;
			}
			FChannel = SocketChannel.open();
			FChannel.configureBlocking(false);
			FChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
			applyBuffers();
			int Err = bindOutgoing(Target.getAddress() instanceof Inet6Address);
			if (Err != 0)
				return Err;
			FState = ST_CONNECTING;
			if (FChannel.connect(Target))
				connected();
			return 0;
		}
		catch (IOException E)
		{
			return errorOf(E);
		}
	}

	protected final int bindOutgoing(boolean IPv6) throws IOException
	{
		String Intf = FOutgoingLocalBinding.getLocalIntfAddress();
		int Port = FOutgoingLocalBinding.getPort();
		int From = FOutgoingLocalBinding.getPortRangeFrom();
		int To = FOutgoingLocalBinding.getPortRangeTo();
		if (SBStrUtils.stringIsEmpty(Intf) && (Port == 0) && (From == 0))
			return 0;
		InetAddress Local = SBStrUtils.stringIsEmpty(Intf) ? null : resolve(Intf, IPv6);
		if ((Port != 0) || (From == 0) || (To < From))
		{
			FChannel.bind(new InetSocketAddress(Local, Port));
			return 0;
		}
		for (int P = From; P <= To; P++)
		{
			try
			{
				FChannel.bind(new InetSocketAddress(Local, P));
				return 0;
			}
			catch (IOException E)
			{
				// the port is taken, the next one is tried
			}
		}
		return WSAEADDRINUSE;
	}

	/**
	 * Waits until the connection started by startConnect is made or Deadline passes.
	 */
	protected final int finishConnect(long Deadline)
	{
		int Err = 0;
		while ((Err == 0) && (FState == ST_CONNECTING))
		{
			Err = stepConnect(remaining(Deadline, -1));
			if ((Err == 0) && (FState == ST_CONNECTING) && (Deadline != 0) && (System.currentTimeMillis() >= Deadline))
				Err = WSAETIMEDOUT;
		}
		return Err;
	}

	/**
	 * Waits up to Wait milliseconds (no limit when negative) for the connection to come about.
	 */
	protected final int stepConnect(long Wait)
	{
		try
		{
			if (waitFor(FChannel, SelectionKey.OP_CONNECT, Wait) && FChannel.finishConnect())
				connected();
			return 0;
		}
		catch (IOException E)
		{
			return errorOf(E);
		}
	}

	protected final void connected() throws IOException
	{
		FState = ST_CONNECTED;
		FUsingIPv6 = ((InetSocketAddress) FChannel.getRemoteAddress()).getAddress() instanceof Inet6Address;
		FInWindowStart = FOutWindowStart = System.currentTimeMillis();
		FInWindowBytes = FOutWindowBytes = 0;
	}

	// ---------------------------------------------------------------- proxies

	protected final void socks4Connect(long Deadline)
	{
		InetAddress Target = null;
		if (!FSocksResolveAddress)
			Target = resolve(FAddress, false);
		if ((Target != null) && !(Target instanceof Inet4Address))
			throw new EElSocketError("SOCKS 4 needs an IPv4 address for " + FAddress, WSAEHOSTUNREACH);
		byte[] User = bytesOf(FSocksUserCode, StandardCharsets.ISO_8859_1);
		byte[] Host = FSocksResolveAddress ? bytesOf(FAddress, StandardCharsets.ISO_8859_1) : new byte[0];
		ByteBuffer Req = ByteBuffer.allocate(9 + User.length + (FSocksResolveAddress ? Host.length + 1 : 0));
		Req.put((byte) 4).put((byte) 1).putShort((short) FPort);
		// SOCKS 4A: the address 0.0.0.1 asks the proxy to resolve the name that follows
		Req.put(Target != null ? Target.getAddress() : new byte[] { 0, 0, 0, 1 });
		Req.put(User).put((byte) 0);
		if (FSocksResolveAddress)
			Req.put(Host).put((byte) 0);
		writeAll(Req.array(), Deadline);
		byte[] Reply = readExactly(8, Deadline);
		FProxyResult = Reply[1] & 0xff;
		if (FProxyResult != 90)
			throw new EElSocketError("SOCKS proxy refused the connection (" + FProxyResult + ")", WSAECONNREFUSED);
	}

	protected final void socks5Connect(long Deadline)
	{
		boolean UserPass = FSocksAuthentication == 1;
		writeAll(UserPass ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 }, Deadline);
		byte[] Reply = readExactly(2, Deadline);
		if (Reply[0] != 5)
			throw new EElSocketError("Invalid SOCKS proxy reply", WSAECONNABORTED);
		if ((Reply[1] & 0xff) == 2 && UserPass)
		{
			byte[] User = bytesOf(FSocksUserCode, StandardCharsets.UTF_8);
			byte[] Pass = bytesOf(FSocksPassword, StandardCharsets.UTF_8);
			ByteBuffer Auth = ByteBuffer.allocate(3 + User.length + Pass.length);
			Auth.put((byte) 1).put((byte) User.length).put(User).put((byte) Pass.length).put(Pass);
			writeAll(Auth.array(), Deadline);
			byte[] AuthReply = readExactly(2, Deadline);
			if (AuthReply[1] != 0)
			{
				FProxyResult = AuthReply[1] & 0xff;
				throw new EElSocketError("SOCKS proxy authentication failed", WSAECONNREFUSED);
			}
		}
		else if (Reply[1] != 0)
		{
			FProxyResult = Reply[1] & 0xff;
			throw new EElSocketError("SOCKS proxy accepts none of the offered authentication methods", WSAECONNREFUSED);
		}
		byte[] Addr;
		byte AddrType;
		if (FSocksResolveAddress)
		{
			byte[] Host = bytesOf(FAddress, StandardCharsets.ISO_8859_1);
			Addr = new byte[Host.length + 1];
			Addr[0] = (byte) Host.length;
			System.arraycopy(Host, 0, Addr, 1, Host.length);
			AddrType = 3;
		}
		else
		{
			Addr = resolve(FAddress, FSocksUseIPv6).getAddress();
			AddrType = (byte) (Addr.length == 4 ? 1 : 4);
		}
		ByteBuffer Req = ByteBuffer.allocate(6 + Addr.length);
		Req.put((byte) 5).put((byte) 1).put((byte) 0).put(AddrType).put(Addr).putShort((short) FPort);
		writeAll(Req.array(), Deadline);
		byte[] Head = readExactly(4, Deadline);
		FProxyResult = Head[1] & 0xff;
		if (FProxyResult != 0)
			throw new EElSocketError("SOCKS proxy refused the connection (" + FProxyResult + ")", WSAECONNREFUSED);
		int Len;
		switch (Head[3])
		{
			case 1:
				Len = 4;
				break;
			case 4:
				Len = 16;
				break;
			case 3:
				Len = readExactly(1, Deadline)[0] & 0xff;
				break;
			default:
				throw new EElSocketError("Invalid SOCKS proxy reply", WSAECONNABORTED);
		}
		readExactly(Len + 2, Deadline);
	}

	/**
	 * Asks the HTTP proxy for a tunnel with CONNECT (RFC 9110, 9.3.6), sending the request headers
	 * and, when an authentication is set, the user id and password in Basic form. ProxyResult
	 * gets the status code; the response headers and the body of a refusal are kept.
	 */
	protected final void webTunnelConnect(long Deadline)
	{
		String Target = (FAddress.indexOf(':') >= 0 ? "[" + FAddress + "]" : FAddress) + ":" + FPort;
		StringBuilder Req = new StringBuilder();
		Req.append("CONNECT ").append(Target).append(" HTTP/1.1\r\n");
		Req.append("Host: ").append(Target).append("\r\n");
		for (int I = 0; I < FWebTunnelRequestHeaders.getCount(); I++)
			Req.append(FWebTunnelRequestHeaders.getString(I)).append("\r\n");
		if ((FWebTunnelAuthentication != 0) && !SBStrUtils.stringIsEmpty(FWebTunnelUserId))
		{
			String Cred = FWebTunnelUserId + ":" + (FWebTunnelPassword == null ? "" : FWebTunnelPassword);
			Req.append("Proxy-Authorization: Basic ").append(SBEncoding.base64EncodeArray(SBUtils.getBytesUTF8Str(Cred), false)).append("\r\n");
		}
		Req.append("\r\n");
		writeAll(Req.toString().getBytes(StandardCharsets.ISO_8859_1), Deadline);
		String Status = readLine(Deadline);
		String[] Parts = Status.split(" ", 3);
		if ((Parts.length < 2) || !Parts[0].startsWith("HTTP/"))
			throw new EElSocketError("Invalid web tunnel reply", WSAECONNABORTED);
		try
		{
			FProxyResult = Integer.parseInt(Parts[1]);
		}
		catch (NumberFormatException E)
		{
			throw new EElSocketError("Invalid web tunnel reply", WSAECONNABORTED);
		}
		int ContentLength = 0;
		for (String Line = readLine(Deadline); Line.length() > 0; Line = readLine(Deadline))
		{
			FWebTunnelResponseHeaders.add(Line);
			if (Line.regionMatches(true, 0, "Content-Length:", 0, 15))
				try
				{
					ContentLength = Integer.parseInt(Line.substring(15).trim());
				}
				catch (NumberFormatException E)
				{
					ContentLength = 0;
				}
		}
		if ((FProxyResult < 200) || (FProxyResult > 299))
		{
			if ((ContentLength > 0) && (ContentLength <= 65536))
				FWebTunnelResponseBody = new String(readExactly(ContentLength, Deadline), StandardCharsets.ISO_8859_1);
			throw new EElSocketError("Web tunnel refused the connection (" + FProxyResult + ")", WSAECONNREFUSED);
		}
	}

	/**
	 * Answers as a SOCKS 4/4A/5 server on this (accepted) socket: reads the client's greeting and
	 * request, lets the handlers pick the authentication method (0 none, 1 user name and
	 * password), check the password and allow the destination, and sends the replies. Returns 0
	 * when the client may go on to the destination; else raises EElSocketError, closing the
	 * socket first when CloseConnectionOnError. With ResolveAddress, a destination given by name
	 * is handed to OnConnect as its address.
	 */
	public int socksAccept(int Timeout, TSBSocksAuthMethodChooseEvent OnAuthMethodChoose, TSBSocksAuthPasswordEvent OnAuthPassword,
		TSBSocksConnectEvent OnConnect, boolean CloseConnectionOnError, boolean ResolveAddress)
	{
		long Deadline = Timeout > 0 ? System.currentTimeMillis() + Timeout : 0;
		try
		{
			int Version = readExactly(1, Deadline)[0];
			if (Version == 5)
				socks5Accept(Deadline, OnAuthMethodChoose, OnAuthPassword, OnConnect, ResolveAddress);
			else if (Version == 4)
				socks4Accept(Deadline, OnConnect, ResolveAddress);
			else
				throw new EElSocketError("Unsupported SOCKS version " + Version, WSAECONNABORTED);
			return 0;
		}
		catch (EObnoRixError E)
		{
			if (CloseConnectionOnError)
				close(true);
			throw E;
		}
	}

	protected final void socks5Accept(long Deadline, TSBSocksAuthMethodChooseEvent OnAuthMethodChoose, TSBSocksAuthPasswordEvent OnAuthPassword,
		TSBSocksConnectEvent OnConnect, boolean ResolveAddress)
	{
		byte[] Offered = readExactly(readExactly(1, Deadline)[0] & 0xff, Deadline);
		int Count = 0;
		int[] Methods = new int[Offered.length];
		for (byte M : Offered)
			if ((M == 0) || (M == 2))
				Methods[Count++] = M == 0 ? 0 : 1;
		int[] Chosen = new int[] { Count > 0 ? Methods[0] : -1 };
		Methods = java.util.Arrays.copyOf(Methods, Count);
		TSBBoolean Cancel = new TSBBoolean();
		Cancel.value = false;
		if ((OnAuthMethodChoose != null) && (OnAuthMethodChoose.method.code != null))
			OnAuthMethodChoose.invoke(this, Methods, Chosen, Cancel);
		boolean Offer = false;
		for (int M : Methods)
			Offer |= M == Chosen[0];
		if (Cancel.value || !Offer)
		{
			writeAll(new byte[] { 5, (byte) 0xff }, Deadline);
			throw new EElSocketError("No acceptable SOCKS authentication method", WSAECONNREFUSED);
		}
		writeAll(new byte[] { 5, (byte) (Chosen[0] == 0 ? 0 : 2) }, Deadline);
		if (Chosen[0] == 1)
		{
			readExactly(1, Deadline);
			String User = new String(readExactly(readExactly(1, Deadline)[0] & 0xff, Deadline), StandardCharsets.UTF_8);
			String Pass = new String(readExactly(readExactly(1, Deadline)[0] & 0xff, Deadline), StandardCharsets.UTF_8);
			TSBBoolean Accept = new TSBBoolean();
			Accept.value = false;
			if ((OnAuthPassword != null) && (OnAuthPassword.method.code != null))
				OnAuthPassword.invoke(this, User, Pass, Accept);
			writeAll(new byte[] { 1, (byte) (Accept.value ? 0 : 1) }, Deadline);
			if (!Accept.value)
				throw new EElSocketError("SOCKS authentication failed", WSAECONNREFUSED);
		}
		byte[] Head = readExactly(4, Deadline);
		String Host;
		switch (Head[3])
		{
			case 1:
				Host = addressText(readExactly(4, Deadline));
				break;
			case 4:
				Host = addressText(readExactly(16, Deadline));
				break;
			case 3:
				Host = new String(readExactly(readExactly(1, Deadline)[0] & 0xff, Deadline), StandardCharsets.ISO_8859_1);
				break;
			default:
				writeAll(new byte[] { 5, 8, 0, 1, 0, 0, 0, 0, 0, 0 }, Deadline);
				throw new EElSocketError("Unsupported SOCKS address type", WSAECONNABORTED);
		}
		byte[] PortBytes = readExactly(2, Deadline);
		int Port = SBUtils.getWordBEFromByteArray(PortBytes, 0) & 0xffff;
		if (Head[1] != 1)
		{
			writeAll(new byte[] { 5, 7, 0, 1, 0, 0, 0, 0, 0, 0 }, Deadline);
			throw new EElSocketError("Unsupported SOCKS command", WSAECONNABORTED);
		}
		if (!allowDestination(Head[3] == 3 ? Host : null, Host, Port, OnConnect, ResolveAddress))
		{
			writeAll(new byte[] { 5, 2, 0, 1, 0, 0, 0, 0, 0, 0 }, Deadline);
			throw new EElSocketError("SOCKS connection not allowed", WSAECONNREFUSED);
		}
		writeAll(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 }, Deadline);
	}

	protected final void socks4Accept(long Deadline, TSBSocksConnectEvent OnConnect, boolean ResolveAddress)
	{
		byte[] Head = readExactly(7, Deadline);
		int Port = SBUtils.getWordBEFromByteArray(Head, 1) & 0xffff;
		byte[] Ip = java.util.Arrays.copyOfRange(Head, 3, 7);
		readNullTerminated(Deadline);
		String Name = null;
		if ((Ip[0] == 0) && (Ip[1] == 0) && (Ip[2] == 0) && (Ip[3] != 0))
			Name = readNullTerminated(Deadline);
		String Host = Name != null ? Name : addressText(Ip);
		boolean Allow = (Head[0] == 1) && allowDestination(Name, Host, Port, OnConnect, ResolveAddress);
		writeAll(new byte[] { 0, (byte) (Allow ? 90 : 91), Head[1], Head[2], Ip[0], Ip[1], Ip[2], Ip[3] }, Deadline);
		if (!Allow)
			throw new EElSocketError("SOCKS connection not allowed", WSAECONNREFUSED);
	}

	protected final boolean allowDestination(String Name, String Host, int Port, TSBSocksConnectEvent OnConnect, boolean ResolveAddress)
	{
		if ((Name != null) && ResolveAddress)
			Host = resolve(Name, FUseIPv6).getHostAddress();
		TSBBoolean Allow = new TSBBoolean();
		Allow.value = true;
		if ((OnConnect != null) && (OnConnect.method.code != null))
			OnConnect.invoke(this, Host, Port, Allow);
		return Allow.value;
	}

	// ---------------------------------------------------------------- listening

	/**
	 * Binds a listening socket to ListenAddress ("" for any) and ListenPort; when ListenPort is 0
	 * and a port range is set, the first free port of the range. State becomes 3.
	 */
	public int bind()
	{
		if (FSocketType != 0)
			return fail(WSAESOCKTNOSUPPORT);
		if (FState != ST_NONE)
			return fail(WSAEINVAL);
		try
		{
			InetAddress Local = SBStrUtils.stringIsEmpty(FListenAddress)
				? InetAddress.getByName(FUseIPv6 ? "::" : "0.0.0.0") : resolve(FListenAddress, FUseIPv6);
			FServerChannel = ServerSocketChannel.open();
			FServerChannel.configureBlocking(false);
			FServerChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			if ((FListenPort == 0) && (FListenPortRangeFrom > 0) && (FListenPortRangeTo >= FListenPortRangeFrom))
			{
				int P = FListenPortRangeFrom;
				while (true)
					try
					{
						FServerChannel.bind(new InetSocketAddress(Local, P));
						break;
					}
					catch (IOException E)
					{
						if (++P > FListenPortRangeTo)
						{
							closeChannels();
							return fail(WSAEADDRINUSE);
						}
					}
			}
			else
				FServerChannel.bind(new InetSocketAddress(Local, FListenPort));
			FUsingIPv6 = Local instanceof Inet6Address;
			FState = ST_BOUND;
			return 0;
		}
		catch (EObnoRixError E)
		{
			closeChannels();
			return fail(E.getErrorCode() != 0 ? E.getErrorCode() : WSAEADDRNOTAVAIL);
		}
		catch (IOException E)
		{
			closeChannels();
			return fail(errorOf(E));
		}
	}

	/**
	 * Starts listening on the bound socket (the system queues connections from bind on); state
	 * becomes 5.
	 */
	public int listen()
	{
		if (FState != ST_BOUND)
			return fail(WSAEINVAL);
		FState = ST_LISTENING;
		return 0;
	}

	public boolean canAccept(int Timeout)
	{
		if ((FState != ST_LISTENING) || (FServerChannel == null))
			return false;
		try
		{
			return waitFor(FServerChannel, SelectionKey.OP_ACCEPT, Timeout);
		}
		catch (IOException E)
		{
			return false;
		}
	}

	/**
	 * Waits up to Timeout for a connection and hands it over in Socket.value as a new connected
	 * socket (null when none came); returns 0 or the error number.
	 */
	public int accept(int Timeout, TSBObject Socket)
	{
		Socket.value = null;
		if ((FState != ST_LISTENING) || (FServerChannel == null))
			return fail(WSAEINVAL);
		try
		{
			if (!waitFor(FServerChannel, SelectionKey.OP_ACCEPT, Timeout))
				return 0;
			SocketChannel Channel = FServerChannel.accept();
			if (Channel == null)
				return 0;
			TElSocket Result = new TElSocket();
			Result.FSocketSettings.assign(FSocketSettings);
			Result.FIncomingSpeedLimit = FIncomingSpeedLimit;
			Result.FOutgoingSpeedLimit = FOutgoingSpeedLimit;
			Result.takeAccepted(Channel);
			Socket.value = Result;
			return 0;
		}
		catch (IOException E)
		{
			return fail(errorOf(E));
		}
	}

	/**
	 * Waits up to Timeout for one connection and turns this socket into it: the listening socket
	 * is closed and the state becomes 4. Returns 0, or 10060 when none came.
	 */
	public int accept(int Timeout)
	{
		if ((FState != ST_LISTENING) || (FServerChannel == null))
			return fail(WSAEINVAL);
		try
		{
			if (!waitFor(FServerChannel, SelectionKey.OP_ACCEPT, Timeout))
				return fail(WSAETIMEDOUT);
			SocketChannel Channel = FServerChannel.accept();
			if (Channel == null)
				return fail(WSAETIMEDOUT);
			FServerChannel.close();
			FServerChannel = null;
			closeSelector();
			takeAccepted(Channel);
			return 0;
		}
		catch (IOException E)
		{
			return fail(errorOf(E));
		}
	}

	protected final void takeAccepted(SocketChannel Channel) throws IOException
	{
		FChannel = Channel;
		FChannel.configureBlocking(false);
		FChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
		applyBuffers();
		InetSocketAddress Remote = (InetSocketAddress) Channel.getRemoteAddress();
		FAddress = Remote.getAddress().getHostAddress();
		FPort = Remote.getPort();
		connected();
	}

	// ---------------------------------------------------------------- data

	public boolean canReceive(int Timeout)
	{
		if ((FState != ST_CONNECTED) || (FChannel == null))
			return false;
		try
		{
			return waitFor(FChannel, SelectionKey.OP_READ, Timeout);
		}
		catch (IOException E)
		{
			return false;
		}
	}

	public boolean canSend(int Timeout)
	{
		if ((FState != ST_CONNECTED) || (FChannel == null))
			return false;
		try
		{
			return waitFor(FChannel, SelectionKey.OP_WRITE, Timeout);
		}
		catch (IOException E)
		{
			return false;
		}
	}

	/**
	 * Waits for data and reads up to DataLen bytes into Data; Received is 0 when the peer has
	 * closed the connection. Returns 0 or the error number.
	 */
	public int receive(byte[] Data, int DataLen, TSBInteger Received)
	{
		int[] Count = new int[1];
		int Result = receiveInto(Data, DataLen, Count);
		Received.value = Count[0];
		return Result;
	}

	public int receive(byte[][] Data, int DataLen, int[] Received)
	{
		return receiveInto(Data[0], DataLen, Received);
	}

	protected final int receiveInto(byte[] Data, int DataLen, int[] Received)
	{
		Received[0] = 0;
		if ((FState != ST_CONNECTED) || (FChannel == null))
			return fail(WSAENOTCONN);
		DataLen = Math.min(DataLen, Data == null ? 0 : Data.length);
		if (DataLen <= 0)
			return 0;
		try
		{
			int Len = (int) Math.min(DataLen, allowance(true));
			int Read;
			while ((Read = FChannel.read(ByteBuffer.wrap(Data, 0, Len))) == 0)
				waitFor(FChannel, SelectionKey.OP_READ, -1);
			if (Read < 0)
				return 0;
			Received[0] = Read;
			FInWindowBytes += Read;
			adjustBuffers(Read);
			return 0;
		}
		catch (IOException E)
		{
			return fail(errorOf(E));
		}
	}

	/**
	 * Sends Len bytes of Data from Offset on, as many as the system takes now (waiting until it
	 * takes some); Sent gets the count. Returns 0 or the error number.
	 */
	public int send(byte[] Data, int Offset, int Len, int[] Sent)
	{
		Sent[0] = 0;
		if ((FState != ST_CONNECTED) || (FChannel == null))
			return fail(WSAENOTCONN);
		if (Len <= 0)
			return 0;
		try
		{
			int Count = (int) Math.min(Len, allowance(false));
			int Written;
			while ((Written = FChannel.write(ByteBuffer.wrap(Data, Offset, Count))) == 0)
				waitFor(FChannel, SelectionKey.OP_WRITE, -1);
			Sent[0] = Written;
			FOutWindowBytes += Written;
			return 0;
		}
		catch (IOException E)
		{
			return fail(errorOf(E));
		}
	}

	/**
	 * The bytes that may move now under the speed limit, waiting for the next second when the
	 * current one's share is used up.
	 */
	protected final long allowance(boolean Incoming)
	{
		int Limit = Incoming ? FIncomingSpeedLimit : FOutgoingSpeedLimit;
		if (Limit <= 0)
			return Long.MAX_VALUE;
		long PerSecond = Limit * 1024L;
		while (true)
		{
			long Now = System.currentTimeMillis();
			long Start = Incoming ? FInWindowStart : FOutWindowStart;
			if (Now - Start >= 1000)
			{
				if (Incoming)
				{
					FInWindowStart = Now;
					FInWindowBytes = 0;
				}
				else
				{
					FOutWindowStart = Now;
					FOutWindowBytes = 0;
				}
				return PerSecond;
			}
			long Left = PerSecond - (Incoming ? FInWindowBytes : FOutWindowBytes);
			if (Left > 0)
				return Left;
			try
			{
				Thread.sleep(1000 - (Now - Start));
			}
			catch (InterruptedException E)
			{
				Thread.currentThread().interrupt();
				return 1;
			}
		}
	}

	/**
	 * Closes the connection or listening socket. Unless Forced, the sending side is shut down
	 * first and data still arriving is read and dropped for up to Timeout milliseconds, so the
	 * peer sees an orderly close.
	 */
	public void close(boolean Forced, int Timeout)
	{
		if (!Forced && (FState == ST_CONNECTED) && (FChannel != null))
		{
			try
			{
				FChannel.shutdownOutput();
				long Deadline = System.currentTimeMillis() + Math.max(Timeout, 0);
				ByteBuffer Drop = ByteBuffer.allocate(4096);
				while (waitFor(FChannel, SelectionKey.OP_READ, remaining(Deadline, 0)))
				{
					Drop.clear();
					if ((FChannel.read(Drop) < 0) || (System.currentTimeMillis() >= Deadline))
						break;
				}
			}
			catch (IOException E)
			{
				// the connection is going anyway
			}
		}
		closeChannels();
	}

	public void close(boolean Forced)
	{
		close(Forced, 0);
	}

	protected final void closeChannels()
	{
		try
		{
			if (FChannel != null)
				FChannel.close();
		}
		catch (IOException E)
		{
			// nothing left to do with it
		}
		try
		{
			if (FServerChannel != null)
				FServerChannel.close();
		}
		catch (IOException E)
		{
			// nothing left to do with it
		}
		FChannel = null;
		FServerChannel = null;
		closeSelector();
		FState = ST_NONE;
	}

	protected final void closeSelector()
	{
		try
		{
			if (FSelector != null)
				FSelector.close();
			if (FWriteSelector != null)
				FWriteSelector.close();
		}
		catch (IOException E)
		{
			// nothing left to do with it
		}
		FSelector = null;
		FWriteSelector = null;
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Waits up to Wait milliseconds (no limit when negative, a poll when 0) until Ops is ready.
	 */
	protected final boolean waitFor(java.nio.channels.SelectableChannel Channel, int Ops, long Wait) throws IOException
	{
		if (Ops == SelectionKey.OP_WRITE && FWriteSelector == null)
			FWriteSelector = Selector.open();
		else if (Ops != SelectionKey.OP_WRITE && FSelector == null)
			FSelector = Selector.open();
		Selector S = Ops == SelectionKey.OP_WRITE ? FWriteSelector : FSelector;
		SelectionKey Key = Channel.keyFor(S);
		if (Key == null)
			Key = Channel.register(S, Ops);
		else
			Key.interestOps(Ops);
		S.selectedKeys().clear();
		int N;
		if (Wait < 0)
			N = S.select();
		else if (Wait == 0)
			N = S.selectNow();
		else
			N = S.select(Wait);
		return (N > 0) && Key.isValid() && ((Key.readyOps() & Ops) != 0);
	}

	protected static long remaining(long Deadline, long NoDeadline)
	{
		if (Deadline == 0)
			return NoDeadline;
		return Math.max(1, Deadline - System.currentTimeMillis());
	}

	protected final void writeAll(byte[] Data, long Deadline)
	{
		ByteBuffer Buf = ByteBuffer.wrap(Data);
		try
		{
			while (Buf.hasRemaining())
				if ((FChannel.write(Buf) == 0) && !waitFor(FChannel, SelectionKey.OP_WRITE, remaining(Deadline, -1)))
					throw new EElSocketError("Connection timeout", WSAETIMEDOUT);
		}
		catch (IOException E)
		{
			throw new EElSocketError(E.getMessage(), errorOf(E));
		}
	}

	protected final byte[] readExactly(int Count, long Deadline)
	{
		ByteBuffer Buf = ByteBuffer.allocate(Count);
		try
		{
			while (Buf.hasRemaining())
			{
				int Read = FChannel.read(Buf);
				if (Read < 0)
					throw new EElSocketError("Connection closed by peer", WSAECONNRESET);
				if ((Read == 0) && !waitFor(FChannel, SelectionKey.OP_READ, remaining(Deadline, -1)))
					throw new EElSocketError("Connection timeout", WSAETIMEDOUT);
			}
		}
		catch (IOException E)
		{
			throw new EElSocketError(E.getMessage(), errorOf(E));
		}
		return Buf.array();
	}

	protected final String readLine(long Deadline)
	{
		StringBuilder Line = new StringBuilder();
		while (true)
		{
			char C = (char) (readExactly(1, Deadline)[0] & 0xff);
			if (C == '\n')
				break;
			if ((C != '\r') && (Line.length() < 8192))
				Line.append(C);
		}
		return Line.toString();
	}

	protected final String readNullTerminated(long Deadline)
	{
		StringBuilder S = new StringBuilder();
		for (byte B = readExactly(1, Deadline)[0]; B != 0; B = readExactly(1, Deadline)[0])
			if (S.length() < 256)
				S.append((char) (B & 0xff));
		return S.toString();
	}

	protected static byte[] bytesOf(String S, java.nio.charset.Charset Charset)
	{
		byte[] B = (S == null ? "" : S).getBytes(Charset);
		return B.length > 255 ? java.util.Arrays.copyOf(B, 255) : B;
	}

	protected static String addressText(byte[] Addr)
	{
		try
		{
			return InetAddress.getByAddress(Addr).getHostAddress();
		}
		catch (UnknownHostException E)
		{
			return "";
		}
	}

	/**
	 * Resolves Host: with IPv6 an IPv6 address is preferred, without it an IPv4 one (either is
	 * taken when the name has no other). When the DNS settings are enabled the answer goes to
	 * OnDNSResolve and a failure raises EElDNSSECError; else a failure raises EElSocketError.
	 */
	protected final InetAddress resolve(String Host, boolean IPv6)
	{
		InetAddress[] All;
		try
		{
			if (SBStrUtils.stringIsEmpty(Host))
				throw new UnknownHostException("No host name");
			All = InetAddress.getAllByName(Host);
		}
		catch (UnknownHostException E)
		{
			if (FDNS.FEnabled)
			{
				if (FOnDNSResolve.method.code != null)
					FOnDNSResolve.invoke(this, Host, new TElDNSResourceRecordSet(null), WSAHOST_NOT_FOUND, (byte) 0);
				throw new EElDNSSECError("Failed to resolve host name " + Host, WSAHOST_NOT_FOUND);
			}
			throw new EElSocketError("Failed to resolve host name " + Host, WSAHOST_NOT_FOUND);
		}
		if (FDNS.FEnabled && (FOnDNSResolve.method.code != null))
			FOnDNSResolve.invoke(this, Host, new TElDNSResourceRecordSet(All), 0, (byte) 0);
		for (InetAddress A : All)
			if (IPv6 ? A instanceof Inet6Address : A instanceof Inet4Address)
				return A;
		return All[0];
	}

	/**
	 * The address of Host as text ("" when it can't be resolved).
	 */
	public String ipFromHost(String Host, boolean UseIPv6)
	{
		try
		{
			return resolve(Host, UseIPv6).getHostAddress();
		}
		catch (EObnoRixError E)
		{
			return "";
		}
	}

	protected final int fail(int Code)
	{
		LastNetError = Code;
		return Code;
	}

	protected static int errorOf(IOException E)
	{
		if (E instanceof ConnectException)
			return WSAECONNREFUSED;
		if (E instanceof NoRouteToHostException)
			return WSAEHOSTUNREACH;
		if (E instanceof UnknownHostException)
			return WSAHOST_NOT_FOUND;
		if (E instanceof java.net.BindException)
			return WSAEADDRINUSE;
		if (E instanceof java.nio.channels.ClosedChannelException)
			return WSAENOTCONN;
		return WSAECONNRESET;
	}

	/**
	 * Takes over Settings (buffer sizes) and applies them to the open connection.
	 */
	public void applySettings(TElSocketSettings Settings)
	{
		if ((Settings != null) && (Settings != FSocketSettings))
			FSocketSettings.assign(Settings);
		applyBuffers();
	}

	protected final void applyBuffers()
	{
		if (FChannel == null)
			return;
		try
		{
			int Recv = FSocketSettings.FRecvBufferSize;
			if (FSocketSettings.FAutoAdjustBuffersSize)
				Recv = Math.max(Recv, FSocketSettings.FMinBufferSize);
			if (Recv > 0)
				FChannel.setOption(StandardSocketOptions.SO_RCVBUF, Recv);
			if (FSocketSettings.FSendBufferSize > 0)
				FChannel.setOption(StandardSocketOptions.SO_SNDBUF, FSocketSettings.FSendBufferSize);
			FRecvBufferSize = Recv;
		}
		catch (IOException E)
		{
			// the system keeps its sizes
		}
	}

	/**
	 * With automatic adjustment, a read that filled the receive buffer grows it by the adjust
	 * step, up to the maximum size.
	 */
	protected final void adjustBuffers(int Read) throws IOException
	{
		TElSocketSettings S = FSocketSettings;
		if (!S.FAutoAdjustBuffersSize || (FRecvBufferSize <= 0) || (Read < FRecvBufferSize) || (FRecvBufferSize >= S.FMaxBufferSize))
			return;
		FRecvBufferSize = (int) Math.min(S.FMaxBufferSize, Math.max(FRecvBufferSize + 1, FRecvBufferSize * S.FBuffersAdjustStep));
		FChannel.setOption(StandardSocketOptions.SO_RCVBUF, FRecvBufferSize);
	}

	// ---------------------------------------------------------------- properties

	public int getState()
	{
		return FState;
	}

	public void setSocketType(int Value)
	{
		FSocketType = Value;
	}

	public String getAddress()
	{
		return FAddress;
	}

	public void setAddress(String Value)
	{
		FAddress = Value == null ? "" : Value;
	}

	public int getPort()
	{
		return FPort;
	}

	public void setPort(int Value)
	{
		FPort = Value;
	}

	public void setListenAddress(String Value)
	{
		FListenAddress = Value == null ? "" : Value;
	}

	public void setListenPort(int Value)
	{
		FListenPort = Value;
	}

	public void setListenPortRangeFrom(int Value)
	{
		FListenPortRangeFrom = Value;
	}

	public void setListenPortRangeTo(int Value)
	{
		FListenPortRangeTo = Value;
	}

	protected final InetSocketAddress localAddress()
	{
		try
		{
			SocketAddress A = FChannel != null ? FChannel.getLocalAddress() : FServerChannel != null ? FServerChannel.getLocalAddress() : null;
			return (InetSocketAddress) A;
		}
		catch (IOException E)
		{
			return null;
		}
	}

	public String getBoundAddress()
	{
		InetSocketAddress A = localAddress();
		return A == null ? "" : A.getAddress().getHostAddress();
	}

	public int getBoundPort()
	{
		InetSocketAddress A = localAddress();
		return A == null ? 0 : A.getPort();
	}

	/**
	 * The name of this computer as the system reports it (e.g. for an SMTP EHLO); "localhost"
	 * when the system gives none.
	 */
	public String getLocalHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException E)
		{
			return "localhost";
		}
	}

	public String getRemoteAddress()
	{
		try
		{
			if ((FChannel != null) && (FChannel.getRemoteAddress() != null))
				return ((InetSocketAddress) FChannel.getRemoteAddress()).getAddress().getHostAddress();
		}
		catch (IOException E)
		{
			// not connected
		}
		return "";
	}

	public boolean getUseIPv6()
	{
		return FUseIPv6;
	}

	public void setUseIPv6(boolean Value)
	{
		FUseIPv6 = Value;
	}

	public boolean getUsingIPv6()
	{
		return FUsingIPv6;
	}

	public void setOutgoingLocalBinding(TElClientSocketBinding Value)
	{
		if (Value == null)
			FOutgoingLocalBinding = new TElClientSocketBinding();
		else
			FOutgoingLocalBinding.assign(Value);
	}

	public void setIncomingSpeedLimit(int Value)
	{
		FIncomingSpeedLimit = Value;
	}

	public void setOutgoingSpeedLimit(int Value)
	{
		FOutgoingSpeedLimit = Value;
	}

	public boolean getUseSocks()
	{
		return FUseSocks;
	}

	public void setUseSocks(boolean Value)
	{
		FUseSocks = Value;
	}

	public void setSocksVersion(int Value)
	{
		FSocksVersion = Value;
	}

	public void setSocksAuthentication(int Value)
	{
		FSocksAuthentication = Value;
	}

	public void setSocksServer(String Value)
	{
		FSocksServer = Value == null ? "" : Value;
	}

	public void setSocksPort(int Value)
	{
		FSocksPort = Value;
	}

	public void setSocksUserCode(String Value)
	{
		FSocksUserCode = Value;
	}

	public void setSocksPassword(String Value)
	{
		FSocksPassword = Value;
	}

	public void setSocksResolveAddress(boolean Value)
	{
		FSocksResolveAddress = Value;
	}

	public void setSocksUseIPv6(boolean Value)
	{
		FSocksUseIPv6 = Value;
	}

	public boolean getUseWebTunneling()
	{
		return FUseWebTunneling;
	}

	public void setUseWebTunneling(boolean Value)
	{
		FUseWebTunneling = Value;
	}

	public void setWebTunnelAddress(String Value)
	{
		FWebTunnelAddress = Value == null ? "" : Value;
	}

	public void setWebTunnelPort(int Value)
	{
		FWebTunnelPort = Value;
	}

	public void setWebTunnelAuthentication(int Value)
	{
		FWebTunnelAuthentication = Value;
	}

	public void setWebTunnelUserId(String Value)
	{
		FWebTunnelUserId = Value;
	}

	public void setWebTunnelPassword(String Value)
	{
		FWebTunnelPassword = Value;
	}

	public TElStringList getWebTunnelRequestHeaders()
	{
		return FWebTunnelRequestHeaders;
	}

	public TElStringList getWebTunnelResponseHeaders()
	{
		return FWebTunnelResponseHeaders;
	}

	public String getWebTunnelResponseBody()
	{
		return FWebTunnelResponseBody;
	}

	public int getProxyResult()
	{
		return FProxyResult;
	}

	public TElDNSSettings getDNS()
	{
		return FDNS;
	}

	public void setOnDNSKeyNeeded(TSBDNSKeyNeededEvent Value)
	{
		Value.fpcDeepCopy(FOnDNSKeyNeeded);
	}

	public void setOnDNSKeyValidate(TSBDNSKeyValidateEvent Value)
	{
		Value.fpcDeepCopy(FOnDNSKeyValidate);
	}

	public void setOnDNSResolve(TSBDNSResolveEvent Value)
	{
		Value.fpcDeepCopy(FOnDNSResolve);
	}
}
