package ObnoRix.HTTPServer;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.HTTPCommon.TSBHTTPMethod;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

/**
 * The HTTP server: its jobs (answering a GET, taking a chunked and compressed POST, reading
 * multipart form data) and the rules they rest on. open() (the TLS layer, ltSSLS) and every answer
 * (sendResponseHeaders, ltHTTPS) check the licence; requests are fed to the request parser the way
 * the TLS layer hands them on (its OnData handler), which the checks don't guard.
 */
class TElHTTPSServerTest
{
	/** A plain-HTTP server whose output goes to Sent; it records the requests and bodies it gets. */
	static final class Conn
	{
		final TElHTTPSServer server = new TElHTTPSServer();
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		final List<String> requests = new ArrayList<String>();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final List<String> bodies = new ArrayList<String>();

		Conn()
		{
			server.setSSLMode(false);
			server.setOnSend(new TSBSendEvent((TSBSendEvent.Callback) (Sender, Buffer) -> sent.write(Buffer, 0, Buffer.length)));
			server.setOnRequestHeadersReceived(new TSBHTTPRequestHeadersEvent((TSBHTTPRequestHeadersEvent.Callback) (Sender, Req, Accept) ->
				requests.add(Req.getMethod() + " " + Req.getURL())));
			server.setOnData(new TSBDataEvent((TSBDataEvent.Callback) (Sender, Buffer) -> body.write(Buffer, 0, Buffer.length)));
			server.setOnRequestBodyReceived(new TSBHTTPRequestBodyEvent((TSBHTTPRequestBodyEvent.Callback) (Sender, Req) -> {
				bodies.add(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
				body.reset();
			}));
			server.initializeFields();
		}

		void feed(String s)
		{
			feed(s.getBytes(StandardCharsets.ISO_8859_1));
		}

		void feed(byte[] b)
		{
			server.intDoData(null, b);
		}
	}

	/** Job: answer a GET with a body. Opening the server and sending the answer end in EElLicenseError. */
	@Test
	void answeringAGetEndsInTheLicenceError()
	{
		Conn c = new Conn();
		assertThrows(EElLicenseError.class, c.server::open);
		List<String> seen = new ArrayList<String>();
		c.server.setOnAfterAuthorization(new TSBHTTPAfterAuthorizationEvent((TSBHTTPAfterAuthorizationEvent.Callback) (Sender, Req, Accept) -> {
			seen.add(Req.getHost() + " " + Req.getKeepAlive() + " " + Req.getAcceptGZip() + " " + Req.getPreferGzip() + " "
				+ Req.getCookies().getCount() + " " + Req.getCustomHeaders().getText().trim());
			TElHTTPServerResponseParams Resp = new TElHTTPServerResponseParams();
			Resp.setStatusCode(200);
			Resp.setContentType("text/plain");
			Resp.setContentLength(5);
			c.server.sendResponseHeaders(Req, Resp);
			c.server.sendResponseData("hello".getBytes());
			c.server.responseComplete();
		}));
		assertThrows(EElLicenseError.class, () -> c.feed("GET /index.html?x=1 HTTP/1.1\r\nHost: example.org\r\n"
			+ "Accept-Encoding: gzip, deflate\r\nCookie: a=1; b=2\r\nX-Custom: v\r\n\r\n"));
		assertEquals(List.of("hmGet /index.html?x=1"), c.requests);
		assertEquals(List.of("example.org true true true 2 X-Custom: v"), seen);
		assertEquals(0, c.sent.size());
	}

	/**
	 * Job: take a POST whose body is gzip-compressed and chunked (the chunks split the gzip data
	 * anywhere); the next requests on the connection, pipelined behind it, are read too.
	 */
	@Test
	void aChunkedGzipPostAndThePipelinedRequestsAfterItAreRead() throws Exception
	{
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream g = new GZIPOutputStream(gz))
		{
			g.write("hello compressed world".getBytes());
		}
		byte[] z = gz.toByteArray();
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		req.write("POST /up HTTP/1.1\r\nHost: h\r\nTransfer-Encoding: gzip, chunked\r\n\r\n5\r\n".getBytes());
		req.write(z, 0, 5);
		req.write(("\r\n" + Integer.toHexString(z.length - 5) + "\r\n").getBytes());
		req.write(z, 5, z.length - 5);
		req.write("\r\n0\r\n\r\nPOST /p HTTP/1.1\r\nHost: h\r\nContent-Length: 3\r\n\r\nabcGET /c HTTP/1.1\r\nHost: h\r\n\r\n".getBytes());
		Conn c = new Conn();
		byte[] all = req.toByteArray();
		// the bytes come in two pieces, the first ending inside the second chunk
		c.feed(java.util.Arrays.copyOfRange(all, 0, 80));
		c.feed(java.util.Arrays.copyOfRange(all, 80, all.length));
		assertEquals(List.of("hmPost /up", "hmPost /p", "hmGet /c"), c.requests);
		assertEquals(List.of("hello compressed world", "abc"), c.bodies);
	}

	/** Job: read the fields and the file of a multipart/form-data POST, from memory and from a stream. */
	@Test
	void multipartFormDataIsParsed()
	{
		String form = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n"
			+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nline1\r\nline2\r\n"
			+ "--XyZ--\r\n";
		Conn c = new Conn();
		List<TElMultipartFormList> lists = new ArrayList<TElMultipartFormList>();
		c.server.setOnRequestBodyReceived(new TSBHTTPRequestBodyEvent((TSBHTTPRequestBodyEvent.Callback) (Sender, Req) -> {
			byte[] b = c.body.toByteArray();
			lists.add(c.server.parseMultipartFormData(Req, b));
			lists.add(c.server.parseMultipartFormData(Req, new TElMemoryStream(b, 0, b.length), false));
		}));
		c.feed("POST /form HTTP/1.1\r\nHost: h\r\nContent-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + form.length()
			+ "\r\n\r\n" + form);
		byte[] b = form.getBytes(StandardCharsets.ISO_8859_1);
		TElMultipartFormList inMemory = lists.get(0);
		assertEquals(2, inMemory.getCount());
		assertEquals("Hello", new String(inMemory.getValuesByName("title").getContent(), StandardCharsets.ISO_8859_1));
		TElMultipartFormData file = inMemory.getValuesByFileName("a.txt");
		assertEquals("file", file.getName());
		assertEquals("text/plain", file.getHeaders().value("CONTENT-TYPE"));
		assertEquals("line1\r\nline2", new String(file.getContent(), StandardCharsets.ISO_8859_1));
		TElMultipartFormList inStream = lists.get(1);
		assertEquals(2, inStream.getCount());
		TElMultipartFormData title = inStream.getValuesByIndex(0);
		assertEquals("Hello", new String(b, (int) title.getContentStartPos(), (int) title.getContentSize(), StandardCharsets.ISO_8859_1));
		file = inStream.getValuesByName("file");
		assertEquals("line1\r\nline2", new String(b, (int) file.getContentStartPos(), (int) file.getContentSize(), StandardCharsets.ISO_8859_1));
	}

	/**
	 * Basic and Digest credentials (the RFC 2617 example) are checked against OnGetUserPassword; a
	 * request that passes reaches OnAfterAuthorization with its user name, a wrong password is
	 * answered with 401, which ends in the licence check.
	 */
	@Test
	void basicAndDigestCredentialsAreChecked()
	{
		Conn c = new Conn();
		c.server.setAuthBasic(true);
		c.server.setAuthDigest(true);
		c.server.setOnGetUserPassword(new TSBOnGetUserPasswordEvent((TSBOnGetUserPasswordEvent.Callback) (Sender, Req, Password, Accept) -> {
			if (Req.getUsername().equals("Mufasa"))
			{
				// Basic hands over the password the client sent; Digest wants the password to be filled in
				Accept.value = Password.value.isEmpty() || Password.value.equals("Circle Of Life");
				Password.value = "Circle Of Life";
			}
		}));
		List<String> passed = new ArrayList<String>();
		c.server.setOnAfterAuthorization(new TSBHTTPAfterAuthorizationEvent((TSBHTTPAfterAuthorizationEvent.Callback) (Sender, Req, Accept) ->
			passed.add(Req.getAuthMethod() + " " + Req.getUsername())));
		c.feed("GET /dir/index.html HTTP/1.1\r\nHost: h\r\nAuthorization: Basic TXVmYXNhOkNpcmNsZSBPZiBMaWZl\r\n\r\n");
		c.feed("GET /dir/index.html HTTP/1.1\r\nHost: h\r\nAuthorization: Digest username=\"Mufasa\", realm=\"testrealm@host.com\", "
			+ "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", uri=\"/dir/index.html\", qop=auth, nc=00000001, cnonce=\"0a4f113b\", "
			+ "response=\"6629fae49393a05397450978507c4ef1\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"\r\n\r\n");
		assertEquals(List.of("Basic Mufasa", "Digest Mufasa"), passed);
		// "Mufasa:wrong"
		assertThrows(EElLicenseError.class, () -> c.feed("GET / HTTP/1.1\r\nHost: h\r\nAuthorization: Basic TXVmYXNhOndyb25n\r\n\r\n"));
		assertThrows(EElLicenseError.class, () -> c.feed("GET / HTTP/1.1\r\nHost: h\r\n\r\n"));
		assertEquals(2, passed.size());
		assertEquals(0, c.sent.size());
	}

	/**
	 * A WebSocket opening handshake (GET, HTTP/1.1, Host, Upgrade, Connection, a key and version 13)
	 * gets a WebSocket server; its 101 answer ends in the licence check. Another version is a plain GET.
	 */
	@Test
	void aWebSocketHandshakeIsRecognised()
	{
		Conn c = new Conn();
		List<Boolean> upgrades = new ArrayList<Boolean>();
		c.server.setOnAfterAuthorization(new TSBHTTPAfterAuthorizationEvent((TSBHTTPAfterAuthorizationEvent.Callback) (Sender, Req, Accept) ->
			upgrades.add(Req.getWebSocketRequest())));
		List<TElWebSocketServer> used = new ArrayList<TElWebSocketServer>();
		c.server.setOnBeforeWebSocketServerUsed(new TSBHTTPBeforeWebSocketServerUsedEvent((TSBHTTPBeforeWebSocketServerUsedEvent.Callback) (Sender, WS) ->
			used.add(WS)));
		String up = "GET /chat HTTP/1.1\r\nHost: h\r\nUpgrade: websocket\r\nConnection: keep-alive, Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n";
		c.feed(up + "Sec-WebSocket-Version: 8\r\n\r\n");
		assertThrows(EElLicenseError.class, () -> c.feed(up + "Sec-WebSocket-Version: 13\r\n\r\n"));
		assertEquals(List.of(false, true), upgrades);
		assertEquals(1, used.size());
		assertEquals(0, c.sent.size());
	}

	/** A session made for a first request is found again by the session cookie of a later one. */
	@Test
	void theSessionCookieBringsBackTheSession()
	{
		Conn c = new Conn();
		c.server.setSessionManager(new TElHTTPMemorySessionManager());
		List<String> cookies = new ArrayList<String>();
		c.server.setOnSessionCreate(new TSBHTTPSessionCreateEvent((TSBHTTPSessionCreateEvent.Callback) (Sender, Req, Session, Cookie) ->
			cookies.add(Cookie)));
		List<TElHTTPSession> sessions = new ArrayList<TElHTTPSession>();
		c.server.setOnAfterAuthorization(new TSBHTTPAfterAuthorizationEvent((TSBHTTPAfterAuthorizationEvent.Callback) (Sender, Req, Accept) ->
			sessions.add(Req.getSession())));
		c.feed("GET / HTTP/1.1\r\nHost: h\r\n\r\n");
		String cookie = cookies.get(0);
		assertTrue(cookie.startsWith("ELDOSSESSION=" + sessions.get(0).getSessionID() + "; Path=/; Expires="), cookie);
		c.feed("GET /next HTTP/1.1\r\nHost: h\r\nCookie: other=1; " + cookie.substring(0, cookie.indexOf(';')) + "\r\n\r\n");
		assertEquals(1, cookies.size());
		assertSame(sessions.get(0), sessions.get(1));
	}

	/**
	 * Turns on web-form login (without CSRF protection) for the user ann with password pw, and
	 * returns the list that the session update and destroy events are recorded in.
	 */
	static List<String> webFormLogin(Conn c)
	{
		c.server.setAuthWebForm(true);
		c.server.setUseCSRFAttacksProtection(false);
		c.server.setOnGetUserPassword(new TSBOnGetUserPasswordEvent((TSBOnGetUserPasswordEvent.Callback) (Sender, Req, Password, Accept) ->
			Accept.value = Req.getUsername().equals("ann") && Password.value.equals("pw")));
		List<String> events = new ArrayList<String>();
		c.server.setOnSessionUpdate(new TSBHTTPSessionEvent((TSBHTTPSessionEvent.Callback) (Sender, Req, Session) ->
			events.add("update " + Session.getUsername() + " " + Session.getAuthenticated())));
		c.server.setOnSessionDestroy(new TSBHTTPSessionEvent((TSBHTTPSessionEvent.Callback) (Sender, Req, Session) -> events.add("destroy")));
		return events;
	}

	/**
	 * A web-form login (a POST of the login form) authenticates the session and reports it as
	 * updated. The redirection that follows ends in the licence check, whose error the body
	 * handling passes to SBUtils.defaultExceptionHandler (which drops it): nothing is sent.
	 */
	@Test
	void aWebFormLoginAuthenticatesTheSession()
	{
		Conn c = new Conn();
		c.server.setSessionManager(new TElHTTPMemorySessionManager());
		List<String> events = webFormLogin(c);
		String form = "login=ann&password=pw";
		// the session is authenticated; the redirect that follows is licensed
		assertThrows(EElLicenseError.class, () ->
			c.feed("POST /sbb/login HTTP/1.1\r\nHost: h\r\nContent-Length: " + form.length() + "\r\n\r\n" + form));
		assertEquals(List.of("update ann true"), events);
		assertEquals(0, c.sent.size());
	}

	/** An encoding that the client refuses with q=0 doesn't count as accepted. */
	@Test
	void anEncodingRefusedWithQZeroIsNotAccepted()
	{
		Conn c = new Conn();
		List<String> seen = new ArrayList<String>();
		c.server.setOnAfterAuthorization(new TSBHTTPAfterAuthorizationEvent((TSBHTTPAfterAuthorizationEvent.Callback) (Sender, Req, Accept) ->
			seen.add(Req.getAcceptGZip() + " " + Req.getAcceptDeflate())));
		c.feed("GET / HTTP/1.1\r\nHost: h\r\nAccept-Encoding: gzip;q=0, deflate\r\n\r\n");
		assertEquals(List.of("false true"), seen);
	}

	/** A login form posted with the cookie of an expired session logs the user in on a new session. */
	@Test
	void aLoginWithTheCookieOfAnExpiredSessionAuthenticates()
	{
		Conn c = new Conn();
		TElHTTPMemorySessionManager sessions = new TElHTTPMemorySessionManager();
		TElHTTPSession expired = new TElHTTPSession();
		expired.generate(-60000);
		sessions.add(expired);
		String cookie = "ELDOSSESSION=" + expired.getSessionID();
		c.server.setSessionManager(sessions);
		List<String> events = webFormLogin(c);
		String form = "login=ann&password=pw";
		assertThrows(EElLicenseError.class, () -> c.feed("POST /sbb/login HTTP/1.1\r\nHost: h\r\nCookie: " + cookie + "\r\nContent-Length: "
			+ form.length() + "\r\n\r\n" + form));
		assertEquals(List.of("destroy", "update ann true"), events);
	}

	/**
	 * The client credentials grant is put to the handler, with the client's ID, only for a client
	 * that authenticates.
	 */
	@Test
	void clientCredentialsAreAskedForOnlyForAnAuthenticatedClient()
	{
		TElHTTPOAuth2MemoryApplicationStorage apps = new TElHTTPOAuth2MemoryApplicationStorage();
		TElHTTPOAuth2ApplicationInfo app = new TElHTTPOAuth2ApplicationInfo();
		app.setClientID("app1");
		app.setClientSecret("s3");
		apps.add(app);
		List<String> asked = new ArrayList<String>();
		String body = "grant_type=client_credentials";
		// without credentials, then with "app1:s3"
		for (String auth : new String[] { "", "Authorization: Basic YXBwMTpzMw==\r\n" })
		{
			Conn c = new Conn();
			c.server.setSessionManager(new TElHTTPMemorySessionManager());
			c.server.setUseOAuth2(true);
			c.server.setApplicationInfoStorage(apps);
			c.server.setOnOAuth2ClientCredentialsGrantTypeRequested(new TSBOAuth2GrantTypeRequestedEvent(
				(TSBOAuth2GrantTypeRequestedEvent.Callback) (Sender, ID, Scope, Allow) -> asked.add(ID)));
			try
			{
				c.feed("POST /token HTTP/1.1\r\nHost: h\r\nContent-Length: " + body.length() + "\r\n" + auth + "\r\n" + body);
			}
			catch (EElLicenseError e)
			{
				// the answer is licensed
			}
		}
		assertEquals(List.of("app1"), asked);
	}
}
