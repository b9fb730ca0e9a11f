/*
 * Tests that a WebDAV ACL read from XML gives the same three entries after being written into a
 * fresh DAV:acl element and read again, and that acl-restrictions reports its required principal.
 * The load helper both parses and checks the expected entries, so the same assertions run on the
 * parsed source and on the written copy. The element helper parses a string and returns its root
 * element.
 */
package ObnoRix.DAVCommon;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import org.junit.jupiter.api.Test;

class TElWebDAVACLTest
{
	/**
	 * Asserts the exact content of the sample ACL: an href principal granted read and write, a
	 * DAV:owner property principal, and an inverted self principal denied write-acl.
	 */
	static TElWebDAVACL load(TElXMLDOMElement Root)
	{
		TElWebDAVACL Acl = new TElWebDAVACL();
		Acl.loadFromXML(Root);
		assertEquals(3, Acl.getCount());
		assertEquals(TSBPrincipalType.wptHref, Acl.getACE(0).getPrincipalType());
		assertEquals("/principals/u", Acl.getACE(0).getValue());
		// Grant is a bit set, so read and write are expected OR-ed into one value.
		assertEquals(SBWebDAVCommon.wdpcRead | SBWebDAVCommon.wdpcWrite, Acl.getACE(0).getGrant());
		assertEquals(TSBPrincipalType.wptPropertyOwner, Acl.getACE(1).getPrincipalType());
		assertEquals(TSBPrincipalType.wptSelf, Acl.getACE(2).getPrincipalType());
		// The third ACE wraps its principal in DAV:invert, which shows as getInvert rather than as
		// a different principal type.
		assertTrue(Acl.getACE(2).getInvert());
		assertEquals(SBWebDAVCommon.wdpcWriteACL, Acl.getACE(2).getDeny());
		return Acl;
	}

	/** An ACL (RFC 3744 section 5.5) with href, DAV:owner and inverted self principals, read, written and read again. */
	@Test
	void anACLSurvivesItsXMLRoundTrip()
	{
		TElWebDAVACL Acl = load(element("<D:acl xmlns:D=\"DAV:\"><D:ace><D:principal><D:href>/principals/u</D:href></D:principal>"
			+ "<D:grant><D:privilege><D:read/></D:privilege><D:privilege><D:write/></D:privilege></D:grant></D:ace>"
			+ "<D:ace><D:principal><D:property><D:owner/></D:property></D:principal><D:grant><D:privilege><D:read-acl/></D:privilege></D:grant></D:ace>"
			+ "<D:ace><D:invert><D:principal><D:self/></D:principal></D:invert><D:deny><D:privilege><D:write-acl/></D:privilege></D:deny></D:ace></D:acl>"));

		TElXMLDOMDocument Out = new TElXMLDOMDocument();
		// saveToXML writes into an existing element, so a DAV:acl root with the D prefix is made
		// and attached to the document first.
		TElXMLDOMElement Root = Out.createElementNS("DAV:", "D:acl");
		Out.appendChild(Root);
		Acl.saveToXML(Root);
		// Reusing load means the written XML must parse back to the same three entries.
		load(Root);
	}

	static TElXMLDOMElement element(String Xml)
	{
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		// Parsing goes through the stream helper of TElCardDavFilterTest, which turns the string
		// into a readable stream.
		Doc.loadFromStream(TElCardDavFilterTest.stream(Xml));
		return Doc.getDocumentElement();
	}

	/** Restrictions (RFC 3744 section 5.6) whose required principal is two hrefs, then the DAV:owner property. */
	@Test
	void theRequiredPrincipalOfRestrictionsIsRead()
	{
		TElWebDAVACLRestrictions R = new TElWebDAVACLRestrictions();
		R.loadFromXML(element("<D:acl-restrictions xmlns:D=\"DAV:\"><D:required-principal>"
			+ "<D:href>/principals/a</D:href><D:href>/principals/b</D:href></D:required-principal></D:acl-restrictions>"));
		assertEquals(TSBPrincipalType.wptHref, R.getRequiredPrincipal());
		assertEquals(2, R.getHrefs().getCount());
		assertEquals("/principals/b", R.getHrefs().getString(1));
		// The same object is loaded a second time; the check below expects the owner principal
		// from this body, not the href type from the first.
		R.loadFromXML(element("<D:acl-restrictions xmlns:D=\"DAV:\"><D:required-principal>"
			+ "<D:property><D:owner/></D:property></D:required-principal></D:acl-restrictions>"));
		assertEquals(TSBPrincipalType.wptPropertyOwner, R.getRequiredPrincipal());
	}
}
