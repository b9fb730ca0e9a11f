/*
 * Models an IDPEntry element with a required ProviderID and optional Name and Loc attributes.
 * loadFromXML checks the element's local name, clears the object through clear and cleanup, binds
 * the DOM element and copies the attributes into the fields. saveToXML goes the other way,
 * building a fresh IDPEntry element in the SAML 2.0 protocol namespace from the current field
 * values. clear and Destroy share cleanup, which releases the three strings before the base class
 * runs its own teardown.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElSAMLIDPEntryElement extends TElSAMLElement {
protected String FProviderID;
protected String FName;
protected String FLoc;
/**
 * Each field goes through a one-slot array so that releaseString can replace the reference, and
 * the slot's contents are written back to the field afterwards.
 */
private final void cleanup() {
    String[] providerIDHolder = new String[1];
    system.fpc_initialize_array_unicodestring(providerIDHolder, 0);
    String[] providerIDRef = providerIDHolder;
    providerIDRef[0] = FProviderID;
    SBUtils.releaseString(providerIDRef);
    FProviderID = providerIDRef[0];
    String[] nameHolder = new String[1];
    system.fpc_initialize_array_unicodestring(nameHolder, 0);
    String[] nameRef = nameHolder;
    nameRef[0] = FName;
    SBUtils.releaseString(nameRef);
    FName = nameRef[0];
    String[] locHolder = new String[1];
    system.fpc_initialize_array_unicodestring(locHolder, 0);
    String[] locRef = locHolder;
    locRef[0] = FLoc;
    SBUtils.releaseString(locRef);
    FLoc = locRef[0];
}

public void Destroy() {
    cleanup();
    super.Destroy();
}

/**
 * The own strings are released before the base class clears its part, and Destroy keeps the same
 * order.
 */
public void clear() {
    cleanup();
    super.clear();
}

public void loadFromXML(TElXMLDOMElement Element) {
    Object o = null;
    if (Element != null) {
        if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "IDPEntry") == 0) {
            // This must run before the attributes are read: Name and Loc are assigned only when
            // present, so without it an absent attribute would keep the value a previous load set.
            clear();
            ((TElXMLCustomElement)this).FXMLElement = Element;
            // ProviderID is required, and when it is missing the error is raised after clearing
            // and binding, which leaves the object cleared but attached to the element.
            TElXMLDOMNode attr = ((TElXMLDOMNode)Element).getAttributes().getNamedItem("ProviderID");
            if (attr == null) {
                throw new EElSAMLError("Missing required attribute");
            }
            // The value is taken as given, with no check for emptiness or format.
            FProviderID = ((TElXMLDOMAttr)attr).getValue();
            attr = ((TElXMLDOMNode)Element).getAttributes().getNamedItem("Name");
            if (attr != null) {
                FName = ((TElXMLDOMAttr)attr).getValue();
            }
            attr = ((TElXMLDOMNode)Element).getAttributes().getNamedItem("Loc");
            if (attr != null) {
                FLoc = ((TElXMLDOMAttr)attr).getValue();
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
    TElXMLDOMElement result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "IDPEntry");
    // ProviderID is written every time, even when it holds no text.
    result.setAttribute("ProviderID", FProviderID);
    // Optional attributes are omitted when equal to SBStrUtils.EmptyString, e.g. Name set and Loc
    // unset gives an element carrying only ProviderID and Name.
    if (system.fpc_unicodestr_compare_equal(FName, SBStrUtils.EmptyString) != 0) {
        result.setAttribute("Name", FName);
    }
    if (system.fpc_unicodestr_compare_equal(FLoc, SBStrUtils.EmptyString) != 0) {
        result.setAttribute("Loc", FLoc);
    }
    return result;
}

public String getProviderID() {
    return FProviderID;
}

public void setProviderID(String Value) {
    FProviderID = Value;
}

public String getName() {
    return FName;
}

public void setName(String Value) {
    FName = Value;
}

public String getLoc() {
    return FLoc;
}

public void setLoc(String Value) {
    FLoc = Value;
}
}
