package ObnoRix.XML;

import org.freepascal.rtl.TObject;

/**
 * An XPath string value. m_bIsNaN marks a value that couldn't be worked out.
 */
public class TElString extends TObject
{
	public String m_sValue = "";
	public boolean m_bIsNaN = false;

	public final String getValue()
	{
		return m_sValue == null ? "" : m_sValue;
	}

	public final boolean isNaN()
	{
		return m_bIsNaN;
	}
}
