/*
 * Collects the Source values of the DocumentReference children of a FixedDocumentSequence element
 * in the OXPS namespace into a string list. loadFromXML clears, checks the root, then passes each
 * matching child's Source to add. add drops empty values and stores each distinct value once.
 * Count and indexed lookup read straight from the list.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/*! Fixed document sequence definition
*/
public class TElOfficeXMLFixedDocumentSequence extends TElXMLCustomElement {

    /*! \private Document references
    */
    TElStringList FDocumentReferences;
    
    public TElOfficeXMLFixedDocumentSequence() {
        super();
        this.FDocumentReferences = new TElStringList();
    }
    
    /*! Destroys the class
    */
    @Override
    public void Destroy() {
        Object[] documentReferences = new Object[] { this.FDocumentReferences };
        SBUtils.freeAndNil(documentReferences);
        this.FDocumentReferences = (TElStringList) documentReferences[0];
        super.Destroy();
    }
    
    /**
     * A null or empty reference returns -1. A value already present returns its existing index
     * from indexOf; only a new value is appended. Adding "a" twice to an empty list stores it
     * once, and both calls return the same index.
     */
    public final int add(String DocRef) {
        String value = "";
        int result = 0;
        value = DocRef;
        if ((value == null ? 0 : value.length()) > 0) {
            result = FDocumentReferences.indexOf(value);
            if (result < 0) {
                result = FDocumentReferences.add(value);
            }
            String[] released = new String[] { value };
            SBUtils.releaseString(released);
            value = released[0];
        } else {
            result = -1;
        }
        return result;
    }
    
    /**
     * The index goes straight to the list's removeAt, so range handling is the list's.
     */
    public final void delete(int Index) {
        FDocumentReferences.removeAt(Index);
    }
    
    /*! Clear the object
    */
    @Override
    public void clear() {
        super.clear();
        FDocumentReferences.clear();
    }
    
    /*! Loads the element from XML
    */
    @Override
    public void loadFromXML(TElXMLDOMElement Element) {
        TElXMLDOMNode Node = null;
        // Earlier references are dropped before validation, so a rejected element leaves the list
        // empty.
        clear();
        if (Element == null) {
            throw new EElOfficeXMLParseError(0x000B3403, "No XML element available");
        }
        if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)(Element)).getLocalName(), "FixedDocumentSequence") != 0) || SBOfficeXMLCore.oxpsNamespace.isEqual(((TElXMLDOMNode)(Element)).getNamespaceURI()) == false) {
            throw new EElOfficeXMLParseError(0x000B3402, "Invalid XML element");
        }
        super.FXMLElement = Element;
        Node = ((TElXMLDOMNode)(Element)).getFirstChild();
        while (Node != null) {
            // Only element nodes (type 1) named DocumentReference in the OXPS namespace count.
            // Going through add means empty or repeated Source values do not produce extra
            // entries.
            if ((Node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "DocumentReference") == 0) && SBOfficeXMLCore.oxpsNamespace.isEqual(Node.getNamespaceURI())) {
                this.add(((TElXMLDOMElement)(Node)).getAttribStrings("Source"));
            }
            Node =Node.getNextSibling();
        }
    }
    /*! Converts object to XML
    */
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement result = null;
        throw new EElOfficeXMLError(0x000B3002, "Not implemented");
    }
    
    /**
     * Package-private; getCount is the public way to read this value.
     */
    final int getDocumentReferenceCount() {
        int result = 0;
        result = FDocumentReferences.getCount();
        return result;
    }
    
    /*! Gets Document reference by index
        \param Index Document index
    */
    public final String getDocumentReference(int Index) {
        String result = "";
        // The index is handed to the list unchecked, so any range error comes from getString.
        result = FDocumentReferences.getString(Index);
        return result;
    }
    
    /*! Number of document references
    */
    public final int getCount() {
        int result = 0;
        result = getDocumentReferenceCount();
        return result;
    }
}
