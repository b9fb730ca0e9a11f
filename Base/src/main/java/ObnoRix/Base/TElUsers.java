package ObnoRix.Base;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.freepascal.rtl.TObject;

/**
 * A server's user storage: users by name (case sensitive), guarded by a lock that the server's
 * sessions take while they look users up and that must be held to change a stored user.
 */
public class TElUsers extends TObject
{
	protected final ArrayList<TElCustomUser> FUsers = new ArrayList<TElCustomUser>();
	protected final ReentrantLock FLock = new ReentrantLock();

	public TElUsers()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		lock();
		try
		{
			for (TElCustomUser U : FUsers)
			{
				U.FUsers = null;
				U.Free();
			}
			FUsers.clear();
		}
		finally
		{
			unlock();
		}
		super.Destroy();
	}

	public void lock()
	{
		FLock.lock();
	}

	public void unlock()
	{
		FLock.unlock();
	}

	final boolean isLockedByCurrentThread()
	{
		return FLock.isHeldByCurrentThread();
	}

	/**
	 * Takes User into the storage, which owns it from then on. Raises EElUserStorageError when a
	 * user of that name is stored already.
	 */
	public void addUser(TElCustomUser User)
	{
		lock();
		try
		{
			if (findUser(User.getName()) != null)
				throw new EElUserStorageError("User " + User.getName() + " already exists");
			FUsers.add(User);
			User.FUsers = this;
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Removes and frees the user of that name, if there is one.
	 */
	public void deleteUser(String UserName)
	{
		lock();
		try
		{
			TElCustomUser User = findUser(UserName);
			if (User != null)
			{
				FUsers.remove(User);
				User.FUsers = null;
				User.Free();
			}
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * The user of that name, or null.
	 */
	public TElCustomUser findUser(String UserName)
	{
		lock();
		try
		{
			for (TElCustomUser U : FUsers)
				if (U.getName().equals(UserName))
					return U;
			return null;
		}
		finally
		{
			unlock();
		}
	}

	public int getCount()
	{
		return FUsers.size();
	}

	/**
	 * The user at Index, or null when Index is out of range.
	 */
	public TElCustomUser getUsers(int Index)
	{
		lock();
		try
		{
			return (Index >= 0) && (Index < FUsers.size()) ? FUsers.get(Index) : null;
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * True when a user of that name is stored and Password is theirs.
	 */
	public boolean isValidPassword(String UserName, String Password)
	{
		lock();
		try
		{
			TElCustomUser User = findUser(UserName);
			return (User != null) && User.isValidPassword(Password);
		}
		finally
		{
			unlock();
		}
	}
}
