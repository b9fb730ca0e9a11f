/*
 * Mutable holder that pairs a protocol line with a flag saying whether it is a literal. Both are
 * plain fields changed through setters, and Destroy releases the line string before the base
 * destructor runs.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElIMAPLiteralContext extends TObject
{
	protected String FLine;

	protected boolean FIsLiteral;

	public TElIMAPLiteralContext(String Line)
	{
		super();
		FLine = Line;

	}

	public void Destroy()
	{
		String[] refLine = new String[] { FLine };
		SBUtils.releaseString(refLine);
		FLine = refLine[0];
		super.Destroy();
	}

	public String getLine()
	{
		String result = "";
		result = FLine;
		return result;
	}

	public void setLine(String newValue)
	{
		FLine = newValue;
		return;
	}

	public boolean getIsLiteral()
	{
		boolean result = false;
		result = FIsLiteral;
		return result;
	}

	public void setIsLiteral(boolean newValue)
	{
		FIsLiteral = newValue;
		return;
	}

	public TElIMAPLiteralContext()
	{
		super();
	}
}
