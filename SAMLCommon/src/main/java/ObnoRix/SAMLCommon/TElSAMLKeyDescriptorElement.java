/*
 * Reads and writes a SAML 2.0 metadata KeyDescriptor: a key use value, an optional XML-signature
 * KeyInfo and a list of encryption methods. loadFromXML checks the element's local name and calls
 * clear to drop earlier state. It then reads the "use" attribute, the KeyInfo child and every
 * md:EncryptionMethod child. saveToXML writes the same parts back in that order. init replaces the
 * KeyInfo with one built from an X.509 certificate.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;
import ObnoRix.XMLSecurity.TElXMLKeyInfo;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;

import org.freepascal.rtl.system;

public class TElSAMLKeyDescriptorElement extends TElSAMLElement 
{
    
	/**
	 * Starts as skuNone; saveToXML writes the "use" attribute only when the ordinal of this value
	 * is not 0.
	 */
	protected TSBSAMLKeyUse FUse;
    
	protected TElXMLKeyInfo FKeyInfo;
    
	/**
	 * Created once in the constructor and freed only in Destroy. It holds
	 * TElSAMLEncryptionMethodType entries, which saveToXML casts back without checking.
	 */
	protected ArrayList FEncryptionMethods;
    
    /**
     * freeAndNil takes a one-element array so it can set the field to null through it. This leaves
     * FKeyInfo null, so saveToXML skips it until it is set again.
     */
    private void cleanup()
    {
		Object[] copy_FKeyInfo = new Object[1];
		copy_FKeyInfo[0] = FKeyInfo;
        SBUtils.freeAndNil(copy_FKeyInfo);
		FKeyInfo = (TElXMLKeyInfo)(copy_FKeyInfo[0]);
        // loadFromXML adds new entries to this same list right after clear, so the list object
        // must stay usable here. Destroy frees it separately.
        SBXMLSAMLCore.freeList(FEncryptionMethods);
    }
    
    public TElSAMLKeyDescriptorElement()
    {
        FUse = TSBSAMLKeyUse.skuNone;
        FEncryptionMethods = new ArrayList();
    }
    
    public void Destroy()
    {
        cleanup();
		Object[] copy_FEncryptionMethods = new Object[1];
		copy_FEncryptionMethods[0] = FEncryptionMethods;
        SBUtils.freeAndNil(copy_FEncryptionMethods);
		FEncryptionMethods = (ArrayList)(copy_FEncryptionMethods[0]);
        super.Destroy();
    }
    
    public void clear()
    {
        cleanup();
        super.clear();
    }
    
    /**
     * Throws 725003 for a null element and 725009 for any local name other than KeyDescriptor. The
     * element's namespace is not checked, and "use" is looked up without a namespace.
     */
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMElement Elem = null;
        TElXMLDOMNode Attr = null;
        TElXMLNamespaceMap NSMap = null;
        TElXMLNodeSet Nodes = null;
        TElSAMLEncryptionMethodType SAMLElem = null;
        int I = 0;
        
        SAMLElem = null;
        if (Element != null)
        {
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "KeyDescriptor") == 0)
			{
				clear();
				FXMLElement = Element;
				Attr = Element.getAttributes().getNamedItem("use");
				if (Attr != null)
					FUse = SBXMLSAMLMetadata.strToKeyUsage(((TElXMLDOMAttr)Attr).getValue());
				// The KeyInfo child is matched only in the xmldsig namespace. If it is absent,
				// FKeyInfo stays null after clear.
				Elem = SBXMLSAMLCore.findChildElement(Element, "KeyInfo", "http://www.w3.org/2000/09/xmldsig#");
				if (Elem != null)
				{
					FKeyInfo = new TElXMLKeyInfo();
					FKeyInfo.loadFromXML(Elem);
				}
				NSMap = new TElXMLNamespaceMap();
				try
				{
					NSMap.addNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
					// The "md" prefix is bound only in this map, so the query matches
					// EncryptionMethod children in the metadata namespace.
					Nodes = Element.selectNodes("md:EncryptionMethod", NSMap);
					if (Nodes != null)
						for(I = 0; I <= Nodes.getCount() - 1; I++)
						{
							SAMLElem = new TElSAMLEncryptionMethodType();
							SAMLElem.loadFromXML((TElXMLDOMElement)Nodes.getNode(I));
							FEncryptionMethods.add(SAMLElem);
						}
				}
				finally
				{
					// Runs even when one entry fails to load: the node set and the map are freed,
					// and entries already added stay in the list.
					Object[] copy_Nodes = new Object[1];
					copy_Nodes[0] = Nodes;
					SBUtils.freeAndNil(copy_Nodes);
					Nodes = (TElXMLNodeSet)(copy_Nodes[0]);
					Object[] copy_NSMap = new Object[1];
					copy_NSMap[0] = NSMap;
					SBUtils.freeAndNil(copy_NSMap);
					NSMap = (TElXMLNamespaceMap)(copy_NSMap[0]);
				}
			}
			else
				throw new EElSAMLError(725009, "Invalid XML element.");
        }
        else
            throw new EElSAMLError(725003, "No XML element available.");
    }
    
    /**
     * The element is always created in the metadata namespace, whatever namespace it was loaded
     * from. Each encryption method is appended after the KeyInfo, in list order.
     */
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMElement Elem = null;
        int I = 0;
        
        Elem = null;
        result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:metadata", "KeyDescriptor");
        if (FUse.fpcOrdinal() != 0)
            result.setAttribute("use", SBXMLSAMLMetadata.keyUsageToStr(FUse));
        if (FKeyInfo != null)
        {
            Elem = FKeyInfo.saveToXML(Document);
            result.appendChild(Elem);
        }
        for(I = 0; I <= FEncryptionMethods.getCount() - 1; I++)
        {
            Elem = ((TElSAMLEncryptionMethodType)FEncryptionMethods.getItem(I)).saveToXML(Document);
            result.appendChild(Elem);
        }
        return result;
    }
    
    /**
     * Any existing KeyInfo is freed before the new one is built; use and encryption methods are
     * left as they are. The certificate goes in as X509 data with no key value.
     */
    public final void init(TElX509Certificate Cert)
    {
        TElXMLKeyInfoX509Data X509Data = null;
        
        X509Data = null;
        if (FKeyInfo != null)
			{
				Object[] copy_FKeyInfo = new Object[1];
				copy_FKeyInfo[0] = FKeyInfo;
            SBUtils.freeAndNil(copy_FKeyInfo);
				FKeyInfo = (TElXMLKeyInfo)(copy_FKeyInfo[0]);
			}
        X509Data = new TElXMLKeyInfoX509Data(false);
        X509Data.setCertificate(Cert);
        X509Data.setIncludeKeyValue(false);
        X509Data.setIncludeDataParams((short) 8);
        FKeyInfo = new TElXMLKeyInfo();
        FKeyInfo.setKeyData(X509Data);
    }
    
    public TSBSAMLKeyUse getUse() {return FUse;}
	public void setUse(TSBSAMLKeyUse Value) {FUse = Value;}
    
    public TElXMLKeyInfo getKeyInfo() {return FKeyInfo;}
	/**
	 * The reference is stored as given; cleanup later frees whatever is held here on clear or
	 * Destroy.
	 */
	public void setKeyInfo(TElXMLKeyInfo Value) {FKeyInfo = Value;}
    
    public ArrayList getEncryptionMethods() {return FEncryptionMethods;}
	public void setEncryptionMethods(ArrayList Value) {FEncryptionMethods = Value;}
}
