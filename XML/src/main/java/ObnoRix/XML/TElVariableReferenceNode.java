package ObnoRix.XML;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.TObject;

/**
 * A variable reference ("$name"): the value of the variable in the variable map of the query.
 */
public class TElVariableReferenceNode extends TElXPathNode
{
	protected String FName = "";

	public TElVariableReferenceNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 17;
	}

	/**
	 * Puts a copy of the variable's value in the output of its type (0 node set, 1 boolean, 2
	 * number, 3 string). An unknown variable raises EElXMLPathError.
	 */
	public final void getResultLocal(TElXMLDOMNode Context, ArrayList InList, int[] iType, ArrayList[] List,
			TElBoolean[] Boolean, TElNumber[] Number, TElString[] sString)
	{
		TObject Value = m_XPath == null ? null : m_XPath.getVariableValue(FName);
		if (Value instanceof TElXMLNodeSet)
		{
			TElXMLNodeSet Set = (TElXMLNodeSet) Value;
			iType[0] = 0;
			List[0] = new ArrayList();
			for (int i = 0; i < Set.getCount(); i++)
				List[0].add(Set.getNode(i));
		}
		else if (Value instanceof TElBoolean)
		{
			iType[0] = 1;
			Boolean[0] = new TElBoolean();
			Boolean[0].m_bValue = ((TElBoolean) Value).m_bValue;
			Boolean[0].m_bIsNaN = ((TElBoolean) Value).m_bIsNaN;
		}
		else if (Value instanceof TElNumber)
		{
			iType[0] = 2;
			Number[0] = SBXMLPath.newNumber(((TElNumber) Value).getReal());
		}
		else if (Value instanceof TElString)
		{
			iType[0] = 3;
			sString[0] = new TElString();
			sString[0].m_sValue = ((TElString) Value).m_sValue;
			sString[0].m_bIsNaN = ((TElString) Value).m_bIsNaN;
		}
		else
			throw new EElXMLPathError(725083, "Unknown variable $" + FName);
	}
}
