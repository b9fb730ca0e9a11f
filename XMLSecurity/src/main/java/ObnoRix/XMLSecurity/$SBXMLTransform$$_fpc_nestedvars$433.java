package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

/**
 * The variables SBXMLTransform.convertNodesToList shares with its nested addNodes.
 */
public final class $SBXMLTransform$$_fpc_nestedvars$433
{
	public TElXMLNodeSet Nodes;
}
