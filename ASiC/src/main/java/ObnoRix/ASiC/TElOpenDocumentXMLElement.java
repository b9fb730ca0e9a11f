package ObnoRix.ASiC;

import ObnoRix.XML.TElXMLCustomElement;

/**
 * Base for manifest XML elements. It tracks a modified flag, which clear() resets to false.
 */
public abstract class TElOpenDocumentXMLElement extends TElXMLCustomElement
{
    protected boolean FModified;

    static
    {
        fpc_init_typed_consts_helper();
    }
  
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

    public static void fpc_init_typed_consts_helper()
    {
    }
}
