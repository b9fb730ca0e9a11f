/*
 * Models a SAML protocol StatusCode: a required Value attribute plus a sub-value taken from one
 * nested StatusCode child. loadFromXML reads Value and, when a nested StatusCode exists in the
 * protocol namespace, parses it with a temporary instance and keeps only that instance's Value.
 * saveToXML does the reverse and emits the nested element only for a non-empty sub-value. The
 * temporary's own sub-value is not kept, so one level of nesting survives a round trip. clear,
 * assign and Destroy all run cleanup first to release both strings.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElSAMLStatusCodeElement extends TElSAMLElement 
{
	protected String FValue;
	protected String FSubValue;

	
	/**
	 * Each field goes through a one-element holder because SBUtils.releaseString works on an array
	 * slot. The field is then reassigned from the slot, so whatever the call leaves there becomes
	 * the field's value.
	 */
	private void cleanup()
	{
	    {
	        String[] valueArr = new String[1];
	        system.fpc_initialize_array_unicodestring(valueArr ,0);
	        String[] valueRef = valueArr;
	        valueRef[0] = FValue;
	        SBUtils.releaseString(valueRef);
	        FValue = valueRef[0];
	    }
		{
	        String[] subValueArr = new String[1];
	        system.fpc_initialize_array_unicodestring(subValueArr ,0);
	        String[] subValueRef = subValueArr;
	        subValueRef[0] = FSubValue;
	        SBUtils.releaseString(subValueRef);
	        FSubValue = subValueRef[0];
	    }
	}
	
	public void Destroy()
	{
		cleanup();

		super.Destroy();
	}
	
	/**
	 * The type check comes before super.assign, so a wrong type throws before any state changes.
	 * The copied strings are immutable, so sharing the references is enough.
	 */
	public void assign(TElSAMLElement Other)
	{
		TElSAMLStatusCodeElement typedOther;
		
		if (!(Other instanceof TElSAMLStatusCodeElement))
			throw new EElSAMLError("Invalid type cast");

		super.assign(Other);

		cleanup();		
		
		typedOther = (TElSAMLStatusCodeElement) Other;
		
		FValue = typedOther.getValue();
		FSubValue = typedOther.getSubValue();
	}
		
	public void clear()
	{
		cleanup();
		
		super.clear();
	}
	
 	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element != null)
		{
			// Only the local name is checked, so any prefix or namespace is accepted. The compare
			// call returns 0 on equality.
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "StatusCode") == 0)
			{
				clear();

				FXMLElement = Element;
				TElXMLDOMAttr Attr = ((TElXMLDOMAttr)Element.getAttributes().getNamedItem("Value"
					));
				// A missing Value throws after clear and after FXMLElement is set, which leaves
				// both strings empty.
				if (Attr == null)
					throw new EElSAMLError("Missing required attribute");
				FValue = Attr.getValue();

				// A nested StatusCode carries the sub-status value
				TElXMLDOMElement Elem = SBXMLSAMLCore.findChildElement(Element, "StatusCode", "urn:oasis:names:tc:SAML:2.0:protocol");
				if (Elem != null)
				{
					TElSAMLStatusCodeElement Sub = new TElSAMLStatusCodeElement();
		            try
		            {
				        // The nested element must also carry a Value, or this recursive load
				        // throws and the error propagates out of the outer load.
				        Sub.loadFromXML(Elem);
					    FSubValue = Sub.getValue();
		            }
		            finally
		            {
		                // Sub is freed even if the nested load throws. The holder lets freeAndNil
		                // replace the reference.
		                Object[] subHolder = new Object[1];
		                subHolder[0] = Sub;
		                SBUtils.freeAndNil(subHolder);
		                Sub = (TElSAMLStatusCodeElement) subHolder[0];
		            }
				}
			}
			else throw new EElSAMLError(725009, "Invalid XML element.");
		}
		else throw new EElSAMLError(725003, "No XML element available.");
	}
	
 	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
	
		TElXMLDOMElement Elem;
		TElSAMLStatusCodeElement Sub;


		result = SBXMLSAMLCore.createElementNS(Document, "urn:oasis:names:tc:SAML:2.0:protocol", "StatusCode");

		result.setAttribute("Value", FValue);

		// With FSubValue empty, only the element with its Value attribute is written. With
		// FSubValue "x", a child StatusCode with Value "x" is appended.
		if(!SBStrUtils.stringEquals(FSubValue, SBStrUtils.EmptyString))
		{
			Sub = new TElSAMLStatusCodeElement();
            try
            {
			    // The temporary keeps its empty sub-value, so the recursive save stops after one
			    // level.
			    Sub.setValue(FSubValue);
			    Elem = Sub.saveToXML(Document, Formatter);
			    result.appendChild(Elem);
            }
            finally
            {
                Object[] subHolder = new Object[1];
                subHolder[0] = Sub;
                SBUtils.freeAndNil(subHolder);
                Sub = (TElSAMLStatusCodeElement) subHolder[0];
            }
		}

		return result;
	}
	
	public String getValue()
	{
		return FValue;

	}

	public void setValue(String Value)
	{
        FValue = Value;
		return;

	}

	public String getSubValue()
	{
		return FSubValue;

	}

	public void setSubValue(String Value)
	{
        FSubValue = Value;
		return;

	}

	public TElSAMLStatusCodeElement()
	{
		super();
        // Both strings start empty, so a fresh instance saves without a nested child.
        FValue = SBStrUtils.EmptyString;
		FSubValue = SBStrUtils.EmptyString;
		
	}
}
