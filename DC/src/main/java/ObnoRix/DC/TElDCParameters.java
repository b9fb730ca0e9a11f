package ObnoRix.DC;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBDCAsyncSignMethod;

/**
 * Settings of an asynchronous (distributed) signing: which kind of signature the remote side
 * makes.
 */
public class TElDCParameters extends TSBBaseObject
{
	protected TSBDCAsyncSignMethod FAsyncSignMethod = TSBDCAsyncSignMethod.asmPKCS1;

	public TElDCParameters()
	{
		super();
	}

	public TSBDCAsyncSignMethod getAsyncSignMethod()
	{
		return FAsyncSignMethod;
	}

	public void setAsyncSignMethod(TSBDCAsyncSignMethod Value)
	{
		FAsyncSignMethod = Value;
	}
}
