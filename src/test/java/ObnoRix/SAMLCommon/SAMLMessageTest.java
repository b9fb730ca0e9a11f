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
		Req2.loadFromXML(parse(ReqXML).getDocumentElement());
		assertEquals(Req.getID(), Req2.getID());
		assertEquals("https://sp.example/acs", Req2.getAssertionConsumerServiceURL());
		assertEquals("https://sp.example/metadata", Req2.getIssuer().getValue());
		assertEquals(SBXMLSAMLCore.xmlSAMLNameIDFormatEmailAddress, Req2.getNameIDPolicy().getFormat());
		assertEquals(1_700_000_000_000L, Req2.getIssueInstant().getTime());
		// a loaded message is saved again as it came
		assertEquals(ReqXML, text(save(Req2)));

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
		assertEquals(RespXML, text(save(Resp2)));
	}
}
