package ObnoRix.SFTPServer;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.SFTPCommon.*;
import ObnoRix.SSHCommon.SBSSHKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHMemoryKeyStorage;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHServer.OpenedSSHServer;
import ObnoRix.SSHServer.TElSSHSubsystemThread;
import ObnoRix.SSHServer.TElSimpleSSHServerSessionThread;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.ClientBuilder;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.sftp.SftpModuleProperties;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.client.SftpVersionSelector;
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

	/** An SFTP subsystem handler whose server is in the state TElSFTPServer.open leaves after its licence check. */
	static class OpenedHandler extends TElSFTPSSHSubsystemHandler {
		OpenedHandler(TElSSHTunnelConnection Conn) {
			super(Conn, true);
		}

		@Override
		protected void initialize() {
			setServer(new TElSFTPServer() {
				{
					FActive = true;
				}
			});
			FServerOwned = true;
			FServer.setOnReceive(new TElSFTPServerReceiveEvent(this::sftpServerReceive));
			FServer.setOnSend(new TElSFTPServerSendEvent(this::sftpServerSend));
		}
	}

	@Test
	void listsEachEntryWithTheModeItsStatGives() throws Exception {
		Files.createDirectory(Dir.resolve("sub"));
		Files.writeString(Dir.resolve("top.txt"), "top");
		Files.writeString(Dir.resolve("sub/inner.txt"), "inner");
		TElSSHKey Key = new TElSSHKey();
		Key.generate(SBSSHKeyStorage.ALGORITHM_RSA, 2048);
		// sessions begin behind the licence checks of the SSH server and of the SFTP server
		TElSimpleSFTPServer Server = new TElSimpleSFTPServer() {
			@Override
			protected TElSimpleSSHServerSessionThread createSessionThread() {
				TElSimpleSFTPServerSessionThread T = new TElSimpleSFTPServerSessionThread() {
					{
						FSSHServer = new OpenedSSHServer();
					}

					@Override
					protected void internalExecute() {
						((OpenedSSHServer) FSSHServer).begin();
						OpenedSSHServer.serve(this);
					}

					@Override
					protected TElSSHSubsystemThread getInternalSubsystem(TElSSHTunnelConnection Conn, String Subsystem) {
						TElSSHSubsystemThread Result = new TElSSHSubsystemThread(new OpenedHandler(Conn), Conn, true);
						TElSFTPServer S = ((OpenedHandler) Result.getHandler()).getServer();
						S.setOnFindFirst(new TElSFTPServerFindFirstEvent(this::doSftpFindFirst));
						S.setOnFindNext(new TElSFTPServerFindNextEvent(this::doSftpFindNext));
						S.setOnFindClose(new TElSFTPServerFindCloseEvent(this::doSftpFindClose));
						S.setOnCloseHandle(new TElSFTPServerCloseHandleEvent(this::doSftpCloseHandle));
						S.setOnRequestAttributes(new TElSFTPServerRequestAttributesEvent(this::doSftpRequestAttributes));
						S.setVersions(FSFTPServer.getVersions());
						return Result;
					}
				};
				T.setSFTPServer(this);
				return T;
			}
		};
		Server.setKeyStorage(OpenedSSHServer.storage(Key));
		Server.setSFTPBaseDir(Dir.toString());
		Server.getUsers().addSSHUser("user", "secret", null);
		int Port;
		try (ServerSocket S = new ServerSocket(0)) {
			Port = S.getLocalPort();
		}
		Server.setHost("127.0.0.1");
		Server.setPort(Port);
		Server.setActive(true);
		Map<String, Integer> Listed = new HashMap<>(), Stated = new HashMap<>();
		try (SshClient Client = SshClient.setUpDefaultClient()) {
			Client.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, List.of(BuiltinDHFactories.dhg14), ClientBuilder.DH2KEX));
			Client.start();
			try (ClientSession Session = OpenedSSHServer.connect(Client, "user", Port)) {
				Session.addPasswordIdentity("secret");
				Session.auth().verify(10000);
				// version 3, as paramiko and OpenSSH speak it
				SftpClient Sftp = SftpClientFactory.instance().createSftpClient(Session, SftpVersionSelector.fixedVersionSelector(3));
				try (Sftp) {
					// one listing after the other reuses the entry attributes of the one before
					for (String Folder : List.of("/", "/sub/"))
						for (SftpClient.DirEntry E : Sftp.readDir(Folder))
							if (!E.getFilename().startsWith("."))
								Listed.put(Folder + E.getFilename(), E.getAttributes().getPermissions());
					for (String Name : Listed.keySet())
						Stated.put(Name, Sftp.stat(Name).getPermissions());
				}
				// the server's session ends only once its SFTP subsystem has seen the channel close
				Sftp.getClientChannel().waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 10000);
			}
		} finally {
			Server.setActive(false);
		}
		assertEquals(Map.of("/sub", 040444, "/top.txt", 0100666, "/sub/inner.txt", 0100666), Listed);
		assertEquals(Stated, Listed);
	}
}
