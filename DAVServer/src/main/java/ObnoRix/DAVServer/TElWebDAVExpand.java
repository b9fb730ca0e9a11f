/*
 * Extends TElWebDAVTimeRangeBase without adding members; the constructor only calls the base.
 */
package ObnoRix.DAVServer;

public class TElWebDAVExpand extends TElWebDAVTimeRangeBase
{
	
	public TElWebDAVExpand()
	{
		super();
	}
}
