package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

/**
 * The variables TElXMLXPathFilter2Transform.internalTransformData shares with its nested helpers.
 */
public final class TSBXMLTransformInternalTransformDataVars
{
	public TElXMLNodeSet SelectedNodes;
	public TElXMLNodeSet ExpandedNodes;
}
