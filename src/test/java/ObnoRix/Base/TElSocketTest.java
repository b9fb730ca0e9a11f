/*
 * Tests TElSocket against plain Java sockets and against itself. It covers connect, send and
 * receive to a local echo server, and the error codes for a closed port and for a SOCKS server
 * that never replies. It also covers a SOCKS exchange where one TElSocket listens, accepts and
 * runs socksAccept, while another connects through it to a named host. During that exchange a
 * static callback allows only port 443, and AskedHost and AskedPort carry what it saw back to the
 * test thread.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class TElSocketTest
{
	@Test
	void connectsToAServerSocketAndGetsTheBytesEchoed() throws Exception
	{
		try (ServerSocket Server = new ServerSocket(0))
		{
			// The echo thread copies every byte back until the client closes. Its exceptions are
			// ignored because the test only checks what the client receives.
			Thread Echo = new Thread(() ->
			{
				try (Socket S = Server.accept())
				{
					InputStream In = S.getInputStream();
					OutputStream Out = S.getOutputStream();
					for (int B = In.read(); B >= 0; B = In.read())
						Out.write(B);
				}
				catch (Exception E)
				{
				}
			});
			Echo.start();
			TElSocket Sock = new TElSocket();
			Sock.setAddress("localhost");
			Sock.setPort(Server.getLocalPort());
			// 0 means connected, and 4 is the state the socket then reports.
			assertEquals(0, Sock.connect(2000));
			assertEquals(4, Sock.getState());
			byte[] Data = "hello".getBytes();
			int[] Sent = new int[1];
			assertEquals(0, Sock.send(Data, 0, Data.length, Sent));
			assertEquals(5, Sent[0]);
			byte[] Got = new byte[5];
			int Total = 0;
			TSBInteger Received = new TSBInteger();
			// receive may deliver fewer bytes than asked for, so the loop gathers until 5 bytes
			// arrive or canReceive times out.
			while ((Total < 5) && Sock.canReceive(2000))
			{
				byte[] Buf = new byte[5 - Total];
				assertEquals(0, Sock.receive(Buf, Buf.length, Received));
				System.arraycopy(Buf, 0, Got, Total, Received.value);
				Total += Received.value;
			}
			assertArrayEquals(Data, Got);
			Sock.close(false, 1000);
			assertEquals(0, Sock.getState());
			Echo.join(2000);
		}
	}

	@Test
	void aRefusedOrTimedOutConnectRaisesSocketErrors() throws Exception
	{
		// Binding port 0 and closing at once leaves a port number with nothing listening, for a
		// connect that must fail.
		int FreePort;
		try (ServerSocket S = new ServerSocket(0))
		{
			FreePort = S.getLocalPort();
		}
		TElSocket Sock = new TElSocket();
		Sock.setAddress("localhost");
		Sock.setPort(FreePort);
		EElSocketError E = assertThrows(EElSocketError.class, () -> Sock.connect(2000));
		assertEquals(10061, E.getErrorCode());
		// The same error code is also kept in LastNetError.
		assertEquals(10061, Sock.LastNetError);
		// a SOCKS proxy that accepts but never answers: the handshake runs out of time
		try (ServerSocket Silent = new ServerSocket(0))
		{
			// Silent accepts connections through its backlog but never reads or writes. The SOCKS
			// handshake therefore waits out the 300 ms and fails with a code different from the
			// closed-port case.
			Sock.setUseSocks(true);
			Sock.setSocksServer("localhost");
			Sock.setSocksPort(Silent.getLocalPort());
			E = assertThrows(EElSocketError.class, () -> Sock.connect(300));
			assertEquals(10060, E.getErrorCode());
			// After the failed handshake the socket is back in state 0.
			assertEquals(0, Sock.getState());
		}
	}

	static String AskedHost;
	static int AskedPort;

	/**
	 * Called through TSBSocksConnectEvent by method name and parameter types, so the name and
	 * signature must stay as they are. Allow is an out-parameter, and only destination port 443 is
	 * let through.
	 */
	public static void onSocksConnect(TObject Sender, String DestHost, int DestPort, TSBBoolean Allow)
	{
		AskedHost = DestHost;
		AskedPort = DestPort;
		Allow.value = DestPort == 443;
	}

	@Test
	void aSocks5ClientReachesTheDestinationTheServerSideAllows() throws Exception
	{
		TElSocket Listener = new TElSocket();
		Listener.setListenAddress("localhost");
		// No port is set before bind, and the client reads the bound one back with getBoundPort.
		assertEquals(0, Listener.bind());
		assertEquals(0, Listener.listen());
		assertEquals(5, Listener.getState());
		Thread Server = new Thread(() ->
		{
			TSBObject Ref = new TSBObject();
			// accept waits up to 2000 ms and hands the new connection out through Ref.
			Listener.accept(2000, Ref);
			TElSocket Conn = (TElSocket) Ref.value;
			TSBSocksConnectEvent OnConnect = new TSBSocksConnectEvent(TElSocketTest.class, "onSocksConnect",
				new Class[] { TObject.class, String.class, int.class, TSBBoolean.class });
			try
			{
				Conn.socksAccept(2000, new TSBSocksAuthMethodChooseEvent(), new TSBSocksAuthPasswordEvent(), OnConnect, true, false);
				// One byte sent after the handshake shows the accepted connection carries data to
				// the client.
				Conn.send(new byte[] { 42 }, 0, 1, new int[1]);
			}
			catch (EElSocketError E)
			{
			}
		});
		Server.start();
		TElSocket Client = new TElSocket();
		Client.setUseSocks(true);
		Client.setSocksServer("localhost");
		Client.setSocksPort(Listener.getBoundPort());
		Client.setSocksResolveAddress(true);
		Client.setAddress("www.example.org");
		Client.setPort(443);
		assertEquals(0, Client.connect(2000));
		// A proxy result of 0 means the server side allowed the destination.
		assertEquals(0, Client.getProxyResult());
		byte[] Buf = new byte[1];
		TSBInteger Received = new TSBInteger();
		assertTrue(Client.canReceive(2000));
		Client.receive(Buf, 1, Received);
		assertEquals(42, Buf[0]);
		// Joining the server thread before reading AskedHost and AskedPort makes the callback's
		// writes visible to this thread.
		Server.join(2000);
		assertEquals("www.example.org", AskedHost);
		assertEquals(443, AskedPort);
		Client.close(true);
		Listener.close(true);
	}
}
