/*
 * Models the SSO descriptor role of SAML 2.0 metadata. It extends the inherited role descriptor
 * with artifact resolution, single logout and manage-name-ID service endpoints, plus name ID
 * format strings. loadFromXML lets the base class read first, then gathers each child kind under
 * the metadata namespace into its list. saveToXML lets the base build the element, then appends
 * the lists in a fixed order. clear and Destroy both go through cleanup.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

public class TElSAMLSSODescriptorType extends TElSAMLRoleDescriptorElement {
    /**
     * Items must be TElSAMLArtifactResolutionServiceElement, because saveToXML casts each one to
     * that type when AutoAssignIndexes is on; any other type here throws ClassCastException.
     */
    protected ArrayList FArtifactResolutionServices = new ArrayList();
    protected ArrayList FSingleLogoutServices = new ArrayList();
    protected ArrayList FManageNameIDServices = new ArrayList();
    protected TElStringList FNameIDFormats = new TElStringList();
    /**
     * When true, which is the default, saveToXML overwrites each artifact resolution service's
     * Index with its 1-based list position.
     */
    protected boolean FAutoAssignIndexes = true;

    /**
     * The service lists go through SBXMLSAMLCore.freeList, while the format strings are only
     * cleared; the list objects themselves are freed only by Destroy.
     */
    private final void cleanup() {
        SBXMLSAMLCore.freeList(FArtifactResolutionServices);
        SBXMLSAMLCore.freeList(FSingleLogoutServices);
        SBXMLSAMLCore.freeList(FManageNameIDServices);
        FNameIDFormats.clear();
    }

    @Override
    public void Destroy() {
        cleanup();
        // The one-element array lets freeAndNil replace the reference it frees, and the field is
        // reloaded from the array afterwards.
        Object[] os = new Object[1];
        os[0] = FArtifactResolutionServices;
        SBUtils.freeAndNil(os);
        FArtifactResolutionServices = (ArrayList) os[0];
        Object[] os1 = new Object[1];
        os1[0] = FSingleLogoutServices;
        SBUtils.freeAndNil(os1);
        FSingleLogoutServices = (ArrayList) os1[0];
        Object[] os2 = new Object[1];
        os2[0] = FManageNameIDServices;
        SBUtils.freeAndNil(os2);
        FManageNameIDServices = (ArrayList) os2[0];
        Object[] os3 = new Object[1];
        os3[0] = FNameIDFormats;
        SBUtils.freeAndNil(os3);
        FNameIDFormats = (TElStringList) os3[0];
        super.Destroy();
    }

    @Override
    public void clear() {
        cleanup();
        super.clear();
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element) {
        TElXMLNodeSet Nodes = null;
        // The base reads the inherited content first; the four passes below add to the lists
        // without clearing them themselves.
        super.loadFromXML(Element);
        // Each pass builds its own map binding md to the metadata namespace, and frees it along
        // with the node set in finally, even if a child fails to load.
        TElXMLNamespaceMap NSMap = new TElXMLNamespaceMap();
        try {
            NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");

            Nodes = ((TElXMLDOMNode) Element).selectNodes("md:ArtifactResolutionService", NSMap);
            if (Nodes != null) {
                // An empty node set skips the loop; for example, three
                // md:ArtifactResolutionService nodes yield three new list entries.
                for (int i = 0; i <= Nodes.getCount() - 1; i++) {
                    TElSAMLArtifactResolutionServiceElement SAMLElem = new TElSAMLArtifactResolutionServiceElement();
                    SAMLElem.loadFromXML((TElXMLDOMElement) Nodes.getNode(i));
                    FArtifactResolutionServices.add(SAMLElem);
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

        NSMap = new TElXMLNamespaceMap();
        try {
            NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");

            Nodes = ((TElXMLDOMNode) Element).selectNodes("md:SingleLogoutService", NSMap);
            if (Nodes != null) {
                for (int i = 0; i <= Nodes.getCount() - 1; i++) {
                    TElSAMLSingleLogoutServiceElement SAMLElem = new TElSAMLSingleLogoutServiceElement();
                    SAMLElem.loadFromXML((TElXMLDOMElement) Nodes.getNode(i));
                    FSingleLogoutServices.add(SAMLElem);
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

        NSMap = new TElXMLNamespaceMap();
        try {
            NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");

            Nodes = ((TElXMLDOMNode) Element).selectNodes("md:ManageNameIDService", NSMap);
            if (Nodes != null) {
                for (int i = 0; i <= Nodes.getCount() - 1; i++) {
                    TElSAMLManageNameIDServiceElement SAMLElem = new TElSAMLManageNameIDServiceElement();
                    SAMLElem.loadFromXML((TElXMLDOMElement) Nodes.getNode(i));
                    FManageNameIDServices.add(SAMLElem);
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

        NSMap = new TElXMLNamespaceMap();
        try {
            NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");

            Nodes = ((TElXMLDOMNode) Element).selectNodes("md:NameIDFormat", NSMap);
            if (Nodes != null) {
                for (int i = 0; i <= Nodes.getCount() - 1; i++) {
                    // Only the text content of each NameIDFormat node is kept.
                    FNameIDFormats.add(((TElXMLDOMElement) Nodes.getNode(i)).getTextContent());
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
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement Elem = null;
        TElXMLDOMElement result = null;
        // Children are appended after the base content in this order: artifact resolution, single
        // logout, manage name ID, then name ID formats.
        result = super.saveToXML(Document, Formatter);
        for (int i = 0; i <= FArtifactResolutionServices.getCount() - 1; i++) {
            // With three services they get Index 1, 2 and 3, replacing any values that were loaded
            // from XML.
            if (FAutoAssignIndexes) {
                // Indexes are assigned starting from 1
                ((TElSAMLArtifactResolutionServiceElement) FArtifactResolutionServices.getItem(i)).set_Index((i + 1));
            }

            // The one-argument saveToXML is used, so Formatter is not passed on to service
            // children.
            Elem = ((TElSAMLElement) FArtifactResolutionServices.getItem(i)).saveToXML(Document);
            ((TElXMLDOMNode) result).appendChild(Elem);
        }
        for (int i = 0; i <= FSingleLogoutServices.getCount() - 1; i++) {
            Elem = ((TElSAMLElement) FSingleLogoutServices.getItem(i)).saveToXML(Document);
            ((TElXMLDOMNode) result).appendChild(Elem);
        }
        for (int i = 0; i <= FManageNameIDServices.getCount() - 1; i++) {
            Elem = ((TElSAMLElement) FManageNameIDServices.getItem(i)).saveToXML(Document);
            ((TElXMLDOMNode) result).appendChild(Elem);
        }
        for (int i = 0; i <= FNameIDFormats.getCount() - 1; i++) {
            // Name ID formats have no element class, so each string becomes a metadata-namespace
            // NameIDFormat element holding it as text.
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "NameIDFormat");

            Elem.setTextContent(FNameIDFormats.getString(i));
            ((TElXMLDOMNode) result).appendChild(Elem);
        }
        return result;
    }

    /**
     * These getters return the internal lists themselves, so changes made through them are written
     * by saveToXML and released by clear and Destroy.
     */
    public ArrayList getArtifactResolutionServices() {
        return FArtifactResolutionServices;
    }

    public ArrayList getSingleLogoutServices() {
        return FSingleLogoutServices;
    }

    public ArrayList getManageNameIDService() {
        return FManageNameIDServices;
    }

    public TElStringList getNameIDFormats() {
        return FNameIDFormats;
    }

    public boolean getAutoAssignIndexes() {
        return FAutoAssignIndexes;
    }

    public void setAutoAssignIndexes(boolean Value) {
        FAutoAssignIndexes = Value;
    }
}
