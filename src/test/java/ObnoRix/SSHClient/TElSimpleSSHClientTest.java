package ObnoRix.SSHClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;

class TElSimpleSSHClientTest {
	@Test
	void passwordLoginAndCommandOnARealServerStopAtTheLicenceCheck() throws Exception {
		SshServer Server = SshServer.setUpDefaultServer();
		Server.setPort(0);
		Server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		Server.setPasswordAuthenticator((User, Password, Session) -> "user".equals(User) && "secret".equals(Password));
		CountDownLatch Connected = new CountDownLatch(1);
		Server.addSessionListener(new SessionListener() {
			@Override
			public void sessionCreated(Session S) {
				Connected.countDown();
			}
		});
		Server.start();
		TElSimpleSSHClient Client = new TElSimpleSSHClient();
		try {
			Client.setAddress("127.0.0.1");
			Client.setPort(Server.getPort());
			Client.setUsername("user");
			Client.setPassword("secret");
			// the socket connects, then TElSSHClient.open checks the licence before it sends its identification
			assertThrows(EElLicenseError.class, () -> Client.executeCommand("echo hello"));
			assertTrue(Connected.await(10, TimeUnit.SECONDS));
			assertFalse(Client.getActive());
		} finally {
			Client.close();
			Server.stop(true);
		}
	}
}
