package ObnoRix.SFTPClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TSBSftpDirectoryListingEvent;
import ObnoRix.SFTPCommon.TSBSftpMessageLoopEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCloseHandleEvent;
import ObnoRix.SFTPCommon.TElSFTPServerCreateDirectoryEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindCloseEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindFirstEvent;
import ObnoRix.SFTPCommon.TElSFTPServerFindNextEvent;
import ObnoRix.SFTPCommon.TElSFTPServerOpenFileEvent;
import ObnoRix.SFTPCommon.TElSFTPServerReceiveEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSendEvent;
import ObnoRix.SFTPCommon.TElSFTPServerWriteEvent;
import ObnoRix.SFTPServer.TElSFTPServer;
import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHClient.TElSSHClientTunnelConnection;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TElSubsystemSSHTunnel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

/**
 * The SFTP client's requests and the parsing of the replies, against the project's SFTP server
 * (with its files in a map) in memory: the client's channel hands its data to the server, whose
 * replies come back as channel data (TElSftpClient.open and openFile check the licence).
 */
class TElSftpClientTest {
	final ByteArrayOutputStream ToServer = new ByteArrayOutputStream();
	byte[] Pending = new byte[0];
	int PendingPos;
	/** The server's files, by path. */
	final Map<String, ByteArrayOutputStream> Files = new TreeMap<>();

	/** The data of a server handle: an open file, or what is left of a directory listing. */
	static final class Handle extends TObject {
		String Path;
		Iterator<String> Entries;
	}

	@Test
	void uploadsAndListsFilesOnAServer() throws Exception {
		TElSftpClient Client = new TElSftpClient();
		TElSFTPServer Server = new TElSFTPServer();
		Server.setOnReceive(new TElSFTPServerReceiveEvent((Sender, Buffer, MaxSize, Written) -> {
			int N = Math.min(MaxSize, Pending.length - PendingPos);
			System.arraycopy(Pending, PendingPos, Buffer, 0, N);
			PendingPos += N;
			Written.value = N;
		}));
		Server.setOnOpenFile(new TElSFTPServerOpenFileEvent((Sender, Path, Modes, Access, Desired, Attrs, Data, Err, Comment) -> {
			Handle H = new Handle();
			H.Path = Path;
			Files.put(Path, new ByteArrayOutputStream());
			Data.value = H;
		}));
		Server.setOnWriteFile(new TElSFTPServerWriteEvent((Sender, Data, Offset, Buffer, BufferOffset, Count, Err, Comment) ->
			Files.get(((Handle) Data).Path).write(Buffer, BufferOffset, Count)));
		Server.setOnCloseHandle(new TElSFTPServerCloseHandleEvent((Sender, Data, Err, Comment) -> Err.value = 0));
		Server.setOnCreateDirectory(new TElSFTPServerCreateDirectoryEvent((Sender, Path, Attrs, Err, Comment) -> Files.put(Path + "/", null)));
		Server.setOnFindFirst(new TElSFTPServerFindFirstEvent((Sender, Path, Data, Info, Err, Comment) -> {
			Handle H = new Handle();
			List<String> Names = new ArrayList<>();
			for (String F : Files.keySet())
				if (F.startsWith(Path + "/") && F.length() > Path.length() + 1)
					Names.add(F.substring(Path.length() + 1));
			H.Entries = Names.iterator();
			Info.setName(H.Entries.next());
			Data.value = H;
		}));
		Server.setOnFindNext(new TElSFTPServerFindNextEvent((Sender, Data, Info, Err, Comment) -> {
			Handle H = (Handle) Data;
			if (H.Entries.hasNext())
				Info.setName(H.Entries.next());
			else
				Err.value = 1;
		}));
		Server.setOnFindClose(new TElSFTPServerFindCloseEvent((Sender, Data, Err, Comment) -> Err.value = 0));
		// the sftp subsystem tunnel of an SSH client, whose channel here carries the data to the server
		TElSSHClient Ssh = new TElSSHClient();
		TElSSHTunnelList Tunnels = new TElSSHTunnelList();
		Ssh.setTunnelList(Tunnels);
		TElSubsystemSSHTunnel Tunnel = new TElSubsystemSSHTunnel();
		Tunnel.setTunnelList(Tunnels);
		Client.setTunnel(Tunnel);
		TElSSHClientTunnelConnection Channel = new TElSSHClientTunnelConnection() {
			@Override
			public void sendData(byte[] Buffer, int Offset, int Size) {
				ToServer.write(Buffer, Offset, Size);
			}
		};
		Channel.setTunnel(Tunnel);
		Server.setOnSend(new TElSFTPServerSendEvent((Sender, Buffer, Offset, Size) ->
			Channel.getOnData().invoke(Channel, Arrays.copyOfRange(Buffer, Offset, Offset + Size))));

		// the channel opens: the client sends its init packet and reads the server's version
		Tunnel.doOpen(Channel);
		pump(Server);
		assertTrue(Client.getActive());
		// both ends speak SFTP version 6 (bit 0x40)
		assertEquals(0x40, Client.getVersion());

		Client.setSynchronousMode(true);
		Client.setMessageLoop(new TSBSftpMessageLoopEvent(() -> {
			pump(Server);
			return true;
		}));
		Client.makeDirectorySync("/d", null);
		byte[] H = Client.createFileSync("/d/up.txt");
		Client.writeSync(H, 0, "hello sftp".getBytes(StandardCharsets.UTF_8));
		Client.closeHandleSync(H);
		assertEquals("hello sftp", Files.get("/d/up.txt").toString(StandardCharsets.UTF_8));

		List<String> Names = new ArrayList<>();
		Client.setOnDirectoryListing(new TSBSftpDirectoryListingEvent((Sender, Listing) -> {
			for (TElSftpFileInfo Info : Listing)
				Names.add(Info.getName());
		}));
		H = Client.openDirectorySync("/d");
		while (Client.readDirectorySync(H))
			;
		Client.closeHandleSync(H);
		assertTrue(Names.contains("up.txt"), Names.toString());
		// opening a file for reading (the download) is licensed
		assertThrows(EElLicenseError.class, () -> Client.openFileSync("/d/up.txt", 1, null));
	}

	/** Hands what the client sent to the server until it has read all of it. */
	void pump(TElSFTPServer Server) {
		Pending = ToServer.toByteArray();
		PendingPos = 0;
		ToServer.reset();
		while (PendingPos < Pending.length)
			Server.dataAvailable();
	}
}
