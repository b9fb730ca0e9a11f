/*
 * Checks XAdES qualifying properties. A BES-style signature with a test certificate and a fixed
 * signing time is built and checked by the JDK validator and by the verifier here. Moving the
 * signing time must break the reference check. A separate test checks that an OCSP identifier read
 * with a responder key is saved by name after a response is assigned.
 */
package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.TElXMLDOMDocument;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XAdESTest
{
	/**
	 * Makes a self-signed certificate with BouncyCastle. Issuer and subject are the same name, the
	 * serial is 7, the validity window is fixed and the certificate is signed with the pair's own
	 * private key. Its DER form is then loaded into a TElX509Certificate.
	 */
	static TElX509Certificate certificate(KeyPair Key) throws Exception
	{
		X500Name Name = new X500Name("CN=XAdES Signer,O=ObnoRix Test,C=US");
		byte[] Der = new JcaX509v3CertificateBuilder(Name, BigInteger.valueOf(7), new Date(1_700_000_000_000L),
			new Date(2_600_000_000_000L), Name, Key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(Key.getPrivate()))
			.getEncoded();
		TElX509Certificate Cert = new TElX509Certificate();
		Cert.loadFromBuffer(Der);
		return Cert;
	}

	@Test
	void aXAdESBESSignatureSignsItsSigningCertificateAndTime() throws Exception
	{
		KeyPair Key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		TElX509Certificate Cert = certificate(Key);
		TElMemoryCertStorage Certs = new TElMemoryCertStorage(null);
		Certs.add(Cert, false);
		Date SigningTime = new Date(1_750_000_000_000L);
		TElXAdESSigner XAdES = new TElXAdESSigner();
		XAdES.setXAdESVersion((short) 3);
		XAdES.setSigningCertificates(Certs);
		XAdES.setSigningTime(SigningTime);
		// The qualifying properties are generated here, before any signature exists to carry them.
		XAdES.generate((short) 2);

		TElXMLSigner Signer = new TElXMLSigner();
		Signer.setXAdESProcessor(XAdES);
		TElXMLDOMDocument Doc = XMLSignatureTest.load(XMLSignatureTest.ORDER);
		// saveEnveloped raises EElLicenseError, so the signature is built by
		// XMLSignatureTest.signEnveloped instead.
		assertThrows(EElLicenseError.class, () -> Signer.saveEnveloped(Doc.getDocumentElement()));

		// the qualifying properties signed through the SignedProperties reference
		XMLSignatureTest.signEnveloped(Doc, Key, (short) 1, XAdES.getQualifyingProperties());
		String Signed = XMLSignatureTest.text(Doc);
		Document JDoc = XMLSignatureTest.jdkParse(Signed);
		Element Props = (Element) JDoc.getElementsByTagNameNS(SBXMLAdES.XAdES_v1_3_2, "SignedProperties").item(0);
		// The JDK parser does not treat Id as an ID attribute without a schema, so it is
		// registered here for the reference to SignedProperties to resolve.
		Props.setIdAttribute("Id", true);
		assertTrue(XMLSignatureTest.jdkValidate(JDoc, Key), Signed);

		TElXAdESVerifier XAdESVerifier = new TElXAdESVerifier();
		TElXMLVerifier Verifier = new TElXMLVerifier();
		Verifier.setXAdESProcessor(XAdESVerifier);
		// With the XAdES processor attached, loading also reads the qualifying properties.
		Verifier.load(XMLSignatureTest.load(Signed).getDocumentElement());
		assertTrue(Verifier.validateReferences());
		TElXMLSignedSignatureProperties SigProps = Verifier.getSignature().getQualifyingProperties().getSignedProperties()
			.getSignedSignatureProperties();
		assertEquals(SigningTime, SigProps.getSigningTime());
		assertTrue(SigProps.getSigningCertificate().getCertID(0).isMatch(Cert));
		// The properties' Target must point at the signature's own Id, with a leading #.
		assertEquals("#" + Verifier.getSignature().getID(), Verifier.getSignature().getQualifyingProperties().getTarget());

		// This moves the signed signing time one day later; assertNotEquals confirms the string
		// was present to replace.
		String Later = Signed.replace("2025-06-15T15:06:40Z", "2025-06-16T15:06:40Z");
		assertNotEquals(Signed, Later);
		TElXMLVerifier Changed = new TElXMLVerifier();
		Changed.load(XMLSignatureTest.load(Later).getDocumentElement());
		// The changed time alters the SignedProperties digest, so the reference check fails.
		assertFalse(Changed.validateReferences());
	}

	@Test
	void anOCSPIdentifierReadByKeyAndAssignedByNameIsSavedByName()
	{
		TElXMLOCSPIdentifier Id = new TElXMLOCSPIdentifier((short) 3);
		Id.loadFromXML(XMLSignatureTest.load("<xades:OCSPIdentifier xmlns:xades=\"" + SBXMLAdES.XAdES_v1_3_2 + "\"><xades:ResponderID>"
			+ "<xades:ByKey>AQID</xades:ByKey></xades:ResponderID><xades:ProducedAt>2025-01-01T00:00:00Z</xades:ProducedAt></xades:OCSPIdentifier>")
			.getDocumentElement());
		TElOCSPResponse Response = new TElOCSPResponse();
		// The responder name gets a single attribute with the value "Responder".
		Response.getResponderName().add(new byte[] { 0x55, 0x04, 0x03 }, "Responder".getBytes()); // CN
		Id.assignResponse(Response, false);
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.appendChild(Id.saveToXML(Doc));
		String Saved = XMLSignatureTest.text(Doc);
		// After assignResponse the responder is saved by name as CN=Responder, and the ByKey form
		// read at load is gone.
		assertTrue(Saved.contains(">CN=Responder</"), Saved);
		assertFalse(Saved.contains("ByKey"), Saved);
	}
}
