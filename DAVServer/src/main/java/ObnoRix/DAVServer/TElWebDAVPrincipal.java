/*
 * Describes a principal through its username, display name, URL, address, ETag and IsGroup flag,
 * plus two string lists: alternate URIs and the URLs of the groups it belongs to. Membership is
 * stored by URL: addToGroup records the given group's current URL, and memberOf searches those
 * URLs with SBStrUtils.stringEquals. Destroy releases the strings and frees both lists.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.SBWebDAVCommon;

public class TElWebDAVPrincipal extends TSBBaseObject 
{

	public TElWebDAVPrincipal()
	{
		FGroups = new TElStringList();
		FUsername = SBStrUtils.EmptyString;
		FDisplayName = SBStrUtils.EmptyString;
		FAddress = SBStrUtils.EmptyString;
		FURL = SBStrUtils.EmptyString;
		FIsGroup = false;
		// Each new principal starts with an ETag from generateRandomStr(20), which setETag can
		// replace.
		FETag = SBWebDAVCommon.generateRandomStr(20);
	}

	/**
	 * Lists handed out earlier by getGroups and getAlternateURISet are freed here as well.
	 */
	public void Destroy()
	{
		{String[] ss = new String[1]; ss[0] = FDisplayName; SBUtils.releaseString(ss); FDisplayName = ss[0]; }
		{String[] ss = new String[1]; ss[0] = FURL; SBUtils.releaseString(ss); FURL = ss[0]; }
		{String[] ss = new String[1]; ss[0] = FUsername; SBUtils.releaseString(ss); FUsername = ss[0]; }
		{String[] ss = new String[1]; ss[0] = FAddress; SBUtils.releaseString(ss); FAddress = ss[0]; }
		Object[] os = new Object[1];
		os[0] = FAlternateURISet;
		SBUtils.freeAndNil(os);
		FAlternateURISet = (TElStringList)os[0];
		Object[] os1 = new Object[1];
		os1[0] = FGroups;
		SBUtils.freeAndNil(os1);
		FGroups = (TElStringList)os1[0];
		super.Destroy();
	}

	public final boolean memberOf(String URL)
	{
		boolean result = false;
		int i = 0;

		result = false;

		for (i = 0; i <= FGroups.getCount() - 1; i++)
		{
			if (SBStrUtils.stringEquals(FGroups.getString(i), URL))
			{
				result = true;
				return result;
			}
		}

		return result;
	}

	/**
	 * Adds the URL only if Principal is a group and the URL is not already listed, and returns
	 * whether it was added. Example: adding group G returns true, and adding G again returns false
	 * with one G still listed. A non-group always returns false. A later change to G's URL does
	 * not update the stored entry.
	 */
	public final boolean addToGroup(TElWebDAVPrincipal Principal)
	{
		boolean result = false;

		// The duplicate check uses TElStringList.indexOf, while memberOf compares with
		// stringEquals.
		if (!(Principal.getIsGroup()) || getGroups().indexOf(Principal.getURL()) >= 0)
			result = false;
		else
			result = true;

		if (result)
			getGroups().add(Principal.getURL());

		return result;
	}

	public String getUsername()
	{
		String result = "";
		result = FUsername;
		return result;
	}

	public void setUsername(String Value)
	{
		FUsername = Value;
	}

	public String getDisplayName()
	{
		String result = "";
		result = FDisplayName;
		return result;
	}

	public void setDisplayName(String Value)
	{
		FDisplayName = Value;
	}

	public String getURL()
	{
		String result = "";
		result = FURL;
		return result;
	}

	public void setURL(String Value)
	{
		FURL = Value;
	}

	public TElStringList getAlternateURISet()
	{
		TElStringList result = null;
		result = FAlternateURISet;
		return result;
	}

	public TElStringList getGroups()
	{
		TElStringList result = null;
		result = FGroups;
		return result;
	}

	public boolean getIsGroup()
	{
		boolean result = false;
		result = FIsGroup;
		return result;
	}

	public void setIsGroup(boolean Value)
	{
		FIsGroup = Value;
	}

	public String getAddress()
	{
		String result = "";
		result = FAddress;
		return result;
	}

	public void setAddress(String Value)
	{
		FAddress = Value;
	}

	public String getETag()
	{
		String result = "";
		result = FETag;
		return result;
	}

	public void setETag(String Value)
	{
		FETag = Value;
	}

	protected String FUsername;
	protected String FDisplayName;
	protected String FURL;
	protected TElStringList FGroups;
	/**
	 * Created at field initialization, unlike FGroups, which the constructor creates; both lists
	 * exist before any setter runs.
	 */
	protected TElStringList FAlternateURISet = new TElStringList();
	protected boolean FIsGroup;
	protected String FAddress;
	protected String FETag;
	
}
