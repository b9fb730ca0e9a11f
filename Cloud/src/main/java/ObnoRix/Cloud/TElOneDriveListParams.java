/*
 * Carries the arguments of a list request: the object ID and locale held by the base class, plus
 * where, filter, limit, offset and sort settings. The constructor sets them once, and afterwards
 * they are only read through getters. TElOneDriveFolder.listFolders, for example, builds one with
 * its ID, sdlwID, filter "folders,albums", limit 0 and offset 0, hands it to the storage's dsList
 * and frees it in a finally block.
 */
package ObnoRix.Cloud;

class TElOneDriveListParams extends TElOneDriveOperationParams
{
    protected String FFilter;
    protected int FLimit;
    protected int FOffset;
    protected String FSortBy;
    protected String FSortOrder;
    protected TSBOneDriveListWhere FWhere;
    
    public String getFilter()
    {
        String result = "";
        
        result = FFilter;
        return result;
    }
    
    public int getLimit()
    {
        int result = 0;
        
        result = FLimit;
        return result;
    }
    
    public int getOffset()
    {
        int result = 0;
        
        result = FOffset;
        return result;
    }
    
    public String getSortBy()
    {
        String result = "";
        
        result = FSortBy;
        return result;
    }
    
    public String getSortOrder()
    {
        String result = "";
        
        result = FSortOrder;
        return result;
    }
    
    public TSBOneDriveListWhere getWhere()
    {
        // The initial sdlwID is always overwritten by FWhere, so an instance built by the
        // two-argument constructor returns null here.
        TSBOneDriveListWhere result = TSBOneDriveListWhere.sdlwID;
        
        result = FWhere;
        return result;
    }
    
    public TElOneDriveListParams(String AObjectID, TSBOneDriveListWhere AWhere, String AFilter, int ALimit, int AOffset, String ASortBy, String ASortOrder, String ALocale)
    {
        super(AObjectID, ALocale);
        FFilter = AFilter;
        FLimit = ALimit;
        FOffset = AOffset;
        FSortBy = ASortBy;
        FSortOrder = ASortOrder;
        FWhere = AWhere;
    }
    
    public TElOneDriveListParams(String AObjectID, String ALocale)
    {
        super(AObjectID, ALocale);
    }
    
    public TElOneDriveListParams()
    {
        
    }
}
