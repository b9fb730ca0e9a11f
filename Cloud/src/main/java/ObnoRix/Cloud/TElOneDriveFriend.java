/*
 * Holds a contact's ID and name. load fills them from a JSON object, assign or clone_2 copies
 * them, and clear resets them. Both fields start as SBStrUtils.EmptyString and are only read
 * through getID and getName.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

/**
 * OneDrive contact info.
 */
public class TElOneDriveFriend extends TSBBaseObject
{
    protected String FID;
    protected String FName;
    
    /**
     * A missing "id" or "name" key sets that field to SBStrUtils.EmptyString, so earlier values
     * are not kept across loads.
     */
    protected final void load(TElJsonObject Data)
    {
        FID = Data.getStringValue("id", SBStrUtils.EmptyString);
        FName = Data.getStringValue("name", SBStrUtils.EmptyString);
    }
    
    public final void assign(TElOneDriveFriend Source)
    {
        FID = Source.FID;
        FName = Source.FName;
    }
    
    public final void clear()
    {
        FID = "";
        FName = "";
    }
    
    /**
     * Builds the copy by writing both fields directly instead of going through assign.
     */
    public final TElOneDriveFriend clone_2()
    {
        TElOneDriveFriend result = null;
        
        result = new TElOneDriveFriend();
        result.FID = FID;
        result.FName = FName;
        return result;
    }
    
    /**
     * Contact's unique ID.
     */
    public String getID()
    {
        String result = "";
        
        result = FID;
        return result;
    }
    
    /**
     * Contact's name.
     */
    public String getName()
    {
        String result = "";
        
        result = FName;
        return result;
    }
    
    public TElOneDriveFriend()
    {
        FID = SBStrUtils.EmptyString;
        FName = SBStrUtils.EmptyString;
    }
}
