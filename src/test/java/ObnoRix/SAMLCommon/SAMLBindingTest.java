/*
 * Tests the SAML HTTP bindings end to end: the redirect binding deflates, encodes and signs a
 * request into a URL and reads it back, and the POST binding carries a response through an HTML
 * form. Each message goes out through one binding object and comes back through a fresh one, so
 * the checks depend only on the encoded URL or form text. The results are checked both with the
 * binding's own loaders and with independent JDK tools (Inflater, Base64, Signature). The stream
 * and param helpers are shared: SAMLMessageTest and SAMLMetadataTest use stream to feed text into
 * parsers.
 */
package ObnoRix.SAMLCommon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.zip.Inflater;

import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.XML.TElXMLDOMDocument;

import org.junit.jupiter.api.Test;

class SAMLBindingTest
{
	/**
	 * Writes the text as UTF-8 into a memory stream, then rewinds it to position 0 so that a
	 * reader starts at the first byte rather than at the end.
	 */
	static ObnoRix.Base.TElMemoryStream stream(String Text)
	{
		ObnoRix.Base.TElMemoryStream MS = new ObnoRix.Base.TElMemoryStream();
		byte[] B = Text.getBytes(StandardCharsets.UTF_8);
		MS.write(B, 0, B.length);
		MS.setPosition(0);
		return MS;
	}

	/**
	 * Returns the still URL-encoded value of the first parameter whose key matches exactly, or
	 * null if there is none; the trailing "=" stops "Sig" from matching "SigAlg=...".
	 */
	static String param(String Query, String Name)
	{
		// A value containing a literal "&" would be split here, which is why callers URL-decode
		// only after extracting.
		for (String P : Query.split("&"))
			if (P.startsWith(Name + "="))
				return P.substring(Name.length() + 1);
		return null;
	}

	@Test
	void theRedirectBindingDeflatesEncodesAndSignsTheQueryString() throws Exception
	{
		TElSAMLAuthnRequestElement Req = new TElSAMLAuthnRequestElement();
		Req.setIssueInstant(new Date(1_700_000_000_000L));
		Req.setIssuer(new TElSAMLIssuerElement());
		Req.getIssuer().setValue("https://sp.example/metadata");
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.appendChild(Req.saveToXML(Doc));

		TElRSAKeyMaterial Key = new TElRSAKeyMaterial();
		// A fresh 1024-bit RSA key per run, so the signature bytes differ each time and only
		// verification can be asserted.
		Key.generate(1024);
		TElSAMLRedirectBinding Out = new TElSAMLRedirectBinding();
		Out.setURL("https://idp.example/sso");
		Out.setRelayState("https://sp.example/page");
		Out.setSignatureAlg("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		// ForceSign together with key material makes saveRequest append SigAlg and Signature; the
		// unsigned test below shows no Signature parameter without them.
		Out.setForceSign(true);
		Out.setKeyMaterial(Key);
		String URL = Out.saveRequest(Doc);

		// Query is everything after the first "?", so the endpoint URL itself must carry no query
		// here.
		String Query = URL.substring(URL.indexOf('?') + 1);
		assertTrue(URL.startsWith("https://idp.example/sso?SAMLRequest="));
		// the message is raw DEFLATE (RFC 1951) in base64, as the binding prescribes
		Inflater Inf = new Inflater(true);
		// Undoes the encoding in reverse: URL-decode, then base64-decode, then inflate; the
		// Inflater was built with nowrap=true because the data has no zlib header or checksum.
		Inf.setInput(Base64.getDecoder().decode(URLDecoder.decode(param(Query, "SAMLRequest"), StandardCharsets.UTF_8)));
		ByteArrayOutputStream XML = new ByteArrayOutputStream();
		byte[] Buf = new byte[4096];
		// inflate returns the number of bytes it produced into Buf, so up to 4096 bytes are
		// appended per pass until the end of the deflate stream is reached.
		while (!Inf.finished())
			XML.write(Buf, 0, Inf.inflate(Buf));
		assertTrue(XML.toString(StandardCharsets.UTF_8).contains(Req.getID()));
		// the signature covers SAMLRequest, RelayState and SigAlg as sent
		Signature S = Signature.getInstance("SHA1withRSA");
		// Rebuilds a JCA public key from the binding's raw modulus and exponent; signum 1 keeps a
		// leading byte of 0x80 or above from being read as a negative number.
		S.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, Key.getPublicModulus()), new BigInteger(1, Key.getPublicExponent()))));
		// The signed octets are the query text up to "&Signature=", still URL-encoded, so
		// Signature must come after the parameters it covers.
		S.update(Query.substring(0, Query.indexOf("&Signature=")).getBytes(StandardCharsets.UTF_8));
		assertTrue(S.verify(Base64.getDecoder().decode(URLDecoder.decode(param(Query, "Signature"), StandardCharsets.UTF_8))));

		TElRSAKeyMaterial Pub = new TElRSAKeyMaterial();
		// Pub holds only the public half, so loadRequest below succeeds with verification material
		// alone.
		Pub.loadPublic(Key.getPublicModulus(), 0, Key.getPublicModulus().length, Key.getPublicExponent(), 0, Key.getPublicExponent().length);
		TElSAMLRedirectBinding In = new TElSAMLRedirectBinding();
		In.setKeyMaterial(Pub);
		String Loaded = In.loadRequest(URL);
		assertTrue(Loaded.contains(Req.getID()), Loaded);
		assertEquals("https://sp.example/page", In.getRelayState());
		assertEquals("https://idp.example/sso", In.getURL());
		// Changing one character of the relay state leaves the message intact but breaks the
		// signature over the query string.
		String Other = URL.replace("RelayState=https", "RelayState=http");
		EElSAMLError E = assertThrows(EElSAMLError.class, () -> new TElSAMLRedirectBinding() {{ setKeyMaterial(Pub); }}.loadRequest(Other));
		assertEquals("Wrong redirect signature", E.getMessage());
		// detect classifies a URL by its parameters; the string holder it also fills is not read
		// here.
		assertEquals(TSBSAMLDataType.sdtRequest, TElSAMLRedirectBinding.detect(URL, new ObnoRix.Base.TSBString()));

		// an artifact (type 4: endpoint index, SHA-1 of the entity ID, message handle) goes the same way
		TElSAMLArtifact Art = new TElSAMLArtifact();
		Art.initialize("https://sp.example/metadata");
		ObnoRix.Base.TSBInteger Size = new ObnoRix.Base.TSBInteger();
		// Size query first: with a null buffer saveToBuffer only reports the needed length in
		// Size, and the second call fills a buffer of exactly that length.
		Art.saveToBuffer(null, Size);
		byte[] ArtBuf = new byte[ObnoRix.Base.TSBInteger.assign(Size)];
		Art.saveToBuffer(ArtBuf, Size);
		// Reuses Out, which still holds the URL, relay state and signing key set above.
		String ArtURL = Out.saveArtifact(ArtBuf);
		assertEquals(TSBSAMLDataType.sdtArtifact, TElSAMLRedirectBinding.detect(ArtURL, new ObnoRix.Base.TSBString()));
		TElSAMLArtifact Got = new TElSAMLArtifact();
		Got.loadFromBuffer(In.loadArtifact(ArtURL));
		// The source ID must equal SHA-1 of the entity ID passed to initialize, a 20-byte digest.
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest("https://sp.example/metadata".getBytes(StandardCharsets.UTF_8)), Got.getSourceID());
		assertArrayEquals(Art.getMessageHandle(), Got.getMessageHandle());
	}

	// the SP side of Web SSO up to where the service provider checks its licence: the IdP posts a
	// Response through the browser, the SP decodes the form and reads the assertion
	@Test
	void anIdPResponseTravelsThroughThePOSTFormToTheSP()
	{
		TElSAMLResponseElement Resp = new TElSAMLResponseElement();
		Resp.setInResponseTo("Id-request");
		Resp.setDestination("https://sp.example/acs");
		Resp.setStatus(new TElSAMLStatusElement());
		Resp.getStatus().setStatusCode(new TElSAMLStatusCodeElement());
		Resp.getStatus().getStatusCode().setValue("urn:oasis:names:tc:SAML:2.0:status:Success");
		TElSAMLAssertionElement A = SAMLSignatureTest.assertion();
		TElSAMLAuthnStatementElement St = new TElSAMLAuthnStatementElement();
		St.setAuthnInstant(new Date(1_700_000_000_000L));
		St.setSessionIndex("session-1");
		St.setAuthnContext(new TElSAMLAuthnContextElement());
		A.addStatement(St);
		Resp.addAssertion(A);
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.appendChild(Resp.saveToXML(Doc));

		TElSAMLPOSTBinding IdP = new TElSAMLPOSTBinding();
		// Server mode on the sending side, as opposed to the default mode used by Browser below.
		IdP.setMode(TSBSAMLPOSTBindingMode.spmServer);
		IdP.setURL("https://sp.example/acs");
		IdP.setRelayState("https://sp.example/page");
		String Form = IdP.saveResponse(Doc);
		ObnoRix.Base.TSBString Proto = new ObnoRix.Base.TSBString();
		// detect reads the form bytes and reports both the data type and, through Proto, the
		// message kind.
		assertEquals(TSBSAMLDataType.sdtResponse, TElSAMLPOSTBinding.detect(TElSAMLPOSTBinding.class, Form.getBytes(StandardCharsets.UTF_8), Proto));
		assertEquals("Response", ObnoRix.Base.TSBString.assign(Proto));

		// the browser reads the form and posts its fields to the action URL
		TElSAMLPOSTBinding Browser = new TElSAMLPOSTBinding();
		// A binding in default mode parses the HTML form and takes the action attribute as its
		// URL.
		Browser.loadResponse(Form);
		assertEquals("https://sp.example/acs", Browser.getURL());
		// With a null document, saveResponse re-emits what loadResponse read, standing in for the
		// browser's POST body.
		String Posted = Browser.saveResponse(null);

		TElSAMLPOSTBinding SP = new TElSAMLPOSTBinding();
		SP.setMode(TSBSAMLPOSTBindingMode.spmServer);
		// In server mode the posted fields are decoded back to the response XML, and RelayState is
		// picked up on the way.
		String XML = SP.loadResponse(Posted);
		assertEquals("https://sp.example/page", SP.getRelayState());
		TElXMLDOMDocument Received = SAMLMessageTest.parse(XML);
		// getInstance picks the concrete response class from the parsed document, and the handler
		// is attached before loadFromXML so that any signature is handled during loading.
		TElSAMLStatusResponseType Result = TElSAMLResponseElement.getInstance(Received);
		Result.setHandler(new TElSAMLSignatureHandler());
		Result.loadFromXML(Received.getDocumentElement());
		assertEquals("Id-request", Result.getInResponseTo());
		assertEquals("urn:oasis:names:tc:SAML:2.0:status:Success", Result.getStatus().getStatusCode().getValue());
		// Casts are needed because getAssertions and getID return base types.
		TElSAMLAssertionElement Got = (TElSAMLAssertionElement) ((TElSAMLResponseElement) Result).getAssertions(0);
		assertEquals("alice@example.org", ((TElSAMLNameIDElement) Got.getSubject().getID()).getValue());
		assertEquals("session-1", ((TElSAMLAuthnStatementElement) Got.getStatements(0)).getSessionIndex());
	}

	// a form read without a parse-form handler gives its message, and a form without an action is refused
	@Test
	void aPOSTFormIsReadIntoItsMessageAndAFormWithoutActionIsRefused()
	{
		String Form = "<form action=\"%s\"><input name=\"SAMLResponse\" value=\"UEhJ\"/></form>";
		// In default mode the field value comes back verbatim, with no decoding.
		assertEquals("UEhJ", new TElSAMLPOSTBinding().loadResponse(String.format(Form, "https://sp.example/acs")));
		// An empty action attribute raises EElSAMLError instead of producing a message without a
		// destination.
		assertThrows(EElSAMLError.class, () -> new TElSAMLPOSTBinding().loadResponse(String.format(Form, "")));
	}

	// the action URL and relay state come back from the form exactly as the IdP set them
	@Test
	void aPOSTFormGivesBackTheActionAndRelayStateAsSet()
	{
		TElSAMLPOSTBinding IdP = new TElSAMLPOSTBinding();
		IdP.setMode(TSBSAMLPOSTBindingMode.spmServer);
		// The "&" in the URL and the "%20" in the relay state must survive form escaping
		// unchanged, so an extra decode or a missing unescape would change them.
		IdP.setURL("https://sp.example/acs?a=1&b=2");
		IdP.setRelayState("/page?q=a%20b&r=1");
		TElSAMLPOSTBinding Browser = new TElSAMLPOSTBinding();
		// An Issuer element serves as the message body; only the form fields are checked.
		Browser.loadResponse(IdP.saveResponse(SAMLMessageTest.save(new TElSAMLIssuerElement())));
		assertEquals("https://sp.example/acs?a=1&b=2", Browser.getURL());
		assertEquals("/page?q=a%20b&r=1", Browser.getRelayState());
	}

	// with signatures verified (the default) a redirect message that carries no signature is refused
	@Test
	void anUnsignedRedirectMessageIsRefusedWhileSignaturesAreVerified()
	{
		TElSAMLAuthnRequestElement Req = new TElSAMLAuthnRequestElement();
		Req.setIssueInstant(new Date(1_700_000_000_000L));
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.appendChild(Req.saveToXML(Doc));
		TElSAMLRedirectBinding Out = new TElSAMLRedirectBinding();
		Out.setURL("https://idp.example/sso");
		// Without key material or ForceSign no signature is added, which the next assertion
		// confirms.
		String URL = Out.saveRequest(Doc);
		assertFalse(URL.contains("Signature="), URL);
		EElSAMLError E = assertThrows(EElSAMLError.class, () -> new TElSAMLRedirectBinding().loadRequest(URL));
		assertEquals("Wrong redirect signature", E.getMessage());
		TElSAMLRedirectBinding In = new TElSAMLRedirectBinding();
		// Turning verification off is the only way this unsigned URL loads.
		In.setVerifySignatures(false);
		assertTrue(In.loadRequest(URL).contains(Req.getID()));
	}
}
