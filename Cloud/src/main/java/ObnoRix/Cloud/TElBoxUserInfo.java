/*
 * Holds a plain snapshot of a Box user's id, login and name, filled from a JSON object whose
 * "type" must be "user". It has no owner or storage link; assign and clone_2 copy the three fields
 * between instances.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElBoxUserInfo extends TSBBaseObject 
{

    protected String FID;
	protected String FLogin;
	protected String FName;
    
    /**
     * Each field ends as the empty string whatever releaseString leaves behind.
     */
    protected void clear() 
    {
        // releaseString takes a one-element array as a by-reference parameter
        String[] idRef = new String[] { FID };
        SBUtils.releaseString(idRef);
        FID = idRef[0];
        FID = "";
        String[] loginRef = new String[] { FLogin };
        SBUtils.releaseString(loginRef);
        FLogin = loginRef[0];
        FLogin = "";
        String[] nameRef = new String[] { FName };
        SBUtils.releaseString(nameRef);
        FName = nameRef[0];
        FName = "";
    }

    
    /**
     * A null Data only performs the reset (when Update is false) and raises no error. "id" and
     * "login" are read without a fallback, while a missing "name" keeps the current value, which
     * after a non-update reset is "".
     */
    protected void load(TElJsonObject Data, boolean Update) 
	{
		String type = "";
		if (!(Update)) 
			clear();
		if (Data != null) 
        {
			type = Data.getStringValue("type", SBStrUtils.EmptyString);
			if(!(SBStrUtils.stringEquals(type, "user")))
				throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND,
                        "Unexpected object type: \"%s\"; expected: \"%s\"",
                        type,
                        "user");
			String[] typeRef = new String[] { type };
			SBUtils.releaseString(typeRef);
			type = typeRef[0];
			FID = Data.getStringValue("id");
			FLogin = Data.getStringValue("login");
			FName = Data.getStringValue("name", FName);
		}        
	}
    
    
    public TElBoxUserInfo()
    {
        super();
        this.FID = "";
        this.FLogin = "";
        this.FName = "";
    }    
    
    
    @Override
    public void Destroy()
    {
        String[] idRef = new String[] { FID };
        SBUtils.releaseString(idRef);
        FID = idRef[0];
        String[] loginRef = new String[] { FLogin };
        SBUtils.releaseString(loginRef);
        FLogin = loginRef[0];
        String[] nameRef = new String[] { FName };
        SBUtils.releaseString(nameRef);
        FName = nameRef[0];
        super.Destroy();
    }
    
    
    /**
     * Clears first, so assigning from null leaves all three fields empty.
     */
    public void assign(TElBoxUserInfo Source) 
	{
        clear();
        if (Source != null)
        {
            FID = Source.FID;
            FLogin = Source.FLogin;
            FName = Source.FName;
        }        
	}
    

    
	/**
	 * The new instance is filled through assign, so it holds the same values but is a separate
	 * object from this one.
	 */
	public TElBoxUserInfo clone_2() 
	{
		TElBoxUserInfo result = null;
		result = null;
		result = new TElBoxUserInfo();
        result.assign(this);
		return result;
	}    
    
    
    
    public String getID()
	{
		String result = "";
		result = this.FID;
		return result;
	}
    
    public String getLogin()
	{
		String result = "";
		result = this.FLogin;
		return result;
	}
    
    public String getName()
	{
		String result = "";
		result = this.FName;
		return result;
	}


}
