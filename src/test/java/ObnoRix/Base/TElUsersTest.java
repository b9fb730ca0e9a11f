package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TElUsersTest
{
	@Test
	void checksPasswordsAndLetsStoredUsersChangeOnlyUnderTheLock()
	{
		TElUsers Users = new TElUsers();
		TElCustomUser User = new TElCustomUser("bob");
		User.setPassword("pw");
		Users.addUser(User);
		assertTrue(Users.isValidPassword("bob", "pw"));
		assertFalse(Users.isValidPassword("bob", "PW"));
		assertFalse(Users.isValidPassword("alice", "pw"));
		assertThrows(EElUserStorageError.class, () -> Users.addUser(new TElCustomUser("bob")));
		assertThrows(EElUserStorageError.class, () -> User.setPassword("new"));
		Users.lock();
		try
		{
			User.setPassword("new");
		}
		finally
		{
			Users.unlock();
		}
		assertTrue(Users.isValidPassword("bob", "new"));
		Users.deleteUser("bob");
		assertNull(Users.findUser("bob"));
	}
}
