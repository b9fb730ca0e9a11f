package ObnoRix.PKIPDF;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.DC.TElDCStandardServer;
import ObnoRix.DC.TElDCStandardServerTest;
import ObnoRix.PDF.EElPDFError;
import ObnoRix.PDF.SBPDFCore;
import ObnoRix.PDF.TElPDFArray;
import ObnoRix.PDF.TElPDFDictionary;
import ObnoRix.PDF.TElPDFDocument;
import ObnoRix.PDF.PDFBehindTheCheck;
import ObnoRix.PDF.TElPDFFile;
import ObnoRix.PDF.TElPDFSignature;
import ObnoRix.PDF.TPDFStringEncoding;

/**
 * The PAdES handler: signing and validating end in EElLicenseError; behind the check, a CAdES
 * signature of a byte-range hash, a document timestamp and the DSS are made and read back.
 */
class TElPDFAdvancedPublicKeySecurityHandlerTest
{
	static final KeyPair KEY = keys();
	static final X509CertificateHolder CERT = cert("CN=Signer", KEY, KEY, null);
	static final byte[] HASH = TElHashFunction.hash(TElHashFunction.class, 28932, new byte[] { 1, 2, 3 }, 0, 3);

	static KeyPair keys()
	{
		try
		{
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			return g.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static X509CertificateHolder cert(String Subject, KeyPair Key, KeyPair IssuerKey, KeyPurposeId Usage)
	{
		try
		{
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Signer"), BigInteger.valueOf(Subject.length()),
				new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 86_400_000L), new X500Name(Subject), Key.getPublic());
			if (Usage != null)
				b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(Usage));
			return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(IssuerKey.getPrivate()));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A time-stamping client answered by a BouncyCastle TSA. */
	static class Client extends TElCustomTSPClient
	{
		protected byte[] sendRequest(byte[] Request)
		{
			try
			{
				X509CertificateHolder tsa = cert("CN=TSA", KEY, KEY, KeyPurposeId.id_kp_timeStamping);
				TimeStampTokenGenerator gen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
					KEY.getPrivate(), new JcaX509CertificateConverter().getCertificate(tsa)),
					new JcaDigestCalculatorProviderBuilder().build().get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
						org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4"));
				gen.addCertificates(new JcaCertStore(Collections.singletonList(tsa)));
				return new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED).generate(new TimeStampRequest(Request), BigInteger.ONE, new Date()).getEncoded();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	static TElPDFAdvancedPublicKeySecurityHandler signer()
	{
		try
		{
			TElX509Certificate c = new TElX509Certificate();
			c.loadFromBuffer(CERT.getEncoded());
			c.loadKeyFromBuffer(KEY.getPrivate().getEncoded());
			TElMemoryCertStorage storage = new TElMemoryCertStorage();
			storage.add(c, true);
			TElPDFAdvancedPublicKeySecurityHandler h = new TElPDFAdvancedPublicKeySecurityHandler();
			h.setCertStorage(storage);
			h.setAutoCollectRevocationInfo(false);
			h.FHashAlgorithm = 28932;
			return h;
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A PDF of the objects (numbered from 1, the first the catalog) with its cross-reference table. */
	static StringBuilder pdf(String... objs)
	{
		StringBuilder sb = new StringBuilder("%PDF-1.7\n");
		int[] ofs = new int[objs.length];
		for (int i = 0; i < objs.length; i++)
		{
			ofs[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f\r\n");
		for (int o : ofs)
			sb.append(String.format("%010d 00000 n\r\n", o));
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb;
	}

	/** A one-page PDF opened in a document; Stream, when given, gets the stream it is read from. */
	static TElPDFDocument document(TElMemoryStream[] Stream)
	{
		byte[] b = SBUtils.bytesOfString(pdf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>").toString());
		TElMemoryStream s = new TElMemoryStream(b, 0, b.length);
		if (Stream != null)
			Stream[0] = s;
		TElPDFDocument doc = new TElPDFDocument();
		// behind the licence check of TElPDFDocument.open
		PDFBehindTheCheck.open(doc, s);
		return doc;
	}

	static TElPDFDocument open(byte[] Pdf)
	{
		TElPDFDocument doc = new TElPDFDocument();
		PDFBehindTheCheck.open(doc, new TElMemoryStream(Pdf, 0, Pdf.length));
		return doc;
	}

	static byte[] bytes(TElMemoryStream S)
	{
		return Arrays.copyOf(S.getBuffer(), (int)S.getLength());
	}

	/** The document's validation of Sig (its handler without chain validation), behind the licence checks. */
	static boolean validate(TElPDFSignature Sig)
	{
		TElPDFAdvancedPublicKeySecurityHandler h = (TElPDFAdvancedPublicKeySecurityHandler)Sig.getHandler();
		h.setDeepValidation(false);
		byte[] hash = PDFBehindTheCheck.signedHash(Sig);
		return h.internalValidateHash(hash, 0, hash.length);
	}

	/** The signature dictionary the handler writes, with Sig as its /Contents, read by a new handler. */
	static TElPDFAdvancedPublicKeySecurityHandler reload(TElPDFAdvancedPublicKeySecurityHandler h, byte[] Sig)
	{
		TElPDFDocument doc = document(null);
		h.FPDFFile = doc.getPDFFile();
		TElPDFDictionary dict = new TElPDFDictionary(doc.getPDFFile());
		h.saveCustomSignatureProps(dict);
		SBPDFCore.addStringObjectToDictionary(dict, "Contents", Sig, TPDFStringEncoding.seHexadecimal);
		TElPDFAdvancedPublicKeySecurityHandler v = new TElPDFAdvancedPublicKeySecurityHandler();
		v.FDocument = doc;
		v.loadCustomSignatureProps(dict, (short)1);
		return v;
	}

	/**
	 * The answer to State of a DC server that signs with the certificate of h's storage, as its
	 * handler does behind its own check.
	 */
	static TElDCAsyncState answer(TElPDFAdvancedPublicKeySecurityHandler h, TElDCAsyncState State)
	{
		TElDCStandardServer Server = new TElDCStandardServer();
		Server.addOperationHandler(TElDCStandardServerTest.pkcs1Handler((TElMemoryCertStorage)h.getCertStorage()));
		TElDCAsyncState Answer = new TElDCAsyncState();
		Answer.loadFromBuffer(Server.endProcess(Server.beginProcess(State.saveToBuffer())));
		return Answer;
	}

	/**
	 * The handler's CAdES signature of Hash, made behind the licence checks: the CMS signer's check
	 * stops internalSignHash, so the two-step path is taken, answered by the DC server (answer).
	 */
	static byte[] signBehindTheChecks(TElPDFAdvancedPublicKeySecurityHandler h, byte[] Hash) throws Exception
	{
		TElDCAsyncState[] State = new TElDCAsyncState[1];
		byte[] Pre = h.initiateAsyncSign(Hash, 0, Hash.length, TSBDCAsyncSignMethod.asmPKCS1, null, null, State);
		return h.completeAsyncSign(Pre, answer(h, State[0]));
	}

	@Test
	void signingAndValidatingNeedTheLicence()
	{
		TElPDFAdvancedPublicKeySecurityHandler h = signer();
		assertThrows(EElLicenseError.class, () -> h.signHash(HASH, 0, HASH.length));
		assertThrows(EElLicenseError.class, () -> h.validateHash(HASH, 0, HASH.length));
		assertThrows(EElLicenseError.class, () -> h.internalSignHash(HASH, 0, HASH.length, false));
	}

	@Test
	void signsPAdESBESAndValidates() throws Exception
	{
		TElPDFAdvancedPublicKeySecurityHandler h = signer();
		byte[] sig = signBehindTheChecks(h, HASH);
		TElPDFAdvancedPublicKeySecurityHandler v = reload(h, sig);
		assertEquals(TSBPAdESSignatureType.pastEnhanced, v.getPAdESSignatureType());

		v.loadCMS(HASH, 0, HASH.length);
		TElPDFAdvancedPublicKeySecurityHandler.SBPAdESValidationVars vars = new TElPDFAdvancedPublicKeySecurityHandler.SBPAdESValidationVars();
		vars.self = v;
		assertTrue(TElPDFAdvancedPublicKeySecurityHandler.checkSigningCertificate(vars));
		assertArrayEquals(HASH, v.getCMS().getSignature(0).getMessageDigest());
		assertEquals(TSBCMSSignatureValidity.csvValid, v.getCMS().getSignature(0).validate());
		assertArrayEquals(CERT.getEncoded(), v.getSignerCertificate().getCertificateBinary());

		// another byte range hash no longer matches
		byte[] other = HASH.clone();
		other[0] ^= 1;
		v.loadCMS(other, 0, other.length);
		assertEquals(TSBCMSSignatureValidity.csvInvalid, v.getCMS().getSignature(0).validate());
	}

	@Test
	void addsADocumentTimestamp()
	{
		TElPDFAdvancedPublicKeySecurityHandler h = signer();
		h.setPAdESSignatureType(TSBPAdESSignatureType.pastDocumentTimestamp);
		h.setTSPClient(new Client());
		byte[] token = h.internalSignHash(HASH, 0, HASH.length, false);
		TElPDFAdvancedPublicKeySecurityHandler v = reload(h, token);
		assertEquals(TSBPAdESSignatureType.pastDocumentTimestamp, v.getPAdESSignatureType());
		assertArrayEquals(HASH, v.getDocumentTimestamp().getHashedData());
		assertEquals(TSBCMSSignatureValidity.csvValid, v.getCMS().getSignature(0).validate());
	}

	@Test
	void writesRevocationInfoToTheDSS() throws Exception
	{
		TElPDFAdvancedPublicKeySecurityHandler h = signer();
		h.FSignature = signBehindTheChecks(h, HASH);
		TElMemoryStream[] out = new TElMemoryStream[1];
		TElPDFDocument doc = document(out);
		h.FDocument = doc;
		h.setPAdESOptions(SBPAdES.poCompressDSS | SBPAdES.poCreateVRIDictionaries);
		h.getCustomRevocationInfo().getCertificates().add(h.getCertStorage().getCertificate(0), false);
		byte[] crl = new X509v2CRLBuilder(new X500Name("CN=Signer"), new Date()).addCRLEntry(BigInteger.TEN, new Date(), 0)
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(KEY.getPrivate())).getEncoded();
		h.getCustomRevocationInfo().getCRL(h.getCustomRevocationInfo().addCRL()).loadFromBuffer(crl);
		ObnoRix.Base.TSBBoolean sigChanged = new ObnoRix.Base.TSBBoolean();
		ObnoRix.Base.TSBBoolean docChanged = new ObnoRix.Base.TSBBoolean();
		h.updateSignature(sigChanged, docChanged);
		assertTrue(ObnoRix.Base.TSBBoolean.assign(docChanged));
		doc.getPDFFile().saveIncremental();

		// a new reader finds the DSS, its VRI entry for the signature and the data it holds
		byte[] pdf = Arrays.copyOf(out[0].getBuffer(), (int)out[0].getLength());
		TElPDFFile file = new TElPDFFile();
		file.open(new TElMemoryStream(pdf, 0, pdf.length));
		TElPDFDictionary dss = SBPDFCore.getDictionaryObjectFromDictionary(file.getDocumentCatalog(), "DSS", true);
		TElPDFArray certs = SBPDFCore.getArrayObjectFromDictionary(dss, "Certs", true);
		assertEquals(1, certs.getCount());
		byte[] sigHash = TElHashFunction.hash(TElHashFunction.class, 28929, h.FSignature, 0, h.FSignature.length);
		assertNotNull(SBPDFCore.getDictionaryObjectFromDictionary(SBPDFCore.getDictionaryObjectFromDictionary(dss, "VRI", true),
			SBUtils.binaryToString(sigHash), false));
		TElPDFAdvancedPublicKeySecurityHandler r = new TElPDFAdvancedPublicKeySecurityHandler();
		r.FPDFFile = file;
		r.extractRevocationInfoFromDSS(r.getDSSRevocationInfo());
		assertArrayEquals(CERT.getEncoded(), r.getDSSRevocationInfo().getCertificates().getCertificate(0).getCertificateBinary());
		assertEquals(1, r.getDSSRevocationInfo().getCRLCount());
	}

	/**
	 * A signature added to a document, signed in two steps (the document written with the
	 * pre-signature, then completed with the signing server's answer), is listed and validated
	 * when the document is opened again; the DSS the handler adds follows it; one byte changed in
	 * the signed ranges breaks it.
	 */
	@Test
	void signsADocumentInTwoStepsAndValidatesIt() throws Exception
	{
		TElMemoryStream[] out = new TElMemoryStream[1];
		TElPDFDocument doc = document(out);
		TElPDFAdvancedPublicKeySecurityHandler h = signer();
		doc.getSignatureEntry(doc.addSignature("Signature1")).setHandler(h);
		assertThrows(EElLicenseError.class, () -> doc.initiateAsyncSign(TSBDCAsyncSignMethod.asmPKCS1, null));
		TElDCAsyncState state = PDFBehindTheCheck.initiateAsyncSign(doc);
		doc.close(false);

		TElDCAsyncState answer = answer(h, state);
		byte[] pre = bytes(out[0]);
		TElMemoryStream stream = new TElMemoryStream(pre, 0, pre.length);
		TElPDFDocument doc2 = new TElPDFDocument();
		PDFBehindTheCheck.open(doc2, stream);
		TElPDFAdvancedPublicKeySecurityHandler h2 = signer();
		h2.getCustomRevocationInfo().getCertificates().add(h2.getCertStorage().getCertificate(0), false);
		PDFBehindTheCheck.completeAsyncSign(doc2, h2, answer);
		doc2.close(false);

		byte[] pdf = bytes(stream);
		TElPDFDocument signed = open(pdf);
		assertEquals(1, signed.getSignatureEntryCount());
		TElPDFSignature sig = signed.getSignatureEntry(0);
		assertEquals("Signature1", sig.getFieldName());
		assertThrows(EElLicenseError.class, sig::validate);
		assertTrue(validate(sig));
		String[] header = new String[1];
		String[] signerInfo = new String[1];
		String[] algo = new String[1];
		assertTrue(sig.getSignatureInfo(header, signerInfo, algo));
		assertTrue(signerInfo[0].contains("CN=Signer"), signerInfo[0]);
		assertNotNull(SBPDFCore.getDictionaryObjectFromDictionary(signed.getDocumentCatalog(), "DSS", false));

		int at = new String(pdf, "ISO-8859-1").indexOf("MediaBox [0 0 200");
		pdf[at + 15] = '3';
		assertFalse(validate(open(pdf).getSignatureEntry(0)));
	}

	/**
	 * A field name is the document's once: a second signature of a name added in the session, or
	 * of a signed field's name, is refused (720907).
	 */
	@Test
	void refusesASecondFieldOfAName()
	{
		TElPDFDocument doc = document(null);
		doc.addSignature("Approval");
		assertEquals(720907, assertThrows(EElPDFError.class, () -> doc.addSignature("Approval")).getErrorCode());
		TElPDFDocument signed = open(SBUtils.bytesOfString(pdf("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Annots [4 0 R] >>",
			"<< /Type /Annot /Subtype /Widget /FT /Sig /T (Signature1) /Rect [0 0 0 0] /P 3 0 R /V << /Type /Sig >> >>").toString()));
		assertEquals(720907, assertThrows(EElPDFError.class, () -> signed.addSignature("Signature1")).getErrorCode());
	}

	/**
	 * A document another tool signed: a detached CMS over the byte ranges written into /Contents
	 * of a signature field's value.
	 */
	@Test
	void validatesASignatureAnotherToolMade() throws Exception
	{
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] /SigFlags 3 >> >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Annots [4 0 R] >>",
			"<< /Type /Annot /Subtype /Widget /FT /Sig /T (Approval) /Rect [0 0 0 0] /F 2 /P 3 0 R /V 5 0 R >>",
			"<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached /ByteRange [0 0000000000 0000000000 0000000000] /Contents <"
				+ "0".repeat(8192) + "> >>" };
		StringBuilder sb = pdf(objs);
		int c1 = sb.indexOf("/Contents <") + 10;
		int c2 = sb.indexOf(">", c1) + 1;
		int r = sb.indexOf("[0 0000000000");
		sb.replace(r, r + 35, String.format("[0 %010d %010d %010d", c1, c2, sb.length() - c2));
		byte[] pdf = sb.toString().getBytes("ISO-8859-1");
		byte[] ranges = new byte[pdf.length - (c2 - c1)];
		System.arraycopy(pdf, 0, ranges, 0, c1);
		System.arraycopy(pdf, c2, ranges, c1, pdf.length - c2);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", KEY.getPrivate(),
			new JcaX509CertificateConverter().getCertificate(CERT)));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(CERT)));
		byte[] cms = gen.generate(new CMSProcessableByteArray(ranges), false).getEncoded();
		byte[] hex = SBUtils.binaryToString(cms).getBytes("ISO-8859-1");
		System.arraycopy(hex, 0, pdf, c1 + 1, hex.length);

		TElPDFDocument doc = open(pdf);
		assertEquals(1, doc.getSignatureEntryCount());
		assertEquals("Approval", doc.getSignatureEntry(0).getFieldName());
		assertEquals(TSBPAdESSignatureType.pastBasic, ((TElPDFAdvancedPublicKeySecurityHandler)doc.getSignatureEntry(0).getHandler()).getPAdESSignatureType());
		assertTrue(validate(doc.getSignatureEntry(0)));
	}
}
