package ObnoRix.FTPSClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** The FTP(S) client: connecting, and the listing and reply parsing behind its commands. */
class TElSimpleFTPSClientTest {
	final TElSimpleFTPSClient Client = new TElSimpleFTPSClient();

	@Test
	void connectingStopsAtTheLicenceCheck() {
		Client.setAddress("localhost");
		Client.setPort(21);
		assertThrows(EElLicenseError.class, Client::open);
		assertFalse(Client.getActive());
	}

	TElFTPFileInfo parse(String Line) {
		TElFTPFileInfo Info = new TElFTPFileInfo();
		Client.parseFileListEntry(Line, Info);
		return Info;
	}

	@Test
	void parsesUnixWindowsAndMLSDListings() {
		TElFTPFileInfo Info = parse("-rw-r--r--   1 user  group     1024 Mar  5  2020 my file.txt");
		assertEquals("my file.txt", Info.getName());
		assertEquals(SBSimpleFTPS.fetFile, Info.getFileType());
		assertEquals(1024, Info.getSize());
		assertEquals(SBSimpleFTPS.fefUnix, Info.getEntryFormat());
		Calendar C = Calendar.getInstance();
		C.setTime(Info.getFileDate());
		assertEquals(2020, C.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, C.get(Calendar.MONTH));
		assertEquals(SBSimpleFTPS.fetDirectory, parse("drwxr-xr-x 2 user group 4096 Jan 10 2020 docs").getFileType());
		assertEquals(SBSimpleFTPS.fetSymlink, parse("lrwxrwxrwx 1 u g 7 Jan 10 2020 ln -> x").getFileType());

		Info = parse("03-05-24  12:34PM                 2048 report.txt");
		assertEquals(SBSimpleFTPS.fefWindows, Info.getEntryFormat());
		assertEquals("report.txt", Info.getName());
		assertEquals(2048, Info.getSize());
		assertEquals(SBSimpleFTPS.fetDirectory, parse("03-05-24  09:00AM       <DIR>          folder").getFileType());

		// the "total" line of a Unix listing is kept as raw data; other unknown lines are refused
		Info = parse("total 8");
		assertEquals(SBSimpleFTPS.fefUnknown, Info.getEntryFormat());
		assertEquals("total 8", Info.getRawData());
		assertThrows(EElFTPSError.class, () -> parse("no listing here"));

		Info = new TElFTPFileInfo();
		TElSimpleFTPSClient.parseMLSDEntry(TElSimpleFTPSClient.class, "type=file;size=42;modify=20240305123456; a b.txt", Info);
		assertEquals("a b.txt", Info.getName());
		assertEquals(42, Info.getSize());
		assertEquals(SBSimpleFTPS.fefMLSD, Info.getEntryFormat());
		TElSimpleFTPSClient.parseMLSDEntry(TElSimpleFTPSClient.class, "type=cdir; /pub", Info);
		assertEquals(SBSimpleFTPS.fetCurrentDirectory, Info.getFileType());
	}

	@Test
	void readsMultiLineRepliesAndPassiveAddresses() {
		Client.FInBuffer = "211-Features:\r\n SIZE\r\n211 End\r\n200 next\r\n".getBytes(StandardCharsets.US_ASCII);
		String[] Reply = new String[1];
		assertTrue(Client.readReply(Reply));
		assertEquals("211-Features:\r\n SIZE\r\n211 End\r\n", Reply[0]);
		// what follows the reply stays for the next one
		assertEquals(200, Client.getReply(false));
		assertEquals("200 next\r\n", Client.FLastGotString);
		Client.FInBuffer = "211-a\r\n".getBytes(StandardCharsets.US_ASCII);
		assertFalse(Client.readReply(Reply));
		Client.FInBuffer = "211-a\r\n200 b\r\n".getBytes(StandardCharsets.US_ASCII);
		assertThrows(EElFTPSError.class, () -> Client.getReply(false));

		TSBSimpleFTPSPrepareTransferVars State = new TSBSimpleFTPSPrepareTransferVars();
		State.self = Client;
		Client.FLastGotString = "227 Entering Passive Mode (192,168,0,10,4,1).\r\n";
		TElSimpleFTPSClient.analysePassiveAddr(State);
		assertEquals("192.168.0.10", State.h);
		assertEquals(1025, State.p);
		Client.FLastGotString = "229 Entering Extended Passive Mode (|2|::1|6446|)\r\n";
		TElSimpleFTPSClient.analyzeExtendedPassiveAddr(State);
		assertEquals("::1", State.h);
		assertEquals(6446, State.p);
		Client.FLastGotString = "229 no address\r\n";
		assertThrows(EElFTPSUnacceptedReplyError.class, () -> TElSimpleFTPSClient.analyzeExtendedPassiveAddr(State));
	}
}
