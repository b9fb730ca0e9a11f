/*
 * Parses one WebDAV principal out of a multistatus response element and keeps its properties.
 * readFromXML takes the response's href as the principal's URL. It then picks the first propstat
 * whose status reads HTTP/1.1 200 OK. From that propstat's prop element it copies the display
 * name, the group flag, the address and principal URLs, and four href lists. The getters return
 * the fields themselves, including the list instances, so a caller sees the same lists this object
 * later changes or frees. clone_2 builds an independent copy, and Destroy releases the strings and
 * lists.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElWebDAVPrincipal extends TSBBaseObject
{
	protected String FDisplayName;
	protected String FURL;
	/**
	 * Not set in the constructor, so it stays null until readFromXML finds a principal-URL
	 * property.
	 */
	protected String FPrincipalURL;
	/**
	 * The four lists are created with the object, filled by hrefsToList in readFromXML, copied by
	 * clone_2 and freed in Destroy.
	 */
	protected TElStringList FAlternateURISet = new TElStringList();
	protected TElStringList FGroupMemberSet = new TElStringList();
	protected TElStringList FGroupMembership = new TElStringList();
	protected TElStringList FAddressbookHomeSet = new TElStringList();
	protected String FAddressURL;
	protected boolean FIsGroup;
    /**
     * Strings and the flag are copied by reference, and list contents are copied with assign into
     * the new object's own lists. Changing the clone's lists therefore leaves this object's lists
     * untouched.
     */
    protected final TElWebDAVPrincipal clone_2()
    {
        TElWebDAVPrincipal result = null;
        result = new TElWebDAVPrincipal();
        result.FDisplayName = FDisplayName;
        result.FURL = FURL;
        result.FAddressURL = FAddressURL;
        result.FPrincipalURL = FPrincipalURL;
        result.FIsGroup = FIsGroup;
        result.FAlternateURISet.assign(FAlternateURISet);
        result.FGroupMemberSet.assign(FGroupMemberSet);
        result.FGroupMembership.assign(FGroupMembership);
        result.FAddressbookHomeSet.assign(FAddressbookHomeSet);
        return result;
    }

	public TElWebDAVPrincipal()
	{
		super();
		FDisplayName = SBStrUtils.EmptyString;
		FAddressURL = SBStrUtils.EmptyString;
		FURL = SBStrUtils.EmptyString;
		FIsGroup = false;
	}

	/**
	 * Each string goes through a one-slot array so releaseString can replace the value, which is
	 * then written back to the field. Each list is freed the same way through freeAndNil, and the
	 * field takes back whatever the holder slot holds afterwards.
	 */
	public void Destroy()
	{
		String[] displayNameArr = new String[1];
		system.fpc_initialize_array_unicodestring(displayNameArr, 0);
		String[] displayNameAlias = displayNameArr;
		displayNameAlias[0] = FDisplayName;
		SBUtils.releaseString(displayNameAlias);
		FDisplayName = displayNameAlias[0];
		String[] urlArr = new String[1];
		system.fpc_initialize_array_unicodestring(urlArr, 0);
		String[] urlAlias = urlArr;
		urlAlias[0] = FURL;
		SBUtils.releaseString(urlAlias);
		FURL = urlAlias[0];
		String[] addressURLArr = new String[1];
		system.fpc_initialize_array_unicodestring(addressURLArr, 0);
		String[] addressURLAlias = addressURLArr;
		addressURLAlias[0] = FAddressURL;
		SBUtils.releaseString(addressURLAlias);
		FAddressURL = addressURLAlias[0];
		Object[] alternateURISetHolder = new Object[1];
		alternateURISetHolder[0] = FAlternateURISet;
		SBUtils.freeAndNil(alternateURISetHolder);
		FAlternateURISet = (TElStringList) alternateURISetHolder[0];
		Object[] groupMemberSetHolder = new Object[1];
		groupMemberSetHolder[0] = FGroupMemberSet;
		SBUtils.freeAndNil(groupMemberSetHolder);
		FGroupMemberSet = (TElStringList) groupMemberSetHolder[0];
		Object[] groupMembershipHolder = new Object[1];
		groupMembershipHolder[0] = FGroupMembership;
		SBUtils.freeAndNil(groupMembershipHolder);
		FGroupMembership = (TElStringList) groupMembershipHolder[0];
		Object[] addressbookHomeSetHolder = new Object[1];
		addressbookHomeSetHolder[0] = FAddressbookHomeSet;
		SBUtils.freeAndNil(addressbookHomeSetHolder);
		FAddressbookHomeSet = (TElStringList) addressbookHomeSetHolder[0];
		super.Destroy();
	}

	/**
	 * The node is cast to TElXMLDOMElement, so it must be an element. Returns true when a 200
	 * propstat was found and read, and false when none matched. Throws an invalid-XML error when
	 * href, propstat, prop or displayname is missing.
	 */
	public boolean readFromXML(TElXMLDOMNode node)
	{
		boolean result = false;
		TElXMLDOMNode current = null;
		TElXMLDOMNode child = null;
		TElXMLDOMNode child2 = null;
		result = true;
		current = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) node, "href");
		if (current != null)
		{
			FURL = SBWebDAVClient.decodeXMLURL(((TElXMLDOMElement) current).getTextContent());
		}
		else
		{
			throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
		}
		// Only the first propstat is located by name; the loop then walks it and every following
		// sibling.
		current = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) node, "propstat");
		if (current != null)
		{
			for (;;)
			{
				if (current == null)
				{
					break;
				}
				// A non-element sibling yields a null child and is passed over.
				child = (current instanceof TElXMLDOMElement) ? SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) current, "status") : null;
				// The status text is upper-cased before comparing, so "http/1.1 200 ok" matches,
				// but any other code or reason phrase does not.
				if (child != null && system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(((TElXMLDOMElement) child).getTextContent()), "HTTP/1.1 200 OK") == 0)
				{
					break;
				}
				current = current.getNextSibling();
			}
			if (current != null)
			{
				current = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement) current, "prop");
				if (current == null)
				{
					throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
				}
				child = SBXMLUtils.findChildElement((TElXMLDOMElement) current, "displayname", "DAV:", "");
				if (child == null)
				{
					throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
				}
				FDisplayName = ((TElXMLDOMElement) child).getTextContent();
				child = SBXMLUtils.findChildElement((TElXMLDOMElement) current, "resourcetype", "DAV:", "");
				// FIsGroup becomes true only when resourcetype exists and holds a DAV: collection
				// child; otherwise it is false.
				TElWebDAVPrincipal self = this;
				if (child == null || SBXMLUtils.findChildElement((TElXMLDOMElement) child, "collection", "DAV:", "") == null)
				{
					self.FIsGroup = false;
				}
				else
				{
					self.FIsGroup = true;
				}
				// A nested DAV: href is decoded with decodeXMLURL. Without one, the element's raw
				// text is stored undecoded.
				child = SBXMLUtils.findChildElement((TElXMLDOMElement) current, "principal-address", "urn:ietf:params:xml:ns:carddav", "");
				if (child != null)
				{
					child2 = SBXMLUtils.findChildElement((TElXMLDOMElement) child, "href", "DAV:", "");
					if (child2 != null)
					{
						FAddressURL = SBWebDAVClient.decodeXMLURL(((TElXMLDOMElement) child2).getTextContent());
					}
					else
					{
						FAddressURL = ((TElXMLDOMElement) child).getTextContent();
					}
				}
				child = SBXMLUtils.findChildElement((TElXMLDOMElement) current, "principal-URL", "DAV:", "");
				if (child != null)
				{
					child2 = SBXMLUtils.findChildElement((TElXMLDOMElement) child, "href", "DAV:", "");
					if (child2 != null)
					{
						FPrincipalURL = SBWebDAVClient.decodeXMLURL(((TElXMLDOMElement) child2).getTextContent());
					}
					else
					{
						FPrincipalURL = ((TElXMLDOMElement) child).getTextContent();
					}
				}
				// An absent list property leaves the matching list as it was.
				child = SBXMLUtils.findChildElement((TElXMLDOMElement) current, "alternate-URI-set", "DAV:", "");
				if (child != null)
				{
					SBWebDAVClient.hrefsToList((TElXMLDOMElement) child, FAlternateURISet, false);
				}
				child = SBXMLUtils.findChildElement((TElXMLDOMElement) current, "group-member-set", "DAV:", "");
				if (child != null)
				{
					SBWebDAVClient.hrefsToList((TElXMLDOMElement) child, FGroupMemberSet, true);
				}
				child = SBXMLUtils.findChildElement((TElXMLDOMElement) current, "group-membership", "DAV:", "");
				if (child != null)
				{
					SBWebDAVClient.hrefsToList((TElXMLDOMElement) child, FGroupMembership, true);
				}
				child = SBXMLUtils.findChildElement((TElXMLDOMElement) current, "addressbook-home-set", "urn:ietf:params:xml:ns:carddav", "");
				if (child != null)
				{
					SBWebDAVClient.hrefsToList((TElXMLDOMElement) child, FAddressbookHomeSet, true);
				}
			}
			else
			{
				// FURL has already been overwritten at this point, while every other field keeps
				// its earlier value.
				result = false;
			}
		}
		else
		{
			throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
		}
		return result;
	}

	public String getDisplayName()
	{
		String result = "";
		result = FDisplayName;
		return result;
	}

	public String getURL()
	{
		String result = "";
		result = FURL;
		return result;
	}

	public String getPrincipalURL()
	{
		String result = "";
		result = FPrincipalURL;
		return result;
	}

	public TElStringList getAlternateURISet()
	{
		TElStringList result = null;
		result = FAlternateURISet;
		return result;
	}

	public TElStringList getGroupMemberSet()
	{
		TElStringList result = null;
		result = FGroupMemberSet;
		return result;
	}

	public TElStringList getGroupMembership()
	{
		TElStringList result = null;
		result = FGroupMembership;
		return result;
	}

	public TElStringList getAddressbookHomeSet()
	{
		TElStringList result = null;
		result = FAddressbookHomeSet;
		return result;
	}

	public String getAddressURL()
	{
		String result = "";
		result = FAddressURL;
		return result;
	}

	public boolean getIsGroup()
	{
		boolean result = false;
		result = FIsGroup;
		return result;
	}

}
