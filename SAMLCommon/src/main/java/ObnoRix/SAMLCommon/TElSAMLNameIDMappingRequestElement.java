/*
 * Models a name identifier mapping request. On top of the inherited request fields, it reads one
 * identifier element and a NameIDPolicy child from XML, and writes them back in the same order.
 * loadFromXML fills FNameID with one of three identifier subclasses and then requires a policy,
 * throwing EElSAMLError 725009 when either is absent. saveToXML lets the base type build the
 * element, appends the identifier and then the policy, and finishes with doAfterSave. Destroy and
 * clear share cleanup, so the held objects are released before the base class runs.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

public class TElSAMLNameIDMappingRequestElement extends TElSAMLRequestAbstractType {
    /**
     * After a load this holds a TElSAMLBaseIDElement, TElSAMLNameIDElement or
     * TElSAMLEncryptedIDElement, and it is cast to TElSAMLElement for loading and saving.
     */
    protected TElSAMLID FNameID;
    protected TElSAMLNameIDPolicyElement FNameIDPolicy;

    /**
     * Shared by Destroy and clear, so both release the inherited FID, the identifier and the policy
     * before the base class runs.
     */
    private void cleanup() {
        {
            Object[] _tempobj = new Object[1];
            _tempobj[0] = FNameID;
            // freeAndNil receives the field through a one-slot array, and the slot is read back
            // into the field afterwards.
            SBUtils.freeAndNil(_tempobj);
            FNameID = (TElSAMLID)(_tempobj[0]);
        }
        {
            Object[] _tempobj = new Object[1];
            _tempobj[0] = super.FID;
            SBUtils.freeAndNil(_tempobj);
            super.FID = (String) _tempobj[0];
        }
        {
            Object[] _tempobj = new Object[1];
            _tempobj[0] = FNameIDPolicy;
            SBUtils.freeAndNil(_tempobj);
            FNameIDPolicy = (TElSAMLNameIDPolicyElement)(_tempobj[0]);
        }
    }
    
    public TElSAMLNameIDMappingRequestElement() 
    {
        super.FElementName = "NameIDMappingRequest";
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

        // The base class reads the inherited request content before the identifier and policy
        // children are looked up.
        super.loadFromXML(Element);
        // The identifier is taken from BaseID, NameID or EncryptedID, in that order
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
                    ((TElSAMLElement) FNameID).loadFromXML(Elem);
                }
            } 
            else 
            {
                FNameID = new TElSAMLNameIDElement();
                ((TElSAMLElement) FNameID).loadFromXML(Elem);
            }
        } 
        else 
        {
            FNameID = new TElSAMLBaseIDElement();
            ((TElSAMLElement) FNameID).loadFromXML(Elem);
        }

        // Identifiers are searched in the assertion namespace but the policy in the protocol
        // namespace; a request with an identifier and no policy fails with the same error 725009.
        if (FNameID != null) 
        {
            Elem = SBXMLSAMLCore.findChildElement(Element, "NameIDPolicy", "urn:oasis:names:tc:SAML:2.0:protocol");
            if (Elem == null) throw new EElSAMLError(725009, "Invalid XML element.");
            FNameIDPolicy = new TElSAMLNameIDPolicyElement();
            FNameIDPolicy.loadFromXML(Elem);
        } 
        else throw new EElSAMLError(725009, "Invalid XML element.");

    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
    {
        TElXMLDOMElement Elem = null;
        TElXMLDOMElement result = null;

        result = super.saveToXML(Document, Formatter);
        // FNameID and FNameIDPolicy are both dereferenced, so each must be set by loadFromXML or
        // the setters before saving; the children follow the base content in identifier, policy
        // order.
        result.appendChild(((TElSAMLElement) FNameID).saveToXML(Document, Formatter));
        Elem = FNameIDPolicy.saveToXML(Document, Formatter);
        result.appendChild(Elem);
        doAfterSave(Document, result);
        return result;
    }

    public TElSAMLID getNameID() { TElSAMLID result = null; result = FNameID; return result; }
    public void setNameID(TElSAMLID Value) { FNameID = Value; }

    public TElSAMLNameIDPolicyElement getNameIDPolicy() { TElSAMLNameIDPolicyElement result = null; result = FNameIDPolicy; return result; }
    public void setNameIDPolicy(TElSAMLNameIDPolicyElement Value) { FNameIDPolicy = Value; }


}
