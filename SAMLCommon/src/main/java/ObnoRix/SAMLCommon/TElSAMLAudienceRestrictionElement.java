/*
 * Holds the Audience children of a SAML 2.0 AudienceRestriction condition, and the list owns each
 * TElSAMLAudienceElement in it. loadFromXML clears the list, then builds one audience object per
 * child Audience element, and each object parses its own text. saveToXML walks the list in order
 * and appends each audience's output under a fresh AudienceRestriction element. addAudience and
 * removeAudience edit the list directly, and its items are freed on clear, Destroy and
 * removeAudience.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElSAMLAudienceRestrictionElement extends TElSAMLConditionAbstractType
{
    protected ArrayList FAudienceList;
    private void cleanup()
    {
        TElSAMLAudienceElement Elem;
        int I;
        Elem = null;
        // Each audience is freed before the clear, because the list only holds references and
        // clearing alone would not free the objects.
        for (I = 0; I <= FAudienceList.getCount() - 1; I++)
        {
            Elem = (TElSAMLAudienceElement)(FAudienceList.getItem(I));
            {
                Object[] holder = new Object[1];
                holder[0] = Elem;
                SBUtils.freeAndNil(holder);
                Elem = (TElSAMLAudienceElement)holder[0];
            }
        }
        FAudienceList.clear();
    }
    
    protected final TElSAMLAudienceElement getAudience(int Index)
    {
        TElSAMLAudienceElement result;
        result = null;
        // An out-of-range index yields null rather than an error: with 2 audiences, index 2 or -1
        // returns null.
        if ((Index < 0) || (FAudienceList.getCount() <= Index))
            result = null;
        else
            result = (TElSAMLAudienceElement)(FAudienceList.getItem(Index));
        return result;
    }
    
    public final int getAudienceCount()
    {
        int result;
        result = 0;
        result = FAudienceList.getCount();
        return result;
    }
    
    public TElSAMLAudienceRestrictionElement()
    {
        super();
        FAudienceList = new ArrayList();
    }
    
    public void Destroy()
    {
        // cleanup must run before the list itself is freed, because it reads the list to free each
        // item.
        cleanup();
        {
            Object[] holder = new Object[1];
            holder[0] = FAudienceList;
            SBUtils.freeAndNil(holder);
            FAudienceList = (ArrayList)holder[0];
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
        TElXMLDOMNode Node;
        TElSAMLAudienceElement Audience;
        Node = null;
        Audience = null;
        if(Element != null)
        {
            if(system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AudienceRestriction") == 0)
            {
                clear();
                FXMLElement = Element;
                Node = Element.getFirstChild();
                while(Node != null)
                {
                    {
                        // Text, comment and other non-element children are skipped; only element
                        // children are checked.
                        if(Node instanceof TElXMLDOMElement)
                        {
                            // Every element child must be Audience in the SAML 2.0 assertion
                            // namespace, otherwise the whole load fails. Audiences added before
                            // the failing child stay in the list.
                            if((system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Audience") == 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:assertion") == 0))
                            {
                                Audience = new TElSAMLAudienceElement();
                                Audience.loadFromXML((TElXMLDOMElement)(Node));
                                FAudienceList.add(Audience);
                            }
                            else
                            {
                                throw new EElSAMLError(725009, "Invalid XML element.");
                            }
                        }
                    }
                    Node = Node.getNextSibling();
                }
            }
            else
            {
                throw new EElSAMLError(725009, "Invalid XML element.");
            }
        }
        else
        {
            throw new EElSAMLError(725003, "No XML element available.");
        }
    }
    
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result;
        TElXMLDOMElement Elem;
        int I;
        Elem = null;
        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", "AudienceRestriction");
        for (I = 0; I <= FAudienceList.getCount() - 1; I++)
        {
            // Formatter is passed on to each child, and children are appended in list order.
            Elem = ((TElSAMLAudienceElement)(FAudienceList.getItem(I))).saveToXML(Document, Formatter);
            result.appendChild(Elem);
        }
        return result;
    }
    
    public final int addAudience()
    {
        int result;
        result = 0;
        // Adds an empty audience and returns its position from add, which the caller can pass to
        // getAudienceList to fill in the value.
        result = FAudienceList.add(new TElSAMLAudienceElement());
        return result;
    }
    
    public final void removeAudience(int Index)
    {
        // Invalid indexes are ignored. The item is freed before removal, so after the call the
        // list holds no freed reference.
        if ((Index >= 0) && (FAudienceList.getCount() > Index))
        {
            Object[] holder = new Object[1];
            holder[0] = FAudienceList.getItem(Index);
            SBUtils.freeAndNil(holder);
            FAudienceList.removeAt(Index);
        }
    }
    
    public final TElSAMLAudienceElement getAudienceList(int Index)
    {
        TElSAMLAudienceElement result;
        result = null;
        // Public alias of getAudience, with the same null-on-bad-index rule.
        result = getAudience(Index);
        return result;
    }
    
}
