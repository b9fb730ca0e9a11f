/*
 * Holds a SOAP parameter whose value is kept as text in FStringValue and read or written as an
 * int. The XML factory accepts an element only when it has no element children and its trimmed
 * text passes getValue, so any parameter the factory returns holds parseable text.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

public class TElXMLSOAPIntegerParameter extends TElXMLSOAPBaseParameter
{
	
	/**
	 * Parses FStringValue on every call. When the parse throws and SBUtils.defaultExceptionHandler
	 * returns false, the caller gets an EElXMLSOAPParameterError naming the bad text instead of
	 * the original exception.
	 */
	public final int getValue()
	{
		int result = 0;
		try
		{
			result = SBStrUtils.strToInt(FStringValue);
			return result;
		}
		catch (Exception e)
		{
			if (!SBUtils.defaultExceptionHandler(e))
					throw new EElXMLSOAPParameterError(729861, "Parameter value '%s' is not a number", FStringValue);
			else
					throw e;
		}
	}
	public final void setValue(int Value)
	{
		FStringValue = SBStrUtils.intToStr(Value);
	}
	
	
	public static TElXMLSOAPCustomParameter createFromXML(Class c, TElXMLDOMElement Element)
	{
		return TElXMLSOAPBaseParameter.createFromXML(c, Element);
	}
	
	public static TElXMLSOAPCustomParameter createFromXML__fpcvirtualclassmethod__(Class c, TElXMLDOMElement Element)
{
		TElXMLSOAPCustomParameter result = null;
		TElXMLDOMNode Node = null;
		TElXMLSOAPIntegerParameter Param = null;
		Node = Element.getFirstChild();
		while (Node != null)
		{
			// an element child (node type 1) means this is not a simple value
			if (Node.getNodeType() == 1)
					return result;
			Node = Node.getNextSibling();
		}
		Param = new TElXMLSOAPIntegerParameter();
		// Any exception from loading or parsing leaves result null, unless the handler asks for a
		// rethrow, so the caller sees that this class does not match the element.
		try
		{
			Param.loadFromXML(Element);
			// fails if the loaded text is not a number
			Param.getValue();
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
				Param = (TElXMLSOAPIntegerParameter) paramHolder[0];
			}
		}
		return result;
	}
	
	@Override
	public TElXMLSOAPCustomParameter clone_2()
{
		TElXMLSOAPCustomParameter result = null;
		TElXMLSOAPIntegerParameter Param = null;
		Param = new TElXMLSOAPIntegerParameter();
		Param.setParameterName(FParameterName);
		Param.setParameterNamespaceURI(FParameterNamespaceURI);
		Param.setStringValue(FStringValue);
		result = Param;
		return result;
	}
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
{
		super.loadFromXML(Element);
		// Trimming here means text such as ' 42 ' is stored as '42' before getValue parses it.
		FStringValue = SBStrUtils.stringTrim(FStringValue);
	}
	
}
