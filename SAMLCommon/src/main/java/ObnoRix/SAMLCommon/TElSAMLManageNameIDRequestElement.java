/*
 * Models a SAML ManageNameIDRequest, which carries a required name identifier (a plain NameID or
 * an EncryptedID) plus one change instruction taken from NewID, NewEncryptedID or Terminate.
 * loadFromXML lets the base request type read its part first, then fills the four fields and
 * rejects the element if a required piece is absent. saveToXML appends the same pieces under the
 * base element and then calls doAfterSave. cleanup is shared by clear and Destroy and hands every
 * owned child object to SBUtils.freeAndNil, so objects passed to the setters end up released
 * there.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLManageNameIDRequestElement extends TElSAMLRequestAbstractType
{
    /**
     * After a load this holds either a TElSAMLNameIDElement or a TElSAMLEncryptedIDElement; both
     * are driven through the TElSAMLElement cast.
     */
    protected TElSAMLID FNameID;
    /**
     * Treated as absent when it matches SBStrUtils.EmptyString, both in the load check and in
     * saveToXML.
     */
    protected String FNewID;
    protected TElSAMLEncryptedElement FNewEncryptedID;
    protected TElSAMLElement FTerminate;
    private void cleanup()
    {
        // freeAndNil/releaseString take their argument by reference through a one-element array
        Object[] idRef = new Object[] { FNameID };
        SBUtils.freeAndNil(idRef);
        FNameID = (TElSAMLID) idRef[0];
        Object[] encryptedIDRef = new Object[] { FNewEncryptedID };
        SBUtils.freeAndNil(encryptedIDRef);
        FNewEncryptedID = (TElSAMLEncryptedElement) encryptedIDRef[0];
        Object[] terminateRef = new Object[] { FTerminate };
        SBUtils.freeAndNil(terminateRef);
        FTerminate = (TElSAMLElement) terminateRef[0];
        String[] newIDRef = new String[] { FNewID };
        SBUtils.releaseString(newIDRef);
        FNewID = newIDRef[0];
    }

    public TElSAMLManageNameIDRequestElement()
    {
        super();
        // Assigned after super() so it replaces whatever name the base constructor set.
        super.FElementName = "ManageNameIDRequest";
    }

    public void Destroy()
    {
        cleanup();
        super.Destroy();
    }

    public /*override*/ void clear()
    {
        cleanup();
        super.clear();
    }

    public /*override*/ void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMElement LocalElement = null;
        TElXMLDOMElement Elem = null;
        // The base request type reads the element before any name identifier lookup happens here.
        super.loadFromXML(Element);
        // NameID is tried first and EncryptedID is consulted only when no NameID child exists, so
        // an element carrying both yields the plain NameID.
        LocalElement = SBXMLSAMLCore.findChildElement(Element, "NameID", "urn:oasis:names:tc:SAML:2.0:assertion");
        if (LocalElement == null)
        {
            LocalElement = SBXMLSAMLCore.findChildElement(Element, "EncryptedID", "urn:oasis:names:tc:SAML:2.0:assertion");
            if (LocalElement != null)
            {
                FNameID = new TElSAMLEncryptedIDElement();
                ((TElSAMLElement) FNameID).loadFromXML(LocalElement);
            }
        }
        else
        {
            FNameID = new TElSAMLNameIDElement();
            ((TElSAMLElement) FNameID).loadFromXML(LocalElement);
        }
        // Neither identifier form was found, and the name identifier is mandatory.
        if (FNameID == null)
        {
            throw new EElSAMLError(725009, "Invalid XML element.");
        }
        // NewID, NewEncryptedID and Terminate are tried in that order, and each later lookup runs
        // only while Elem is still null, so the first one found wins; for example, an element with
        // both NewID and Terminate leaves FTerminate unset.
        Elem = SBXMLSAMLCore.findChildElement(Element, "NewID", "urn:oasis:names:tc:SAML:2.0:protocol");
        if (Elem != null)
        {
            FNewID = Elem.getTextContent();
        }
        if (Elem == null)
        {
            Elem = SBXMLSAMLCore.findChildElement(Element, "NewEncryptedID", "urn:oasis:names:tc:SAML:2.0:protocol");
            if (Elem != null)
            {
                FNewEncryptedID = new TElSAMLEncryptedElement();
                FNewEncryptedID.loadFromXML(Elem);
            }
        }
        if (Elem == null)
        {
            Elem = SBXMLSAMLCore.findChildElement(Element, "Terminate", "urn:oasis:names:tc:SAML:2.0:protocol");
            if (Elem != null)
            {
                FTerminate = new TElSAMLElement();
                FTerminate.loadFromXML(Elem);
            }
        }
        // At least one change instruction must have been read; a NewID child whose text equals
        // SBStrUtils.EmptyString counts as missing here, so the element is rejected.
        if (system.fpc_unicodestr_compare_equal(FNewID, SBStrUtils.EmptyString) == 0 && FNewEncryptedID == null && FTerminate == null)
        {
            throw new EElSAMLError(725009, "Invalid XML element.");
        }
    }

    public /*override*/ TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement Elem = null;
        TElXMLDOMElement result = null;
        result = super.saveToXML(Document, Formatter);
        // FNameID must be assigned before saving, because it is written unconditionally as the
        // first child.
        Elem = ((TElSAMLElement) FNameID).saveToXML(Document, Formatter);
        result.appendChild(Elem);
        // The three change instructions are each written only when set, in the same order
        // loadFromXML looks for them; nothing here limits them to one, so the caller decides which
        // are present.
        if (system.fpc_unicodestr_compare_equal(FNewID, SBStrUtils.EmptyString) != 0)
        {
            Elem = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "NewID");
            Elem.setTextContent(FNewID);
            result.appendChild(Elem);
        }
        if (FNewEncryptedID != null)
        {
            Elem = FNewEncryptedID.saveToXML(Document, Formatter);
            result.appendChild(Elem);
        }
        if (FTerminate != null)
        {
            Elem = FTerminate.saveToXML(Document, Formatter);
            result.appendChild(Elem);
        }
        // Called after every child is appended, so it receives the finished element.
        doAfterSave(Document, result);
        return result;
    }

    public TElSAMLID getNameID()
    {
        TElSAMLID result = null;
        result = FNameID;
        return result;
    }

    public void setNameID(TElSAMLID value)
    {
        // Replaces the reference without releasing the previous object; the new one is released by
        // the next clear or Destroy.
        FNameID = value;
    }

    public String getNewID()
    {
        String result = "";
        result = FNewID;
        return result;
    }

    public void setNewID(String value)
    {
        FNewID = value;
    }

    public TElSAMLEncryptedElement getNewEncryptedID()
    {
        TElSAMLEncryptedElement result = null;
        result = FNewEncryptedID;
        return result;
    }

    public void setNewEncryptedID(TElSAMLEncryptedElement value)
    {
        FNewEncryptedID = value;
    }

    public TElSAMLElement getTerminate()
    {
        TElSAMLElement result = null;
        result = FTerminate;
        return result;
    }

    public void setTerminate(TElSAMLElement value)
    {
        FTerminate = value;
    }
}
