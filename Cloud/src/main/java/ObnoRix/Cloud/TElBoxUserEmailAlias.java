/*
 * Represents one email alias of a Box user, filled from a JSON object whose "type" must be
 * "email_alias" and tied to its owning TElBoxUser for storage access. load parses server data,
 * while delete and makePrimary send changes through the owner's TElBoxDataStorage. Both need a
 * non-null owner, because getStorage throws when there is none. delete also takes the alias out of
 * the owner's alias list and detaches the owner, so any later storage call on this object fails.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.ArrayList;

public class TElBoxUserEmailAlias extends TSBBaseObject 
{

    protected String FEmail;
	protected String FID;
	protected boolean FIsConfirmed;
	protected TElBoxUser FOwner;
    
	/**
	 * An alias is primary when the owner's login matches this email under SBStrUtils.stringEquals
	 * called with its third argument set; a detached alias (null owner) is never primary.
	 */
	public final boolean getIsPrimary() 
	{
		boolean result = false;
		result = false;
		if (FOwner == null || 
            !(SBStrUtils.stringEquals(FEmail, FOwner.getLogin(), true))) 
        {
			result = false;
        }
		else 
			result = true;
		return result;
	}
    
    protected final TElBoxDataStorage getStorage() 
    {
		TElBoxDataStorage result = null;
		result = null;
		if (FOwner != null)
			result = FOwner.getStorage();
		else
			throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Box data storage not found");
		return result;
	}    
    
    /**
     * With Update false, the id, email and confirmed flag are reset before parsing; with Update
     * true, a missing "email" or "is_confirmed" key keeps the current value. The type check comes
     * after the reset, so a rejected object still leaves a non-update target reset.
     */
    protected final void load(TElJsonObject Data, boolean Update) 
    {
        String type = "";
        if (!Update) 
        {
            // releaseString takes a one-element array as a by-reference parameter
            String[] idRef = new String[] { FID };
            SBUtils.releaseString(idRef);
            FID = idRef[0];
            String[] emailRef = new String[] { FEmail };
            SBUtils.releaseString(emailRef);
            FEmail = emailRef[0];
            FIsConfirmed = false;
        }
        type = Data.getStringValue("type", SBStrUtils.EmptyString);
        if (!(SBStrUtils.stringEquals(type, "email_alias")))
        {
            throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND,
                    "Unexpected object type: \"%s\"; expected: \"%s\"",
                    type, "email_alias");
        }
        String[] typeRef = new String[] { type };
        SBUtils.releaseString(typeRef);
        type = typeRef[0];
        // "id" is read without a fallback value, unlike the email and the confirmed flag below.
        FID = Data.getStringValue("id");
        FEmail = Data.getStringValue("email", FEmail);
        FIsConfirmed = Data.getBooleanValue("is_confirmed", FIsConfirmed);
    } 

    
    public TElBoxUserEmailAlias(TElBoxUser AOwner)
    {
        super();
        this.FEmail = "";
        this.FID = "";
        this.FIsConfirmed = false;
        this.FOwner = AOwner;
    }

    public TElBoxUserEmailAlias()
    {
    }

    
    @Override
    public void Destroy()
    {
        String[] emailRef = new String[] { this.FEmail };
        SBUtils.releaseString(emailRef);
        this.FEmail = emailRef[0];
        String[] idRef = new String[] { this.FID };
        SBUtils.releaseString(idRef);
        this.FID = idRef[0];
        super.Destroy();
    }

    
    public final void delete() 
    {
        TElBoxDataStorage Storage = this.getStorage();
        // The server delete runs first; if it throws, the alias stays in the owner's list and
        // keeps its owner.
        Storage.userEmailAliasDelete(this.FOwner.getID(), this.FID);
        ((ArrayList) this.FOwner.FEmailAliases.FList).remove(this);
        // Cleared last because the two calls above still need the owner.
        this.FOwner = null;
    }  

    
    public final void makePrimary() 
    {
        TElJsonObject Envelope = null;
        Envelope = null;
        Envelope = new TElJsonObject();
        try 
        {
            // The primary address is changed by sending this alias's email as the user's new
            // "login", with the owner passed along to the update call.
            Envelope.setStringValue("login", this.FEmail);
            this.getStorage().userUpdate(this.FOwner.getID(), Envelope, this.FOwner);
        } 
        finally 
        {
            // freeAndNil takes a one-element array as a by-reference parameter
            Object[] os = new Object[] { Envelope };
            SBUtils.freeAndNil(os);
            Envelope = (TElJsonObject) os[0];
        }
    }    
    
	public String getEmail()
	{
		String result = "";
		result = this.FEmail;
		return result;
	}    
	public String getID()
	{
		String result = "";
		result = this.FID;
		return result;
	}    
    
	public boolean getIsConfirmed()
	{
		boolean result = false;
		result = this.FIsConfirmed;
		return result;
	}     
    
    public TElBoxUser getOwner()
	{
		TElBoxUser result = null;
		result = this.FOwner;
		return result;
	}    
    
}
