package ObnoRix.PGPSSH;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TSSHKeyValidateEvent;
import ObnoRix.SSHServer.TElSSHServer;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PGPSSHJobsTest {
	/** SHA-1, the hash the handler signs with. */
	static final int SHA1 = 28929;
	static final byte[] HASH = "exchange hash, 20 b.".getBytes();

	static TElRSAKeyMaterial Material;
	static TElSSHPGPKey Key;

	@BeforeAll
	static void makeKey() {
		Material = new TElRSAKeyMaterial();
		Material.generate(1024);
		TElPGPSecretKey Secret = new TElPGPSecretKey();
		Secret.importKeyMaterial(Material, new Date(), -1, 0);
		Key = new TElSSHPGPKey();
		Key.import_(Secret.getPublicKey());
		Key.import__2(Secret);
	}

	/** An SSH component with the PGP handler; its OnKeyValidate notes the key's fingerprint and answers Accept. */
	static TElSSHServer component(TElSSHPGPAuthHandler Handler, final String[] Fingerprint, final boolean Accept) {
		TElSSHServer Server = new TElSSHServer();
		Server.setOnKeyValidate(new TSSHKeyValidateEvent(new TSSHKeyValidateEvent.Callback() {
			public void tsshKeyValidateEventCallback(TObject Sender, TElSSHKey ServerKey, TSBBoolean Validate) {
				Fingerprint[0] = ServerKey.getFingerprintSHA1String();
				Validate.value = Accept;
			}
		}));
		// added as a user adds it: the component tells the handler whose host keys it checks
		Server.addAuthHandler(Handler);
		return Server;
	}

	@Test
	void turnsPGPKeyIntoSSHKey() {
		TElSSHPGPAuthHandler Handler = new TElSSHPGPAuthHandler();
		byte[] Blob = Handler.getKeyBlob(Key);
		// the name "pgp-sign-rsa" as an SSH string, then the OpenPGP public key (new format tag 6)
		assertArrayEquals("\0\0\0\14pgp-sign-rsa".getBytes(), Arrays.copyOf(Blob, 16));
		assertEquals(0xC6, Blob[16] & 0xFF);
		TElSSHPGPKey Back = (TElSSHPGPKey) Handler.keyBlobToKey("pgp-sign-rsa", Blob);
		assertArrayEquals(Key.getPGPPublicKey().keyFP(), Back.getPGPPublicKey().keyFP());

		// the host key signs, the peer checks it and hands the key on as an SSH RSA key
		byte[] Sig = Handler.calculateServerSignature(Key, HASH);
		String[] Fingerprint = { null };
		TElSSHServer Server = component(Handler, Fingerprint, true);
		int[] Err = { 0 };
		String[] Msg = { "" };
		assertTrue(Handler.validateServerSignature(5, Blob, Sig, HASH, SHA1, Err, Msg));
		assertEquals(0, Err[0], Msg[0]);
		TElSSHKey Plain = new TElSSHKey();
		Plain.setAlgorithm(0);
		Plain.setRSAPublicModulus(Material.getPublicModulus());
		Plain.setRSAPublicExponent(Material.getPublicExponent());
		assertEquals(Plain.getFingerprintSHA1String(), Fingerprint[0]);
		// a session of the component itself needs the licence
		assertThrows(EElLicenseError.class, Server::open);
	}

	@Test
	void refusesWrongSignaturesAndKeys() {
		TElSSHPGPAuthHandler Handler = new TElSSHPGPAuthHandler();
		byte[] Blob = Handler.getKeyBlob(Key);
		byte[] Sig = Handler.calculateServerSignature(Key, HASH);
		byte[] Other = HASH.clone();
		Other[0] ^= 1;
		TSBBoolean Valid = new TSBBoolean();
		assertTrue(Handler.serverValidateClientSignature("pgp-sign-rsa".getBytes(), Blob, Sig, HASH, Valid));
		assertTrue(Valid.value);
		assertTrue(Handler.serverValidateClientSignature("pgp-sign-rsa".getBytes(), Blob, Sig, Other, Valid));
		assertFalse(Valid.value);
		assertFalse(Handler.serverValidateClientSignature("ssh-rsa".getBytes(), Blob, Sig, HASH, Valid));
		assertNull(Handler.keyBlobToKey("ssh-rsa", Blob));

		int[] Err = { 0 };
		String[] Msg = { "" };
		component(Handler, new String[1], true);
		Handler.validateServerSignature(5, Blob, Sig, Other, SHA1, Err, Msg);
		assertEquals(109, Err[0]);
		Err[0] = 0;
		component(Handler, new String[1], false);
		Handler.validateServerSignature(5, Blob, Sig, HASH, SHA1, Err, Msg);
		assertEquals(109, Err[0]);
		Handler.validateServerSignature(5, Arrays.copyOf(Blob, 40), Sig, HASH, SHA1, Err, Msg);
		assertEquals(6, Err[0]);
		assertEquals("Invalid packet", Msg[0]);
	}
}
