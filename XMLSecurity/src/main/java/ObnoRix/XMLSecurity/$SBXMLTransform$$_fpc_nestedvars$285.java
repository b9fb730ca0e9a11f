package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

/**
 * The variables TElXMLXPathFilter2Transform.convertNodesToListInternal shares with its nested
 * addNodes.
 */
public final class $SBXMLTransform$$_fpc_nestedvars$285
{
	public TElXMLNodeSet Nodes;
	public TElXMLNodeSet ExpandedNodes;
}
