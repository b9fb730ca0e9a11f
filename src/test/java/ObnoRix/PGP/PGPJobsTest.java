package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PGPJobsTest {
	/** A public key and a cleartext signed message made by GnuPG 2.2 (RSA 2048, SHA-256). */
	static final String GPG_KEY = "-----BEGIN PGP PUBLIC KEY BLOCK-----\n\n"
		+ "mQENBGsjR+oBCACpccpwm5nsTlNGyxa3g0lDLpk9yV8o8G8RU5vFEQ7IvFYcE4VV\n"
		+ "RvTRhJWmsj9368rdfsq8eYZiQTvKbcGfvkjcPC1lfk0gmVS8oLlBmxGEENDk8N3G\n"
		+ "oMnPU2KLxXdOl5qSMqB6+WfuNqG/Ibk25zm7O1HxMUIsrhSpB/4UHhJdi8mCUxvz\n"
		+ "NHUEs90cNmw/fHVkUTY7mxGz1Y5UAmiQ4u+rbYGFIWkMkW4F6TFR1vyGk0xEUZGJ\n"
		+ "R8n49N+cYt/i1epNkDtVEptjqoJJTmkqY17Ss09svKw0xk06+6ih509HRGXPl3q+\n"
		+ "Uno4xRCJrafqi7l4N6j4P8kahDhwJO2m4hNTABEBAAG0HFRlc3QgVXNlciA8dGVz\n"
		+ "dEBleGFtcGxlLmNvbT6JAU4EEwEKADgWIQRo56MP8fjVRXB4i6EF8W+/2E4vPgUC\n"
		+ "ayNH6gIbAwULCQgHAgYVCgkICwIEFgIDAQIeAQIXgAAKCRAF8W+/2E4vPsH3B/9u\n"
		+ "a8E9Q90MlTc6lb3gfZeyDSjjKl56bLk6qISffAVkqd+pQAC3GOkBH8aLE0i0Xmuy\n"
		+ "socLA2Ml9uzc1rTvR+KqzWi/+DBOKoUQgwTilM046/1AHgDpnjsVFJwyjAjl8Fdp\n"
		+ "mhc5zggnYskJcscxFBn4ODWCxLsUq+EIi+J9log/abvcTi8i/w9IiUArAqQtk6k7\n"
		+ "IMERi5am1/7qxdIxNamreBweeKEl997mJ+yVr3eV43Z4RbSiqqMNkFfY1wKuNh0T\n"
		+ "6efYjBJmhj6Yd069JG7+a5IcUneZkhS5VX3kueJtaikk7Bg7JuwRNdNRnO+Knvqh\n"
		+ "ZOaql1K/GAcKtbBg9olj\n=PDOs\n-----END PGP PUBLIC KEY BLOCK-----\n";
	static final String GPG_SIGNED = "-----BEGIN PGP SIGNED MESSAGE-----\nHash: SHA256\n\nSigned by gpg\nline two\n"
		+ "-----BEGIN PGP SIGNATURE-----\n\n"
		+ "iQEzBAEBCAAdFiEEaOejD/H41UVweIuhBfFvv9hOLz4FAmsjR+oACgkQBfFvv9hO\n"
		+ "Lz7CDgf+Mh8lWM3IO3/G3P1/CS9zRN6jTiM3eJvVDjdsjlTfQebdIGkVi0qcG/fs\n"
		+ "tbMpMPTPo7miedgiGuKpqPYZfwSyLVnl/ATOXLKnf8tkRelAlqj6kvD8WaPwtsEo\n"
		+ "6CeuU+f0qXGfnebDY/R6gxU4utFV+r3FFkrWDa7RyxxC4U1LDf8NsFD4B/nUMXuz\n"
		+ "Zgf7WL8c/xKUTXlf2bmEP/awas2z7suHhHZKdvVX8lKC1JeZJMJZVmbLGeFlVzTl\n"
		+ "nRYR49Z1IUyWxoTmxzLuC/JK0EcUJnJVCriCKGODf1DlIvY2l/8qTSScjq6u+Nn4\n"
		+ "5zvFWGISBy9lSHiOK/Xrgt6Xx8tFiA==\n=R7fn\n-----END PGP SIGNATURE-----\n";
	/** "hello from gpg\n" encrypted by GnuPG with the passphrase "open sesame" (AES-256, MDC). */
	static final String GPG_SYMMETRIC = "8c0c040901026b2c94191c238423d2450140bd603a3b779cd08a9c5718a9f2914f5cfae1212ddeb82e6f"
		+ "30fc0310745fc0d9938b412dc2b3538125124ec38f48b636224a94002b319a4657fd98a2a008a2095048c0";

	/** A GnuPG 2.2 RSA 1024 primary key and signing subkey (packets only), and the subkey's class 0x19 signature over them. */
	static final String GPG_KEY_AND_SUBKEY = "988d046b2442af010400acd06b93788ea3b4c95cd788ba06ea89d50e46b5ff867108ffc26e7714980c83157913779838"
		+ "d87eeaefb199c4d5f534b3940a3dfa5fe023fd1c3ad24c3ab507923c7153e629b1c868a4f7f8244699cf2a47e02a0f3f"
		+ "67ccf4ab40d03a6d7577ced55a729f426f94628e99f5f57ae2de73776198b81c0eb96b473ab60ac0b8e70011010001b8"
		+ "8d046b2442af010400c23a5bb4677e317d503fb03bc860d1dd27e4f3e9cf2f62c64a49720eb4c46f1d73f14c3f61f607"
		+ "299373c0d1a36660b5f8c951b8cdb570c774120348e127131cc62d44e0bcf50763d4e7a9a98fdaa144f83b43ce167ddf"
		+ "92611e0788321d462cd11fd43898bb7812b125d8ba83eb40d29e1fb34c2baec6557a19300138fb47770011010001";
	static final String GPG_PRIMARY_BINDING = "c2b30419010a001d162104ee80166759a2cba208feccc9d8fe5cc5483e9efa05026b2442af000a0910d8fe5cc5483e9e"
		+ "fa01b4040092cbe40450192a25d4dc2a10ec1b4c8e6f0541e5ea347e0ede199c83982ec9eac25705d8eb74520db63abe"
		+ "c9d2f7c0f06e7076720ea500e60e6892e9a9be43758e5330973ea35f53f855d8fb67eb1c8d576070511d7201f7421758"
		+ "9a485e7fa4b55894ef6188f86e0511ccac2e115f2ac23952e8ffbd1f24d8cdb98e73c2756b";

	static TElPGPSecretKey Secret;
	static TElPGPKeyring Ring;

	@BeforeAll
	static void makeKey() {
		TElRSAKeyMaterial Material = new TElRSAKeyMaterial();
		Material.generate(1024);
		Secret = new TElPGPSecretKey();
		Secret.importKeyMaterial(Material, new Date(), -1, 0);
		Ring = new TElPGPKeyring();
		Ring.addSecretKey(Secret);
	}

	/** Runs Stream over Input as a user does: process, then dataAvailable until OnFinish. */
	static byte[] run(TElPGPStream Stream, byte[] Input) {
		TElMemoryStream In = stream(Input);
		TElMemoryStream Out = new TElMemoryStream();
		final boolean[] Finished = { false };
		Stream.setOnRead(new TSBPGPReadEvent(new TElPGPStreamIO(In), "read",
			new Class[] { TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class }));
		Stream.setOnWrite(new TSBPGPWriteEvent(new TElPGPStreamIO(Out), "write",
			new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
		Stream.setOnFinish(new TNotifyEvent(new TNotifyEvent.Callback() {
			public void tNotifyEventCallback(TObject Sender) {
				Finished[0] = true;
			}
		}));
		Stream.process(null, null);
		for (int i = 0; !Finished[0]; i++) {
			assertTrue(i < 100, "stream does not finish");
			Stream.dataAvailable();
		}
		return bytes(Out);
	}

	static TElMemoryStream stream(byte[] Data) {
		TElMemoryStream S = new TElMemoryStream();
		S.write(Data, 0, Data.length);
		S.setPosition(0);
		return S;
	}

	static byte[] bytes(TElMemoryStream S) {
		byte[] B = new byte[(int) S.getLength()];
		S.setPosition(0);
		S.read(B, 0, B.length);
		return B;
	}

	static TSBPGPSignatureValidity[] verify(TElPGPKeyring Keyring, String Signed, StringBuilder Text) {
		final TSBPGPSignatureValidity[][] Result = { null };
		TElPGPClearTextVerifyingStream Verifier = new TElPGPClearTextVerifyingStream();
		Verifier.setKeyring(Keyring);
		Verifier.setOnSignatures(new TSBPGPSignaturesEvent(new TSBPGPSignaturesEvent.Callback() {
			public void tsbpgpSignaturesEventCallback(TObject Sender, TElPGPSignature[] Sigs, TSBPGPSignatureValidity[] Vals) {
				Result[0] = Vals.clone();
			}
		}));
		Text.append(new String(run(Verifier, Signed.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
		return Result[0];
	}

	@Test
	void licensedComponentsEndInLicenseError() {
		TElPGPKeyring Keyring = new TElPGPKeyring();
		assertThrows(EElLicenseError.class, () -> Keyring.load(stream(GPG_KEY.getBytes(StandardCharsets.US_ASCII)), null, true));
		assertThrows(EElLicenseError.class, () -> Ring.save(new TElMemoryStream(), null, true));
		assertThrows(EElLicenseError.class, () -> new TElPGPSecretKey().generate("pass", 1024, 1, false, 0));
		TElPGPWriter Writer = new TElPGPWriter(null);
		Writer.setSigningKeys(Ring);
		assertThrows(EElLicenseError.class, () -> Writer.sign(stream(new byte[] { 1 }), new TElMemoryStream(), true, 0));
		assertThrows(EElLicenseError.class, () -> new TElPGPReader(null).decryptAndVerify(stream(GPG_SIGNED.getBytes(StandardCharsets.US_ASCII)), 0));
	}

	@Test
	void exportsAndImportsArmoredKey() {
		TElMemoryStream Out = new TElMemoryStream();
		Secret.getPublicKey().saveToStream(Out, true);
		String Armored = new String(bytes(Out), StandardCharsets.US_ASCII);
		assertTrue(Armored.startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----\r\n"), Armored);
		TElPGPPublicKey Imported = new TElPGPPublicKey();
		Out.setPosition(0);
		Imported.loadFromStream(Out);
		assertArrayEquals(Secret.keyID(), Imported.keyID());
		assertArrayEquals(Secret.keyFP(), Imported.keyFP());
		assertEquals(1024, Imported.getBitsInKey());
	}

	/** A stream of two keys reads the first one. */
	@Test
	void loadsFirstOfTwoKeys() {
		TElMemoryStream Out = new TElMemoryStream();
		Secret.getPublicKey().saveToStream(Out, false);
		Out.write(java.util.HexFormat.of().parseHex(GPG_KEY_AND_SUBKEY), 0, GPG_KEY_AND_SUBKEY.length() / 2);
		Out.setPosition(0);
		TElPGPPublicKey Key = new TElPGPPublicKey();
		Key.loadFromStream(Out);
		assertArrayEquals(Secret.keyID(), Key.keyID());
		assertEquals(0, Key.getSubkeyCount());
	}

	@Test
	void readsAndVerifiesGnuPGKeyAndSignature() {
		TElPGPPublicKey Key = new TElPGPPublicKey();
		Key.loadFromStream(stream(GPG_KEY.getBytes(StandardCharsets.US_ASCII)));
		assertEquals("05F16FBFD84E2F3E", SBUtils.binaryToString(Key.keyID()));
		assertEquals("Test User <test@example.com>", Key.getUserID(0).getName());
		// the self-signature carries a subpacket (33) RFC 4880 does not define, which is hashed too
		assertTrue(Key.verify(Key, Key.getUserID(0), Key.getUserID(0).getSignature(0)));
		TElPGPKeyring Keyring = new TElPGPKeyring();
		Keyring.addPublicKey(Key);
		StringBuilder Text = new StringBuilder();
		assertArrayEquals(new TSBPGPSignatureValidity[] { TSBPGPSignatureValidity.svValid }, verify(Keyring, GPG_SIGNED, Text));
		assertEquals("Signed by gpg\r\nline two", Text.toString());
	}

	@Test
	void signatureWithDefaultsCarriesItsCreationTime() {
		byte[] Data = "signed data\n".getBytes(StandardCharsets.US_ASCII);
		TElHashFunction Hash = new TElHashFunction(28932, null);
		Hash.update(Data);
		long Before = System.currentTimeMillis() / 1000 * 1000;
		TElPGPSignature Sig = new TElPGPSignature();
		Secret.sign(Hash, Sig, 0);
		TElMemoryStream Out = new TElMemoryStream();
		Sig.saveToStream(Out);
		Out.setPosition(0);
		TElPGPSignature Back = new TElPGPSignature();
		Back.loadFromStream(Out);
		assertTrue(Back.getCreationTime().getTime() >= Before, Back.getCreationTime().toString());
		TElHashFunction Check = new TElHashFunction(28932, null);
		Check.update(Data);
		assertTrue(Secret.getPublicKey().verify(Check, Back));
	}

	/** A loaded signature that takes another's values over keeps only that one's subpackets. */
	@Test
	void assignOntoALoadedSignatureReplacesItsSubpackets() {
		TElHashFunction Hash = new TElHashFunction(28932, null);
		Hash.update(new byte[] { 1 });
		TElPGPSignature Sig = new TElPGPSignature();
		Secret.sign(Hash, Sig, 0);
		TElMemoryStream Out = new TElMemoryStream();
		Sig.saveToStream(Out);
		TElPGPSignature Back = new TElPGPSignature();
		Back.loadFromStream(stream(bytes(Out)));
		Back.assign(Sig);
		TElMemoryStream Again = new TElMemoryStream();
		Back.saveToStream(Again);
		assertArrayEquals(bytes(Out), bytes(Again));
	}

	@Test
	void generatedKeyTakesASelfCertifiedUserID() {
		TElRSAKeyMaterial Material = new TElRSAKeyMaterial();
		Material.generate(1024);
		TElPGPSecretKey Key = new TElPGPSecretKey();
		Key.importKeyMaterial(Material, new Date(), -1, 0);
		TElPGPUserID User = new TElPGPUserID();
		User.setName("Jürgen <j@example.org>");
		assertEquals(0, Key.getPublicKey().addUserID(User));
		TElMemoryStream Out = new TElMemoryStream();
		Key.getPublicKey().saveToStream(Out, true);
		Out.setPosition(0);
		TElPGPPublicKey Imported = new TElPGPPublicKey();
		Imported.loadFromStream(Out);
		assertEquals(1, Imported.getUserIDCount());
		TElPGPUserID Back = Imported.getUserID(0);
		assertEquals("Jürgen <j@example.org>", Back.getName());
		assertTrue(Imported.verify(Imported, Back, Back.getSignature(0)));
	}

	@Test
	void signsAndVerifiesCleartext() {
		TElPGPSigningStream Signer = new TElPGPSigningStream();
		Signer.setKeyring(Ring);
		String Signed = new String(run(Signer, "Pay Bob 10\n-- not a signature\n".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		assertTrue(Signed.contains("\r\n- -- not a signature\r\n"), Signed);
		StringBuilder Text = new StringBuilder();
		assertArrayEquals(new TSBPGPSignatureValidity[] { TSBPGPSignatureValidity.svValid }, verify(Ring, Signed, Text));
		assertEquals("Pay Bob 10\r\n-- not a signature\r\n", Text.toString());
		assertArrayEquals(new TSBPGPSignatureValidity[] { TSBPGPSignatureValidity.svCorrupted },
			verify(Ring, Signed.replace("Bob 10", "Bob 90"), new StringBuilder()));
		assertArrayEquals(new TSBPGPSignatureValidity[] { TSBPGPSignatureValidity.svNoKey },
			verify(new TElPGPKeyring(), Signed, new StringBuilder()));
	}

	@Test
	void encryptsAndDecryptsWithKeyAndDetectsTampering() {
		byte[] Plain = "a secret for the key holder".getBytes(StandardCharsets.UTF_8);
		TElPGPEncryptingStream Encrypter = new TElPGPEncryptingStream();
		Encrypter.setKeyring(Ring);
		Encrypter.setAlgorithm(9);
		Encrypter.setIntegrityProtected(true);
		byte[] Cipher = run(Encrypter, Plain);
		TElPGPDecryptingStream Decrypter = new TElPGPDecryptingStream();
		Decrypter.setKeyring(Ring);
		assertArrayEquals(Plain, run(Decrypter, Cipher));
		assertTrue(Decrypter.getIntegrityProtected());
		Cipher[Cipher.length - 5] ^= 1;
		TElPGPDecryptingStream Again = new TElPGPDecryptingStream();
		Again.setKeyring(Ring);
		assertThrows(EElPGPIntegrityViolationException.class, () -> run(Again, Cipher));
	}

	@Test
	void decryptsGnuPGPassphraseMessage() {
		TElPGPDecryptingStream Decrypter = new TElPGPDecryptingStream();
		Decrypter.setOnPassphrase(new TSBPGPPassphraseEvent(new TSBPGPPassphraseEvent.Callback() {
			public void tsbpgpPassphraseEventCallback(TObject Sender, TSBString Passphrase, TSBBoolean Cancel) {
				Passphrase.value = "open sesame";
			}
		}));
		byte[] Literal = run(Decrypter, java.util.HexFormat.of().parseHex(GPG_SYMMETRIC));
		// the payload is a literal data packet (tag 11) holding the text
		assertEquals(0xAC, Literal[0] & 0xFF);
		assertTrue(new String(Literal, StandardCharsets.US_ASCII).endsWith("hello from gpg\n"));
	}

	@Test
	void armorsAndDearmors() {
		byte[] Data = "Hello, OpenPGP!\r\nSecond line\r\n".getBytes(StandardCharsets.UTF_8);
		TElPGPArmoringStream Armoring = new TElPGPArmoringStream();
		Armoring.setBoundary("PGP MESSAGE");
		String Armored = new String(run(Armoring, Data), StandardCharsets.US_ASCII);
		// the CRC-24 of RFC 4880, 6.1 of Data is 0xE034AE
		assertEquals("-----BEGIN PGP MESSAGE-----\r\n\r\nSGVsbG8sIE9wZW5QR1AhDQpTZWNvbmQgbGluZQ0K\r\n=4DSu\r\n-----END PGP MESSAGE-----", Armored);
		TElPGPDearmoringStream Dearmoring = new TElPGPDearmoringStream();
		assertArrayEquals(Data, run(Dearmoring, Armored.getBytes(StandardCharsets.US_ASCII)));
		assertEquals("PGP MESSAGE", Dearmoring.getBoundary());
		assertThrows(EElPGPInvalidCRCException.class,
			() -> run(new TElPGPDearmoringStream(), Armored.replace("=4DSu", "=4DSv").getBytes(StandardCharsets.US_ASCII)));
	}

	/** A primary key binding signature (class 0x19) of a subkey covers the primary key, then the subkey. */
	@Test
	void primaryKeyBindingSignatureOfASubkey() {
		TElPGPPublicKey Key = new TElPGPPublicKey();
		Key.loadFromStream(stream(java.util.HexFormat.of().parseHex(GPG_KEY_AND_SUBKEY)));
		TElPGPSignature ByGpg = new TElPGPSignature();
		ByGpg.loadFromStream(stream(java.util.HexFormat.of().parseHex(GPG_PRIMARY_BINDING)));
		assertTrue(Key.getSubkey(0).verify(Key, ByGpg));

		TElRSAKeyMaterial Material = new TElRSAKeyMaterial();
		Material.generate(1024);
		TElPGPSecretSubkey Sub = new TElPGPSecretSubkey();
		Sub.importKeyMaterial(Material, new Date(), -1, 0);
		TElPGPSignature Sig = new TElPGPSignature();
		Sub.sign(Secret.getPublicKey(), Sig, null);
		TElMemoryStream Out = new TElMemoryStream();
		Sig.saveToStream(Out);
		Out.setPosition(0);
		TElPGPSignature Back = new TElPGPSignature();
		Back.loadFromStream(Out);
		assertTrue(Sub.getPublicKey().verify(Secret.getPublicKey(), Back));
	}

	/** With passphrases only, each passphrase packet names the cipher that wraps the session key. */
	@Test
	void decryptsMessageForTwoPassphrasesWithItsOwnPassphraseCipher() {
		byte[] Plain = "for two passphrases".getBytes(StandardCharsets.UTF_8);
		TElPGPEncryptingStream Encrypter = new TElPGPEncryptingStream();
		Encrypter.getPassphrases().add("first");
		Encrypter.getPassphrases().add("second");
		Encrypter.setAlgorithm(9);
		Encrypter.setPassphraseAlgorithm(7);
		byte[] Cipher = run(Encrypter, Plain);
		final int[] Asked = { 0 };
		TElPGPDecryptingStream Decrypter = new TElPGPDecryptingStream();
		Decrypter.setOnPassphrase(new TSBPGPPassphraseEvent(new TSBPGPPassphraseEvent.Callback() {
			public void tsbpgpPassphraseEventCallback(TObject Sender, TSBString Passphrase, TSBBoolean Cancel) {
				Passphrase.value = "second";
				// asked again only when the first answer failed
				TSBBoolean.assign(Asked[0]++ > 0).fpcDeepCopy(Cancel);
			}
		}));
		assertArrayEquals(Plain, run(Decrypter, Cipher));
	}

	/** Without a passphrase handler a passphrase message ends in an error instead of asking forever. */
	@Test
	void passphraseMessageWithoutAHandlerFails() {
		TElPGPDecryptingStream Decrypter = new TElPGPDecryptingStream();
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertThrows(EElPGPDecryptionStreamException.class,
			() -> run(Decrypter, java.util.HexFormat.of().parseHex(GPG_SYMMETRIC))));
	}

	/** In compatibility text mode a line ending split across updates, or left at the end, is hashed as one CRLF. */
	@Test
	void compatibilityTextHashesEachLineEndingAsCRLF() {
		TElPGPHashingPool Pool = new TElPGPHashingPool();
		Pool.setDataIsText(true);
		Pool.setCompMode(true);
		Pool.add(8, false);
		Pool.update("ab\r".getBytes(StandardCharsets.US_ASCII), 0, 3);
		Pool.update("\ncd\n".getBytes(StandardCharsets.US_ASCII), 0, 4);
		Pool.nFinalize();
		TElHashFunction Check = new TElHashFunction(28932, null);
		Check.update("ab\r\ncd\r\n".getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(Check.finish(), Pool.getHashFunctions(0).finish());
	}

	/** A one-pass signature followed by another one for the same data carries the nested flag 0. */
	@Test
	void onePassSignatureWritesItsNestedFlag() {
		TElHashFunction Hash = new TElHashFunction(28932, null);
		Hash.update(new byte[] { 1 });
		TElPGPSignature Sig = new TElPGPSignature();
		Secret.sign(Hash, Sig, 0);
		TElMemoryStream Out = new TElMemoryStream();
		Sig.saveOnePassToStream(Out, true);
		Sig.saveOnePassToStream(Out, false);
		byte[] Packets = bytes(Out);
		assertEquals(30, Packets.length);
		assertEquals(0, Packets[14]);
		assertEquals(1, Packets[29]);
	}

	/** saveToStream writes a literal packet to the stream, with a body read in pieces of any size. */
	@Test
	void literalSavesToTheGivenStream() {
		final String[] Pieces = { "first", "second part" };
		final int[] Next = { 0 };
		TElPGPLiteral Literal = new TElPGPLiteral();
		Literal.setTimestamp(new Date());
		Literal.setOnRead(new TSBPGPReadEvent(new TSBPGPReadEvent.Callback() {
			public void tsbpgpReadEventCallback(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
				byte[] Piece = Pieces[Next[0]++].getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(Piece, 0, Buffer[0], 0, Piece.length);
				Written[0] = Piece.length;
				TSBBoolean.assign(Next[0] == Pieces.length).fpcDeepCopy(Last);
			}
		}));
		TElMemoryStream Out = new TElMemoryStream();
		Literal.saveToStream(Out);
		String Packet = new String(bytes(Out), StandardCharsets.ISO_8859_1);
		// tag 11 in new format, a one-octet length, binary format, no file name, four timestamp octets
		assertEquals("\u00cb\u0016b\u0000", Packet.substring(0, 4));
		assertEquals("firstsecond part", Packet.substring(8));
	}
}
