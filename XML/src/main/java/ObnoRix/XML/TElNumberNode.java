package ObnoRix.XML;

/**
 * A number literal.
 */
public class TElNumberNode extends TElXPathNode
{
	public TElNumber Number = new TElNumber();

	public TElNumberNode(TElXPath XPath)
	{
		super(XPath);
		m_iNodeType = 19;
	}

	@Override
	public void Destroy()
	{
		Number.Free();
		super.Destroy();
	}

	/**
	 * The node of the number sQuery (digits with an optional fraction, or a fraction alone;
	 * spaces around are allowed), or null when sQuery isn't one.
	 */
	public static TElXPathNode createNode(Class<? extends TElNumberNode> c, String sQuery, TElXPath XPath)
	{
		String s = sQuery == null ? "" : sQuery.trim();
		if (!s.matches("[0-9]+(\\.[0-9]*)?|\\.[0-9]+"))
			return null;
		TElNumberNode result = new TElNumberNode(XPath);
		int dot = s.indexOf('.');
		result.Number.m_sInt = dot < 0 ? s : s.substring(0, dot);
		String f = dot < 0 ? "" : s.substring(dot + 1);
		int end = f.length();
		while (end > 0 && f.charAt(end - 1) == '0')
			end--;
		result.Number.m_sFraction = f.substring(0, end);
		return result;
	}

	/**
	 * A new number of the same value.
	 */
	public final TElNumber getResNumber()
	{
		TElNumber result = new TElNumber();
		result.m_sInt = Number.m_sInt;
		result.m_sFraction = Number.m_sFraction;
		result.m_bIsNegatif = Number.m_bIsNegatif;
		result.m_bIsNaN = Number.m_bIsNaN;
		return result;
	}
}
