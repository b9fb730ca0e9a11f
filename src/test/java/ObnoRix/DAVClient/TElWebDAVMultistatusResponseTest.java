/*
 * Parses WebDAV multistatus XML into responses and maps each into a TElWebDAVStorageObject
 * relative to the listed collection. It checks what a listing exposes: collection and address-book
 * flags, lock support, content fields, active locks, and the If header built from a lock token and
 * ETag. It also checks that a root other than multistatus is refused, and that a
 * supported-privilege tree keeps each description's language.
 */
package ObnoRix.DAVClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.DAVCommon.TSBWebDAVLockScope;
import ObnoRix.XML.TElXMLDOMDocument;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class TElWebDAVMultistatusResponseTest
{
	/**
	 * Writes S as UTF-8 and rewinds so loading starts from the first byte.
	 */
	static TElMemoryStream stream(String S)
	{
		TElMemoryStream M = new TElMemoryStream();
		byte[] B = S.getBytes(StandardCharsets.UTF_8);
		M.write(B, 0, B.length);
		M.setPosition(0);
		return M;
	}

	/**
	 * Job: a PROPFIND answer (RFC 4918 section 9.1) read into storage objects: the listed collection
	 * as back link, a document with its properties and active lock, an address book; the 404
	 * propstat of an unknown property is skipped.
	 */
	@Test
	void multistatusResponsesBecomeStorageObjects()
	{
		// The first href equals the base URL given to each object below; the file's href is
		// percent-encoded, and its first propstat reports 404.
		String Xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\">"
			+ "<D:response><D:href>/dav/</D:href><D:propstat><D:prop><D:resourcetype><D:collection/></D:resourcetype>"
			+ "<D:supportedlock><D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry></D:supportedlock>"
			+ "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>"
			+ "<D:response><D:href>/dav/My%20File.txt</D:href><D:propstat><D:prop><D:quota/></D:prop><D:status>HTTP/1.1 404 Not Found</D:status></D:propstat>"
			+ "<D:propstat><D:prop><D:getcontentlength>1234</D:getcontentlength><D:getcontenttype>text/plain</D:getcontenttype><D:getetag>\"e1\"</D:getetag>"
			+ "<D:getlastmodified>Tue, 02 Jan 2024 03:04:05 GMT</D:getlastmodified><D:resourcetype/>"
			+ "<D:lockdiscovery><D:activelock><D:locktype><D:write/></D:locktype><D:lockscope><D:shared/></D:lockscope><D:depth>0</D:depth>"
			+ "<D:owner><D:href>mailto:me@example.com</D:href></D:owner><D:timeout>Second-3600</D:timeout>"
			+ "<D:locktoken><D:href>urn:uuid:e71d4fae</D:href></D:locktoken></D:activelock></D:lockdiscovery>"
			+ "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>"
			+ "<D:response><D:href>/dav/book/</D:href><D:propstat><D:prop><D:resourcetype><D:collection/><C:addressbook/></D:resourcetype></D:prop>"
			+ "<D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response></D:multistatus>";
		TElWebDAVMultistatusResponse R = new TElWebDAVMultistatusResponse();
		R.loadFromStream(stream(Xml));
		assertEquals(3, R.getCount());
		TElWebDAVClient Client = new TElWebDAVClient();
		TElWebDAVStorageObject[] O = new TElWebDAVStorageObject[3];
		for (int i = 0; i < 3; i++)
		{
			// Each object gets the same client and the base "/dav/"; readFromXML must accept all
			// three responses.
			O[i] = new TElWebDAVStorageObject(Client, "/dav/");
			assertTrue(O[i].readFromXML(R.getResponse(i)));
		}
		assertTrue(O[0].getCollection() && O[0].getBackLink());
		// The back link is shown as "..".
		assertEquals("..", O[0].getDisplayName());
		// supportedlock lists only an exclusive entry, so shared support is false.
		assertTrue(O[0].getSupportsExclusiveLock());
		assertFalse(O[0].getSupportsSharedLock());

		// %20 is decoded both in the URL and in the display name, the last path segment.
		assertEquals("/dav/My File.txt", O[1].getURL());
		assertEquals("My File.txt", O[1].getDisplayName());
		assertFalse(O[1].getCollection());
		assertEquals(1234, O[1].getContentLength());
		assertEquals("text/plain", O[1].getContentType());
		// The getlastmodified text, read as GMT, in milliseconds since the epoch.
		assertEquals(1704164645000L, O[1].getLastModified().getTime());
		assertEquals(1, O[1].getLocks().getCount());
		TElWebDAVLock L = O[1].getLocks().getLockByIndex(0);
		assertEquals(TSBWebDAVLockScope.wlsShared, L.getScope());
		// A depth of 0 maps to wddZero, and Second-3600 to a timeout of 3600.
		assertEquals(TSBWebDAVDepth.wddZero, L.getDepth());
		assertEquals("mailto:me@example.com", L.getOwner());
		assertEquals(3600, L.getTimeout());
		// With true, the lock token and the quoted ETag go into one list: (<token>[etag]).
		assertEquals("(<urn:uuid:e71d4fae>[\"e1\"])", O[1].getIfHeader(true));

		assertTrue(O[2].getCollection() && O[2].getIsAddressBook());
		// Its type flags are those of a collection, but its href differs from the base, so it is
		// no back link.
		assertFalse(O[2].getBackLink());
	}

	@Test
	void aResponseThatIsNoMultistatusIsRefused()
	{
		TElWebDAVMultistatusResponse R = new TElWebDAVMultistatusResponse();
		// A prop element as root is refused with the client error type.
		assertThrows(ObnoRix.DAVCommon.EElWebDAVClientError.class, () -> R.loadFromStream(stream("<D:prop xmlns:D=\"DAV:\"/>")));
	}

	/** A supported-privilege (RFC 3744 section 5.3) keeps the xml:lang of its description. */
	@Test
	void supportedPrivilegesReadTheDescriptionLanguage()
	{
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.loadFromStream(stream("<D:supported-privilege xmlns:D=\"DAV:\"><D:privilege><D:all/></D:privilege><D:abstract/>"
			+ "<D:description xml:lang=\"en\">Any operation</D:description><D:supported-privilege><D:privilege><D:read/></D:privilege>"
			+ "<D:description xml:lang=\"de\">Lesen</D:description></D:supported-privilege></D:supported-privilege>"));
		TElWebDAVSupportedPrivilege P = new TElWebDAVSupportedPrivilege();
		// The root holds the privilege, the abstract flag and one nested supported-privilege,
		// which becomes the only aggregated privilege.
		P.loadFromXML(Doc.getDocumentElement());
		assertEquals("all", P.getName());
		assertEquals("en", P.getDescLang());
		assertTrue(P.get_Abstract());
		assertEquals(1, P.getAggregatedPrivilegeCount());
		assertEquals("de", P.getAggregatedPrivilege(0).getDescLang());
		assertEquals("read", P.getAggregatedPrivilege(0).getName());
	}
}
