package ObnoRix.SSHServer;

import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHMemoryKeyStorage;
import ObnoRix.SSHCommon.TSSH1State;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;

/** An SSH server session in the state that TElSSHServer.open leaves after its licence check. */
public class OpenedSSHServer extends TElSSHServer {
	public void begin() {
		FInBufferIndex = 0;
		FInBufferNeeded = 255;
		FServerState = TSSHServerState.ssBefore;
		FClientSoftwareName = new byte[0];
		FSSH2State = TSSH1State.stNotEncrypted;
		FActiveService = TSSHServerProtService.spsNone;
		FKexKeyIndex = -1;
		FInSpool = new byte[0];
		sendIdentificationString();
	}

	/** A key storage that holds Key (the memory storage's add checks the licence). */
	public static TElSSHCustomKeyStorage storage(TElSSHKey Key) {
		return new TElSSHMemoryKeyStorage() {
			public int getCount() {
				return 1;
			}

			public TElSSHKey getKey(int Index) {
				return Key;
			}
		};
	}

	/** A client session with the simple server on Port, whose listening thread binds the port once it runs. */
	public static ClientSession connect(SshClient Client, String User, int Port) throws Exception {
		for (int Tries = 0;; Tries++) {
			try {
				return Client.connect(User, "127.0.0.1", Port).verify(10000).getSession();
			} catch (IOException E) {
				if (!(E.getCause() instanceof ConnectException) || Tries == 100)
					throw E;
				Thread.sleep(50);
			}
		}
	}
}
