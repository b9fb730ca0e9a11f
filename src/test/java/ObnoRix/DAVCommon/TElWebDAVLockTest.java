/*
 * Tests TElWebDAVLock: writing a lock as an activelock and reading it back, the token form used in
 * an If header, reading the token from a LOCK answer, which URLs a lock covers by its depth, which
 * scopes are compatible, and parsing of Timeout header values.
 */
package ObnoRix.DAVCommon;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.XML.TElXMLDOMDocument;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class TElWebDAVLockTest
{
	static TElMemoryStream stream(String S)
	{
		TElMemoryStream M = new TElMemoryStream();
		byte[] B = S.getBytes(StandardCharsets.UTF_8);
		M.write(B, 0, B.length);
		// Rewinds after writing so the reader starts at the first byte instead of at the end.
		M.setPosition(0);
		return M;
	}

	/**
	 * Job: a lock written as an activelock (RFC 4918 section 14.1) and read back, as the lock lists
	 * store them; the token of a LOCK answer is read from its lockdiscovery.
	 */
	@Test
	void aLockSurvivesItsXMLRoundTrip()
	{
		TElWebDAVLock Lock = new TElWebDAVLock("/docs/a.txt", "http://me.example/", TSBWebDAVLockScope.wlsShared, TSBWebDAVDepth.wddInfinity, 600, "urn:uuid:1234");
		// An empty prefix gives unprefixed element names, as the next assertion shows.
		String Xml = Lock.toXML(true, "", false);
		assertTrue(Xml.startsWith("<activelock><locktype><write/></locktype><lockscope><shared/></lockscope><depth>Infinity</depth>"), Xml);
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		// loadFromXML is handed the enclosing lockdiscovery element, so the activelock is wrapped
		// in one.
		Doc.loadFromStream(stream("<lockdiscovery>" + Xml + "</lockdiscovery>"));
		TElWebDAVLock Back = TElWebDAVLock.loadFromXML(TElWebDAVLock.class, Doc.getDocumentElement());
		assertEquals("/docs/a.txt", Back.getURL());
		assertEquals("http://me.example/", Back.getOwner());
		assertEquals("urn:uuid:1234", Back.getToken());
		assertEquals(TSBWebDAVLockScope.wlsShared, Back.getScope());
		assertEquals(TSBWebDAVDepth.wddInfinity, Back.getDepth());
		// The timeout read back may be slightly under the 600 seconds set, so a ten-second window
		// is accepted.
		assertTrue(Back.getTimeout() > 590 && Back.getTimeout() <= 600);
		assertEquals("(<urn:uuid:1234>)", Back.getToIfHeader());

		// The "D" prefix matches the xmlns:D declared on the enclosing prop element.
		String Answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:prop xmlns:D=\"DAV:\"><D:lockdiscovery>" + Lock.toXML(true, "D", false) + "</D:lockdiscovery></D:prop>";
		assertEquals("urn:uuid:1234", TElWebDAVLock.readTokenFromXML(TElWebDAVLock.class, stream(Answer)));
	}

	@Test
	void locksCoverTheirDepthAndOnlySharedLocksAreCompatible()
	{
		TElWebDAVLock Tree = new TElWebDAVLock("/a/", "o", TSBWebDAVLockScope.wlsExclusive, TSBWebDAVDepth.wddInfinity, 60, "t1");
		TElWebDAVLock Single = new TElWebDAVLock("/a/", "o", TSBWebDAVLockScope.wlsShared, TSBWebDAVDepth.wddZero, 60, "t2");
		assertTrue(Tree.locksURL("/a/b/c"));
		// "/ab" starts with "/a" but is not under "/a/", so an infinity lock on "/a/" must not
		// cover it.
		assertFalse(Tree.locksURL("/ab"));
		assertTrue(Single.locksURL("/a"));
		// Depth zero covers only the URL itself, with or without its trailing slash, and no
		// member.
		assertFalse(Single.locksURL("/a/b"));
		// An exclusive lock is incompatible even with a shared one on the same URL.
		assertFalse(Tree.compatibleWith(Single));
		assertTrue(Single.compatibleWith(new TElWebDAVLock("/a/", "p", TSBWebDAVLockScope.wlsShared, TSBWebDAVDepth.wddZero, 60, "t3")));
		// A lock of depth one is refused at construction with EElWebDAVError.
		assertThrows(EElWebDAVError.class, () -> new TElWebDAVLock("/a/", "o", TSBWebDAVLockScope.wlsShared, TSBWebDAVDepth.wddOne, 60, "t4"));
		// From the list "Infinite, Second-4100000000" the seconds value is returned; it exceeds
		// the int range, hence the long literal.
		assertEquals(4100000000L, TElWebDAVLock.stringToTimeout(TElWebDAVLock.class, "Infinite, Second-4100000000"));
		assertEquals(3600, TElWebDAVLock.stringToTimeout(TElWebDAVLock.class, "Second-3600"));
	}
}
