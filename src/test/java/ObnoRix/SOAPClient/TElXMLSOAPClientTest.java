/*
 * Drives TElXMLSOAPClient through both halves of a SOAP exchange. The outgoing envelope is
 * generated and read back with the JDK's namespace-aware parser. Each licence-guarded step tried
 * here (signing, signature validation, sending over HTTP) is only asserted to throw
 * EElLicenseError. Incoming data enters through loadMessage and processReply, which take raw
 * bytes, so a signed envelope made with the JDK's XML signature API and hand-written replies and
 * faults can be parsed and inspected. The helpers bytes, stream and jdkParse convert between the
 * library's memory streams and JDK documents, and quoteRequest builds the same GetQuote request
 * for both tests.
 */
package ObnoRix.SOAPClient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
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
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XMLSecurity.EElXMLSOAPError;
import ObnoRix.XMLSecurity.TElXMLKeyInfoRSAData;
import ObnoRix.XMLSecurity.TElXMLWSSSignatureHandler;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TElXMLSOAPClientTest
{
	static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	/**
	 * Saves Doc into a memory stream and copies all of it out, sizing the array from the stream
	 * length; reading starts from position 0 so the whole saved document is copied, whatever
	 * position saving left.
	 */
	static byte[] bytes(TElXMLDOMDocument Doc)
	{
		TElMemoryStream M = new TElMemoryStream();
		Doc.saveToStream(M);
		byte[] b = new byte[(int) M.getLength()];
		M.setPosition(0);
		M.read(b, 0, b.length);
		return b;
	}

	static TElMemoryStream stream(byte[] b)
	{
		return new TElMemoryStream(b, 0, b.length);
	}

	/**
	 * Namespace awareness is switched on because the assertions look elements up by namespace URI
	 * and local name; without it getNamespaceURI and getLocalName return null.
	 */
	static Document jdkParse(byte[] b) throws Exception
	{
		DocumentBuilderFactory F = DocumentBuilderFactory.newInstance();
		F.setNamespaceAware(true);
		return F.newDocumentBuilder().parse(new ByteArrayInputStream(b));
	}

	/**
	 * Builds a fresh client on each call, so the two tests share no request state.
	 */
	static TElXMLSOAPClient quoteRequest()
	{
		TElXMLSOAPClient Client = new TElXMLSOAPClient();
		Client.setOperationName("GetQuote");
		Client.setOperationNamespaceURI("urn:stock");
		// The value holds an ampersand, so reading it back unchanged after a strict XML parse
		// shows the generator escaped it.
		Client.addStringParameter("Symbol", "ACME & Co");
		Client.addIntegerParameter("Count", 3);
		return Client;
	}

	/**
	 * Job: build a SOAP envelope, sign it with WS-Security and verify. Signing and validating check
	 * the licence; the envelope, and a WS-Security signature made by another tool, are read here.
	 */
	@Test
	void anEnvelopeIsBuiltAndItsWSSecuritySignatureStopsAtTheLicence() throws Exception
	{
		TElXMLSOAPClient Client = quoteRequest();
		// generateMessage must run first so getSOAPMessage has an envelope; adding the WS-Security
		// handler then meets the licence check.
		Client.generateMessage();
		assertThrows(EElLicenseError.class, () -> Client.getSOAPMessage().addSignature(new TElXMLWSSSignatureHandler()));

		// The generated envelope is read with the JDK parser rather than the library, so these
		// checks do not rest on the library's own reader.
		Document Env = jdkParse(bytes(Client.getXMLDocument()));
		Element Root = Env.getDocumentElement();
		assertEquals(ENV11, Root.getNamespaceURI());
		assertEquals("Envelope", Root.getLocalName());
		Element Op = (Element) Env.getElementsByTagNameNS("urn:stock", "GetQuote").item(0);
		assertEquals("Body", Op.getParentNode().getLocalName());
		// The SOAP encoding style is expected on the Body, the operation's parent, as an attribute
		// in the envelope namespace.
		assertEquals("http://schemas.xmlsoap.org/soap/encoding/", ((Element) Op.getParentNode()).getAttributeNS(ENV11, "encodingStyle"));
		assertEquals("ACME & Co", Op.getElementsByTagNameNS("urn:stock", "Symbol").item(0).getTextContent());
		assertEquals("3", Op.getElementsByTagNameNS("urn:stock", "Count").item(0).getTextContent());

		// the body signed into a wsse:Security header, as a WS-Security sender does
		KeyPair Key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Element Body = (Element) Op.getParentNode();
		Body.setAttributeNS(WSU, "wsu:Id", "body");
		// Marks wsu:Id as an ID attribute so the signer can resolve the "#body" reference; a plain
		// attribute is not registered as an ID and the lookup would fail.
		Body.setIdAttributeNS(WSU, "Id", true);
		// The Header reuses the envelope's own prefix and is inserted before Body, so it comes
		// first inside the envelope.
		Element Header = Env.createElementNS(ENV11, Root.getPrefix() + ":Header");
		Root.insertBefore(Header, Body);
		Element Security = (Element) Header.appendChild(Env.createElementNS(WSSE, "wsse:Security"));
		XMLSignatureFactory XF = XMLSignatureFactory.getInstance("DOM");
		// The Body is digested with SHA-256 after exclusive canonicalization; SignedInfo is
		// canonicalized the same way and signed with RSA-SHA256.
		Reference Ref = XF.newReference("#body", XF.newDigestMethod(DigestMethod.SHA256, null),
			List.of(XF.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo Info = XF.newSignedInfo(XF.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
			XF.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(Ref));
		// The DOMSignContext parent is Security, so the ds:Signature element is appended inside
		// the wsse:Security header.
		XF.newXMLSignature(Info, null).sign(new DOMSignContext(Key.getPrivate(), Security));
		ByteArrayOutputStream Signed = new ByteArrayOutputStream();
		// An identity transform writes the signed DOM out as bytes, the form loadMessage reads.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(Env), new StreamResult(Signed));

		TElXMLSOAPClient Reader = new TElXMLSOAPClient();
		Reader.loadMessage(stream(Signed.toByteArray()));
		// One Security header holding one signature is expected to yield exactly one signature
		// handler, which is then taken as a WSS handler.
		assertEquals(1, Reader.getSOAPMessage().getSecurityHeaderCount());
		assertEquals(1, Reader.getSOAPMessage().getSignatureHandlerCount());
		TElXMLWSSSignatureHandler Handler = (TElXMLWSSSignatureHandler) Reader.getSOAPMessage().getSignatureHandler(0);
		assertThrows(EElLicenseError.class, () -> Handler.validate(new TElXMLKeyInfoRSAData(false)));
	}

	/**
	 * Job: send a SOAP request to a server and read its reply. The HTTP client checks the licence
	 * before it connects; the reply is then handed in as processReply takes one from outside.
	 */
	@Test
	void aRequestStopsAtTheLicenceAndRepliesAreRead() throws Exception
	{
		// A loopback server on an ephemeral port counts requests; it would answer 500 with no
		// body, but the count staying at 0 is what shows sendMessage stopped before connecting.
		HttpServer Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicInteger Requests = new AtomicInteger();
		Server.createContext("/", Exchange -> {
			Requests.incrementAndGet();
			Exchange.sendResponseHeaders(500, -1);
			Exchange.close();
		});
		Server.start();
		TElXMLSOAPClient Client = quoteRequest();
		try
		{
			Client.setHTTPClient(new TElHTTPSClient());
			Client.setURL("http://127.0.0.1:" + Server.getAddress().getPort() + "/quote");
			Client.setSOAPAction("urn:stock#GetQuote");
			assertThrows(EElLicenseError.class, Client::sendMessage);
			assertEquals(0, Requests.get());
			// The request headers are already set when the licence error is raised, so the SOAP
			// 1.1 form can be checked: the action as its own SOAPAction header and a text/xml
			// content type.
			assertEquals("urn:stock#GetQuote", TElHTTPUtils.getHeaderByName(Client.getHTTPClient().getRequestParameters().getCustomHeaders(), "SOAPAction"));
			assertEquals("text/xml; charset=utf-8", Client.getHTTPClient().getRequestParameters().getContentType());
			Client.setSOAPVersion((short) 2);
			// After the version change the message is generated again, and the action then travels
			// as an action parameter of the application/soap+xml content type.
			Client.generateMessage();
			assertThrows(EElLicenseError.class, Client::sendMessage);
			assertEquals("application/soap+xml; charset=utf-8; action=\"urn:stock#GetQuote\"", Client.getHTTPClient().getRequestParameters().getContentType());
			assertEquals(0, Requests.get());
		}
		finally
		{
			Server.stop(0);
		}

		String Reply = "<s:Envelope xmlns:s=\"" + ENV11 + "\"><s:Body><m:GetQuoteResponse xmlns:m=\"urn:stock\">"
			+ "<m:Price>12.5</m:Price><m:Quote><m:Symbol>ACME</m:Symbol><m:When>2024-05-17T10:30:20Z</m:When></m:Quote>"
			+ "</m:GetQuoteResponse></s:Body></s:Envelope>";
		// processReply takes the HTTP status and the body stream; this 200 body holds a
		// GetQuoteResponse with a number and a nested element.
		Client.processReply(200, stream(Reply.getBytes(StandardCharsets.UTF_8)));
		assertEquals(TSBXMLSOAPResponseType.SOAPMessage, Client.getResponseType());
		assertEquals("GetQuoteResponse", Client.getOperationResponseXMLElement().getLocalName());
		assertEquals(2, Client.getResponseParameterCount());
		// The reply carries no type attributes, yet Price comes back as a double parameter and
		// Quote as a compound whose items keep document order: Symbol as a string, When as a
		// date-time equal to the xsd:dateTime text.
		assertEquals(12.5, ((TElXMLSOAPDoubleParameter) Client.getResponseParameters(0)).getValue());
		TElXMLSOAPCompoundParameter Quote = (TElXMLSOAPCompoundParameter) Client.getResponseParameters(1);
		assertEquals("Quote", Quote.getParameterName());
		assertEquals("ACME", ((TElXMLSOAPBaseParameter) Quote.getItems(0)).getStringValue());
		assertEquals(Instant.parse("2024-05-17T10:30:20Z"), ((TElXMLSOAPDateTimeParameter) Quote.getItems(1)).getValue().toInstant());
		assertEquals(0, Client.getFaultCount());
		// a second reply replaces the first
		Client.processReply(200, stream(Reply.getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, Client.getResponseParameterCount());

		String Fault = "<s:Envelope xmlns:s=\"" + ENV11 + "\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
			+ "<faultstring>Unknown symbol</faultstring></s:Fault></s:Body></s:Envelope>";
		// clearResponse drops the earlier reply before the fault is read; the fault arrives with
		// status 500 yet is still parsed, and faultcode keeps its prefix as written.
		Client.clearResponse();
		Client.processReply(500, stream(Fault.getBytes(StandardCharsets.UTF_8)));
		assertEquals(1, Client.getFaultCount());
		assertEquals("s:Client", Client.getFaultCode());
		assertEquals("Unknown symbol", Client.getFaultString());

		Client.clearResponse();
		// With XMLDocument expected, the same body is kept as a plain document, so no response
		// SOAP message is produced.
		Client.setExpectedResponseType(TSBXMLSOAPResponseType.XMLDocument);
		Client.processReply(200, stream(Reply.getBytes(StandardCharsets.UTF_8)));
		assertEquals(TSBXMLSOAPResponseType.XMLDocument, Client.getResponseType());
		assertNull(Client.getResponseSOAPMessage());
		// An empty body with status 404 raises EElXMLSOAPError instead of producing an empty
		// response.
		assertThrows(EElXMLSOAPError.class, () -> Client.processReply(404, stream(new byte[0])));
	}
}
