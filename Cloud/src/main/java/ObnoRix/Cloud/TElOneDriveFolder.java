package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * OneDrive folder
 */
public class TElOneDriveFolder extends TElOneDriveDataStorageObject
{
    /**
     * Item count from the last load; 0 after construction or clear.
     */
    protected int FCount;
    
    /**
     * Merges a JSON folder record into this object. Description, count and parent ID keep their
     * current values when the key is absent. Embeddable, link, upload location and the three times
     * are reset on every call, so a partial update clears them.
     */
    protected void load(TElJsonObject Data, boolean Update)
    {
        String S = "";
        
        super.load(Data, Update);
        FDescription = Data.getStringValue("description", FDescription);
        // the count is passed on as an unsigned value
        FCount = (int)Data.getIntegerValue("count", FCount & 0xffffffffL);
        FIsEmbeddable = Data.getBooleanValue("is_embeddable", false);
        FLink = Data.getStringValue("link", SBStrUtils.EmptyString);
        FParentID = Data.getStringValue("parent_id", FParentID);
        FUploadLocation = Data.getStringValue("upload_location", SBStrUtils.EmptyString);
        S = Data.getStringValue("client_updated_time", SBStrUtils.EmptyString);
        Date date[] = new Date[1];
        // The field takes whatever the call leaves in the one-element holder, which starts as
        // null. Unlike when_taken on photos, an empty string is still passed to the parser.
        SBOneDriveDataStorage.tryOneDriveStrToDateTime(S, date);
        FClientUpdatedTime = date[0];
        
        S = Data.getStringValue("created_time", SBStrUtils.EmptyString);
        Date date1[] = new Date[1];
        SBOneDriveDataStorage.tryOneDriveStrToDateTime(S, date1);
        FCreatedTime = date1[0];
        
        S = Data.getStringValue("updated_time", SBStrUtils.EmptyString);
        Date date2[] = new Date[1];
        SBOneDriveDataStorage.tryOneDriveStrToDateTime(S, date2);
        FUpdatedTime = date2[0];
        
    }
    
    public TElOneDriveFolder(TElOneDriveDataStorage Storage)
    {
        super(Storage);
        FType = "folder";
        FCount = 0;
    }
    
    /**
     * Copies folder state from Source. Inherited fields go first through super.assign; the cast
     * below expects Source to be a folder, which the check above tests.
     */
    public void assign(TElCustomDataStorageObject Source)
    {
        if (!(Source instanceof TElOneDriveFolder))
        {
            assignError(Source, this);
        }
        
        super.assign(Source);
        FCount = ((TElOneDriveFolder) Source).FCount;
    }
    
    public void clear()
    {
        // Only count, created time, description, embeddable flag and link are reset here; parent
        // ID, upload location and the client and updated times are not touched by this method.
        super.clear();
        FCount = 0;
        FCreatedTime = SBUtils.emptyDateTime();
        FDescription = SBStrUtils.EmptyString;
        FIsEmbeddable = false;
        FLink = SBStrUtils.EmptyString;
    }
    
    public TElCustomDataStorageObject clone_2()
    {
        TElCustomDataStorageObject result = null;
        
        // The copy is bound to the same storage, then takes every field through assign.
        result = new TElOneDriveFolder(FStorage);
        result.assign(this);
        return result;
    }
    
    /**
     * Creates new folder with given name and description.
     * 
     * @param name The name of the folder to create, must not contain path delimiters
     * @return Newly created folder.
     */
    public final TElOneDriveFolder createFolder(String name)
    {
        TElOneDriveFolder result = null;
        
        // Delegates with an empty description.
        result = createFolder(name, SBStrUtils.EmptyString);
        return result;
    }
    
    /**
     * Creates new folder with given name and description.
     * 
     * @param name The name of the folder to create, must not contain path delimiters
     * @param description description of the folder to create
     * @return Newly created folder.
     */
    public final TElOneDriveFolder createFolder(String name, String description)
    {
        TElOneDriveFolder result = null;
        
        result = getStorage().createFolder(this, name, description);
        return result;
    }
    
    /**
     * Creates new file object within current folder and returns it.
     * 
     * @param name The name of the new file
     * @param overwriteIfExists Flag indicating whether the new file should overwrite exisiting file or file name must be adjusted if conflict arises
     * @return The newly created file object.
     */
    public final TElOneDriveFile createObject(String name, boolean overwriteIfExists)
    {
        TElOneDriveFile result = null;
        
        // Delegates with no security handler.
        result = createObject(name, overwriteIfExists, null);
        return result;
    }
    
    /**
     * Creates new file object within current folder and returns it.
     * 
     * @param name The name of the new file
     * @param overwriteIfExists Flag indicating whether the new file should overwrite exisiting file or file name must be adjusted if conflict arises
     * @param handler The security handler to use on the new file
     * @return The newly created file object.
     */
    public final TElOneDriveFile createObject(String name, boolean overwriteIfExists, TElCustomDataStorageSecurityHandler handler)
    {
        TElOneDriveFile result = null;
        
        result = getStorage().createObject(this, name, overwriteIfExists, handler);
        return result;
    }
    
    /**
     * Lists objects currently present within the folder.
     * 
     * @param objects The list of objects present in the folder
     */
    public final void list(TElDataStorageObjectList objects)
    {
        getStorage().list(this, objects);
    }
    
    /**
     * Lists subfolders currently present within the folder.
     * 
     * @param objects The list of subfolders present in the folder
     */
    public final void listFolders(TElDataStorageObjectList objects)
    {
        TElOneDriveListParams params = null;
        
        // Asks only for folders and albums under this folder's ID, with limit and offset 0 and
        // empty sort settings.
        params = new TElOneDriveListParams(FID, TSBOneDriveListWhere.sdlwID, "folders,albums", 0, 0, SBStrUtils.EmptyString, SBStrUtils.EmptyString, getStorage().getLocale());
        try
        {
            getStorage().dsList(params, objects);
        }
        finally
        {
            // Runs even when dsList throws, so params are released on every path. freeAndNil takes
            // a one-element holder so it can update the slot, which is then read back.
            Object[] holder = new Object[1];
            holder[0] = params;
            SBUtils.freeAndNil(holder);
            params = (TElOneDriveListParams)holder[0];
        }
        
    }
    
    /**
     * Returns the number of objects in the folder
     */
    public int getCount()
    {
        return FCount;
    }
    
    /**
     * Always builds a TElOneDriveFolder with the given storage; the class argument is not read.
     */
    public static TElOneDriveFolder create__fpcvirtualclassmethod__(Class fpcvirtselfclass, TElOneDriveDataStorage Storage)
    {
        TElOneDriveFolder result = null;
        
        result = new TElOneDriveFolder(Storage);
        return result;
    }
    
    private final static class VirtualClassMethodPv extends FpcBaseProcVarType
    {
        public VirtualClassMethodPv(Object inst, String methodName, Class ... argclss)
        {
            super(inst, methodName, argclss);
        }
        
        public VirtualClassMethodPv(TMethod meth)
        {
            super(meth);
        }
        
        public VirtualClassMethodPv()
        {
            super();
        }
        
        /**
         * Passes the storage as the only argument and casts the result to a folder.
         */
        public final TElOneDriveFolder invoke(TElOneDriveDataStorage Storage)
        {
            TElOneDriveFolder result = null;
            
            result = (TElOneDriveFolder)this.invokeObjectFunc(new Object[] { Storage });
            return result;
        }
    }
    
    /**
     * Looks up create__fpcvirtualclassmethod__ by name on the given class, copies the bound method
     * into pv and calls it with the storage.
     */
    public static TElOneDriveFolder create(Class fpcvirtselfclass, TElOneDriveDataStorage Storage)
    {
        TElOneDriveFolder result = null;
        
        final VirtualClassMethodPv pv = new VirtualClassMethodPv();
        new VirtualClassMethodPv(fpcvirtselfclass, "create__fpcvirtualclassmethod__", Class.class, TElOneDriveDataStorage.class).fpcDeepCopy(pv);
        result = pv.invoke(Storage);
        return result;
    }
    
    /**
     * Unlike the storage constructor, this one does not set FType to "folder".
     */
    public TElOneDriveFolder()
    {
        
    }
}
