package ObnoRix.SSHServer;

import ObnoRix.SSHClient.TElSSHClient;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHMemoryKeyStorage;
import ObnoRix.SSHCommon.TSSH1State;
import ObnoRix.SSHCommon.TSSHReceiveEvent;
import ObnoRix.SSHCommon.TSSHSendEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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

	/** Serves T's session as its internalExecute does once its FSSHServer is open, for sessions of other packages. */
	public static void serve(TElSimpleSSHServerSessionThread T) {
		T.internalServe();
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

	/** A client in the state that TElSSHClient.open leaves after its licence check. */
	public static class Client extends TElSSHClient {
		public void begin() {
			resetConnectionState();
			FClientState = csIdentificationLineSent;
			sendIdentificationString();
		}
	}

	static int take(ByteArrayOutputStream From, int[] Read, int Side, byte[] Buffer, int Max) {
		byte[] All = From.toByteArray();
		int N = Math.min(Max, All.length - Read[Side]);
		System.arraycopy(All, Read[Side], Buffer, 0, N);
		Read[Side] += N;
		return N;
	}

	/** Connects C to S in memory and runs them until neither has anything to read. */
	public static void connect(Client C, OpenedSSHServer S) {
		ByteArrayOutputStream ToServer = new ByteArrayOutputStream();
		ByteArrayOutputStream ToClient = new ByteArrayOutputStream();
		int[] Read = new int[2];
		C.setOnSend(new TSSHSendEvent((X, B) -> ToServer.writeBytes(B)));
		S.setOnSend(new TSSHSendEvent((X, B) -> ToClient.writeBytes(B)));
		C.setOnReceive(new TSSHReceiveEvent((X, B, Max, W) -> W.value = take(ToClient, Read, 0, B, Max)));
		S.setOnReceive(new TSSHReceiveEvent((X, B, Max, W) -> W.value = take(ToServer, Read, 1, B, Max)));
		S.begin();
		C.begin();
		for (int i = 0; i < 1000 && (ToServer.size() > Read[1] || ToClient.size() > Read[0]); i++) {
			if (ToServer.size() > Read[1])
				S.dataAvailable();
			if (ToClient.size() > Read[0])
				C.dataAvailable();
		}
	}

	/** A TCP echo server on a free port of 127.0.0.1, each connection echoed in its own thread. */
	public static ServerSocket echoServer() throws IOException {
		ServerSocket Echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread Acceptor = new Thread(() -> {
			while (true)
				try {
					Socket S = Echo.accept();
					Thread T = new Thread(() -> {
						try (S) {
							S.getInputStream().transferTo(S.getOutputStream());
						} catch (IOException E) {
							// the peer went
						}
					});
					T.setDaemon(true);
					T.start();
				} catch (IOException E) {
					return;
				}
		});
		Acceptor.setDaemon(true);
		Acceptor.start();
		return Echo;
	}
}
