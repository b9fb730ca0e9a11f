/*
 * User list specialised for SSH. New entries are TElSSHUser objects, both add overloads go through
 * TElSSHUser.addUser, lookups return only TElSSHUser entries, and key checks run under the list
 * lock.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TElCustomUser;
import ObnoRix.Base.TElUsers;
import ObnoRix.SSHCommon.TElSSHKey;

public class TElSSHUsers extends TElUsers
	
{
	
	protected TElCustomUser doCreateNewUser()
	{
		TElCustomUser result;
		// Entries start with an empty name, and setData can later fill in every field.
		result = new TElSSHUser("");
		
		return result;
	}
	
	public final void addSSHUser(String UserName, String Password, TElSSHKey Key)
	{
		TElSSHUser.addUser(TElSSHUser.class, this, UserName, Password, Key );
	}
	
	public final void addSSHUser(String UserName, String Password, TElSSHKey Key, String BasePath)
	{
		TElSSHUser.addUser(TElSSHUser.class, this, UserName, Password, Key, BasePath );
	}
	
	/**
	 * Replaces the entry rather than editing it; the replacement keeps the base path the user had.
	 */
	public final void updateSSHUser(String UserName, String Password, TElSSHKey Key)
	{
		TElSSHUser User = this.findSSHUser(UserName);
		// The base path is read before deleteUser frees the old entry.
		String BasePath = (User == null) ? null : User.getBasePath();
		this.deleteUser(UserName);
		if (User == null)
			this.addSSHUser(UserName, Password, Key);
		else
			this.addSSHUser(UserName, Password, Key, BasePath);
	}
	
	public final TElSSHUser findSSHUser(String UserName)
	{
		TElSSHUser result;
		TElCustomUser User;
		User = this.findUser(UserName); 
		// An entry of another user class is reported as not found, and so is a missing one.
		if (!(User instanceof TElSSHUser))
			result = null;
		else
			result = (TElSSHUser) User;
		return result;
	}
	
	public final boolean isValidSSHKey(String UserName, TElSSHKey Key)
	{
		boolean result;
		TElSSHUser User;
		
		// The lock is held across both the lookup and the fingerprint comparison, so the entry
		// cannot change between the two.
		this.lock();
		try
		{
			User = this.findSSHUser(UserName);
			if ((User == null) || !User.isValidSSHKey(Key))
				result = false;
			else
				result = true;
		}
		finally
		{
			this.unlock();
		}
		return result;
	}
}
