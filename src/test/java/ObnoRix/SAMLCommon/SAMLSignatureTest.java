/*
 * Checks that a SAML assertion built in memory can carry an XML signature made outside the
 * library, and that the library can read and check it. assertion() builds the unsigned assertion
 * and the SAMLMessageTest helpers turn it into text. jdkSign signs that text with the JDK's XML
 * signature API. The result is then loaded back three ways: plainly, through TElXMLVerifier, and
 * through a handler that holds the signing certificate. Signing and full checking by the library
 * itself end in the licence error, so only the reference digests are verified for real.
 */
package ObnoRix.SAMLCommon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Date;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XMLSecurity.TElXMLVerifier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SAMLSignatureTest
{
	static TElSAMLAssertionElement assertion()
	{
		// A minimal assertion: a generated ID, a fixed issue instant, an issuer, and a subject
		// whose NameID is the text the test later tampers with.
		TElSAMLAssertionElement A = new TElSAMLAssertionElement();
		A.setID(SBXMLSAMLCore.generateID());
		A.setIssueInstant(new Date(1_700_000_000_000L));
		A.setIssuer(new TElSAMLIssuerElement());
		A.getIssuer().setValue("https://idp.example/metadata");
		A.setSubject(new TElSAMLSubjectElement());
		TElSAMLNameIDElement N = new TElSAMLNameIDElement();
		N.setValue("alice@example.org");
		A.getSubject().setID(N);
		return A;
	}

	// signs the root the way an IdP does: enveloped, exclusive c14n, the reference by ID, the
	// Signature right after the Issuer (or first)
	static String jdkSign(String XML, KeyPair Key) throws Exception
	{
		DocumentBuilderFactory F = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getLocalName to return Issuer below, and for the XML
		// signature API to work on the parsed nodes.
		F.setNamespaceAware(true);
		Document D = F.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
		Element Root = D.getDocumentElement();
		// The DOM does not treat an attribute named ID as an identifier on its own; marking it is
		// what lets the "#" reference below resolve to the root.
		if (Root.hasAttribute("ID"))
			Root.setIdAttributeNS(null, "ID", true);
		XMLSignatureFactory S = XMLSignatureFactory.getInstance("DOM");
		// A root with an ID is referenced as "#" plus its value; otherwise the empty URI names the
		// whole document. The enveloped transform keeps the Signature element out of its own
		// SHA-256 digest.
		javax.xml.crypto.dsig.Reference Ref = S.newReference(Root.hasAttribute("ID") ? "#" + Root.getAttribute("ID") : "", S.newDigestMethod(DigestMethod.SHA256, null),
			java.util.Arrays.asList(S.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
				S.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		org.w3c.dom.Node Next = Root.getFirstChild();
		if ("Issuer".equals(Next.getLocalName()))
			Next = Next.getNextSibling();
		// A DOMSignContext given a next sibling inserts the Signature as a child of Root just
		// before Next.
		DOMSignContext Ctx = new DOMSignContext(Key.getPrivate(), Root, Next);
		S.newXMLSignature(S.newSignedInfo(S.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
			S.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(Ref)), null).sign(Ctx);
		StringWriter W = new StringWriter();
		// The signed DOM is written back out as text for the library to parse.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(D), new StreamResult(W));
		return W.toString();
	}

	@Test
	void anAssertionIsSignedAndVerifiedThroughTheXMLSignatureWhichNeedsALicence() throws Exception
	{
		// A fresh RSA key is made on each run. The certificate below is self-signed with it
		// (issuer and subject both CN=IdP, serial 1), so the handler holds the public half of the
		// key that jdkSign uses.
		KeyPair Key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name Name = new X500Name("CN=IdP");
		TElX509Certificate Cert = new TElX509Certificate();
		Cert.loadFromBuffer(new JcaX509v3CertificateBuilder(Name, BigInteger.ONE, new Date(1_700_000_000_000L), new Date(2_600_000_000_000L),
			Name, Key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(Key.getPrivate())).getEncoded());
		TElSAMLSignatureHandler Handler = new TElSAMLSignatureHandler();
		Handler.setCertificate(Cert);

		TElSAMLAssertionElement A = assertion();
		A.setHandler(Handler);
		A.setSigned(true);
		// Asking the library to sign on save hits the licence check, which is why the signature is
		// made by jdkSign.
		assertThrows(EElLicenseError.class, () -> SAMLMessageTest.save(A));

		A.setSigned(false);
		String Signed = jdkSign(SAMLMessageTest.text(SAMLMessageTest.save(A)), Key);
		TElSAMLAssertionElement Plain = new TElSAMLAssertionElement();
		// With no handler set, the loaded element still reads the Signature element and reports
		// itself signed.
		Plain.loadFromXML(SAMLMessageTest.parse(Signed).getDocumentElement());
		assertTrue(Plain.getSigned());
		assertEquals("#" + A.getID(), Plain.getSignature().getSignedInfo().getReferences().getReference(0).getURI());
		// the reference by the SAML ID attribute resolves, and a changed assertion no longer matches it
		TElXMLVerifier V = new TElXMLVerifier();
		V.load(SAMLMessageTest.parse(Signed).getDocumentElement());
		assertTrue(V.validateReferences());
		TElXMLVerifier V2 = new TElXMLVerifier();
		// Changing only the NameID text keeps the XML well formed, but it changes the digest of
		// the referenced assertion.
		V2.load(SAMLMessageTest.parse(Signed.replace("alice@", "mallory@")).getDocumentElement());
		assertFalse(V2.validateReferences());

		TElSAMLAssertionElement Checked = new TElSAMLAssertionElement();
		Checked.setHandler(Handler);
		// With the handler set, loading checks the signature. The check stops at the licence, the
		// element reports an invalid signature, and the handler's result text names the licence.
		EElSAMLError E = assertThrows(EElSAMLError.class, () -> Checked.loadFromXML(SAMLMessageTest.parse(Signed).getDocumentElement()));
		assertEquals("Element signature is invalid", E.getMessage());
		assertTrue(Handler.getVerificationResult().contains("license"), Handler.getVerificationResult());
	}
}
