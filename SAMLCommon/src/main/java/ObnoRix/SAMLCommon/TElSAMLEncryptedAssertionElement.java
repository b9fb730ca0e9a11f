/*
 * Handles an assertion carried in encrypted form. Loading wraps the element in a
 * TElSAMLEncryptedElement named EncryptedAssertion and, if the wrapper reports it is decrypted,
 * parses the plaintext through the parent assertion loader. decrypt does the same step later,
 * using this element's handler. Saving first serializes the assertion through the parent class,
 * then gives that element to the wrapper, whose output is returned. The wrapper is owned here and
 * freed by clear and Destroy.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

@SuppressWarnings({ 
	"unchecked", "rawtypes", "unused"
})
public class TElSAMLEncryptedAssertionElement extends TElSAMLAssertionElement
{
    
    protected TElSAMLEncryptedElement FEncryptedElement;

    private final void cleanup()
    {
        if (FEncryptedElement != null)
        {
            java.lang.Object[] os = new java.lang.Object [] { FEncryptedElement };
            SBUtils.freeAndNil(os);
            FEncryptedElement = (TElSAMLEncryptedElement) os[0];
        }
    }

    // Reports false when no wrapper exists yet.
    public final boolean getDecrypted()
    {
        boolean result = false;
        if ((FEncryptedElement == null) || !FEncryptedElement.getDecrypted())
            result = false;
        else
            result = true;
        return result;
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
        if (Element != null)
        {
            // clear frees any wrapper from an earlier load before a new one is created.
            clear();
            FXMLElement = Element;
            FEncryptedElement = new TElSAMLEncryptedElement();
            try
            {
                FEncryptedElement.setElementName("EncryptedAssertion");
                FEncryptedElement.loadFromXML(Element);
            }
            catch (java.lang.Throwable e)
            {
                java.lang.Object[] os = new java.lang.Object [] { FEncryptedElement };
                SBUtils.freeAndNil(os);
                FEncryptedElement = (TElSAMLEncryptedElement) os[0];
                throw e;
            }
            if ((FEncryptedElement != null) && FEncryptedElement.getDecrypted())
                super.loadFromXML(FEncryptedElement.getXMLElement(), false);
        }
        else
            throw new EElSAMLError(725003, "No XML element available.");
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMElement Elem = null;
        Elem = super.saveToXML(Document, Formatter);
        // The wrapper is created lazily when saving an assertion built in code. The handler is
        // copied only at creation, though decrypt copies it again each time it runs.
        if (FEncryptedElement == null)
        {
            FEncryptedElement = new TElSAMLEncryptedElement();
            FEncryptedElement.setElementName("EncryptedAssertion");
            FEncryptedElement.setHandler(FHandler);
        }
        FEncryptedElement.setXMLElement(Elem);
        result = FEncryptedElement.saveToXML(Document, Formatter);
        return result;
    }

    // Throws 725009 when there is no wrapper, that is, before any load or save.
    public final void decrypt()
    {
        if (FEncryptedElement != null)
        {
            FEncryptedElement.setHandler(FHandler);
            FEncryptedElement.decrypt();
            if (FEncryptedElement.getDecrypted())
                super.loadFromXML(FEncryptedElement.getXMLElement(), false);
        }
        else
            throw new EElSAMLError(725009, "Invalid XML element.");
    }

    public TElSAMLEncryptedElement getEncryptedElement()
    {
        TElSAMLEncryptedElement result = null;
        result = FEncryptedElement;
        return result;
    }

}
