package ObnoRix.SSLClient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLCommon.TSBSendEvent;
import org.junit.jupiter.api.Test;

/**
 * The parts of the TLS client that its licence check (in open) doesn't guard: the record layer, the
 * ServerHello with the suite and extensions it picks, the extensions of the ClientHello, the suite
 * list and the PRF.
 */
class TElSSLClientTest
{
	/** A client whose records go to Sent and come from In; errors go to Errors. */
	static final class Wire
	{
		final TElSSLClient client = new TElSSLClient();
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		final List<Integer> errors = new ArrayList<Integer>();
		byte[] in = new byte[0];

		Wire()
		{
			client.setOnSend(new TSBSendEvent((TSBSendEvent.Callback) (Sender, Buffer) -> sent.write(Buffer, 0, Buffer.length)));
			client.setOnReceive(new TSBReceiveEvent((TSBReceiveEvent.Callback) (Sender, Buffer, MaxSize, Written) -> {
				Written.value = Math.min(MaxSize, in.length);
				System.arraycopy(in, 0, Buffer, 0, Written.value);
				in = java.util.Arrays.copyOfRange(in, Written.value, in.length);
			}));
			client.setOnError(new TSBErrorEvent((TSBErrorEvent.Callback) (Sender, Code, Fatal, Remote) -> errors.add(Code)));
			client.tls1Init();
		}

		/** Hands Record to the client, as the server's bytes. */
		void receive(byte[] Record)
		{
			in = Record;
			while (in.length > 0)
				client.dataAvailable();
		}
	}

	static byte[] bytes(int... b)
	{
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) b[i];
		return r;
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.write(p, 0, p.length);
		return o.toByteArray();
	}

	/** A TLS 1.2 record of a ServerHello: version 3.3, a random, no session ID, the suite, no compression, the extensions. */
	static byte[] serverHelloRecord(int First, int Second, byte[] Extensions)
	{
		byte[] body = concat(bytes(3, 3), new byte[32], bytes(0, First, Second, 0), bytes(Extensions.length >> 8, Extensions.length),
			Extensions);
		byte[] msg = concat(bytes(2, 0, body.length >> 8, body.length), body);
		return concat(bytes(22, 3, 3, msg.length >> 8, msg.length), msg);
	}

	@Test
	void serverHelloPicksVersionSuiteAndExtensions()
	{
		Wire w = new Wire();
		w.client.getExtensions().getHeartbeat().setEnabled(true);
		// renegotiation_info (empty), ec_point_formats (uncompressed), heartbeat (peer allowed to send), SessionTicket, type 0x1234
		w.receive(serverHelloRecord(0xC0, 0x2F, bytes(0xFF, 0x01, 0, 1, 0, 0, 0x0B, 0, 2, 1, 0, 0, 0x0F, 0, 1, 1, 0, 0x23, 0, 0,
			0x12, 0x34, 0, 1, 7)));
		assertEquals(List.of(), w.errors);
		assertEquals(TSSL3State.st3ServerHelloReceived, w.client.FTLS1State);
		assertEquals(16, w.client.getCurrentVersion());
		TSSL3CipherSuite suite = w.client.FTLS1CurrentCipherSuite;
		assertEquals(TSBKeyExchangeAlgorithm.kaECDHE_RSA, suite.KeyExchangeAlgorithm);
		assertEquals(TSBEncryptAlgorithm.eaAES128GCM, suite.EncryptAlgorithm);
		assertTrue(suite.AEADCipher);
		assertEquals(16, suite.KeySize);
		assertEquals(4, suite.IVSize);
		assertEquals(28932, suite.PRFHashAlgorithm);
		assertTrue(w.client.getPeerExtensions().getRenegotiationInfo().getEnabled());
		assertTrue(w.client.getPeerExtensions().getECPoints().getPointType((byte) 0));
		assertTrue(w.client.getPeerExtensions().getStatelessTLS());
		// the peer lets us send heartbeat requests: one goes out (type 1, 16 payload and 16 padding bytes)
		assertTrue(w.client.sendKeepAlive());
		assertArrayEquals(bytes(24, 3, 3, 0, 35, 1, 0, 16), java.util.Arrays.copyOf(w.sent.toByteArray(), 8));
		assertEquals(1, w.client.getPeerExtensions().getOtherCount());
		assertEquals(0x1234, w.client.getPeerExtensions().getOtherExtension(0).getExtensionType());
		assertArrayEquals(bytes(7), w.client.getPeerExtensions().getOtherExtension(0).getExtensionData());
	}

	/** Job: with truncated_hmac taken by both sides, a record's content is all the bytes before its 10-byte MAC. */
	@Test
	void aTruncatedHmacRecordKeepsAllItsContent() throws Exception
	{
		Wire w = new Wire();
		for (short i = 0; i < SBSSLClient.TLS1Suites.length; i++)
			if (SBSSLClient.TLS1SuitesFirsts[i] == 0 && SBSSLClient.TLS1SuitesSeconds[i] == 2)
				w.client.setCipherSuite(SBSSLClient.TLS1Suites[i], true); // TLS_RSA_WITH_NULL_SHA
		w.client.getExtensions().getTruncatedHMAC().setEnabled(true);
		// renegotiation_info (empty), truncated_hmac
		w.receive(serverHelloRecord(0, 2, bytes(0xFF, 0x01, 0, 1, 0, 0, 4, 0, 0)));
		assertEquals(List.of(), w.errors);
		w.client.FTLS1State = TSSL3State.st3EncryptedDataTransfer;
		byte[] key = new byte[20];
		w.client.FTLS1ServerWriteMACSecret = key;
		w.client.FTLS1ClientWriteMACSecret = key;
		w.client.FTLS1ServerSeqNum = 0; // as after the server's ChangeCipherSpec
		List<byte[]> data = new ArrayList<byte[]>();
		w.client.setOnData(new ObnoRix.SSLCommon.TSBDataEvent((ObnoRix.SSLCommon.TSBDataEvent.Callback) (Sender, Buffer) -> data.add(Buffer)));
		byte[] content = "hello, world".getBytes("US-ASCII");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		mac.update(concat(new byte[8], bytes(23, 3, 3, 0, content.length), content));
		byte[] body = concat(content, java.util.Arrays.copyOf(mac.doFinal(), 10));
		w.receive(concat(bytes(23, 3, 3, 0, body.length), body));
		assertEquals(List.of(), w.errors);
		assertEquals(1, data.size());
		assertArrayEquals(content, data.get(0));
	}

	/** Job: an SSL 2 SERVER-HELLO of version 0x0002 (RSA certificate, RC4_128_WITH_MD5) is answered with a CLIENT-MASTER-KEY. */
	@Test
	void ssl2ServerHelloOfVersion2IsAnsweredWithTheMasterKey() throws Exception
	{
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair key = g.generateKeyPair();
		byte[] cert = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(new org.bouncycastle.asn1.x500.X500Name("CN=s"),
			java.math.BigInteger.ONE, new java.util.Date(), new java.util.Date(System.currentTimeMillis() + 86_400_000L),
			new org.bouncycastle.asn1.x500.X500Name("CN=s"), key.getPublic())
			.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded();
		Wire w = new Wire();
		w.client.ssl2Initialize();
		w.client.setOnCertificateValidate(new ObnoRix.SSLCommon.TSBCertificateValidateEvent(
			(ObnoRix.SSLCommon.TSBCertificateValidateEvent.Callback) (Sender, Cert, Validate) -> Validate.value = true));
		// SERVER-HELLO, no session hit, X.509, version 0x0002, the lengths, the certificate, one suite, a 16-byte connection ID
		w.client.ssl2ParseServerHello(concat(bytes(4, 0, 1, 0, 2, cert.length >> 8, cert.length, 0, 3, 0, 16), cert, bytes(1, 0, 0x80),
			new byte[16]));
		assertEquals(List.of(), w.errors);
		assertEquals(2, w.sent.toByteArray()[2]); // CLIENT-MASTER-KEY
	}

	/** Job: a server's RSA key is read from its certificate when an ECDSA CA signed it. */
	@Test
	void anRSAKeySignedWithECDSAIsReadAsRSA() throws Exception
	{
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair key = g.generateKeyPair();
		byte[] cert = TestCertificates.certificate("CN=ca", TestCertificates.keyPair().getPrivate(), "CN=s", key);
		TElSSLClient client = new TElSSLClient();
		client.getKeyFromCertificate(cert, false);
		assertTrue(client.FKeyAvailable);
		assertEquals(((java.security.interfaces.RSAPublicKey) key.getPublic()).getModulus(), new java.math.BigInteger(1, client.FRSAParams.getPublicModulus()));
	}

	@Test
	void strictModeRefusesAServerWithoutRenegotiationInfo()
	{
		Wire w = new Wire();
		w.client.setRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode.rapmStrict);
		w.receive(serverHelloRecord(0xC0, 0x2F, new byte[0]));
		// a fatal handshake_failure alert, in the clear
		assertArrayEquals(bytes(21, 3, 3, 0, 2, 2, 40), w.sent.toByteArray());
		assertEquals(List.of(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure)), w.errors);
		assertEquals(TSBAlertDescription.adHandshakeFailure, SBSSLCommon.convertSSLError((byte) 40));
	}

	/** Job: with deflate negotiated, an alert of the data phase goes out as the deflated alert. */
	@Test
	void aDeflatedAlertCarriesItsBody() throws Exception
	{
		Wire w = new Wire();
		byte[] hello = serverHelloRecord(0xC0, 0x2F, new byte[0]);
		hello[46] = 1; // compression method: deflate
		w.receive(hello);
		ObnoRix.Base.SBZlib.initializeCompression(w.client.FTLS1ZlibOutputCtx, 9);
		w.client.FOutputCrypto = new ObnoRix.Base.TElSymmetricCryptoFactory().createInstance(28682, ObnoRix.Base.TSBSymmetricCryptoMode.cmDefault);
		w.client.FOutputCrypto.setKeyMaterial(new ObnoRix.Base.TElSymmetricKeyMaterial(null)); // no cipher, so the record shows
		w.client.FOutputCrypto.initializeEncryption();
		w.client.FTLS1State = TSSL3State.st3EncryptedDataTransfer;
		w.sent.reset();
		w.client.tls1SendAlert(ObnoRix.SSLCommon.TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
		byte[] record = w.sent.toByteArray();
		java.util.zip.Inflater inflater = new java.util.zip.Inflater();
		inflater.setInput(record, 5, record.length - 5);
		byte[] body = new byte[8];
		assertArrayEquals(bytes(2, 10), java.util.Arrays.copyOf(body, inflater.inflate(body)));
	}

	@Test
	void clientHelloExtensionsAreEncodedAsTheRfcsSay()
	{
		TElSSLClient c = new TElSSLClient();
		c.getExtensions().getRenegotiationInfo().setEnabled(true);
		c.getExtensions().getSignatureAlgorithms().setEnabled(true);
		c.getExtensions().getSignatureAlgorithms().setCount(1);
		c.getExtensions().getSignatureAlgorithms().setHashAlgorithm(0, 4);
		c.getExtensions().getSignatureAlgorithms().setSigAlgorithm(0, 3);
		byte[][] out = new byte[1][];
		c.tls1WriteExtensions(out);
		ByteArrayOutputStream curves = new ByteArrayOutputStream();
		for (int i = 1; i <= 28; i++)
			curves.write(bytes(0, i), 0, 2);
		byte[] exts = concat(bytes(0, 10, 0, 58, 0, 56), curves.toByteArray(), // elliptic_curves 1..28
			bytes(0, 11, 0, 4, 3, 0, 1, 2), // ec_point_formats
			bytes(0xFF, 0x01, 0, 1, 0), // renegotiation_info, empty
			bytes(0, 13, 0, 4, 0, 2, 4, 3)); // signature_algorithms: sha256/ecdsa
		assertArrayEquals(concat(bytes(exts.length >> 8, exts.length), exts), out[0]);
	}

	@Test
	void offeredSuitesAreTheEnabledOnesByPriority()
	{
		TElSSLClient c = new TElSSLClient();
		for (short i = 0; i < SBSSLCommon.CIPHER_SUITE_COUNT; i++)
			c.setCipherSuite(i, false);
		short ecdhe = 0, rsa = 0;
		for (short i = 0; i < SBSSLClient.TLS1Suites.length; i++)
			if (SBSSLClient.TLS1SuitesFirsts[i] == (byte) 0xC0 && SBSSLClient.TLS1SuitesSeconds[i] == 0x2F)
				ecdhe = SBSSLClient.TLS1Suites[i];
			else if (SBSSLClient.TLS1SuitesFirsts[i] == 0 && SBSSLClient.TLS1SuitesSeconds[i] == 0x2F)
				rsa = SBSSLClient.TLS1Suites[i];
		c.setCipherSuite(ecdhe, true);
		c.setCipherSuite(rsa, true);
		c.setCipherSuitePriority(rsa, 10);
		c.tls1GetCipherSuites();
		assertEquals(2, c.FTLS1CipherSuites.length);
		assertEquals(0x2F, c.FTLS1CipherSuites[0].Second);
		assertEquals(0, c.FTLS1CipherSuites[0].First);
		assertEquals((byte) 0xC0, c.FTLS1CipherSuites[1].First);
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
		return java.util.Arrays.copyOf(out.toByteArray(), Bytes);
	}

	@Test
	void prfIsPHashOfTls12AndTheMd5Sha1MixBefore() throws Exception
	{
		TElSSLClient c = new TElSSLClient();
		c.tls1Init(); // TLS 1.2
		byte[] secret = bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15);
		byte[] label = "test label".getBytes("US-ASCII");
		byte[] seed = bytes(0xA0, 0xBA, 0x9F, 0x93, 0x6C, 0xDA, 0x31, 0x18);
		c.FTLS1CurrentCipherSuite.PRFHashAlgorithm = 28932;
		assertArrayEquals(pHash("HmacSHA256", secret, concat(label, seed), 100), c.tls1PRF(secret, label, seed, 100));
		c.setVersions((short) 4);
		c.tls1Init(); // TLS 1.0
		byte[] md5 = pHash("HmacMD5", java.util.Arrays.copyOfRange(secret, 0, 8), concat(label, seed), 50);
		byte[] sha = pHash("HmacSHA1", java.util.Arrays.copyOfRange(secret, 7, 15), concat(label, seed), 50);
		for (int i = 0; i < 50; i++)
			md5[i] ^= sha[i];
		assertArrayEquals(md5, c.tls1PRF(secret, label, seed, 50));
	}

	@Test
	void serverChainIsValidatedAgainstTheTrustedStorage() throws Exception
	{
		KeyPair caKey = TestCertificates.keyPair();
		KeyPair leafKey = TestCertificates.keyPair();
		TElX509Certificate ca = new TElX509Certificate();
		ca.loadFromBuffer(TestCertificates.certificate("CN=CA", caKey.getPrivate(), "CN=CA", caKey));
		TElX509Certificate leaf = new TElX509Certificate();
		leaf.loadFromBuffer(TestCertificates.certificate("CN=CA", caKey.getPrivate(), "CN=server", leafKey));
		TElX509CertificateChain chain = new TElX509CertificateChain();
		chain.add(leaf);
		TElSSLClient c = new TElSSLClient();
		c.setChain(chain);
		TElMemoryCertStorage trusted = new TElMemoryCertStorage();
		c.setCertStorage(trusted);
		TSBCertificateValidity[] validity = new TSBCertificateValidity[1];
		int[] reason = new int[1];
		c.internalValidate(validity, reason);
		assertEquals(TSBCertificateValidity.cvInvalid, validity[0]);
		assertEquals(1 << 5, reason[0]); // unknown CA
		trusted.add(ca, false);
		c.internalValidate(validity, reason);
		assertEquals(TSBCertificateValidity.cvOk, validity[0]);
		assertEquals(0, reason[0]);
	}
}
