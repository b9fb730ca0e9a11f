package ObnoRix.XML;

import java.math.BigDecimal;

import org.freepascal.rtl.TObject;

/**
 * An XPath number, held in decimal: the digits before the point (m_sInt), those after it
 * (m_sFraction, no trailing zeros) and the sign (m_bIsNegatif). m_bIsNaN marks a value that is
 * not a number.
 */
public class TElNumber extends TObject
{
	public String m_sInt = "";
	public String m_sFraction = "";
	public boolean m_bIsNegatif = false;
	public boolean m_bIsNaN = false;

	public final boolean isNaN()
	{
		return m_bIsNaN;
	}

	/**
	 * The value; NaN for a value that is not a number.
	 */
	public final double getReal()
	{
		if (m_bIsNaN)
			return Double.NaN;
		String s = (m_sInt == null || m_sInt.length() == 0 ? "0" : m_sInt)
				+ (m_sFraction == null || m_sFraction.length() == 0 ? "" : "." + m_sFraction);
		double v;
		try
		{
			v = Double.parseDouble(s);
		}
		catch (NumberFormatException e)
		{
			return Double.NaN;
		}
		return m_bIsNegatif ? -v : v;
	}

	/**
	 * Sets the value; an infinite value or NaN makes the number NaN.
	 */
	public final void setReal(double Value)
	{
		if (Double.isNaN(Value) || Double.isInfinite(Value))
		{
			m_bIsNaN = true;
			m_sInt = "";
			m_sFraction = "";
			m_bIsNegatif = false;
			return;
		}
		m_bIsNaN = false;
		m_bIsNegatif = Value < 0;
		String s = new BigDecimal(Double.toString(Math.abs(Value))).toPlainString();
		int dot = s.indexOf('.');
		if (dot < 0)
		{
			m_sInt = s;
			m_sFraction = "";
		}
		else
		{
			m_sInt = s.substring(0, dot);
			String f = s.substring(dot + 1);
			int end = f.length();
			while (end > 0 && f.charAt(end - 1) == '0')
				end--;
			m_sFraction = f.substring(0, end);
		}
	}

	/**
	 * The value with its fraction dropped (toward zero).
	 */
	public final int getInteger()
	{
		double v = getReal();
		return Double.isNaN(v) ? 0 : (int) v;
	}

	/**
	 * Whether the value has no fraction.
	 */
	public final boolean isInteger()
	{
		return m_sFraction == null || m_sFraction.replace("0", "").length() == 0;
	}
}
