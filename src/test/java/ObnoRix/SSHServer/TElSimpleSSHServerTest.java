package ObnoRix.SSHServer;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.SSHCommon.SBSSHKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHMemoryKeyStorage;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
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
						while (!getTerminated() && FSocket.getState() == 4)
							if (FSocket.canReceive(50))
								FSSHServer.dataAvailable();
						FSocket.close(false);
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
}
