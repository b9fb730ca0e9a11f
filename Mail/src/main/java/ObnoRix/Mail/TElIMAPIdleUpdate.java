/*
 * Carries one batch of IDLE changes: the last token, a snapshot of the mailbox state, and two
 * fetch responses holding changed and expunged messages. The idle thread fills a single instance
 * and clears it after each handoff to the client. add merges a newer update into this one: the
 * token and state are overwritten, while both message lists are appended. The update owns and
 * frees its three objects.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElIMAPIdleUpdate extends TObject
{
	protected TSBIMAPToken FToken;

	protected TElIMAPMailBoxState FMailBoxState;

	protected TElIMAPFetchResponse FChangedMessages;

	protected TElIMAPFetchResponse FExpungedMessages;

	public TElIMAPIdleUpdate()
	{
		super();
		FMailBoxState = new TElIMAPMailBoxState();
		FChangedMessages = new TElIMAPFetchResponse(true);
		FExpungedMessages = new TElIMAPFetchResponse(false);

	}

	public void Destroy()
	{
		Object[] TempObj = new Object[] { FMailBoxState };
		SBUtils.freeAndNil(TempObj); 
		FMailBoxState = (TElIMAPMailBoxState)TempObj[0]; 
		Object[] TempObj0 = new Object[] { FChangedMessages };
		SBUtils.freeAndNil(TempObj0); 
		FChangedMessages = (TElIMAPFetchResponse)TempObj0[0]; 
		Object[] TempObj1 = new Object[] { FExpungedMessages };
		SBUtils.freeAndNil(TempObj1); 
		FExpungedMessages = (TElIMAPFetchResponse)TempObj1[0]; 
		super.Destroy();
	}

	public final void add(TElIMAPIdleUpdate Update)
	{
		// Token and mailbox state take the newer update's values, whereas the message lists below
		// accumulate.
		FToken = Update.getToken();
		FMailBoxState.copyFrom(Update.getMailBoxState());
		FChangedMessages.append(Update.getChangedMessages());
		FExpungedMessages.append(Update.getExpungedMessages());
		return;
	}

	public final void clear()
	{
		// clear leaves FToken as it is, so the last token survives between batches.
		FMailBoxState.clear();
		FChangedMessages.clear();
		FExpungedMessages.clear();
		return;
	}

	public TSBIMAPToken getToken()
	{
		TSBIMAPToken result = TSBIMAPToken.imapUnknownToken;
		result = FToken;
		return result;
	}

	public void setToken(TSBIMAPToken newValue)
	{
		FToken = newValue;
		return;
	}

	public TElIMAPMailBoxState getMailBoxState()
	{
		TElIMAPMailBoxState result = null;
		result = FMailBoxState;
		return result;
	}

	public TElIMAPFetchResponse getChangedMessages()
	{
		TElIMAPFetchResponse result = null;
		result = FChangedMessages;
		return result;
	}

	public TElIMAPFetchResponse getExpungedMessages()
	{
		TElIMAPFetchResponse result = null;
		result = FExpungedMessages;
		return result;
	}
}
