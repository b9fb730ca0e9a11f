/*
 * Keeps one URI, set by the String constructor, with an ordered list of TElWebDAVIfState entries
 * appended through add. Entries are read back by zero-based position, and getCount returns the
 * same number as getStatesCount. The resource owns its entries, so Destroy frees each one and then
 * the list.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElWebDAVIfResource extends org.freepascal.rtl.TObject 
{
	protected final void add(TElWebDAVIfState Value)
	{
		FList.add(Value);
	}

	public final TElWebDAVIfState getStateByIndex(int Value)
	{
		TElWebDAVIfState result = null;
		result = (TElWebDAVIfState)FList.getItem(Value);
		return result;
	}

	public final int getStatesCount()
	{
		int result = 0;
		result = FList.getCount();
		return result;
	}

	public TElWebDAVIfResource(String Value)
	{
		FURI = Value;
		FList = new ArrayList();
	}

	/**
	 * A state that a caller still holds from getStateByIndex is freed here along with the list.
	 */
	public void Destroy()
	{
		TElWebDAVIfState o = null;
		int i = 0;
		for (i = 0; i <= FList.getCount() - 1; i++)
		{
			o = (TElWebDAVIfState)FList.getItem(i);
			Object[] os = new Object[1];
			os[0] = o;
			SBUtils.freeAndNil(os);
			o = (TElWebDAVIfState)os[0];
		}

		Object[] os = new Object[1];
		os[0] = FList;
		SBUtils.freeAndNil(os);
		FList = (ArrayList)os[0];
		super.Destroy();
	}

	public String getURI()
	{
		String result = "";
		result = FURI;
		return result;
	}

	public final int getCount()
	{
		int result = 0;
		result = getStatesCount();
		return result;
	}

	protected String FURI;
	protected ArrayList FList;
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	/**
	 * Leaves FList null; only the String constructor creates the list that add and the getters
	 * rely on.
	 */
	public TElWebDAVIfResource()
	{
		
	}
	
}
