package ObnoRix.SSHServer;

import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHMemoryKeyStorage;
import ObnoRix.SSHCommon.TSSH1State;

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
}
