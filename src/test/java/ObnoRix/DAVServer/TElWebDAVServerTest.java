package ObnoRix.DAVServer;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TElVFSOutputFileHandle;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBFileType;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.TElVCalendar;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.DAVCommon.TSBWebDAVLockScope;
import ObnoRix.HTTPCommon.TSBHTTPMethod;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.XML.TElXMLDOMDocument;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

/**
 * The WebDAV server. Every request it is handed (PROPFIND, PUT, GET, MKCOL, MOVE, LOCK, UNLOCK,
 * REPORT) first checks the licence (ltWebDAVSrv), as opening its HTTP server does; the rules those
 * requests rest on are tested below through what the check doesn't guard: the CalDAV filters and
 * collations of a calendar-query, the If header against the lock list of an UNLOCK, the
 * collections and properties that MKCOL and MKCALENDAR make, PUTs and putVCard, COPY into an
 * address book and the redirect of a well-known URL.
 */
class TElWebDAVServerTest
{
	/** Folders and properties kept in memory, so property storage needs no extended attributes. */
	static class MemoryFS extends TElCustomFileSystemAdapter
	{
		final List<String> Made = new java.util.ArrayList<String>();
		final Map<String, String> Tags = new HashMap<String, String>();

		static String key(String Path)
		{
			return Path.endsWith("/") ? Path.substring(0, Path.length() - 1) : Path;
		}

		@Override
		public boolean fileExists(String Path)
		{
			return false;
		}

		@Override
		public boolean directoryExists(String Path)
		{
			return Made.contains(key(Path));
		}

		@Override
		public int directoryMake(String Path)
		{
			Made.add(key(Path));
			return 0;
		}

		@Override
		public int readFileTag(String Path, String Name, TSBString Value)
		{
			Value.value = Tags.get(key(Path) + " " + Name);
			return Value.value == null ? 1 : 0;
		}

		@Override
		public int writeFileTag(String Path, String Name, String Value)
		{
			Tags.put(key(Path) + " " + Name, Value);
			return 0;
		}
	}

	static TElMemoryStream stream(String S)
	{
		TElMemoryStream M = new TElMemoryStream();
		byte[] B = S.getBytes(StandardCharsets.UTF_8);
		M.write(B, 0, B.length);
		M.setPosition(0);
		return M;
	}

	static TElVCalendar calendar(String Components)
	{
		TElVCalendar C = new TElVCalendar();
		C.loadFromStream(stream("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" + Components + "END:VCALENDAR\r\n"));
		return C;
	}

	/** The body of a calendar-query REPORT whose VCALENDAR comp-filter holds Filter. */
	static TElWebDAVCalendarRequest query(String Filter)
	{
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.loadFromStream(stream("<C:calendar-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
			+ "<D:prop><D:getetag/></D:prop><C:filter><C:comp-filter name=\"VCALENDAR\">" + Filter
			+ "</C:comp-filter></C:filter></C:calendar-query>"));
		TElWebDAVCalendarRequest Request = new TElWebDAVCalendarRequest();
		assertTrue(Request.loadFromXML(Doc.getDocumentElement()), Filter);
		return Request;
	}

	/** MemoryFS that keeps files too; what is written to an open file is kept when it is closed. */
	static final class FileFS extends MemoryFS
	{
		final Map<String, byte[]> Files = new HashMap<String, byte[]>();
		final Map<Object, String> Open = new HashMap<Object, String>();

		@Override
		public boolean fileExists(String Path)
		{
			return Files.containsKey(key(Path));
		}

		@Override
		public int fileDelete(String Path)
		{
			Files.remove(key(Path));
			return 0;
		}

		/** Modes as TElCustomFileSystemAdapter tells: 4 makes a missing file; 4 alone or 16 empties one. */
		@Override
		public int fileOpen(String Path, int Mode, TSBFileShareMode ShareMode, TElVFSOutputFileHandle Handle)
		{
			byte[] Old = Files.get(key(Path));
			if ((Old == null) && ((Mode & 4) == 0))
				return SBCustomFSAdapter.SB_VFS_ERROR_FILE_NOT_FOUND;
			if ((Old == null) || ((Mode & 16) != 0) || ((Mode & 7) == 4))
				Old = new byte[0];
			Files.put(key(Path), Old);
			TElMemoryStream M = new TElMemoryStream();
			M.write(Old, 0, Old.length);
			M.setPosition(0);
			Open.put(M, key(Path));
			Handle.Handle = M;
			return 0;
		}

		@Override
		public int fileClose(TObject Handle)
		{
			TElMemoryStream M = (TElMemoryStream) Handle;
			byte[] B = new byte[(int) M.getLength()];
			M.setPosition(0);
			M.read(B, 0, B.length);
			Files.put(Open.remove(Handle), B);
			return 0;
		}

		String text(String Path)
		{
			return new String(Files.get(Path), StandardCharsets.UTF_8);
		}
	}

	static final String CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:1\r\nFN:Ann Lee\r\nN:Lee;Ann;;;\r\nEND:VCARD\r\n";

	/** A server on a FileFS with its standard properties and CardDAV on, /cards/ an address book. */
	static TElWebDAVServer cardServer(FileFS Fs)
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		Server.setFileSystemAdapter(Fs);
		Server.getCardDAVOptions().setUseCardDAV(true);
		Server.getCardDAVOptions().getAddressBookURLs().add("/cards/");
		Server.setupStandardProperties();
		return Server;
	}

	/** putVCard stores the card read from a stream, with its content type; a shorter card replaces it whole. */
	@Test
	void putVCardStoresTheCardOfAStream()
	{
		FileFS Fs = new FileFS();
		TElWebDAVServer Server = cardServer(Fs);
		Server.putVCard("/cards/a.vcf", stream(CARD));
		assertEquals(CARD, Fs.text("/cards/a.vcf"));
		TSBString Value = new TSBString();
		assertTrue(Server.getProperty("DAV:", "getcontenttype").read("/cards/a.vcf", Value));
		assertEquals("text/vcard", Value.value);
		String Short = CARD.replace("Ann Lee", "Al");
		Server.putVCard("/cards/a.vcf", stream(Short));
		assertEquals(Short, Fs.text("/cards/a.vcf"));
	}

	/** A PUT of URL on Server, behind the licence check: its request and response set up as the headers would. */
	static void startPut(TElWebDAVServer Server, String URL, String IfMatch)
	{
		Server.FCurrentRequest = new TElHTTPServerRequestParams();
		Server.FCurrentRequest.setMethod(TSBHTTPMethod.hmPut);
		Server.FCurrentRequest.setURL(URL);
		Server.FCurrentRequest.setIfMatch(IfMatch);
		Server.FCurrentResponse = new TElHTTPServerResponseParams();
		Server.FData.setLength(0);
		Server.FSkipData = false;
		Server.FUploadLimit = -1;
	}

	/** A PUT whose If-Match names the stored entity tag replaces the resource whole. */
	@Test
	void aPutWithTheEntityTagInIfMatchOverwrites()
	{
		FileFS Fs = new FileFS();
		Fs.Made.add("/docs");
		Fs.Files.put("/docs/a.txt", "old text, longer".getBytes(StandardCharsets.UTF_8));
		TElWebDAVServer Server = cardServer(Fs);
		Server.getProperty("DAV:", "getetag").write("/docs/a.txt", "abc");
		startPut(Server, "/docs/a.txt", "\"xyz\"");
		assertFalse(Server.initProcessPutReq());
		assertEquals(412, Server.FCurrentResponse.getStatusCode());
		startPut(Server, "/docs/a.txt", "\"abc\"");
		assertTrue(Server.initProcessPutReq());
		Server.intProcessBodyPart("new text".getBytes(StandardCharsets.UTF_8));
		Server.processPutReq();
		assertEquals(201, Server.FCurrentResponse.getStatusCode());
		assertEquals("new text", Fs.text("/docs/a.txt"));
	}

	/** A card PUT whose body is no card leaves the stored card whole; a good one replaces it whole. */
	@Test
	void aRefusedCardPutKeepsTheStoredCard()
	{
		FileFS Fs = new FileFS();
		Fs.Made.add("/cards");
		Fs.Files.put("/cards/a.vcf", CARD.getBytes(StandardCharsets.UTF_8));
		TElWebDAVServer Server = cardServer(Fs);
		startPut(Server, "/cards/a.vcf", "");
		assertTrue(Server.initProcessPutReq());
		Server.intProcessBodyPart("BEGIN:VCARD\r\nVERSION:3.0\r\n".getBytes(StandardCharsets.UTF_8));
		Server.processPutReq();
		assertEquals(423, Server.FCurrentResponse.getStatusCode());
		assertEquals(CARD, Fs.text("/cards/a.vcf"));
		String Short = CARD.replace("Ann Lee", "Al");
		startPut(Server, "/cards/a.vcf", "");
		assertTrue(Server.initProcessPutReq());
		Server.intProcessBodyPart(Short.getBytes(StandardCharsets.UTF_8));
		Server.processPutReq();
		assertEquals(201, Server.FCurrentResponse.getStatusCode());
		assertEquals(Short, Fs.text("/cards/a.vcf"));
	}

	/** A request of the custom method Method on URL, with Body, as processRequest gets it once received. */
	static void startRequest(TElWebDAVServer Server, String Method, String URL, String Body)
	{
		Server.FCurrentRequest = new TElHTTPServerRequestParams();
		Server.FCurrentRequest.setMethod(TSBHTTPMethod.hmCustom);
		Server.FCurrentRequest.setCustomMethod(Method);
		Server.FCurrentRequest.setURL(URL);
		Server.FCurrentResponse = new TElHTTPServerResponseParams();
		Server.FData.setLength(0);
		byte[] B = Body.getBytes(StandardCharsets.UTF_8);
		Server.FData.write(B, 0, B.length);
		Server.FData.setPosition(0);
	}

	/** With CalDAV on, an MKCALENDAR request makes the calendar. */
	@Test
	void anMkCalendarRequestMakesTheCalendar()
	{
		MemoryFS Fs = new MemoryFS();
		Fs.Made.add("/cal");
		TElWebDAVServer Server = new TElWebDAVServer();
		Server.setFileSystemAdapter(Fs);
		Server.getCalDAVOptions().setUseCalDAV(true);
		Server.setupStandardProperties();
		startRequest(Server, "MKCALENDAR", "/cal/work", "<C:mkcalendar xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
			+ "<D:set><D:prop><D:displayname>Work</D:displayname></D:prop></D:set></C:mkcalendar>");
		Server.processRequest();
		assertEquals(201, Server.FCurrentResponse.getStatusCode());
		assertEquals(List.of("/cal", "/cal/work"), Fs.Made);
	}

	/** An extended MKCOL body laid out over lines, with a property the server doesn't know, makes the address book. */
	@Test
	void anExtendedMkColSkipsTextAndUnknownProperties()
	{
		MemoryFS Fs = new MemoryFS();
		Fs.Made.add("/books");
		TElWebDAVServer Server = new TElWebDAVServer();
		Server.setFileSystemAdapter(Fs);
		Server.getCardDAVOptions().setUseCardDAV(true);
		Server.getCardDAVOptions().setAllowExtendedMkCol(true);
		Server.setupStandardProperties();
		startRequest(Server, "MKCOL", "/books/home", "<D:mkcol xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\">\n"
			+ " <D:set>\n  <D:prop>\n   <D:resourcetype><D:collection/><C:addressbook/></D:resourcetype>\n"
			+ "   <X:color xmlns:X=\"urn:example\">red</X:color>\n  </D:prop>\n </D:set>\n</D:mkcol>");
		Server.processRequest();
		assertEquals(201, Server.FCurrentResponse.getStatusCode());
		assertEquals(List.of("/books", "/books/home"), Fs.Made);
	}

	/** A GET of the well-known CardDAV URL is answered with a redirect to the user's address book home. */
	@Test
	void aGetOfTheWellKnownCardDavUrlIsRedirected()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		Server.setFileSystemAdapter(new MemoryFS());
		Server.getCardDAVOptions().setUseCardDAV(true);
		TElWebDAVPrincipalMemoryBackend Backend = new TElWebDAVPrincipalMemoryBackend();
		TElWebDAVInMemoryPrincipal Alice = principal("alice", "Alice");
		Alice.getAddressBookHomeSet().add("/cards/alice/");
		assertEquals(0, Backend.addPrincipal(Alice));
		Server.getACLOptions().setUseACL(true);
		Server.getACLOptions().setPrincipalBackend(Backend);
		Server.FPrincipal = Alice;
		Server.FSendHeaders = false;
		Server.FCurrentRequest = new TElHTTPServerRequestParams();
		Server.FCurrentRequest.setMethod(TSBHTTPMethod.hmGet);
		Server.FCurrentRequest.setURL("/.well-known/carddav");
		Server.FCurrentResponse = new TElHTTPServerResponseParams();
		Server.processRequest();
		Server.sendResponse();
		assertEquals(303, Server.FCurrentResponse.getStatusCode());
		assertEquals("/cards/alice/", Server.FCurrentResponse.getLocation());
		// CalDAV is off, so its well-known URL is no redirect and is answered as any other URL
		Server.FCurrentRequest.setURL("/.well-known/caldav");
		Server.FCurrentResponse = new TElHTTPServerResponseParams();
		Server.FRedirectToAddressBook = false;
		Server.processRequest();
		assertEquals(404, Server.FCurrentResponse.getStatusCode());
	}

	/** Job: a PROPFIND fed to the server over its HTTP server's event ends in the licence error. */
	@Test
	void aPropfindEndsInTheLicenceError()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		Server.setFileSystemAdapter(new MemoryFS());
		assertThrows(EElLicenseError.class, Server::open);
		TElHTTPServerRequestParams Request = new TElHTTPServerRequestParams();
		Request.setMethod(TSBHTTPMethod.hmCustom);
		Request.setCustomMethod("PROPFIND");
		Request.setURL("/docs/");
		Request.getCustomHeaders().add("Depth: 1");
		assertThrows(EElLicenseError.class,
			() -> Server.getControl().getOnRequestHeadersReceived().invoke(Server.getControl(), Request, new TSBBoolean()));
	}

	/**
	 * Job: the filter of a CalDAV calendar-query REPORT picks the calendar objects it answers: the
	 * component, a property's text-match (by collation) and the time range must all hold.
	 */
	@Test
	void aCalendarQuerySelectsTheEventsItsFilterMatches()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		TElVCalendar Meeting = calendar("BEGIN:VEVENT\r\nUID:1\r\nDTSTART:20240110T100000Z\r\nDTEND:20240110T110000Z\r\n"
			+ "SUMMARY:Team Meeting\r\nEND:VEVENT\r\n");
		TElVCalendar Task = calendar("BEGIN:VTODO\r\nUID:2\r\nDUE:20240110T120000Z\r\nEND:VTODO\r\n");
		TElWebDAVCalendarRequest Jan10 = query("<C:comp-filter name=\"VEVENT\"><C:prop-filter name=\"SUMMARY\">"
			+ "<C:text-match>meeting</C:text-match></C:prop-filter>"
			+ "<C:time-range start=\"20240110T000000Z\" end=\"20240111T000000Z\"/></C:comp-filter>");
		assertTrue(Server.evaluateFilter(Meeting, Jan10));
		assertFalse(Server.evaluateFilter(Task, Jan10));
		assertTrue(Server.evaluateFilter(Task, query("<C:comp-filter name=\"VEVENT\"><C:is-not-defined/></C:comp-filter>")));
		assertFalse(Server.evaluateFilter(Meeting, query("<C:comp-filter name=\"VEVENT\"><C:is-not-defined/></C:comp-filter>")));
	}

	@Test
	void textMatchesFollowTheirCollationAndTimeRangesMayBeOpen()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		TElVCalendar Meeting = calendar("BEGIN:VEVENT\r\nUID:1\r\nDTSTART:20240110T100000Z\r\nDTEND:20240110T110000Z\r\n"
			+ "SUMMARY:Team Meeting\r\nEND:VEVENT\r\n");
		String Summary = "<C:comp-filter name=\"VEVENT\"><C:prop-filter name=\"SUMMARY\"><C:text-match %s>%s</C:text-match>"
			+ "</C:prop-filter></C:comp-filter>";
		assertTrue(Server.evaluateFilter(Meeting, query(String.format(Summary, "collation=\"i;unicode-casemap\" match-type=\"starts-with\"", "TEAM"))));
		assertFalse(Server.evaluateFilter(Meeting, query(String.format(Summary, "collation=\"i;octet\"", "meeting"))));
		assertFalse(Server.evaluateFilter(Meeting, query(String.format(Summary, "negate-condition=\"yes\"", "MEET"))));
		assertFalse(Server.evaluateFilter(Meeting, query("<C:comp-filter name=\"VEVENT\"><C:prop-filter name=\"LOCATION\">"
			+ "<C:text-match>room</C:text-match></C:prop-filter></C:comp-filter>")));
		// The event ends when the range starts: ranges are half-open. A range without an end is open.
		assertFalse(Server.evaluateFilter(Meeting, query("<C:comp-filter name=\"VEVENT\"><C:time-range start=\"20240110T110000Z\"/></C:comp-filter>")));
		assertTrue(Server.evaluateFilter(Meeting, query("<C:comp-filter name=\"VEVENT\"><C:time-range start=\"20240110T105959Z\"/></C:comp-filter>")));
	}

	/**
	 * Job (the rule UNLOCK and the other writes rest on): the If header must name the token of the
	 * lock on the URL; without it every lock is reported 423 in a multistatus.
	 */
	@Test
	void anUnlockNeedsTheTokenOfTheLockInItsIfHeader()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		TElWebDAVMemoryLockList Locks = new TElWebDAVMemoryLockList();
		Locks.add(new TElWebDAVLock("/docs/a.txt", "me", TSBWebDAVLockScope.wlsExclusive, TSBWebDAVDepth.wddZero, 600, "urn:uuid:t1"));
		Server.setGlobalLockList(Locks);
		ArrayList[] List = new ArrayList[1];
		TElWebDAVLock[] Lock = new TElWebDAVLock[1];
		int[] Status = new int[1];
		String[] Xml = new String[1];
		assertTrue(Server.unlockURL("/docs/a.txt", "(<urn:uuid:t1>)", List, Lock, Status, Xml));
		assertEquals("urn:uuid:t1", Lock[0].getToken());
		assertTrue(Server.unlockURL("/docs/b.txt", "", List, Lock, Status, Xml));

		assertFalse(Server.unlockURL("/docs/a.txt", "", List, Lock, Status, Xml));
		assertEquals(207, Status[0]);
		assertTrue(Xml[0].contains("<d:href>/docs/a.txt</d:href><d:status>HTTP/1.1 423 Locked</d:status>"), Xml[0]);
		assertFalse(Server.unlockURL("/docs/a.txt", "(Not <urn:uuid:t1>)", List, Lock, Status, Xml));
		assertEquals(412, Status[0]);
		assertFalse(Server.unlockURL("/docs/a.txt", "(<urn:uuid:t1> Not Not <urn:uuid:t2>)", List, Lock, Status, Xml));
		assertEquals(400, Status[0]);
	}

	/** A calendar-query needs a filter (RFC 4791 section 9.5); one without is refused, as a bad request. */
	@Test
	void aCalendarQueryWithoutAFilterIsRefused()
	{
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		Doc.loadFromStream(stream("<C:calendar-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
			+ "<D:prop><D:getetag/></D:prop></C:calendar-query>"));
		assertFalse(new TElWebDAVCalendarRequest().loadFromXML(Doc.getDocumentElement()));
	}

	/** In an If header list only "Not" may start with N; anything else makes the header bad (400). */
	@Test
	void anIfHeaderWithAWordOtherThanNotIsBad()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		TElWebDAVMemoryLockList Locks = new TElWebDAVMemoryLockList();
		Locks.add(new TElWebDAVLock("/docs/a.txt", "me", TSBWebDAVLockScope.wlsExclusive, TSBWebDAVDepth.wddZero, 600, "urn:uuid:t1"));
		Server.setGlobalLockList(Locks);
		int[] Status = new int[1];
		assertFalse(Server.unlockURL("/docs/a.txt", "(Nop <urn:uuid:t1>)", new ArrayList[1], new TElWebDAVLock[1], Status, new String[1]));
		assertEquals(400, Status[0]);
	}

	/** A range "bytes=200-" of a 100-byte resource can't be met (RFC 9110 section 14.1.2). */
	@Test
	void aRangeStartingPastTheEndIsUnsatisfiable()
	{
		TElHTTPServerRequestParams Request = new TElHTTPServerRequestParams();
		Request.getAcceptRanges().setRangeCount(1);
		Request.getAcceptRanges().setRangeStart(0, 200);
		Request.getAcceptRanges().setRangeEnd(0, -2);
		assertFalse(SBWebDAVServer.checkRange(Request, 100));
		Request.getAcceptRanges().setRangeStart(0, 50);
		assertTrue(SBWebDAVServer.checkRange(Request, 100));
	}

	/** Job (what MKCOL makes): a collection is made with its parents and their live properties. */
	@Test
	void aCollectionIsMadeWithItsParentsAndProperties()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		MemoryFS Fs = new MemoryFS();
		Server.setFileSystemAdapter(Fs);
		Server.setupStandardProperties();
		Server.createCollection("/docs/2024");
		assertEquals(List.of("/docs", "/docs/2024"), Fs.Made);
		assertEquals(TSBFileType.sftDirectory, Server.resourceType("/docs/2024"));
		TSBString Value = new TSBString();
		assertTrue(Server.getProperty("DAV:", "displayname").read("/docs/2024", Value));
		assertEquals("2024", Value.value);
		assertTrue(Server.getProperty("DAV:", "getcontenttype").read("/docs", Value));
		assertEquals("httpd/unix-directory", Value.value);
		assertFalse(Server.getProperty("DAV:", "getcontenttype").read("/other", Value));
	}

	/** An ACL request on a locked collection needs the lock's token, and its use of the lock ends with it. */
	@Test
	void anAclRequestOnALockedResourceNeedsTheToken()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		MemoryFS Fs = new MemoryFS();
		Fs.Made.add("/docs");
		Server.setFileSystemAdapter(Fs);
		Server.getACLOptions().setUseACL(true);
		Server.getACLOptions().setPrincipalBackend(new TElWebDAVPrincipalMemoryBackend());
		TElWebDAVMemoryLockList Locks = new TElWebDAVMemoryLockList();
		TElWebDAVLock Lock = new TElWebDAVLock("/docs", "me", TSBWebDAVLockScope.wlsExclusive, TSBWebDAVDepth.wddZero, 600, "urn:uuid:t1");
		Locks.add(Lock);
		Server.setGlobalLockList(Locks);
		Server.FCurrentRequest = new TElHTTPServerRequestParams();
		Server.FCurrentRequest.setURL("/docs");
		Server.FCurrentResponse = new TElHTTPServerResponseParams();
		Server.processACLReq();
		assertEquals(207, Server.FCurrentResponse.getStatusCode());
		Server.FCurrentRequest.getCustomHeaders().add("If: (<urn:uuid:t1>)");
		Server.processACLReq();
		assertEquals(400, Server.FCurrentResponse.getStatusCode());
		assertFalse(Lock.getInUse());
	}

	static TElWebDAVInMemoryPrincipal principal(String Username, String DisplayName)
	{
		TElWebDAVInMemoryPrincipal P = new TElWebDAVInMemoryPrincipal();
		P.setUsername(Username);
		P.setDisplayName(DisplayName);
		return P;
	}

	/** A principal whose display name another one holds is refused, so the URL and name indexes stay in step. */
	@Test
	void aPrincipalWithATakenDisplayNameIsRefused()
	{
		TElWebDAVPrincipalMemoryBackend Backend = new TElWebDAVPrincipalMemoryBackend();
		TElWebDAVInMemoryPrincipal Alice = principal("alice", "Alice");
		assertEquals(0, Backend.addPrincipal(Alice));
		assertEquals(-1, Backend.addPrincipal(principal("bob", "Alice")));
		assertNull(Backend.findPrincipalByURL("/users/bob/"));
		assertSame(Alice, Backend.findPrincipalByName("Alice"));
	}

	/** A principal renamed after adding is removed from all three indexes. */
	@Test
	void aRenamedPrincipalIsRemovedFromEveryIndex()
	{
		TElWebDAVPrincipalMemoryBackend Backend = new TElWebDAVPrincipalMemoryBackend();
		TElWebDAVInMemoryPrincipal Alice = principal("alice", "Alice");
		assertEquals(0, Backend.addPrincipal(Alice));
		Alice.setDisplayName("Alicia");
		assertTrue(Backend.removePrincipal(Alice));
		assertNull(Backend.findPrincipalByName("Alice"));
		assertEquals(0, Backend.addPrincipal(principal("alice", "Alice")));
	}

	/** A load that drops unlocked locks waits while another thread reads the lock list. */
	@Test
	void aLoadClearingLocksWaitsForReaders() throws Exception
	{
		TElWebDAVMemoryLockList Locks = new TElWebDAVMemoryLockList();
		TElMemoryStream Saved = new TElMemoryStream();
		Locks.saveToStream(Saved);
		Saved.setPosition(0);
		TElWebDAVLock Lock = new TElWebDAVLock("/docs/a.txt", "me", TSBWebDAVLockScope.wlsExclusive, TSBWebDAVDepth.wddZero, 600, "urn:uuid:t1");
		Lock.unlock();
		Locks.add(Lock);
		Locks.enter(true);
		Thread Loader = new Thread(() -> Locks.loadFromStream(Saved, true));
		Loader.start();
		while (Loader.isAlive() && Loader.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		assertEquals(1, Locks.getLockCount());
		Locks.done();
		Loader.join();
		assertEquals(0, Locks.getLockCount());
	}

	/** A card PUT over the size limit is refused, its upload file closed and its use of the lock ended. */
	@Test
	void aRefusedCardPutClosesItsFileAndEndsItsLockUse()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		Server.setFileSystemAdapter(new MemoryFS());
		TElWebDAVMemoryLockList Locks = new TElWebDAVMemoryLockList();
		TElWebDAVLock Lock = new TElWebDAVLock("/cards/a.vcf", "me", TSBWebDAVLockScope.wlsExclusive, TSBWebDAVDepth.wddZero, 600, "urn:uuid:t1");
		Locks.add(Lock);
		Server.setGlobalLockList(Locks);
		assertTrue(Lock.beginUse());
		Server.FCurrentLock = Lock;
		Server.FCurrentFile = new TElMemoryStream();
		Server.FCurrentResponse = new TElHTTPServerResponseParams();
		TSBBoolean.assign(true).fpcDeepCopy(Server.FPutVCard);
		Server.getCardDAVOptions().setMaxResourceSize(1);
		Server.FData.write(new byte[2], 0, 2);
		Server.processPutReq();
		assertEquals(423, Server.FCurrentResponse.getStatusCode());
		assertNull(Server.FCurrentFile);
		assertFalse(Lock.getInUse());
	}

	/** An event lasting DTSTART plus a DURATION with a time part matches a range that starts before its end. */
	@Test
	void anEventWithATimeDurationMatchesWhileItLasts()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		TElVCalendar Meeting = calendar("BEGIN:VEVENT\r\nUID:1\r\nDTSTART:20240110T100000Z\r\nDURATION:PT90M\r\nEND:VEVENT\r\n");
		assertTrue(Server.evaluateFilter(Meeting, query("<C:comp-filter name=\"VEVENT\">"
			+ "<C:time-range start=\"20240110T110000Z\" end=\"20240110T120000Z\"/></C:comp-filter>")));
		assertFalse(Server.evaluateFilter(Meeting, query("<C:comp-filter name=\"VEVENT\">"
			+ "<C:time-range start=\"20240110T113000Z\" end=\"20240110T120000Z\"/></C:comp-filter>")));
	}

	/** An alarm fifteen minutes before DTSTART, with no alarm DURATION, matches a range that holds its time. */
	@Test
	void aStartRelativeAlarmMatchesAtItsTime()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		TElVCalendar Meeting = calendar("BEGIN:VEVENT\r\nUID:2\r\nDTSTART:20240110T100000Z\r\nDURATION:PT1H\r\n"
			+ "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\n");
		String Range = "<C:comp-filter name=\"VEVENT\"><C:comp-filter name=\"VALARM\"><C:time-range start=\"%s\" end=\"%s\"/>"
			+ "</C:comp-filter></C:comp-filter>";
		assertTrue(Server.evaluateFilter(Meeting, query(String.format(Range, "20240110T094000Z", "20240110T095000Z"))));
		assertFalse(Server.evaluateFilter(Meeting, query(String.format(Range, "20240110T095000Z", "20240110T100000Z"))));
	}

	/** Free/busy information matches a range that any one of its periods overlaps. */
	@Test
	void freeBusyMatchesWhenAnyPeriodOverlaps()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		TElVCalendar Busy = calendar("BEGIN:VFREEBUSY\r\nUID:3\r\nFREEBUSY:20240110T080000Z/20240110T090000Z\r\n"
			+ "FREEBUSY:20240110T140000Z/20240110T150000Z\r\nEND:VFREEBUSY\r\n");
		String Range = "<C:comp-filter name=\"VFREEBUSY\"><C:time-range start=\"%s\" end=\"%s\"/></C:comp-filter>";
		assertTrue(Server.evaluateFilter(Busy, query(String.format(Range, "20240110T130000Z", "20240110T160000Z"))));
		assertFalse(Server.evaluateFilter(Busy, query(String.format(Range, "20240110T100000Z", "20240110T120000Z"))));
		// a period may end a duration after its start
		TElVCalendar ForAnHour = calendar("BEGIN:VFREEBUSY\r\nUID:4\r\nFREEBUSY:20240110T080000Z/PT1H\r\n"
			+ "FREEBUSY:20240110T140000Z/20240110T150000Z\r\nEND:VFREEBUSY\r\n");
		assertTrue(Server.evaluateFilter(ForAnHour, query(String.format(Range, "20240110T083000Z", "20240110T084500Z"))));
		assertTrue(Server.evaluateFilter(ForAnHour, query(String.format(Range, "20240110T130000Z", "20240110T160000Z"))));
		assertFalse(Server.evaluateFilter(ForAnHour, query(String.format(Range, "20240110T100000Z", "20240110T120000Z"))));
	}

	/**
	 * A collection copied with Depth infinity into an address book has each member's content type
	 * read: the collection's own, not a vCard, is refused with supported-address-data.
	 */
	@Test
	void aCollectionCopiedIntoAnAddressBookIsCheckedByItsContentType()
	{
		TElWebDAVServer Server = new TElWebDAVServer();
		MemoryFS Fs = new MemoryFS()
		{
			@Override
			public int enumDirectoryEntries(String Path, String Mask, boolean Recursive, TElVFSEntryInformationList List)
			{
				return 0;
			}
		};
		Server.setFileSystemAdapter(Fs);
		Server.setupStandardProperties();
		Server.createCollection("/cards");
		Fs.Made.add("/book");
		Server.getCardDAVOptions().setUseCardDAV(true);
		Server.getCardDAVOptions().getAddressBookURLs().add("/book/");
		Server.FCurrentRequest = new TElHTTPServerRequestParams();
		Server.FCurrentRequest.setURL("/cards");
		Server.FCurrentRequest.getCustomHeaders().add("Destination: http://127.0.0.1/book/cards");
		Server.FCurrentResponse = new TElHTTPServerResponseParams();
		Server.processCopyReq(false);
		assertEquals(423, Server.FCurrentResponse.getStatusCode());
		assertTrue(Server.FRespXML.contains("<C:supported-address-data/>"), Server.FRespXML);
	}
}
