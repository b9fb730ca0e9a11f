/*
 * Models a name identifier mapping response that adds one identifier to the inherited status
 * response. The identifier is read from a NameID or EncryptedID child in the assertion namespace
 * and is appended after the base content on save. Unlike the request element, this one does not
 * accept BaseID and has no policy. Destroy and clear both release FID and the identifier through
 * cleanup before the base class runs.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

public class TElSAMLNameIDMappingResponseElement extends TElSAMLStatusResponseType {
    protected TElSAMLID FNameID;


    private void cleanup() {
        {
            Object[] _tempobj = new Object[1];
            _tempobj[0] = super.FID;
            SBUtils.freeAndNil(_tempobj);
            super.FID = (String) _tempobj[0];
        }
        {
            Object[] _tempobj = new Object[1];
            _tempobj[0] = FNameID;
            SBUtils.freeAndNil(_tempobj);
            FNameID = (TElSAMLID) _tempobj[0];
        }
    }
    
    public TElSAMLNameIDMappingResponseElement() 
    {
        super.FElementName = "NameIDMappingResponse";
    }

    public void Destroy() 
    {
        cleanup();
        super.Destroy();
    }
    
    public void clear() 
    {
        cleanup();
        super.clear();
    }

    public void loadFromXML(TElXMLDOMElement Element) 
    {
        TElXMLDOMElement Elem = null;

        super.loadFromXML(Element);
        Elem = SBXMLSAMLCore.findChildElement(Element, "NameID", "urn:oasis:names:tc:SAML:2.0:assertion");
        // NameID is tried before EncryptedID, so when both are present the plain identifier is the
        // one loaded.
        if (Elem == null) {
            Elem = SBXMLSAMLCore.findChildElement(Element, "EncryptedID", "urn:oasis:names:tc:SAML:2.0:assertion");
            if (Elem != null) 
            {
                FNameID = new TElSAMLEncryptedIDElement();
                ((TElSAMLElement) FNameID).loadFromXML(Elem);
            }

        } 
        else 
        {
            FNameID = new TElSAMLNameIDElement();
            ((TElSAMLElement) FNameID).loadFromXML(Elem);
        }

        // If FNameID is still null here, as when neither child exists on a fresh object, error
        // 725009 is raised after the base content has already been read.
        if (FNameID == null) throw new EElSAMLError(725009, "Invalid XML element.");
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
    {
        TElXMLDOMElement Elem = null;
        TElXMLDOMElement result = null;

        result = super.saveToXML(Document, Formatter);
        // FNameID must be set before saving, because it is cast and dereferenced here.
        Elem = ((TElSAMLElement) FNameID).saveToXML(Document, Formatter);
        result.appendChild(Elem);
        doAfterSave(Document, result);
        return result;
    }

    public TElSAMLID getNameID() { TElSAMLID result = null; result = FNameID; return result; }
    public void setNameID(TElSAMLID Value) { FNameID = Value; }


}
