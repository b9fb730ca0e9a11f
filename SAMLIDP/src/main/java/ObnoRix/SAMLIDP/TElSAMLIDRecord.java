/*
 * Pairs an authentication token with a dictionary of name identifiers. The dictionary is created
 * in the constructor and freed in Destroy, so getIdentifiers hands out the live instance, which
 * stays valid only until Destroy.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TSBBaseObject;

//!*  Holds a user's authentication token and name identifiers.

public class TElSAMLIDRecord extends TSBBaseObject
{
	String FAuthToken;
	TElDictionary FIdentifiers;

	//!*  Collection of name identifiers.
	public TElDictionary getIdentifiers() 
	{
		TElDictionary result;
		result = null;
		result = FIdentifiers;
		return result;
	}

	//!*  The authentication token.
	public String getAuthToken() 
	{
		String result;
		result = "";
		result = FAuthToken;
		return result;
	}

	public void setAuthToken(String value)
	{
		FAuthToken = value;
	}

	public TElSAMLIDRecord()
	{
		super();
		FAuthToken = SBStrUtils.EmptyString;
		FIdentifiers = new TElDictionary();
	}

	/**
	 * Frees the identifier dictionary first and then releases the token, so any reference taken
	 * from getIdentifiers is unusable afterwards.
	 */
	public void Destroy()
	{
		Object[] os = new Object[] { FIdentifiers };
		SBUtils.freeAndNil(os);
		FIdentifiers = (TElDictionary) os[0];
		String[] ss = new String[] { FAuthToken };
		SBUtils.releaseString(ss);
		FAuthToken = ss[0];
	}

}
