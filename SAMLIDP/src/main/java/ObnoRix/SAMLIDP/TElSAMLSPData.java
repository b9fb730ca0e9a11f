/*
 * Holds the session index that an IdP session records for one service provider. The session
 * creates one of these on the first setSessionIndex call for a provider and stores it under that
 * provider's unique ID.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

//!*  Per-service-provider data kept by an IdP session.

public class TElSAMLSPData extends TSBBaseObject
{
	String FSessionIndex;

	public String getSessionIndex() 
	{
		String result;
		result = "";
		result = FSessionIndex;
		return result;
	}

	public void setSessionIndex(String value)
	{
		FSessionIndex = value;
	}

	public TElSAMLSPData()
	{
		super();
		FSessionIndex = SBStrUtils.EmptyString;
	}

	public void Destroy()
	{
		String[] ss = new String[] { FSessionIndex };
		SBUtils.releaseString(ss);
		FSessionIndex = ss[0];
		super.Destroy();
	}

}
