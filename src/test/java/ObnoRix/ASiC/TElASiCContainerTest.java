package ObnoRix.ASiC;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.PKI.CMSBehindTheCheck;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The container writes and reads its archive through the ZIP writer and reader, which check the
 * licence; the jobs go on from there through what the container does around them: the signature
 * and manifest entries, the hashes the hashing units take of the entries, signing and parsing.
 */
class TElASiCContainerTest
{
	static final byte[] DOC = "The signed document.\n".getBytes(StandardCharsets.UTF_8);

	static TElX509Certificate certificate() throws Exception
	{
		KeyPair Key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name Name = new X500Name("CN=ASiC Signer,O=ObnoRix Test,C=US");
		byte[] Der = new JcaX509v3CertificateBuilder(Name, BigInteger.ONE, new Date(1_700_000_000_000L), new Date(2_600_000_000_000L),
			Name, Key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(Key.getPrivate())).getEncoded();
		TElX509Certificate Cert = new TElX509Certificate();
		Cert.loadFromBuffer(Der);
		Cert.loadKeyFromBuffer(Key.getPrivate().getEncoded());
		return Cert;
	}

	/** Runs Data through a hashing unit for each hash the container wants of Entry, as the writer and reader do. */
	static void hash(TElASiCContainer C, TElZipArchiveDirectoryEntry Entry, byte[] Data)
	{
		for (int i = 0; i < C.FHashes.getCount(); i++)
		{
			TElASiCEntryHashInfo Info = (TElASiCEntryHashInfo) C.FHashes.getItem(i);
			if (Info.getEntry() != Entry)
				continue;
			TElASiCHashingUnit Unit = new TElASiCHashingUnit();
			Unit.setHashInfo(Info);
			Unit.setOutputStream(new TElMemoryStream());
			Unit.initializeProcessing();
			Unit.processBlock(Data, 0, new int[] { Data.length });
			Unit.finalizeProcessing();
		}
	}

	static TElASiCContainer container(TSBASiCSignatureForm Form)
	{
		TElASiCContainer C = new TElASiCContainer();
		C.setSignatureForm(Form);
		C.getDirectory().addEntry("doc.txt");
		return C;
	}

	static Document parse(byte[] Xml) throws Exception
	{
		DocumentBuilderFactory F = DocumentBuilderFactory.newInstance();
		F.setNamespaceAware(true);
		return F.newDocumentBuilder().parse(new ByteArrayInputStream(Xml));
	}

	/** An asic:XAdESSignatures document with a signature of doc.txt made by the JDK. */
	static byte[] jdkSignatures() throws Exception
	{
		Document X = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
		X.appendChild(X.createElementNS(SBASiCContainer.ASiCSignaturesNamespace, "asic:XAdESSignatures"));
		XMLSignatureFactory XF = XMLSignatureFactory.getInstance("DOM");
		SignedInfo Info = XF.newSignedInfo(XF.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
			XF.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
			List.of(XF.newReference("doc.txt", XF.newDigestMethod(DigestMethod.SHA256, null))));
		DOMSignContext Ctx = new DOMSignContext(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(), X.getDocumentElement());
		Ctx.setURIDereferencer((U, Cx) -> new OctetStreamData(new ByteArrayInputStream(DOC)));
		XF.newXMLSignature(Info, null).sign(Ctx);
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(X), new StreamResult(Out));
		return Out.toByteArray();
	}

	/**
	 * Job: create an ASiC-E container with a file and an XAdES signature, open it and verify. Writing,
	 * opening, the XML signing and the signature check stop at the licence; the entries, the ODF
	 * manifest and the reading of a signatures file made elsewhere are checked here.
	 */
	@Test
	void anASiCEContainerWithAnXAdESSignature() throws Exception
	{
		TElASiCContainer C = container(TSBASiCSignatureForm.asfExtended);
		assertThrows(EElLicenseError.class, C::createArchive);
		TElZipArchiveDirectoryEntry Doc = C.getDirectory().entryWithPath("doc.txt");
		TElASiCXAdESSignature Sig = C.addXAdESSignature(certificate());
		Sig.getSignatureEntries(0).addReference(Doc);
		TElASiCManifest M = C.addManifest(TSBASiCSignatureType.astXAdESSignature);
		M.setSignature(Sig);
		M.addReference(Doc, "text/plain");
		C.internalAddSignatureEntries();
		assertEquals("META-INF/signatures.xml", Sig.getFileEntry().getPath());
		assertEquals("META-INF/manifest.xml", M.getFileEntry().getPath());
		hash(C, Doc, DOC);
		C.internalBuildManifest(M);
		NodeList Files = parse(M.getContents()).getElementsByTagNameNS(SBASiCContainer.odfManifestNamespace, "file-entry");
		assertEquals(2, Files.getLength());
		assertEquals("/", ((Element) Files.item(0)).getAttributeNS(SBASiCContainer.odfManifestNamespace, "full-path"));
		assertEquals(SBASiCContainer.ASiCEMimeType, ((Element) Files.item(0)).getAttributeNS(SBASiCContainer.odfManifestNamespace, "media-type"));
		assertEquals("doc.txt", ((Element) Files.item(1)).getAttributeNS(SBASiCContainer.odfManifestNamespace, "full-path"));
		assertThrows(EElLicenseError.class, () -> C.internalXAdESSign(Sig));

		byte[] Signatures = jdkSignatures();
		ByteArrayOutputStream Zip = new ByteArrayOutputStream();
		try (ZipOutputStream Out = new ZipOutputStream(Zip))
		{
			for (String Name : new String[] { "mimetype", "doc.txt", "META-INF/signatures.xml" })
			{
				Out.putNextEntry(new ZipEntry(Name));
				Out.write(Name.equals("mimetype") ? SBASiCContainer.ASiCEMimeType.getBytes(StandardCharsets.US_ASCII)
					: Name.equals("doc.txt") ? DOC : Signatures);
			}
		}
		TElASiCContainer R = container(TSBASiCSignatureForm.asfExtended);
		assertThrows(EElLicenseError.class, () -> R.open(new TElMemoryStream(Zip.toByteArray(), 0, Zip.size())));
		// as open() leaves the container once it has extracted the signatures file
		R.getDirectory().addEntry(SBASiCContainer.ASiCMETAINF).setIsDirectory(true);
		TElASiCXAdESSignature RSig = new TElASiCXAdESSignature();
		RSig.setContents(Signatures);
		R.FXAdESSignatures.add(RSig);
		R.internalParseASiCSignatures();
		TElASiCDataObjectReference Ref = RSig.getSignatureEntries(0).getReferences(0);
		TElZipArchiveDirectoryEntry RDoc = R.getDirectory().entryWithPath("doc.txt");
		assertSame(RDoc, Ref.getEntry());
		hash(R, RDoc, DOC);
		assertArrayEquals(R.hashOfEntry(RDoc, Ref.getHashAlgorithm()), Ref.getHash());
		assertThrows(EElLicenseError.class, () -> R.validate(RSig, true));
	}

	/**
	 * Job: ASiC-S with CAdES. Writing the archive and the CAdES signing stop at the licence; the
	 * detached CAdES signature over the document is made behind the signing's check (through the
	 * external signing event), checked by BouncyCastle, read back and validated.
	 */
	@Test
	void anASiCSContainerWithACAdESSignature() throws Exception
	{
		TElASiCContainer C = container(TSBASiCSignatureForm.asfSimple);
		assertThrows(EElLicenseError.class, C::createArchive);
		TElASiCCAdESSignature Sig = C.addCAdESSignature();
		Sig.addSignatureEntry(certificate(), null);
		C.internalAddSignatureEntries();
		assertEquals("META-INF/signature.p7s", Sig.getFileEntry().getPath());
		hash(C, C.aSiCSSignedEntry(), DOC);
		assertThrows(EElLicenseError.class, () -> C.internalCAdESSign(Sig));
		C.setOnExternalCAdESSign(new TSBASiCCAdESExternalSignEvent((Sender, Signature, Cert, Chain) -> CMSBehindTheCheck.sign(Signature, Cert, Chain)));
		C.internalCAdESSign(Sig);
		byte[] Cms = Sig.getContents();
		CMSSignedData Signed = new CMSSignedData(new CMSProcessableByteArray(DOC), Cms);
		SignerInformation Signer = Signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder Cert = (X509CertificateHolder) Signed.getCertificates().getMatches(Signer.getSID()).iterator().next();
		assertTrue(Signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(Cert)));

		// read back as open() leaves it once the signature is extracted, over the document and over another one
		for (byte[] Data : new byte[][] { DOC, "Another document.\n".getBytes(StandardCharsets.UTF_8) })
		{
			TElASiCContainer R = container(TSBASiCSignatureForm.asfSimple);
			TElASiCCAdESSignature RSig = new TElASiCCAdESSignature();
			RSig.setContents(Cms);
			R.FCAdESSignatures.add(RSig);
			R.internalParseASiCSignatures();
			assertEquals(1, RSig.getSignatureEntryCount());
			hash(R, R.aSiCSSignedEntry(), Data);
			assertEquals(Data == DOC ? TSBASiCSignatureValidity.asvValidSignatureAndHash : TSBASiCSignatureValidity.asvInvalidSignature,
				R.validate(RSig, true));
		}
	}
}
