/*
 * Base for OneDrive request parameters, holding the ID of the targeted object and the locale. The
 * two-argument constructor sets both and getters read them back; the no-argument constructor
 * leaves both null.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TSBBaseObject;

class TElOneDriveOperationParams extends TSBBaseObject
{
    protected String FObjectID;
    protected String FLocale;
    
    public String getObjectID()
    {
        String result = "";
        
        result = FObjectID;
        return result;
    }
    
    public String getLocale()
    {
        String result = "";
        
        result = FLocale;
        return result;
    }
    
    public TElOneDriveOperationParams(String AObjectID, String ALocale)
    {
        FObjectID = AObjectID;
        FLocale = ALocale;
    }
    
    public TElOneDriveOperationParams()
    {
        
    }
}
