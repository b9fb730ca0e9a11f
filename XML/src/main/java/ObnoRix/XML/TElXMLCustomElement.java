/*
 * Base for objects that load themselves from and save themselves to an XML DOM element, keeping a
 * reference to the element last set.
 */
package ObnoRix.XML;

import org.freepascal.rtl.TObject;

public abstract class TElXMLCustomElement extends TObject 
{
             
    public TElXMLDOMElement FXMLElement = null; // ( TElXMLDOMElement )
    
    /**
     * Drops the element reference without freeing it, as clear does.
     */
    public void Destroy()
    {
        this.FXMLElement=null;
        super.Destroy();
    }

    public void clear()
    {
        this.FXMLElement=null;
    }

    public abstract void loadFromXML(TElXMLDOMElement aElement);

    /**
     * Saves with a null formatter.
     */
    public final TElXMLDOMElement saveToXML(TElXMLDOMDocument Document)
    {
        TElXMLDOMElement result = null;
        result=this.saveToXML(Document,null);
        return result;
    }

    public abstract TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, 
        TElXMLCustomFormatter Formatter);

    public TElXMLDOMElement getXMLElement() 
    {
        TElXMLDOMElement result = null;
        result=this.FXMLElement;
        return result;
    }

    public void  setXMLElement(TElXMLDOMElement value) 
    {   
        this.FXMLElement=value;
    }
}
