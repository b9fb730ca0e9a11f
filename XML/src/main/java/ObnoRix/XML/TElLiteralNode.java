/*
 * Parse-tree node for an XPath string literal; the primary-expression parser creates it and then
 * sets its text.
 */
package ObnoRix.XML;

/**
 * A string literal.
 */
public class TElLiteralNode extends TElXPathNode
{
	/**
	 * Stays empty until the parser assigns the literal token's text.
	 */
	public String sLiteral = "";

	public TElLiteralNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 18;
	}
}
