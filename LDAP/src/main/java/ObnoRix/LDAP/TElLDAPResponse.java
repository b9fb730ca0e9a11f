package ObnoRix.LDAP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * The messages the server sent in answer to one request, in the order they came. The messages
 * belong to the response and are freed with it.
 */
public class TElLDAPResponse extends TObject
{

	ArrayList FMessages;

	public TElLDAPResponse()
	{
		super();
		FMessages = new ArrayList();
	}

	@Override
	public void Destroy()
	{
		for (int i = 0; i < FMessages.getCount(); i++)
			((TElLDAPMessage) FMessages.getItem(i)).Free();
		FMessages.clear();
		super.Destroy();
	}

	/**
	 * Takes Msg[0] into the response.
	 */
	public final void add(TElLDAPMessage[] Msg)
	{
		FMessages.add(Msg[0]);
	}

	/**
	 * Takes Msg[0] out of the response, frees it and sets Msg[0] to nil.
	 */
	public final void remove(TElLDAPMessage[] Msg)
	{
		int i = FMessages.indexOf(Msg[0]);
		if (i >= 0)
			FMessages.removeAt(i);
		SBUtils.freeAndNil(Msg);
	}

	public final int getCount()
	{
		return FMessages.getCount();
	}

	public final TElLDAPMessage getMessage(int Index)
	{
		return (TElLDAPMessage) FMessages.getItem(Index);
	}

}
