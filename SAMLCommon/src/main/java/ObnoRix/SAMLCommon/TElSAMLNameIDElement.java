/*
 * Represents a SAML name identifier element: a text value plus optional NameQualifier,
 * SPNameQualifier, Format and SPProvidedID attributes. loadFromXML checks the element's local name
 * against FElementName, clears the previous state, then copies the attributes and text into the
 * string fields. saveToXML writes those fields back in the SAML 2.0 assertion namespace and skips
 * any attribute that equals SBStrUtils.EmptyString. assign copies another instance's fields, and
 * compareTo tests the five identifier fields for equality; assign, clear and Destroy all go
 * through cleanup.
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

public class TElSAMLNameIDElement extends TElSAMLID
{
    /**
     * Serves as the expected local name on load and the written name on save; assign copies it
     * from the source instance.
     */
    protected String FElementName = "NameID";
    protected String FValue;
    protected String FNameQualifier;
    protected String FSPNameQualifier;
    /**
     * Default applied by this initializer and again by loadFromXML when the loaded element has no
     * Format attribute.
     */
    protected String FFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
    protected String FSPProvidedID;
    /**
     * Releases the five data strings but not FElementName, which only Destroy releases, so clear
     * keeps the name that the next loadFromXML checks against.
     */
    private void cleanup()
    {
        // releaseString takes its argument by reference through a one-element array
        String[] ref = new String[] { FValue };
        SBUtils.releaseString(ref);
        FValue = ref[0];
        ref = new String[] { FNameQualifier };
        SBUtils.releaseString(ref);
        FNameQualifier = ref[0];
        ref = new String[] { FSPNameQualifier };
        SBUtils.releaseString(ref);
        FSPNameQualifier = ref[0];
        ref = new String[] { FFormat };
        SBUtils.releaseString(ref);
        FFormat = ref[0];
        ref = new String[] { FSPProvidedID };
        SBUtils.releaseString(ref);
        FSPProvidedID = ref[0];
    }

    public TElSAMLNameIDElement()
    {
        super();
        FValue = SBStrUtils.EmptyString;
        FNameQualifier = SBStrUtils.EmptyString;
        FSPNameQualifier = SBStrUtils.EmptyString;
        // FFormat is not set here, so the field initializer's unspecified-format default stays in
        // place.
        FSPProvidedID = SBStrUtils.EmptyString;
    }

    public void Destroy()
    {
        cleanup();
        String[] ref = new String[] { FElementName };
        SBUtils.releaseString(ref);
        FElementName = ref[0];
        super.Destroy();
    }

    public /*override*/ void assign(TElSAMLElement Other)
    {
        TElSAMLNameIDElement O = null;
        // The type is checked before any state changes, so a wrong argument leaves this object
        // untouched.
        if (!(Other instanceof TElSAMLNameIDElement))
        {
            throw new EElSAMLError("Invalid type cast");
        }
        super.assign(Other);
        cleanup();
        O = (TElSAMLNameIDElement) Other;
        // The strings are shared with Other, which is harmless because Java strings are immutable
        // and the setters only swap references.
        FElementName = O.FElementName;
        FValue = O.FValue;
        FNameQualifier = O.FNameQualifier;
        FSPNameQualifier = O.FSPNameQualifier;
        FFormat = O.FFormat;
        FSPProvidedID = O.FSPProvidedID;
    }

    public /*override*/ void clear()
    {
        cleanup();
        super.clear();
    }

    /**
     * Returns true only when Other is a TElSAMLNameIDElement and all five of FValue,
     * FNameQualifier, FSPNameQualifier, FFormat and FSPProvidedID match; FElementName is ignored,
     * and any other TElSAMLID subtype, or null, gives false.
     */
    public /*override*/ boolean compareTo(TElSAMLID Other)
    {
        boolean result = false;
        TElSAMLNameIDElement O = null;
        result = false;
        if (Other instanceof TElSAMLNameIDElement)
        {
            O = (TElSAMLNameIDElement) Other;
            // fpc_unicodestr_compare_equal returns zero on a match, so the negated OR is true only
            // when no field differs; for example, equal values with different Format strings give
            // false.
            if (!(system.fpc_unicodestr_compare_equal(FValue, O.FValue) != 0 || system.fpc_unicodestr_compare_equal(FNameQualifier, O.FNameQualifier) != 0 || system.fpc_unicodestr_compare_equal(FSPNameQualifier, O.FSPNameQualifier) != 0 || system.fpc_unicodestr_compare_equal(FFormat, O.FFormat) != 0 || system.fpc_unicodestr_compare_equal(FSPProvidedID, O.FSPProvidedID) != 0))
            {
                result = true;
            }
        }
        return result;
    }

    public /*override*/ void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMNode Attr = null;
        if (Element != null)
        {
            // A mismatched local name throws before clear runs, so the previous contents survive a
            // rejected element; the namespace is not checked here.
            if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), FElementName) == 0)
            {
                // clear runs cleanup and then the base clear, and FXMLElement is assigned only
                // after that.
                clear();
                ((TElXMLCustomElement) this).FXMLElement = Element;
                Attr = Element.getAttributes().getNamedItem("NameQualifier");
                if (Attr != null)
                {
                    FNameQualifier = ((TElXMLDOMAttr) Attr).getValue();
                }
                Attr = Element.getAttributes().getNamedItem("SPNameQualifier");
                if (Attr != null)
                {
                    FSPNameQualifier = ((TElXMLDOMAttr) Attr).getValue();
                }
                Attr = Element.getAttributes().getNamedItem("Format");
                // A missing Format falls back to the unspecified default, but the other absent
                // attributes keep whatever clear left them.
                if (Attr == null)
                {
                    FFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
                }
                else
                {
                    FFormat = ((TElXMLDOMAttr) Attr).getValue();
                }
                Attr = Element.getAttributes().getNamedItem("SPProvidedID");
                if (Attr != null)
                {
                    FSPProvidedID = ((TElXMLDOMAttr) Attr).getValue();
                }
                FValue = Element.getTextContent();
            }
            else
            {
                throw new EElSAMLError(725009, "Invalid XML element.");
            }
        }
        else
        {
            // A null element gets its own error code, 725003, which keeps it distinct from the
            // 725009 name mismatch above.
            throw new EElSAMLError(725003, "No XML element available.");
        }
    }

    public /*override*/ TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        // The element name comes from FElementName, so a copy made by assign is written under the
        // source's name.
        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:assertion", FElementName);
        if (system.fpc_unicodestr_compare_equal(FNameQualifier, SBStrUtils.EmptyString) != 0)
        {
            result.setAttribute("NameQualifier", FNameQualifier);
        }
        if (system.fpc_unicodestr_compare_equal(FSPNameQualifier, SBStrUtils.EmptyString) != 0)
        {
            result.setAttribute("SPNameQualifier", FSPNameQualifier);
        }
        // FFormat is written whenever it differs from SBStrUtils.EmptyString, so a loaded element
        // that had no Format attribute is saved with the unspecified format spelled out.
        if (system.fpc_unicodestr_compare_equal(FFormat, SBStrUtils.EmptyString) != 0)
        {
            result.setAttribute("Format", FFormat);
        }
        if (system.fpc_unicodestr_compare_equal(FSPProvidedID, SBStrUtils.EmptyString) != 0)
        {
            result.setAttribute("SPProvidedID", FSPProvidedID);
        }
        // The text value is always written, even when it equals SBStrUtils.EmptyString.
        result.setTextContent(FValue);
        return result;
    }

    public String getValue()
    {
        String result = "";
        result = FValue;
        return result;
    }

    public void setValue(String value)
    {
        FValue = value;
    }

    public String getNameQualifier()
    {
        String result = "";
        result = FNameQualifier;
        return result;
    }

    public void setNameQualifier(String value)
    {
        FNameQualifier = value;
    }

    public String getSPNameQualifier()
    {
        String result = "";
        result = FSPNameQualifier;
        return result;
    }

    public void setSPNameQualifier(String value)
    {
        FSPNameQualifier = value;
    }

    public String getFormat()
    {
        String result = "";
        result = FFormat;
        return result;
    }

    public void setFormat(String value)
    {
        FFormat = value;
    }

    public String getSPProvidedID()
    {
        String result = "";
        result = FSPProvidedID;
        return result;
    }

    public void setSPProvidedID(String value)
    {
        FSPProvidedID = value;
    }
}
