package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMNode;

import java.util.Comparator;

/**
 * Orders sibling nodes as they stand in the document (by their relative index).
 */
public class TXMLElementSortByRelativeIndex implements Comparator<Object>
{
	@Override
	public int compare(Object A, Object B)
	{
		return Integer.compare(((TElXMLDOMNode) A).getRelativeIndex(), ((TElXMLDOMNode) B).getRelativeIndex());
	}
}
