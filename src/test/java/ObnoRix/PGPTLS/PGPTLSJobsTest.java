package ObnoRix.PGPTLS;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TSBObject;
import ObnoRix.PGP.TElPGPKeyring;
import ObnoRix.PGP.TElPGPPublicKey;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.PGP.TSBPGPSignatureValidity;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLCommon.TElOpenPGPCertDescriptorType;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PGPTLSJobsTest {
	static final int KEY = TElOpenPGPCertDescriptorType.cdtKey.fpcOrdinal();
	static final int FINGERPRINT = TElOpenPGPCertDescriptorType.cdtFingerprint.fpcOrdinal();

	static TElRSAKeyMaterial Material;
	static TElPGPSecretKey Secret;

	@BeforeAll
	static void makeKey() {
		Material = new TElRSAKeyMaterial();
		Material.generate(1024);
		Secret = new TElPGPSecretKey();
		Secret.importKeyMaterial(Material, new Date(), -1, 0);
	}

	/**
	 * The peer's handler over Keyring: OnKeyValidate trusts the keys of Trusted, and OnKeyFind (when
	 * Found is set) supplies Found.
	 */
	static TElSSLClientPGPCertificateTypeHandler peer(TElPGPKeyring Keyring, final TElPGPKeyring Trusted, final TElPGPPublicKey Found) {
		TElSSLClientPGPCertificateTypeHandler Peer = new TElSSLClientPGPCertificateTypeHandler();
		Peer.setKeyring(Keyring);
		Peer.setOnKeyValidate(new TElPGPSSLKeyValidateEvent(new TElPGPSSLKeyValidateEvent.Callback() {
			public TSBPGPSignatureValidity tElPGPSSLKeyValidateEventCallback(TObject Sender, TElPGPPublicKey Key, TSBPGPSignatureValidity Validity) {
				return Trusted.findPublicKeyByFP(Key.keyFP()) != null ? TSBPGPSignatureValidity.svValid : TSBPGPSignatureValidity.svNoKey;
			}
		}));
		if (Found != null)
			Peer.setOnKeyFind(new TElPGPSSLKeyFindEvent(new TElPGPSSLKeyFindEvent.Callback() {
				public void tElPGPSSLKeyFindEventCallback(TObject Sender, byte[] KeyFP, TSBObject Key) {
					Key.value = Found;
				}
			}));
		return Peer;
	}

	@Test
	void sendsAndChecksOpenPGPCertificate() {
		TElPGPKeyring Own = new TElPGPKeyring();
		Own.addSecretKey(Secret);
		TElSSLServerPGPCertificateTypeHandler Server = new TElSSLServerPGPCertificateTypeHandler();
		Server.setKeyring(Own);
		byte[][] Cert = { null };
		assertEquals(0, Server.getDataForRemote(0, TSBKeyExchangeAlgorithm.kaRSA, Cert, 0));
		// the whole public key: a new format public key packet (tag 6), then the user and signature packets
		assertEquals(0xC6, Cert[0][0] & 0xFF);
		assertEquals(128, Server.getPublicKeySize());

		TElPGPKeyring Trusted = new TElPGPKeyring();
		Trusted.addPublicKey(Secret.getPublicKey());
		TElSSLClientPGPCertificateTypeHandler Peer = peer(Trusted, Trusted, null);
		assertTrue(Peer.validateRemoteCert(Cert[0], KEY));
		int[] PKType = { 0 }, Alg = { 0 };
		TElKeyMaterial[] Remote = { null };
		Peer.getRemoteKeyMaterial(Cert[0], KEY, PKType, Alg, Remote);
		assertEquals(1, Alg[0]);
		assertEquals(29697, PKType[0]);
		assertArrayEquals(Material.getPublicModulus(), ((TElRSAKeyMaterial) Remote[0]).getPublicModulus());
		assertFalse(peer(Trusted, new TElPGPKeyring(), null).validateRemoteCert(Cert[0], KEY));

		// a TLS connection that would carry it needs the licence
		TElSSLClient Client = new TElSSLClient();
		Client.addCertTypeHandler(Peer);
		assertThrows(EElLicenseError.class, Client::open);
	}

	@Test
	void resolvesFingerprintsAndRefusesUnusableData() {
		TElPGPKeyring Own = new TElPGPKeyring();
		Own.addSecretKey(Secret);
		TElSSLServerPGPCertificateTypeHandler Server = new TElSSLServerPGPCertificateTypeHandler();
		Server.setKeyring(Own);
		byte[][] Fingerprint = { null };
		assertEquals(0, Server.getDataForRemote(0, TSBKeyExchangeAlgorithm.kaRSA, Fingerprint, 1));
		assertArrayEquals(Secret.keyFP(), Fingerprint[0]);

		TElPGPKeyring Trusted = new TElPGPKeyring();
		Trusted.addPublicKey(Secret.getPublicKey());
		assertTrue(peer(Trusted, Trusted, null).validateRemoteCert(Fingerprint[0], FINGERPRINT));
		TElPGPKeyring Empty = new TElPGPKeyring();
		assertFalse(peer(Empty, Trusted, null).validateRemoteCert(Fingerprint[0], FINGERPRINT));
		// a key the keyring lacks comes from OnKeyFind
		TElSSLClientPGPCertificateTypeHandler Peer = peer(Empty, Trusted, Secret.getPublicKey());
		assertTrue(Peer.validateRemoteCert(Fingerprint[0], FINGERPRINT));
		assertFalse(Peer.validateRemoteCert(new byte[] { 1, 2, 3 }, KEY));

		// no key of the suite's key exchange (DHE_DSS wants DSA): nothing is sent
		byte[][] None = { null };
		assertEquals(-1, Server.getDataForRemote(0, TSBKeyExchangeAlgorithm.kaDHE, None, 0));
		assertEquals(0, None[0].length);
	}
}
