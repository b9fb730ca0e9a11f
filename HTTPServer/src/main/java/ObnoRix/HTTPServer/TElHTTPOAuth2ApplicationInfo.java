/*
 * Holds one registered OAuth2 client application: its client ID and secret, display name, redirect
 * URI and a list of scopes. The ID and secret are either filled with random strings by generate or
 * set directly, while the name and redirect URI come from a constructor or the setters. Destroy
 * releases each string through SBUtils and frees the scope list, so the object must not be used
 * after it.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

public class TElHTTPOAuth2ApplicationInfo extends TSBBaseObject 
{
    protected String FClientID = SBStrUtils.EmptyString;
    protected String FClientSecret = SBStrUtils.EmptyString;
    protected String FName;
    protected String FRedirectURI;
    /**
     * Created by both constructors and never replaced; getScopes returns this same list, not a
     * copy, so callers fill it in place and Destroy frees it.
     */
    protected  TElStringList FScopes;
        
    public void Destroy()
    {
        // release the string contents before dropping the references
        String[] ss = new String[] { FClientID };
        // Each field is wrapped in a one-element array so the helper can replace it, and the slot
        // is read back into the field afterwards.
        SBUtils.releaseString(ss);
        FClientID = ss[0];
        ss = new String[] { FClientSecret };
        SBUtils.releaseString(ss);
        FClientSecret = ss[0];
        ss = new String[] { FName };
        SBUtils.releaseString(ss);
        FName = ss[0];
        ss = new String[] { FRedirectURI };
        SBUtils.releaseString(ss);
        FRedirectURI = ss[0];
        Object[] os = new Object[] { FScopes };
        SBUtils.freeAndNil(os);
        FScopes = (TElStringList) os[0];
        super.Destroy();
    }
    
    public final void generate()
    {
        // Default lengths: 32 for the client ID and 48 for the secret.
        generate(32, 48);
    }
    
    public final void generate(int IDLen, int SecretLen)
    {
        // Replaces any ID and secret set earlier, so a stored application that is regenerated no
        // longer matches its old client ID in a storage find.
        FClientID = SBRandom.sbRndString(IDLen);
        FClientSecret = SBRandom.sbRndString(SecretLen);
    }
    
    public String getClientID()
    {
    	String result = "";
    	 result = FClientID;
    	return result;
    }
    
    public void setClientID(String value)
    {
    	FClientID = value;
    }
    
    public String getClientSecret()
    {
    	String result = "";
    	 result = FClientSecret;
    	return result;
    }
    
    public void setClientSecret(String value)
    {
    	FClientSecret = value;
    }
    
    public String getName()
    {
    	String result = "";
    	 result = FName;
    	return result;
    }
    
    public void setName(String value)
    {
    	FName = value;
    }
    
    public String getRedirectURI()
    {
    	String result = "";
    	 result = FRedirectURI;
    	return result;
    }
    
    public void setRedirectURI(String value)
    {
    	FRedirectURI = value;
    }
    
    public TElStringList getScopes()
    {
    	TElStringList result = null;
    	 result = FScopes;
    	return result;
    }

	
    public TElHTTPOAuth2ApplicationInfo()
    {
        // Only the name and redirect URI are set here; ID and secret keep their empty field
        // initialisers until generate or the setters run.
        FName = SBStrUtils.EmptyString;
        FRedirectURI = SBStrUtils.EmptyString;
        FScopes = new TElStringList();
    }

    public TElHTTPOAuth2ApplicationInfo(String Name, String RedirectURI)
    {
        // The given strings are stored as they are, null included.
        FName = Name;
        FRedirectURI = RedirectURI;
        FScopes = new TElStringList();
    }
}
