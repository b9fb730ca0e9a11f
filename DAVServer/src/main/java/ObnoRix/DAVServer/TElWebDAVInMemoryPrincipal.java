/*
 * Extends the principal with two string lists, the address-book home set and the calendar home
 * set, both created in the constructor and freed in Destroy before the base class cleans up. The
 * getters return the lists themselves, so callers fill or read them in place and must not keep
 * them past Destroy.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

public class TElWebDAVInMemoryPrincipal extends TElWebDAVPrincipal 
{
	public void Destroy()
	{
		Object[] os = new Object[1];
		os[0] = FCalendarHomeSet;
		SBUtils.freeAndNil(os);
		FCalendarHomeSet = (TElStringList)os[0];
		Object[] os1 = new Object[1];
		os1[0] = FAddressBookHomeSet;
		SBUtils.freeAndNil(os1);
		FAddressBookHomeSet = (TElStringList)os1[0];
		super.Destroy();
	}

	public TElStringList getAddressBookHomeSet()
	{
		TElStringList result = null;
		result = FAddressBookHomeSet;
		return result;
	}

	public TElStringList getCalendarHomeSet()
	{
		TElStringList result = null;
		result = FCalendarHomeSet;
		return result;
	}

	protected TElStringList FAddressBookHomeSet;
	protected TElStringList FCalendarHomeSet;
	
	public TElWebDAVInMemoryPrincipal()
	{
		FAddressBookHomeSet = new TElStringList();
		FCalendarHomeSet = new TElStringList();
	}
	
}
