/*
 * Holds one name/value pair from an IMAP FETCH response and converts the raw value only when
 * asked. getValue unquotes it, getNumber parses a 64-bit integer, getFlags turns it into a flag
 * set through TElIMAPClient, and getDateTime parses it as an RFC 822 date. Each getter reruns its
 * conversion on every call, since nothing is cached. The constructor goes through setData, which
 * is the only method here that writes the name and value.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;

public class TElIMAPFetchResponseItem extends TObject
{
	protected TElIMAPFetchResponseItemType FItemType;

	protected String FName;

	protected String FValue;

	protected boolean FStreamed;

	protected int FStartPosition;

	protected int FLength;

	protected final Date getAsDateTime()
	{
		Date result = new Date();
		String Value = "";
		
		// The current time is the starting value handed to the parser below.
		result = SBUtils.dateTimeNow();
		// Only values longer than 10 characters are rebuilt into the spaced form; shorter ones
		// leave Value empty.
		if ((FValue == null ? 0 : FValue.length()) > 10)
		{
			// Replace the separators of the date part with spaces so it parses as an RFC 822 date
			Value = 
				(SBStrUtils.stringSubstring(FValue, 1, 2) + " " + 
    			 SBStrUtils.stringSubstring(FValue, 4, 3) + " " + 
    			 SBStrUtils.stringSubstring(FValue, 8));
		}
		// The one-element array carries the result by reference. Whatever the parser leaves in the
		// slot becomes the return value, and it starts out holding the current time.
		Date[] refResult = new Date[1]; refResult[0] = result;
		SBUtils.parseRFC822TimeString(Value, refResult);
		result = refResult[0]; 
		String[] refValue = new String[] { Value };
		SBUtils.releaseString(refValue);
		Value = refValue[0];
		return result;
	}

	protected final short getAsFlags()
	{
		short result = 0;
		result = TElIMAPClient.stringToMessageFlags(TElIMAPClient.class, FValue);
		return result;
	}

	protected final long getAsNumber()
	{
		long result = 0;
		// 0 is the default passed for a value that is not an integer.
		result = SBStrUtils.strToInt64Def(FValue, 0L);
		return result;
	}

	protected final String getAsString()
	{
		String result = "";
		result = SBIMAPUtils.unQuoteString(FValue, false);
		return result;
	}

	/**
	 * Routes through setData so construction and later reassignment store the pair the same way.
	 */
	public TElIMAPFetchResponseItem(String AName, String AValue)
	{
		super();
		this.setData(AName, AValue);

	}

	/**
	 * releaseString takes its argument as a one-element array, so each field is passed in that
	 * form and read back afterwards.
	 */
	public void Destroy()
	{
		String[] refName = new String[] { FName };
		SBUtils.releaseString(refName);
		FName = refName[0];
		String[] refValue = new String[] { FValue };
		SBUtils.releaseString(refValue);
		FValue = refValue[0];
	}

	public final void setData(String AName, String AValue)
	{
		FName = AName;
		FValue = AValue;
		return;
	}

	public TElIMAPFetchResponseItemType getItemType()
	{
		TElIMAPFetchResponseItemType result = TElIMAPFetchResponseItemType.imapFetchUunknown;
		result = FItemType;
		return result;
	}

	public String getName()
	{
		String result = "";
		result = FName;
		return result;
	}

	/**
	 * Returns the value exactly as stored, with no unquoting, unlike getValue.
	 */
	public String getRawValue()
	{
		String result = "";
		result = FValue;
		return result;
	}

	public final String getValue()
	{
		String result = "";
		result = this.getAsString();
		return result;
	}

	public final Date getDateTime()
	{
		Date result = new Date();
		result = this.getAsDateTime();
		return result;
	}

	public final short getFlags()
	{
		short result = 0;
		result = this.getAsFlags();
		return result;
	}

	public final long getNumber()
	{
		long result = 0;
		result = this.getAsNumber();
		return result;
	}

	public boolean getStreamed()
	{
		boolean result = false;
		result = FStreamed;
		return result;
	}

	/**
	 * Leaves the name and value null and the item type unset until setData is called.
	 */
	public TElIMAPFetchResponseItem()
	{
		super();
	}
}
