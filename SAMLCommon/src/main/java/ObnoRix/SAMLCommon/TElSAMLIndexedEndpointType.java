/*
 * Adds the required index and optional isDefault attributes to an endpoint element whose other
 * fields are handled by TElSAMLEndpointType. loadFromXML reads the superclass part first and
 * raises EElSAMLError 725009 when index is missing. saveToXML always writes index and writes
 * isDefault only when FUseDefault is set.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

public class TElSAMLIndexedEndpointType extends TElSAMLEndpointType
{
	/**
	 * Set to -1 until it is set or loaded; saveToXML writes whatever value is here, including -1.
	 */
	protected int FIndex;
	protected boolean FIsDefault;
	/**
	 * True when isDefault was present on load, so that it is written back on save.
	 */
	protected boolean FUseDefault;
	
	public TElSAMLIndexedEndpointType()
	{
		super();
		FIndex = -1;
	    FIsDefault = false;
		FUseDefault = false;	    
	}
	
	public void Destroy()
	{
		super.Destroy();
	}
	
	public void clear()
	{
		FIndex = -1;
		FIsDefault = false;
		FUseDefault = false;
		super.clear();
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Attr;
		
		Attr = null;
		super.loadFromXML(Element);
		Attr = Element.getAttributes().getNamedItem("index");
		if (Attr != null)
		{
			// The attribute text is converted with SBStrUtils.strToInt.
			FIndex = SBStrUtils.strToInt(((TElXMLDOMAttr) Attr).getValue()); 
		}
		else
		{
			throw new EElSAMLError(725009, "Invalid XML element.");
		}
			    
		// isDefault is optional; when it is absent, both default fields keep their current values.
		Attr = Element.getAttributes().getNamedItem("isDefault");
		if (Attr != null)
		{
			FIsDefault = SBXMLSAMLCore.xmlStrToBool(((TElXMLDOMAttr) Attr).getValue());
			FUseDefault = true;
		}
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result;
		
		result = null;
	    result = super.saveToXML(Document, Formatter);
	    result.setAttribute("index", SBStrUtils.intToStr(FIndex));
	    if (FUseDefault)
	    {
	    	result.setAttribute("isDefault", SBXMLSAMLCore.boolToXMLStr(FIsDefault));
	    }
	    return result;
	}

	public int get_Index() 
	{
		int result;
		
		result = 0;
		result = FIndex;
		return result;
	}

	public void set_Index(int value) 
	{
		FIndex = value;
	}

	public boolean getIsDefault() 
	{
		boolean result;
		
		result = false;
		result = FIsDefault;
		return result;
	}

	public void setIsDefault(boolean value) 
	{
		FIsDefault = value;
	}

	public boolean getUseDefault() 
	{
		boolean result;
		
		result = false;
		result = FUseDefault;
		return result;
	}

	public void setUseDefault(boolean value) 
	{
		FUseDefault = value;
	}
}
