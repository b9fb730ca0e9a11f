package ObnoRix.SSHServer;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.SSHCommon.SBSSHKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHMemoryKeyStorage;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.session.ClientSession;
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
			try (ClientSession Session = Client.connect("user", "127.0.0.1", Port).verify(10000).getSession()) {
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
}
