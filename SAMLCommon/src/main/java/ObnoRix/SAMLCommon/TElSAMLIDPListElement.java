/*
 * Models an IDPList element: optional GetComplete text plus an ordered list of IDPEntry children
 * held as TElSAMLIDPEntryElement objects. loadFromXML clears the object, reads the GetComplete
 * child, then selects every samlp:IDPEntry child and parses each into a new entry appended to
 * FIDPs. saveToXML writes GetComplete first and then each entry in list order under a new IDPList
 * element. Index accessors are bounds-checked and return null instead of throwing, and Destroy
 * frees the list after cleanup has handed its entries to freeList.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public class TElSAMLIDPListElement extends TElSAMLElement {
/**
 * Holds the entries in document order, and the list object lives until Destroy frees it.
 */
protected ArrayList FIDPs = new ArrayList();
protected String FGetComplete;
/**
 * The list is passed to freeList while the list object itself is kept, so that clear can reuse it
 * for the next load.
 */
private final void cleanup() {
    SBXMLSAMLCore.freeList(FIDPs);
    String[] getCompleteHolder = new String[1];
    system.fpc_initialize_array_unicodestring(getCompleteHolder, 0);
    String[] getCompleteRef = getCompleteHolder;
    getCompleteRef[0] = FGetComplete;
    SBUtils.releaseString(getCompleteRef);
    FGetComplete = getCompleteRef[0];
}

/**
 * An out-of-range index returns null, e.g. with two entries both -1 and 2 give null, while 1 gives
 * the second entry.
 */
protected final TElSAMLIDPEntryElement getIDPEntry(int Index) {
    TElSAMLIDPEntryElement result = null;
    if ((Index < 0) || (FIDPs.getCount() <= Index)) {
        return null;
    } else {
        return (TElSAMLIDPEntryElement)(FIDPs).getItem(Index);
    }
}

protected final int getIPDEntryCount() {
    int i = 0;
    int result = FIDPs.getCount();
    return result;
}

/**
 * Entries go through cleanup before the list holding them is freed, and the base class is torn
 * down last.
 */
public void Destroy() {
    cleanup();
    Object[] fIDPsHolder = new Object[1];
    fIDPsHolder[0] = FIDPs;
    SBUtils.freeAndNil(fIDPsHolder);
    FIDPs = (ArrayList)fIDPsHolder[0];
    super.Destroy();
}

public void clear() {
    cleanup();
    super.clear();
}

public void loadFromXML(TElXMLDOMElement Element) {
    Object o = null;
    TElSAMLIDPEntryElement Entry = null;
    Object o1 = null;
    TElXMLNodeSet Nodes = null;
    int i = 0;
    if (Element != null) {
        if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "IDPList") == 0) {
            // Clearing runs cleanup, which passes FIDPs to freeList before any new entries are
            // appended.
            clear();
            ((TElXMLCustomElement)this).FXMLElement = Element;
            // GetComplete is looked up as a direct child in the protocol namespace, and only its
            // text content is kept.
            TElXMLDOMElement Elem = SBXMLSAMLCore.findChildElement(Element, "GetComplete", "urn:oasis:names:tc:SAML:2.0:protocol");
            if (Elem != null) {
                FGetComplete = Elem.getTextContent();
            }
            // Binding the samlp prefix lets the query match IDPEntry in the protocol namespace and
            // no other.
            TElXMLNamespaceMap NSMap = new TElXMLNamespaceMap();
            try {
                NSMap.addNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
                Nodes = ((TElXMLDOMNode)Element).selectNodes("samlp:IDPEntry", NSMap);
                if (Nodes != null) {
                    // When an entry's loadFromXML throws, e.g. for a missing ProviderID, that
                    // entry is not added, earlier entries stay in the list, and the finally block
                    // still frees Nodes and NSMap.
                    for (i = 0; i <= Nodes.getCount() - 1; i++) {
                        Entry = new TElSAMLIDPEntryElement();
                        Entry.loadFromXML((TElXMLDOMElement)Nodes.getNode(i));
                        FIDPs.add(Entry);
                    }
                }
                i = 0;
            } finally {
                Object[] nodesHolder = new Object[1];
                nodesHolder[0] = Nodes;
                SBUtils.freeAndNil(nodesHolder);
                Nodes = (TElXMLNodeSet)nodesHolder[0];
                Object[] nSMapHolder = new Object[1];
                nSMapHolder[0] = NSMap;
                SBUtils.freeAndNil(nSMapHolder);
                NSMap = (TElXMLNamespaceMap)nSMapHolder[0];
            }
        } else {
            throw new EElSAMLError(725009, "Invalid XML element.");
        }
    } else {
        throw new EElSAMLError(725003, "No XML element available.");
    }
}

public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
    Object o = null;
    TElXMLDOMElement Elem = null;
    int i = 0;
    TElXMLDOMElement result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "IDPList");
    // GetComplete is appended before the entries and only when it differs from
    // SBStrUtils.EmptyString.
    if (system.fpc_unicodestr_compare_equal(FGetComplete, SBStrUtils.EmptyString) != 0) {
        Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "GetComplete");
        Elem.setTextContent(FGetComplete);
        ((TElXMLDOMNode)result).appendChild(Elem);
    }
    // Each entry builds its own element with the same document and formatter, and the elements are
    // appended in list order.
    for (i = 0; i <= FIDPs.getCount() - 1; i++) {
        Elem = ((TElSAMLIDPEntryElement)FIDPs.getItem(i)).saveToXML(Document, Formatter);
        ((TElXMLDOMNode)result).appendChild(Elem);
    }
    return result;
}

/**
 * Appends a blank entry and returns the result of FIDPs.add, and the caller fills in the entry
 * through getIDPEntries.
 */
public final int addIDPEntry() {
    int i = 0;
    int result = FIDPs.add(new TElSAMLIDPEntryElement());
    return result;
}

/**
 * An index outside the list is silently ignored, not reported.
 */
public final void removeIDPEntry(int Index) {
    if ((Index >= 0) && (FIDPs.getCount() > Index)) {
        FIDPs.removeAt(Index);
    }
}

public String getGetComplete() {
    return FGetComplete;
}

public void setGetComplete(String Value) {
    FGetComplete = Value;
}

/**
 * This is the public form of getIDPEntry, so it too returns null for an out-of-range index.
 */
public final TElSAMLIDPEntryElement getIDPEntries(int Index) {
    Object o = null;
    TElSAMLIDPEntryElement result = getIDPEntry(Index);
    return result;
}

public final int getIDPEntryCount() {
    int i = 0;
    int result = getIPDEntryCount();
    return result;
}
}
