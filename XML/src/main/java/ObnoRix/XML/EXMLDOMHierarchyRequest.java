package ObnoRix.XML;

/**
 * Raised when a node is put where the tree doesn't allow it: a reused node, a cycle, a child of
 * another node.
 */
public class EXMLDOMHierarchyRequest extends EElXMLError
{
	public EXMLDOMHierarchyRequest(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}
}
