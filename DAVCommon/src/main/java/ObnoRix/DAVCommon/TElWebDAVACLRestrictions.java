/*
 * Holds the restrictions of a WebDAV access control list and converts them to and from DAV: XML
 * elements. loadFromXML reads an acl-restrictions element into three flags, a principal kind and,
 * for some kinds, a list of hrefs or property names. saveToXML writes that state back as children
 * of an element the caller supplies. The flags, principal kind and lists are shared only through
 * the accessors, and Destroy frees both owned lists.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

/**
 * The principal kind decides which list matters. FHrefs is used for wptHref, and FProperties for
 * wptProperty, wptPropertyOwner and wptPropertyGroup.
 */
public class TElWebDAVACLRestrictions extends TSBBaseObject {
	boolean FGrantOnly;

	boolean FNoInvert;

	boolean FDenyBeforeGrant;

	TSBPrincipalType FRequiredPrincipal;

	TElStringList FHrefs;

	TElWebDAVPropertyInfoList FProperties;

	/**
	 * Both lists are created here and owned by this object, so callers fill the ones that getHrefs
	 * and getProperties return rather than replacing them.
	 */
	public TElWebDAVACLRestrictions() {
		FHrefs = new TElStringList();
		FProperties = new TElWebDAVPropertyInfoList();
		FRequiredPrincipal = TSBPrincipalType.wptNone;
	}

	@Override
	public void Destroy() {
		// freeAndNil works through a one-element array, so each field is assigned back from the
		// array and ends up holding the value freeAndNil left there.
		Object[] tempVar = new Object[1];
		tempVar[0] = FProperties;
		SBUtils.freeAndNil(tempVar);
		FProperties = (TElWebDAVPropertyInfoList) tempVar[0];
		Object[] tempVar1 = new Object[1];
		tempVar1[0] = FHrefs;
		SBUtils.freeAndNil(tempVar1);
		FHrefs = (TElStringList) tempVar1[0];
		super.Destroy();
	}

	public final void loadFromXML(TElXMLDOMElement Element) {
		TElXMLDOMElement Elem = null;
		TElXMLNamespaceMap NSMap = null;
		TElXMLNodeSet Nodes = null;
		TElWebDAVPropertyInfo Prop = null;
		// Any other root name stops parsing with SB_WEBDAV_ERROR_INVALID_XML before any field
		// changes.
		if (!SBStrUtils.stringEquals(Element.getLocalName(), "acl-restrictions")) {
			throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
		}
		// Each flag is true only when its DAV: element appears under Element, and it is reset to
		// false otherwise, so a load replaces earlier flag values.
		if (SBXMLUtils.findElementByName(Element, "grant-only", "DAV:") == null) {
			FGrantOnly = false;
		} else {
			FGrantOnly = true;
		}
		if (SBXMLUtils.findElementByName(Element, "no-invert", "DAV:") == null) {
			FNoInvert = false;
		} else {
			FNoInvert = true;
		}
		if (SBXMLUtils.findElementByName(Element, "deny-before-grant", "DAV:") == null) {
			FDenyBeforeGrant = false;
		} else {
			FDenyBeforeGrant = true;
		}
		// Without a required-principal element, FRequiredPrincipal keeps whatever value it had
		// before this call.
		Elem = SBXMLUtils.findElementByName(Element, "required-principal", "DAV:");
		if (Elem != null) {
			Elem = SBWebDAVCommon.singleChildElement((TElXMLDOMElement) Elem);
			if ((Elem == null) || (!SBStrUtils.stringEquals(Element.getNamespaceURI(), "DAV:"))) {
				throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
			}
			{
				// The four fixed names map straight to a kind. Any other child, such as an href,
				// leads to sibling lookups under required-principal, and the kind stays wptNone if
				// none match.
				FRequiredPrincipal = TSBPrincipalType.wptNone;
				if (SBStrUtils.stringEquals(Elem.getLocalName(), "all")) {
					FRequiredPrincipal = TSBPrincipalType.wptAll;
				} else 
				if (SBStrUtils.stringEquals(Elem.getLocalName(), "authenticated")) {
					FRequiredPrincipal = TSBPrincipalType.wptAuthenticated;
				} else 
				if (SBStrUtils.stringEquals(Elem.getLocalName(), "unauthenticated")) {
					FRequiredPrincipal = TSBPrincipalType.wptUnauthenticated;
				} else 
				if (SBStrUtils.stringEquals(Elem.getLocalName(), "self")) {
					FRequiredPrincipal = TSBPrincipalType.wptSelf;
				} else {
					NSMap = new TElXMLNamespaceMap();
					try {
						NSMap.addNamespace("D", "DAV:");
						// selectNodes runs on required-principal (the parent of the child), so
						// every D:href under it is collected, not only the first.
						Nodes = Elem.getParentNode().selectNodes("D:href", NSMap);
						if (Nodes.getCount() > 0) {
							FRequiredPrincipal = TSBPrincipalType.wptHref;
							FHrefs.clear();
							for (int stop = Nodes.getCount() - 1, i1 = 0; i1 <= stop; i1 ++) {
								FHrefs.add(((TElXMLDOMElement) Nodes.getNode(i1)).getTextContent());
							}
						}
						// The ordinal test lets the property lookup run only when the href branch
						// left the kind unchanged, so hrefs take precedence over properties.
						if ((FRequiredPrincipal.fpcOrdinal() == 0)) {
							Nodes = Elem.getParentNode().selectNodes("D:property/*", NSMap);
							if (Nodes.getCount() > 0) {
								FRequiredPrincipal = TSBPrincipalType.wptProperty;
								FProperties.clear();
								for (int stop = Nodes.getCount() - 1, i1 = 0; i1 <= stop; i1 ++) {
									// The value is left empty because only the namespace and local
									// name of each property element are kept.
									Prop = new TElWebDAVPropertyInfo(Nodes.getNode(i1).getNamespaceURI(), Nodes.getNode(i1).getLocalName(), "");
									FProperties.add(Prop);
								}
								// For example, property containing a single DAV:owner gives
								// wptPropertyOwner, while FProperties still holds that one entry.
								// Two properties, or one from another namespace, stay wptProperty.
								if ((Nodes.getCount() == 1) && (SBStrUtils.stringEquals(Nodes.getNode(0).getNamespaceURI(), "DAV:"))) {
									if (SBStrUtils.stringEquals(Nodes.getNode(0).getLocalName(), "group")) {
										FRequiredPrincipal = TSBPrincipalType.wptPropertyGroup;
									} else 
									if (SBStrUtils.stringEquals(Nodes.getNode(0).getLocalName(), "owner")) {
										FRequiredPrincipal = TSBPrincipalType.wptPropertyOwner;
									}
								}
							}
						}
					} finally {
						// Runs even when a cast or lookup throws, so the node set and the
						// namespace map are always freed.
						Object[] tempVar2 = new Object[1];
						tempVar2[0] = Nodes;
						SBUtils.freeAndNil(tempVar2);
						Nodes = (TElXMLNodeSet) tempVar2[0];
						Object[] tempVar3 = new Object[1];
						tempVar3[0] = NSMap;
						SBUtils.freeAndNil(tempVar3);
						NSMap = (TElXMLNamespaceMap) tempVar3[0];
					}
				}
			}
		}
	}

	/**
	 * Elements are appended inside the given Element, and no acl-restrictions wrapper is created.
	 * Nothing is cleared first, so calling this twice duplicates the children.
	 */
	public final void saveToXML(TElXMLDOMElement Element) {
		TElXMLDOMElement Elem = null;
		TElXMLDOMElement Sub = null;
		TElXMLDOMElement Sub1 = null;
		TElXMLDOMDocument Doc = Element.getOwnerDocument();
		if (getGrantOnly()) {
			Elem = Doc.createElementNS("DAV:", "grant-only");
			Element.appendChild(Elem);
		}
		if (getNoInvert()) {
			Elem = Doc.createElementNS("DAV:", "no-invert");
			Element.appendChild(Elem);
		}
		if (getDenyBeforeGrant()) {
			Elem = Doc.createElementNS("DAV:", "deny-before-grant");
			Element.appendChild(Elem);
		}
		// Elem becomes the required-principal element only when a kind is set. The switch below
		// appends the child elements for that kind to it.
		if (getRequiredPrincipal().fpcOrdinal() != 0) {
			Elem = Doc.createElementNS("DAV:", "required-principal");
			Element.appendChild(Elem);
		}
		switch (getRequiredPrincipal()) {
			case wptAll: 
				Sub = Doc.createElementNS("DAV:", "all");
				Elem.appendChild(Sub);
				break;
			case wptAuthenticated: 
				Sub = Doc.createElementNS("DAV:", "authenticated");
				Elem.appendChild(Sub);
				break;
			case wptUnauthenticated: 
				Sub = Doc.createElementNS("DAV:", "unauthenticated");
				Elem.appendChild(Sub);
				break;
			case wptSelf: 
				Sub = Doc.createElementNS("DAV:", "self");
				Elem.appendChild(Sub);
				break;
			case wptHref: 
				// Each href string becomes its own DAV:href element. An empty list writes a
				// required-principal element with no children.
				for (int stop = FHrefs.getCount() - 1, i1 = 0; i1 <= stop; i1 ++) {
					Sub = Doc.createElementNS("DAV:", "href");
					Sub.setTextContent(FHrefs.getString(i1));
					Elem.appendChild(Sub);
				}
				break;
			case wptProperty: 
				// Each property gets its own DAV:property wrapper holding an empty element named
				// from that entry's namespace and name.
				for (int stop = getProperties().getCount() - 1, i1 = 0; i1 <= stop; i1 ++) {
					Sub = Doc.createElementNS("DAV:", "property");
					Elem.appendChild(Sub);
					Sub1 = Doc.createElementNS(getProperties().getItem(i1).getNS(), getProperties().getItem(i1).getName());
					Sub.appendChild(Sub1);
				}
				break;
			// Owner and group are written as a fixed DAV: element, whatever FProperties holds,
			// which matches how loadFromXML derives these two kinds.
			case wptPropertyOwner: 
				Sub = Doc.createElementNS("DAV:", "property");
				Elem.appendChild(Sub);
				Sub1 = Doc.createElementNS("DAV:", "owner");
				Sub.appendChild(Sub1);
				break;
			case wptPropertyGroup: 
				Sub = Doc.createElementNS("DAV:", "property");
				Elem.appendChild(Sub);
				Sub1 = Doc.createElementNS("DAV:", "group");
				Sub.appendChild(Sub1);
				break;
		}
	}

	public boolean getGrantOnly() {
		boolean result = false;
		result = FGrantOnly;
		return result;
	}

	public void setGrantOnly(boolean Value) {
		FGrantOnly = Value;
	}

	public boolean getNoInvert() {
		boolean result = false;
		result = FNoInvert;
		return result;
	}

	public void setNoInvert(boolean Value) {
		FNoInvert = Value;
	}

	public boolean getDenyBeforeGrant() {
		boolean result = false;
		result = FDenyBeforeGrant;
		return result;
	}

	public void setDenyBeforeGrant(boolean Value) {
		FDenyBeforeGrant = Value;
	}

	public TSBPrincipalType getRequiredPrincipal() {
		TSBPrincipalType result = TSBPrincipalType.wptNone;
		result = FRequiredPrincipal;
		return result;
	}

	public void setRequiredPrincipal(TSBPrincipalType Value) {
		FRequiredPrincipal = Value;
	}

	/**
	 * Returns the owned list itself, so changes made through it are what saveToXML writes for
	 * wptHref.
	 */
	public TElStringList getHrefs() {
		TElStringList result = null;
		result = FHrefs;
		return result;
	}

	public TElWebDAVPropertyInfoList getProperties() {
		TElWebDAVPropertyInfoList result = null;
		result = FProperties;
		return result;
	}

}
