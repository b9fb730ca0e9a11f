/*
 * Caches the users of a Box account as a lazily loaded list of TElBoxUser objects bound to one
 * TElBoxDataStorage. getCount and getItem load the list on first use. refresh merges the server
 * listing into the cached objects, add creates a user on the server and appends it, and find looks
 * a user up by id, fetching it from the server when it is not cached. The list owns its items:
 * clear, refresh and Destroy free the users they drop.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElBoxUsers extends TSBBaseObject 
{

    /**
     * Null until the list is loaded or until add creates it.
     */
    protected ArrayList FList;
	protected TElBoxDataStorage FStorage;    
    
    /**
     * A cached user is returned as is. Otherwise the user is fetched with userGet and loaded into
     * a new object that is not added to FList, so the caller gets an uncached instance. When
     * defaultExceptionHandler returns false, the error is swallowed, the partial user freed and
     * null returned; otherwise it propagates.
     */
    protected final TElBoxUser find(String ID) 
	{
		TElBoxUser result = null;
		TElJsonObject Data = null;
		int i = 0;
		result = null;
		// indexOf(String) never loads the list, so before the first refresh every lookup goes to
		// the server.
		i = this.indexOf(ID);
		if (i < 0)
        {
			Data = null;
			try
            {
				Data = this.getStorage().userGet(ID, "", null);
				result = new TElBoxUser(this.FStorage);
				result.load(Data, false);
			} 
            catch (Exception e) 
            {
				if(SBUtils.defaultExceptionHandler(e)) 
					throw e;
				else
				{
					// freeAndNil takes a one-element array as a by-reference parameter
					Object[] os = new Object[] { result };
					SBUtils.freeAndNil(os);
					result = (TElBoxUser) os[0];
				}
            }
			// The fetched JSON is freed here on both the normal path and the swallowed-error path.
			Object[] os = new Object[] { Data };
			SBUtils.freeAndNil(os);
			Data = (TElJsonObject) os[0];
		}
		else 
        {
			result = (TElBoxUser)this.FList.getItem(i);
		}       
		return result;
	}    
    
    public final int getCount() 
    {
		int result = 0;
		result = 0;
		if (this.FList == null)
			this.refresh();
		result = this.FList.getCount();
		return result;
	}
    
    protected final TElBoxUser getItem(int Index) 
	{
		TElBoxUser result = null;
		result = null;
		if (this.FList == null)
			this.refresh();
		result = (TElBoxUser)this.FList.getItem(Index);
		return result;
	}
    
    
    protected final TElBoxDataStorage getStorage() 
    {
		TElBoxDataStorage result = null;
		result = null;
		if (this.FStorage != null)
			result = this.FStorage;
		else
			throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Box data storage not found");
		return result;
	}
    
    /**
     * Drops the reference from the list without freeing the user; if the same object is listed
     * twice, only its first occurrence goes.
     */
    protected final void remove(TElBoxUser User) 
	{
		if (this.FList != null)
			((java.util.ArrayList) this.FList).remove(User);
	}
    
    
    public TElBoxUsers(TElBoxDataStorage AStorage)
    {
        super();
        this.FStorage = AStorage;
        this.FList = null;
    }    

    public TElBoxUsers()
    {
    }
    
    /**
     * clear frees the users before the list itself is freed; the storage reference is only
     * dropped, not freed.
     */
    @Override
    public void Destroy()
    {
        clear();
        Object[] os = new Object[] { FList };
        SBUtils.freeAndNil(os);
        FList = (ArrayList) os[0];
        FStorage = null;
        super.Destroy();
    }
    
    
    /**
     * The server call comes first. If loading the response fails, the new object is freed and the
     * error rethrown, though the user already exists on the server; the envelope is freed in the
     * finally block.
     */
    public final TElBoxUser add(String Login, String Name) 
	{
		TElBoxUser result = null;
		TElJsonObject Response = null;
		TElJsonObject Envelope = null;
		result = null;
		Response = null;
		Envelope = null;
		Envelope = new TElJsonObject();
		try
        {
			Envelope.setStringValue("login", Login);
			Envelope.setStringValue("name", Name);
			Response = this.getStorage().userCreate(Envelope, "");
			result = new TElBoxUser(this.FStorage);
			try
            {
				result.load(Response, false);
				// If the list was never loaded, a new list holding only this user is created.
				// Because FList is then non-null, later getCount or getItem calls do not fetch the
				// rest from the server until refresh is called.
				if (this.FList == null)
					this.FList = new ArrayList();
				this.FList.add(result);
            }
            catch (Throwable e) 
            {
				Object[] os = new Object[] { result };
				SBUtils.freeAndNil(os);
				result = (TElBoxUser) os[0];
				throw e;
            }    
		}
        finally
        {
			Object[] os = new Object[] { Envelope };
			SBUtils.freeAndNil(os);
			Envelope = (TElJsonObject) os[0];
		}        
		return result;
	}
    
    
    
    /**
     * Public; each slot is set to null before its user is freed so the list never holds a freed
     * object, then the list is emptied but stays allocated.
     */
    public final void clear() 
	{
		int i = 0;
		TElBoxUser Obj = null;
		if (this.FList != null && this.FList.getCount() != 0)
        {
			{
				i = 0;
                int stop = this.FList.getCount() - 1;
				if (stop >= i)
				{
					i--;
					do
                    {
						i++;
						Obj = (TElBoxUser)this.FList.getItem(i);
						if (Obj != null)
                        {
							this.FList.setItem(i, null);
							Object[] os = new Object[] { Obj };
							SBUtils.freeAndNil(os);
							Obj = (TElBoxUser) os[0];
						}    
					}
					while (stop > i);
				}    
			}
            
			((java.util.ArrayList) this.FList).clear();
		}        
	}    
    
    public final int indexOf(TElBoxUser User) 
	{
		int result = 0;
		result = 0;
		if(this.FList != null)
			result = ((java.util.ArrayList) this.FList).indexOf(User);
		else
			result = -1;
		return result;
	}    
    
    
    /**
     * Unlike the alias collection, this never triggers a load; it returns -1 for an unloaded or
     * empty list and when no id matches.
     */
    public final int indexOf(String ID) 
	{
		int result = 0;
		TElBoxUser Item = null;
		Item = null;
		if (this.FList != null && this.FList.getCount() != 0)
        {
			result = 0;
			{
				int stop = this.FList.getCount() - 1;
				if (stop >= result)
				{
					result--;
					do 
                    {
						result++;
						Item = (TElBoxUser)this.FList.getItem(result);
						if (Item != null && SBStrUtils.stringEquals(Item.getID(), ID))
							return result;
					} 
                    while (stop > result);
				}    
			}            
			result = -1;
		}
		else
			result = -1;
		return result;
	}    
    
    
    /**
     * Same merge as for email aliases, keyed on entries of type "user" with a non-empty id. For
     * example, with cached users A and C and a listing of A and B, A is updated in place, B is
     * created, C is freed, and FList becomes [A, B].
     */
    public final void refresh() 
	{
		String value = "";
		TElJsonObject Data = null;
		TElJsonObject Obj = null;
		TElJsonArray Entries = null;
		ArrayList NewList = null;
		int i = 0;
		int j = 0;
		TElBoxUser User = null;
		Data = null;
		Obj = null;
		Entries = null;
		NewList = null;
		Data = this.getStorage().userList("");
		try
        {
			Entries = Data.getArrayIfExists("entries");
			if (Entries == null)
				throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
			else 
            {
				// When the list was never loaded, an empty listing still takes the else path, so
				// FList becomes an empty, loaded list.
				if (this.FList != null && Entries.getLength() == 0)
					this.clear();
				else 
                {
					NewList = new ArrayList();
					((java.util.ArrayList) NewList).ensureCapacity(Entries.getLength());
					{
						i = 0;
                        int stop = Entries.getLength() - 1;
						if (stop >= i)
						{
							i--;
							do 
                            {
								i++;
								Obj = Entries.getObjectIfExists(i);
								if(Obj != null)
                                {
									value = Obj.getStringValue("type", "");
									if(SBStrUtils.stringEquals(value, "user"))
                                    {
										value = Obj.getStringValue("id", "");
										if (!(SBStrUtils.stringIsEmpty(value)))
                                        {
											if (this.FList != null)
												j = this.indexOf(value);
											else
												j = -1;
											// Guards against an id that appears twice in the
											// listing: the second entry gets a fresh object rather
											// than the cached one being added again.
											if (j >= 0 && ((java.util.ArrayList) NewList).contains(this.FList.getItem(j)))
												j = -1;
											if (j >= 0)
                                            {
												User = (TElBoxUser)this.FList.getItem(j);
												// The user stays in FList until the loop ends, then it
												// is taken out so clear() does not free it.
												try
                                                {
													User.load(Obj, true);
												} 
                                                catch (Exception e) 
                                                {
													// On a swallowed update error, the user is taken out
													// of FList before being freed so clear() cannot free
													// it again. Indices are looked up by id afresh for
													// each entry, so this removal does not misalign
													// later lookups.
													if (!SBUtils.defaultExceptionHandler(e))
                                                    {
														this.remove(User);
														Object[] os = new Object[] { User };
														SBUtils.freeAndNil(os);
														User = (TElBoxUser) os[0];
														continue;
                                                    }    
													else 
                                                        throw e;
                                                }    
											}
											else 
                                            {
												User = new TElBoxUser(this.FStorage);
												try
                                                {
													User.load(Obj, false);
												} 
                                                catch (Exception e) 
                                                {
													if (!SBUtils.defaultExceptionHandler(e))
                                                    {
														Object[] os = new Object[] { User };
														SBUtils.freeAndNil(os);
														User = (TElBoxUser) os[0];
														continue;
                                                    }    
													else 
                                                        throw e;
                                                }
											}    
											NewList.add(User);
                                        }    
                                    }    
                                }    
                            } 
                            while (stop > i);
                        }    
                    }
					// After this loop, only users missing from the listing remain in FList for
					// clear() to free.
					for (int k = 0; k < NewList.getCount(); k++)
						this.remove((TElBoxUser)NewList.getItem(k));
					this.clear();
					Object[] os = new Object[] { this.FList };
					SBUtils.freeAndNil(os);
					this.FList = (ArrayList) os[0];
					this.FList = NewList;
                }    
			}    
		} 
        finally
        {
			Object[] os = new Object[] { Data };
			SBUtils.freeAndNil(os);
			Data = (TElJsonObject) os[0];
		}        
	}    
    
    
    /**
     * Public access to the protected getItem, loading the list on first use.
     */
    public final TElBoxUser getItems(int Index) 
	{
		TElBoxUser result = null;
		result = this.getItem(Index);
		return result;
	}    
    
    
}
