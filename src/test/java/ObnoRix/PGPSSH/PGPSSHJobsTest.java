package ObnoRix.PGPSSH;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TSSHKeyValidateEvent;
import ObnoRix.SSHServer.OpenedSSHServer;
import ObnoRix.SSHServer.TElSSHServer;
import ObnoRix.SSHServer.TSSHAuthAttemptEvent;
import ObnoRix.SSHServer.TSSHAuthPasswordEvent;
import ObnoRix.SSHServer.TSSHAuthPublicKeyEvent;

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

	/** A client in the state that TElSSHClient.open leaves after its licence check. */
	static final class Client extends OpenedSSHServer.Client {
		int hashAlgorithm() {
			return FSSH2Params.HashAlgorithm;
		}
	}

	/**
	 * Connects C to S in memory over a curve25519-sha256 key exchange, with the PGP handler
	 * added to both, and runs them until neither has anything to read.
	 */
	static void connect(Client C, OpenedSSHServer S) {
		for (short Kex = 0; Kex <= SBSSHConstants.SSH_KEX_LAST; Kex++)
			S.setKexAlgorithm(Kex, Kex == SBSSHConstants.SSH_KEX_CURVE25519);
		C.setKexAlgorithm(SBSSHConstants.SSH_KEX_CURVE25519, true);
		C.addAuthHandler(new TElSSHPGPAuthHandler());
		S.addAuthHandler(new TElSSHPGPAuthHandler());
		S.setOnAuthAttempt(new TSSHAuthAttemptEvent((X, User, Type, Accept) -> Accept.value = true));
		C.setUserName("user");
		OpenedSSHServer.connect(C, S);
	}

	@Test
	void pgpKeyAuthenticatesAUserAgainstTheServer() {
		Client C = new Client();
		OpenedSSHServer S = new OpenedSSHServer();
		TElSSHKey Host = new TElSSHKey();
		Host.generate(0, 1024);
		S.setKeyStorage(OpenedSSHServer.storage(Host));
		C.setOnKeyValidate(new TSSHKeyValidateEvent((X, K, Validate) -> Validate.value = true));
		C.setKeyStorage(OpenedSSHServer.storage(Key));
		C.setAuthenticationTypes(SBSSHConstants.SSH_AUTH_TYPE_PUBLICKEY);
		S.setAuthenticationTypes(SBSSHConstants.SSH_AUTH_TYPE_PUBLICKEY);
		List<TElSSHKey> Offered = new ArrayList<>();
		S.setOnAuthPublicKey(new TSSHAuthPublicKeyEvent((X, User, K, Accept) -> {
			Offered.add(K);
			Accept.value = true;
		}));
		connect(C, S);
		assertTrue(C.getActive(), "not authenticated");
		assertTrue(S.getActive());
		assertArrayEquals(Key.getPGPPublicKey().keyFP(), ((TElSSHPGPKey) Offered.get(0)).getPGPPublicKey().keyFP());
	}

	@Test
	void pgpHostKeyIsAcceptedAfterASha256KeyExchange() {
		Client C = new Client();
		OpenedSSHServer S = new OpenedSSHServer();
		S.setKeyStorage(OpenedSSHServer.storage(Key));
		List<TElSSHKey> Validated = new ArrayList<>();
		C.setOnKeyValidate(new TSSHKeyValidateEvent((X, K, Validate) -> {
			Validated.add(K);
			Validate.value = true;
		}));
		// the client keeps its host key algorithms: the server offers its PGP key as pgp-sign-rsa only
		C.setPassword("secret");
		S.setOnAuthPassword(new TSSHAuthPasswordEvent((X, User, Password, Params) -> Params.Accept = Password.equals("secret")));
		connect(C, S);
		assertEquals(28932, C.hashAlgorithm());
		assertEquals(1, Validated.size());
		assertArrayEquals(Material.getPublicModulus(), Validated.get(0).getRSAPublicModulus());
		assertTrue(C.getActive(), "not authenticated");
	}
}
