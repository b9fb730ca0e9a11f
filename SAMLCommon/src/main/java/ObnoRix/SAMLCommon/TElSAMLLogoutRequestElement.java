/*
 * Builds and parses a SAML 2.0 LogoutRequest on top of the shared request handling of its base
 * type. loadFromXML lets the base type read the common parts first. It then reads the optional
 * Reason and NotOnOrAfter attributes and one subject identifier, then every samlp:SessionIndex
 * child. saveToXML does the same in reverse and calls doAfterSave last. The session index list
 * lives from construction to Destroy, while clear only empties it.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import java.util.Date;

import org.freepascal.rtl.system;

//request for termination


public class TElSAMLLogoutRequestElement extends TElSAMLRequestAbstractType 
{
    
	protected String FReason; // string; optional to notify recipient.
    
	protected Date FNotOnOrAfter; // dateTime; optional expiry
    
	protected TElSAMLID FNameID; // required for helping recipient identify the subject. BaseID, NameID or EncryptedID
    
	/**
	 * Created in the constructor and never replaced, since there is no setter. Callers edit this
	 * list in place.
	 */
	protected TElStringList FSessionIndexes; // strings; optional identifying session at the IDP.
    
    /**
     * Releases the identifier, the reason and the expiry and empties the session index list; the
     * list object itself lives until Destroy.
     */
    private void cleanup()
    {
		Object[] copy_FNameID = new Object[1];
		copy_FNameID[0] = FNameID;
		SBUtils.freeAndNil(copy_FNameID);
		FNameID = (TElSAMLID)(copy_FNameID[0]);
        String[] copy_FReason = new String[1];
		system.fpc_initialize_array_unicodestring(copy_FReason, 0);
		copy_FReason[0] = FReason;
        SBUtils.releaseString(copy_FReason);
		FReason = copy_FReason[0];
        FNotOnOrAfter = null;
        FSessionIndexes.clear();
    }
    
    /**
     * Only this subclass sets the element name, to LogoutRequest.
     */
    public TElSAMLLogoutRequestElement()
    {
        FSessionIndexes = new TElStringList();
        FElementName = "LogoutRequest";
    }
    
    public void Destroy()
    {
        cleanup();
		Object[] copy_FSessionIndexes = new Object[1];
		copy_FSessionIndexes[0] = FSessionIndexes;
        SBUtils.freeAndNil(copy_FSessionIndexes);
		FSessionIndexes = (TElStringList)(copy_FSessionIndexes[0]);
        super.Destroy();
    }
    
    public void clear()
    {
        cleanup();
        super.clear();
    }
    
    /**
     * The base type reads the common request content first, then the attributes and children of
     * this type are added on top.
     */
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMElement Elem = null;
        TElXMLDOMNode Attr = null;
        TElXMLNamespaceMap NSMap = null;
        TElXMLNodeSet Nodes = null;
        int I = 0;
        

        super.loadFromXML(Element);
        NSMap = null;
        Attr = Element.getAttributes().getNamedItem("Reason");
        if (Attr != null)
            FReason = ((TElXMLDOMAttr)Attr).getValue();
        Attr = Element.getAttributes().getNamedItem("NotOnOrAfter");
        if (Attr != null)
            FNotOnOrAfter = SBXMLUtils.xmlStringToDateTime(((TElXMLDOMAttr)Attr).getValue());
        // Tries BaseID first, then NameID, then EncryptedID, and only the first one found is
        // loaded. If both BaseID and NameID are present, the NameID is ignored.
        Elem = SBXMLSAMLCore.findChildElement(Element, "BaseID", "urn:oasis:names:tc:SAML:2.0:assertion");
        if (Elem == null)
        {
            Elem = SBXMLSAMLCore.findChildElement(Element, "NameID", "urn:oasis:names:tc:SAML:2.0:assertion");
            if (Elem == null)
            {
                Elem = SBXMLSAMLCore.findChildElement(Element, "EncryptedID", "urn:oasis:names:tc:SAML:2.0:assertion");
                if (Elem != null)
                {
                    FNameID = new TElSAMLEncryptedIDElement();
                    FNameID.loadFromXML(Elem);
                }
            }
            else
            {
                FNameID = new TElSAMLNameIDElement();
                FNameID.loadFromXML(Elem);
            }
        }
        else
        {
            FNameID = new TElSAMLBaseIDElement();
            FNameID.loadFromXML(Elem);
        }
        // An identifier is required, and without one the method throws 725009. Reason and
        // NotOnOrAfter are already set by that point, and no session indexes are read.
        if (FNameID != null)
        {
            NSMap = new TElXMLNamespaceMap();
            try
            {
                NSMap.addNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
                // The text of each SessionIndex child is appended in document order.
                Nodes = Element.selectNodes("samlp:SessionIndex", NSMap);
                if (Nodes != null)
                    for(I = 0; I <= Nodes.getCount() - 1; I++)
						FSessionIndexes.add(((TElXMLDOMElement)Nodes.getNode(I)).getTextContent());
            }
            finally
            {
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
    
    /**
     * FNameID is called without a null check, so it must be set before saving. Reason is written
     * only when it is not empty.
     */
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMElement Elem = null;
        int I = 0;
        
        Elem = null;
        result = null;
        result = super.saveToXML(Document, Formatter);
        if (system.fpc_unicodestr_compare_equal(FReason, SBStrUtils.EmptyString) != 0)
            result.setAttribute("Reason", FReason);
        // Uses isEmptyDateTime rather than a null check to decide whether to write the attribute.
        if (!SBUtils.isEmptyDateTime(FNotOnOrAfter))
            result.setAttribute("NotOnOrAfter", SBXMLSAMLCore.dateTimeToString(FNotOnOrAfter));
        Elem = FNameID.saveToXML(Document, Formatter);
        result.appendChild(Elem);
        for(I = 0; I <= FSessionIndexes.getCount() - 1; I++)
        {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "SessionIndex");
            Elem.setTextContent(FSessionIndexes.getString(I));
            result.appendChild(Elem);
        }
        // Called after every child is appended, so it sees the finished element.
        doAfterSave(Document, result);
        return result;
    }
    
    public TElSAMLID getNameID() {return FNameID;}
	/**
	 * The reference is stored as given, and cleanup frees it on clear or Destroy.
	 */
	public void setNameID(TElSAMLID Value) {FNameID = Value;}
    
    public String getReason() {return FReason;}
	public void setReason(String Value) {FReason = Value;}
    
    public Date getNotOnOrAfter() {return FNotOnOrAfter;}
	public void setNotOnOrAfter(Date Value) {FNotOnOrAfter = Value;}
    
    public TElStringList getSessionIndexes() {return FSessionIndexes;}
}
