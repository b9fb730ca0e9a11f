/*
 * Abstract XML element base that adds a modified flag. clear() empties the base element and then
 * resets the flag, which subclasses may combine with their children's flags.
 */
package ObnoRix.ASiC;

import ObnoRix.XML.TElXMLCustomElement;

public abstract class TElOpenDocumentXMLElement extends TElXMLCustomElement
{
    protected boolean FModified;
  
    public boolean getIsModified()
    {
        boolean result = false;
        result = FModified;
        return result;
    }
    
    
    public void setIsModified(boolean Value)
    {
        FModified = Value;
    }
    

    @Override
    public void clear()
    {
        super.clear();
        FModified = false;
    }
}
