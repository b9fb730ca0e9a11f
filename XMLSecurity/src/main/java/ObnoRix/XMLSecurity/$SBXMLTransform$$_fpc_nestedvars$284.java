package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

/**
 * The variables TElXMLXPathFilter2Transform.internalTransformData shares with its nested helpers.
 */
public final class $SBXMLTransform$$_fpc_nestedvars$284
{
	public TElXMLNodeSet SelectedNodes;
	public TElXMLNodeSet ExpandedNodes;
}
