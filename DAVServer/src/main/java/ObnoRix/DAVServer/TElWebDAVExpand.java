package ObnoRix.DAVServer;

/**
 * No members beyond TElWebDAVTimeRangeBase; only the type differs.
 */
public class TElWebDAVExpand extends TElWebDAVTimeRangeBase
{
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public TElWebDAVExpand()
	{
		super();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
