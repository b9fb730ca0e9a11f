package ObnoRix.SSHCommon;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBEOLMarker;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TElSSHKeyTest {
	static final int BUFFER_TOO_SMALL = SBSSHKeyStorage.SB_ERROR_SSH_KEYS_BUFFER_TOO_SMALL;

	static byte[] savePrivate(TElSSHKey Key, String Passphrase) {
		TSBInteger Size = new TSBInteger();
		assertEquals(BUFFER_TOO_SMALL, Key.savePrivateKey(null, Size, Passphrase));
		byte[] Buf = new byte[Size.value];
		assertEquals(0, Key.savePrivateKey(Buf, Size, Passphrase));
		return Buf;
	}

	static byte[] savePublic(TElSSHKey Key) {
		TSBInteger Size = new TSBInteger();
		Key.savePublicKey(null, Size, TSBEOLMarker.emCRLF);
		byte[] Buf = new byte[Size.value];
		assertEquals(0, Key.savePublicKey(Buf, Size, TSBEOLMarker.emCRLF));
		return Buf;
	}

	/** The private key as DER, to compare keys. */
	static byte[] der(TElSSHKey Key) {
		TElSSHKey Copy = Key.clone_2();
		Copy.setKeyFormat(TSBSSHKeyFormat.kfBinary);
		return savePrivate(Copy, "");
	}

	@Test
	void generatedKeysSaveAndLoadInEveryFormat() {
		TSBSSHKeyFormat[] All = { TSBSSHKeyFormat.kfOpenSSH, TSBSSHKeyFormat.kfIETF, TSBSSHKeyFormat.kfPuTTY,
			TSBSSHKeyFormat.kfSSH1, TSBSSHKeyFormat.kfBinary };
		int[][] Keys = { { SBSSHKeyStorage.ALGORITHM_RSA, 1024 }, { SBSSHKeyStorage.ALGORITHM_DSS, 1024 },
			{ SBSSHKeyStorage.ALGORITHM_ECDSA, 384 } };
		for (int[] K : Keys) {
			TElSSHKey Key = new TElSSHKey();
			Key.generate(K[0], K[1]);
			Key.setComment("job key");
			assertEquals(K[1], Key.getBits());
			for (TSBSSHKeyFormat F : All) {
				Key.setKeyFormat(F);
				String Where = K[0] + "/" + F;
				// SSH1 keys are RSA keys; the SSH2 ENCRYPTED PRIVATE KEY format has RSA and DSS keys
				if (F == TSBSSHKeyFormat.kfSSH1 && K[0] != SBSSHKeyStorage.ALGORITHM_RSA
					|| F == TSBSSHKeyFormat.kfIETF && K[0] == SBSSHKeyStorage.ALGORITHM_ECDSA) {
					assertEquals(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_UNSUPPORTED_ALGORITHM, Key.savePrivateKey(new byte[9999], TSBInteger.assign(9999), ""), Where);
					continue;
				}
				String Passphrase = F == TSBSSHKeyFormat.kfBinary ? "" : "pass phrase";
				byte[] Priv = savePrivate(Key, Passphrase);
				TElSSHKey Loaded = new TElSSHKey();
				assertEquals(0, Loaded.loadPrivateKey(Priv, Priv.length, Passphrase), Where);
				assertTrue(Loaded.getIsPrivate(), Where);
				assertEquals(F, Loaded.getKeyFormat(), Where);
				assertArrayEquals(der(Key), der(Loaded), Where);
				if (Passphrase.length() > 0)
					assertEquals(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PASSPHRASE, new TElSSHKey().loadPrivateKey(Priv, Priv.length, "wrong"), Where);
				byte[] Pub = savePublic(Key);
				Loaded = new TElSSHKey();
				assertEquals(0, Loaded.loadPublicKey(Pub, Pub.length), Where);
				assertFalse(Loaded.getIsPrivate(), Where);
				assertEquals(Key.getFingerprintSHA1String(), Loaded.getFingerprintSHA1String(), Where);
				if (F != TSBSSHKeyFormat.kfBinary)
					assertEquals("job key", Loaded.getComment(), Where);
			}
		}
	}

	static final String EC_PRIVATE = "-----BEGIN OPENSSH PRIVATE KEY-----\n"
		+ "b3BlbnNzaC1rZXktdjEAAAAABG5vbmUAAAAEbm9uZQAAAAAAAAABAAAAaAAAABNlY2RzYS\n"
		+ "1zaGEyLW5pc3RwMjU2AAAACG5pc3RwMjU2AAAAQQTR4L0uflzmz7/ct3HJPIpZ8XuBrWYI\n"
		+ "4PQanVfh6DlfzULRuKLJLy8MLclpxdS7gJ6PaC0hwJoBoI0ytPo7Iu94AAAAqGNFvSpjRb\n"
		+ "0qAAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBNHgvS5+XObPv9y3\n"
		+ "cck8ilnxe4GtZgjg9BqdV+HoOV/NQtG4oskvLwwtyWnF1LuAno9oLSHAmgGgjTK0+jsi73\n"
		+ "gAAAAhAPTD79E2c2VLASL4SmRViRND8uKbbMxfLhlDsA9hiTyjAAAACmZpeHR1cmUgZWMB\n"
		+ "AgMEBQ==\n"
		+ "-----END OPENSSH PRIVATE KEY-----\n";
	static final String EC_PUBLIC = "ecdsa-sha2-nistp256 AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBNHgvS5+XObPv9y3"
		+ "cck8ilnxe4GtZgjg9BqdV+HoOV/NQtG4oskvLwwtyWnF1LuAno9oLSHAmgGgjTK0+jsi73g= fixture ec\n";
	static final String RSA_PRIVATE = "-----BEGIN RSA PRIVATE KEY-----\n"
		+ "Proc-Type: 4,ENCRYPTED\n"
		+ "DEK-Info: AES-128-CBC,5045B925FD3B264473B12E0A248F6355\n"
		+ "\n"
		+ "iN5V91Rc5V15SRKIOkL//OgQzvp/Tvflrs5cpH/MZZIAVEIKla6olOassEIGqTu4\n"
		+ "CnvXVv5xrJoQwdDcgMytKHGKgvVSDjbbMsR2D1w4A4iO3bEMMsVa0P3mpQ0QIM9k\n"
		+ "Ug9wDihDRP83f10tTQuE8ufxnY7252jX41OB+g/eWJ2Nrp3dsvaIEX0nMs3vMpNg\n"
		+ "AF6q++Iyz1K3Ray4lfdhhOoKSZPaBWob1VORJHHnDHEZT4T0C3ASBD5FRgjpI0i/\n"
		+ "DDahvvuYXYuDGu2/U4S2sd5kDi3erYA9uxc6XH8uCE39lSDynPJVex/shuP+alHL\n"
		+ "wlaQRoO5iKBN0rMZdmkD+7wSDwQGWZIM/IQ//Y0N44UKAFiGjnSn95QLW1TgazSn\n"
		+ "rMKPtpsAtX+RZsU8AHL1vDWLHMO9Ot6kKn8EhMQ8CGj4NimVWTRs9jXjDAlc5wU2\n"
		+ "LuhAG70f+n3BjbMDhOxBX/rCgruNBMxv/6ZuKYvKZ3EOiYF5YE/GkWK41Kv7t2h+\n"
		+ "Z9muj5yU52IF5CKIuYdU6K5Xc664LmNv/pbwawBPB3zUaaXwmJZyj7+DLi35w6bw\n"
		+ "UGRluDFQE1lMrVUaWIQB9PWWnRf2UZ/cZq+Yy6Q4dBCqUf+O8dis1pvgOQ59se6x\n"
		+ "uENWAb92rd5Ijc5G/7dkmdvljPr6j1IJU5xrFY4D1MN5aqzGjXFPyk9a8nZb0XIg\n"
		+ "fN38FYpQS3e48E0tLAnICT2a3hkHxp66WyRm4Pk8DhM8lKz8CGPVrHVsxT90mBDB\n"
		+ "0gmrZk9ZLVQl6hDuk7ajPtmLsomRcdsYuGoPmKPNAiU9Z7Fn56d44JcdFhdmy0o/\n"
		+ "-----END RSA PRIVATE KEY-----\n";

	static int load(TElSSHKey Key, String Text, String Passphrase) {
		byte[] B = Text.getBytes(StandardCharsets.ISO_8859_1);
		return Passphrase == null ? Key.loadPublicKey(B, B.length) : Key.loadPrivateKey(B, B.length, Passphrase);
	}

	@Test
	void loadsKeysThatSshKeygenWrote() {
		// made with ssh-keygen -t ecdsa -b 256 and ssh-keygen -t rsa -b 1024 -m PEM -N fixture;
		// the MD5 fingerprints are those ssh-keygen -l -E md5 shows
		TElSSHKey Ec = new TElSSHKey();
		assertEquals(0, load(Ec, EC_PRIVATE, ""));
		assertEquals("fixture ec", Ec.getComment());
		assertEquals(SBSSHConstants.SSH_EC_NIST_P256, Ec.getCurveID());
		assertEquals("319f7c4cfde8ac12fea8d8a29bc53e2b", SBUtils.digestToStr128(Ec.getFingerprintMD5(), true));
		TElSSHKey EcPub = new TElSSHKey();
		assertEquals(0, load(EcPub, EC_PUBLIC, null));
		assertEquals(Ec.getFingerprintSHA1String(), EcPub.getFingerprintSHA1String());
		TElSSHKey Rsa = new TElSSHKey();
		assertEquals(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PASSPHRASE, load(Rsa, RSA_PRIVATE, "wrong"));
		assertEquals(0, load(Rsa, RSA_PRIVATE, "fixture"));
		assertEquals(1024, Rsa.getBits());
		assertEquals("c8e9b090d2a905a1a7c8ff9883082e93", SBUtils.digestToStr128(Rsa.getFingerprintMD5(), true));
	}

	@Test
	void publicKeyBlobFollowsTheTwoPassRule() {
		TElSSHKey Key = new TElSSHKey();
		assertEquals(0, load(Key, EC_PUBLIC, null));
		TSBString Name = new TSBString();
		TSBInteger Size = new TSBInteger();
		assertEquals(BUFFER_TOO_SMALL, Key.savePublicKeyToBlob(Name, null, 0, Size));
		byte[] Blob = new byte[Size.value + 3];
		assertEquals(0, Key.savePublicKeyToBlob(Name, Blob, 3, Size));
		assertEquals("ecdsa-sha2-nistp256", Name.value);
		TElSSHKey Copy = new TElSSHKey();
		assertEquals(0, Copy.loadPublicKeyFromBlob("", Blob, 3, Size.value));
		assertEquals(Key.getFingerprintSHA1String(), Copy.getFingerprintSHA1String());
		assertEquals(SBSSHKeyStorage.SB_ERROR_SSH_KEYS_INVALID_PUBLIC_KEY, Copy.loadPublicKeyFromBlob("", Blob, 3, Size.value - 10));
	}
}
