/*
 * Carries a URL, a relay state and a service provider index for an IdP single sign-on link. Both
 * strings start empty and the index starts at zero. Destroy releases both strings before calling
 * the inherited Destroy.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElSAMLIdPSSOLink extends TSBBaseObject
{
	String FURL;
	String FRelayState;
	int FSPIndex;

	public String getURL() 
	{
		String result;
		result = "";
		result = FURL;
		return result;
	}

	public void setURL(String value)
	{
		FURL = value;
	}

	public String getRelayState() 
	{
		String result;
		result = "";
		result = FRelayState;
		return result;
	}

	public void setRelayState(String value)
	{
		FRelayState = value;
	}

	/**
	 * Returns the stored value without any range check, so zero is both the default and a value a
	 * caller may set.
	 */
	public int getSPIndex() 
	{
		int result;
		result = 0;
		result = FSPIndex;
		return result;
	}

	public void setSPIndex(int value)
	{
		FSPIndex = value;
	}

	public TElSAMLIdPSSOLink()
	{
		super();
		FURL = SBStrUtils.EmptyString;
		FRelayState = SBStrUtils.EmptyString;
	}

	public void Destroy()
	{
		String[] ss = new String[] { FURL };
		SBUtils.releaseString(ss);
		FURL = ss[0];
		ss = new String[] { FRelayState };
		SBUtils.releaseString(ss);
		FRelayState = ss[0];
		super.Destroy();
	}

}
