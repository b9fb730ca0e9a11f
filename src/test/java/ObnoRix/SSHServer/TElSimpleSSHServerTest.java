package ObnoRix.SSHServer;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.SSHCommon.SBSSHKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHMemoryKeyStorage;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.forward.TcpipServerChannel;
import org.junit.jupiter.api.Test;

class TElSimpleSSHServerTest {
	/** A server whose sessions report how they ended. */
	static TElSimpleSSHServer server(CompletableFuture<Throwable> SessionEnd) {
		return new TElSimpleSSHServer() {
			@Override
			protected TElSimpleSSHServerSessionThread createSessionThread() {
				return new TElSimpleSSHServerSessionThread() {
					@Override
					protected void internalExecute() {
						try {
							super.internalExecute();
							SessionEnd.complete(null);
						} catch (Throwable E) {
							SessionEnd.complete(E);
						}
					}
				};
			}
		};
	}

	/** A new password keeps the user's base path. */
	@Test
	void updatingAPasswordKeepsTheBasePath() {
		TElSSHUsers Users = new TElSSHUsers();
		Users.addSSHUser("alice", "old", null, "/home/alice");
		Users.updateSSHUser("alice", "new", null);
		assertTrue(Users.findSSHUser("alice").isValidPassword("new"));
		assertEquals("/home/alice", Users.findSSHUser("alice").getBasePath());
	}

	@Test
	void passwordLoginFromARealClientStopsAtTheLicenceCheck() throws Exception {
		TElSSHKey Key = new TElSSHKey();
		Key.generate(SBSSHKeyStorage.ALGORITHM_RSA, 1024);
		TElSSHMemoryKeyStorage Keys = new TElSSHMemoryKeyStorage();
		// the host key storage checks the licence first
		assertThrows(EElLicenseError.class, () -> Keys.add(Key));
		int Port;
		try (ServerSocket S = new ServerSocket(0)) {
			Port = S.getLocalPort();
		}
		CompletableFuture<Throwable> SessionEnd = new CompletableFuture<>();
		TElSimpleSSHServer Server = server(SessionEnd);
		Server.setHost("127.0.0.1");
		Server.setPort(Port);
		Server.setKeyStorage(Keys);
		Server.getUsers().addSSHUser("user", "secret", null);
		// with no host key the server generates one, and its storage checks the licence too
		assertThrows(EElLicenseError.class, () -> Server.setActive(true));
		assertFalse(Server.getActive());
		// the key generation isn't tried again: the server now listens, with no host key
		Server.setActive(true);
		try (SshClient Client = SshClient.setUpDefaultClient()) {
			Client.start();
			try (ClientSession Session = OpenedSSHServer.connect(Client, "user", Port)) {
				Session.addPasswordIdentity("secret");
				AuthFuture Auth = Session.auth();
				// the session's TElSSHServer.open checks the licence before it sends its identification
				assertInstanceOf(EElLicenseError.class, SessionEnd.get(20, TimeUnit.SECONDS));
				assertFalse(Auth.await(500) && Auth.isSuccess());
			}
		} finally {
			Server.setActive(false);
		}
	}

	/** Sessions that begin behind the licence check and then serve as internalExecute does. */
	static TElSimpleSSHServer openedServer() {
		return new TElSimpleSSHServer() {
			@Override
			protected TElSimpleSSHServerSessionThread createSessionThread() {
				return new TElSimpleSSHServerSessionThread() {
					{
						FSSHServer = new OpenedSSHServer();
					}

					@Override
					protected void internalExecute() {
						((OpenedSSHServer) FSSHServer).begin();
						internalServe();
					}
				};
			}
		};
	}

	static String run(ClientChannel Channel) throws Exception {
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		Channel.setOut(Out);
		Channel.open().verify(10000);
		Channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10000);
		return Out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void answersExecAndShellThroughItsEvents() throws Exception {
		TElSSHKey Key = new TElSSHKey();
		Key.generate(SBSSHKeyStorage.ALGORITHM_RSA, 2048);
		TElSimpleSSHServer Server = openedServer();
		Server.setKeyStorage(OpenedSSHServer.storage(Key));
		Server.getUsers().addSSHUser("user", "secret", null);
		// the session stays when its first channel closes
		Server.setCloseIfNoActiveTunnels(false);
		Server.setOnOpenCommand(new TSSHOpenCommandEvent((Sender, Conn, Command) -> reply(Conn, "ran " + Command)));
		Server.setOnOpenShell(new TSSHOpenShellEvent((Sender, Conn) -> reply(Conn, "shell")));
		int Port;
		try (ServerSocket S = new ServerSocket(0)) {
			Port = S.getLocalPort();
		}
		Server.setHost("127.0.0.1");
		Server.setPort(Port);
		Server.setActive(true);
		try (SshClient Client = SshClient.setUpDefaultClient()) {
			// by default the server offers the classic Diffie-Hellman exchanges, and has no moduli for the group exchange
			Client.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, List.of(BuiltinDHFactories.dhg14), ClientBuilder.DH2KEX));
			Client.start();
			try (ClientSession Session = OpenedSSHServer.connect(Client, "user", Port)) {
				Session.addPasswordIdentity("secret");
				Session.auth().verify(10000);
				ClientChannel Exec = Session.createExecChannel("uname");
				assertEquals("ran uname", run(Exec));
				assertEquals(3, Exec.getExitStatus());
				ChannelShell Shell = Session.createShellChannel();
				assertEquals("shell", run(Shell));
			}
		} finally {
			Server.setActive(false);
		}
	}

	static void reply(TElSSHTunnelConnection Conn, String Text) {
		Conn.sendData(Text.getBytes(StandardCharsets.UTF_8));
		Conn.close(3, true);
	}

	static int freePort() throws IOException {
		try (ServerSocket S = new ServerSocket(0)) {
			return S.getLocalPort();
		}
	}

	/** An active server with forwarding allowed both ways (server forwarding as given) on Port. */
	static TElSimpleSSHServer forwardingServer(int Port, boolean AllowServerForwarding) {
		TElSSHKey Key = new TElSSHKey();
		Key.generate(SBSSHKeyStorage.ALGORITHM_RSA, 1024);
		TElSimpleSSHServer Server = openedServer();
		Server.setKeyStorage(OpenedSSHServer.storage(Key));
		Server.getUsers().addSSHUser("user", "secret", null);
		Server.setAllowClientForwarding(true);
		Server.setAllowServerForwarding(AllowServerForwarding);
		Server.setCloseIfNoActiveTunnels(false);
		Server.setOnOpenCommand(new TSSHOpenCommandEvent((Sender, Conn, Command) -> reply(Conn, "ran " + Command)));
		Server.setHost("127.0.0.1");
		Server.setPort(Port);
		Server.setActive(true);
		return Server;
	}

	/** A client over diffie-hellman-group14-sha1 that forwards what the server asks for when Accept is set. */
	static SshClient forwardingClient(boolean Accept) {
		SshClient Client = SshClient.setUpDefaultClient();
		Client.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, List.of(BuiltinDHFactories.dhg14), ClientBuilder.DH2KEX));
		if (Accept)
			Client.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		Client.start();
		return Client;
	}

	static ClientSession login(SshClient Client, int Port) throws Exception {
		ClientSession Session = OpenedSSHServer.connect(Client, "user", Port);
		Session.addPasswordIdentity("secret");
		Session.auth().verify(10000);
		return Session;
	}

	/** What an echo through Port gives back for Text, read until the line ends or the connection does. */
	static String echo(int Port, String Text) throws IOException {
		try (Socket S = new Socket("127.0.0.1", Port)) {
			S.setSoTimeout(10000);
			S.getOutputStream().write((Text + "\n").getBytes(StandardCharsets.UTF_8));
			InputStream In = S.getInputStream();
			ByteArrayOutputStream Got = new ByteArrayOutputStream();
			for (int B; (B = In.read()) >= 0 && B != '\n';)
				Got.write(B);
			return Got.toString(StandardCharsets.UTF_8);
		}
	}

	@Test
	void remoteForwardingListensOnTheAskedPortAndCarriesConnections() throws Exception {
		int Port = freePort(), Forwarded = freePort();
		TElSimpleSSHServer Server = forwardingServer(Port, true);
		BlockingQueue<SshdSocketAddress> Entrances = new LinkedBlockingQueue<>();
		try (ServerSocket Echo = OpenedSSHServer.echoServer(); SshClient Client = forwardingClient(true)) {
			Client.addChannelListener(new ChannelListener() {
				@Override
				public void channelOpenSuccess(Channel C) {
					if (C instanceof TcpipServerChannel)
						Entrances.add(((TcpipServerChannel) C).getTunnelEntrance());
				}
			});
			try (ClientSession Session = login(Client, Port)) {
				// asked as OpenSSH asks by default: the listener binds the port on the address,
				// and each forwarded channel names both as asked
				SshdSocketAddress Bound = Session.startRemotePortForwarding(new SshdSocketAddress("localhost", Forwarded),
					new SshdSocketAddress("127.0.0.1", Echo.getLocalPort()));
				assertEquals(Forwarded, Bound.getPort());
				for (int i = 0; i < 3; i++) {
					assertEquals("hello " + i, echo(Forwarded, "hello " + i));
					assertEquals(new SshdSocketAddress("localhost", Forwarded), Entrances.poll(10, TimeUnit.SECONDS));
				}
			}
		} finally {
			Server.setActive(false);
		}
	}

	@Test
	void answersForwardingRequests() throws Exception {
		for (boolean Allow : new boolean[] { true, false }) {
			int Port = freePort();
			TElSimpleSSHServer Server = forwardingServer(Port, Allow);
			try (ServerSocket Echo = OpenedSSHServer.echoServer(); SshClient Client = forwardingClient(true); ClientSession Session = login(Client, Port)) {
				long Start = System.currentTimeMillis();
				SshdSocketAddress Asked = new SshdSocketAddress("127.0.0.1", 0), Target = new SshdSocketAddress("127.0.0.1", Echo.getLocalPort());
				if (Allow) {
					// port 0 is answered with the port bound
					SshdSocketAddress Bound = Session.startRemotePortForwarding(Asked, Target);
					assertEquals("hello", echo(Bound.getPort(), "hello"));
				} else {
					SshException E = assertThrows(SshException.class, () -> Session.startRemotePortForwarding(Asked, Target));
					assertTrue(E.getMessage().contains("denied"), E.getMessage());
				}
				// answered, not left to the client's 15 s wait
				assertTrue(System.currentTimeMillis() - Start < 10000);
			} finally {
				Server.setActive(false);
			}
		}
	}

	@Test
	void aForwardedChannelTheClientRefusesLeavesTheSessionUp() throws Exception {
		int Port = freePort(), Forwarded = freePort();
		TElSimpleSSHServer Server = forwardingServer(Port, true);
		CompletableFuture<Object> Failed = new CompletableFuture<>();
		Server.setOnServerForwardingFailed(new TSSHServerForwardingFailedEvent((Sender, Data) -> Failed.complete(Data)));
		// by default the client refuses forwarded channels
		try (ServerSocket Echo = OpenedSSHServer.echoServer(); SshClient Client = forwardingClient(false); ClientSession Session = login(Client, Port)) {
			Session.startRemotePortForwarding(new SshdSocketAddress("127.0.0.1", Forwarded), new SshdSocketAddress("127.0.0.1", Echo.getLocalPort()));
			try {
				assertEquals("", echo(Forwarded, "hello"));
			} catch (IOException E) {
				// reset: the server closed the connection it could not forward
			}
			assertNotNull(Failed.get(10, TimeUnit.SECONDS));
			assertEquals("ran uname", run(Session.createExecChannel("uname")));
		} finally {
			Server.setActive(false);
		}
	}

	@Test
	void cancelledRemoteForwardingStopsListeningAndTheSessionGoesOn() throws Exception {
		int Port = freePort(), Forwarded = freePort();
		TElSimpleSSHServer Server = forwardingServer(Port, true);
		try (ServerSocket Echo = OpenedSSHServer.echoServer(); SshClient Client = forwardingClient(true); ClientSession Session = login(Client, Port)) {
			SshdSocketAddress Bound = Session.startRemotePortForwarding(new SshdSocketAddress("127.0.0.1", Forwarded),
				new SshdSocketAddress("127.0.0.1", Echo.getLocalPort()));
			Session.stopRemotePortForwarding(Bound);
			for (int i = 0; i < 100 && canConnect(Forwarded); i++)
				Thread.sleep(50);
			assertFalse(canConnect(Forwarded));
			assertEquals("ran uname", run(Session.createExecChannel("uname")));
		} finally {
			Server.setActive(false);
		}
	}

	@Test
	void aRemoteForwardingEndsWithItsSession() throws Exception {
		int Port = freePort(), Forwarded = freePort();
		TElSimpleSSHServer Server = forwardingServer(Port, true);
		AtomicBoolean Hold = new AtomicBoolean();
		CountDownLatch Asked = new CountDownLatch(1), Gone = new CountDownLatch(1);
		SshdSocketAddress Asking = new SshdSocketAddress("127.0.0.1", Forwarded);
		try (ServerSocket Echo = OpenedSSHServer.echoServer(); SshClient Client = forwardingClient(true)) {
			SshdSocketAddress Target = new SshdSocketAddress("127.0.0.1", Echo.getLocalPort());
			// when held, the client answers no forwarded channel until its session has gone
			Client.setForwardingFilter(new AcceptAllForwardingFilter() {
				@Override
				public boolean canConnect(Type T, SshdSocketAddress Address, org.apache.sshd.common.session.Session S) {
					if (!Hold.get())
						return true;
					Asked.countDown();
					try {
						Gone.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException E) {
					}
					return false;
				}
			});
			ClientSession Session = login(Client, Port);
			Session.startRemotePortForwarding(Asking, Target);
			assertEquals("hello", echo(Forwarded, "hello"));
			Hold.set(true);
			try (Socket Late = new Socket("127.0.0.1", Forwarded)) {
				assertTrue(Asked.await(10, TimeUnit.SECONDS));
				// ended as a killed client ends it, with no cancel-tcpip-forward
				Session.close(true);
				Gone.countDown();
			}
			// the port is no longer listened on, and the same forwarding is asked and carried again
			for (int i = 0; i < 100 && !canBind(Forwarded); i++)
				Thread.sleep(50);
			assertTrue(canBind(Forwarded));
			Hold.set(false);
			try (ClientSession Again = login(Client, Port)) {
				Again.startRemotePortForwarding(Asking, Target);
				assertEquals("hello", echo(Forwarded, "hello"));
			}
		} finally {
			Gone.countDown();
			// the sessions have ended, the first one though its last forwarded channel was never answered
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Server.setActive(false));
		}
	}

	static boolean canBind(int Port) {
		try (ServerSocket S = new ServerSocket(Port, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (IOException E) {
			return false;
		}
	}

	static boolean canConnect(int Port) {
		try (Socket S = new Socket("127.0.0.1", Port)) {
			return true;
		} catch (IOException E) {
			return false;
		}
	}

	@Test
	void aForwardedConnectionThatEndsClosesItsChannel() throws Exception {
		int Port = freePort(), Forwarded = freePort();
		TElSimpleSSHServer Server = forwardingServer(Port, true);
		CompletableFuture<Channel> Closed = new CompletableFuture<>();
		try (ServerSocket Echo = OpenedSSHServer.echoServer(); SshClient Client = forwardingClient(true)) {
			Client.addChannelListener(new ChannelListener() {
				@Override
				public void channelClosed(Channel C, Throwable Reason) {
					if (C instanceof TcpipServerChannel)
						Closed.complete(C);
				}
			});
			try (ClientSession Session = login(Client, Port)) {
				Session.startRemotePortForwarding(new SshdSocketAddress("127.0.0.1", Forwarded), new SshdSocketAddress("127.0.0.1", Echo.getLocalPort()));
				assertEquals("hello", echo(Forwarded, "hello"));
				// the connection to the forwarded port has closed: so does its channel
				assertNotNull(Closed.get(10, TimeUnit.SECONDS));
			}
		} finally {
			Server.setActive(false);
		}
	}

	/** A socket to Port, once the listening thread has bound it. */
	static Socket connect(int Port) throws Exception {
		for (int Tries = 0;; Tries++)
			try {
				return new Socket("127.0.0.1", Port);
			} catch (java.net.ConnectException E) {
				if (Tries == 100)
					throw E;
				Thread.sleep(50);
			}
	}

	@Test
	void aConnectionWhoseHandlingFailsIsClosedAndTheServerGoesOnListening() throws Exception {
		TElSimpleSSHServer Server = new TElSimpleSSHServer() {
			@Override
			protected TElSimpleSSHServerSessionThread createSessionThread() {
				throw new IllegalStateException("no session");
			}
		};
		Server.setKeyStorage(OpenedSSHServer.storage(null));
		int Port;
		try (ServerSocket S = new ServerSocket(0)) {
			Port = S.getLocalPort();
		}
		Server.setHost("127.0.0.1");
		Server.setPort(Port);
		Server.setActive(true);
		try {
			for (int i = 0; i < 2; i++)
				try (Socket S = connect(Port)) {
					S.setSoTimeout(5000);
					assertEquals(-1, S.getInputStream().read());
				}
		} finally {
			Server.setActive(false);
		}
	}
}
