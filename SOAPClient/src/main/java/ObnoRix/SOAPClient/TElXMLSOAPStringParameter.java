/*
 * Holds a SOAP parameter whose value is plain text, stored unchanged in FStringValue. Its XML
 * factory builds one from any element without element children, and clone_2 copies the name,
 * namespace URI and text into a new instance.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

public class TElXMLSOAPStringParameter extends TElXMLSOAPBaseParameter
{
	
	public static TElXMLSOAPCustomParameter createFromXML(Class c, TElXMLDOMElement Element)
	{
		return TElXMLSOAPBaseParameter.createFromXML(c, Element);
	}
	
	public static TElXMLSOAPCustomParameter createFromXML__fpcvirtualclassmethod__(Class c, TElXMLDOMElement Element)
{
		TElXMLSOAPCustomParameter result = null;
		TElXMLDOMNode Node = null;
		TElXMLSOAPStringParameter Param = null;
		Node = Element.getFirstChild();
		while (Node != null)
		{
			// an element child (node type 1) means this is not a simple value
			if (Node.getNodeType() == 1)
					return result;
			Node = Node.getNextSibling();
		}
		Param = new TElXMLSOAPStringParameter();
		// Unlike the integer parameter, nothing here checks the text, so within this block only an
		// exception from loadFromXML can leave result null.
		try
		{
			Param.loadFromXML(Element);
			result = Param;
		}
		catch (Exception e)
		{
			if (SBUtils.defaultExceptionHandler(e))
					throw e;
			else
			{
				Object[] paramHolder = {Param};
				SBUtils.freeAndNil(paramHolder);
				Param = (TElXMLSOAPStringParameter) paramHolder[0];
			}
		}
		return result;
	}
	
	@Override
	public TElXMLSOAPCustomParameter clone_2()
{
		TElXMLSOAPCustomParameter result = null;
		TElXMLSOAPStringParameter Param = null;
		Param = new TElXMLSOAPStringParameter();
		// The copy is made through the setters, so the clone is a separate object that shares only
		// the string values with this parameter.
		Param.setParameterName(FParameterName);
		Param.setParameterNamespaceURI(FParameterNamespaceURI);
		Param.setStringValue(FStringValue);
		result = Param;
		return result;
	}
	public String getValue()
	{
		String result = "";
		result = FStringValue;
		return result;
	}
	
	public void setValue(String Value)
	{
		FStringValue = Value;
	}
	
}
