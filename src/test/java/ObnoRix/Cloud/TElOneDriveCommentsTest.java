/*
 * Checks that assigning one comment collection to another replaces the items it held, and that the
 * OneDrive storage's invalid-operation error has a code of its own.
 */
package ObnoRix.Cloud;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElJsonEntity;

import org.junit.jupiter.api.Test;

class TElOneDriveCommentsTest
{
	/**
	 * Parses Json into a JSON entity and loads it into a collection made with a null owner.
	 */
	static TElOneDriveComments comments(String Json)
	{
		TElOneDriveComments Comments = new TElOneDriveComments(null);
		Comments.load(TElJsonEntity.read(TElJsonEntity.class, Json));
		return Comments;
	}

	@Test
	void assignReplacesTheCommentsAlreadyHeld()
	{
		TElOneDriveComments Target = comments("[{\"id\":\"comment.1\",\"message\":\"old\"}]");
		Target.assign(comments("[{\"id\":\"comment.2\",\"message\":\"new\"}]"));
		assertEquals(1, Target.getCount());
		assertEquals("new", Target.getItems(0).getMessage());
	}

	/** The invalid-operation error must not share its code with the invalid-object-kind error. */
	@Test
	void theInvalidOperationErrorHasItsOwnCode()
	{
		// dsSetSecMetadata gets an empty array and two nulls on a storage with no settings, and
		// must throw the storage's own error type.
		EElOneDriveDataStorageError E = assertThrows(EElOneDriveDataStorageError.class,
			() -> new TElOneDriveDataStorage().dsSetSecMetadata(new byte[0], null, null));
		assertNotEquals(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, E.getErrorCode());
	}
}
