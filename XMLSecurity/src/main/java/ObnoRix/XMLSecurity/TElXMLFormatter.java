package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A formatter that lets event handlers lay out what the XML components write: OnFormatElement
 * gives the text (white space) put before each element, OnFormatText may change the text of an
 * element. Level is the number of elements being filled around it.
 */
public class TElXMLFormatter extends TElXMLCustomFormatter
{
	protected TSBXMLFormatElementEvent FOnFormatElement = new TSBXMLFormatElementEvent();
	protected TSBXMLFormatTextEvent FOnFormatText = new TSBXMLFormatTextEvent();

	@Override
	public void appendElement(TElXMLDOMElement Parent, TElXMLDOMElement Child)
	{
		if (Parent != null && Child != null && FOnFormatElement.method.code != null)
		{
			String[] Indent = new String[] { "" };
			FOnFormatElement.invoke(this, Child, FStack.size(), getPath(), Indent);
			if (Indent[0] != null && Indent[0].length() > 0)
				Parent.appendChild(Parent.getOwnerDocument().createTextNode(Indent[0]));
		}
		super.appendElement(Parent, Child);
	}

	@Override
	public void appendText(TElXMLDOMElement Element, String Text, short TextType)
	{
		String[] T = new String[] { Text };
		if (FOnFormatText.method.code != null)
			FOnFormatText.invoke(this, Element, FStack.size(), getPath(), T, TextType);
		super.appendText(Element, T[0], TextType);
	}

	/**
	 * The names of the elements being filled, outermost first, separated by "/".
	 */
	protected final String getPath()
	{
		StringBuilder sb = new StringBuilder();
		for (TElXMLDOMElement e : FStack)
			if (e != null)
				sb.append('/').append(e.getNodeName());
		return sb.toString();
	}

	public void setOnFormatElement(TSBXMLFormatElementEvent Value)
	{
		Value.fpcDeepCopy(FOnFormatElement);
	}

	public void setOnFormatText(TSBXMLFormatTextEvent Value)
	{
		Value.fpcDeepCopy(FOnFormatText);
	}
}
