/*
 * Starts an SFTP server in process with Apache MINA SSHD, serving a temporary directory that holds
 * one file. It shows that TElSimpleSFTPClient, even with the right address and password, cannot
 * open a session without a licence.
 */
package ObnoRix.SFTPClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TElSimpleSFTPClientTest {
	@TempDir
	Path Dir;

	@Test
	void connectingToAnSftpServerStopsAtTheLicenceCheck() throws Exception {
		Files.writeString(Dir.resolve("a.txt"), "remote");
		SshServer Server = SshServer.setUpDefaultServer();
		// Port 0 lets the system pick a free port, which is read back with getPort.
		Server.setPort(0);
		Server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only the pair user/secret logs in.
		Server.setPasswordAuthenticator((User, Password, Session) -> "user".equals(User) && "secret".equals(Password));
		Server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		Server.setFileSystemFactory(new VirtualFileSystemFactory(Dir));
		Server.start();
		TElSimpleSFTPClient Client = new TElSimpleSFTPClient();
		try {
			Client.setAddress("127.0.0.1");
			Client.setPort(Server.getPort());
			Client.setUsername("user");
			Client.setPassword("secret");
			// listing, uploading and downloading all need the session open() makes, and it checks the licence first
			assertThrows(EElLicenseError.class, Client::open);
			assertFalse(Client.getActive());
		} finally {
			// The server is stopped in finally, so a failed assertion does not leave it listening;
			// true stops it at once.
			Server.stop(true);
		}
	}
}
