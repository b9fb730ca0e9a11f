package ObnoRix.XML;

import org.freepascal.rtl.TObject;

/**
 * An XPath boolean value. m_bIsNaN marks a value that couldn't be worked out.
 */
public class TElBoolean extends TObject
{
	public boolean m_bValue = false;
	public boolean m_bIsNaN = false;

	public final boolean getValue()
	{
		return m_bValue;
	}

	public final boolean isNaN()
	{
		return m_bIsNaN;
	}
}
