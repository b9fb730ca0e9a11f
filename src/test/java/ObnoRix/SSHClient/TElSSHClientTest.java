/*
 * Tests TElSSHClient's SSH-2 packet handling entirely in memory: a subclass puts the client
 * straight into a connection state, the OnSend handler collects each outgoing packet in Sent, and
 * the OnReceive handler serves bytes from the In buffer. feed loads In and calls dataAvailable
 * until the input is used up or the client disconnects. payload and packet build server messages,
 * while next, bytes and string take the client's unencrypted packets apart. The tests cover
 * algorithm negotiation, password and public-key authentication, a command channel, a full
 * curve25519 key exchange checked against keys derived in the test, and packet encryption checked
 * with Apache MINA SSHD's ciphers and MACs.
 */
package ObnoRix.SSHClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHKeyStorage;
import ObnoRix.SSHCommon.TElCommandSSHTunnel;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHMemoryKeyStorage;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElSSHTunnelList;
import ObnoRix.SSHCommon.TSSHChannelCloseEvent;
import ObnoRix.SSHCommon.TSSHDataEvent;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;
import ObnoRix.SSHCommon.TSSHKeyValidateEvent;
import ObnoRix.SSHCommon.TSSHReceiveEvent;
import ObnoRix.SSHCommon.TSSHSendEvent;
import ObnoRix.SSHCommon.TTunnelEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.junit.jupiter.api.Test;

/** The SSH client's packet handling, fed in memory (TElSSHClient.open checks the licence). */
class TElSSHClientTest {
	/**
	 * Bytes the client reads next; feed replaces it, and the OnReceive handler drains it up to the
	 * size the client asks for.
	 */
	ByteBuffer In = ByteBuffer.allocate(0);
	/**
	 * Outgoing packets in send order, shared by every client a test creates, so a test that makes
	 * a second client drains or clears it first.
	 */
	final ArrayDeque<byte[]> Sent = new ArrayDeque<>();

	/** Reaches the state that open() leaves after its licence check, and the negotiated values. */
	static final class Client extends TElSSHClient {
		/**
		 * In the identification state the input buffer needs 255 bytes and the client's own
		 * version line goes out first; later states start needing 8 bytes.
		 */
		void begin(int State) {
			resetConnectionState();
			FClientState = State;
			FInBufferNeeded = State == csIdentificationLineSent ? 255 : 8;
			if (State == csIdentificationLineSent)
				sendIdentificationString();
		}

		int lastError() {
			return FLastError;
		}

		/**
		 * Marks the first key exchange as done and sets one cipher and one MAC for both
		 * directions, so the encryption test can have the client read back its own packets.
		 */
		void negotiated(int Cipher, int Mac) {
			FFirstKexDone = true;
			FSSH2Params.EncryptionAlgorithmCS = FSSH2Params.EncryptionAlgorithmSC = Cipher;
			FSSH2Params.MacAlgorithmCS = FSSH2Params.MacAlgorithmSC = Mac;
			FEncryptionAlgorithmCS = FEncryptionAlgorithmSC = (short) Cipher;
		}
	}

	Client client(int State) {
		Client C = new Client();
		C.setOnSend(new TSSHSendEvent((S, B) -> Sent.add(B)));
		C.setOnReceive(new TSSHReceiveEvent((S, Buf, Max, W) -> {
			// Hands over at most Max bytes and reports the count through W; 0 once In is empty.
			int N = Math.min(Max, In.remaining());
			In.get(Buf, 0, N);
			W.value = N;
		}));
		C.begin(State);
		return C;
	}

	void feed(TElSSHClient C, byte[]... Data) {
		ByteArrayOutputStream B = new ByteArrayOutputStream();
		for (byte[] D : Data)
			B.writeBytes(D);
		In = ByteBuffer.wrap(B.toByteArray());
		// Stops when input runs out or the client falls back to csBefore after a disconnect, so
		// leftover input after a disconnect cannot loop.
		while (In.hasRemaining() && C.FClientState != TElSSHClient.csBefore)
			C.dataAvailable();
	}

	/**
	 * A message payload: a code, then uint32 (Integer), boolean (Boolean), string (String,
	 * byte[]) and raw (ByteBuffer) fields.
	 */
	static byte[] payload(int Code, Object... Fields) throws Exception {
		ByteArrayOutputStream B = new ByteArrayOutputStream();
		DataOutputStream D = new DataOutputStream(B);
		D.writeByte(Code);
		for (Object F : Fields)
			if (F instanceof Integer)
				D.writeInt((Integer) F);
			else if (F instanceof Boolean)
				D.writeBoolean((Boolean) F);
			else if (F instanceof ByteBuffer)
				D.write(((ByteBuffer) F).array());
			else {
				// Any field that is not a String is cast to byte[], so other types throw
				// ClassCastException.
				byte[] S = F instanceof String ? ((String) F).getBytes(StandardCharsets.UTF_8) : (byte[]) F;
				D.writeInt(S.length);
				D.write(S);
			}
		return B.toByteArray();
	}

	/** An unencrypted packet around Payload. */
	static byte[] packet(byte[] Payload) {
		// Pads header plus payload to a multiple of 8 with at least 4 padding bytes: a 1-byte
		// payload gives (1+5)%8=6, so Pad is 2, raised to 10; the packet is 16 bytes with a length
		// field of 12.
		int Pad = 8 - (Payload.length + 5) % 8;
		if (Pad < 4)
			Pad += 8;
		return ByteBuffer.allocate(Payload.length + 5 + Pad).putInt(Payload.length + 1 + Pad).put((byte) Pad).put(Payload).array();
	}

	/** The payload of the next unencrypted packet the client sent. */
	ByteBuffer next() {
		byte[] P = Sent.poll();
		assertNotNull(P, "nothing sent");
		ByteBuffer B = ByteBuffer.wrap(P);
		int Len = B.getInt();
		// The length field must cover the rest of the buffer, so each send holds exactly one
		// unencrypted packet; the payload is what remains after the padding-length byte, minus the
		// padding.
		assertEquals(P.length - 4, Len);
		return ByteBuffer.wrap(P, 5, Len - 1 - (P[4] & 0xff)).slice();
	}

	static byte[] bytes(ByteBuffer B) {
		// Reads an SSH string, a 4-byte big-endian length followed by that many bytes, and moves B
		// past it.
		byte[] S = new byte[B.getInt()];
		B.get(S);
		return S;
	}

	static String string(ByteBuffer B) {
		return new String(bytes(B), StandardCharsets.UTF_8);
	}

	@Test
	void choosesAlgorithmsFromTheServersKexInitAndStartsTheKeyExchange() throws Exception {
		Client C = client(TElSSHClient.csIdentificationLineSent);
		C.setKexAlgorithm((short) 19, true);
		List<String> Seen = new ArrayList<>();
		// The event receives the server's name-lists; entry 2 is checked to be the
		// client-to-server cipher list as sent.
		C.setOnKexInitReceived(new TSSHKexInitReceivedEvent((S, Lines) -> Seen.add(Lines.getString(2))));
		// A KEXINIT payload (message 20): cookie, ten name-lists in the order the SSH transport
		// protocol defines, first_kex_packet_follows false and a reserved 0.
		byte[] KexInit = payload(20, ByteBuffer.allocate(16), "mlkem768x25519-sha256,curve25519-sha256,diffie-hellman-group14-sha256",
			"ssh-ed25519,ecdsa-sha2-nistp256,ssh-rsa", "chacha20-poly1305@openssh.com,aes128-ctr,aes256-ctr",
			"chacha20-poly1305@openssh.com,aes256-ctr", "hmac-sha2-256-etm@openssh.com,hmac-sha2-256", "hmac-sha2-256,hmac-sha1",
			"none,zlib@openssh.com", "none", "", "", false, 0);
		// a banner line may come before the identification, and the first packet with it
		feed(C, "Welcome\r\nSSH-2.0-OpenSSH_9.6 Debian\r\n".getBytes(StandardCharsets.US_ASCII), packet(KexInit));

		// The version line goes out raw, not as a packet, so it is polled directly rather than
		// through next.
		assertEquals("SSH-2.0-ObnoRix\r\n", new String(Sent.poll(), StandardCharsets.US_ASCII));
		assertEquals("OpenSSH_9.6 Debian", C.getServerSoftwareName());
		assertEquals(List.of("chacha20-poly1305@openssh.com,aes128-ctr,aes256-ctr"), Seen);
		ByteBuffer Own = next();
		assertEquals(20, Own.get());
		// Skipping the message code and the 16-byte cookie leaves the buffer at the key exchange
		// name-list.
		Own.position(17);
		assertTrue(Arrays.asList(string(Own).split(",")).contains("curve25519-sha256"));
		// the first of the client's own algorithms that the server also has
		assertEquals(19, C.getKexAlgorithm());
		assertEquals(1, C.getPublicKeyAlgorithm());
		// The two cipher and MAC directions come out different because the server sent different
		// lists for each direction.
		assertEquals(16, C.getEncryptionAlgorithmClientToServer());
		assertEquals(18, C.getEncryptionAlgorithmServerToClient());
		assertEquals(14, C.getMacAlgorithmClientToServer());
		assertEquals(0, C.getMacAlgorithmServerToClient());
		assertEquals(0, C.getCompressionAlgorithmClientToServer());
		assertTrue(C.getIsKexActive());
		// With a key exchange chosen the client sends its exchange init (30) at once, carrying a
		// 32-byte public value, and nothing else is queued.
		ByteBuffer Init = next();
		assertEquals(30, Init.get());
		assertEquals(32, Init.getInt());
		assertNull(Sent.poll());

		// nothing in common: the key exchange fails and the client disconnects
		Client D = client(TElSSHClient.csIdentificationLineSent);
		feed(D, "SSH-2.0-x\r\n".getBytes(StandardCharsets.US_ASCII), packet(payload(20, ByteBuffer.allocate(16), "sntrup761x25519-sha512@openssh.com",
			"ssh-rsa", "aes128-ctr", "aes128-ctr", "hmac-sha1", "hmac-sha1", "none", "none", "", "", false, 0)));
		// Drops D's version line and then its KEXINIT, so the third item read is the disconnect.
		Sent.poll();
		next();
		assertEquals(1, next().get());
		assertEquals(103, D.lastError());
	}

	@Test
	void authenticatesWithAPasswordAndRunsACommand() throws Exception {
		// This test starts after the version exchange, with no key exchange, and feeds the service
		// accept (6) for ssh-userauth directly.
		Client C = client(TElSSHClient.csIdentificationLineReceived);
		C.setUserName("user");
		C.setPassword("secret");
		TElSSHTunnelList Tunnels = new TElSSHTunnelList();
		C.setTunnelList(Tunnels);
		TElCommandSSHTunnel Tunnel = new TElCommandSSHTunnel();
		Tunnel.setCommand("ls");
		Tunnel.setRequestTerminal(false);
		Tunnel.setTunnelList(Tunnels);
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		int[] Exit = new int[] { -1 };
		Tunnel.setOnOpen(new TTunnelEvent((S, Conn) -> {
			Conn.setOnData(new TSSHDataEvent((S2, B) -> Out.writeBytes(B)));
			Conn.setOnExtendedData(new TSSHDataEvent((S2, B) -> Out.writeBytes(B)));
			Conn.setOnClose(new TSSHChannelCloseEvent((S2, T) -> Exit[0] = ((TElSSHTunnelConnection) S2).getExitStatus()));
		}));

		feed(C, packet(payload(6, "ssh-userauth")));
		ByteBuffer R = next();
		assertEquals(50, R.get());
		assertEquals("user", string(R));
		assertEquals("ssh-connection", string(R));
		// The first request uses method none, which the server answers with the list of methods it
		// accepts.
		assertEquals("none", string(R));
		// the server offers public key and password; without keys the client tries the password
		feed(C, packet(payload(51, "publickey,password", false)));
		R = next();
		// Position 1 skips the code; the two strings skipped are the user and service names, and
		// the 0 byte is the FALSE flag that comes before the password.
		R.position(1);
		string(R);
		string(R);
		assertEquals("password", string(R));
		assertEquals(0, R.get());
		assertEquals("secret", string(R));
		// The client becomes active only on the success message (52).
		assertFalse(C.getActive());

		feed(C, packet(payload(52)));
		assertTrue(C.getActive());
		R = next();
		// After success the command tunnel opens a session channel with local channel number 0.
		assertEquals(90, R.get());
		assertEquals("session", string(R));
		assertEquals(0, R.getInt());
		// Confirmation: recipient 0, server channel 7, window 100000, maximum packet 32768; from
		// here on the client must address channel 7.
		feed(C, packet(payload(91, 0, 7, 100000, 32768)));
		R = next();
		assertEquals(98, R.get());
		assertEquals(7, R.getInt());
		assertEquals("exec", string(R));
		// exec is requested with want-reply set.
		assertEquals(1, R.get());
		assertEquals("ls", string(R));

		// Channel success, data, extended data of type 1, an exit-status request carrying 3, EOF
		// and close; both data kinds land in one buffer in arrival order.
		feed(C, packet(payload(99, 0)), packet(payload(94, 0, "out ")), packet(payload(95, 0, 1, "err")),
			packet(payload(98, 0, "exit-status", false, 3)), packet(payload(96, 0)), packet(payload(97, 0)));
		assertEquals("out err", Out.toString(StandardCharsets.UTF_8));
		assertEquals(3, Exit[0]);
		// The client answers the server's close with its own close to channel 7.
		R = next();
		assertEquals(97, R.get());
		assertEquals(7, R.getInt());
		// the command tunnel moves past its only command, and the connection ends with its last channel
		assertEquals(1, Tunnel.getActiveCommand());
		assertEquals(1, next().get());
		assertFalse(C.getActive());
	}

	/** The server refuses every key: each is offered once by public key and once by host-based, then the client gives up. */
	@Test
	void offersEachKeyOnceWhenPublicKeyAndHostBasedAreRefused() throws Exception {
		Client C = client(TElSSHClient.csIdentificationLineReceived);
		C.setUserName("user");
		// Only public key and host-based are allowed, so no password or other method is tried.
		C.setAuthenticationTypes(SBSSHConstants.SSH_AUTH_TYPE_PUBLICKEY | SBSSHConstants.SSH_AUTH_TYPE_HOSTBASED);
		List<TElSSHKey> Keys = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			TElSSHKey Key = new TElSSHKey();
			Key.generate(SBSSHKeyStorage.ALGORITHM_RSA, 1024);
			Keys.add(Key);
		}
		// a storage that holds Keys (TElSSHMemoryKeyStorage.add checks the licence)
		C.setKeyStorage(new TElSSHMemoryKeyStorage() {
			@Override
			public int getCount() {
				return Keys.size();
			}

			@Override
			public TElSSHKey getKey(int Index) {
				return Keys.get(Index);
			}
		});
		feed(C, packet(payload(6, "ssh-userauth")));
		next();
		List<String> Tried = new ArrayList<>();
		// Each failure reply lets the client make its next offer; the loop ends at the first
		// message that is not a request, and the bound of 8 stops a client that never gives up.
		for (int i = 0; i < 8; i++) {
			feed(C, packet(payload(51, "publickey,hostbased", false)));
			ByteBuffer R = next();
			if (R.get() != 50)
				break;
			string(R);
			string(R);
			Tried.add(string(R));
		}
		// Two keys times two methods gives four requests, each key once per method, with all
		// public-key offers first.
		assertEquals(List.of("publickey", "publickey", "hostbased", "hostbased"), Tried);
		assertFalse(C.getActive());
	}

	/**
	 * Concatenates SSH strings, each after its 4-byte length; used for K_S, the signature blob,
	 * the hash input and, with BigInteger bytes, the mpint K.
	 */
	static byte[] ssh(byte[]... Strings) {
		ByteArrayOutputStream B = new ByteArrayOutputStream();
		for (byte[] S : Strings) {
			B.writeBytes(ByteBuffer.allocate(4).putInt(S.length).array());
			B.writeBytes(S);
		}
		return B.toByteArray();
	}

	/**
	 * The test plays a server with a curve25519-sha256 exchange and an RSA host key, computed here
	 * after RFC 8731 and RFC 4253; the client checks the host key signature, and its first packet
	 * under the new keys (the service request) decrypts with keys derived here.
	 */
	@Test
	void completesAKeyExchangeAndUsesTheDerivedKeys() throws Exception {
		Client C = client(TElSSHClient.csIdentificationLineSent);
		C.setKexAlgorithm((short) 19, true);
		List<TElSSHKey> Validated = new ArrayList<>();
		C.setOnKeyValidate(new TSSHKeyValidateEvent((S, Key, Validate) -> {
			Validated.add(Key);
			Validate.value = true;
		}));
		byte[] VS = "SSH-2.0-Test".getBytes(StandardCharsets.US_ASCII);
		byte[] IS = payload(20, ByteBuffer.allocate(16), "curve25519-sha256", "ssh-rsa", "aes128-ctr", "aes128-ctr", "hmac-sha2-256",
			"hmac-sha2-256", "none", "none", "", "", false, 0);
		feed(C, VS, "\r\n".getBytes(StandardCharsets.US_ASCII), packet(IS));
		// V_C is the client's version line without its trailing CR LF, the form that goes into the
		// exchange hash.
		byte[] VC = Arrays.copyOf(Sent.peek(), Sent.poll().length - 2);
		ByteBuffer Own = next();
		// I_C is the client's whole KEXINIT payload, code and cookie included.
		byte[] IC = new byte[Own.remaining()];
		Own.get(IC);
		ByteBuffer Init = next();
		assertEquals(30, Init.get());
		// Q_C is the client's X25519 public key from its exchange init.
		byte[] QC = bytes(Init);

		byte[] Priv = new byte[32];
		new java.security.SecureRandom().nextBytes(Priv);
		byte[] QS = new byte[32];
		X25519.scalarMultBase(Priv, 0, QS, 0);
		byte[] Shared = new byte[32];
		X25519.scalarMult(Priv, 0, QC, 0, Shared, 0);
		// BigInteger(1, Shared).toByteArray() gives the mpint form of the shared secret read as
		// big-endian: a leading zero byte is added when the top bit is set and leading zeros are
		// dropped.
		byte[] K = ssh(new BigInteger(1, Shared).toByteArray());
		KeyPair Host = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		RSAPublicKey Pub = (RSAPublicKey) Host.getPublic();
		// K_S in ssh-rsa form: the name, the exponent e, then the modulus n, each as
		// two's-complement bytes.
		byte[] KS = ssh("ssh-rsa".getBytes(StandardCharsets.US_ASCII), Pub.getPublicExponent().toByteArray(), Pub.getModulus().toByteArray());
		MessageDigest Sha = MessageDigest.getInstance("SHA-256");
		// H is SHA-256 over V_C, V_S, I_C, I_S, K_S, Q_C and Q_S as strings, then K; digest(K)
		// appends K before finishing.
		Sha.update(ssh(VC, VS, IC, IS, KS, QC, QS));
		byte[] H = Sha.digest(K);
		// The ssh-rsa signature is SHA-1 with RSA over H, wrapped in a blob that starts with the
		// name ssh-rsa.
		Signature Signer = Signature.getInstance("SHA1withRSA");
		Signer.initSign(Host.getPrivate());
		Signer.update(H);
		byte[] Sig = ssh("ssh-rsa".getBytes(StandardCharsets.US_ASCII), Signer.sign());
		// The exchange reply (31) with host key, server public value and signature, followed by
		// the server's NEWKEYS (21).
		feed(C, packet(payload(31, KS, QS, Sig)), packet(new byte[] { 21 }));

		assertEquals(1, Validated.size());
		assertEquals(Pub.getModulus(), new BigInteger(1, Validated.get(0).getRSAPublicModulus()));
		// The client's own NEWKEYS still goes out unencrypted; only what follows uses the new
		// keys.
		assertEquals(21, next().get());
		byte[][] Keys = new byte[3][];
		// Each key is SHA-256(K, H, letter, session id), where the session id is H for the first
		// exchange; letters A, C and E give the client-to-server IV, encryption key and MAC key.
		for (int i = 0; i < 3; i++) {
			Sha.update(K);
			Sha.update(H);
			Sha.update((byte) ('A' + 2 * i));
			Keys[i] = Sha.digest(H);
		}
		Cipher Ctr = BuiltinCiphers.aes128ctr.create();
		// AES-128 in CTR mode takes the first 16 bytes of the derived key and of the IV.
		Ctr.init(Cipher.Mode.Decrypt, Arrays.copyOf(Keys[1], 16), Arrays.copyOf(Keys[0], 16));
		Mac Hmac = BuiltinMacs.hmacsha256.create();
		Hmac.init(Keys[2]);
		byte[] P = Sent.poll();
		// Decrypts in place everything before the 32-byte HMAC-SHA256 tag, so P then holds the
		// plaintext packet.
		Ctr.update(P, 0, P.length - 32);
		// The MAC covers sequence number 3, because the client's KEXINIT, exchange init and
		// NEWKEYS took 0 to 2, followed by the plaintext packet.
		Hmac.updateUInt(3);
		Hmac.update(P, 0, P.length - 32);
		assertArrayEquals(Arrays.copyOfRange(P, P.length - 32, P.length), Hmac.doFinal());
		// Past the 4-byte length and the padding-length byte sits a service request (5) for
		// ssh-userauth.
		ByteBuffer R = ByteBuffer.wrap(P, 5, P.length - 5).slice();
		assertEquals(5, R.get());
		assertEquals("ssh-userauth", string(R));

		// a signature over another hash is refused and the connection closes
		Client D = client(TElSSHClient.csIdentificationLineSent);
		D.setKexAlgorithm((short) 19, true);
		D.setOnKeyValidate(C.getOnKeyValidate());
		feed(D, VS, "\r\n".getBytes(StandardCharsets.US_ASCII), packet(IS));
		// Drops D's handshake packets before the server reply is fed.
		Sent.clear();
		feed(D, packet(payload(31, KS, QS, Sig)));
		assertEquals(109, D.lastError());
		assertEquals(1, Validated.size());
	}

	/**
	 * Sends a packet under each kind of cipher and checks it with the Apache MINA SSHD cipher and
	 * MAC of the same name (CTR with HMAC, OpenSSH AES-GCM), or reads it back (chacha20-poly1305).
	 */
	@Test
	void encryptsPacketsAsTheNamedAlgorithmsDo() throws Exception {
		byte[] Key = new byte[64];
		byte[] IV = new byte[16];
		byte[] MacKey = new byte[32];
		Arrays.fill(Key, (byte) 7);
		Arrays.fill(IV, (byte) 9);
		Arrays.fill(MacKey, (byte) 5);
		// Each pair is a cipher and a MAC identifier passed to negotiated; the cipher identifier
		// also chooses which checking branch runs below.
		int[][] Cases = { { 16, 14 }, { 33, 16 }, { 36, 18 } };
		for (int[] Case : Cases) {
			Client C = client(TElSSHClient.csIdentificationLineReceived);
			C.negotiated(Case[0], Case[1]);
			// Pending keys hold an IV, an encryption key and a MAC key for each direction; giving
			// both directions the same values lets the last case feed the client its own packets.
			C.FPendingKeys = new byte[][] { IV, Arrays.copyOf(Key, 64), MacKey, IV, Arrays.copyOf(Key, 64), MacKey };
			// The chacha20-poly1305 case takes a 64-byte key, the other two 16 bytes.
			int KeyLen = Case[0] == 36 ? 64 : 16;
			C.FPendingKeys[1] = C.FPendingKeys[4] = Arrays.copyOf(Key, KeyLen);
			// NEWKEYS goes out under the old keys, and the two packets after it are encrypted with
			// the pending ones.
			C.ssh2SendNewKeys();
			assertEquals(21, next().get());
			byte[] Payload = payload(2, "some data to hide");
			C.ssh2SendPacket(Payload);
			C.ssh2SendPacket(Payload);
			byte[] First = Sent.poll();
			byte[] Second = Sent.poll();
			// Two sends of one payload must differ, so the cipher state moves on between packets.
			assertFalse(Arrays.equals(First, Second));
			if (Case[0] == 16) {
				Cipher Ctr = BuiltinCiphers.aes128ctr.create();
				Ctr.init(Cipher.Mode.Decrypt, Arrays.copyOf(Key, 16), IV);
				Mac Hmac = BuiltinMacs.hmacsha256.create();
				Hmac.init(MacKey);
				// Sequence numbers start at 1 because NEWKEYS was packet 0.
				int Seq = 1;
				for (byte[] P : new byte[][] { First, Second }) {
					int Len = P.length - 32;
					Ctr.update(P, 0, Len);
					Hmac.updateUInt(Seq++);
					Hmac.update(P, 0, Len);
					assertArrayEquals(Arrays.copyOfRange(P, Len, P.length), Hmac.doFinal());
					assertArrayEquals(Payload, Arrays.copyOfRange(P, 5, 5 + Payload.length));
				}
			} else if (Case[0] == 33) {
				Cipher Gcm = BuiltinCiphers.aes128gcm.create();
				Gcm.init(Cipher.Mode.Decrypt, Arrays.copyOf(Key, 16), Arrays.copyOf(IV, 12));
				for (byte[] P : new byte[][] { First, Second }) {
					// The 4-byte length is additional authenticated data left in clear; the rest
					// up to the 16-byte tag is decrypted in place, and one cipher object handles
					// both packets in order.
					Gcm.updateWithAAD(P, 0, 4, P.length - 4 - 16);
					assertArrayEquals(Payload, Arrays.copyOfRange(P, 5, 5 + Payload.length));
				}
			} else {
				// the client reads its own packets: the NEWKEYS first, under the old keys
				List<String> Debug = new ArrayList<>();
				C.setOnDebugData(new TSSHDataEvent((S, B) -> Debug.add(new String(B, StandardCharsets.UTF_8))));
				// The unencrypted NEWKEYS switches the client's receiving side; First and Second
				// are ignore messages (2) that must decrypt without raising an error.
				feed(C, packet(new byte[] { 21 }), First, Second);
				// A debug message (4) with always-display false, text "checked" and an empty
				// language tag; its reaching OnDebugData shows the round trip decrypts.
				C.ssh2SendPacket(payload(4, false, "checked", ""));
				feed(C, Sent.poll());
				assertEquals(List.of("checked"), Debug);
				C.ssh2SendPacket(Payload);
				byte[] Bad = Sent.poll();
				// Flipping one bit in the encrypted part must make the packet fail its check,
				// which the client records as error 105.
				Bad[10] ^= 1;
				feed(C, Bad);
				assertEquals(105, C.lastError());
			}
		}
	}
}
