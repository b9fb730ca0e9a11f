/*
 * Keeps an ordered list of page-content objects read from a FixedDocument element in the OXPS
 * namespace. The list owns its items, so delete, clear and Destroy each free items before removing
 * them. loadFromXML clears the list, checks the root, then walks the direct children and builds
 * and loads one page content per PageContent element. getCount and getPageContentCount both report
 * the list size.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/*! Fixed document: a list of page contents
*/
public class TElOfficeXMLFixedDocument extends TElXMLCustomElement {

    /*! \private Contained elements
    */
    ArrayList FPageContents;
    
    /**
     * Valid indices are 0 to getCount()-1. With 3 pages, index 3 or -1 raises the error, and the
     * message carries the index.
     */
    public final TElOfficeXMLPageContent getPageContent(int Index) {
        TElOfficeXMLPageContent result = null;
        if ((Index < 0) || (getCount() <= Index)) {
            throw new EElOfficeXMLError(0x000B3003, "Index out of bounds (%d)", Index);
        }
        result = (TElOfficeXMLPageContent)(FPageContents.getItem(Index));
        return result;
    }
    /*! Number of page contents
    */
    public final int getPageContentCount() {
        int result = 0;
        result = FPageContents.getCount();
        return result;
    }
    
    public TElOfficeXMLFixedDocument() {
        super();
        this.FPageContents = new ArrayList();
    }
    
    @Override
    public void Destroy() {
        // clear frees every page content before the list that holds them is itself freed.
        this.clear();
        Object[] pageContents = new Object[] { this.FPageContents };
        SBUtils.freeAndNil(pageContents);
        this.FPageContents = (ArrayList) pageContents[0];
        super.Destroy();
    
    }
    
    /**
     * A null argument returns -1 and adds nothing. Otherwise the position comes from the list's
     * add, and from then on the item is freed by delete, clear or Destroy.
     */
    public final int add(TElOfficeXMLPageContent PageContent) {
        int result = 0;
        if (PageContent == null) {
            result = -1;
        } else {
            result = FPageContents.add(PageContent);
        }
        return result;
    }
    
    /**
     * This uses the same bounds rule as getPageContent. The item is freed before its slot is
     * removed.
     */
    public final void delete(int Index) {
        if ((Index < 0) || (getCount() <= Index)) {
            throw new EElOfficeXMLError(0x000B3003, "Index out of bounds (%d)", Index);
        }
        ((TElOfficeXMLPageContent)(FPageContents.getItem(Index))).Free();
        
        FPageContents.removeAt(Index);
    }
    
    @Override
    public void clear() {
        int i = 0;
        int Last = 0;
        super.clear();
        // For an empty list Last is -1 and the loop is skipped. Each slot is nulled after its item
        // is freed, and then the list is emptied.
        Last = FPageContents.getCount() - 1;
        if (Last >= 0) {
            for (i = 0; i <= Last; i++) {
                ((TElOfficeXMLPageContent)(FPageContents.getItem(i))).Free();
                FPageContents.setItem(i, null);
            }
        }
        FPageContents.clear();
    }
    
    @Override
    public void loadFromXML(TElXMLDOMElement Element) {
        TElXMLDOMNode Node = null;
        TElOfficeXMLPageContent PageContent = null;
        clear();
        if (Element == null) {
            throw new EElOfficeXMLParseError(0x000B3403, "No XML element available");
        }
        
        // The root must be named FixedDocument and its namespace must match
        // SBOfficeXMLCore.oxpsNamespace.
        if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal
                                                            (((TElXMLDOMNode)(Element)).getLocalName(), "FixedDocument") != 0) || 
              (SBOfficeXMLCore.oxpsNamespace.isEqual(((TElXMLDOMNode)(Element)).getNamespaceURI()) == false)) {
            throw new EElOfficeXMLParseError(0x000B3402, "Invalid XML element");
        }
        
        super.FXMLElement = Element;
        Node = ((TElXMLDOMNode)(Element)).getFirstChild();
        while (Node != null) {
            // Node type 1 is the DOM element type, so text, comments and foreign-namespace
            // elements are passed over.
            if ((Node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "PageContent") == 0) && (SBOfficeXMLCore.oxpsNamespace.isEqual(Node.getNamespaceURI()))) {
                PageContent = new TElOfficeXMLPageContent();
                // If one page fails to load, only that new object is freed and the error is
                // rethrown; pages loaded before it stay in the list.
                try {
                    PageContent.loadFromXML((TElXMLDOMElement)(Node));
                    FPageContents.add(PageContent);
                } catch (java.lang.Throwable ex) {
                    Object[] pageContent = new Object[] { PageContent };
                    SBUtils.freeAndNil(pageContent);
                    PageContent = (TElOfficeXMLPageContent) pageContent[0];
                    throw ex;
                }
            }
            Node = Node.getNextSibling();
        }
    }
    
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement result = null;
        throw new EElOfficeXMLError(0x000B3002, "Not implemented");
    }
    /*! Number of page contents
    */
    public final int getCount() {
        int result = 0;
        result = getPageContentCount();
        return result;
    }
}
