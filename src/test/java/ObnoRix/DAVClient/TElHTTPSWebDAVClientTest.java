/*
 * Drives TElHTTPSWebDAVClient and TElWebDAVClient against a loopback HTTP server that counts
 * requests and answers each with 207. Recording captures the method, body and custom headers in
 * customRequest, just before the real send. A test can therefore check WebDAV, CardDAV and listing
 * requests even though each send ends in EElLicenseError and the counter stays at zero. The ACL
 * test overrides the send to return 403 without reaching the network.
 */
package ObnoRix.DAVClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.TElCardDavFilter;
import ObnoRix.DAVCommon.TElCardDavPropFilter;
import ObnoRix.DAVCommon.TElCardDavTextMatchFilter;
import ObnoRix.DAVCommon.TElWebDAVACL;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfoList;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.DAVCommon.TSBWebDAVFilterTextMatchType;
import ObnoRix.DAVCommon.TSBWebDAVLockScope;
import ObnoRix.HTTPCommon.TElHTTPParams;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TElHTTPSWebDAVClientTest
{
	/** Notes the method, body and custom headers of each request, then sends it as the client does. */
	static class Recording extends TElHTTPSWebDAVClient
	{
		/**
		 * Overwritten on each customRequest call, so they hold the last request only.
		 */
		String Method = "", Body = "", Headers = "";

		@Override
		public int customRequest(String URL, String Method, TElStream Content, boolean CloseStream)
		{
			this.Method = Method;
			// Reads from the current position to the end, then steps back by the same count so the
			// parent call sends the body from where it stood.
			byte[] B = new byte[(int) (Content.getLength() - Content.getPosition())];
			Content.read(B, 0, B.length);
			Content.setPosition(Content.getPosition() - B.length);
			Body = new String(B, StandardCharsets.UTF_8);
			// The cast reaches the custom headers, where Depth, If and Timeout are looked for.
			Headers = ((TElHTTPParams) getRequestParameters()).getCustomHeaders().getText();
			return super.customRequest(URL, Method, Content, CloseStream);
		}
	}

	HttpServer Server;
	AtomicInteger Requests = new AtomicInteger();
	String URL;

	@BeforeEach
	void startServer() throws Exception
	{
		// Port 0 lets the system choose a free loopback port, and a backlog of 0 takes the system
		// default.
		Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		Server.createContext("/", Exchange -> {
			Requests.incrementAndGet();
			// Status 207 with a length of -1, meaning no response body.
			Exchange.sendResponseHeaders(207, -1);
			Exchange.close();
		});
		Server.start();
		// The chosen port is read back from the server; every path falls under the root context.
		URL = "http://127.0.0.1:" + Server.getAddress().getPort() + "/dav/";
	}

	@AfterEach
	void stopServer()
	{
		Server.stop(0);
	}

	/**
	 * Takes flat triples of namespace, name and value, so the argument count must be a multiple of
	 * 3.
	 */
	static TElWebDAVPropertyInfoList props(String... NSNameValue)
	{
		TElWebDAVPropertyInfoList L = new TElWebDAVPropertyInfoList();
		for (int i = 0; i < NSNameValue.length; i += 3)
			L.add(new TElWebDAVPropertyInfo(NSNameValue[i], NSNameValue[i + 1], NSNameValue[i + 2]));
		return L;
	}

	/**
	 * Job: PROPFIND, PROPPATCH and LOCK through the client. The bodies (RFC 4918 sections 9.1,
	 * 9.2, 9.10) are built, then the connection's TLS client checks the licence: every request
	 * ends in EElLicenseError and the server gets none.
	 */
	@Test
	void webDAVRequestsAreBuiltAndEndInTheLicenceError()
	{
		Recording C = new Recording();
		// Bounds a stalled connection so the test cannot hang on it.
		C.setSocketTimeout(5000);
		// An empty value only names a property; the second value holds markup that PROPPATCH must
		// put in unescaped.
		TElWebDAVPropertyInfoList Props = props("DAV:", "getetag", "", "http://ns.example/", "color", "<b>red</b>");

		// wddOne must appear as the header Depth: 1; a namespace other than DAV: gets its own
		// prefix, declared on the element that uses it.
		assertThrows(EElLicenseError.class, () -> C.propFind(URL, Props, false, TSBWebDAVDepth.wddOne));
		assertEquals("PROPFIND", C.Method);
		assertTrue(C.Headers.contains("Depth: 1"));
		assertTrue(C.Body.endsWith("<A:propfind xmlns:A=\"DAV:\"><A:prop><A:getetag/><B:color xmlns:B=\"http://ns.example/\"/></A:prop></A:propfind>"), C.Body);

		// Props goes under set and the second list under remove; the last argument becomes the If
		// header.
		assertThrows(EElLicenseError.class, () -> C.propPatch(URL, Props, props("http://ns.example/", "size", ""), "(<urn:uuid:1>)"));
		assertEquals("PROPPATCH", C.Method);
		assertTrue(C.Headers.contains("If: (<urn:uuid:1>)"));
		assertTrue(C.Body.endsWith("<A:propertyupdate xmlns:A=\"DAV:\"><A:set><A:prop><A:getetag/><B:color xmlns:B=\"http://ns.example/\"><b>red</b></B:color></A:prop></A:set>"
			+ "<A:remove><A:prop><B:size xmlns:B=\"http://ns.example/\"/></A:prop></A:remove></A:propertyupdate>"), C.Body);

		// Depth infinity and 600 seconds become Depth: Infinity and Timeout: Second-600, and the
		// body asks for a shared write lock with the given owner href.
		assertThrows(EElLicenseError.class, () -> C.lock(URL + "a.txt", "", "http://me.example/", TSBWebDAVLockScope.wlsShared, TSBWebDAVDepth.wddInfinity, 600));
		assertEquals("LOCK", C.Method);
		assertTrue(C.Headers.contains("Depth: Infinity") && C.Headers.contains("Timeout: Second-600"), C.Headers);
		assertTrue(C.Body.contains("<A:lockscope><A:shared/></A:lockscope><A:locktype><A:write/></A:locktype><A:owner><A:href>http://me.example/</A:href></A:owner>"), C.Body);

		// Checked once at the end, since the counter covers all three calls.
		assertEquals(0, Requests.get());
		C.Free();
	}

	/**
	 * Job: CardDAV requests (RFC 6352 sections 6.3.1, 8.6): an addressbook-query REPORT carries the
	 * filter and limit, and the extended MKCOL of an address book gives its description an xml:lang.
	 */
	@Test
	void cardDAVRequestsCarryTheFilterAndTheDescriptionLanguage()
	{
		Recording C = new Recording();
		C.setSocketTimeout(5000);
		// One prop-filter on EMAIL holding an ends-with text match, linked both by constructor
		// parent and by the add calls.
		TElCardDavFilter Filter = new TElCardDavFilter();
		TElCardDavPropFilter Prop = new TElCardDavPropFilter(Filter);
		Prop.setName("EMAIL");
		TElCardDavTextMatchFilter Match = new TElCardDavTextMatchFilter(Prop);
		Match.setMatchType(TSBWebDAVFilterTextMatchType.wdfmEndsWith);
		Match.setValue("@example.com");
		Prop.addSubFilter(Match);
		Filter.addPropFilter(Prop);
		TElStringList Data = new TElStringList();
		Data.add("FN");

		// Data names the vCard properties listed under address-data, and 10 becomes nresults; with
		// no collation set, the body shows i;unicode-casemap.
		assertThrows(EElLicenseError.class, () -> C.addressBookReport(URL, props("DAV:", "getetag", ""), Data, Filter, 10, null, false, TSBWebDAVDepth.wddOne));
		assertEquals("REPORT", C.Method);
		assertTrue(C.Body.endsWith("<B:addressbook-query xmlns:B=\"urn:ietf:params:xml:ns:carddav\"><A:prop xmlns:A=\"DAV:\"><A:getetag/><B:address-data><B:prop name=\"FN\"/></B:address-data></A:prop>"
			+ "<B:filter><B:prop-filter name=\"EMAIL\"><B:text-match collation=\"i;unicode-casemap\" match-type=\"ends-with\">@example.com</B:text-match></B:prop-filter></B:filter>"
			+ "<B:limit><B:nresults>10</B:nresults></B:limit></B:addressbook-query>"), C.Body);

		// The fourth argument is the description language, expected in the body as xml:lang.
		assertThrows(EElLicenseError.class, () -> C.mkColEx(URL + "book/", "Book", "My contacts", "en", ""));
		assertEquals("MKCOL", C.Method);
		assertTrue(C.Body.contains("<C:addressbook-description xml:lang=\"en\""), C.Body);
		assertEquals(0, Requests.get());
		C.Free();
	}

	/** Job: listing a collection with TElWebDAVClient goes through the same licence check. */
	@Test
	void listingThroughTheWebDAVClientEndsInTheLicenceError()
	{
		TElHTTPSWebDAVClient H = new TElHTTPSWebDAVClient();
		H.setSocketTimeout(5000);
		TElWebDAVClient C = new TElWebDAVClient();
		C.setHTTPSWebDAVClient(H);
		TElWebDAVObjectList Objects = new TElWebDAVObjectList();
		// TElWebDAVClient sends through the HTTPS client set above; the failed list leaves Objects
		// empty.
		assertThrows(EElLicenseError.class, () -> C.list(URL, Objects));
		assertEquals(0, Objects.getCount());
		assertEquals(0, Requests.get());
	}

	/** An ACL request refused with 403 and no body (RFC 3744 section 8.1) is an error, not a success. */
	@Test
	void aRefusedACLChangeIsAnError()
	{
		// This override returns 403 at once and records only the method, so no request goes out.
		Recording H = new Recording()
		{
			@Override
			public int customRequest(String URL, String Method, TElStream Content, boolean CloseStream)
			{
				this.Method = Method;
				return 403;
			}
		};
		TElWebDAVClient C = new TElWebDAVClient();
		C.setHTTPSWebDAVClient(H);
		// An empty ACL is enough; the client must turn the 403 into the error code of the
		// exception it throws.
		EElWebDAVClientError E = assertThrows(EElWebDAVClientError.class, () -> C.setAcl(URL, new TElWebDAVACL()));
		assertEquals("ACL", H.Method);
		assertEquals(403, E.getErrorCode());
	}
}
