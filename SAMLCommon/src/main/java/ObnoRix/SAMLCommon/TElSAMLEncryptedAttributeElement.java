/*
 * Handles an attribute in encrypted form. Load always creates a wrapper named EncryptedAttribute
 * and passes the element straight to it, with no null check here. Save delegates entirely to the
 * wrapper, so a load or setEncryptedElement must come first.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

@SuppressWarnings({ 
	"unchecked", "rawtypes", "unused"
})
public class TElSAMLEncryptedAttributeElement extends TElSAMLAttributeType
{
    
    protected TElSAMLEncryptedElement FEncryptedElement;

    // freeAndNil is also reached when the field is still null, for example on the first clear
    // inside loadFromXML.
    private final void cleanup()
    {
        java.lang.Object[] os = new java.lang.Object [] { FEncryptedElement };
        SBUtils.freeAndNil(os);
        FEncryptedElement = (TElSAMLEncryptedElement) os[0];
    }

    @Override
    public void Destroy()
    {
        cleanup();
        super.Destroy();
    }

    @Override
    public void clear()
    {
        cleanup();
        super.clear();
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        clear();
        FXMLElement = Element;
        FEncryptedElement = new TElSAMLEncryptedElement();
        FEncryptedElement.setElementName("EncryptedAttribute");
        FEncryptedElement.loadFromXML(Element);
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        result = FEncryptedElement.saveToXML(Document, Formatter);
        return result;
    }

    public TElSAMLEncryptedElement getEncryptedElement()
    {
        return FEncryptedElement;
    }

    // The wrapper assigned here becomes owned by this object, so a later clear or Destroy frees
    // it.
    public void setEncryptedElement(TElSAMLEncryptedElement Value)
    {
        FEncryptedElement = Value;
    }

}
