/*
 * Plain holder for one SAML endpoint: a numeric binding code, a location string, an index and a
 * default flag, read and written only through getters and setters; Destroy passes the location to
 * SBUtils.releaseString and keeps what it leaves.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElSAMLEndpoint extends TSBBaseObject
{
	short FBinding;
	String FLocation;
	int FIndex;
	boolean FIsDefault;
	
	public TElSAMLEndpoint()
	{
		super();
		FLocation = SBStrUtils.EmptyString;
		// The index starts at -1 rather than 0, so a new endpoint differs from one explicitly
		// given index 0.
		FIndex = -1;
	}
	
	public void Destroy()
	{
		String[] ss = new String[] { FLocation };
		SBUtils.releaseString(ss);
		FLocation = ss[0];
		super.Destroy();
	}
	
	public short getBinding()
	{
		return FBinding;
	}
	
	public void setBinding(short Value)
	{
		FBinding = Value;
	}
	
	public String getLocation()
	{
		return FLocation;
	}
	
	public void setLocation(String Value)
	{
		FLocation = Value;
	}
	
	public int get_Index()
	{
		return FIndex;
	}
	
	public void set_Index(int Value)
	{
		FIndex = Value;
	}
	
	public boolean getIsDefault()
	{
		return FIsDefault;
	}
	
	public void setIsDefault(boolean Value)
	{
		FIsDefault = Value;
	}
	
	
	
}
