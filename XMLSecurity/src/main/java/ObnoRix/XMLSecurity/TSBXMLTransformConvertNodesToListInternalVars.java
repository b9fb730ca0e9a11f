package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

/**
 * The variables TElXMLXPathFilter2Transform.convertNodesToListInternal shares with its nested
 * addNodes.
 */
public final class TSBXMLTransformConvertNodesToListInternalVars
{
	public TElXMLNodeSet Nodes;
	public TElXMLNodeSet ExpandedNodes;
}
