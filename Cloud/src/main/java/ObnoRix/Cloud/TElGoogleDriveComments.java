/*
 * Keeps a lazily loaded list of the comments on one Google Drive storage object (FOwner). When the
 * list is null, reading the count or an item first calls refresh. refresh clears the list, then
 * pages through the storage's commentList responses and passes each page to load, which checks the
 * kind and appends the parsed comments. add posts a new comment through the storage and appends
 * the parsed reply. clear frees every comment and then the list, so the next read reloads from the
 * storage.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

public class TElGoogleDriveComments extends TSBBaseObject{
	protected ArrayList FList; //  TList;
	protected TElGoogleDriveDataStorageObject FOwner;

/**
 * Clears this list first, then deep-copies each source comment with clone_2. If the source list is
 * null, this one stays unset, so the next read reloads it from the storage.
 */
protected final void assign(TElGoogleDriveComments Source){
    int i = 0;
    clear();
    if(Source.FList != null){
        FList = new ArrayList();
        if(Source.FList.getCount() - 1 >= 0){
            for(i = 0; i <= Source.FList.getCount() - 1; i++){
                FList.add(((TElGoogleDriveComment)(Source.FList.getItem(i))).clone_2());
            }
        }
    }
}

protected final void clear(){
    int i = 0;
    TElGoogleDriveComment Item = null;
    if(FList != null){
        if(FList.getCount() - 1 >= 0){
            for(i = 0; i <= FList.getCount() - 1; i++){
                Item = (TElGoogleDriveComment)(FList.getItem(i));
                // The slot is emptied before the comment is freed, so the list never holds a freed
                // object.
                FList.setItem(i, null);
                Object[] itemHolder = new Object[1];
                itemHolder[0] = Item;
                SBUtils.freeAndNil(itemHolder);
                Item = (TElGoogleDriveComment)itemHolder[0];
            }
        }
        Object[] listHolder = new Object[1];
        listHolder[0] = FList;
        SBUtils.freeAndNil(listHolder);
        // FList takes back whatever freeAndNil left in the holder; getCount, getItem and add test
        // it for null to decide whether to reload.
        FList = (ArrayList)listHolder[0];
    }
}

/**
 * Resolves the storage through the owner; a missing owner raises the storage-not-found error
 * instead of returning null.
 */
protected final TElGoogleDriveDataStorage getStorage(){
    TElGoogleDriveDataStorage result = null;
    result = null;
    if(FOwner != null){
        result = FOwner.getStorage();
        return result;
    }
    throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Google Drive data storage not found");
}

protected final void load(TElJsonObject Data){
    String Kind = "";
    int i = 0;
    TElJsonObject Json = null;
    TElGoogleDriveComment Item = null;
    TElJsonArray Items = null;
    Json = null;
    Kind = Data.getStringValue("kind", SBStrUtils.EmptyString);
    // An empty kind is accepted; only a non-empty kind that does not match drive#commentList is
    // rejected.
    if(!(SBStrUtils.stringIsEmpty(Kind)) && !(SBStrUtils.stringEquals(Kind, "drive#commentList", true))){
        throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object kind: \"%s\"; expected: \"%s\"", Kind, "drive#commentList");
    }
    // The list is created only when absent, so successive pages from refresh are appended rather
    // than replacing each other.
    if(FList == null){
        FList = new ArrayList();
    }
    Items = Data.getArrayIfExists("items");
    if((Items != null) && Items.getLength() != 0){
        if(Items.getLength() - 1 >= 0){
            for(i = 0; i <= Items.getLength() - 1; i++){
                Json = Items.getObjectIfExists(i);
                // Array entries that are not objects are skipped silently.
                if(Json != null){
                    Item = new TElGoogleDriveComment(FOwner);
                    try{
                        Item.load(Json, false);
                        FList.add(Item);
                    }
                    catch(Throwable e){
                        Object[] itemHolder = new Object[1];
                        itemHolder[0] = Item;
                        SBUtils.freeAndNil(itemHolder);
                        Item = (TElGoogleDriveComment)itemHolder[0];
                        throw e;
                    }
                }
            }
        }
    }
}

@Override
public void Destroy(){
    clear();
    FOwner = null;
    super.Destroy();
}
	
public final int getCount(){
    int result = 0;
    result = 0;
    if(FList == null){
        // Lazy load with deleted comments excluded; the same applies in getItem and add.
        refresh(false);
    }
    result = FList.getCount();
    return result;
}

public final TElGoogleDriveComment getItem(int Index){
    TElGoogleDriveComment result = null;
    result = null;
    if(FList == null){
        refresh(false);
    }
    // Index is passed on to the list unchecked.
    result = (TElGoogleDriveComment)(FList.getItem(Index));
    return result;
}

public TElGoogleDriveComments(TElGoogleDriveDataStorageObject AOwner){
    FOwner = AOwner;
    FList = null;
}

public final int add(String Content){
    int result = 0;
    TElGoogleDriveComment Comment = null;
    TElJsonObject Data = null;
    Data = null;
    result = -1;
    // Loading first ensures FList exists for the add below and already holds the existing
    // comments.
    if(FList == null){
        refresh(false);
    }
    // The field list names the fields that the comment's load reads back from the reply.
    Data = getStorage().commentInsert(FOwner.getID(), Content, "author,commentId,content,createdDate,deleted,htmlContent,kind,modifiedDate,status");
    try{
        Comment = new TElGoogleDriveComment(FOwner);
        try{
            Comment.load(Data, false);
        }
        catch(Throwable e){
            Object[] commentHolder = new Object[1];
            commentHolder[0] = Comment;
            SBUtils.freeAndNil(commentHolder);
            Comment = (TElGoogleDriveComment)commentHolder[0];
            throw e;
        }
        // Returns the list index of the new comment; the list now owns it.
        result = FList.add(Comment);
    }
    finally{
        // The reply JSON is freed whether or not parsing succeeded.
        Object[] dataHolder = new Object[1];
        dataHolder[0] = Data;
        SBUtils.freeAndNil(dataHolder);
        Data = (TElJsonObject)dataHolder[0];
    }
    return result;
}
	
public TElGoogleDriveDataStorageObject getOwner(){
    TElGoogleDriveDataStorageObject result = null;
    result = null;
    result = FOwner;
    return result;
}

public final void refresh(boolean IncludeDeleted){
    // Passes SBUtils.emptyDateTime() as the UpdatedAfter filter.
    refresh(SBUtils.emptyDateTime(), IncludeDeleted);
}

public final void refresh(Date UpdatedAfter, boolean IncludeDeleted){
    String PageToken = "";
    int MaxResults = 0;
    TElJsonObject Response = null;
    // Starts from an empty list; the first load recreates it.
    clear();
    PageToken = SBStrUtils.EmptyString;
    do {
        Response = null;
        Response = getStorage().commentList(FOwner.getID(), IncludeDeleted, UpdatedAfter, MaxResults, PageToken, "kind,nextPageToken,items(author,commentId,content,createdDate,deleted,htmlContent,kind,modifiedDate,status)");
        try{
            load(Response);
            // The loop repeats while a nextPageToken comes back. For example, a first page with a
            // token and a second without one make two calls, and their items are appended in that
            // order.
            PageToken = Response.getStringValue("nextPageToken", SBStrUtils.EmptyString);
        }
        finally{
            Object[] responseHolder = new Object[1];
            responseHolder[0] = Response;
            SBUtils.freeAndNil(responseHolder);
            Response = (TElJsonObject)responseHolder[0];
        }
    }
    while(SBStrUtils.stringIsEmpty(PageToken) == false);
}

public TElGoogleDriveComments() {}
}
