/*
 * Models a SAML 2.0 metadata ContactPerson entry. loadFromXML copies the contactType attribute,
 * foreign-namespace extension elements, the optional Company/GivenName/SurName texts and every
 * EmailAddress and TelephoneNumber child into fields. saveToXML writes those fields back under the
 * metadata namespace in a fixed order. clear and Destroy both run cleanup, but only Destroy frees
 * the list objects, so an instance is reusable after clear and not after Destroy. The getters hand
 * out the live internal lists, so edits to them change what saveToXML writes.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

@SuppressWarnings({ 
	"unchecked", "rawtypes", "unused"
})
public class TElSAMLContactPersonElement extends TElSAMLElement
{
    
    // Required on load, because a missing contactType attribute throws. cleanup never resets it,
    // so clear keeps the previous value.
    protected TSBSAMLContactType FContactType;
    // Holds TElSAMLElement objects, one per non-metadata child of Extensions. They are released
    // through SBXMLSAMLCore.freeList in cleanup.
    protected ArrayList FExtensions;
    protected String FCompany;
    protected String FGivenName;
    protected String FSurName;
    protected TElStringList FEmailAddresses;
    protected TElStringList FTelephoneNumbers;

    // Each string goes through a one-element array because releaseString works on an array slot,
    // and the slot's result is written back to the field. The lists are only cleared, not freed,
    // so clear leaves them ready for the next load.
    private final void cleanup()
    {
        String[] s = new String[] { FCompany };
        SBUtils.releaseString(s);
        FCompany = s[0];
        s = new String[] { FGivenName };
        SBUtils.releaseString(s);
        FGivenName = s[0];
        s = new String[] { FSurName };
        SBUtils.releaseString(s);
        FSurName = s[0];
        SBXMLSAMLCore.freeList(FExtensions);
        FEmailAddresses.clear();
        FTelephoneNumbers.clear();
    }

    // Strings start as EmptyString and both lists are allocated here, so the length checks and
    // list loops in saveToXML work on a fresh object.
    public TElSAMLContactPersonElement()
    {
        super();
        FExtensions = new ArrayList();
        FCompany = SBStrUtils.EmptyString;
        FGivenName = SBStrUtils.EmptyString;
        FSurName = SBStrUtils.EmptyString;
        FEmailAddresses = new TElStringList();
        FTelephoneNumbers = new TElStringList();
    }

    // cleanup empties the contents first. freeAndNil then frees each list and sets its field to
    // null before the base class is destroyed.
    @Override
    public void Destroy()
    {
        cleanup();
        java.lang.Object[] os = new java.lang.Object [] { FEmailAddresses };
        SBUtils.freeAndNil(os);
        FEmailAddresses = (TElStringList) os[0];
        os = new java.lang.Object [] { FTelephoneNumbers };
        SBUtils.freeAndNil(os);
        FTelephoneNumbers = (TElStringList) os[0];
        os = new java.lang.Object [] { FExtensions };
        SBUtils.freeAndNil(os);
        FExtensions = (ArrayList) os[0];
        super.Destroy();
    }

    @Override
    public void clear()
    {
        cleanup();
        super.clear();
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMNode Attr = null;
        TElXMLDOMNode Node = null;
        TElXMLDOMElement Elem = null;
        TElSAMLElement SAMLElem = null;
        TElXMLNamespaceMap NSMap = null;
        TElXMLNodeSet Nodes = null;
        int i = 0;
        if (Element != null)
        {
            // Only the local name is compared, so a ContactPerson element in any namespace is
            // accepted. Any other name throws 725009.
            if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "ContactPerson") == 0)
            {
                // Clearing before binding the new element keeps entries from an earlier load from
                // piling up in the lists.
                clear();
                FXMLElement = Element;
                Attr = Element.getAttributes().getNamedItem("contactType");
                if (Attr == null)
                    throw new EElSAMLError(725009, "Invalid XML element.");
                FContactType = SBXMLSAMLMetadata.strToContactType(((TElXMLDOMAttr)(Attr)).getValue());
                // Attr is reused here to hold the Extensions child element, if one is present.
                Attr = SBXMLSAMLCore.findChildElement(Element, "Extensions", "urn:oasis:names:tc:SAML:2.0:metadata");
                if (Attr != null)
                {
                    Node = Attr.getFirstChild();
                    while (Node != null)
                    {
                        // only elements outside the metadata namespace are kept as extensions
                        if ((Node instanceof TElXMLDOMElement) && system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:metadata") != 0)
                        {
                            // Each extension is a plain TElSAMLElement, which only keeps a
                            // reference to its DOM node.
                            SAMLElem = new TElSAMLElement();
                            SAMLElem.loadFromXML((TElXMLDOMElement)(Node));
                            FExtensions.add(SAMLElem);
                        }
                        Node = Node.getNextSibling();
                    }
                }
                Elem = SBXMLSAMLCore.findChildElement(Element, "Company", "urn:oasis:names:tc:SAML:2.0:metadata");
                // When a child is absent, the field keeps the value that clear left in it.
                if (Elem != null)
                    FCompany = Elem.getTextContent();
                Elem = SBXMLSAMLCore.findChildElement(Element, "GivenName", "urn:oasis:names:tc:SAML:2.0:metadata");
                if (Elem != null)
                    FGivenName = Elem.getTextContent();
                Elem = SBXMLSAMLCore.findChildElement(Element, "SurName", "urn:oasis:names:tc:SAML:2.0:metadata");
                if (Elem != null)
                    FSurName = Elem.getTextContent();
                // The map binds prefix md so that selectNodes matches metadata-namespace children.
                // The finally block frees both the map and the node set, even if a cast or add
                // throws.
                NSMap = new TElXMLNamespaceMap();
                try
                {
                    NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
                    Nodes = Element.selectNodes("md:EmailAddress", NSMap);
                    if (Nodes != null)
                    {
                        i = 0;
                        {
                            // Pascal-style loop: i starts one below 0 and is incremented before
                            // use, so indexes 0..count-1 are visited. With count 2, _to1 is 1 and
                            // i takes 0, then 1, then stops. With count 0, _to1 is -1 and the body
                            // is skipped.
                            final int _to1 = Nodes.getCount() - 1;
                            if (_to1 >= i)
                            {
                                i--;
                                do
                                {
                                    i++;
                                    // The cast assumes every node the query returns is an element.
                                    FEmailAddresses.add(((TElXMLDOMElement)(Nodes.getNode(i))).getTextContent());
                                } while (!(_to1 <= i));
                            }
                        }
                    }
                }
                finally
                {
                    java.lang.Object[] os = new java.lang.Object [] { Nodes };
                    SBUtils.freeAndNil(os);
                    Nodes = (TElXMLNodeSet) os[0];
                    os = new java.lang.Object [] { NSMap };
                    SBUtils.freeAndNil(os);
                    NSMap = (TElXMLNamespaceMap) os[0];
                }
                // A new map is needed because the previous one was freed and set to null in the
                // finally block above.
                NSMap = new TElXMLNamespaceMap();
                try
                {
                    NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
                    Nodes = Element.selectNodes("md:TelephoneNumber", NSMap);
                    if (Nodes != null)
                    {
                        i = 0;
                        {
                            final int _to1 = Nodes.getCount() - 1;
                            if (_to1 >= i)
                            {
                                i--;
                                do
                                {
                                    i++;
                                    FTelephoneNumbers.add(((TElXMLDOMElement)(Nodes.getNode(i))).getTextContent());
                                } while (!(_to1 <= i));
                            }
                        }
                    }
                }
                finally
                {
                    java.lang.Object[] os = new java.lang.Object [] { Nodes };
                    SBUtils.freeAndNil(os);
                    Nodes = (TElXMLNodeSet) os[0];
                    os = new java.lang.Object [] { NSMap };
                    SBUtils.freeAndNil(os);
                    NSMap = (TElXMLNamespaceMap) os[0];
                }
            }
            else
                throw new EElSAMLError(725009, "Invalid XML element.");
        }
        else
            throw new EElSAMLError(725003, "No XML element available.");
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMElement Elem = null;
        TElXMLDOMElement Sub = null;
        int i = 0;
        // Children are appended in this order: Extensions, Company, GivenName, SurName, then all
        // email addresses, then all telephone numbers.
        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "ContactPerson");
        result.setAttribute("contactType", SBXMLSAMLMetadata.contactTypeToStr(FContactType));
        // The Extensions wrapper is emitted only when at least one extension exists. Each one is
        // written with the one-argument saveToXML overload.
        if (FExtensions.getCount() > 0)
        {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "Extensions");
            result.appendChild(Elem);
            i = 0;
            {
                final int _to1 = FExtensions.getCount() - 1;
                if (_to1 >= i)
                {
                    i--;
                    do
                    {
                        i++;
                        Sub = ((TElSAMLElement)(FExtensions.getItem(i))).saveToXML(Document);
                        Elem.appendChild(Sub);
                    } while (!(_to1 <= i));
                }
            }
        }
        // Null and empty strings are both skipped, so a field that was blank on load is not
        // written back.
        if (0 + ((FCompany == null)?0:FCompany.length()) > 0)
        {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "Company");
            Elem.setTextContent(FCompany);
            result.appendChild(Elem);
        }
        if (0 + ((FGivenName == null)?0:FGivenName.length()) > 0)
        {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "GivenName");
            Elem.setTextContent(FGivenName);
            result.appendChild(Elem);
        }
        if (0 + ((FSurName == null)?0:FSurName.length()) > 0)
        {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "SurName");
            Elem.setTextContent(FSurName);
            result.appendChild(Elem);
        }
        i = 0;
        {
            // Every list entry becomes its own EmailAddress element, including empty strings.
            final int _to1 = FEmailAddresses.getCount() - 1;
            if (_to1 >= i)
            {
                i--;
                do
                {
                    i++;
                    Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "EmailAddress");
                    Elem.setTextContent(FEmailAddresses.getString(i));
                    result.appendChild(Elem);
                } while (!(_to1 <= i));
            }
        }
        i = 0;
        {
            final int _to1 = FTelephoneNumbers.getCount() - 1;
            if (_to1 >= i)
            {
                i--;
                do
                {
                    i++;
                    Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "TelephoneNumber");
                    Elem.setTextContent(FTelephoneNumbers.getString(i));
                    result.appendChild(Elem);
                } while (!(_to1 <= i));
            }
        }
        return result;
    }

    public TSBSAMLContactType getContactType()
    {
        // The default is overwritten at once. The result is whatever FContactType holds, which is
        // null if it was never loaded or set.
        TSBSAMLContactType result = TSBSAMLContactType.sctTechnical;
        result = FContactType;
        return result;
    }

    public void setContactType(TSBSAMLContactType Value)
    {
        FContactType = Value;
    }

    // Returns the live list. saveToXML casts every item to TElSAMLElement, so only such objects
    // may be added.
    public ArrayList getExtensions()
    {
        return FExtensions;
    }

    public String getCompany()
    {
        return FCompany;
    }

    public void setCompany(String Value)
    {
        FCompany = Value;
    }

    public String getGivenName()
    {
        return FGivenName;
    }

    public void setGivenName(String Value)
    {
        FGivenName = Value;
    }

    public String getSurName()
    {
        return FSurName;
    }

    public void setSurName(String Value)
    {
        FSurName = Value;
    }

    // The live list is returned. Entries added here are written out by saveToXML.
    public TElStringList getEmailAddresses()
    {
        return FEmailAddresses;
    }

    public TElStringList getTelephoneNumbers()
    {
        return FTelephoneNumbers;
    }

}
