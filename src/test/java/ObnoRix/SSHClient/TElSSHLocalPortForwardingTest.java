/*
 * Exercises TElSSHLocalPortForwarding in two ways: over real sockets, through a Forwarding
 * subclass whose sessions use a client that starts without the licence check, and by calling a
 * session's or a forwarded connection's DNS callbacks directly to see them reach the forwarding's
 * handlers. The socket tests run against an Apache MINA SSHD server with password login and
 * unrestricted forwarding plus an echo server, or against a listener that never answers, which
 * forces the session timeout and its closing port knock.
 */
package ObnoRix.SSHClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import ObnoRix.SSHCommon.TSSHKeyValidateEvent;
import ObnoRix.SSHServer.OpenedSSHServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class TElSSHLocalPortForwardingTest {
	/** A client that does what TElSSHClient.open does after its licence check. */
	static final class OpenedClient extends OpenedSSHServer.Client {
		@Override
		public void open() {
			begin();
		}
	}

	/** Local forwarding whose session's client begins behind the licence check. */
	static final class Forwarding extends TElSSHLocalPortForwarding {
		@Override
		protected TElSSHForwardingSession createSession() {
			// The parent builds the session and its normal client; each event handler set on that
			// client is copied to the replacement before the swap.
			TElSSHForwardingSession S = super.createSession();
			TElSSHClient Old = S.FClient;
			OpenedClient C = new OpenedClient();
			C.setTunnelList(S.FTunnelList);
			C.setOnKeyValidate(Old.getOnKeyValidate());
			C.setOnAuthenticationSuccess(Old.getOnAuthenticationSuccess());
			C.setOnAuthenticationFailed(Old.getOnAuthenticationFailed());
			C.setOnSend(Old.getOnSend());
			C.setOnReceive(Old.getOnReceive());
			C.setOnCloseConnection(Old.getOnCloseConnection());
			C.setOnError(Old.getOnError());
			C.setThreadSafe(false);
			// FClient is replaced before setupSSHClient so the session's setup acts on the
			// replacement rather than on the discarded client.
			S.FClient = C;
			S.setupSSHClient();
			return S;
		}
	}

	static String echoed(Socket S, String Text) throws IOException {
		// A 5-second read timeout turns a lost echo into a failure instead of a hang; reading
		// exactly Text.length() bytes assumes one byte per character.
		S.setSoTimeout(5000);
		OutputStream Out = S.getOutputStream();
		Out.write(Text.getBytes());
		InputStream In = S.getInputStream();
		return new String(In.readNBytes(Text.length()));
	}

	@Test
	void carriesConnectionsOneAfterAnotherAndAtOnce() throws Exception {
		SshServer Server = SshServer.setUpDefaultServer();
		Server.setPort(0);
		SimpleGeneratorHostKeyProvider HostKey = new SimpleGeneratorHostKeyProvider();
		HostKey.setAlgorithm("RSA");
		Server.setKeyPairProvider(HostKey);
		// Accepts only user and secret, the credentials the forwarding is given below.
		Server.setPasswordAuthenticator((User, Password, Session) -> "user".equals(User) && "secret".equals(Password));
		Server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		Server.start();
		Forwarding F = new Forwarding();
		try (ServerSocket Echo = OpenedSSHServer.echoServer()) {
			F.setAddress("127.0.0.1");
			F.setPort(Server.getPort());
			F.setUsername("user");
			F.setPassword("secret");
			F.setOnKeyValidate(new TSSHKeyValidateEvent((X, K, Validate) -> Validate.value = true));
			F.setForwardedHost("127.0.0.1");
			// Port 0 lets the system pick the local listening port, read back through
			// getBoundPort.
			F.setForwardedPort(0);
			F.setDestHost("127.0.0.1");
			F.setDestPort(Echo.getLocalPort());
			CountDownLatch Listening = new CountDownLatch(1);
			F.setOnTunnelOpen(new TSBSSHTunnelEvent((X, Tunnel) -> Listening.countDown()));
			F.open();
			// The latch waits for the tunnel-open event before the bound port is used.
			assertTrue(Listening.await(20, TimeUnit.SECONDS));
			int Port = F.getBoundPort();
			// each connection's data goes over the SSH socket while the session thread waits to read from it
			for (int i = 0; i < 3; i++)
				try (Socket S = new Socket("127.0.0.1", Port)) {
					assertEquals("hello " + i, echoed(S, "hello " + i));
				}
			// Two sockets are open at once and A is used again after B, so each connection must
			// keep its own path to the echo server.
			try (Socket A = new Socket("127.0.0.1", Port); Socket B = new Socket("127.0.0.1", Port)) {
				assertEquals("first", echoed(A, "first"));
				assertEquals("second", echoed(B, "second"));
				assertEquals("first again", echoed(A, "first again"));
			}
		} finally {
			F.close();
			Server.stop(true);
		}
	}

	/** Job: a server that never answers the handshake; once the session timeout passes, the session closes its socket and knocks the closing sequence. */
	@Test
	void sessionClosesItsSocketAndKnocksClosedWhenTheHandshakeTimesOut() throws Exception {
		Forwarding F = new Forwarding();
		java.net.InetAddress Local = java.net.InetAddress.getByName("127.0.0.1");
		// A backlog of 1 is enough, since each listener expects one connection.
		try (ServerSocket Silent = new ServerSocket(0, 1, Local); ServerSocket CloseKnock = new ServerSocket(0, 1, Local)) {
			ObnoRix.Base.TElPortKnock Knock = new ObnoRix.Base.TElPortKnock();
			Knock.add(CloseKnock.getLocalPort(), false, true);
			F.setPortKnock(Knock);
			F.setAddress("127.0.0.1");
			F.setPort(Silent.getLocalPort());
			F.setOnKeyValidate(new TSSHKeyValidateEvent((X, K, Validate) -> Validate.value = true));
			// The session timeout set here must run out within the 5-second accept and read
			// timeouts below.
			F.setSessionTimeout(300);
			F.open();
			Silent.setSoTimeout(5000);
			CloseKnock.setSoTimeout(5000);
			try (Socket S = Silent.accept()) {
				S.setSoTimeout(5000);
				// the client's version line, then the end of the stream
				assertTrue(new String(S.getInputStream().readAllBytes()).startsWith("SSH-2.0-"));
				// A connection arriving on CloseKnock is the closing knock; without it accept
				// times out and the test fails.
				CloseKnock.accept().close();
			}
		} finally {
			F.close();
		}
	}

	@Test
	void sessionReportsDNSErrorToTheHandler() {
		TElSSHLocalPortForwarding F = new TElSSHLocalPortForwarding();
		int[] Got = {0};
		F.setOnDNSError(new TSSHErrorEvent((X, Code) -> Got[0] = Code));
		// A session made by createSession passes code 7 straight to the forwarding's OnDNSError
		// handler, with no connection opened.
		F.createSession().onDNSError(7);
		assertEquals(7, Got[0]);
	}

	@Test
	void connectionReportsDNSErrorToTheHandler() {
		TElSSHLocalPortForwarding F = new TElSSHLocalPortForwarding();
		int[] Got = {0};
		F.setOnDNSError(new TSSHErrorEvent((X, Code) -> Got[0] = Code));
		// A forwarded connection built on a session reaches the same forwarding handler.
		new TElSSHForwardedConnection(F.createSession()).onDNSError(9);
		assertEquals(9, Got[0]);
	}

	/** Records the host name a DNS resolve event reports. */
	static final class Resolved {
		String Host;

		void resolved(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int Result, byte Status) {
			Host = HostName;
		}

		TSBDNSResolveEvent event() {
			// The event names the handler method and its parameter types, which must match
			// resolved's signature, primitive int and byte included.
			return new TSBDNSResolveEvent(this, "resolved", new Class[] {TObject.class, String.class, TElDNSResourceRecordSet.class, int.class, byte.class});
		}
	}

	@Test
	void sessionReportsDNSResolveToTheHandler() {
		TElSSHLocalPortForwarding F = new TElSSHLocalPortForwarding();
		Resolved R = new Resolved();
		F.setOnDNSResolve(R.event());
		F.createSession().onDNSResolve(null, "example.test", null, 0, (byte) 0);
		assertEquals("example.test", R.Host);
	}

	@Test
	void connectionReportsDNSResolveToTheHandler() {
		TElSSHLocalPortForwarding F = new TElSSHLocalPortForwarding();
		Resolved R = new Resolved();
		F.setOnDNSResolve(R.event());
		new TElSSHForwardedConnection(F.createSession()).onDNSResolve(null, "example.test", null, 0, (byte) 0);
		assertEquals("example.test", R.Host);
	}
}
