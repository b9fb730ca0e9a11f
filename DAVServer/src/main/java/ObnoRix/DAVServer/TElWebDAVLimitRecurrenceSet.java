/*
 * Adds no members to TElWebDAVTimeRangeBase; only its own type differs.
 */
package ObnoRix.DAVServer;

public class TElWebDAVLimitRecurrenceSet extends TElWebDAVTimeRangeBase 
{
	
	public TElWebDAVLimitRecurrenceSet()
	{
		
	}
	
}
