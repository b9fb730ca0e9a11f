package ObnoRix.SSHServer;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElShellSSHTunnel;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TElTerminalInfo;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;
import ObnoRix.SSHCommon.TSSHKeyValidateEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SSH server as the library's client reaches it, in memory, behind the server's licence check. */
class TElSSHServerTest {
	static TElSSHKey HostKey;

	@BeforeAll
	static void makeHostKey() {
		HostKey = new TElSSHKey();
		HostKey.generate(SBSSHKeyStorage.ALGORITHM_RSA, 1024);
	}

	static OpenedSSHServer server() {
		OpenedSSHServer S = new OpenedSSHServer();
		S.setKeyStorage(OpenedSSHServer.storage(HostKey));
		S.setOnAuthAttempt(new TSSHAuthAttemptEvent((X, User, Type, Accept) -> Accept.value = true));
		S.setOnAuthPassword(new TSSHAuthPasswordEvent((X, User, Password, Params) -> Params.Accept = Password.equals("secret")));
		return S;
	}

	/** A client over diffie-hellman-group14-sha1 (the server has no moduli for the group exchange). */
	static OpenedSSHServer.Client client() {
		OpenedSSHServer.Client C = new OpenedSSHServer.Client();
		for (short Kex = 0; Kex <= SBSSHConstants.SSH_KEX_LAST; Kex++)
			C.setKexAlgorithm(Kex, Kex == SBSSHConstants.SSH_KEX_DH_GROUP_14);
		C.setOnKeyValidate(new TSSHKeyValidateEvent((X, K, Validate) -> Validate.value = true));
		C.setUserName("user");
		C.setPassword("secret");
		return C;
	}

	@Test
	void offersNoCipherOrMacWithoutAName() {
		OpenedSSHServer.Client C = client();
		List<String> Lists = new ArrayList<>();
		C.setOnKexInitReceived(new TSSHKexInitReceivedEvent((X, Lines) -> {
			for (int i = 2; i < 6; i++)
				Lists.add(Lines.getString(i));
		}));
		OpenedSSHServer.connect(C, server());
		assertTrue(C.getActive());
		// a peer such as OpenSSH stops reading a name-list at an empty name
		for (String List : Lists)
			for (String Name : List.split(",", -1))
				assertFalse(Name.isEmpty(), List);
	}

	@Test
	void userKeysLogIn() {
		// ECDSA signatures are read after their name (ecdsa-sha2-nistp256: 4 + 19 bytes), RSA ones
		// checked against the SHA-1 DigestInfo
		for (int[] Alg : new int[][] { { SBSSHKeyStorage.ALGORITHM_ECDSA, 256 }, { SBSSHKeyStorage.ALGORITHM_RSA, 1024 } }) {
			TElSSHKey UserKey = new TElSSHKey();
			UserKey.generate(Alg[0], Alg[1]);
			OpenedSSHServer.Client C = client();
			C.setKeyStorage(OpenedSSHServer.storage(UserKey));
			C.setAuthenticationTypes(SBSSHConstants.SSH_AUTH_TYPE_PUBLICKEY);
			OpenedSSHServer S = server();
			S.setAuthenticationTypes(SBSSHConstants.SSH_AUTH_TYPE_PUBLICKEY);
			S.setOnAuthPublicKey(new TSSHAuthPublicKeyEvent((X, User, K, Accept) ->
				Accept.value = K.getFingerprintSHA1String().equals(UserKey.getFingerprintSHA1String())));
			OpenedSSHServer.connect(C, S);
			assertTrue(C.getActive(), "key algorithm " + Alg[0]);
		}
	}

	@Test
	void grantsATerminal() {
		OpenedSSHServer.Client C = client();
		TElSSHTunnelList Tunnels = new TElSSHTunnelList();
		C.setTunnelList(Tunnels);
		TElShellSSHTunnel Shell = new TElShellSSHTunnel();
		Shell.setRequestTerminal(true);
		TElTerminalInfo Terminal = new TElTerminalInfo();
		Terminal.setTerminalType("xterm");
		Terminal.setCols(100);
		Shell.setTerminalInfo(Terminal);
		Shell.setTunnelList(Tunnels);
		OpenedSSHServer S = server();
		List<String> Events = new ArrayList<>();
		S.setOnTerminalRequest(new TSSHTerminalRequestEvent((X, Conn, Info, Accept) -> Events.add(Info.getTerminalType() + " " + Info.getCols())));
		S.setOnOpenShell(new TSSHOpenShellEvent((X, Conn) -> Events.add("shell")));
		OpenedSSHServer.connect(C, S);
		assertEquals(List.of("xterm 100", "shell"), Events);
	}
}
