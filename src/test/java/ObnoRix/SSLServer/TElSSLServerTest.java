package ObnoRix.SSLServer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.PGP.TElPGPKeyring;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.PGP.TSBPGPSignatureValidity;
import ObnoRix.PGPTLS.TElPGPSSLKeyValidateEvent;
import ObnoRix.PGPTLS.TElSSLClientPGPCertificateTypeHandler;
import ObnoRix.PGPTLS.TElSSLPGPCertificateTypeHandler;
import ObnoRix.PGPTLS.TElSSLServerPGPCertificateTypeHandler;
import ObnoRix.SSLClient.SBSSLClient;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLCommon.TSSL3ContentType;

/**
 * The TLS server: the job (serving a JDK client, which ends in the licence check of open), and what
 * that check doesn't guard: the answer to a ClientHello (version, suite, extensions, certificate and
 * key exchange), the refusals, the record protection and the PRF, and the DTLS factory's cookie exchange.
 */
class TElSSLServerTest
{
	static final TrustManager[] TRUST_ALL = { new X509TrustManager()
	{
		public void checkClientTrusted(X509Certificate[] Chain, String Type)
		{
		}

		public void checkServerTrusted(X509Certificate[] Chain, String Type)
		{
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	} };

	/** A storage with a self-signed P-256 certificate and its private key. */
	static TElMemoryCertStorage ecStorage() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair key = g.generateKeyPair();
		long now = System.currentTimeMillis();
		byte[] der = new JcaX509v3CertificateBuilder(new X500Name("CN=localhost"), BigInteger.valueOf(now), new Date(now - 86_400_000L),
			new Date(now + 86_400_000L), new X500Name("CN=localhost"), key.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())).getEncoded();
		TElX509Certificate cert = new TElX509Certificate();
		cert.loadFromBuffer(der);
		cert.loadKeyFromBuffer(key.getPrivate().getEncoded());
		TElMemoryCertStorage storage = new TElMemoryCertStorage();
		storage.add(cert, true);
		return storage;
	}

	/** A server whose records go to Sent and come from In; the errors it reports go to Errors. */
	static final class Wire
	{
		final TElSSLServer server;
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		final List<Integer> errors = new java.util.ArrayList<Integer>();
		byte[] in = new byte[0];

		Wire(TElSSLServer Server)
		{
			server = Server;
			server.setOnSend(new TSBSendEvent((TSBSendEvent.Callback) (Sender, Buffer) -> sent.write(Buffer, 0, Buffer.length)));
			server.setOnReceive(new TSBReceiveEvent((TSBReceiveEvent.Callback) (Sender, Buffer, MaxSize, Written) -> {
				Written.value = Math.min(MaxSize, in.length);
				System.arraycopy(in, 0, Buffer, 0, Written.value);
				in = Arrays.copyOfRange(in, Written.value, in.length);
			}));
			server.setOnError(new TSBErrorEvent((TSBErrorEvent.Callback) (Sender, Code, Fatal, Remote) -> errors.add(Code)));
			server.tls1Init();
		}

		/** Hands the client's bytes to the server; returns what the server sent back. */
		byte[] receive(byte[] Data)
		{
			sent.reset();
			in = Data;
			while (in.length > 0)
				server.dataAvailable();
			return sent.toByteArray();
		}
	}

	static byte[] bytes(int... b)
	{
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) b[i];
		return r;
	}

	static byte[] concat(byte[]... Parts)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : Parts)
			o.write(p, 0, p.length);
		return o.toByteArray();
	}

	/** A ClientHello record of Version (3.Minor) with the suites (two bytes each) and the extensions. */
	static byte[] clientHello(int Minor, byte[] Suites, byte[] Extensions)
	{
		byte[] body = concat(bytes(3, Minor), new byte[32], bytes(0, Suites.length >> 8, Suites.length), Suites, bytes(1, 0),
			bytes(Extensions.length >> 8, Extensions.length), Extensions);
		byte[] msg = concat(bytes(1, 0, body.length >> 8, body.length), body);
		return concat(bytes(22, 3, 1, msg.length >> 8, msg.length), msg);
	}

	static short suiteIndex(int First, int Second)
	{
		return SBSSLClient.TLS1Suites[TElSSLServer.findSuite(First, Second)];
	}

	/** Job: serve a TLS 1.2 client (the JDK's) that connects over a socket. The server checks the licence (ltSSLS). */
	@Test
	void servingAJdkClientOverASocketEndsInTheLicenceError() throws Exception
	{
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(null, TRUST_ALL, null);
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			CompletableFuture<Exception> client = CompletableFuture.supplyAsync(() -> {
				try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(listener.getInetAddress(), listener.getLocalPort()))
				{
					s.setSoTimeout(5000);
					s.startHandshake();
					return null;
				}
				catch (Exception e)
				{
					return e;
				}
			});
			try (Socket conn = listener.accept())
			{
				InputStream input = conn.getInputStream();
				OutputStream output = conn.getOutputStream();
				TElSSLServer server = new TElSSLServer();
				server.setCertStorage(ecStorage());
				server.setOnSend(new TSBSendEvent((TSBSendEvent.Callback) (Sender, Buffer) -> {
					try
					{
						output.write(Buffer);
					}
					catch (java.io.IOException e)
					{
						throw new RuntimeException(e);
					}
				}));
				server.setOnReceive(new TSBReceiveEvent((TSBReceiveEvent.Callback) (Sender, Buffer, MaxSize, Written) -> {
					try
					{
						Written.value = Math.max(0, input.read(Buffer, 0, MaxSize));
					}
					catch (java.io.IOException e)
					{
						throw new RuntimeException(e);
					}
				}));
				assertThrows(EElLicenseError.class, server::open);
				assertFalse(server.getActive());
			}
			// the connection closed without a ServerHello
			assertNotNull(client.get(10, TimeUnit.SECONDS));
		}
	}

	/**
	 * The JDK's ClientHello gets the server's flight, which the JDK takes (certificate, signed ECDHE
	 * parameters) and answers: the suite is the enabled one with the highest priority, not the client's first.
	 */
	@Test
	void theServersFlightAnswersAJdkClientHello() throws Exception
	{
		Wire w = new Wire(new TElSSLServer());
		w.server.setCertStorage(ecStorage());
		w.server.setCipherSuitePriority(suiteIndex(0xC0, 0x2C), 10); // ECDHE_ECDSA_WITH_AES_256_GCM_SHA384
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(null, TRUST_ALL, null);
		SSLEngine client = ctx.createSSLEngine();
		client.setUseClientMode(true);
		client.setEnabledCipherSuites(new String[] { "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384" });
		ByteBuffer net = ByteBuffer.allocate(1 << 16);
		client.wrap(ByteBuffer.allocate(0), net);
		net.flip();
		byte[] hello = new byte[net.remaining()];
		net.get(hello);

		ByteBuffer flight = ByteBuffer.wrap(w.receive(hello));
		assertEquals(List.of(), w.errors);
		assertEquals(TElSSLServer.ST_HELLO_DONE_SENT, w.server.FState);
		while (flight.hasRemaining())
		{
			SSLEngineResult r = client.unwrap(flight, ByteBuffer.allocate(1 << 16));
			assertEquals(SSLEngineResult.Status.OK, r.getStatus());
			Runnable task;
			while ((task = client.getDelegatedTask()) != null)
				task.run();
		}
		// the client took ServerHello to ServerHelloDone and has its ClientKeyExchange to send
		assertEquals(SSLEngineResult.HandshakeStatus.NEED_WRAP, client.getHandshakeStatus());
		assertEquals("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", client.getHandshakeSession().getCipherSuite());
		assertEquals(16, w.server.getCurrentVersion());
	}

	/** The ServerHello answers the extensions the client sent: renegotiation_info, ec_point_formats, and heartbeat once enabled. */
	@Test
	void theServerHelloAnswersTheClientsExtensions()
	{
		Wire w = new Wire(new TElSSLServer());
		w.server.getExtensions().getHeartbeat().setEnabled(true);
		// ECDH_anon_WITH_AES_128_CBC_SHA, then the renegotiation SCSV; secp256r1, uncompressed points, heartbeat, server_name
		byte[] out = w.receive(clientHello(3, bytes(0xC0, 0x18, 0x00, 0xFF), bytes(0, 10, 0, 4, 0, 2, 0, 23, 0, 11, 0, 2, 1, 0, 0, 15,
			0, 1, 1, 0, 0, 0, 8, 0, 6, 0, 0, 3, 'a', '.', 'b')));
		assertEquals(List.of(), w.errors);
		int helloLen = ((out[6] & 0xFF) << 16) | ((out[7] & 0xFF) << 8) | (out[8] & 0xFF);
		byte[] hello = Arrays.copyOfRange(out, 9, 9 + helloLen);
		assertArrayEquals(bytes(3, 3), Arrays.copyOf(hello, 2));
		assertEquals(0, hello[34]); // no session ID without a session pool
		assertArrayEquals(bytes(0xC0, 0x18, 0), Arrays.copyOfRange(hello, 35, 38));
		// ec_point_formats, renegotiation_info (empty: first handshake), heartbeat (peer allowed to send)
		byte[] exts = bytes(0, 11, 0, 2, 1, 0, 0xFF, 0x01, 0, 1, 0, 0, 15, 0, 1, 1);
		assertArrayEquals(concat(bytes(0, exts.length), exts), Arrays.copyOfRange(hello, 38, hello.length));
		// no certificate for an anonymous suite: the ServerKeyExchange (named curve 23) follows
		assertArrayEquals(bytes(12), Arrays.copyOfRange(out, 9 + helloLen, 10 + helloLen));
		assertArrayEquals(bytes(3, 0, 23, 65, 4), Arrays.copyOfRange(out, 13 + helloLen, 18 + helloLen));
		assertTrue(w.server.getPeerExtensions().getServerName().getEnabled());
		assertEquals(1, w.server.getPeerExtensions().getServerName().getCount());
	}

	/** ClientHellos the server refuses with a fatal alert. */
	@Test
	void clientHellosTheServerRefuses()
	{
		byte[] anon = bytes(0xC0, 0x18);
		byte[] curves = bytes(0, 10, 0, 4, 0, 2, 0, 23);
		// strict renegotiation: a client without renegotiation_info (RFC 5746)
		Wire w = new Wire(new TElSSLServer());
		w.server.setRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode.rapmStrict);
		assertArrayEquals(bytes(21, 3, 3, 0, 2, 2, 40), w.receive(clientHello(3, anon, curves)));
		assertEquals(List.of(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure)), w.errors);
		assertEquals(TElSSLServer.ST_CLOSED, w.server.FState);
		// a TLS 1.1 retry signalled by TLS_FALLBACK_SCSV while the server does TLS 1.2 (RFC 7507)
		w = new Wire(new TElSSLServer());
		assertArrayEquals(bytes(21, 3, 2, 0, 2, 2, 86), w.receive(clientHello(2, concat(anon, bytes(0x56, 0)), curves)));
		// only a suite the server has no certificate for
		w = new Wire(new TElSSLServer());
		assertArrayEquals(bytes(21, 3, 3, 0, 2, 2, 40), w.receive(clientHello(3, bytes(0, 0x2F), curves)));
		// only SSL 3.0
		w = new Wire(new TElSSLServer());
		assertArrayEquals(bytes(21, 3, 1, 0, 2, 2, 70), w.receive(clientHello(0, anon, curves)));
	}

	static byte[] seq(int From, int Count)
	{
		byte[] r = new byte[Count];
		for (int i = 0; i < Count; i++)
			r[i] = (byte) (From + i);
		return r;
	}

	/**
	 * Records are protected as RFC 5246 (AES-GCM, AES-CBC with HMAC) and RFC 7905 (ChaCha20-Poly1305)
	 * say: the JDK opens them; a record changed on the way is refused.
	 */
	@Test
	void recordsAreProtectedAsTheRfcsSay() throws Exception
	{
		TElSSLServer server = new Wire(new TElSSLServer()).server;
		server.setVersion(16);
		byte[] data = "application data".getBytes("US-ASCII");
		byte[] key = seq(1, 32), iv = seq(100, 12), macKey = seq(50, 20);
		long seqNum = 5;
		byte[] aad = concat(TElSSLServer.long64(seqNum), bytes(23, 3, 3, 0, data.length));

		TSSLCipherSuite chacha = new TSSLCipherSuite();
		TElSSLServer.fillSuite(TElSSLServer.findSuite(0xCC, 0xA8), chacha);
		byte[] record = server.protectRecord(TSSL3ContentType.ctApplicationData, data,
			server.createProtection(chacha, new byte[0], key, iv, true), seqNum);
		byte[] nonce = iv.clone();
		nonce[11] ^= 5;
		Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
		c.updateAAD(aad);
		assertArrayEquals(data, c.doFinal(record, 5, record.length - 5));

		TSSLCipherSuite gcm = new TSSLCipherSuite();
		TElSSLServer.fillSuite(TElSSLServer.findSuite(0xC0, 0x2B), gcm);
		record = server.protectRecord(TSSL3ContentType.ctApplicationData, data,
			server.createProtection(gcm, new byte[0], Arrays.copyOf(key, 16), Arrays.copyOf(iv, 4), true), seqNum);
		c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"),
			new GCMParameterSpec(128, concat(Arrays.copyOf(iv, 4), Arrays.copyOfRange(record, 5, 13))));
		c.updateAAD(aad);
		assertArrayEquals(data, c.doFinal(record, 13, record.length - 13));

		TSSLCipherSuite cbc = new TSSLCipherSuite();
		TElSSLServer.fillSuite(TElSSLServer.findSuite(0xC0, 0x13), cbc); // ECDHE_RSA_WITH_AES_128_CBC_SHA
		record = server.protectRecord(TSSL3ContentType.ctApplicationData, data,
			server.createProtection(cbc, macKey, Arrays.copyOf(key, 16), seq(7, 16), true), seqNum);
		c = Cipher.getInstance("AES/CBC/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(Arrays.copyOfRange(record, 5, 21)));
		byte[] plain = c.doFinal(record, 21, record.length - 21);
		int pad = plain[plain.length - 1] + 1;
		assertArrayEquals(data, Arrays.copyOf(plain, data.length));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(macKey, "HmacSHA1"));
		assertArrayEquals(mac.doFinal(concat(aad, data)), Arrays.copyOfRange(plain, data.length, plain.length - pad));

		// the receiving side takes the record as it was sent, and nothing else
		byte[] body = Arrays.copyOfRange(record, 5, record.length);
		assertArrayEquals(data, server.unprotectRecord((byte) 23, body,
			server.createProtection(cbc, macKey, Arrays.copyOf(key, 16), seq(7, 16), false), seqNum));
		body[body.length - 20] ^= 1;
		assertNull(server.unprotectRecord((byte) 23, body,
			server.createProtection(cbc, macKey, Arrays.copyOf(key, 16), seq(7, 16), false), seqNum));
	}

	static byte[] pHash(String Alg, byte[] Secret, byte[] Seed, int Bytes) throws Exception
	{
		Mac mac = Mac.getInstance(Alg);
		mac.init(new SecretKeySpec(Secret, Alg));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] a = mac.doFinal(Seed);
		while (out.size() < Bytes)
		{
			mac.update(a);
			out.write(mac.doFinal(Seed), 0, mac.getMacLength());
			a = mac.doFinal(a);
		}
		return Arrays.copyOf(out.toByteArray(), Bytes);
	}

	/** The PRF: P_SHA384 for a SHA-384 suite in TLS 1.2, the MD5/SHA-1 mix over the two halves of the secret before. */
	@Test
	void prfIsPHashOfTls12AndTheMd5Sha1MixBefore() throws Exception
	{
		TElSSLServer server = new TElSSLServer();
		byte[] secret = seq(1, 15), label = "test label".getBytes("US-ASCII"), seed = seq(0xA0, 8);
		server.setVersion(16);
		server.FParams.CipherSuite.PRFHashAlgorithm = 28933;
		assertArrayEquals(pHash("HmacSHA384", secret, concat(label, seed), 100), server.tls1PRF(secret, label, seed, 100));
		server.setVersion(4);
		byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, 8), concat(label, seed), 50);
		byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, 7, 15), concat(label, seed), 50);
		for (int i = 0; i < 50; i++)
			md5[i] ^= sha[i];
		assertArrayEquals(md5, server.tls1PRF(secret, label, seed, 50));
	}

	/**
	 * A ClientHello datagram (message 0 of epoch 0) of DTLS 1.Minor (1.0: 0xFF, 1.2: 0xFD) in a record of
	 * DTLS 1.0, as OpenSSL sends it, with the cookie and the suite ECDHE_RSA_WITH_AES_128_CBC_SHA.
	 */
	static byte[] dtlsClientHello(int Minor, byte[] Cookie)
	{
		byte[] body = concat(bytes(0xFE, Minor), new byte[32], bytes(0, Cookie.length), Cookie, bytes(0, 2, 0xC0, 0x13, 1, 0));
		int n = body.length;
		byte[] msg = concat(bytes(1, 0, 0, n, 0, 0, 0, 0, 0, 0, 0, n), body);
		return concat(bytes(22, 0xFE, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, msg.length), msg);
	}

	/**
	 * Job: a DTLS server for a DTLS 1.2 client. The factory answers the first ClientHello with a
	 * HelloVerifyRequest (of DTLS 1.0, RFC 6347 section 4.2.1); the ClientHello that returns its
	 * cookie makes a TElDTLSServer, whose open checks the licence. A DTLS 1.0 client is answered too.
	 */
	@Test
	void theDtlsFactoryVerifiesTheClientThenTheServerChecksTheLicence()
	{
		TElDTLSServerFactory factory = new TElDTLSServerFactory();
		List<byte[]> sent = new java.util.ArrayList<byte[]>();
		List<TElDTLSServer> created = new java.util.ArrayList<TElDTLSServer>();
		factory.setOnSend(new TSBDTLSSendEvent((TSBDTLSSendEvent.Callback) (Sender, Buffer, ClientID) -> sent.add(Buffer.clone())));
		factory.setOnServerCreated(new TSBDTLSServerCreatedEvent(
			(TSBDTLSServerCreatedEvent.Callback) (Sender, Server, ClientID) -> created.add(Server)));
		byte[] clientID = bytes(127, 0, 0, 1, 0x12, 0x34);
		byte[] hello = dtlsClientHello(0xFD, new byte[0]);
		factory.processRequest(hello, 0, hello.length, clientID);
		assertEquals(1, sent.size());
		byte[] verify = sent.get(0);
		assertArrayEquals(bytes(22, 0xFE, 0xFF), Arrays.copyOf(verify, 3));
		assertEquals(3, verify[13]); // HelloVerifyRequest, with a 32-byte cookie
		assertEquals(32, verify[27]);
		assertTrue(created.isEmpty());
		// another client (address) doesn't get in with that cookie
		byte[] second = dtlsClientHello(0xFD, Arrays.copyOfRange(verify, 28, 60));
		factory.processRequest(second, 0, second.length, bytes(127, 0, 0, 2, 0x12, 0x34));
		assertEquals(2, sent.size());
		assertTrue(created.isEmpty());
		assertThrows(EElLicenseError.class, () -> factory.processRequest(second, 0, second.length, clientID));
		assertEquals(1, created.size());
		byte[] dtls10 = dtlsClientHello(0xFF, new byte[0]);
		factory.processRequest(dtls10, 0, dtls10.length, clientID);
		assertEquals(3, sent.size());
	}

	/** The handshake messages (with their 4-byte headers) of the handshake records in Out. */
	static List<byte[]> handshakeMessages(byte[] Out)
	{
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		for (int p = 0, len; p + 5 <= Out.length; p += 5 + len)
		{
			len = ((Out[p + 3] & 0xFF) << 8) | (Out[p + 4] & 0xFF);
			if (Out[p] == 22)
				h.write(Out, p + 5, len);
		}
		byte[] all = h.toByteArray();
		List<byte[]> r = new java.util.ArrayList<byte[]>();
		for (int p = 0; p + 4 <= all.length; p += 4 + (((all[p + 1] & 0xFF) << 16) | ((all[p + 2] & 0xFF) << 8) | (all[p + 3] & 0xFF)))
			r.add(Arrays.copyOfRange(all, p, p + 4 + (((all[p + 1] & 0xFF) << 16) | ((all[p + 2] & 0xFF) << 8) | (all[p + 3] & 0xFF))));
		return r;
	}

	/** Job: a server given an environment takes its DH group for a DHE exchange (not one of G_SSLDHKeyLength bits). */
	@Test
	void aServerGivenAnEnvironmentTakesItsDhGroup()
	{
		TElSSLServerEnvironment env = new TElSSLServerEnvironment();
		env.regenerateDH(1536);
		Wire w = new Wire(new TElSSLServer());
		w.server.setEnvironment(env);
		// DH_anon_WITH_AES_128_CBC_SHA: ServerHello, then ServerKeyExchange (p, g, Ys) and ServerHelloDone
		List<byte[]> msgs = handshakeMessages(w.receive(clientHello(3, bytes(0, 0x34), new byte[0])));
		assertEquals(List.of(), w.errors);
		byte[] kx = msgs.get(1);
		assertEquals(12, kx[0]);
		byte[] p = env.FDHParams.getP();
		assertEquals(192, p.length);
		assertArrayEquals(concat(bytes(0, p.length), p), Arrays.copyOfRange(kx, 4, 6 + p.length));
	}

	/** An OpenPGP key: RSA, made by the test (a PGP key is generated only behind its licence check). */
	static TElPGPKeyring pgpKeyring()
	{
		TElRSAKeyMaterial material = new TElRSAKeyMaterial();
		material.generate(1024);
		TElPGPSecretKey key = new TElPGPSecretKey();
		key.importKeyMaterial(material, new Date(), -1, 0);
		TElPGPKeyring keyring = new TElPGPKeyring();
		keyring.addSecretKey(key);
		return keyring;
	}

	/** A handler over Keyring whose OnKeyValidate accepts the keys of Trusted. */
	static <T extends TElSSLPGPCertificateTypeHandler> T pgpHandler(T Handler, TElPGPKeyring Keyring, TElPGPKeyring Trusted)
	{
		Handler.setKeyring(Keyring);
		Handler.setOnKeyValidate(new TElPGPSSLKeyValidateEvent((TElPGPSSLKeyValidateEvent.Callback) (Sender, Key, Validity) ->
			Trusted.findPublicKeyByFP(Key.keyFP()) != null ? TSBPGPSignatureValidity.svValid : TSBPGPSignatureValidity.svNoKey));
		return Handler;
	}

	/**
	 * Job: a client that lists the OpenPGP certificate type (cert_type, RFC 6091) is answered by a
	 * server with an OpenPGP handler: the ServerHello names the type and the Certificate carries the
	 * handler's key, which the client's handler takes. Without a handler the server refuses the type;
	 * asked for, the client's OpenPGP certificate is checked by the server's handler.
	 */
	@Test
	void anOpenPgpCertificateTypeIsNegotiatedAndTheHandlersKeySent()
	{
		TElPGPKeyring keyring = pgpKeyring();
		TElSSLServerPGPCertificateTypeHandler handler = pgpHandler(new TElSSLServerPGPCertificateTypeHandler(), keyring, keyring);
		byte[] hello = clientHello(3, bytes(0, 0x2F), bytes(0, 9, 0, 2, 1, 1)); // RSA_WITH_AES_128_CBC_SHA, cert_type: OpenPGP
		Wire w = new Wire(new TElSSLServer());
		w.server.addCertTypeHandler(handler);
		List<byte[]> msgs = handshakeMessages(w.receive(hello));
		assertEquals(List.of(), w.errors);
		byte[] serverHello = msgs.get(0);
		assertArrayEquals(bytes(0, 5, 0, 9, 0, 1, 1), Arrays.copyOfRange(serverHello, serverHello.length - 7, serverHello.length));
		byte[][] key = new byte[1][];
		handler.getDataForRemote(0, TSBKeyExchangeAlgorithm.kaRSA, key, 0);
		int n = key[0].length;
		// the list, the descriptor (the whole key), the key
		assertArrayEquals(concat(bytes(11, 0, (n + 7) >> 8, n + 7, 0, (n + 4) >> 8, n + 4, 1, 0, n >> 8, n), key[0]), msgs.get(1));
		assertTrue(pgpHandler(new TElSSLClientPGPCertificateTypeHandler(), keyring, keyring).validateRemoteCert(key[0], 1));
		assertEquals(14, msgs.get(2)[0]);

		// no handler for the only type the client lists: unsupported_certificate
		assertArrayEquals(bytes(21, 3, 3, 0, 2, 2, 43), new Wire(new TElSSLServer()).receive(hello));

		// the client's certificate of that type, of a key the server's handler doesn't trust: bad_certificate
		// (a trusted one: anOpenPgpHandshakeWithTheLibrarysClientCompletes)
		w = new Wire(new TElSSLServer());
		w.server.addCertTypeHandler(pgpHandler(new TElSSLServerPGPCertificateTypeHandler(), keyring, new TElPGPKeyring()));
		w.server.setClientAuthentication(true);
		assertEquals(13, handshakeMessages(w.receive(hello)).get(2)[0]); // CertificateRequest
		byte[] cert = concat(bytes(11, 0, (n + 7) >> 8, n + 7, 0, (n + 4) >> 8, n + 4, 1, 0, n >> 8, n), key[0]);
		assertArrayEquals(bytes(21, 3, 3, 0, 2, 2, 42), w.receive(concat(bytes(22, 3, 3, cert.length >> 8, cert.length), cert)));
	}

	/**
	 * The library's TLS client, started as open starts it (behind its licence check), wired to the
	 * server of a Wire: its errors go to the Wire's, the data each side gets to got.
	 */
	static final class LibraryClient extends TElSSLClient
	{
		final Wire wire;
		final List<String> got = new java.util.ArrayList<String>();
		final ByteArrayOutputStream toServer = new ByteArrayOutputStream();
		byte[] in = new byte[0];

		LibraryClient(Wire W)
		{
			wire = W;
			setOnSend(new TSBSendEvent((TSBSendEvent.Callback) (Sender, Buffer) -> toServer.write(Buffer, 0, Buffer.length)));
			setOnReceive(new TSBReceiveEvent((TSBReceiveEvent.Callback) (Sender, Buffer, MaxSize, Written) -> {
				Written.value = Math.min(MaxSize, in.length);
				System.arraycopy(in, 0, Buffer, 0, Written.value);
				in = Arrays.copyOfRange(in, Written.value, in.length);
			}));
			setOnError(new TSBErrorEvent((TSBErrorEvent.Callback) (Sender, Code, Fatal, Remote) -> W.errors.add(Code)));
			setOnData(new TSBDataEvent((TSBDataEvent.Callback) (Sender, Buffer) -> got.add("client: " + new String(Buffer))));
			W.server.setOnData(new TSBDataEvent((TSBDataEvent.Callback) (Sender, Buffer) -> got.add("server: " + new String(Buffer))));
		}

		/** Sends the ClientHello; returns the server's answer to it. */
		byte[] start()
		{
			sslNegotiate(true);
			return toServer();
		}

		/** Hands what the client sent to the server; returns the server's answer. */
		byte[] toServer()
		{
			byte[] out = toServer.toByteArray();
			toServer.reset();
			return wire.receive(out);
		}

		/** Hands the server's bytes to the client. */
		void receive(byte[] Data)
		{
			in = Data;
			while (in.length > 0)
				dataAvailable();
		}

		/** Runs the handshake to its end, then sends "ping" to the server and "pong" back. */
		void handshakeAndExchange()
		{
			receive(start());
			while (toServer.size() > 0)
				receive(toServer());
			assertEquals(List.of(), wire.errors);
			assertTrue(getActive() && wire.server.getActive());
			sendData("ping".getBytes());
			toServer();
			wire.server.sendData("pong".getBytes());
			receive(wire.sent.toByteArray());
			assertEquals(List.of("server: ping", "client: pong"), got);
		}
	}

	/**
	 * Job: the library's TLS client and the server, each with an OpenPGP handler and a key made by
	 * importKeyMaterial, agree on OpenPGP certificates both ways (cert_type): each takes the other's
	 * key through its handler, the client signs its CertificateVerify with its handler's key, the
	 * server decrypts with its own, and data goes both ways.
	 */
	@Test
	void anOpenPgpHandshakeWithTheLibrarysClientCompletes()
	{
		TElPGPKeyring serverKeys = pgpKeyring(), clientKeys = pgpKeyring(), trusted = new TElPGPKeyring();
		trusted.addPublicKey(serverKeys.getSecretKeys(0).getPublicKey());
		trusted.addPublicKey(clientKeys.getSecretKeys(0).getPublicKey());
		Wire w = new Wire(new TElSSLServer());
		w.server.addCertTypeHandler(pgpHandler(new TElSSLServerPGPCertificateTypeHandler(), serverKeys, trusted));
		w.server.setClientAuthentication(true);
		w.server.setCipherSuitePriority(suiteIndex(0, 0x9C), 10); // RSA_WITH_AES_128_GCM_SHA256
		LibraryClient client = new LibraryClient(w);
		client.addCertTypeHandler(pgpHandler(new TElSSLClientPGPCertificateTypeHandler(), clientKeys, trusted));
		client.getExtensions().getServerCertificateType().addCertType(TElSSLCertificateType.ctPGP);
		client.getExtensions().getServerCertificateType().setEnabled(true);
		client.getExtensions().getClientCertificateType().addCertType(TElSSLCertificateType.ctPGP);
		client.getExtensions().getClientCertificateType().setEnabled(true);
		client.handshakeAndExchange();
		assertEquals(TElSSLCertificateType.ctPGP, client.getPeerExtensions().getServerCertificateType().getCertType());
		assertTrue(w.server.FClientVerified);
	}

	/** A server whose certificate has a DSA 2048/256 key (made with openssl), on DHE_DSS_WITH_AES_128_GCM_SHA256. */
	static Wire dsaServer() throws Exception
	{
		TElX509Certificate cert = new TElX509Certificate();
		cert.loadFromBuffer(TElSSLServerTest.class.getResourceAsStream("dsa-2048.cer").readAllBytes());
		cert.loadKeyFromBuffer(TElSSLServerTest.class.getResourceAsStream("dsa-2048.key").readAllBytes());
		TElMemoryCertStorage storage = new TElMemoryCertStorage();
		storage.add(cert, true);
		Wire w = new Wire(new TElSSLServer());
		w.server.setCertStorage(storage);
		w.server.setCipherSuitePriority(suiteIndex(0, 0xA2), 10);
		return w;
	}

	static LibraryClient trustingClient(Wire W)
	{
		LibraryClient client = new LibraryClient(W);
		client.setOnCertificateValidate(new TSBCertificateValidateEvent(
			(TSBCertificateValidateEvent.Callback) (Sender, Cert, Validate) -> Validate.value = true));
		return client;
	}

	/**
	 * Job: the library's TLS client takes the DSA signature of a DHE_DSS ServerKeyExchange in TLS 1.2,
	 * over the whole hash the signature names (not its first 20 bytes: Q has 256 bits), and completes
	 * the handshake; a signature with a changed byte is refused with handshake_failure, and nothing
	 * follows the alert (no key exchange or Finished for the ServerHelloDone after it).
	 */
	@Test
	void aDheDssHandshakeWithTheLibrarysClientCompletes() throws Exception
	{
		LibraryClient client = trustingClient(dsaServer());
		client.handshakeAndExchange();
		assertEquals(suiteIndex(0, 0xA2), client.getCipherSuite());
		assertEquals(16, client.getCurrentVersion());

		client = trustingClient(dsaServer());
		byte[] flight = client.start();
		assertEquals(14, flight[flight.length - 4]); // ServerHelloDone, after the ServerKeyExchange's signature
		flight[flight.length - 5] ^= 1;
		client.receive(flight);
		assertArrayEquals(bytes(21, 3, 3, 0, 2, 2, 40), client.toServer.toByteArray());
		assertFalse(client.getActive());
	}

	/** The library's client of Versions (4: TLS 1.0, 8: TLS 1.1) for a server with a P-256 certificate on ECDHE_ECDSA_WITH_AES_256_CBC_SHA. */
	static LibraryClient ecdsaClient(int Versions) throws Exception
	{
		Wire w = new Wire(new TElSSLServer());
		w.server.setCertStorage(ecStorage());
		w.server.setCipherSuitePriority(suiteIndex(0xC0, 0x0A), 10);
		LibraryClient client = trustingClient(w);
		client.setVersions((short) Versions);
		return client;
	}

	/**
	 * Job: the library's TLS client takes the ECDSA signature of an ECDHE_ECDSA ServerKeyExchange in
	 * TLS 1.0 and 1.1, over SHA-1 alone (RFC 4492 section 5.4, not the MD5 and SHA-1 of RSA), and
	 * completes the handshake; a signature with a changed byte is refused with handshake_failure.
	 */
	@Test
	void anEcdheEcdsaHandshakeOfTls10And11WithTheLibrarysClientCompletes() throws Exception
	{
		for (int versions : new int[] { 4, 8 })
		{
			LibraryClient client = ecdsaClient(versions);
			client.handshakeAndExchange();
			assertEquals(suiteIndex(0xC0, 0x0A), client.getCipherSuite());
			assertEquals(versions, client.getCurrentVersion());
		}
		LibraryClient client = ecdsaClient(4);
		byte[] flight = client.start();
		assertEquals(14, flight[flight.length - 4]);
		flight[flight.length - 5] ^= 1;
		client.receive(flight);
		assertArrayEquals(bytes(21, 3, 1, 0, 2, 2, 40), client.toServer.toByteArray());
		assertFalse(client.getActive());
	}
}
