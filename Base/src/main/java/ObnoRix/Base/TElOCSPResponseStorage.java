package ObnoRix.Base;

/**
 * A list of OCSP responses (as held by SignedData or a CAdES signature); it keeps its own copies.
 */
public class TElOCSPResponseStorage extends TSBBaseObject
{
	protected final java.util.ArrayList<TElOCSPResponse> FResponses = new java.util.ArrayList<TElOCSPResponse>();

	public TElOCSPResponseStorage()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	/** Adds a copy of Response; returns its index. */
	public int add(TElOCSPResponse Response)
	{
		TElOCSPResponse r = new TElOCSPResponse();
		r.assign(Response);
		FResponses.add(r);
		return FResponses.size() - 1;
	}

	public void remove(int Index)
	{
		FResponses.remove(Index).Free();
	}

	public void clear()
	{
		for (TElOCSPResponse r : FResponses)
			r.Free();
		FResponses.clear();
	}

	public int getCount()
	{
		return FResponses.size();
	}

	public TElOCSPResponse getResponse(int Index)
	{
		return FResponses.get(Index);
	}

	/** Adds copies of the responses to Storage. */
	public void exportTo(TElOCSPResponseStorage Storage)
	{
		for (TElOCSPResponse r : FResponses)
			Storage.add(r);
	}
}
