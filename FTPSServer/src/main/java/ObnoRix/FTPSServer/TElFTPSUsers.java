/*
 * Keeps a user list whose entries are meant to be TElFTPSUser objects, adding them through
 * TElFTPSUser.addUser and handing them back typed. Lookups by index throw when an entry has
 * another class, while lookups by name return null instead. updateFTPSUser relies on the name
 * lookup to replace a user's password while carrying over that user's other settings.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.EElUserStorageError;
import ObnoRix.Base.TElCustomUser;
import ObnoRix.Base.TElUsers;

public class TElFTPSUsers extends TElUsers 
{

    /**
     * Returns an FTPS user with an empty name, so entries made through this hook pass the type
     * check in getFTPSUsers.
     */
    protected TElCustomUser doCreateNewUser()
    {
        TElCustomUser result = null;
        result = new TElFTPSUser("");
        return result;
    }

    public final TElFTPSUser getFTPSUsers(int Index)
    {
        TElFTPSUser result = null;
        TElCustomUser User;
        User = getUsers(Index);
        // A null entry also fails instanceof and raises the error.
        if (!(User instanceof TElFTPSUser))
            throw new EElUserStorageError("Invalid user class");
        result = (TElFTPSUser)User;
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

    /**
     * The replacement keeps the base path and speed limits of the user it replaces. If adding
     * throws, the old entry is already gone.
     */
    public final void updateFTPSUser(String UserName, String Password)
    {
        TElFTPSUser User = findFTPSUser(UserName);
        // findFTPSUser returns null both when no user has this name and when the entry has another
        // class. In either case deleteUser is called on the name before a fresh user with a null
        // base path and zero limits is added.
        if (User == null)
        {
            deleteUser(UserName);
            addFTPSUser(UserName,Password);
        }
        else
        {
            // Read before deleteUser frees the old entry.
            String BasePath = User.getBasePath();
            int OutgoingSpeedLimit = User.getOutgoingSpeedLimit();
            int IncomingSpeedLimit = User.getIncomingSpeedLimit();
            deleteUser(UserName);
            addFTPSUser(UserName,Password,BasePath,OutgoingSpeedLimit,IncomingSpeedLimit);
        }
    }

    public final TElFTPSUser findFTPSUser(String UserName)
    {
        TElFTPSUser result = null;
        TElCustomUser User;
        User = findUser(UserName);
        // Unlike getFTPSUsers, a non-FTPS entry here yields null rather than an exception.
        if (!(User instanceof TElFTPSUser))
            result = null;
        else
            result = (TElFTPSUser)User;
        return result;
    }
}
