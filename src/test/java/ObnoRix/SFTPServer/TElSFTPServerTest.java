package ObnoRix.SFTPServer;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.SFTPCommon.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TElSFTPServerTest {
	@TempDir
	Path Dir;
	final ByteArrayOutputStream ToServer = new ByteArrayOutputStream();
	byte[] Pending = new byte[0];
	int PendingPos;
	/** The most bytes one receive hands over. */
	int Chunk = Integer.MAX_VALUE;
	final ArrayDeque<ByteBuffer> Replies = new ArrayDeque<>();
	int NextId = 1;

	/** An SFTP packet: length, type, then uint32 (Integer), uint64 (Long) and string (String, byte[]) fields. */
	static byte[] packet(int Type, Object... Fields) throws IOException {
		ByteArrayOutputStream B = new ByteArrayOutputStream();
		DataOutputStream D = new DataOutputStream(B);
		D.writeInt(0);
		D.writeByte(Type);
		for (Object F : Fields) {
			if (F instanceof Integer)
				D.writeInt((Integer) F);
			else if (F instanceof Long)
				D.writeLong((Long) F);
			else {
				byte[] S = F instanceof String ? ((String) F).getBytes(StandardCharsets.UTF_8) : (byte[]) F;
				D.writeInt(S.length);
				D.write(S);
			}
		}
		byte[] P = B.toByteArray();
		ByteBuffer.wrap(P).putInt(P.length - 4);
		return P;
	}

	void feed(TElSFTPServer Server, byte[] Data) {
		Pending = Arrays.copyOfRange(Pending, PendingPos, Pending.length);
		PendingPos = 0;
		ByteArrayOutputStream B = new ByteArrayOutputStream();
		B.writeBytes(Pending);
		B.writeBytes(Data);
		Pending = B.toByteArray();
		while (PendingPos < Pending.length)
			Server.dataAvailable();
	}

	/** Sends a request with the next id and returns its reply, positioned after the id. */
	ByteBuffer request(TElSFTPServer Server, int Type, Object... Fields) throws IOException {
		Object[] WithId = new Object[Fields.length + 1];
		WithId[0] = NextId;
		System.arraycopy(Fields, 0, WithId, 1, Fields.length);
		feed(Server, packet(Type, WithId));
		ByteBuffer R = Replies.poll();
		assertNotNull(R, "no reply");
		R.get();
		assertEquals(NextId++, R.getInt());
		return R;
	}

	static int type(ByteBuffer R) {
		return R.get(4) & 0xff;
	}

	static int status(ByteBuffer R) {
		assertEquals(101, type(R));
		return R.getInt();
	}

	static byte[] string(ByteBuffer R) {
		byte[] S = new byte[R.getInt()];
		R.get(S);
		return S;
	}

	static byte[] handle(ByteBuffer R) {
		assertEquals(102, type(R), () -> "status " + R.getInt());
		return string(R);
	}

	/** An SFTP server whose file requests go to a TElSimpleSFTPServer session's disk adapter. */
	TElSFTPServer server(TElSimpleSFTPServer Simple) {
		Simple.setSFTPBaseDir(Dir.toString());
		TElSimpleSFTPServerSessionThread T = (TElSimpleSFTPServerSessionThread) Simple.createSessionThread();
		T.setOwner(Simple);
		TElSFTPServer Server = new TElSFTPServer();
		Server.setOnReceive(new TElSFTPServerReceiveEvent((Sender, Buffer, MaxSize, Written) -> {
			int N = Math.min(Math.min(MaxSize, Chunk), Pending.length - PendingPos);
			System.arraycopy(Pending, PendingPos, Buffer, 0, N);
			PendingPos += N;
			Written.value = N;
		}));
		Server.setOnSend(new TElSFTPServerSendEvent((Sender, Buffer, Offset, Size) -> {
			ByteBuffer R = ByteBuffer.wrap(Arrays.copyOfRange(Buffer, Offset, Offset + Size));
			assertEquals(Size - 4, R.getInt());
			Replies.add(R);
		}));
		Server.setOnOpenFile(new TElSFTPServerOpenFileEvent(T::doSftpOpenFile));
		Server.setOnReadFile(new TElSFTPServerReadEvent(T::doSftpReadFile));
		Server.setOnWriteFile(new TElSFTPServerWriteEvent(T::doSftpWriteFile));
		Server.setOnCloseHandle(new TElSFTPServerCloseHandleEvent(T::doSftpCloseHandle));
		Server.setOnFindFirst(new TElSFTPServerFindFirstEvent(T::doSftpFindFirst));
		Server.setOnFindNext(new TElSFTPServerFindNextEvent(T::doSftpFindNext));
		Server.setOnFindClose(new TElSFTPServerFindCloseEvent(T::doSftpFindClose));
		Server.setOnRequestAttributes(new TElSFTPServerRequestAttributesEvent(T::doSftpRequestAttributes));
		Server.setOnRemove(new TElSFTPServerRemoveEvent(T::doSftpRemove));
		Server.setOnRenameFile(new TElSFTPServerRenameFileEvent(T::doSftpRenameFile));
		Server.setOnCreateDirectory(new TElSFTPServerCreateDirectoryEvent(T::doSftpCreateDirectory));
		Server.setOnRequestFileHash(new TElSFTPServerRequestFileHashEvent(T::doSftpRequestFileHash));
		return Server;
	}

	@Test
	void servesFileRequestsFromPacketsAgainstADirectory() throws Exception {
		TElSFTPServer Server = server(new TElSimpleSFTPServer());
		// open() checks the licence, and so does the SFTP subsystem of an SSH session, which opens its server
		assertThrows(EElLicenseError.class, Server::open);
		assertThrows(EElLicenseError.class, () -> new TElSFTPSSHSubsystemHandler(null, true));
		// the packet logic behind dataAvailable isn't guarded: version 3, the init packet handed over in pieces
		Chunk = 3;
		feed(Server, packet(1, 3));
		Chunk = Integer.MAX_VALUE;
		ByteBuffer R = Replies.poll();
		assertEquals(2, R.get());
		assertEquals(3, R.getInt());
		assertEquals(3, Server.getServerVersion());

		assertEquals(0, status(request(Server, 14, "/d", 0)));
		byte[] H = handle(request(Server, 3, "/d/a.txt", 2 | 8 | 0x10, 0));
		assertEquals(0, status(request(Server, 6, H, 0L, "hello sftp")));
		assertEquals(0, status(request(Server, 4, H)));
		assertEquals("hello sftp", Files.readString(Dir.resolve("d/a.txt")));

		R = request(Server, 7, "/d/a.txt");
		assertEquals(105, type(R));
		assertEquals(1, R.getInt() & 1);
		assertEquals(10, R.getLong());

		H = handle(request(Server, 3, "/d/a.txt", 1, 0));
		R = request(Server, 5, H, 6L, 100);
		assertEquals(103, type(R));
		assertEquals("sftp", new String(string(R), StandardCharsets.UTF_8));
		assertEquals(1, status(request(Server, 5, H, 10L, 100)));
		assertEquals(0, status(request(Server, 4, H)));

		H = handle(request(Server, 11, "/d"));
		R = request(Server, 12, H);
		assertEquals(104, type(R));
		List<String> Names = new ArrayList<>();
		for (int I = R.getInt(); I > 0; I--) {
			Names.add(new String(string(R), StandardCharsets.UTF_8));
			string(R);
			int Flags = R.getInt();
			R.position(R.position() + ((Flags & 1) != 0 ? 8 : 0) + ((Flags & 2) != 0 ? 8 : 0) + ((Flags & 4) != 0 ? 4 : 0) + ((Flags & 8) != 0 ? 8 : 0));
		}
		assertEquals(List.of("a.txt", ".", ".."), Names);
		assertEquals(1, status(request(Server, 12, H)));
		assertEquals(0, status(request(Server, 4, H)));

		assertEquals(0, status(request(Server, 18, "/d/a.txt", "/d/b.txt")));
		assertTrue(Files.exists(Dir.resolve("d/b.txt")));
		assertEquals(0, status(request(Server, 13, "/d/b.txt")));
		assertEquals(0, status(request(Server, 15, "/d")));
		assertFalse(Files.exists(Dir.resolve("d")));
		assertEquals(2, status(request(Server, 7, "/d")));
	}

	@Test
	void listsTheBaseDirectoryWithItsDotDot() throws Exception {
		TElSFTPServer Server = server(new TElSimpleSFTPServer());
		feed(Server, packet(1, 3));
		Replies.poll();
		Files.writeString(Dir.resolve("a.txt"), "a");
		// the adapter refuses the root's "..", which is then the root itself
		ByteBuffer R = request(Server, 12, handle(request(Server, 11, "/")));
		assertEquals(104, type(R));
		assertEquals(3, R.getInt());
		assertEquals("a.txt", new String(string(R), StandardCharsets.UTF_8));
	}

	@Test
	void refusesWhatTheSessionMayNotDo() throws Exception {
		TElSimpleSFTPServer Simple = new TElSimpleSFTPServer();
		Simple.setReadOnly(true);
		TElSFTPServer Server = server(Simple);
		feed(Server, packet(1, 3));
		Replies.poll();
		Files.writeString(Dir.resolve("a"), "x");
		// a read-only server refuses opening for writing, removing and making directories
		assertEquals(12, status(request(Server, 3, "/a", 2, 0)));
		assertEquals(12, status(request(Server, 13, "/a")));
		assertEquals(12, status(request(Server, 14, "/d", 0)));
		assertEquals(103, type(request(Server, 5, handle(request(Server, 3, "/a", 1, 0)), 0L, 10)));
		// paths stay inside the base directory; missing files, unknown handles and packet types
		assertEquals(3, status(request(Server, 7, "/../a")));
		assertEquals(2, status(request(Server, 3, "/b", 1, 0)));
		assertEquals(9, status(request(Server, 4, new byte[] { 0, 0, 0, 99 })));
		assertEquals(8, status(request(Server, 99)));
	}

	@Test
	void hashesTheAskedRangeOfAFile() throws Exception {
		TElSFTPServer Server = server(new TElSimpleSFTPServer());
		feed(Server, packet(1, 3));
		Replies.poll();
		Files.writeString(Dir.resolve("a"), "0123456789");
		Files.writeString(Dir.resolve("e"), "");
		MessageDigest Md5 = MessageDigest.getInstance("MD5");
		// bytes 0 to 5 in blocks of 4: the second block ends with the range, not at the end of the file
		ByteBuffer R = request(Server, 200, "check-file-name", "/a", "md5", 0L, 6L, 4);
		assertEquals(201, type(R));
		assertEquals("md5", new String(string(R), StandardCharsets.US_ASCII));
		Md5.update("0123".getBytes(StandardCharsets.US_ASCII));
		byte[] First = Md5.digest();
		byte[] Hashes = new byte[R.remaining()];
		R.get(Hashes);
		assertArrayEquals(First, Arrays.copyOfRange(Hashes, 0, 16));
		assertArrayEquals(Md5.digest("45".getBytes(StandardCharsets.US_ASCII)), Arrays.copyOfRange(Hashes, 16, Hashes.length));
		// an empty file, block size 0: one digest of no data
		R = request(Server, 200, "check-file-name", "/e", "md5", 0L, 0L, 0);
		assertEquals(201, type(R));
		string(R);
		Hashes = new byte[R.remaining()];
		R.get(Hashes);
		assertArrayEquals(Md5.digest(), Hashes);
		// a missing file is reported as such
		assertEquals(2, status(request(Server, 200, "check-file-name", "/b", "md5", 0L, 0L, 0)));
	}

	@Test
	void readsOnAfterARequestThatClosedTheSession() throws Exception {
		TElSFTPServer Server = server(new TElSimpleSFTPServer());
		feed(Server, packet(1, 3));
		Replies.poll();
		// version 7 can't be selected: the server answers and closes
		assertEquals(101, status(request(Server, 200, "version-select", "7")));
		feed(Server, packet(1, 3));
		ByteBuffer R = Replies.poll();
		assertEquals(2, R.get());
		assertEquals(3, R.getInt());
	}
}
