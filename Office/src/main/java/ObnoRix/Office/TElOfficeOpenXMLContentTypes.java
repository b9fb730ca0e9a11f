/*
 * Models the content-types part of an Office Open XML package: a Types element in the package
 * content-types namespace that holds Default and Override entries. loadFromXML empties both lists,
 * checks the root element, then walks its children in document order and builds a Default or
 * Override item for each matching element. saveToXML builds a fresh Types element and writes every
 * default before any override, either directly or through a formatter. The modified state combines
 * this element's own flag with that of every list item, and clearing it also clears every item.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLContentTypes extends TElOfficeOpenXMLElement {
    // --- Fields ---
    TElOfficeOpenXMLDefaultList FDefaults = new TElOfficeOpenXMLDefaultList();
    TElOfficeOpenXMLOverrideList FOverrides = new TElOfficeOpenXMLOverrideList();

    // --- Destructor ---
    @Override
    public void Destroy() {
        // freeAndNil receives the field through a one-element array, and the slot is copied back
        // so the field holds whatever the call left there.
        Object[] os = new Object[]{FDefaults};
        SBUtils.freeAndNil(os);
        FDefaults = (TElOfficeOpenXMLDefaultList) os[0];
        Object[] os1 = new Object[]{FOverrides};
        SBUtils.freeAndNil(os1);
        FOverrides = (TElOfficeOpenXMLOverrideList) os1[0];
        // The lists are released before the inherited destructor runs.
        super.Destroy();
    }

    // --- Clear ---
    @Override
    public void clear() {
        // Inherited state is reset first, then both lists are emptied; loadFromXML depends on this
        // so a reload does not add to earlier entries.
        super.clear();
        FDefaults.clear();
        FOverrides.clear();
    }

    // --- getIsModified/setIsModified ---
    @Override
    public boolean getIsModified() {
        boolean Result = false;
        int I = 0;
        // The own flag is checked first, then each default, then each override, and the first
        // modified one returns true at once; with two defaults where only the second is modified,
        // the loop visits I=0 and I=1 and returns true at I=1.
        Result = super.getIsModified();
        if (!Result) {
            {
                I = 0;
                int stop = FDefaults.getCount() - 1;
                if (stop >= I) {
                    I--;
                    do {
                        I++;
                        if (((TElOfficeOpenXMLElement) FDefaults.getDefault(I)).getIsModified()) {
                            Result = true;
                            return Result;
                        }
                    } while (I < stop);
                }
            }

            {
                I = 0;
                int stop = FOverrides.getCount() - 1;
                if (stop >= I) {
                    I--;
                    do {
                        I++;
                        if (((TElOfficeOpenXMLElement) FOverrides.getOverride(I)).getIsModified()) {
                            Result = true;
                            return Result;
                        }
                    } while (I < stop);
                }
            }
        }
        return Result;
    }

    @Override
    public void setIsModified(boolean Value) {
        int I = 0;
        super.setIsModified(Value);
        // Only false is pushed down to the items; passing true sets just this element's flag,
        // which getIsModified then reports through the inherited check.
        if (!Value) {
            {
                I = 0;
                int stop = FDefaults.getCount() - 1;
                if (stop >= I) {
                    I--;
                    do {
                        I++;
                        ((TElOfficeOpenXMLElement) FDefaults.getDefault(I)).setIsModified(false);
                    } while (I < stop);
                }
            }

            {
                I = 0;
                int stop = FOverrides.getCount() - 1;
                if (stop >= I) {
                    I--;
                    do {
                        I++;
                        ((TElOfficeOpenXMLElement) FOverrides.getOverride(I)).setIsModified(false);
                    } while (I < stop);
                }
            }
        }
    }

    // --- TElXMLCustomElement Methods ---
    @Override
    public void loadFromXML(TElXMLDOMElement Element) {
        TElXMLDOMNode Node = null;
        TElOfficeOpenXMLDefault DefaultItem = null;
        TElOfficeOpenXMLOverride OverrideItem = null;
        // Because the lists are emptied first, a load that fails partway leaves only the entries
        // parsed before the error.
        clear();
        if (Element != null) {
            // The root must have local name Types and the content-types namespace URI, otherwise
            // it is rejected before any child is read.
            if (!(Element instanceof TElXMLDOMElement) || (0 != system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getLocalName(), "Types")) || (0 != system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/content-types")))
                throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
            FXMLElement = Element;
            Node = ((TElXMLDOMNode) Element).getFirstChild();
            while (Node != null) {
                // Only element nodes (type 1) are considered, matched by local name alone; text
                // and elements with other names are skipped.
                if ((Node.getNodeType() == 1) && (0 == system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Default"))) {
                    DefaultItem = new TElOfficeOpenXMLDefault();
                    try {
                        // An item joins the list only after it loads; if loading fails it is freed
                        // and the exception is rethrown, ending the whole load.
                        DefaultItem.loadFromXML((TElXMLDOMElement) Node);
                        FDefaults.add(DefaultItem);
                    } catch (Throwable e) {
                        Object[] os = new Object[]{DefaultItem};
                        SBUtils.freeAndNil(os);
                        DefaultItem = (TElOfficeOpenXMLDefault) os[0];
                        throw e;
                    }
                } else if ((Node.getNodeType() == 1) && (0 == system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Override"))) {
                    OverrideItem = new TElOfficeOpenXMLOverride();
                    try {
                        OverrideItem.loadFromXML((TElXMLDOMElement) Node);
                        FOverrides.add(OverrideItem);
                    } catch (Throwable e) {
                        Object[] os = new Object[]{OverrideItem};
                        SBUtils.freeAndNil(os);
                        OverrideItem = (TElOfficeOpenXMLOverride) os[0];
                        throw e;
                    }
                }
                Node = Node.getNextSibling();
            }
        } else
            throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement Result = null;
        TElXMLDOMElement child = null;
        int I = 0;
        if (Document != null) {
            // Each call creates a new element and points FXMLElement at it, so repeated saves do
            // not reuse an earlier tree.
            Result = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/content-types", "Types");
            FXMLElement = Result;

            {
                I = 0;
                int stop = FDefaults.getCount() - 1;
                if (stop >= I) {
                    I--;
                    do {
                        I++;
                        // Without a formatter the item builds its own element, which is appended
                        // here; with one, the formatter does the appending.
                        if (Formatter == null) {
                            child = ((TElXMLCustomElement) FDefaults.getDefault(I)).saveToXML(Document);
                            ((TElXMLDOMNode) Result).appendChild(child);
                        } else {
                            Formatter.appendElement(Result, FDefaults.getDefault(I), Document);
                        }
                    } while (I < stop);
                }
            }

            {
                I = 0;
                int stop = FOverrides.getCount() - 1;
                if (stop >= I) {
                    I--;
                    do {
                        I++;
                        if (Formatter == null) {
                            child = ((TElXMLCustomElement) FOverrides.getOverride(I)).saveToXML(Document);
                            ((TElXMLDOMNode) Result).appendChild(child);
                        } else {
                            Formatter.appendElement(Result, FOverrides.getOverride(I), Document);
                        }
                    } while (I < stop);
                }
            }
        } else
            throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
        return Result;
    }

    // --- Properties ---
    public TElOfficeOpenXMLDefaultList getDefaults() {
        TElOfficeOpenXMLDefaultList Result = null;
        // The live list is returned, so callers change the content types in place.
        Result = FDefaults;
        return Result;
    }

    public TElOfficeOpenXMLOverrideList getOverrides() {
        TElOfficeOpenXMLOverrideList Result = null;
        Result = FOverrides;
        return Result;
    }
}
