/*
 * Checks that a cache holding two IDs drops the one added first, not the one that sorts first,
 * when a third arrives.
 */
package ObnoRix.Cloud;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TElMetadataCacheTest
{
	@Test
	void evictsTheOldestEntryAfterAnEarlierSortingIDWasAdded()
	{
		TElMetadataCache Cache = new TElMetadataCache(2);
		// getMetadataID reports a found value through this one-slot array.
		String[] ID = new String[1];
		Cache.setMetadataID("b", "first");
		Cache.setMetadataID("a", "second");
		Cache.setMetadataID("c", "third");
		assertFalse(Cache.getMetadataID("b", ID));
		assertTrue(Cache.getMetadataID("a", ID));
		assertEquals("second", ID[0]);
		assertTrue(Cache.getMetadataID("c", ID));
	}
}
