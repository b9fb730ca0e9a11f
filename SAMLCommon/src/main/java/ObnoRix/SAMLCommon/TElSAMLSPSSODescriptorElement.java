/*
 * Represents a SAML metadata SPSSODescriptor, holding two optional signing flags and two lists of
 * child service elements. loadFromXML reads the base part first, then the flags, then assertion
 * consumer services, and reads attribute consuming services only when at least one assertion
 * consumer service was found. saveToXML mirrors that order on top of the element the base class
 * builds. Both directions throw 725009 when the assertion consumer list is empty. cleanup is
 * shared by clear and Destroy.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public class TElSAMLSPSSODescriptorElement extends TElSAMLSSODescriptorType
{
    protected boolean FAuthnRequestsSigned;
    /**
     * Each Use flag decides whether its attribute is written on save; the value field alone never
     * reaches the output.
     */
    protected boolean FUseAuthnRequestsSigned;
    protected boolean FWantAssertionsSigned;
    protected boolean FUseWantAssertionsSigned;
    /**
     * Both lists are created in the constructor and emptied through freeList in cleanup, and
     * Destroy frees the list objects themselves afterwards.
     */
    protected ArrayList FAssertionConsumerServices;
    protected ArrayList FAttributeConsumingServices;

    /**
     * Both clear and Destroy rely on this, so anything it resets is reset on both paths.
     */
    private final void cleanup()
    {
        // Resetting the Use* flags means a cleared element writes neither optional attribute.
        FAuthnRequestsSigned = false;
        FUseAuthnRequestsSigned = false;
        FWantAssertionsSigned = false;
        FUseWantAssertionsSigned = false;
        SBXMLSAMLCore.freeList(FAssertionConsumerServices);
        SBXMLSAMLCore.freeList(FAttributeConsumingServices);
    }

    /**
     * Both lists start empty, so saveToXML throws 725009 until at least one assertion consumer
     * service is added.
     */
    public TElSAMLSPSSODescriptorElement()
    {
        this.FElementName = "SPSSODescriptor";
        FAuthnRequestsSigned = false;
        FUseAuthnRequestsSigned = false;
        FWantAssertionsSigned = false;
        FUseWantAssertionsSigned = false;
        FAssertionConsumerServices = new ArrayList();
        FAttributeConsumingServices = new ArrayList();
    }

    @Override
    public void Destroy()
    {
        // cleanup must run before the lists are freed, because it hands both lists to freeList.
        this.cleanup();
        Object[] holder = new Object[1];
        holder[0] = FAssertionConsumerServices;
        SBUtils.freeAndNil(holder);
        FAssertionConsumerServices = (ArrayList) holder[0];
        Object[] holder1 = new Object[1];
        holder1[0] = FAttributeConsumingServices;
        SBUtils.freeAndNil(holder1);
        FAttributeConsumingServices = (ArrayList) holder1[0];
        // The element name string is released before the base Destroy runs.
        String[] elementName = new String[1];
        system.fpc_initialize_array_unicodestring(elementName, 0);
        String[] elementName1 = elementName;
        elementName1[0] = this.FElementName;
        SBUtils.releaseString(elementName1);
        this.FElementName = elementName1[0];
        super.Destroy();
    }

    @Override
    public void clear()
    {
        // Own fields are reset before the base part; the list objects stay allocated, so the
        // element can be filled or loaded again.
        this.cleanup();
        super.clear();
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElSAMLElement SAMLElem;
        TElXMLDOMNode Attr;
        TElXMLNamespaceMap NSMap;
        TElXMLNodeSet Nodes;
        SAMLElem = null;
        Attr = null;
        Nodes = null;
        // The base class reads its shared descriptor content before this class looks at its own
        // attributes and children.
        super.loadFromXML(Element);
        Attr = ((TElXMLDOMNode) Element).getAttributes().getNamedItem("AuthnRequestsSigned");
        // The Use flag is set only when the attribute exists, so a re-save reproduces its presence
        // or absence.
        if (Attr != null)
        {
            // The attribute text is converted by xmlStrToBool, and the Use flag below records that
            // the attribute was present.
            FAuthnRequestsSigned = SBXMLSAMLCore.xmlStrToBool(((TElXMLDOMAttr) Attr).getValue());
            FUseAuthnRequestsSigned = true;
        }
        Attr = ((TElXMLDOMNode) Element).getAttributes().getNamedItem("WantAssertionsSigned");
        if (Attr != null)
        {
            FWantAssertionsSigned = SBXMLSAMLCore.xmlStrToBool(((TElXMLDOMAttr) Attr).getValue());
            FUseWantAssertionsSigned = true;
        }
        // A fresh namespace map is built for each selection and freed with the node set in the
        // finally block.
        NSMap = new TElXMLNamespaceMap();
        try {
            NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
            // Only direct md:AssertionConsumerService children in the SAML 2.0 metadata namespace
            // are matched. The prefix is local to this map.
            Nodes = ((TElXMLDOMNode) Element).selectNodes("md:AssertionConsumerService", NSMap);
            if (Nodes != null)
            {
                // The loop runs from 0 to Count - 1, so an empty node set adds nothing; with 3
                // matches, i takes 0, 1 and 2.
                for (int stop6 = Nodes.getCount() - 1, i = 0; i <= stop6; i++)
                {
                    SAMLElem = new TElSAMLAssertionConsumerServiceElement();
                    SAMLElem.loadFromXML((TElXMLDOMElement) Nodes.getNode(i));
                    FAssertionConsumerServices.add(SAMLElem);
                }
            }
        } finally {
            // These frees run even when a child's loadFromXML throws; children added before the
            // failure stay in the list.
            Object[] holder38 = new Object[1];
            holder38[0] = Nodes;
            SBUtils.freeAndNil(holder38);
            Nodes = (TElXMLNodeSet) holder38[0];
            Object[] holder40 = new Object[1];
            holder40[0] = NSMap;
            SBUtils.freeAndNil(holder40);
            NSMap = (TElXMLNamespaceMap) holder40[0];
        }
        // At least one assertion consumer service is required. Without one, loading fails with
        // 725009, and attribute consuming services are not read at all.
        if (FAssertionConsumerServices.getCount() >= 1)
        {
            NSMap = new TElXMLNamespaceMap();
            try {
                NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
                Nodes = ((TElXMLDOMNode) Element).selectNodes("md:AttributeConsumingService", NSMap);
                if (Nodes != null)
                {
                    for (int stop49 = Nodes.getCount() - 1, i = 0; i <= stop49; i++)
                    {
                        SAMLElem = new TElSAMLAttributeConsumingServiceElement();
                        SAMLElem.loadFromXML((TElXMLDOMElement) Nodes.getNode(i));
                        FAttributeConsumingServices.add(SAMLElem);
                    }
                }
            } finally {
                Object[] holder83 = new Object[1];
                holder83[0] = Nodes;
                SBUtils.freeAndNil(holder83);
                Nodes = (TElXMLNodeSet) holder83[0];
                Object[] holder85 = new Object[1];
                holder85[0] = NSMap;
                SBUtils.freeAndNil(holder85);
                NSMap = (TElXMLNamespaceMap) holder85[0];
            }
        }
        else
        {
            // When this is thrown, the base part and both flags have already been loaded into this
            // object.
            throw new EElSAMLError(725009, "Invalid XML element.");
        }
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMElement Elem;
        Elem = null;
        // The base class creates the element, and the optional attributes and children below are
        // added to it.
        result = super.saveToXML(Document, Formatter);
        if (FUseAuthnRequestsSigned)
            result.setAttribute("AuthnRequestsSigned", SBXMLSAMLCore.boolToXMLStr(FAuthnRequestsSigned));
        if (FUseWantAssertionsSigned)
            result.setAttribute("WantAssertionsSigned", SBXMLSAMLCore.boolToXMLStr(FWantAssertionsSigned));
        // Same rule as loading: an empty assertion consumer list makes saving fail instead of
        // writing an incomplete descriptor.
        if (FAssertionConsumerServices.getCount() >= 1)
        {
            for (int stop35 = FAssertionConsumerServices.getCount() - 1, i = 0; i <= stop35; i++)
            {
                // With auto-assigned indexes, each service is numbered by list position starting
                // at 1. The third service gets Index 3, which replaces any loaded value.
                if (super.FAutoAssignIndexes)
                    ((TElSAMLAssertionConsumerServiceElement) FAssertionConsumerServices.getItem(i)).set_Index(i + 1);
                // Children are saved with the single-argument saveToXML, so the Formatter passed
                // here is not handed on to them.
                Elem = ((TElSAMLElement) FAssertionConsumerServices.getItem(i)).saveToXML(Document);
                ((TElXMLDOMNode) result).appendChild(Elem);
            }
            // Attribute consuming services are written after all assertion consumer services, in
            // list order.
            for (int stop48 = FAttributeConsumingServices.getCount() - 1, i = 0; i <= stop48; i++)
            {
                Elem = ((TElSAMLElement) FAttributeConsumingServices.getItem(i)).saveToXML(Document);
                ((TElXMLDOMNode) result).appendChild(Elem);
            }
        }
        else
        {
            throw new EElSAMLError(725009, "Invalid XML element.");
        }
        return result;
    }

    /**
     * The stored value is returned even when UseAuthnRequestsSigned is false and the attribute
     * would not be written.
     */
    public boolean getAuthnRequestsSigned()
    {
        boolean result = false;
        result = FAuthnRequestsSigned;
        return result;
    }

    public void setAuthnRequestsSigned(boolean value)
    {
        FAuthnRequestsSigned = value;
    }

    public boolean getUseAuthnRequestsSigned()
    {
        boolean result = false;
        result = FUseAuthnRequestsSigned;
        return result;
    }

    /**
     * Setting this to true makes saveToXML write the attribute with the current
     * AuthnRequestsSigned value, which is false unless set or loaded.
     */
    public void setUseAuthnRequestsSigned(boolean value)
    {
        FUseAuthnRequestsSigned = value;
    }

    public boolean getWantAssertionsSigned()
    {
        boolean result = false;
        result = FWantAssertionsSigned;
        return result;
    }

    public void setWantAssertionsSigned(boolean value)
    {
        FWantAssertionsSigned = value;
    }

    public boolean getUseWantAssertionsSigned()
    {
        boolean result = false;
        result = FUseWantAssertionsSigned;
        return result;
    }

    /**
     * Setting this to true makes saveToXML write WantAssertionsSigned with the current value,
     * false by default.
     */
    public void setUseWantAssertionsSigned(boolean value)
    {
        FUseWantAssertionsSigned = value;
    }

    /**
     * The live list is returned, not a copy, so items added here are written by saveToXML and
     * emptied by clear.
     */
    public ArrayList getAssertionConsumerServices()
    {
        ArrayList result = null;
        result = FAssertionConsumerServices;
        return result;
    }

    public ArrayList getAttributeConsumingServices()
    {
        ArrayList result = null;
        result = FAttributeConsumingServices;
        return result;
    }

}
