/*
 * Maps the package core-properties part between a coreProperties XML element and fifteen fields.
 * loadFromXML clears everything, checks the root, then fills each field from a child found by name
 * and namespace. saveToXML builds a fresh root and writes only non-empty values in a fixed order
 * through two static helpers that share one SaveXMLVars. Change tracking combines the FModified
 * flag, which every string setter sets, with the flags of the six literal objects. Destroy sets
 * the literal fields to their cleared references, so no other method should be called on the
 * object afterwards.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * Holds package core properties. Six values are kept as owned literal objects and nine as plain
 * strings; the dates are kept as the text that is read or written.
 */
public class TElOfficeOpenXMLCoreProperties extends TElOfficeOpenXMLElement {

    // --- Fields ---
    String FCategory = SBXMLDefs.EmptyXMLString;
    String FContentStatus = SBXMLDefs.EmptyXMLString;
    String FCreated = SBXMLDefs.EmptyXMLString;
    /**
     * Each string passed to a literal's constructor matches the local name the loader searches
     * for, for example "creator" here and in loadFromXML.
     */
    TElOfficeXMLDCSimpleLiteral FCreator = new TElOfficeXMLDCSimpleLiteral("creator");
    TElOfficeXMLDCSimpleLiteral FDescription = new TElOfficeXMLDCSimpleLiteral("description");
    TElOfficeXMLDCSimpleLiteral FIdentifier = new TElOfficeXMLDCSimpleLiteral("identifier");
    String FKeywords = SBXMLDefs.EmptyXMLString;
    TElOfficeXMLDCSimpleLiteral FLanguage = new TElOfficeXMLDCSimpleLiteral("language");
    String FLastModifiedBy = SBXMLDefs.EmptyXMLString;
    /**
     * Like the other string fields, this has no literal object, so it has no change flag of its
     * own and relies on FModified.
     */
    String FLastPrinted = SBXMLDefs.EmptyXMLString;
    // The modified date; FModified is the change flag.
    String FModifiedDate = SBXMLDefs.EmptyXMLString;
    String FRevision = SBXMLDefs.EmptyXMLString;
    TElOfficeXMLDCSimpleLiteral FSubject = new TElOfficeXMLDCSimpleLiteral("subject");
    TElOfficeXMLDCSimpleLiteral FTitle = new TElOfficeXMLDCSimpleLiteral("title");
    String FVersion = SBXMLDefs.EmptyXMLString;

    // --- Destructor ---
    @Override
    public void Destroy() {
        // Each owned literal is freed through a one-element array so the field can take back the
        // cleared reference.
        Object[] os = new Object[]{FTitle};
        // The literals are released before the strings and before the base destructor, so the base
        // Destroy runs only once all owned members are gone.
        SBUtils.freeAndNil(os);
        FTitle = (TElOfficeXMLDCSimpleLiteral) os[0];
        Object[] os1 = new Object[]{FSubject};
        SBUtils.freeAndNil(os1);
        FSubject = (TElOfficeXMLDCSimpleLiteral) os1[0];
        Object[] os2 = new Object[]{FLanguage};
        SBUtils.freeAndNil(os2);
        FLanguage = (TElOfficeXMLDCSimpleLiteral) os2[0];
        Object[] os3 = new Object[]{FIdentifier};
        SBUtils.freeAndNil(os3);
        FIdentifier = (TElOfficeXMLDCSimpleLiteral) os3[0];
        Object[] os4 = new Object[]{FDescription};
        SBUtils.freeAndNil(os4);
        FDescription = (TElOfficeXMLDCSimpleLiteral) os4[0];
        Object[] os5 = new Object[]{FCreator};
        SBUtils.freeAndNil(os5);
        FCreator = (TElOfficeXMLDCSimpleLiteral) os5[0];
        // releaseString works on a one-element array, and the field is reassigned from slot 0
        // afterwards.
        String[] ss1 = new String[1];
        // Slot 0 is initialized first and then overwritten with the field, so releaseString sees
        // the field's current text.
        system.fpc_initialize_array_unicodestring(ss1, 0);
        ss1[0] = FCategory;
        SBUtils.releaseString(ss1);
        FCategory = ss1[0];
        String[] ss2 = new String[1];
        system.fpc_initialize_array_unicodestring(ss2, 0);
        ss2[0] = FContentStatus;
        SBUtils.releaseString(ss2);
        FContentStatus = ss2[0];
        String[] ss3 = new String[1];
        system.fpc_initialize_array_unicodestring(ss3, 0);
        ss3[0] = FLastModifiedBy;
        SBUtils.releaseString(ss3);
        FLastModifiedBy = ss3[0];
        String[] ss4 = new String[1];
        system.fpc_initialize_array_unicodestring(ss4, 0);
        ss4[0] = FRevision;
        SBUtils.releaseString(ss4);
        FRevision = ss4[0];
        String[] ss5 = new String[1];
        system.fpc_initialize_array_unicodestring(ss5, 0);
        ss5[0] = FVersion;
        SBUtils.releaseString(ss5);
        FVersion = ss5[0];
        // Base teardown comes last, after every field this class owns has been handled.
        super.Destroy();
    }

    // --- Clear ---
    @Override
    public void clear() {
        // The base clear runs first and the fields are reset after it.
        super.clear();
        // Strings are reset to the empty XML string, while the literal objects are cleared in
        // place and kept.
        FCategory = SBXMLDefs.EmptyXMLString;
        FContentStatus = SBXMLDefs.EmptyXMLString;
        FCreated = SBXMLDefs.EmptyXMLString;
        // The literal objects are cleared rather than replaced, so references returned earlier by
        // getCreator and the other literal getters stay tied to this object.
        FCreator.clear();
        FDescription.clear();
        FIdentifier.clear();
        FKeywords = SBXMLDefs.EmptyXMLString;
        FLanguage.clear();
        FLastModifiedBy = SBXMLDefs.EmptyXMLString;
        FLastPrinted = SBXMLDefs.EmptyXMLString;
        FModifiedDate = SBXMLDefs.EmptyXMLString;
        FRevision = SBXMLDefs.EmptyXMLString;
        FSubject.clear();
        FTitle.clear();
        FVersion = SBXMLDefs.EmptyXMLString;
    }

    // --- getIsModified/setIsModified ---
    @Override
    public boolean getIsModified() {
        boolean Result = false;
        // The base flag is consulted first, and the literals are walked only when it is false.
        Result = super.getIsModified();
        if (!Result) {
            // Only the literals are asked here. The string properties have no objects of their
            // own; their setters set FModified instead.
            Result = FCreator.getIsModified() || FDescription.getIsModified() || FIdentifier.getIsModified() || FLanguage.getIsModified() || FSubject.getIsModified() || FTitle.getIsModified();
        }
        // The chain short-circuits: with the own flag false and only FSubject changed, evaluation
        // stops at FSubject and returns true without asking FTitle.
        return Result;
    }

    @Override
    public void setIsModified(boolean Value) {
        // The base flag is written first, so both true and false always reach this object's own
        // flag.
        super.setIsModified(Value);
        // Clearing resets the flag of every literal, but setting true leaves them untouched.
        if (!Value) {
            FCreator.setIsModified(false);
            FDescription.setIsModified(false);
            FIdentifier.setIsModified(false);
            FLanguage.setIsModified(false);
            FSubject.setIsModified(false);
            FTitle.setIsModified(false);
        }
    }

    // --- TElXMLCustomElement Methods ---
    @Override
    public void loadFromXML(TElXMLDOMElement Element) {
        // One variable is reused for every lookup and is overwritten before each test.
        TElXMLDOMElement R = null;
        // Previous values are discarded before validation, so a rejected or null element still
        // leaves the properties cleared.
        clear();
        if (Element != null) {
            // The root must be coreProperties in the core-properties namespace; otherwise error
            // 734210 is raised.
            if (!(Element instanceof TElXMLDOMElement) || (0 != system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getLocalName(), "coreProperties")) || (0 != system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/metadata/core-properties")))
                throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
            // FXMLElement is assigned only once the root has passed the check.
            FXMLElement = Element;
            // Each property is looked up by name and namespace. category, contentStatus, keywords,
            // lastModifiedBy, lastPrinted, revision and version use the core-properties namespace,
            // created and modified the dcterms namespace, the others the dc namespace. An absent
            // child leaves its cleared value.
            R = SBXMLUtils.findChildElement(Element, "category", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            if (R != null)
                FCategory = SBXMLUtils.getStrictTextFromXMLElement(R);
            R = SBXMLUtils.findChildElement(Element, "contentStatus", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            if (R != null)
                FContentStatus = SBXMLUtils.getStrictTextFromXMLElement(R);
            R = SBXMLUtils.findChildElement(Element, "created", "http://purl.org/dc/terms/", "");
            if (R != null)
                FCreated = SBXMLUtils.getStrictTextFromXMLElement(R);
            R = SBXMLUtils.findChildElement(Element, "creator", "http://purl.org/dc/elements/1.1/", "");
            // The literal reads the matched child itself; its change flag is whatever its own
            // loadFromXML leaves.
            if (R != null)
                FCreator.loadFromXML(R);
            R = SBXMLUtils.findChildElement(Element, "description", "http://purl.org/dc/elements/1.1/", "");
            if (R != null)
                FDescription.loadFromXML(R);
            R = SBXMLUtils.findChildElement(Element, "identifier", "http://purl.org/dc/elements/1.1/", "");
            if (R != null)
                FIdentifier.loadFromXML(R);
            R = SBXMLUtils.findChildElement(Element, "keywords", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            if (R != null)
                FKeywords = SBXMLUtils.getStrictTextFromXMLElement(R);
            R = SBXMLUtils.findChildElement(Element, "language", "http://purl.org/dc/elements/1.1/", "");
            if (R != null)
                FLanguage.loadFromXML(R);
            R = SBXMLUtils.findChildElement(Element, "lastModifiedBy", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            if (R != null)
                FLastModifiedBy = SBXMLUtils.getStrictTextFromXMLElement(R);
            R = SBXMLUtils.findChildElement(Element, "lastPrinted", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            if (R != null)
                FLastPrinted = SBXMLUtils.getStrictTextFromXMLElement(R);
            R = SBXMLUtils.findChildElement(Element, "modified", "http://purl.org/dc/terms/", "");
            // The dcterms modified value goes into FModifiedDate, not into the FModified change
            // flag.
            if (R != null)
                FModifiedDate = SBXMLUtils.getStrictTextFromXMLElement(R);
            R = SBXMLUtils.findChildElement(Element, "revision", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            if (R != null)
                FRevision = SBXMLUtils.getStrictTextFromXMLElement(R);
            // Unlike the other lookups, subject and title pass "dc" as the fourth argument to
            // findChildElement instead of an empty string.
            R = SBXMLUtils.findChildElement(Element, "subject", "http://purl.org/dc/elements/1.1/", "dc");
            if (R != null)
                FSubject.loadFromXML(R);
            R = SBXMLUtils.findChildElement(Element, "title", "http://purl.org/dc/elements/1.1/", "dc");
            if (R != null)
                FTitle.loadFromXML(R);
            R = SBXMLUtils.findChildElement(Element, "version", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "");
            // After this last lookup, any property whose child was missing still holds the empty
            // value set by clear.
            if (R != null)
                FVersion = SBXMLUtils.getStrictTextFromXMLElement(R);
        } else
            throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
    }

    /**
     * Carries the document and formatter into the static helpers below.
     */
    public static final class SaveXMLVars {
        /**
         * Set by saveToXML, which checks it for null before either helper is called, so the
         * helpers do not check it again.
         */
        TElXMLDOMDocument Document;
        /**
         * May be null; each helper tests it to choose between direct appending and formatter
         * appending.
         */
        TElXMLCustomFormatter Formatter;
    }

    /**
     * Creates an element holding Value as text and appends it to Parent. When a formatter is set,
     * it appends the element and text instead. Returns the element.
     */
    public static final TElXMLDOMElement addStringElement(SaveXMLVars vars, TElXMLDOMElement Parent, String NSURI, String ElementName, String Value) {
        TElXMLDOMElement R = null;
        // The element is created in the given namespace under the name exactly as passed, for
        // example "category".
        R = vars.Document.createElementNS(NSURI, ElementName);
        if (vars.Formatter == null) {
            // The text is added before the element is attached to Parent.
            SBXMLUtils.addTextToXMLElement(Value, R);
            ((TElXMLDOMNode) Parent).appendChild(R);
        } else
            vars.Formatter.appendElementWithText(Parent, R, Value, (short) 0);
        // The element is returned so a caller can add attributes after the append, as saveToXML
        // does with xsi:type on the two dates.
        return R;
    }

    /**
     * Appends Child's serialized form to Parent, or lets the formatter do it when one is set.
     */
    public static final void addCustomElement(SaveXMLVars vars, TElXMLDOMElement Parent, TElXMLCustomElement Child) {
        TElXMLDOMElement R = null;
        if (vars.Formatter == null) {
            // The child serializes itself against the same document that owns Parent.
            R = Child.saveToXML(vars.Document);
            ((TElXMLDOMNode) Parent).appendChild(R);
        } else
            vars.Formatter.appendElement(Parent, Child, vars.Document);
    }

    /**
     * Builds a new coreProperties element and records it as this object's XML element. A null
     * Document raises error 734212. Children are written in a fixed order that does not depend on
     * load order.
     */
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        // The bundle lets both helpers share the document and formatter without extra parameters.
        SaveXMLVars vars = new SaveXMLVars();
        // Stays null until the document check passes; on a null document the method throws instead
        // of returning.
        TElXMLDOMElement Result = null;
        vars.Formatter = Formatter;
        vars.Document = Document;
        if (vars.Document != null) {
            // A new root is created on every call and replaces any element recorded earlier,
            // including one from loadFromXML.
            Result = vars.Document.createElementNS("http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "coreProperties");
            FXMLElement = Result;
            // Declares the dc, dcterms and xsi prefixes on the root.
            Result.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dc", "http://purl.org/dc/elements/1.1/");
            Result.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dcterms", "http://purl.org/dc/terms/");
            Result.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // Empty or null strings and empty literals produce no element. A category of "" or
            // null writes no category child.
            if ((FCategory == null ? 0 : FCategory.length()) > 0)
                addStringElement(vars, Result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "category", FCategory);
            // For example, FContentStatus = "Draft" writes one contentStatus child holding Draft,
            // while "" writes none.
            if ((FContentStatus == null ? 0 : FContentStatus.length()) > 0)
                addStringElement(vars, Result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "contentStatus", FContentStatus);
            // The dcterms dates carry the W3CDTF type, which the xsi and dcterms prefixes declared
            // above name.
            if ((FCreated == null ? 0 : FCreated.length()) > 0)
                addStringElement(vars, Result, "http://purl.org/dc/terms/", "created", FCreated).setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "dcterms:W3CDTF");
            // Literals are tested through isEmpty instead of a string length, since their text is
            // held inside the object.
            if (!FCreator.isEmpty())
                addCustomElement(vars, Result, (TElXMLCustomElement) FCreator);
            if (!FDescription.isEmpty())
                addCustomElement(vars, Result, (TElXMLCustomElement) FDescription);
            if (!FIdentifier.isEmpty())
                addCustomElement(vars, Result, (TElXMLCustomElement) FIdentifier);
            if ((FKeywords == null ? 0 : FKeywords.length()) > 0)
                addStringElement(vars, Result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "keywords", FKeywords);
            if (!FLanguage.isEmpty())
                addCustomElement(vars, Result, (TElXMLCustomElement) FLanguage);
            if ((FLastModifiedBy == null ? 0 : FLastModifiedBy.length()) > 0)
                addStringElement(vars, Result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "lastModifiedBy", FLastModifiedBy);
            if ((FLastPrinted == null ? 0 : FLastPrinted.length()) > 0)
                addStringElement(vars, Result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "lastPrinted", FLastPrinted);
            // Saved with the same xsi:type as created, so both date children carry dcterms:W3CDTF.
            if ((FModifiedDate == null ? 0 : FModifiedDate.length()) > 0)
                addStringElement(vars, Result, "http://purl.org/dc/terms/", "modified", FModifiedDate).setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "dcterms:W3CDTF");
            if ((FRevision == null ? 0 : FRevision.length()) > 0)
                addStringElement(vars, Result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "revision", FRevision);
            if (!FSubject.isEmpty())
                addCustomElement(vars, Result, (TElXMLCustomElement) FSubject);
            if (!FTitle.isEmpty())
                addCustomElement(vars, Result, (TElXMLCustomElement) FTitle);
            if ((FVersion == null ? 0 : FVersion.length()) > 0)
                addStringElement(vars, Result, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "version", FVersion);
        } else
            throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
        // The root is returned without being appended to Document here, so the caller decides
        // where it goes.
        return Result;
    }

    // --- Properties ---
    public String getCategory() {
        String Result = "";
        // Returns the stored reference as it is, which may be null after setCategory(null).
        Result = FCategory;
        return Result;
    }

    /**
     * Marks the object modified even when the value is unchanged. null is accepted and is saved
     * like an empty string.
     */
    public final void setCategory(String Value) {
        // No comparison with the old value is made, so calling this with the same text still marks
        // the object modified.
        FCategory = Value;
        FModified = true;
    }

    public String getContentStatus() {
        String Result = "";
        Result = FContentStatus;
        return Result;
    }

    public final void setContentStatus(String Value) {
        // Same pattern as setCategory: stores the value and sets FModified.
        FContentStatus = Value;
        FModified = true;
    }

    public String getCreated() {
        String Result = "";
        Result = FCreated;
        return Result;
    }

    public final void setCreated(String Value) {
        // The value is stored as given; no date format is checked here or on save.
        FCreated = Value;
        FModified = true;
    }

    public TElOfficeXMLDCSimpleLiteral getCreator() {
        TElOfficeXMLDCSimpleLiteral Result = null;
        // Returns the owned literal itself; edits made through it are tracked by the literal's own
        // flag, which getIsModified reads, not by FModified.
        Result = FCreator;
        return Result;
    }

    public TElOfficeXMLDCSimpleLiteral getDescription() {
        TElOfficeXMLDCSimpleLiteral Result = null;
        Result = FDescription;
        return Result;
    }

    public TElOfficeXMLDCSimpleLiteral getIdentifier() {
        // Same ownership as getCreator: the returned object is the field, not a copy made here.
        TElOfficeXMLDCSimpleLiteral Result = null;
        Result = FIdentifier;
        return Result;
    }

    public String getKeywords() {
        String Result = "";
        Result = FKeywords;
        return Result;
    }

    public final void setKeywords(String Value) {
        // Stored as one string; no splitting into separate keywords happens in this class.
        FKeywords = Value;
        FModified = true;
    }

    public TElOfficeXMLDCSimpleLiteral getLanguage() {
        TElOfficeXMLDCSimpleLiteral Result = null;
        // The returned literal is written on save only when its isEmpty reports false.
        Result = FLanguage;
        return Result;
    }

    public String getLastModifiedBy() {
        String Result = "";
        Result = FLastModifiedBy;
        return Result;
    }

    public final void setLastModifiedBy(String Value) {
        // Stores the text and sets FModified, like the other string setters.
        FLastModifiedBy = Value;
        FModified = true;
    }

    public String getLastPrinted() {
        String Result = "";
        Result = FLastPrinted;
        return Result;
    }

    public final void setLastPrinted(String Value) {
        // Stored as text, and written without the xsi:type attribute that created and modified
        // receive.
        FLastPrinted = Value;
        FModified = true;
    }

    public String getModified() {
        String Result = "";
        // Returns the modified date text from FModifiedDate, not the change flag; getIsModified
        // reports the flag.
        Result = FModifiedDate;
        return Result;
    }

    public final void setModified(String Value) {
        // Sets the date text and, separately, the FModified change flag to true.
        FModifiedDate = Value;
        FModified = true;
    }

    public String getRevision() {
        String Result = "";
        Result = FRevision;
        return Result;
    }

    public final void setRevision(String Value) {
        // Stored as given; an empty or null value means no revision child on save.
        FRevision = Value;
        FModified = true;
    }

    public TElOfficeXMLDCSimpleLiteral getSubject() {
        TElOfficeXMLDCSimpleLiteral Result = null;
        // The subject literal is looked up with the "dc" argument on load and written by
        // addCustomElement on save.
        Result = FSubject;
        return Result;
    }

    public TElOfficeXMLDCSimpleLiteral getTitle() {
        TElOfficeXMLDCSimpleLiteral Result = null;
        // Returns the owned title literal; Destroy sets this field to the cleared reference, so it
        // must not be used after that.
        Result = FTitle;
        return Result;
    }

    public String getVersion() {
        String Result = "";
        Result = FVersion;
        return Result;
    }

    public final void setVersion(String Value) {
        // Stored as given and written last among the children on save, when non-empty.
        FVersion = Value;
        FModified = true;
    }
}
