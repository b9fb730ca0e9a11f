package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLNodeSet;

/**
 * The variables SBXMLTransform.convertNodesToList shares with its nested addNodes.
 */
public final class TSBXMLTransformConvertNodesToListVars
{
	public TElXMLNodeSet Nodes;
}
