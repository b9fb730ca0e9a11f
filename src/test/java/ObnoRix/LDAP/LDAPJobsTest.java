/*
 * Runs the LDAP message classes against an in-memory directory server seeded with a base entry and
 * two people. The client class is only checked to stop at the licence error. Every other test
 * encodes requests through LDAPExchange, reads the answers and compares result codes, found
 * entries or the server's stored entries. Where the server cannot show a difference, the encoding
 * is compared with the UnboundID SDK's own instead. One static server serves all tests, so an
 * entry a test adds must be removed again, or the entry counts in other tests no longer hold.
 */
package ObnoRix.LDAP;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.unboundid.asn1.ASN1Element;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.protocol.ModifyRequestProtocolOp;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;

import ObnoRix.Base.EElLicenseError;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LDAPJobsTest {
	static InMemoryDirectoryServer Server;
	static int Port;

	@BeforeAll
	static void startServer() throws Exception {
		InMemoryDirectoryServerConfig Config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Additional bind credentials let the admin DN bind with this password although no entry
		// for it exists in the tree.
		Config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
		Server = new InMemoryDirectoryServer(Config);
		// The base entry goes in first because the two person entries are its children; the three
		// entries give the counts later searches expect.
		Server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		Server.add("dn: cn=Bob Smith,dc=example,dc=com", "objectClass: person", "cn: Bob Smith", "sn: Smith");
		Server.add("dn: cn=Carol Smythe,dc=example,dc=com", "objectClass: person", "cn: Carol Smythe", "sn: Smythe");
		Server.startListening();
		// The port is read only after listening has started, when the listener is bound, and every
		// test connects to it.
		Port = Server.getListenPort();
	}

	@AfterAll
	static void stopServer() {
		// Passing true also closes connections that are still open.
		Server.shutDown(true);
	}

	/**
	 * DNs are kept in the order the server returned the entries, and the tests compare them with
	 * ordered lists.
	 */
	static List<String> names(List<TElLDAPSearchEntryMessage> Entries) {
		List<String> Result = new ArrayList<>();
		for (TElLDAPSearchEntryMessage E : Entries)
			Result.add(E.getObjectName());
		return Result;
	}

	/**
	 * Values are added in argument order, so multi-valued attributes reach the server in the order
	 * written.
	 */
	static TElLDAPPartialAttribute attribute(String Type, TSBLDAPModifyOperation Operation, String... Values) {
		TElLDAPPartialAttribute A = new TElLDAPPartialAttribute(Type, Operation);
		for (String V : Values)
			A.add(V);
		return A;
	}

	@Test
	void clientBindAndSearchEndInLicenseError() {
		TElLDAPSClient Client = new TElLDAPSClient();
		Client.setAddress("localhost");
		Client.setPort(Port);
		Client.setLDAPDN("cn=admin,dc=example,dc=com");
		Client.setPassword("secret");
		// Even with valid credentials, bind and search are expected to throw; the wire-level tests
		// below do the same work without this class.
		assertThrows(EElLicenseError.class, Client::bind);
		Client.setBaseDN("dc=example,dc=com");
		assertThrows(EElLicenseError.class, Client::search);
		Client.close(true);
	}

	@Test
	void bindsAndSearches() throws Exception {
		try (LDAPExchange X = new LDAPExchange(Port)) {
			// IDs come from nextID starting at 1. A wrong password gets 49 (invalidCredentials)
			// and leaves the connection usable, so the second bind's response carries ID 2.
			assertEquals(49, X.resultOf(new TElLDAPSimpleBindMessage(X.nextID(), "cn=admin,dc=example,dc=com", "wrong")));
			List<TElLDAPMessage> Answer = X.send(new TElLDAPSimpleBindMessage(X.nextID(), "cn=admin,dc=example,dc=com", "secret"));
			assertTrue(((TElLDAPBindResponseMessage) Answer.get(0)).getSuccess());
			assertEquals(2, Answer.get(0).getID());
			// A base-scope search on one DN that asks only for sn returns one entry whose single
			// attribute sits at index 0.
			List<TElLDAPSearchEntryMessage> Entries = X.entries(new TElLDAPSearchMessage(X.nextID(), "cn=Bob Smith,dc=example,dc=com",
				TSBLDAPScope.scBase, "", new String[] { "sn" }, false));
			assertEquals(List.of("cn=Bob Smith,dc=example,dc=com"), names(Entries));
			TElLDAPPartialAttribute Sn = Entries.get(0).getAttribute(0);
			assertEquals("sn", Sn.getType_());
			assertEquals("Smith", Sn.getValue(0).toString());
			assertEquals(1, Entries.get(0).getCount());
			// Subtree scope counts the base entry itself (3); one-level counts only its two
			// children (2).
			assertEquals(3, X.entries(new TElLDAPSearchMessage(X.nextID(), "dc=example,dc=com", TSBLDAPScope.scSubtree, "", null, true)).size());
			assertEquals(2, X.entries(new TElLDAPSearchMessage(X.nextID(), "dc=example,dc=com", TSBLDAPScope.scOneLevel, "", null, true)).size());
			// resultOf is used instead of entries because entries throws on an unsuccessful
			// result; 32 is noSuchObject.
			assertEquals(32, X.resultOf(new TElLDAPSearchMessage(X.nextID(), "cn=Nobody,dc=example,dc=com", TSBLDAPScope.scBase, "", null, false)));
			// Unbind gets no answer, so send reads nothing. The server then closes the socket,
			// which the next read sees as end of stream (-1).
			X.send(new TElLDAPUnbindMessage(X.nextID()));
			assertEquals(-1, X.In.read());
		}
	}

	@Test
	void addsModifiesAndDeletesEntry() throws Exception {
		String DN = "cn=Alice Jones,dc=example,dc=com";
		try (LDAPExchange X = new LDAPExchange(Port)) {
			X.resultOf(new TElLDAPSimpleBindMessage(X.nextID(), "cn=admin,dc=example,dc=com", "secret"));
			// Every attribute here carries moNone, and the entry does not exist before and exists
			// afterwards, so the message acts as an add; the 68 below confirms it.
			assertEquals(0, X.resultOf(new TElLDAPModifyMessage(X.nextID(), DN, new TElLDAPPartialAttribute[] {
				attribute("objectClass", TSBLDAPModifyOperation.moNone, "top", "person"),
				attribute("cn", TSBLDAPModifyOperation.moNone, "Alice Jones"),
				attribute("sn", TSBLDAPModifyOperation.moNone, "Jones") })));
			assertEquals("Jones", Server.getEntry(DN).getAttributeValue("sn"));
			// the server reads leniently: the tags (ENUMERATED, SEQUENCE) are checked against the SDK's encoding
			assertArrayEquals(new LDAPMessage(5, new ModifyRequestProtocolOp(new ModifyRequest(DN,
					new Modification(ModificationType.REPLACE, "sn", "x")))).encode().encode(),
				LDAPExchange.encode(new TElLDAPModifyMessage(5, DN, new TElLDAPPartialAttribute[] { attribute("sn", TSBLDAPModifyOperation.moReplace, "x") })));
			// Changes in one request apply in order, so deleting and re-adding the same cn value
			// leaves cn unchanged while sn is replaced and two description values are added.
			assertEquals(0, X.resultOf(new TElLDAPModifyMessage(X.nextID(), DN, new TElLDAPPartialAttribute[] {
				attribute("sn", TSBLDAPModifyOperation.moReplace, "Smith-Jones"),
				attribute("description", TSBLDAPModifyOperation.moAdd, "first", "second"),
				attribute("cn", TSBLDAPModifyOperation.moDelete, "Alice Jones"),
				attribute("cn", TSBLDAPModifyOperation.moAdd, "Alice Jones") })));
			Entry E = Server.getEntry(DN);
			assertEquals("Smith-Jones", E.getAttributeValue("sn"));
			assertArrayEquals(new String[] { "first", "second" }, E.getAttributeValues("description"));
			// the entry exists already (entryAlreadyExists, 68)
			assertEquals(68, X.resultOf(new TElLDAPModifyMessage(X.nextID(), DN, new TElLDAPPartialAttribute[] {
				attribute("objectClass", TSBLDAPModifyOperation.moNone, "person"),
				attribute("sn", TSBLDAPModifyOperation.moNone, "x") })));
			// Deleting the entry restores the server's seeded entries for the other tests.
			assertEquals(0, X.resultOf(new TElLDAPDeleteMessage(X.nextID(), DN)));
			assertNull(Server.getEntry(DN));
		}
	}

	@Test
	void valuesTravelInUTF8() throws Exception {
		String DN = "cn=Zoe Weiss,dc=example,dc=com";
		try (LDAPExchange X = new LDAPExchange(Port)) {
			X.resultOf(new TElLDAPSimpleBindMessage(X.nextID(), "cn=admin,dc=example,dc=com", "secret"));
			assertEquals(0, X.resultOf(new TElLDAPModifyMessage(X.nextID(), DN, new TElLDAPPartialAttribute[] {
				attribute("objectClass", TSBLDAPModifyOperation.moNone, "person"),
				attribute("sn", TSBLDAPModifyOperation.moNone, "Weiß"),
				attribute("description", TSBLDAPModifyOperation.moNone, "café €") })));
			// The stored bytes are compared with the UTF-8 bytes of the value, so the value must
			// have been sent in UTF-8.
			assertArrayEquals("café €".getBytes(java.nio.charset.StandardCharsets.UTF_8), Server.getEntry(DN).getAttribute("description").getValueByteArray());
			List<TElLDAPSearchEntryMessage> Entries = X.entries(new TElLDAPSearchMessage(X.nextID(), DN, TSBLDAPScope.scBase, "", new String[] { "description" }, false));
			assertEquals("café €", Entries.get(0).getAttribute(0).getValue(0).toString());
		} finally {
			// The finally block removes the entry even when an assertion fails, so the shared
			// server keeps its seeded entries.
			Server.deleteSubtree(DN);
		}
	}

	@Test
	void searchesWithFilters() throws Exception {
		try (LDAPExchange X = new LDAPExchange(Port)) {
			// Each row holds a filter followed by the DNs it should find, in order; a row with
			// only a filter expects no match. For example, sn>=Smy skips Smith because i sorts
			// before y.
			String[][] Cases = {
				{ "(&(objectClass=person)(sn=Smi*))", "cn=Bob Smith,dc=example,dc=com" },
				{ "(|(sn=Smythe)(cn=*ob*ith))", "cn=Bob Smith,dc=example,dc=com", "cn=Carol Smythe,dc=example,dc=com" },
				{ "(&(sn=*)(!(cn=Bob Smith)))", "cn=Carol Smythe,dc=example,dc=com" },
				{ "(sn>=Smy)", "cn=Carol Smythe,dc=example,dc=com" },
				// \42 is B, \2a a star that is not a wildcard
				{ "(cn=\\42ob Smith)", "cn=Bob Smith,dc=example,dc=com" },
				{ "(cn=Bob Smith\\2a)" },
			};
			for (String[] C : Cases) {
				List<String> Found = names(X.entries(new TElLDAPSearchMessage(X.nextID(), "dc=example,dc=com", TSBLDAPScope.scSubtree, C[0], null, true)));
				// subList(1, length) of a one-element row is empty, and the filter string labels
				// any failure.
				assertEquals(List.of(C).subList(1, C.length), Found, C[0]);
			}
			TElLDAPSSearchFilter Filter = new TElLDAPSSearchFilter(TSBLDAPSLogicalOperator.loAnd, "objectClass", TSBLDAPSEquality.eqEqual, "person");
			// loNot adds the negated condition under the existing AND, and the following loOr then
			// wraps everything built so far in an OR, as the asserted string shows.
			Filter.addCondition(TSBLDAPSLogicalOperator.loNot, "cn", TSBLDAPSEquality.eqSubstring, "Bob*");
			Filter.addCondition(TSBLDAPSLogicalOperator.loOr, "cn", TSBLDAPSEquality.eqEqual, "(*)");
			// An eqEqual value is escaped, so its parentheses and star match literally and are not
			// read as filter syntax or a wildcard.
			assertEquals("(|(&(objectClass=person)(!(cn=Bob*)))(cn=\\28\\2a\\29))", Filter.toString());
			// Bob is excluded by the negated condition and no cn equals the literal value, which
			// leaves Carol.
			assertEquals(List.of("cn=Carol Smythe,dc=example,dc=com"),
				names(X.entries(new TElLDAPSearchMessage(X.nextID(), "dc=example,dc=com", TSBLDAPScope.scSubtree, Filter.toString(), null, true))));
		}
		// the server has no extensible match: the encoding is checked against the SDK's own
		for (String S : new String[] { "(cn:caseExactMatch:=Carol)", "(:dn:2.5.13.5:=x)", "(o:dn:=Ace)", "(cn~=bob)", "(sn<=x\\2a)", "(cn=a*b*c)", "(cn=*)" }) {
			// Each string is encoded by the message class, decoded by the SDK and compared with
			// the SDK's parse of the same string. This covers extensible, approximate, ordering,
			// substring and presence forms.
			byte[] Encoded = LDAPExchange.encode(new TElLDAPSearchMessage(7, "", TSBLDAPScope.scBase, S, null, false));
			LDAPMessage M = LDAPMessage.decode(ASN1Element.decode(Encoded));
			assertEquals(Filter.create(S), M.getSearchRequestProtocolOp().getFilter(), S);
		}
		// Malformed filters must throw when the message is built, before anything is sent. They
		// cover unbalanced parentheses, a not with two operands, a space in the attribute, a short
		// hex escape, an empty attribute, adjacent stars and an extensible match with neither
		// attribute nor rule.
		for (String Bad : new String[] { "(cn=a", "(cn=a))", "(!(a=1)(b=2))", "(c n=a)", "(cn=a(b)", "(cn=\\4)", "(=a)", "(cn=**)", "(:=a)" })
			assertThrows(EElLDAPSFilterError.class, () -> new TElLDAPSearchMessage(1, "", TSBLDAPScope.scBase, Bad, null, false), Bad);
	}
}
