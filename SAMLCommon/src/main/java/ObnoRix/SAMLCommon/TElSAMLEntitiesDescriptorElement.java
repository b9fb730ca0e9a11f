/*
 * Maps a SAML 2.0 metadata EntitiesDescriptor element to and from fields. loadFromXML resets state
 * through clear and records the source element. It then checks any enveloped XML signature through
 * the signature handler, reads the attributes, and gathers extension children. Each child
 * EntityDescriptor and each nested EntitiesDescriptor is loaded into one entities list. saveToXML
 * reverses this, writing attributes, extensions and entities, then asks the handler to protect the
 * result when signing is on; both directions reject a descriptor with no entities.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;
import ObnoRix.XMLSecurity.TElXMLSignature;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElSAMLEntitiesDescriptorElement extends TElSAMLMetadataRootElement {
    /**
     * Local name that loadFromXML requires on its input and that saveToXML writes; Destroy
     * releases it.
     */
    protected String FElementName = "EntitiesDescriptor";
    /**
     * Set by loadFromXML when a Signature child exists; on save, true plus a signature handler
     * makes the element get protected.
     */
    protected boolean FSigned;
    protected String FID;
    /**
     * The empty date from SBUtils marks "unset", and saveToXML omits validUntil in that case.
     */
    protected Date FValidUntil;
    protected String FCacheDuration;
    protected TElXMLSignature FSignature;
    protected ArrayList FExtensions;
    protected String FName;
    /**
     * Holds entity descriptors and nested entities descriptors together, in load order: every
     * EntityDescriptor first, then every EntitiesDescriptor, so an interleaved source order is not
     * kept on save.
     */
    protected ArrayList FEntities;

    /**
     * Resets per-document state so the object can be reloaded. Each string goes in a one-element
     * array so the helper can replace it, and the result is read back. The list fields are not
     * reassigned here, so they still refer to the list objects that loadFromXML later fills.
     */
    private final void cleanup() {
        String[] stringHelperArray;
        String[] stringHelperArray1;
        String[] stringHelperArray2;
        Object[] objArray;
        stringHelperArray = new String[]{FName};
        SBUtils.releaseString(stringHelperArray);
        FName = stringHelperArray[0];
        stringHelperArray1 = new String[]{FID};
        SBUtils.releaseString(stringHelperArray1);
        FID = stringHelperArray1[0];
        FValidUntil = SBUtils.emptyDateTime();
        stringHelperArray2 = new String[]{FCacheDuration};
        SBUtils.releaseString(stringHelperArray2);
        FCacheDuration = stringHelperArray2[0];
        objArray = new Object[]{FSignature};
        SBUtils.freeAndNil(objArray);
        FSignature = (TElXMLSignature) objArray[0];
        FSigned = false;
        SBXMLSAMLCore.freeList(FExtensions);
        SBXMLSAMLCore.freeList(FEntities);
    }

    /**
     * cleanup runs before the lists are freed and set to null, so freeList still receives the list
     * objects rather than null.
     */
    @Override
    public void Destroy() {
        String[] stringHelperArray;
        Object[] objArray;
        Object[] objArray1;
        cleanup();
        stringHelperArray = new String[]{FElementName};
        SBUtils.releaseString(stringHelperArray);
        FElementName = stringHelperArray[0];
        objArray = new Object[]{FExtensions};
        SBUtils.freeAndNil(objArray);
        FExtensions = (ArrayList) objArray[0];
        objArray1 = new Object[]{FEntities};
        SBUtils.freeAndNil(objArray1);
        FEntities = (ArrayList) objArray1[0];
        super.Destroy();
    }

    @Override
    public void clear() {
        cleanup();
        super.clear();
    }

    /**
     * A null element fails with 725003, and a wrong local name or no entities fails with 725009.
     * Only the local name of the root is compared, not its namespace.
     */
    @Override
    public void loadFromXML(TElXMLDOMElement Element) {
        TElXMLDOMElement Elem;
        TElXMLDOMElement element;
        TElXMLDOMNode namedItem;
        TElXMLDOMNode namedItem1;
        TElXMLDOMNode Node;
        TElXMLDOMNode Attr;
        TElXMLDOMNode Attr1;
        TElXMLNamespaceMap NSMap;
        TElXMLNodeSet Nodes;
        TElSAMLElement SAMLElem;
        TElSAMLEntityDescriptorElement EntityDesc;
        TElSAMLEntitiesDescriptorElement EntitiesDesc;
        Object[] objArray;
        Object[] objArray1;
        TElSAMLSecurityHandler handler;
        TElXMLDOMDocument ownerDocument;
        TElXMLDOMElement[] rslt;
        Object[] objArray2;
        Object[] objArray3;
        int i3;
        int i3l;
        int i3h;
        int i2;
        int i2l;
        int i2h;
        Elem = null;
        element = null;
        namedItem = null;
        namedItem1 = null;
        Node = null;
        Attr = null;
        Attr1 = null;
        NSMap = null;
        Nodes = null;
        SAMLElem = null;
        EntityDesc = null;
        EntitiesDesc = null;
        if (Element != null) {
            if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) Element).getLocalName(), FElementName) == 0) {
                // Clearing first keeps a reload from appending to lists left by an earlier load.
                clear();
                ((TElXMLCustomElement) this).FXMLElement = Element;
                element = SBXMLSAMLCore.findChildElement(Element, "Signature", "http://www.w3.org/2000/09/xmldsig#");
                if (element != null) {
                    FSigned = true;
                    FSignature = new TElXMLSignature();
                    FSignature.loadFromXML(element);
                    // The signature is only verified when the handler is a
                    // TElSAMLSignatureHandler; otherwise it is parsed but unchecked, and FSigned
                    // is still true.
                    if ((((TElSAMLElement) this).FHandler != null) && (((TElSAMLElement) this).FHandler instanceof TElSAMLSignatureHandler)) {
                        handler = ((TElSAMLElement) this).FHandler;
                        ownerDocument = ((TElXMLDOMNode) Element).getOwnerDocument();
                        // One-slot array used as the out parameter through which unprotect returns
                        // an element.
                        rslt = new TElXMLDOMElement[(0) + 1];
                        if (!handler.unprotect(ownerDocument, Element, rslt)) {
                            throw new EElSAMLError("Element signature is invalid");
                        }
                        element = rslt[0];
                    }
                }

                namedItem = ((TElXMLDOMNode) Element).getAttributes().getNamedItem("validUntil");
                if (namedItem != null) {
                    // Absent validUntil leaves the empty date set by clear.
                    FValidUntil = SBXMLUtils.xmlStringToDateTime(((TElXMLDOMAttr) namedItem).getValue());
                }

                Attr = ((TElXMLDOMNode) Element).getAttributes().getNamedItem("cacheDuration");
                if (Attr != null) {
                    FCacheDuration = ((TElXMLDOMAttr) Attr).getValue();
                }

                namedItem1 = ((TElXMLDOMNode) Element).getAttributes().getNamedItem("ID");
                if (namedItem1 != null) {
                    FID = ((TElXMLDOMAttr) namedItem1).getValue();
                }

                Attr1 = ((TElXMLDOMNode) Element).getAttributes().getNamedItem("Name");
                if (Attr1 != null) {
                    FName = ((TElXMLDOMAttr) Attr1).getValue();
                }

                Elem = SBXMLSAMLCore.findChildElement(Element, "Extensions", "urn:oasis:names:tc:SAML:2.0:metadata");
                if (Elem != null) {
                    Node = ((TElXMLDOMNode) Elem).getFirstChild();
                    while (Node != null) {
                        // Keeps only element children whose namespace differs from the metadata
                        // namespace. Text, comments and metadata-namespace elements are skipped,
                        // and each kept child is wrapped in a generic TElSAMLElement.
                        if ((Node instanceof TElXMLDOMElement) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:SAML:2.0:metadata") != 0)) {
                            SAMLElem = new TElSAMLElement();
                            SAMLElem.loadFromXML((TElXMLDOMElement) Node);
                            FExtensions.add(SAMLElem);
                        }
                        Node = Node.getNextSibling();
                    }
                }

                // Binds the md prefix for the query; the node set and map are freed in finally
                // even if a child load throws.
                NSMap = new TElXMLNamespaceMap();
                try {
                    NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
                    Nodes = ((TElXMLDOMNode) Element).selectNodes("md:EntityDescriptor", NSMap);
                    if (Nodes != null) {
                        i3l = 0;
                        i3h = Nodes.getCount() - 1;
                        for (i3 = i3l; i3 <= i3h; i3++) {
                            EntityDesc = new TElSAMLEntityDescriptorElement();
                            EntityDesc.loadFromXML((TElXMLDOMElement) Nodes.getNode(i3));
                            FEntities.add(EntityDesc);
                        }
                    }

                } finally {
                    objArray = new Object[]{Nodes};
                    SBUtils.freeAndNil(objArray);
                    Nodes = (TElXMLNodeSet) objArray[0];
                    objArray1 = new Object[]{NSMap};
                    SBUtils.freeAndNil(objArray1);
                    NSMap = (TElXMLNamespaceMap) objArray1[0];
                }

                // Second pass for nested EntitiesDescriptor children. Each one is loaded by a new
                // instance of this class, so nesting recurses to any depth.
                NSMap = new TElXMLNamespaceMap();
                try {
                    NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
                    Nodes = ((TElXMLDOMNode) Element).selectNodes("md:EntitiesDescriptor", NSMap);
                    if (Nodes != null) {
                        i2l = 0;
                        i2h = Nodes.getCount() - 1;
                        for (i2 = i2l; i2 <= i2h; i2++) {
                            EntitiesDesc = new TElSAMLEntitiesDescriptorElement();
                            EntitiesDesc.loadFromXML((TElXMLDOMElement) Nodes.getNode(i2));
                            FEntities.add(EntitiesDesc);
                        }
                    }

                } finally {
                    objArray2 = new Object[]{Nodes};
                    SBUtils.freeAndNil(objArray2);
                    Nodes = (TElXMLNodeSet) objArray2[0];
                    objArray3 = new Object[]{NSMap};
                    SBUtils.freeAndNil(objArray3);
                    NSMap = (TElXMLNamespaceMap) objArray3[0];
                }

                // Example: a descriptor holding only Signature and Extensions ends with a count of
                // 0 and is rejected, although its attributes have already been stored.
                if (FEntities.getCount() < 1) {
                    throw new EElSAMLError(725009, "Invalid XML element.");
                }

            } else {
                throw new EElSAMLError(725009, "Invalid XML element.");
            }

        } else {
            throw new EElSAMLError(725003, "No XML element available.");
        }

    }

    /**
     * Builds the element in the given document and returns it without appending it anywhere; the
     * caller places it.
     */
    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement Elem;
        TElXMLDOMElement Sub;
        TElXMLDOMElement result;
        TElSAMLEntitiesDescriptorElement element;
        int i;
        int il;
        int ih;
        int i1l;
        int i1h;
        int i2h;
        Elem = null;
        Sub = null;
        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", FElementName);
        // cacheDuration is written when it is non-empty, and validUntil when it is not the empty
        // date; both may appear together.
        if (FCacheDuration != null) {
            // Null and empty both give length 0, so an empty cacheDuration writes no attribute;
            // the same rule applies to ID and Name below.
            i1h = FCacheDuration.length();
        } else {
            i1h = 0;
        }

        if (i1h > 0) {
            result.setAttribute("cacheDuration", FCacheDuration);
        }
        if (!SBUtils.isEmptyDateTime(FValidUntil)) {
            result.setAttribute("validUntil", SBXMLSAMLCore.dateTimeToString(FValidUntil));
        }

        if (FID != null) {
            i2h = FID.length();
        } else {
            i2h = 0;
        }

        if (i2h > 0) {
            result.setAttribute("ID", FID);
        }

        if (FName != null) {
            ih = FName.length();
        } else {
            ih = 0;
        }

        if (ih > 0) {
            result.setAttribute("Name", FName);
        }

        // The Extensions wrapper is only written when there is at least one extension; each
        // extension uses the one-argument saveToXML.
        if (FExtensions.getCount() > 0) {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "Extensions");
            ((TElXMLDOMNode) result).appendChild(Elem);
            il = 0;
            ih = FExtensions.getCount() - 1;
            i = il;
            for (; i <= ih; i += 1) {
                Sub = ((TElSAMLElement) FExtensions.getItem(i)).saveToXML(Document);
                ((TElXMLDOMNode) Elem).appendChild(Sub);
            }
        }

        // This check comes after attributes and extensions are built, so the partly built element
        // is dropped with the exception.
        if (FEntities.getCount() < 1) {
            throw new EElSAMLError(725009, "Invalid XML element.");
        }

        i1l = 0;
        i1h = FEntities.getCount() - 1;
        i = i1l;
        for (; i <= i1h; i += 1) {
            Elem = ((TElSAMLElement) FEntities.getItem(i)).saveToXML(Document);
            ((TElXMLDOMNode) result).appendChild(Elem);
        }

        // protect runs last, after every child is appended, so it sees the finished element.
        element = this;
        if (element.FSigned && ((TElSAMLElement) element).FHandler != null && ((TElSAMLElement) this).FHandler instanceof TElSAMLSignatureHandler) {
            ((TElSAMLElement) this).FHandler.protect(Document, result);
        }

        return result;
    }

    public boolean getSigned() {
        return FSigned;
    }

    public void setSigned(boolean Value) {
        FSigned = Value;
    }

    public String getID() {
        return FID;
    }

    public void setID(String Value) {
        FID = Value;
    }

    public Date getValidUntil() {
        return FValidUntil;
    }

    public void setValidUntil(Date Value) {
        FValidUntil = Value;
    }

    public String getCacheDuration() {
        return FCacheDuration;
    }

    public void setCacheDuration(String Value) {
        FCacheDuration = Value;
    }

    /**
     * No setter exists; the value is null until a load finds a Signature child.
     */
    public TElXMLSignature getSignature() {
        return FSignature;
    }

    /**
     * Returns the live list, so items added by callers are written by the next saveToXML.
     */
    public ArrayList getExtensions() {
        return FExtensions;
    }

    public String getName() {
        return FName;
    }

    public void setName(String Value) {
        FName = Value;
    }

    /**
     * Live list; saveToXML casts every item to TElSAMLElement, so added items must be of that
     * type.
     */
    public ArrayList getEntities() {
        return FEntities;
    }

    /**
     * Strings start empty and the date at the empty sentinel. Both lists are created once here and
     * reused across loads.
     */
    public TElSAMLEntitiesDescriptorElement() {
        FID = SBStrUtils.EmptyString;
        FValidUntil = SBUtils.emptyDateTime();
        FCacheDuration = SBStrUtils.EmptyString;
        FSignature = null;
        FExtensions = new ArrayList();
        FName = SBStrUtils.EmptyString;
        FEntities = new ArrayList();
    }

}
