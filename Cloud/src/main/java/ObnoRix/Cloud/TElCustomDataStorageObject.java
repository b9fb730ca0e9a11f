/*
 * Base record for a stored object: its name, a secured flag, a raw size (-1 until set) and a
 * security handler that the object owns. Destroy frees the handler. clone_2 and assign copy only
 * name, secured flag and raw size; they never copy the handler.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

public class TElCustomDataStorageObject extends TSBBaseObject
{
    /**
     * Owned: Destroy frees this handler and sets the field to null.
     */
    protected TElCustomDataStorageSecurityHandler FHandler = null;
    protected String FName = "";
    protected boolean FSecured = false;
    /**
     * -1 marks the size as not yet known.
     */
    protected long FRawSize = -1;
    
    protected final void addToList(TElDataStorageObjectList List)
    {
        List.add(this);
    }
    
    public void Destroy()
    {
        Object[] tempVar = new Object[1];
        tempVar[0] = FHandler;
        SBUtils.freeAndNil(tempVar);
        FHandler = (TElCustomDataStorageSecurityHandler)tempVar[0];
        super.Destroy();
    }
    
    /**
     * Always builds a base-class instance, whatever the runtime type of this object; the copy's
     * handler stays null.
     */
    public TElCustomDataStorageObject clone_2()
        
    {
        TElCustomDataStorageObject result = null;
        result = new TElCustomDataStorageObject();
        result.FName = FName;
        result.FSecured = FSecured;
        result.FRawSize = FRawSize;
        return result;
    }
    
    /**
     * Takes the name through getName and the other two fields directly; the current handler is
     * left in place.
     */
    public void assign(TElCustomDataStorageObject Source)
    {
        FName = Source.getName();
        FSecured = Source.FSecured;
        FRawSize = Source.FRawSize;
    }
    
    public TElCustomDataStorageSecurityHandler getHandler()
    {
        TElCustomDataStorageSecurityHandler result = null;
        result = FHandler;
        return result;
    }
    
    public String getName()
    {
        String result = "";
        result = FName;
        return result;
    }
    
    public boolean getSecured()
    {
        boolean result = false;
        result = FSecured;
        return result;
    }
    
    public long getRawSize()
    {
        long result = 0;
        result = FRawSize;
        return result;
    }
}
