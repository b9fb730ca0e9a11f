/*
 * Round-trips SAML protocol and assertion elements through XML text and checks fields, schema
 * element order and byte-for-byte re-serialisation. text, parse and save form a small pipeline:
 * save wraps an element as the root of a new document, text serialises it as UTF-8, and parse
 * rebuilds a DOM from a string through SAMLBindingTest.stream. resaved combines these to load a
 * namespace-prefixed fragment into an element and write it out again. SAMLBindingTest and
 * SAMLMetadataTest reuse the helpers.
 */
package ObnoRix.SAMLCommon;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.XML.TElXMLDOMDocument;

import org.junit.jupiter.api.Test;

class SAMLMessageTest
{
	static String text(TElXMLDOMDocument Doc)
	{
		TElMemoryStream MS = new TElMemoryStream();
		// The stream is rewound after saving because the write leaves its position at the end.
		Doc.saveToStream(MS);
		MS.setPosition(0);
		return SBXMLSAMLCore.streamToStrUTF8(MS);
	}

	static TElXMLDOMDocument parse(String XML)
	{
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.loadFromStream(SAMLBindingTest.stream(XML));
		return Doc;
	}

	/**
	 * Each call creates a new document, so the element becomes the document's only root.
	 */
	static TElXMLDOMDocument save(TElSAMLElement E)
	{
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.appendChild(E.saveToXML(Doc));
		return Doc;
	}

	@Test
	void anAuthnRequestAndAResponseWithAnAssertionSurviveSaveAndLoad()
	{
		TElSAMLAuthnRequestElement Req = new TElSAMLAuthnRequestElement();
		Req.setIssueInstant(new Date(1_700_000_000_000L));
		Req.setDestination("https://idp.example/sso");
		Req.setAssertionConsumerServiceURL("https://sp.example/acs");
		Req.setProtocolBinding(SBXMLSAMLBind.samlBindingPOST);
		Req.setIssuer(new TElSAMLIssuerElement());
		Req.getIssuer().setValue("https://sp.example/metadata");
		Req.setNameIDPolicy(new TElSAMLNameIDPolicyElement());
		Req.getNameIDPolicy().setFormat(SBXMLSAMLCore.xmlSAMLNameIDFormatEmailAddress);
		String ReqXML = text(save(Req));
		TElSAMLAuthnRequestElement Req2 = new TElSAMLAuthnRequestElement();
		// getDocumentElement gives the root element, which loadFromXML expects.
		Req2.loadFromXML(parse(ReqXML).getDocumentElement());
		assertEquals(Req.getID(), Req2.getID());
		assertEquals("https://sp.example/acs", Req2.getAssertionConsumerServiceURL());
		assertEquals("https://sp.example/metadata", Req2.getIssuer().getValue());
		assertEquals(SBXMLSAMLCore.xmlSAMLNameIDFormatEmailAddress, Req2.getNameIDPolicy().getFormat());
		// 1_700_000_000_000 ms is exactly 1_700_000_000 s with no milliseconds, so a
		// seconds-precision timestamp loses nothing and the millisecond value comes back equal.
		assertEquals(1_700_000_000_000L, Req2.getIssueInstant().getTime());
		// a loaded message is saved again as it came
		assertEquals(ReqXML, text(save(Req2)));

		// createByRequest derives a response from the loaded request; the ID and InResponseTo are
		// then set explicitly.
		TElSAMLResponseElement Resp = (TElSAMLResponseElement) TElSAMLStatusResponseType.createByRequest(TElSAMLStatusResponseType.class, Req2);
		Resp.setID(SBXMLSAMLCore.generateID());
		Resp.setInResponseTo(Req2.getID());
		Resp.setIssuer(new TElSAMLIssuerElement());
		Resp.getIssuer().setValue("https://idp.example/metadata");
		Resp.setStatus(new TElSAMLStatusElement());
		Resp.getStatus().setStatusCode(new TElSAMLStatusCodeElement());
		Resp.getStatus().getStatusCode().setValue("urn:oasis:names:tc:SAML:2.0:status:Success");
		TElSAMLAssertionElement A = SAMLSignatureTest.assertion();
		TElSAMLAuthnStatementElement St = new TElSAMLAuthnStatementElement();
		St.setAuthnInstant(new Date(1_700_000_001_000L));
		St.setSessionIndex("s1");
		St.setAuthnContext(new TElSAMLAuthnContextElement());
		A.addStatement(St);
		Resp.addAssertion(A);
		String RespXML = text(save(Resp));
		TElSAMLResponseElement Resp2 = new TElSAMLResponseElement();
		Resp2.loadFromXML(parse(RespXML).getDocumentElement());
		assertEquals(Req.getID(), Resp2.getInResponseTo());
		assertEquals(1, Resp2.getAssertionCount());
		TElSAMLAssertionElement A2 = (TElSAMLAssertionElement) Resp2.getAssertions(0);
		assertEquals("alice@example.org", ((TElSAMLNameIDElement) A2.getSubject().getID()).getValue());
		assertEquals("s1", ((TElSAMLAuthnStatementElement) A2.getStatements(0)).getSessionIndex());
		// A byte-equal resave shows that nested assertion, subject and statement content is
		// neither dropped nor reordered.
		assertEquals(RespXML, text(save(Resp2)));
	}

	// a query built from scratch has its Subject, and Evidence may be left out both ways
	@Test
	void aNewAuthzDecisionQueryWithoutEvidenceSurvivesSaveAndLoad()
	{
		TElSAMLAuthzDecisionQueryElement Q = new TElSAMLAuthzDecisionQueryElement();
		Q.setIssueInstant(new Date(1_700_000_000_000L));
		Q.setResource("https://sp.example/doc");
		// addAction returns the new action's index, which getActions uses to fetch that action for
		// setting its namespace.
		Q.getActions(Q.addAction()).set_Namespace("urn:oasis:names:tc:SAML:1.0:action:rwedc");
		TElSAMLNameIDElement N = new TElSAMLNameIDElement();
		N.setValue("alice@example.org");
		Q.getSubject().setID(N);
		String XML = text(save(Q));
		TElSAMLAuthzDecisionQueryElement Q2 = new TElSAMLAuthzDecisionQueryElement();
		Q2.loadFromXML(parse(XML).getDocumentElement());
		assertEquals("https://sp.example/doc", Q2.getResource());
		// With no Evidence in the saved XML, the loaded query leaves it null rather than creating
		// an empty one.
		assertNull(Q2.getEvidence());
		assertEquals("alice@example.org", ((TElSAMLNameIDElement) Q2.getSubject().getID()).getValue());
	}

	// OneTimeUse and ProxyRestriction are found beside other conditions, and a reload forgets old dates
	@Test
	void conditionsFindTheirRulesAmongOthersAndForgetOldDates()
	{
		String NS = "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"";
		TElSAMLConditionsElement C = new TElSAMLConditionsElement();
		// The count is 3: AudienceRestriction, OneTimeUse and ProxyRestriction; the NotBefore
		// attribute is not counted. NotBefore is 1_700_000_000 s, the instant used elsewhere in
		// these tests.
		C.loadFromXML(parse("<saml:Conditions " + NS + " NotBefore=\"2023-11-14T22:13:20Z\"><saml:AudienceRestriction><saml:Audience>https://sp.example</saml:Audience></saml:AudienceRestriction>"
			+ "<saml:OneTimeUse/><saml:ProxyRestriction Count=\"0\"/></saml:Conditions>").getDocumentElement());
		assertEquals(3, C.getConditionCount());
		assertNotNull(C.getOneTimeUse());
		assertNotNull(C.getProxyRestriction());
		C.loadFromXML(parse("<saml:Conditions " + NS + "><saml:OneTimeUse/></saml:Conditions>").getDocumentElement());
		// The second document has no NotBefore, so loading into the same object must clear the
		// value left from the first load.
		assertNull(C.getNotBefore());
	}

	// a character whose UTF-8 bytes straddle the 100 KiB read boundary comes back whole
	@Test
	void streamToStrUTF8KeepsACharacterSplitBetweenReads()
	{
		// BUF_SZ - 1 ASCII bytes followed by the two-byte UTF-8 "é" gives BUF_SZ + 1 bytes, so the
		// character's first byte is the last byte of one read and its second byte begins the next.
		String S = "a".repeat(SBXMLSAMLCore.BUF_SZ - 1) + "\u00e9";
		assertTrue(S.equals(SBXMLSAMLCore.streamToStrUTF8(SAMLBindingTest.stream(S))));
	}

	static String resaved(TElSAMLElement E, String XML)
	{
		// The regex inserts the saml namespace after the opening tag name, so "<saml:Action
		// Namespace=..." becomes "<saml:Action xmlns:saml=\"...\" Namespace=...", letting bare
		// fragments parse.
		E.loadFromXML(parse(XML.replaceFirst("^(<[\\w:]+)", "$1 xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"")).getDocumentElement());
		return text(save(E));
	}

	@Test
	void anActionKeepsItsValue()
	{
		assertTrue(resaved(new TElSAMLActionElement(), "<saml:Action Namespace=\"urn:x\">Read</saml:Action>").contains(">Read<"));
	}

	// schema order: ClassRef before AuthenticatingAuthority; Action before Evidence
	@Test
	void anAuthnContextWritesItsAuthoritiesLast()
	{
		String X = resaved(new TElSAMLAuthnContextElement(), "<saml:AuthnContext><saml:AuthnContextClassRef>urn:c</saml:AuthnContextClassRef>"
			+ "<saml:AuthenticatingAuthority>urn:a</saml:AuthenticatingAuthority></saml:AuthnContext>");
		assertTrue(X.indexOf("AuthnContextClassRef") < X.indexOf("AuthenticatingAuthority"), X);
	}

	@Test
	void anAuthzDecisionStatementWritesEvidenceAfterItsActions()
	{
		String X = resaved(new TElSAMLAuthzDecisionStatementElement(), "<saml:AuthzDecisionStatement Resource=\"urn:r\" Decision=\"Permit\">"
			+ "<saml:Action Namespace=\"urn:x\"/><saml:Evidence><saml:AssertionIDRef>i1</saml:AssertionIDRef></saml:Evidence></saml:AuthzDecisionStatement>");
		// "Action " with a trailing space matches the opening Action tag followed by its
		// attribute.
		assertTrue(X.indexOf("Action ") < X.indexOf("Evidence"), X);
	}
}
