/*
 * Defines the operations of an OAuth2 application store: count, indexed access, add, remove,
 * lookup by client ID, clear, and explicit lock and unlock. Every operation here throws
 * EElHTTPSServerError, so a usable store is a subclass that overrides all of them, as the
 * in-memory storage does.
 */
package ObnoRix.HTTPServer;

import ObnoRix.Base.TSBBaseObject;

public class TElHTTPOAuth2CustomApplicationStorage extends TSBBaseObject 
{
    /**
     * Set by the subclass in lock and cleared in unlock; nothing in this class reads it.
     */
    protected boolean FLocked;
        
    public int getCount()
    {
        int result = 0;
        
        throw new EElHTTPSServerError("Not implemented");
    }
    
    public TElHTTPOAuth2ApplicationInfo getApplicationInfo(int Index)
    {
        TElHTTPOAuth2ApplicationInfo result = null;
        
        throw new EElHTTPSServerError("Not implemented");
    }
    
    public void Destroy()
    {
        super.Destroy();
    }
    
    public void lock()
    {
        throw new EElHTTPSServerError("Not implemented");
    }
    
    public void unlock()
    {
        throw new EElHTTPSServerError("Not implemented");
    }
    
    public void clear()
    {
        throw new EElHTTPSServerError("Not implemented");
    }
    
    public int add(TElHTTPOAuth2ApplicationInfo Info)
    {
        int result = 0;
        
        throw new EElHTTPSServerError("Not implemented");
    }
    
    public TElHTTPOAuth2ApplicationInfo remove(int Index)
    {
        TElHTTPOAuth2ApplicationInfo result = null;
        
        throw new EElHTTPSServerError("Not implemented");
    }
    
    public TElHTTPOAuth2ApplicationInfo find(String ClientID)
    {
        TElHTTPOAuth2ApplicationInfo result = null;
        
        throw new EElHTTPSServerError("Not implemented");
    }

} // end TElHTTPOAuth2CustomApplicationStorage
