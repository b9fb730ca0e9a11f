package ObnoRix.Cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Protected objects in a file data storage: the default security handler encrypts them with a key
 * of its own, kept in the metadata under the user's key.
 */
class TElFileDataStorageTest
{
	static final byte[] KEY = "0123456789abcdef".getBytes();

	static TElDefaultDataStorageSecurityHandler handler()
	{
		TElDefaultDataStorageSecurityHandler Handler = new TElDefaultDataStorageSecurityHandler();
		Handler.setGenericEncryptionKey(KEY);
		Handler.setKeyEncryptionAlgorithm(28677); // AES-128
		return Handler;
	}

	/** The storage made a handler from an object's metadata; the user gives it the key. */
	public void handlerCreated(TObject Sender, TElCustomDataStorageObject Obj, TObject Data, TElCustomDataStorageSecurityHandler Handler)
	{
		((TElDefaultDataStorageSecurityHandler)Handler).setGenericEncryptionKey(KEY);
	}

	String readBack(TElFileDataStorage Storage, String Name)
	{
		Storage.setOnSecurityHandlerCreated(new TSBFDSSecurityHandlerCreatedEvent(this, "handlerCreated",
			new Class[] { TObject.class, TElCustomDataStorageObject.class, TObject.class, TElCustomDataStorageSecurityHandler.class }));
		TElMemoryStream Out = new TElMemoryStream();
		Storage.readObject(Name, Out);
		byte[] Buf = new byte[(int)Out.getLength()];
		Out.setPosition(0);
		Out.read(Buf, 0, Buf.length);
		return new String(Buf);
	}

	static TElFileDataStorage storage(Path Dir)
	{
		TElFileDataStorage Storage = new TElFileDataStorage();
		Storage.setDirectory(Dir.toString());
		return Storage;
	}

	@Test
	void storesEncryptedObjectAndReadsItBack(@TempDir Path Dir) throws Exception
	{
		TElFileDataStorage Storage = storage(Dir);
		String Text = "the quarterly figures, not for the public eye";
		Storage.writeObject("report", Text, handler());

		assertFalse(new String(Files.readAllBytes(Dir.resolve("report.d")), "ISO-8859-1").contains("quarterly"));
		assertTrue(Files.size(Dir.resolve("report.md")) > 0);
		// without the key the object can't be read
		assertThrows(EElDataStorageError.class, () -> storage(Dir).readObject("report", new TElMemoryStream()));
		assertEquals(Text, readBack(Storage, "report"));
	}

	@Test
	void keepsMetadataInsideTheObjectInEmbeddedMode(@TempDir Path Dir) throws Exception
	{
		TElFileDataStorage Storage = storage(Dir);
		Storage.setEmbeddedMetadataMode(true);
		Storage.writeObject("notes", "kept with its own metadata", handler());
		assertFalse(Files.exists(Dir.resolve("notes.md")));
		assertEquals("kept with its own metadata", readBack(Storage, "notes"));
	}

	@Test
	void signingTheTrailerChecksTheLicence(@TempDir Path Dir) throws Exception
	{
		KeyPairGenerator Gen = KeyPairGenerator.getInstance("RSA");
		Gen.initialize(1024);
		KeyPair Pair = Gen.generateKeyPair();
		X500Name Name = new X500Name("CN=Storage Signer");
		byte[] Der = new JcaX509v3CertificateBuilder(Name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86_400_000L),
			new Date(System.currentTimeMillis() + 86_400_000L), Name, Pair.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(Pair.getPrivate())).getEncoded();
		TElX509Certificate Cert = new TElX509Certificate();
		Cert.loadFromBuffer(Der, 0, Der.length);
		Cert.loadKeyFromBuffer(Pair.getPrivate().getEncoded());
		TElMemoryCertStorage Certs = new TElMemoryCertStorage();
		Certs.add(Cert, true);

		TElFileDataStorage Storage = storage(Dir);
		Storage.setEmbeddedMetadataMode(true);
		TElDefaultDataStorageSecurityHandler Handler = handler();
		Handler.setSigningCertificates(Certs);
		assertThrows(EElLicenseError.class, () -> Storage.writeObject("signed", "signed content", Handler));
	}
}
