/*
 * Models a SAML 2.0 metadata AuthnAuthorityDescriptor role. On top of what the role descriptor
 * base class reads and writes, it keeps AuthnQueryService and AssertionIDRequestService child
 * objects and a list of NameIDFormat strings. loadFromXML lets the base class handle the element
 * first, then runs up to three separate node selections, each with its own namespace map freed in
 * a finally block. saveToXML extends the base class's element with the same three groups in that
 * order. The getters return the live service lists, and saveToXML casts their items to
 * TElSAMLElement, so callers must add objects of that type.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElSAMLAuthnAuthorityDescriptorElement extends TElSAMLRoleDescriptorElement
{
    protected ArrayList FAuthnQueryServices;
    protected ArrayList FAssertionIDRequestServices;
    protected TElStringList FNameIDFormats;
    private void cleanup()
    {
        // Both service lists are passed to freeList, while the string list only needs clearing.
        // The list objects themselves survive until Destroy.
        SBXMLSAMLCore.freeList(FAuthnQueryServices);
        SBXMLSAMLCore.freeList(FAssertionIDRequestServices);
        FNameIDFormats.clear();
    }
    
    public TElSAMLAuthnAuthorityDescriptorElement()
    {
        super();
        // Sets the inherited element name to AuthnAuthorityDescriptor for this subclass.
        FElementName = "AuthnAuthorityDescriptor";
        FAuthnQueryServices = new ArrayList();
        FAssertionIDRequestServices = new ArrayList();
        FNameIDFormats = new TElStringList();
    }
    
    public void Destroy()
    {
        // cleanup must come before the frees below, because it still works on the three lists.
        cleanup();
        {
            Object[] holder = new Object[1];
            holder[0] = FAuthnQueryServices;
            SBUtils.freeAndNil(holder);
            FAuthnQueryServices = (ArrayList)holder[0];
        }
        {
            Object[] holder = new Object[1];
            holder[0] = FAssertionIDRequestServices;
            SBUtils.freeAndNil(holder);
            FAssertionIDRequestServices = (ArrayList)holder[0];
        }
        {
            Object[] holder = new Object[1];
            holder[0] = FNameIDFormats;
            SBUtils.freeAndNil(holder);
            FNameIDFormats = (TElStringList)holder[0];
        }
        super.Destroy();
    }
    
    public void clear()
    {
        cleanup();
        super.clear();
    }
    
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLNamespaceMap NSMap;
        TElXMLNodeSet Nodes;
        TElSAMLElement SAMLElem;
        int I;
        NSMap = null;
        Nodes = null;
        SAMLElem = null;
        super.loadFromXML(Element);
        NSMap = new TElXMLNamespaceMap();
        try
        {
            NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
            // md is bound to the SAML 2.0 metadata namespace, so the query matches only metadata
            // AuthnQueryService elements. Each match is cast to a DOM element and parsed by its
            // own object.
            Nodes = Element.selectNodes("md:AuthnQueryService", NSMap);
            if(Nodes != null)
            {
                for(I = 0; I <= Nodes.getCount() - 1; I++)
                {
                    SAMLElem = new TElSAMLAuthnQueryServiceElement();
                    SAMLElem.loadFromXML((TElXMLDOMElement)(Nodes.getNode(I)));
                    FAuthnQueryServices.add(SAMLElem);
                }
            }
        }

        finally
        {
            {
                // The finally block frees the node set and the map even when a child fails to
                // parse. It also resets both locals to null before the next selection reuses them.
                Object[] holder = new Object[1];
                holder[0] = Nodes;
                SBUtils.freeAndNil(holder);
                Nodes = (TElXMLNodeSet)holder[0];
            }
            {
                Object[] holder = new Object[1];
                holder[0] = NSMap;
                SBUtils.freeAndNil(holder);
                NSMap = (TElXMLNamespaceMap)holder[0];
            }

        }
        // at least one AuthnQueryService is required
        if(FAuthnQueryServices.getCount() >= 1)
        {
            // This branch is reached only after at least one query service was read. With none,
            // the exception below is thrown, and no AssertionIDRequestService or NameIDFormat is
            // read.
            NSMap = new TElXMLNamespaceMap();
            try
            {
                NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
                Nodes = Element.selectNodes("md:AssertionIDRequestService", NSMap);
                if(Nodes != null)
                {
                    for(I = 0; I <= Nodes.getCount() - 1; I++)
                    {
                        SAMLElem = new TElSAMLAssertionIDRequestServiceElement();
                        SAMLElem.loadFromXML((TElXMLDOMElement)(Nodes.getNode(I)));
                        FAssertionIDRequestServices.add(SAMLElem);
                    }
                }
            }

            finally
            {
                {
                    Object[] holder = new Object[1];
                    holder[0] = Nodes;
                    SBUtils.freeAndNil(holder);
                    Nodes = (TElXMLNodeSet)holder[0];
                }
                {
                    Object[] holder = new Object[1];
                    holder[0] = NSMap;
                    SBUtils.freeAndNil(holder);
                    NSMap = (TElXMLNamespaceMap)holder[0];
                }

            }
            NSMap = new TElXMLNamespaceMap();
            try
            {
                NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
                Nodes = Element.selectNodes("md:NameIDFormat", NSMap);
                if(Nodes != null)
                {
                    for(I = 0; I <= Nodes.getCount() - 1; I++)
                    {
                        // Only the text of each NameIDFormat element is kept; its attributes and
                        // the element itself are dropped.
                        FNameIDFormats.add(((TElXMLDOMElement)(Nodes.getNode(I))).getTextContent());
                    }
                }
            }

            finally
            {
                {
                    Object[] holder = new Object[1];
                    holder[0] = Nodes;
                    SBUtils.freeAndNil(holder);
                    Nodes = (TElXMLNodeSet)holder[0];
                }
                {
                    Object[] holder = new Object[1];
                    holder[0] = NSMap;
                    SBUtils.freeAndNil(holder);
                    NSMap = (TElXMLNamespaceMap)holder[0];
                }

            }
        }
        else
        {
            throw new EElSAMLError(725009, "Invalid XML element.");
        }
    }
    
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result;
        TElXMLDOMElement Elem;
        int I;
        Elem = null;
        result = super.saveToXML(Document, Formatter);
        // The same rule applies as on load: with zero query services saving fails, even though the
        // base element was already built.
        if(FAuthnQueryServices.getCount() >= 1)
        {
            for (I = 0; I <= FAuthnQueryServices.getCount() - 1; I++)
            {
                // Children are saved through the one-argument saveToXML, so Formatter is not
                // passed to them.
                Elem = ((TElSAMLElement)(FAuthnQueryServices.getItem(I))).saveToXML(Document);
                result.appendChild(Elem);
            }
            for (I = 0; I <= FAssertionIDRequestServices.getCount() - 1; I++)
            {
                Elem = ((TElSAMLElement)(FAssertionIDRequestServices.getItem(I))).saveToXML(Document);
                result.appendChild(Elem);
            }
            for (I = 0; I <= FNameIDFormats.getCount() - 1; I++)
            {
                // Each stored format string becomes its own NameIDFormat element in the metadata
                // namespace; an empty list writes none.
                Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "NameIDFormat");
                Elem.setTextContent(FNameIDFormats.getString(I));
                result.appendChild(Elem);
            }
        }
        else
        {
            throw new EElSAMLError(725009, "Invalid XML element.");
        }
        return result;
    }
    
    public ArrayList getAuthnQueryServices()
    {
        ArrayList result;
        result = null;
        // Returns the live list, not a copy. Items added to it are passed to freeList on clear and
        // Destroy, and are written by saveToXML.
        result = FAuthnQueryServices;
        return result;
    }
    
    public ArrayList getAssertionIDRequestServices()
    {
        ArrayList result;
        result = null;
        result = FAssertionIDRequestServices;
        return result;
    }
    
    public TElStringList getNameIDFormats()
    {
        TElStringList result;
        result = null;
        // Also live: strings added here are emitted as NameIDFormat elements on save.
        result = FNameIDFormats;
        return result;
    }
    
}
