/*
 * Checks XML signatures in both directions against the JDK's javax.xml.crypto.dsig. Signatures
 * built by signEnveloped must validate in the JDK and fail once the content changes. JDK
 * signatures must load here, pass the reference check and have a SignatureValue that verifies over
 * SignedInfo as canonicalized here. Canonical output is compared with JDK transforms, and a
 * reference URI, PSS parameters, an XPath Filter 2 subtract and a QualifyingPropertiesReference
 * are each saved and loaded. Documents move between the two DOMs as UTF-8 text through load, text,
 * jdkParse and jdkText.
 */
package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLSignatureTest
{
	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * The sample has a default and a prefixed namespace, a comment, an entity and whitespace text,
	 * all of which the digests cover; tests change "Paper" to check that a change is caught.
	 */
	static final String ORDER = "<?xml version=\"1.0\"?>\n<order xmlns=\"urn:shop\" xmlns:p=\"urn:price\"><!-- note -->\n"
		+ "  <item id=\"i1\" p:net=\"2.50\">Pen &amp; ink</item>\n  <item id=\"i2\">Paper</item>\n</order>";

	static TElXMLDOMDocument load(String Text)
	{
		byte[] b = Text.getBytes(StandardCharsets.UTF_8);
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.loadFromStream(new TElMemoryStream(b, 0, b.length));
		return Doc;
	}

	static String text(TElXMLDOMDocument Doc)
	{
		TElMemoryStream M = new TElMemoryStream();
		Doc.saveToStream(M);
		// The saved bytes are read back in full and decoded as UTF-8.
		byte[] b = new byte[(int) M.getLength()];
		M.setPosition(0);
		M.read(b, 0, b.length);
		return new String(b, StandardCharsets.UTF_8);
	}

	static Document jdkParse(String Text) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed both for getElementsByTagNameNS and for the JDK signature
		// to resolve its elements.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(Text.getBytes(StandardCharsets.UTF_8)));
	}

	static String jdkText(Document Doc) throws Exception
	{
		java.io.StringWriter w = new java.io.StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(Doc), new StreamResult(w));
		return w.toString();
	}

	static boolean jdkValidate(Document Doc, KeyPair Key) throws Exception
	{
		Element SigEl = (Element) Doc.getElementsByTagNameNS(DSIG, "Signature").item(0);
		DOMValidateContext Ctx = new DOMValidateContext(Key.getPublic(), SigEl);
		// validate checks the SignatureValue over SignedInfo and each reference digest; if any
		// fails, it returns false.
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(Ctx).validate(Ctx);
	}

	/**
	 * Builds an enveloped RSA-SHA256 signature of Doc with the signature, reference and transform
	 * classes, the signature value taken over their canonical SignedInfo with the JDK.
	 */
	static TElXMLSignature signEnveloped(TElXMLDOMDocument Doc, KeyPair Key, short C14N, TElXMLQualifyingProperties QP)
		throws Exception
	{
		TElXMLSignature Sig = new TElXMLSignature();
		Sig.setQualifyingProperties(QP);
		// A signature-properties reference is added only when qualifying properties are given.
		Sig.setSignaturePropertiesReference(QP != null, null, null);
		Sig.getSignedInfo().setCanonicalizationMethod(ObnoRix.XML.SBXMLUtils.canonicalizationMethodToURI(C14N));
		Sig.getSignedInfo().getSignatureMethod().setAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		TElXMLReferenceList Refs = new TElXMLReferenceList();
		TElXMLReference Ref = new TElXMLReference();
		// An empty URI means the whole document; the enveloped transform then takes the Signature
		// itself out before the digest.
		Ref.setURI("");
		Ref.setDigestMethod((short) 3);
		// The enveloped transform comes first, so the canonical bytes no longer contain the
		// signature.
		Ref.getTransformChain().addEnvelopedSignatureTransform();
		Ref.getTransformChain().addCanonicalizationTransform(C14N);
		Ref.setURINode(Doc.getDocumentElement());
		Refs.add(Ref);
		Sig.getSignedInfo().setReferences(Refs);
		// The signature goes into the document before any digest is taken, because the enveloped
		// transform must find it there and the reference element must exist to be replaced.
		Doc.getDocumentElement().appendChild(Sig.saveToXML(Doc));
		TElXMLDOMElement Old = Ref.getXMLElement();
		// The old Reference element was written without a digest, so a freshly saved one with the
		// digest replaces it inside SignedInfo.
		Ref.updateDigestValue();
		Sig.getSignedInfo().getXMLElement().replaceChild(Ref.saveToXML(Doc), Old);
		// This reference exists only when QP was given; its digest covers SignedProperties, which
		// is now in the document.
		TElXMLReference PropRef = Sig.getSignedInfo().getSigPropRef();
		if (PropRef != null)
		{
			PropRef.setDigestMethod((short) 3);
			Old = PropRef.getXMLElement();
			PropRef.updateDigestValue();
			Sig.getSignedInfo().getXMLElement().replaceChild(PropRef.saveToXML(Doc), Old);
		}
		Signature S = Signature.getInstance("SHA256withRSA");
		S.initSign(Key.getPrivate());
		// SignedInfo is signed only after every reference element has been replaced, because its
		// canonical form includes the digest values. The same C14N code and an empty prefix list
		// are used here.
		S.update(Sig.getSignedInfo().getXMLElement().getOuterXMLCanonical(C14N, "").getBytes(StandardCharsets.UTF_8));
		Sig.getSignatureValue().setValue(S.sign());
		TElXMLDOMElement OldValue = Sig.getSignatureValue().getXMLElement();
		// The SignatureValue element is replaced in the same way, so the saved signature carries
		// the new value.
		Sig.getXMLElement().replaceChild(Sig.getSignatureValue().saveToXML(Doc), OldValue);
		return Sig;
	}

	@Test
	void theJDKVerifiesAnEnvelopedSignatureMadeWithTheseClasses() throws Exception
	{
		KeyPair Key = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The code is used both for SignedInfo and for the reference transform; codes 1 and 3 are
		// each tried on a fresh document.
		for (short C14N : new short[] { 1, 3 })
		{
			TElXMLDOMDocument Doc = load(ORDER);
			signEnveloped(Doc, Key, C14N, null);
			String Signed = text(Doc);
			assertTrue(jdkValidate(jdkParse(Signed), Key), Signed);
			assertFalse(jdkValidate(jdkParse(Signed.replace("Paper", "Pencil")), Key));
		}
	}

	@Test
	void anEnvelopedSignatureOfTheJDKVerifiesHereAndAChangeIsFound() throws Exception
	{
		KeyPair Key = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Document JDoc = jdkParse(ORDER);
		XMLSignatureFactory F = XMLSignatureFactory.getInstance("DOM");
		// The JDK reference uses the enveloped and then the exclusive transform, while SignedInfo
		// uses inclusive canonicalization, so both forms are exercised on the reading side.
		javax.xml.crypto.dsig.Reference JRef = F.newReference("", F.newDigestMethod(DigestMethod.SHA256, null),
			java.util.Arrays.asList(F.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
				F.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo JInfo = F.newSignedInfo(F.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
			F.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(JRef));
		javax.xml.crypto.dsig.keyinfo.KeyInfoFactory KF = F.getKeyInfoFactory();
		F.newXMLSignature(JInfo, KF.newKeyInfo(Collections.singletonList(KF.newKeyValue(Key.getPublic()))))
			.sign(new DOMSignContext(Key.getPrivate(), JDoc.getDocumentElement()));
		String Signed = jdkText(JDoc);

		TElXMLVerifier Verifier = new TElXMLVerifier();
		TElXMLDOMDocument Doc = load(Signed);
		assertTrue(Verifier.load(Doc.getDocumentElement()));
		// The rsa-sha256 URI loads as signature method 3.
		assertEquals(3, Verifier.getSignatureMethod());
		assertTrue(Verifier.validateReferences());
		// the SignatureValue checks out over SignedInfo as canonicalized here, with the key the KeyInfo carries
		TElXMLKeyInfoRSAData KeyValue = (TElXMLKeyInfoRSAData) Verifier.getSignature().getKeyInfo().getItem(0);
		// The modulus bytes are read as unsigned, which is why BigInteger(1, ...) is used.
		assertEquals(((java.security.interfaces.RSAPublicKey) Key.getPublic()).getModulus(), new java.math.BigInteger(1, KeyValue.getModulus()));
		Signature S = Signature.getInstance("SHA256withRSA");
		S.initVerify(Key.getPublic());
		// The canonicalization code is taken back from the SignedInfo URI, so the bytes checked
		// are SignedInfo as canonicalized here.
		S.update(Verifier.getSignature().getSignedInfo().getXMLElement().getOuterXMLCanonical(
			SBXMLUtils.uriToCanonicalizationMethod(Verifier.getSignature().getSignedInfo().getCanonicalizationMethod()), "")
			.getBytes(StandardCharsets.UTF_8));
		assertTrue(S.verify(Verifier.getSignature().getSignatureValue().getValue()));
		// validateSignature raises EElLicenseError, so the manual check above takes its place.
		assertThrows(ObnoRix.Base.EElLicenseError.class, Verifier::validateSignature);

		TElXMLVerifier Changed = new TElXMLVerifier();
		Changed.load(load(Signed.replace("Paper", "Pencil")).getDocumentElement());
		assertFalse(Changed.validateReferences());
	}

	@Test
	void aSignatureWithTheStandardRSASHA224URILoadsAsMethod10() throws Exception
	{
		KeyPair Key = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Document JDoc = jdkParse(ORDER);
		XMLSignatureFactory F = XMLSignatureFactory.getInstance("DOM");
		// This signature has no KeyInfo; loading must still succeed.
		javax.xml.crypto.dsig.Reference JRef = F.newReference("", F.newDigestMethod(DigestMethod.SHA256, null),
			Collections.singletonList(F.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		F.newXMLSignature(F.newSignedInfo(F.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
			F.newSignatureMethod(javax.xml.crypto.dsig.SignatureMethod.RSA_SHA224, null), Collections.singletonList(JRef)), null)
			.sign(new DOMSignContext(Key.getPrivate(), JDoc.getDocumentElement()));
		TElXMLVerifier Verifier = new TElXMLVerifier();
		assertTrue(Verifier.load(load(jdkText(JDoc)).getDocumentElement()));
		assertEquals(10, Verifier.getSignatureMethod());
	}

	@Test
	void aDocumentIsCanonicalizedAsTheJDKCanonicalizesItWithoutTheXMLDeclaration() throws Exception
	{
		// The text has a declaration, comments outside the root, and irregular spacing and order
		// of attributes.
		String Text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- head -->\n<a  b='1'\n a=\"2\"><c/></a>\n<!-- tail -->";
		TElXMLDOMDocument Doc = load(Text);
		XMLSignatureFactory F = XMLSignatureFactory.getInstance("DOM");
		for (short Method : new short[] { 1, 2 })
		{
			Transform T = F.newTransform(ObnoRix.XML.SBXMLUtils.canonicalizationMethodToURI(Method), (TransformParameterSpec) null);
			javax.xml.crypto.OctetStreamData Out = (javax.xml.crypto.OctetStreamData) T.transform(
				new javax.xml.crypto.OctetStreamData(new ByteArrayInputStream(Text.getBytes(StandardCharsets.UTF_8))), null);
			// For codes 1 and 2, the JDK transform parses the same bytes, and both sides must
			// agree byte for byte, comments included.
			assertEquals(new String(Out.getOctetStream().readAllBytes(), StandardCharsets.UTF_8), Doc.getOuterXMLCanonical(Method));
		}
	}

	@Test
	void aReferenceURIAndAnImpliedPSSSaltLengthSurviveSaveAndLoad()
	{
		TElXMLDOMDocument Doc = load("<r xmlns:ds=\"" + DSIG + "\"><ds:Reference URI=\"#i1\"><ds:DigestMethod Algorithm=\""
			+ "http://www.w3.org/2001/04/xmlenc#sha256\"/><ds:DigestValue>AAAA</ds:DigestValue></ds:Reference></r>");
		TElXMLReference Ref = new TElXMLReference();
		Ref.loadFromXML((TElXMLDOMElement) Doc.getDocumentElement().getFirstChild());
		// The fragment URI must be written back exactly as it was read.
		assertEquals("#i1", Ref.saveToXML(Doc).getAttribStrings("URI"));

		TElXMLRSAPSSParameters Pss = new TElXMLRSAPSSParameters();
		Pss.setDigestMethod((short) 5);
		Pss.setSaltLength(64);
		TElXMLRSAPSSParameters Loaded = new TElXMLRSAPSSParameters();
		Loaded.loadFromXML(Pss.saveToXML(Doc, null));
		// Whether saveToXML writes the salt length or leaves it implied, loadFromXML must give
		// back 64.
		assertEquals(64, Loaded.getSaltLength());
	}

	@Test
	void anXPathFilter2SubtractLeavesOutANodeBelowTheSelectedRoot()
	{
		TElXMLDOMDocument Doc = load("<a><b><c>x</c><d>y</d></b><e>z</e></a>");
		TElXMLXPathFilterItem Item = new TElXMLXPathFilterItem();
		Item.setFilter((short) 2);
		Item.setXPath("//c");
		TElXMLXPathFilter2Transform Filter = new TElXMLXPathFilter2Transform();
		Filter.add(Item);
		// The chain is taken from a fresh reference, so it holds only this filter.
		TElXMLTransformChain Chain = new TElXMLReference().getTransformChain();
		Chain.add(Filter);
		assertEquals("<a><b><d>y</d></b><e>z</e></a>",
			new String(Chain.transformData(Doc.getDocumentElement(), Doc, (short) 1), StandardCharsets.UTF_8));
	}

	@Test
	void aQualifyingPropertiesReferenceReadInAnObjectIsSavedOnce()
	{
		TElXMLSignature Sig = new TElXMLSignature();
		// The Object holds only a QualifyingPropertiesReference pointing at #QP.
		Sig.loadFromXML(load("<ds:Signature xmlns:ds=\"" + DSIG + "\"><ds:SignedInfo><ds:CanonicalizationMethod Algorithm=\""
			+ "http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/><ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
			+ "</ds:SignedInfo><ds:SignatureValue>AAAA</ds:SignatureValue><ds:Object>"
			+ "<xades:QualifyingPropertiesReference xmlns:xades=\"" + SBXMLAdES.XAdES_v1_3_2 + "\" URI=\"#QP\"/></ds:Object></ds:Signature>")
			.getDocumentElement());
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.appendChild(Sig.saveToXML(Doc));
		TElXMLSignature Back = new TElXMLSignature();
		Back.loadFromXML(load(text(Doc)).getDocumentElement());
		// Loading and saving must keep the reference once, not write it a second time.
		assertEquals(1, Back.getQualifyingPropertiesReferences().getCount());
	}
}
