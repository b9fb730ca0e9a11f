/*
 * Base for SAML elements: it keeps the DOM element it was loaded from, plus a user tag and a
 * security handler. The default load only stores the element, and the default save returns that
 * same element instead of building a new one.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.TObject;

@SuppressWarnings({ 
	"unchecked", "rawtypes", "unused"
})
public class TElSAMLElement extends TElXMLCustomElement
{
    
    // A free-form object for callers. This class's own logic never reads it.
    protected TObject FTag;
    protected TElSAMLSecurityHandler FHandler;

    // Returns the inner XML markup of the stored element, not just its text, or an empty string
    // when nothing is loaded.
    public final String getTextValue()
    {
        String result = "";
        if (FXMLElement == null)
            result = SBStrUtils.EmptyString;
        else
            result = FXMLElement.getInnerXML();
        return result;
    }

    // Copies the handler and DOM element references, so both objects share one element. The tag is
    // not copied. Other must not be null.
    public void assign(TElSAMLElement Other)
    {
        FHandler = Other.FHandler;
        FXMLElement = Other.getXMLElement();
    }

    public void loadFromXML(TElXMLDOMElement Element)
    {
        if (Element != null)
        {
            clear();
            FXMLElement = Element;
        }
        else
            throw new EElSAMLError(725003, "No XML element available.");
    }

    // Document and Formatter are ignored. The loaded element itself is returned, which may belong
    // to a different document, or null if nothing was loaded.
    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        result = FXMLElement;
        return result;
    }

    public TObject getTag()
    {
        return FTag;
    }

    public void setTag(TObject Value)
    {
        FTag = Value;
    }

    public TElSAMLSecurityHandler getHandler()
    {
        return FHandler;
    }

    public void setHandler(TElSAMLSecurityHandler Value)
    {
        FHandler = Value;
    }

}
