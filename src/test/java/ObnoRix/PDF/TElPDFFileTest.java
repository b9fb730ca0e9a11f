package ObnoRix.PDF;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;

import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.Deflater;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.Test;

class TElPDFFileTest
{
	static final String CONTENT = "BT 10 10 Td (Hello, PDF) Tj ET";

	static final String[] OBJECTS = {
		"<< /Type /Catalog /Pages 2 0 R >>",
		"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
		"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R >>",
		"<< /Length " + CONTENT.length() + " >>\nstream\n" + CONTENT + "\nendstream",
		"<< /Title (Quarterly \\(draft\\) report) /Author <4A6F65> >>" };

	/** A PDF with a cross-reference table; Shift moves every offset in it. */
	static byte[] build(String[] Objects, int Shift)
	{
		StringBuilder SB = new StringBuilder("%PDF-1.7\n");
		int[] Ofs = new int[Objects.length];
		for (int I = 0; I < Objects.length; I++)
		{
			Ofs[I] = SB.length();
			SB.append(I + 1).append(" 0 obj\n").append(Objects[I]).append("\nendobj\n");
		}
		int XRef = SB.length();
		SB.append("xref\n0 ").append(Objects.length + 1).append("\n0000000000 65535 f\r\n");
		for (int I = 0; I < Objects.length; I++)
			SB.append(String.format("%010d 00000 n\r\n", Ofs[I] + Shift));
		SB.append("trailer\n<< /Size ").append(Objects.length + 1).append(" /Root 1 0 R /Info 5 0 R >>\nstartxref\n").append(XRef).append("\n%%EOF\n");
		return SBUtils.bytesOfString(SB.toString());
	}

	static TElMemoryStream stream(byte[] B)
	{
		return new TElMemoryStream(B, 0, B.length);
	}

	static byte[] bytes(TElMemoryStream S)
	{
		return Arrays.copyOf(S.getBuffer(), (int)S.getLength());
	}

	static TElPDFFile open(byte[] B)
	{
		TElPDFFile F = new TElPDFFile();
		F.open(stream(B));
		return F;
	}

	static String title(TElPDFFile F)
	{
		TElPDFDictionary Info = SBPDFCore.getDictionaryObjectFromDictionary(F.getTrailer(), "Info", true);
		return SBUtils.stringOfBytes(SBPDFCore.getStringObjectFromDictionary(Info, "Title", true));
	}

	static TElPDFDictionary firstPage(TElPDFFile F)
	{
		TElPDFDictionary Pages = SBPDFCore.getDictionaryObjectFromDictionary(F.getDocumentCatalog(), "Pages", true);
		return (TElPDFDictionary)SBPDFCore.resolve(SBPDFCore.getArrayObjectFromDictionary(Pages, "Kids", true).getItems(0));
	}

	static String content(TElPDFFile F)
	{
		TElPDFStream S = (TElPDFStream)SBPDFCore.resolve(firstPage(F).getItemByName("Contents"));
		return SBUtils.stringOfBytes(S.getDecompressedStream());
	}

	static boolean contains(byte[] B, String S)
	{
		return TElPDFFile.indexOf(B, S, 0, B.length) >= 0;
	}

	@Test
	void openReadSaveIncrementallyAndReopen()
	{
		byte[] Src = build(OBJECTS, 0);
		TElMemoryStream MS = stream(Src);
		assertThrows(EElLicenseError.class, () -> new TElPDFDocument().open(MS));

		TElPDFFile F = new TElPDFFile();
		F.open(MS);
		assertEquals(CONTENT, content(F));
		assertEquals("Quarterly (draft) report", title(F));
		TElPDFArray Box = SBPDFCore.getArrayObjectFromDictionary(firstPage(F), "MediaBox", true);
		assertEquals(200, ((TElPDFReal)Box.getItems(3)).getIntValue());

		TElPDFDictionary Info = SBPDFCore.getDictionaryObjectFromDictionary(F.getTrailer(), "Info", true);
		Info.addString("Title", "Final (v2)", TPDFStringEncoding.seBinary, true);
		((TElPDFIndirect)Info.getParent()).xrefAdd();
		TElPDFStream Extra = SBPDFCore.createStream(F);
		Extra.setStream(SBUtils.bytesOfString("extra data"));
		SBPDFCore.compressStream(Extra, true);
		int[] Num = new int[1];
		int[] Gen = new int[1];
		F.createIndirectObject(Extra, Num, Gen);
		TElPDFDictionary Cat = F.getDocumentCatalog();
		Cat.setItemByName("Extra", F.createReference(Num[0], Gen[0]));
		((TElPDFIndirect)Cat.getParent()).xrefAddOnce();
		F.saveIncremental();

		byte[] Saved = bytes(MS);
		assertArrayEquals(Src, Arrays.copyOf(Saved, Src.length));
		TElPDFFile F2 = open(Saved);
		assertEquals("Final (v2)", title(F2));
		TElPDFStream Extra2 = (TElPDFStream)SBPDFCore.resolve(F2.getDocumentCatalog().getItemByName("Extra"));
		assertEquals("extra data", SBUtils.stringOfBytes(Extra2.getDecompressedStream()));
		assertEquals("FlateDecode", SBPDFCore.getNameObjectFromDictionary(Extra2.getDict(), "Filter", "", true));
		assertEquals(CONTENT, content(F2));
		assertEquals(TElPDFFile.indexOf(Src, "\nxref", 0, Src.length) + 1, SBPDFCore.getIntObjectFromDictionary(F2.getTrailer(), "Prev", 0, true));
		assertEquals(7, SBPDFCore.getIntObjectFromDictionary(F2.getTrailer(), "Size", 0, true));
	}

	@Test
	void readsAShortOctalEscapeAndSpacedHexDigits()
	{
		String[] Objects = OBJECTS.clone();
		Objects[4] = "<< /Title (A\\18) /Author <4A 6F\n65> >>";
		TElPDFFile F = open(build(Objects, 0));
		assertEquals("A\u00018", title(F));
		TElPDFDictionary Info = SBPDFCore.getDictionaryObjectFromDictionary(F.getTrailer(), "Info", true);
		assertEquals("Joe", SBUtils.stringOfBytes(SBPDFCore.getStringObjectFromDictionary(Info, "Author", true)));
	}

	@Test
	void encryptWithPasswordAndDecrypt()
	{
		assertThrows(EElLicenseError.class, () -> new TElPDFDocument().encrypt(new TElPDFPasswordSecurityHandler()));
		int[] Algorithms = { TElPDFSecurityHandler.SB_PDF_ENCRYPTION_RC4, TElPDFSecurityHandler.SB_PDF_ENCRYPTION_AES128, TElPDFSecurityHandler.SB_PDF_ENCRYPTION_AES256 };
		for (int Alg : Algorithms)
		{
			TElPDFFile F = open(build(OBJECTS, 0));
			TElPDFPasswordSecurityHandler H = new TElPDFPasswordSecurityHandler();
			H.setUserPassword("user");
			H.setOwnerPassword("owner");
			H.setEncryptionAlgorithm(Alg);
			H.getPermissions().setCanPrint(false);
			H.prepareEncryption(F);
			F.setOutputSecurityHandler(H);
			TElMemoryStream Out = new TElMemoryStream();
			F.saveToStream(Out);
			byte[] Enc = bytes(Out);
			assertFalse(contains(Enc, "Hello, PDF"));
			assertFalse(contains(Enc, "Quarterly"));

			TElPDFFile F2 = open(Enc);
			TElPDFDictionary Dict = SBPDFCore.getDictionaryObjectFromDictionary(F2.getTrailer(), "Encrypt", true);
			TElPDFPasswordSecurityHandler H2 = new TElPDFPasswordSecurityHandler();
			H2.loadFromEncryptionDict(Dict, F2.getFileID());
			assertEquals(H.getRevision(), H2.getRevision());
			H2.setUserPassword("wrong");
			assertFalse(H2.authenticate());
			H2.setUserPassword("owner");
			assertTrue(H2.authenticate());
			assertTrue(H2.getOwnerAuthenticated());
			H2.setUserPassword("user");
			assertTrue(H2.authenticate());
			assertFalse(H2.getOwnerAuthenticated());
			assertFalse(H2.getPermissions().getCanPrint());
			F2.setSecurityHandler(H2);
			assertEquals("Quarterly (draft) report", title(F2));
			assertEquals(CONTENT, content(F2));

			// decrypted: written again without encryption
			F2.setOutputSecurityHandler(null);
			TElMemoryStream Plain = new TElMemoryStream();
			F2.saveToStream(Plain);
			assertTrue(contains(bytes(Plain), "Hello, PDF"));
			TElPDFFile F3 = open(bytes(Plain));
			assertEquals(null, F3.getTrailer().getItemByName("Encrypt"));
			assertEquals("Quarterly (draft) report", title(F3));
		}
	}

	/** The value of a signature dictionary is written and read as it is in an encrypted file (7.6.1). */
	@Test
	void signatureValuesAreNotEncrypted()
	{
		String[] Objects = Arrays.copyOf(OBJECTS, 6);
		Objects[5] = "<< /Type /Sig /ByteRange [0 0 0 0] /Contents <3082ABCD> /Reason (Approved) >>";
		TElPDFFile F = open(build(Objects, 0));
		TElPDFPasswordSecurityHandler H = new TElPDFPasswordSecurityHandler();
		H.setOwnerPassword("owner");
		H.setEncryptionAlgorithm(TElPDFSecurityHandler.SB_PDF_ENCRYPTION_AES128);
		H.prepareEncryption(F);
		F.setOutputSecurityHandler(H);
		TElMemoryStream Out = new TElMemoryStream();
		F.saveToStream(Out);
		byte[] Enc = bytes(Out);
		assertTrue(contains(Enc, "<3082ABCD>"));
		assertFalse(contains(Enc, "Approved"));

		TElPDFFile F2 = open(Enc);
		TElPDFPasswordSecurityHandler H2 = new TElPDFPasswordSecurityHandler();
		H2.loadFromEncryptionDict(SBPDFCore.getDictionaryObjectFromDictionary(F2.getTrailer(), "Encrypt", true), F2.getFileID());
		assertTrue(H2.authenticate());
		F2.setSecurityHandler(H2);
		TElPDFDictionary Sig = (TElPDFDictionary)F2.getIndirectObject(6, 0).getObj();
		assertArrayEquals(new byte[] { 0x30, (byte)0x82, (byte)0xAB, (byte)0xCD }, SBPDFCore.getStringObjectFromDictionary(Sig, "Contents", true));
		assertEquals("Approved", SBUtils.stringOfBytes(SBPDFCore.getStringObjectFromDictionary(Sig, "Reason", true)));
	}

	/**
	 * Objects read before the file's encryption is opened (the catalog, on open) are read again,
	 * decrypted, through the references that found them, and changes to them are written.
	 */
	@Test
	void objectsReadBeforeTheHandlerAreReadAgain()
	{
		String[] Objects = OBJECTS.clone();
		Objects[0] = "<< /Type /Catalog /Pages 2 0 R /Lang (en-GB) >>";
		TElPDFFile F = open(build(Objects, 0));
		TElPDFPasswordSecurityHandler H = new TElPDFPasswordSecurityHandler();
		H.setOwnerPassword("owner");
		H.setEncryptionAlgorithm(TElPDFSecurityHandler.SB_PDF_ENCRYPTION_AES128);
		H.prepareEncryption(F);
		F.setOutputSecurityHandler(H);
		TElMemoryStream Out = new TElMemoryStream();
		F.saveToStream(Out);

		TElMemoryStream Enc = stream(bytes(Out));
		TElPDFFile F2 = new TElPDFFile();
		F2.open(Enc);
		TElPDFPasswordSecurityHandler H2 = new TElPDFPasswordSecurityHandler();
		H2.loadFromEncryptionDict(SBPDFCore.getDictionaryObjectFromDictionary(F2.getTrailer(), "Encrypt", true), F2.getFileID());
		assertTrue(H2.authenticate());
		F2.setSecurityHandler(H2);
		assertEquals("en-GB", SBUtils.stringOfBytes(SBPDFCore.getStringObjectFromDictionary(F2.getDocumentCatalog(), "Lang", true)));
		SBPDFCore.addIntObjectToDictionary(F2.getDocumentCatalog(), "Marked", 1);
		((TElPDFIndirect)F2.getDocumentCatalog().getParent()).xrefAdd();
		F2.saveIncremental();
		TElPDFFile F3 = open(bytes(Enc));
		F3.setSecurityHandler(H2);
		assertEquals(1, SBPDFCore.getIntObjectFromDictionary(F3.getDocumentCatalog(), "Marked", 0, true));
		assertEquals("en-GB", SBUtils.stringOfBytes(SBPDFCore.getStringObjectFromDictionary(F3.getDocumentCatalog(), "Lang", true)));
	}

	@Test
	void signatureFieldParts()
	{
		TElPDFSignatureWidgetTextList Text = new TElPDFSignatureWidgetTextList();
		Text.add("Signed by Joe", 2, 20, 10);
		TElPDFDocument Doc = new TElPDFDocument();
		assertThrows(EElLicenseError.class, () -> Doc.addSignatureField("Signature1", 0, 10, 10, 120, 40, Text));
		assertThrows(EElLicenseError.class, () -> new TElPDFPublicKeySecurityHandler().signHash(new byte[20], 0, 20));

		// the parts a signature field's appearance and its FieldMDP reference are made of
		TElMemoryStream MS = stream(build(OBJECTS, 0));
		Doc.getPDFFile().open(MS);
		TElPDFSimpleFont Font = new TElPDFSimpleFont();
		Font.setFirstChar(32);
		Font.setLastChar(33);
		Font.setWidths(new int[] { 278, 278 });
		TElPDFIndirect FontInd = Font.addToDocument(Doc);
		TElPDFSigRefEntry Ref = new TElPDFSigRefEntry();
		Ref.setTransformMethod((short)3);
		Ref.setFieldMDPAction((short)2);
		Ref.getFieldMDPFields().add("Signature1");
		TElPDFDictionary RefDict = Ref.createDict(Doc);
		int[] Num = new int[1];
		int[] Gen = new int[1];
		Doc.createIndirectObject(RefDict, Num, Gen);
		Doc.getPDFFile().saveIncremental();

		TElPDFFile F2 = open(bytes(MS));
		TElPDFDictionary FontDict = (TElPDFDictionary)F2.getIndirectObject(FontInd.getObjNumber(), 0).getObj();
		assertEquals("Helvetica", SBPDFCore.getNameObjectFromDictionary(FontDict, "BaseFont", "", true));
		assertEquals(278, ((TElPDFReal)SBPDFCore.getArrayObjectFromDictionary(FontDict, "Widths", true).getItems(1)).getIntValue());
		TElPDFSigRefEntry Loaded = new TElPDFSigRefEntry();
		Loaded.loadFromDictionary((TElPDFDictionary)F2.getIndirectObject(Num[0], 0).getObj());
		assertEquals(3, Loaded.getTransformMethod());
		assertEquals(2, Loaded.getFieldMDPAction());
		assertEquals("Signature1", Loaded.getFieldMDPFields().getString(0));
		// the reference's data is the catalog
		assertEquals(1, ((TElPDFIndirect)Loaded.FData.getParent()).getObjNumber());
	}

	/** A signature field added to a form whose /Fields is an indirect array is listed after an update. */
	@Test
	void signatureFieldAddedToAnIndirectFieldArray()
	{
		String[] Objects = Arrays.copyOf(OBJECTS, 6);
		Objects[0] = "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields 6 0 R >> >>";
		Objects[5] = "[]";
		TElMemoryStream MS = stream(build(Objects, 0));
		TElPDFDocument Doc = new TElPDFDocument();
		PDFBehindTheCheck.open(Doc, MS);
		Doc.newSignatureField("Signature1", 0, 10, 10, 120, 40, null);
		Doc.getPDFFile().saveIncremental();

		TElPDFDocument Doc2 = new TElPDFDocument();
		PDFBehindTheCheck.open(Doc2, stream(bytes(MS)));
		assertTrue(Doc2.findEmptySignatureField("Signature1") != null);
	}

	/** Objects 1 to 3 in an object stream, found through a cross-reference stream with PNG Up rows. */
	@Test
	void crossReferenceAndObjectStreams()
	{
		String Objs = OBJECTS[0] + " " + OBJECTS[1] + " " + "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R >>";
		int O2 = OBJECTS[0].length() + 1;
		int O3 = O2 + OBJECTS[1].length() + 1;
		String Header = "1 0 2 " + O2 + " 3 " + O3 + " ";
		byte[] ObjStm = deflate(SBUtils.bytesOfString(Header + Objs));
		StringBuilder SB = new StringBuilder("%PDF-1.7\n");
		int Ofs4 = SB.length();
		SB.append("4 0 obj\n").append(OBJECTS[3]).append("\nendobj\n");
		int Ofs5 = SB.length();
		SB.append("5 0 obj\n").append(OBJECTS[4]).append("\nendobj\n");
		int Ofs6 = SB.length();
		SB.append("6 0 obj\n<< /Type /ObjStm /N 3 /First ").append(Header.length()).append(" /Filter /FlateDecode /Length ").append(ObjStm.length).append(" >>\nstream\n")
			.append(SBUtils.stringOfBytes(ObjStm)).append("\nendstream\nendobj\n");
		int Ofs7 = SB.length();
		// rows of W [1 2 1]: type, offset or object stream, generation or index
		int[][] Rows = { { 0, 0, 255 }, { 2, 6, 0 }, { 2, 6, 1 }, { 2, 6, 2 }, { 1, Ofs4, 0 }, { 1, Ofs5, 0 }, { 1, Ofs6, 0 }, { 1, Ofs7, 0 } };
		byte[] Raw = new byte[Rows.length * 5];
		byte[] Prev = new byte[4];
		for (int I = 0; I < Rows.length; I++)
		{
			byte[] Row = { (byte)Rows[I][0], (byte)(Rows[I][1] >> 8), (byte)Rows[I][1], (byte)Rows[I][2] };
			Raw[I * 5] = 2;
			for (int K = 0; K < 4; K++)
				Raw[I * 5 + 1 + K] = (byte)(Row[K] - Prev[K]);
			Prev = Row;
		}
		byte[] XRef = deflate(Raw);
		SB.append("7 0 obj\n<< /Type /XRef /Size 8 /W [1 2 1] /Root 1 0 R /Info 5 0 R /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 4 >> /Length ")
			.append(XRef.length).append(" >>\nstream\n").append(SBUtils.stringOfBytes(XRef)).append("\nendstream\nendobj\nstartxref\n").append(Ofs7).append("\n%%EOF\n");
		TElMemoryStream MS = stream(SBUtils.bytesOfString(SB.toString()));
		TElPDFFile F = new TElPDFFile();
		F.open(MS);
		assertEquals(CONTENT, content(F));
		assertEquals("Quarterly (draft) report", title(F));

		// an update of a file with a cross-reference stream has one too
		TElPDFDictionary Page = firstPage(F);
		SBPDFCore.addIntObjectToDictionary(Page, "Rotate", 90);
		((TElPDFIndirect)Page.getParent()).xrefAdd();
		F.saveIncremental();
		TElPDFFile F2 = open(bytes(MS));
		assertEquals("XRef", SBPDFCore.getNameObjectFromDictionary(F2.getTrailer(), "Type", "", true));
		assertEquals(Ofs7, SBPDFCore.getIntObjectFromDictionary(F2.getTrailer(), "Prev", 0, true));
		assertEquals(90, SBPDFCore.getIntObjectFromDictionary(firstPage(F2), "Rotate", 0, true));
		assertEquals(CONTENT, content(F2));
	}

	@Test
	void encryptForACertificateAndDecrypt() throws Exception
	{
		KeyPairGenerator G = KeyPairGenerator.getInstance("RSA");
		G.initialize(1024);
		KeyPair Keys = G.generateKeyPair();
		X500Name Name = new X500Name("CN=Recipient");
		byte[] Der = new JcaX509v3CertificateBuilder(Name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), Name, Keys.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(Keys.getPrivate())).getEncoded();
		TElX509Certificate Cert = new TElX509Certificate();
		Cert.loadFromBuffer(Der, 0, Der.length);

		TElPDFFile F = open(build(OBJECTS, 0));
		TElPDFPublicKeySecurityHandler H = new TElPDFPublicKeySecurityHandler();
		H.setEncryptionAlgorithm(TElPDFSecurityHandler.SB_PDF_ENCRYPTION_AES128);
		TElPDFPublicKeyRecipientGroup Group = H.getRecipientGroup(H.addRecipientGroup());
		Group.addRecipient(Cert);
		Group.getPermissions().setCanPrint(false);
		Group.setKeyEncryptionAlgorithm(28677);
		H.prepareEncryption(F);
		F.setOutputSecurityHandler(H);
		TElMemoryStream Out = new TElMemoryStream();
		F.saveToStream(Out);
		assertFalse(contains(bytes(Out), "Hello, PDF"));

		TElPDFFile F2 = open(bytes(Out));
		TElPDFPublicKeySecurityHandler H2 = new TElPDFPublicKeySecurityHandler();
		H2.loadFromEncryptionDict(SBPDFCore.getDictionaryObjectFromDictionary(F2.getTrailer(), "Encrypt", true));
		TElMemoryCertStorage Store = new TElMemoryCertStorage();
		H2.setCertStorage(Store);
		Store.add(Cert, false);
		assertFalse(H2.authenticate());
		Cert.loadKeyFromBuffer(Keys.getPrivate().getEncoded());
		Store.clear();
		Store.add(Cert, true);
		assertTrue(H2.authenticate());
		assertFalse(H2.getRecipientGroup(0).getPermissions().getCanPrint());
		// the algorithm the message was encrypted with, as a later save uses it
		assertEquals(28677, H2.getRecipientGroup(0).getKeyEncryptionAlgorithm());
		F2.setSecurityHandler(H2);
		assertEquals("Quarterly (draft) report", title(F2));
		assertEquals(CONTENT, content(F2));
	}

	/**
	 * Files another PDF library encrypted (user password "user", owner password "owner",
	 * printing not allowed): RC4 with a 40-bit key in revision 3, whose owner key takes the
	 * shortened hash rounds, and AES-256 in revision 6.
	 */
	@Test
	void readsFilesOtherToolsEncrypted() throws Exception
	{
		String[][] Cases = { { "rc4-40.pdf", "owner" }, { "aes-256.pdf", "user" } };
		for (String[] C : Cases)
		{
			byte[] B = getClass().getResourceAsStream(C[0]).readAllBytes();
			TElPDFFile F = open(B);
			TElPDFPasswordSecurityHandler H = new TElPDFPasswordSecurityHandler();
			H.loadFromEncryptionDict(SBPDFCore.getDictionaryObjectFromDictionary(F.getTrailer(), "Encrypt", true), F.getFileID());
			H.setUserPassword(C[1]);
			assertTrue(H.authenticate(), C[0]);
			assertFalse(H.getPermissions().getCanPrint());
			F.setSecurityHandler(H);
			assertEquals("Quarterly (draft) report", title(F));
			assertEquals(CONTENT, content(F));
		}
	}

	/** The content deflated, then in ASCII85 or, with the filters' short names, in hex. */
	@Test
	void filterChainsDecode()
	{
		String[] Encoded = { "/ASCII85Decode /FlateDecode", "Garg^;(sg,To]rl%?K#/S9u?2!#IRgKodhhf+7q$)$c?~>",
			"/AHx /Fl", "789C730A51303400A19014050D8FD49C9C7C1D850017374D85902C05D7100070190793>" };
		for (int I = 0; I < Encoded.length; I += 2)
		{
			String[] Objects = OBJECTS.clone();
			Objects[3] = "<< /Filter [" + Encoded[I] + "] /Length " + Encoded[I + 1].length() + " >>\nstream\n" + Encoded[I + 1] + "\nendstream";
			assertEquals(CONTENT, content(open(build(Objects, 0))));
		}
	}

	@Test
	void wrongOffsetsAreFoundAgain()
	{
		TElPDFFile F = open(build(OBJECTS, 7));
		assertEquals(CONTENT, content(F));
		assertEquals("Quarterly (draft) report", title(F));
	}

	static byte[] deflate(byte[] Data)
	{
		Deflater D = new Deflater();
		D.setInput(Data);
		D.finish();
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		byte[] Buf = new byte[256];
		while (!D.finished())
			Out.write(Buf, 0, D.deflate(Buf));
		return Out.toByteArray();
	}
}
