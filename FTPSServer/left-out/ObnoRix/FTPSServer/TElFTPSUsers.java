/*
 * Holds users of the FTPS class in the base user collection. The creation hook and the add methods
 * both produce TElFTPSUser entries. getFTPSUsers throws when an index holds a user of another
 * class, while findFTPSUser returns null in that case. updateFTPSUser replaces an entry by
 * deleting it and adding it anew.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.EElUserStorageError;
import ObnoRix.Base.TElCustomUser;
import ObnoRix.Base.TElUsers;

public class TElFTPSUsers extends TElUsers
{
	/**
	 * The hook makes an empty-named TElFTPSUser, so entries the base collection creates through it
	 * are of the FTPS class.
	 */
	protected TElCustomUser doCreateNewUser()
	{
		Object o = null;
		TElCustomUser result = new TElFTPSUser("");
		return result;
	}
	
	public final TElFTPSUser getFTPSUsers(int Index)
	{
		TElFTPSUser result = null;
		Object o = null;
		TElCustomUser User = ((TElUsers)this).getUsers(Index);
		if (!((boolean)(User instanceof TElFTPSUser)))
			throw new EElUserStorageError("Invalid user class");
		else
		{
			result = (TElFTPSUser)User;
		}
		return result;
	}
	
	public final void addFTPSUser(String UserName, String Password)
	{
		TElFTPSUser.addUser(TElFTPSUser.class,this,UserName,Password);
	}
	
	public final void addFTPSUser(String UserName, String Password, String BasePath)
	{
		TElFTPSUser.addUser(TElFTPSUser.class,this,UserName,Password,BasePath);
	}
	
	public final void addFTPSUser(String UserName, String Password, String BasePath, int OutgoingSpeedLimit, int IncomingSpeedLimit)
	{
		TElFTPSUser.addUser(TElFTPSUser.class,this,UserName,Password,BasePath,OutgoingSpeedLimit,IncomingSpeedLimit);
	}
	
	public final void updateFTPSUser(String UserName, String Password)
	{
		TElFTPSUser User = findFTPSUser(UserName);
		// findFTPSUser also returns null when the name belongs to a user of another class.
		// deleteUser then removes that entry before a fresh one with default base path and limits
		// is added.
		if (User == null)
		{
			((TElUsers)this).deleteUser(UserName);
			addFTPSUser(UserName,Password);
		}
		else
		{
			// Read before deleteUser frees the old entry.
			String BasePath = User.getBasePath();
			int OutgoingSpeedLimit = User.getOutgoingSpeedLimit();
			int IncomingSpeedLimit = User.getIncomingSpeedLimit();
			((TElUsers)this).deleteUser(UserName);
			addFTPSUser(UserName,Password,BasePath,OutgoingSpeedLimit,IncomingSpeedLimit);
		}
	}
	
	public final TElFTPSUser findFTPSUser(String UserName)
	{
		TElFTPSUser result = null;
		Object o = null;
		TElCustomUser User = ((TElUsers)this).findUser(UserName);
		if (!((boolean)(User instanceof TElFTPSUser)))
			result = null;
		else
		{
			result = (TElFTPSUser)User;
		}
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
}
