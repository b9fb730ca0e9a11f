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
import ObnoRix.Base.TSBLong;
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

	TElFileDataStorage withKey(TElFileDataStorage Storage)
	{
		Storage.setOnSecurityHandlerCreated(new TSBFDSSecurityHandlerCreatedEvent(this, "handlerCreated",
			new Class[] { TObject.class, TElCustomDataStorageObject.class, TObject.class, TElCustomDataStorageSecurityHandler.class }));
		return Storage;
	}

	String readBack(TElFileDataStorage Storage, String Name)
	{
		withKey(Storage);
		TElMemoryStream Out = new TElMemoryStream();
		Storage.readObject(Name, Out);
		byte[] Buf = new byte[(int)Out.getLength()];
		Out.setPosition(0);
		Out.read(Buf, 0, Buf.length);
		return new String(Buf);
	}

	static TElMemoryStream stream(String Text)
	{
		TElMemoryStream Strm = new TElMemoryStream();
		Strm.write(Text.getBytes(), 0, Text.length());
		Strm.setPosition(0);
		return Strm;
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
	void copiesAnUnprotectedObject(@TempDir Path Dir) throws Exception
	{
		TElFileDataStorage Storage = storage(Dir);
		Storage.writeObject("plain", "no key on this one", null);
		Storage.copyObject("plain", "copy", null);
		assertEquals("no key on this one", readBack(Storage, "copy"));
		try (var Names = Files.list(Dir))
		{
			assertEquals(2, Names.count());
		}
	}

	@Test
	void blockWriteReportsItsCount(@TempDir Path Dir) throws Exception
	{
		TElFileDataStorage Storage = storage(Dir);
		Storage.writeObject("block", "hello world", null);
		TSBLong Written = new TSBLong();
		Storage.writeBlock("block", stream("WORLD"), null, 6, Written);
		assertEquals(5, Written.value);
		assertEquals("hello WORLD", readBack(Storage, "block"));
	}

	@Test
	void blockWriteChangesAProtectedObject(@TempDir Path Dir) throws Exception
	{
		TElFileDataStorage Storage = withKey(storage(Dir));
		TSBLong Written = new TSBLong();
		// the first block makes a protected object, the second is written under its key
		Storage.writeBlock("secret", stream("0123456789"), handler(), 0, Written);
		Storage.writeBlock("secret", stream("abc"), null, 8, Written);
		assertEquals(3, Written.value);
		String Raw = new String(Files.readAllBytes(Dir.resolve("secret.d")), "ISO-8859-1");
		assertFalse(Raw.contains("0123") || Raw.contains("abc"));
		assertEquals("01234567abc", readBack(Storage, "secret"));
		// the object's metadata holds the new size
		TElMemoryStream Tail = new TElMemoryStream();
		Storage.readBlock(Storage.acquireObject("secret"), Tail, 7, 10, new TSBLong());
		assertEquals("7abc", new String(Tail.getBuffer(), 0, (int)Tail.getLength()));
	}

	@Test
	void readsBackACompressedObjectInBothMetadataModes(@TempDir Path Dir) throws Exception
	{
		for (boolean Embedded : new boolean[] { false, true })
		{
			TElFileDataStorage Storage = storage(Dir);
			Storage.setEmbeddedMetadataMode(Embedded);
			String Text = "the same line again and again. ".repeat(50);
			TElDefaultDataStorageSecurityHandler Handler = handler();
			Handler.setEncodingHandler(new TElZlibDataStorageEncodingHandler());
			Storage.writeObject("packed" + Embedded, Text, Handler);
			assertTrue(Files.size(Dir.resolve("packed" + Embedded + ".d")) < Text.length());
			assertEquals(Text, readBack(Storage, "packed" + Embedded));
		}
	}

	@Test
	void refusesAChangedObjectInBothMetadataModes(@TempDir Path Dir) throws Exception
	{
		String Text = "the quick brown fox jumps over the lazy dog. ".repeat(100);
		for (boolean Embedded : new boolean[] { false, true })
		{
			for (TSBDSDataAuthInfoType Auth : new TSBDSDataAuthInfoType[] { TSBDSDataAuthInfoType.aitBasic, TSBDSDataAuthInfoType.aitExtended })
			{
				String Name = Auth + "-" + Embedded;
				TElFileDataStorage Storage = storage(Dir);
				Storage.setEmbeddedMetadataMode(Embedded);
				TElDefaultDataStorageSecurityHandler Handler = handler();
				Handler.setAuthInfoType(Auth);
				Handler.setAuthDigestLocation(TSBDSDigestLocation.dlAppended);
				Storage.writeObject(Name, Text, Handler);
				assertEquals(Text, readBack(Storage, Name));

				Path Data = Dir.resolve(Name + ".d");
				byte[] Raw = Files.readAllBytes(Data);
				Raw[Raw.length / 2] ^= 1;
				Files.write(Data, Raw);
				Exception E = assertThrows(Exception.class, () -> readBack(Storage, Name), Name);
				assertEquals(Auth == TSBDSDataAuthInfoType.aitBasic ? "Data authentication failed" : "Invalid digest", E.getMessage(), Name);
			}
		}
	}

	@Test
	void refusesABlockWriteToACompressedObject(@TempDir Path Dir) throws Exception
	{
		TElFileDataStorage Storage = withKey(storage(Dir));
		String Text = "the same line again and again. ".repeat(2000);
		TElDefaultDataStorageSecurityHandler Handler = handler();
		Handler.setEncodingHandler(new TElZlibDataStorageEncodingHandler());
		Storage.writeObject("packed", Text, Handler);

		// a block at 0 would overwrite the head of the compressed stream
		Exception E = assertThrows(Exception.class, () -> Storage.writeBlock("packed", stream("XYZ"), null, 0, new TSBLong()));
		assertEquals("Random access to encoded objects is not supported", E.getMessage());
		assertEquals(Text, readBack(Storage, "packed"));
	}

	@Test
	void readsBackAnEmptyObjectWithAppendedDigests(@TempDir Path Dir) throws Exception
	{
		TElFileDataStorage Storage = storage(Dir);
		TElDefaultDataStorageSecurityHandler Handler = handler();
		Handler.setAuthInfoType(TSBDSDataAuthInfoType.aitExtended);
		Handler.setAuthDigestLocation(TSBDSDigestLocation.dlAppended);
		Storage.writeObject("empty", "", Handler);
		assertEquals("", readBack(Storage, "empty"));
	}

	@Test
	void writesWithAFreshKeyAfterTheCacheIsCleared(@TempDir Path Dir) throws Exception
	{
		TElFileDataStorage Storage = storage(Dir);
		TElDefaultDataStorageSecurityHandler Handler = handler();
		Handler.setCacheEncryptionKey(true);
		Storage.writeObject("first", "first object", Handler);
		Handler.clearCache();
		Storage.writeObject("second", "second object", Handler);
		assertEquals("second object", readBack(Storage, "second"));
	}

	@Test
	void readingAnUnsetKeyLeavesNoKeyToEncryptWith(@TempDir Path Dir) throws Exception
	{
		TElDefaultDataStorageSecurityHandler Handler = new TElDefaultDataStorageSecurityHandler();
		Handler.setKeyEncryptionAlgorithm(28677);
		assertEquals(0, Handler.getGenericEncryptionKey().length);
		Exception E = assertThrows(EElDataStorageError.class, () -> storage(Dir).writeObject("nokey", "text", Handler));
		assertEquals("No encryption key material found", E.getMessage());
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
