package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.TElXMLDOMDocument;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * Password encryption of OpenDocument packages, driven as TElOpenOfficeDocument drives it once
 * its licensed open has read the archive: the document hands the package to its handler, which
 * loads the manifest, checks the password and decrypts each entry (or encrypts it, for
 * encryptTo).
 */
class TElOpenOfficeEncryptionHandlerTest
{
	/** A package of the given parts, META-INF/manifest.xml loaded as the package loads it. */
	static TElOpenOfficePackage packageOf(Map<String, byte[]> parts)
	{
		TElOpenOfficePackage p = new TElOpenOfficePackage();
		p.createNew(new TElMemoryStream(), false);
		for (Map.Entry<String, byte[]> e : parts.entrySet())
			if (e.getKey().equals("META-INF/manifest.xml"))
			{
				TElXMLDOMDocument doc = new TElXMLDOMDocument();
				doc.loadFromStream(new TElMemoryStream(e.getValue(), 0, e.getValue().length));
				p.getManifest().loadFromXML(doc.getDocumentElement());
			}
			else
				p.createStream(e.getKey(), e.getValue().length).write(e.getValue(), 0, e.getValue().length);
		return p;
	}

	/**
	 * The parts of an .odt archive, read here in place of the licensed zip reader, from the
	 * central directory (LibreOffice gives its stored entries data descriptors).
	 */
	static Map<String, byte[]> unzip(byte[] odf) throws Exception
	{
		Map<String, byte[]> parts = new LinkedHashMap<>();
		Path file = Files.write(Files.createTempFile("odf", ".odt"), odf);
		try (ZipFile zip = new ZipFile(file.toFile()))
		{
			for (ZipEntry e : Collections.list(zip.entries()))
				if (!e.isDirectory() && !e.getName().equals("mimetype"))
					parts.put(e.getName(), zip.getInputStream(e).readAllBytes());
		}
		finally
		{
			Files.delete(file);
		}
		return parts;
	}

	static byte[] resource(String name) throws Exception
	{
		return TElOpenOfficeEncryptionHandlerTest.class.getResourceAsStream(name).readAllBytes();
	}

	static byte[] bytes(TElStream s)
	{
		byte[] b = new byte[(int) s.getLength()];
		s.setPosition(0);
		s.read(b, 0, b.length);
		return b;
	}

	/** The handler that the document takes from the manifest of package p. */
	static TElOpenOfficeEncryptionHandler handlerOf(TElOpenOfficePackage p)
	{
		TElOpenOfficeDocument doc = new TElOpenOfficeDocument();
		doc.FPackage = p;
		doc.extractEncryptionInfo();
		assertTrue(doc.getIsEncrypted());
		return (TElOpenOfficeEncryptionHandler) doc.getEncryptionHandler();
	}

	static byte[] decrypt(TElOpenOfficeEncryptionHandler h, TElOpenOfficePackage p, String path)
	{
		TElMemoryStream out = new TElMemoryStream();
		h.decryptStream(p.getStream(path), out, p.getManifest().getFileEntryByFullPath(path));
		return bytes(out);
	}

	@Test
	void odf12AESDocumentOpensWithThePasswordOnly() throws Exception
	{
		// made with Python's cryptography as ODF 1.2 specifies: SHA-256 start key, PBKDF2 (100000
		// iterations) to a 32-byte key, AES-256-CBC with XML Encryption padding, SHA-256/1K
		// checksum; the compressed content is under 1K, so the checksum ends where the padding starts
		TElOpenOfficePackage p = packageOf(unzip(resource("aes-256.odt")));
		TElOpenOfficeEncryptionHandler h = handlerOf(p);
		assertEquals(28679, h.getEncryptionAlgorithm());
		h.setPassword("wrong");
		assertFalse(h.isPasswordValid());
		h.setPassword("Geheimnis-\u00e4");
		assertTrue(h.isPasswordValid());
		assertArrayEquals(resource("aes-256.content.xml"), decrypt(h, p, "content.xml"));
	}

	/**
	 * Opens the .odt that LibreOffice 7.4 saved with the password "Geheimnis-\u00e4": a wrong password
	 * is refused, and content.xml is LibreOffice's unencrypted copy once the random comment, which
	 * LibreOffice puts before the root element of an encrypted part, is dropped.
	 */
	static void assertLibreOfficeDocumentOpens(String name, int algorithm) throws Exception
	{
		TElOpenOfficePackage p = packageOf(unzip(resource(name + ".odt")));
		TElOpenOfficeEncryptionHandler h = handlerOf(p);
		assertEquals(algorithm, h.getEncryptionAlgorithm());
		h.setPassword("wrong");
		assertFalse(h.isPasswordValid());
		h.setPassword("Geheimnis-\u00e4");
		assertTrue(h.isPasswordValid());
		String content = new String(decrypt(h, p, "content.xml"), StandardCharsets.UTF_8);
		assertEquals(new String(resource(name + ".content.xml"), StandardCharsets.UTF_8), content.replaceFirst("\n<!--[A-Za-z0-9+/=]*-->", "\n"));
	}

	@Test
	void odf12DocumentWithTheXMLSignatureNameOfSHA256Opens() throws Exception
	{
		// start-key-generation-name is http://www.w3.org/2000/09/xmldsig#sha256 (ODF 1.2 part 3, 4.8.13)
		assertLibreOfficeDocumentOpens("libreoffice-aes-256", 28679);
	}

	@Test
	void odf11BlowfishDocumentOpensWithTheDefaultStartKeyAndKeySize() throws Exception
	{
		// saved as ODF 1.1: no start-key-generation and no key-size, so a SHA-1 start key and a
		// 16-byte key (ODF 1.1, 17.3; ODF 1.2 part 3, 4.8.11 and 4.8.13)
		assertLibreOfficeDocumentOpens("libreoffice-blowfish", 28688);
	}

	@Test
	void entryEncryptedByTheHandlerOpensWithThePasswordOnly()
	{
		// 155 KB of text, whose compressed end (about 19 KB) comes out in one piece, more than the
		// 16 KB that the compressor takes in at a time
		StringBuilder text = new StringBuilder();
		Random random = new Random(1);
		for (int i = 0; text.length() < 155000; i++)
			text.append("<text:p>Paragraph ").append(i).append(" of the secret text: ").append(String.format("%016x%08x", random.nextLong(), random.nextInt())).append("</text:p>");
		byte[] plain = text.toString().getBytes();
		TElOpenOfficePackage p = new TElOpenOfficePackage();
		p.createNew(new TElMemoryStream(), false);
		TElOpenOfficeXMLManifestFileEntry entry = new TElOpenOfficeXMLManifestFileEntry();
		entry.setFullPath("content.xml");
		entry.setMediaType("text/xml");
		p.getManifest().add(entry);
		TElOpenOfficeEncryptionHandler h = new TElOpenOfficeEncryptionHandler();
		h.setPassword("secret");
		h.encryptStream(new TElMemoryStream(plain, 0, plain.length), p.createStream("content.xml", plain.length), entry);
		p.flushManifest();

		Map<String, byte[]> parts = new LinkedHashMap<>();
		parts.put("content.xml", bytes(p.getStream("content.xml")));
		parts.put("META-INF/manifest.xml", bytes(p.getStream("META-INF/manifest.xml")));
		assertFalse(Arrays.equals(plain, parts.get("content.xml")));
		TElOpenOfficePackage r = packageOf(parts);
		TElOpenOfficeEncryptionHandler o = handlerOf(r);
		o.setPassword("wrong");
		assertFalse(o.isPasswordValid());
		o.setPassword("secret");
		assertTrue(o.isPasswordValid());
		assertArrayEquals(plain, decrypt(o, r, "content.xml"));
	}

	@Test
	void entryEncryptedAgainTakesANewSaltAndIV()
	{
		byte[] plain = "<office:document-content>the same text</office:document-content>".getBytes();
		TElOpenOfficeXMLManifestFileEntry entry = new TElOpenOfficeXMLManifestFileEntry();
		entry.setFullPath("content.xml");
		entry.setMediaType("text/xml");
		TElOpenOfficeEncryptionHandler h = new TElOpenOfficeEncryptionHandler();
		h.setPassword("secret");
		h.encryptStream(new TElMemoryStream(plain, 0, plain.length), new TElMemoryStream(), entry);
		byte[] iv = entry.getEncryptionData().getAlgorithm().getIV().clone();
		byte[] salt = entry.getEncryptionData().getKeyDerivation().getSalt().clone();

		TElMemoryStream enc = new TElMemoryStream(), out = new TElMemoryStream();
		h.encryptStream(new TElMemoryStream(plain, 0, plain.length), enc, entry);
		assertFalse(Arrays.equals(iv, entry.getEncryptionData().getAlgorithm().getIV()));
		assertFalse(Arrays.equals(salt, entry.getEncryptionData().getKeyDerivation().getSalt()));
		enc.setPosition(0);
		h.decryptStream(enc, out, entry);
		assertArrayEquals(plain, bytes(out));
	}
}
