package ObnoRix.XMLSecurity;

/**
 * Properties of a transform (TElXMLTransform.FTransformProperties): tpConcatenate, the transform
 * merges with a neighbour of its own kind; tpC14NCommutative, it may be moved past a
 * canonicalization.
 */
public enum TSBXMLTransformProperty
{
	tpConcatenate,
	tpC14NCommutative;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
