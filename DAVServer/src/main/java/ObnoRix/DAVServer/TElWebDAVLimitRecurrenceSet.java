package ObnoRix.DAVServer;

/**
 * Adds no members; all behaviour comes from TElWebDAVTimeRangeBase.
 */
public class TElWebDAVLimitRecurrenceSet extends TElWebDAVTimeRangeBase 
{
	static 
	{
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	public TElWebDAVLimitRecurrenceSet()
	{
		
	}
	
}
