/*
 * Represents the samlp:Scoping element: an optional non-negative ProxyCount, an optional IDPList
 * child and any number of RequesterID strings. loadFromXML checks the element name and resets
 * state through clear before filling the three parts. saveToXML writes them back in the order
 * attribute, IDPList, RequesterIDs. A ProxyCount of -1 marks the attribute as absent; the
 * constructor and cleanup both set it.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public class TElSAMLScopingElement extends TElSAMLElement {
    /**
     * -1 means absent; setProxyCount rejects negative values, so only the constructor and cleanup
     * can store -1.
     */
    protected int FProxyCount;
    protected TElSAMLIDPListElement FIDPList;
    protected TElStringList FRequesterIDs = new TElStringList();

    /**
     * Frees the IDP list through freeAndNil, empties RequesterIDs and restores the absent
     * ProxyCount; the RequesterIDs list object itself stays, and only Destroy frees it.
     */
    private final void cleanup() {
        Object[] os = new Object[1];
        os[0] = FIDPList;
        SBUtils.freeAndNil(os);
        FIDPList = (TElSAMLIDPListElement) os[0];
        FRequesterIDs.clear();
        FProxyCount = -1;
    }

    /**
     * Zero is accepted; any negative value, including -1, throws EElSAMLError, so the absent state
     * cannot be restored through this setter.
     */
    public final void setProxyCount(int Value) {
        if (Value >= 0) {
            FProxyCount = Value;
        } else {
            throw new EElSAMLError("Invalid attribute value");
        }
    }

    @Override
    public void Destroy() {
        cleanup();
        Object[] os = new Object[1];
        os[0] = FRequesterIDs;
        SBUtils.freeAndNil(os);
        FRequesterIDs = (TElStringList) os[0];
        super.Destroy();
    }

    public TElSAMLScopingElement() {
        this.FProxyCount = -1;
    }

    @Override
    public void clear() {
        cleanup();
        super.clear();
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element) {
        TElXMLNamespaceMap NSMap = null;
        TElXMLDOMElement Elem = null;
        TElXMLDOMNode Node = null;
        TElXMLNodeSet Nodes = null;
        if (Element != null) {
            // Only the local name is compared, not the namespace; clear then runs first, so an
            // earlier IDP list and earlier requester IDs are discarded.
            if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getLocalName(), "Scoping") == 0) {
                clear();
                ((TElXMLCustomElement) this).FXMLElement = Element;
                Node = ((TElXMLDOMNode) Element).getAttributes().getNamedItem("ProxyCount");
                if (Node != null) {
                    // ProxyCount="2" gives a count of 2, while "-1" reaches setProxyCount and
                    // raises EElSAMLError.
                    setProxyCount(SBStrUtils.strToInt(((TElXMLDOMAttr) Node).getValue()));
                }
                // IDPList is looked up by local name in the protocol namespace; if it is not
                // found, FIDPList is left as clear set it.
                Elem = SBXMLSAMLCore.findChildElement(Element, "IDPList", "urn:oasis:names:tc:SAML:2.0:protocol");
                if (Elem != null) {
                    FIDPList = new TElSAMLIDPListElement();
                    FIDPList.loadFromXML(Elem);
                }
                NSMap = new TElXMLNamespaceMap();

                try {
                    NSMap.addNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");

                    Nodes = ((TElXMLDOMNode) Element).selectNodes("samlp:RequesterID", NSMap);
                    if (Nodes != null) {
                        for (int i = 0; i <= Nodes.getCount() - 1; i++) {
                            FRequesterIDs.add(((TElXMLDOMElement) Nodes.getNode(i)).getTextContent());
                        }
                    }
                } finally {
                    Object[] os = new Object[1];
                    os[0] = Nodes;
                    SBUtils.freeAndNil(os);
                    Nodes = (TElXMLNodeSet) os[0];
                    Object[] os1 = new Object[1];
                    os1[0] = NSMap;
                    SBUtils.freeAndNil(os1);
                    NSMap = (TElXMLNamespaceMap) os1[0];
                }
            } else {
                throw new EElSAMLError(725009, "Invalid XML element.");
            }
        } else {
            throw new EElSAMLError(725003, "No XML element available.");
        }
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement Elem = null;
        TElXMLDOMElement result;
        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "Scoping");
        // The attribute is written whenever a count was loaded or set, including 0.
        if (FProxyCount != -1) {
            result.setAttribute("ProxyCount", SBStrUtils.intToStr(FProxyCount));
        }

        if (FIDPList != null) {
            Elem = FIDPList.saveToXML(Document, Formatter);
            ((TElXMLDOMNode) result).appendChild(Elem);
        }

        for (int i = 0; i <= FRequesterIDs.getCount() - 1; i++) {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "RequesterID");

            Elem.setTextContent(FRequesterIDs.getString(i));
            ((TElXMLDOMNode) result).appendChild(Elem);
        }

        return result;
    }

    public int getProxyCount() {
        return FProxyCount;
    }

    public TElSAMLIDPListElement getIDPList() {
        return FIDPList;
    }

    public void setIDPList(TElSAMLIDPListElement Value) {
        FIDPList = Value;
    }

    public TElStringList getRequesterIDs() {
        return FRequesterIDs;
    }
}
