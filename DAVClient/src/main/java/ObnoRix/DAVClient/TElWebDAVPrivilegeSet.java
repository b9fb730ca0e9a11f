/*
 * Reads a current-user-privilege-set element into the bitmask FValue. It does so by OR-ing the
 * value strToPrivilege returns for each element child of the single privilege element.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.EElWebDAVError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

public class TElWebDAVPrivilegeSet extends TSBBaseObject
{
	int FValue = 0;
	public void Destroy()
	{
		super.Destroy();
	}

	/**
	 * FValue is not reset, so a load adds bits to any earlier value. For instance, if children
	 * mapped to 1 and 4, FValue would go 0, 1, 5.
	 */
	public final void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement Elem = null;
		TElXMLDOMNode Child = null;
		short Value;
		if (!SBStrUtils.stringEquals(((TElXMLDOMNode) Element).getLocalName(), "current-user-privilege-set"))
		{
			throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
		}
		Elem = SBWebDAVCommon.singleChildElement(Element);
		if (Elem == null || !SBStrUtils.stringEquals(((TElXMLDOMNode) Elem).getLocalName(), "privilege"))
		{
			throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
		}
		Child = ((TElXMLDOMNode) Elem).getFirstChild();
		for (;;)
		{
			if (Child == null)
			{
				break;
			}
			// DOM node type 1 is an element, so text and comment children are skipped.
			if (Child.getNodeType() == 1)
			{
				Value = SBWebDAVCommon.strToPrivilege(Child.getLocalName());
				FValue |= Value;
			}
			Child = Child.getNextSibling();
		}
	}

	public int getValue()
	{
		int result = 0;
		result = FValue;
		return result;
	}

	public void setValue(int value)
	{
		FValue = value;
	}

}
