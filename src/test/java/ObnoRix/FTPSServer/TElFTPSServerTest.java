package ObnoRix.FTPSServer;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.FTPSClient.TElFTPFileInfo;
import ObnoRix.FTPSClient.TElSimpleFTPSClient;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FTP(S) server: starting it, and its command handling fed in memory (the session's handlers
 * work on a directory through the file system adapter and check logins against the users).
 */
class TElFTPSServerTest {
	@TempDir
	Path Root;

	@Test
	void startingStopsAtTheLicenceCheck() {
		TElSimpleFTPSServer Server = new TElSimpleFTPSServer();
		Server.setPort(0);
		assertThrows(EElLicenseError.class, Server::start);
		assertFalse(Server.getActive());
		assertThrows(EElLicenseError.class, new TElFTPSServer()::open);
	}

	/** Runs one command as processCommand would (which checks the licence) and returns the reply. */
	static String run(TElFTPSServer Server, String Command, String Param) {
		Server.FLastCommand = Command;
		Server.FReplySent = false;
		Server.FReplySpool = new byte[0];
		switch (Command) {
			case "USER": Server.processCommandUser(Param); break;
			case "PASS": Server.processCommandPass(Param); break;
			case "PWD": Server.processCommandPwd(Param); break;
			case "MKD": Server.processCommandMkd(Param); break;
			case "CWD": Server.processCommandCwd(Param); break;
			case "CDUP": Server.processCommandCdup(Param); break;
			case "TYPE": Server.processCommandType(Param); break;
			case "SIZE": Server.processCommandSize(Param); break;
			case "RNFR": Server.processCommandRnfr(Param); break;
			case "RNTO": Server.processCommandRnto(Param); break;
			case "DELE": Server.processCommandDele(Param); break;
			case "RMD": Server.processCommandRmd(Param); break;
			case "STAT": Server.processCommandStat(Param); break;
			case "PORT": Server.processCommandPort(Param); break;
			case "PASV": Server.processCommandPasv(Param); break;
			case "RETR": Server.processCommandRetr(Param); break;
			case "EPRT": Server.processCommandEPrt(Param); break;
			default: fail(Command);
		}
		return new String(Server.FReplySpool, StandardCharsets.UTF_8);
	}

	/** A session of a simple server on Root with the user alice, as the server sets one up. */
	private TElSimpleFTPSServerSessionThread session() {
		TElSimpleFTPSServer Owner = new TElSimpleFTPSServer();
		Owner.setRootDirectory(Root.toString());
		Owner.getUsers().addFTPSUser("alice", "secret");
		TElSimpleFTPSServerSessionThread Session = new TElSimpleFTPSServerSessionThread(new TElSocket());
		Session.FOwner = Owner;
		Session.setRootDirectory(Owner.getRootDirectory());
		Session.getFTPSServer().setMessageTable(Owner.getMessageTable());
		return Session;
	}

	@Test
	void sessionLogsUsersInAndWorksOnItsDirectory() throws Exception {
		Files.write(Root.resolve("a.txt"), "hello".getBytes(StandardCharsets.US_ASCII));
		TElSimpleFTPSServerSessionThread Session = session();
		TElFTPSServer S = Session.getFTPSServer();

		assertTrue(run(S, "PWD", "").startsWith("530 "));
		assertTrue(run(S, "USER", "alice").startsWith("331 "));
		assertTrue(run(S, "PASS", "wrong").startsWith("530 "));
		assertTrue(run(S, "PASS", "secret").startsWith("503 "));
		run(S, "USER", "alice");
		assertTrue(run(S, "PASS", "secret").startsWith("230 "));

		assertEquals("257 \"/sub\" created.\r\n", run(S, "MKD", "sub"));
		assertTrue(Files.isDirectory(Root.resolve("sub")));
		assertTrue(run(S, "CWD", "sub").startsWith("250 "));
		assertEquals("257 \"/sub\" is current directory\r\n", run(S, "PWD", ""));
		assertTrue(run(S, "CWD", "missing").startsWith("550 "));
		run(S, "CDUP", "");
		run(S, "TYPE", "I");
		assertEquals("213 5\r\n", run(S, "SIZE", "a.txt"));

		assertTrue(run(S, "RNFR", "a.txt").startsWith("350 "));
		assertTrue(run(S, "RNTO", "b.txt").startsWith("250 "));
		assertTrue(Files.exists(Root.resolve("b.txt")) && !Files.exists(Root.resolve("a.txt")));

		// STAT lists the directory on the control channel, in the form the client parses
		String[] Lines = run(S, "STAT", "/").split("\r\n");
		String Line = null;
		for (String L : Lines)
			if (L.endsWith(" b.txt"))
				Line = L.substring(4);
		assertNotNull(Line);
		TElFTPFileInfo Info = new TElFTPFileInfo();
		new TElSimpleFTPSClient().parseFileListEntry(Line, Info);
		assertEquals("b.txt", Info.getName());
		assertEquals(5, Info.getSize());

		assertTrue(run(S, "DELE", "b.txt").startsWith("250 "));
		assertTrue(run(S, "RMD", "sub").startsWith("250 "));
		assertFalse(Files.exists(Root.resolve("b.txt")) || Files.exists(Root.resolve("sub")));
	}

	@Test
	void agreesDataAddressesForActiveAndPassiveMode() {
		TElFTPSServer S = new TElFTPSServer();
		TElFTPSServerMessageTable Table = new TElFTPSServerMessageTable();
		Table.setDefaults();
		S.setMessageTable(Table);
		S.FAuthenticated = true;
		String[] Port = new String[1];
		S.setOnDataPortChange(new TSBFTPSServerDataPortChangeEvent((Sender, Address, P, Success) -> {
			Port[0] = Address + ":" + P;
			TSBBoolean.assign(true).fpcDeepCopy(Success);
		}));
		S.setOnPassiveModeRequest(new TSBFTPSServerPassiveModeRequestEvent((Sender, Address, P, Success) -> {
			TSBString.assign("10.0.0.7").fpcDeepCopy(Address);
			TSBInteger.assign(1025).fpcDeepCopy(P);
			TSBBoolean.assign(true).fpcDeepCopy(Success);
		}));
		assertTrue(run(S, "PORT", "127,0,0,1,4,2").startsWith("200 "));
		assertEquals("127.0.0.1:1026", Port[0]);
		assertTrue(run(S, "PORT", "127,0,0,1,4,256").startsWith("501 "));
		assertTrue(run(S, "EPRT", "|2|fe80::a1:1|1026|").startsWith("200 "));
		assertEquals("fe80::a1:1:1026", Port[0]);
		assertEquals("227 Entering Passive Mode (10,0,0,7,4,1).\r\n", run(S, "PASV", ""));
	}

	@Test
	void anotherUserNameAfterALoginWantsItsPassword() {
		TElFTPSServer S = session().getFTPSServer();
		run(S, "USER", "alice");
		assertTrue(run(S, "PASS", "secret").startsWith("230 "));
		assertTrue(run(S, "USER", "bob").startsWith("331 "));
		assertTrue(run(S, "PWD", "").startsWith("530 "));
	}

	@Test
	void aUserFillsABufferOfTheSizeItReports() {
		TElFTPSUser User = new TElFTPSUser("alice");
		User.setPassword("secret");
		User.setBasePath("/home/alice");
		byte[][] Buffer = new byte[1][];
		int[] Size = new int[1];
		User.getData(Buffer, Size);
		Buffer[0] = new byte[Size[0]];
		User.getData(Buffer, Size);
		TElFTPSUser Copy = new TElFTPSUser();
		Copy.setData(Buffer[0], Size[0]);
		assertEquals("alice", Copy.getName());
		assertEquals("/home/alice", Copy.getBasePath());
		assertTrue(Copy.isValidPassword("secret"));
	}

	/** A new password keeps the user's base path and speed limits. */
	@Test
	void updatingAPasswordKeepsTheBasePathAndLimits() {
		TElFTPSUsers Users = new TElFTPSUsers();
		Users.addFTPSUser("alice", "old", "/home/alice", 1000, 2000);
		Users.updateFTPSUser("alice", "new");
		TElFTPSUser User = Users.findFTPSUser("alice");
		assertTrue(User.isValidPassword("new"));
		assertEquals("/home/alice", User.getBasePath());
		assertEquals(1000, User.getOutgoingSpeedLimit());
		assertEquals(2000, User.getIncomingSpeedLimit());
	}

	@Test
	void portAndEprtAfterAnUnusedPasvConnectToTheClientsPort() throws Exception {
		for (String Command : new String[] { "PORT", "EPRT" })
			activeAfterAnUnusedPasv(Command);
	}

	private void activeAfterAnUnusedPasv(String Command) throws Exception {
		TElSimpleFTPSServerSessionThread Session = session();
		Session.setListenAddress("127.0.0.1");
		TElFTPSServer S = Session.getFTPSServer();
		run(S, "USER", "alice");
		run(S, "PASS", "secret");

		// the client connects to the PASV port before its RETR, which fails
		String[] Pasv = run(S, "PASV", "").replaceAll(".*\\((.*)\\).*\\s*", "$1").split(",");
		try (Socket Unused = new Socket("127.0.0.1", Integer.parseInt(Pasv[4]) * 256 + Integer.parseInt(Pasv[5]));
				ServerSocket Active = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			assertTrue(run(S, "RETR", "nosuch").startsWith("550 "));
			Active.setSoTimeout(5000);
			int P = Active.getLocalPort();
			String Param = Command.equals("PORT") ? "127,0,0,1," + (P >> 8) + "," + (P & 255) : "|1|127.0.0.1|" + P + "|";
			assertTrue(run(S, Command, Param).startsWith("200 "), Command);
			// the data connection goes to the port PORT or EPRT named, not to the unused PASV one
			Active.accept().close();
		} finally {
			Session.closeDataConnection();
		}
	}
}
