package ObnoRix.XML;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * Builds the element trees that the XML components write: elements and text are added through
 * it, so a formatter that derives from it can lay them out (indent them). This class adds them
 * as they are. The stack holds the elements being filled, the innermost last.
 */
public class TElXMLCustomFormatter extends TObject
{
	protected ArrayList<TElXMLDOMElement> FStack = new ArrayList<TElXMLDOMElement>();

	/**
	 * Appends Child to Parent (when there is a parent).
	 */
	public void appendElement(TElXMLDOMElement Parent, TElXMLDOMElement Child)
	{
		if (Parent != null && Child != null)
			Parent.appendChild(Child);
	}

	/**
	 * Saves Element into Document with this formatter, Parent on the stack meanwhile, and
	 * appends the result to Parent; returns the element saved.
	 */
	public TElXMLDOMElement appendElement(TElXMLDOMElement Parent, TElXMLCustomElement Element, TElXMLDOMDocument Document)
	{
		TElXMLDOMElement Child;
		push(Parent);
		try
		{
			Child = Element.saveToXML(Document, this);
		}
		finally
		{
			pop();
		}
		appendElement(Parent, Child);
		return Child;
	}

	/**
	 * Saves Element into Document with this formatter, Parent on the stack meanwhile, and inserts
	 * the result into Parent before RefChild.
	 */
	public void insertBefore(TElXMLDOMElement Parent, TElXMLDOMNode RefChild, TElXMLCustomElement Element, TElXMLDOMDocument Document)
	{
		TElXMLDOMElement Child;
		push(Parent);
		try
		{
			Child = Element.saveToXML(Document, this);
		}
		finally
		{
			pop();
		}
		Parent.insertBefore(Child, RefChild);
	}

	/**
	 * Puts Text into Child and appends Child to Parent. TextType tells what the text holds (0
	 * plain text, 1 base64 data).
	 */
	public void appendElementWithText(TElXMLDOMElement Parent, TElXMLDOMElement Child, String Text, short TextType)
	{
		push(Parent);
		try
		{
			appendText(Child, Text, TextType);
		}
		finally
		{
			pop();
		}
		appendElement(Parent, Child);
	}

	public void appendText(TElXMLDOMElement Element, String Text, short TextType)
	{
		SBXMLUtils.addTextToXMLElement(Text, Element);
	}

	public void push(TElXMLDOMElement Element)
	{
		FStack.add(Element);
	}

	/**
	 * Takes the innermost element off the stack and returns it (null when the stack is empty).
	 */
	public TElXMLDOMElement pop()
	{
		return FStack.isEmpty() ? null : FStack.remove(FStack.size() - 1);
	}

	public void clear()
	{
		FStack.clear();
	}
}
