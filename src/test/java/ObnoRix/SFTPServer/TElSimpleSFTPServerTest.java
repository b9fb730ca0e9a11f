package ObnoRix.SFTPServer;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.SSHCommon.TElSSHMemoryKeyStorage;
import ObnoRix.SSHServer.OpenedSSHServer;
import ObnoRix.SSHServer.TElSimpleSSHServerSessionThread;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshException;
import org.apache.sshd.sftp.SftpModuleProperties;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TElSimpleSFTPServerTest {
	@TempDir
	Path Dir;

	@Test
	void sftpClientStopsAtTheLicenceCheck() throws Exception {
		int Port;
		try (ServerSocket S = new ServerSocket(0)) {
			Port = S.getLocalPort();
		}
		CompletableFuture<Throwable> SessionEnd = new CompletableFuture<>();
		TElSimpleSFTPServer Server = new TElSimpleSFTPServer() {
			@Override
			protected TElSimpleSSHServerSessionThread createSessionThread() {
				TElSimpleSFTPServerSessionThread T = new TElSimpleSFTPServerSessionThread() {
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
				T.setSFTPServer(this);
				return T;
			}
		};
		Server.setHost("127.0.0.1");
		Server.setPort(Port);
		Server.setKeyStorage(new TElSSHMemoryKeyStorage());
		Server.setSFTPBaseDir(Dir.toString());
		Server.getUsers().addSSHUser("user", "secret", null);
		// with no host key the server makes one, and its key storage checks the licence
		assertThrows(EElLicenseError.class, () -> Server.setActive(true));
		Server.setActive(true);
		try (SshClient Client = SshClient.setUpDefaultClient()) {
			Client.start();
			try (ClientSession Session = OpenedSSHServer.connect(Client, "user", Port)) {
				Session.addPasswordIdentity("secret");
				// the session's TElSSHServer.open checks the licence before the SSH handshake
				assertInstanceOf(EElLicenseError.class, SessionEnd.get(20, TimeUnit.SECONDS));
				// so the SFTP client gets no channel
				SftpModuleProperties.SFTP_CHANNEL_OPEN_TIMEOUT.set(Session, Duration.ofSeconds(1));
				assertThrows(SshException.class, () -> SftpClientFactory.instance().createSftpClient(Session));
			}
		} finally {
			Server.setActive(false);
		}
	}
}
