/*
 * Record for one mailbox: its attribute bits as a short, its hierarchy delimiter and its name. All
 * three are set only by the constructor and read through getters. Destroy releases the two
 * strings.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElIMAPMailBoxInfo extends TObject
{
	protected short FAttributes;

	protected String FDelimiter;

	protected String FName;

	public TElIMAPMailBoxInfo(short AAttributes, String ADelimiter, String AName)
	{
		super();
		FAttributes = AAttributes;
		FDelimiter = ADelimiter;
		FName = AName;

	}

	public void Destroy()
	{
		String[] refDelimiter = new String[] { FDelimiter };
		SBUtils.releaseString(refDelimiter);
		FDelimiter = refDelimiter[0];
		String[] refName = new String[] { FName };
		SBUtils.releaseString(refName);
		FName = refName[0];
	}

	public short getAttributes()
	{
		short result = 0;
		result = FAttributes;
		return result;
	}

	public String getDelimiter()
	{
		String result = "";
		result = FDelimiter;
		return result;
	}

	public String getName()
	{
		String result = "";
		result = FName;
		return result;
	}

	/**
	 * Leaves the attributes at 0 and both strings null.
	 */
	public TElIMAPMailBoxInfo()
	{
		super();
	}
}
