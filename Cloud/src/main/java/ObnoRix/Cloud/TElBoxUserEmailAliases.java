/*
 * Keeps the email aliases of one Box user as a lazily loaded list: FList stays null until refresh
 * fills it, and getCount, getItem, indexOf(String) and add trigger that first load. refresh
 * fetches the server listing through the owner's storage and merges it into the cached objects,
 * reusing alias objects whose id is already known so that references callers hold stay valid.
 * clear and Destroy free every alias the list holds, so the list owns its items;
 * TElBoxUserEmailAlias.delete reaches into FList to drop itself.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.TObject;

public class TElBoxUserEmailAliases extends TSBBaseObject 
{

    /**
     * Null means not loaded yet; an empty list means loaded with no aliases.
     */
    protected ArrayList FList;
	protected TElBoxUser FOwner;
    
    /**
     * Each slot is set to null before its object is freed, so the list never holds a freed alias;
     * afterwards the list is emptied but stays allocated.
     */
    protected final void clear() 
	{
		TObject Obj = null;
		int i = 0;
		Obj = null;
		if (this.FList != null)
		{
			if (this.FList.getCount() != 0)
            {
                {
                    i = 0;
                    int stop = this.FList.getCount() - 1;
                    if (stop >= i) 
                    {
                        i--;
                        do {
                            i++;
                            Obj = (TObject)this.FList.getItem(i);
                            if (Obj != null)
                            {
                                this.FList.setItem(i, null);
                                // freeAndNil takes a one-element array as a by-reference parameter
                                Object[] os = new Object[] { Obj };
                                SBUtils.freeAndNil(os);
                                Obj = (TObject) os[0];
                            }    
                        } while (stop > i); 
                    } 
                }
            } 
            
			((java.util.ArrayList) this.FList).clear();
		}        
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
    
    /**
     * The list is loaded on first use, so the first call may make a server request.
     */
    protected final TElBoxUserEmailAlias getItem(int Index) 
	{
		TElBoxUserEmailAlias result = null;
		result = null;
		if (this.FList == null)
			this.refresh();
		result = (TElBoxUserEmailAlias)this.FList.getItem(Index);
		return result;
	}    
    
    protected final TElBoxDataStorage getStorage() 
    {
		TElBoxDataStorage result = null;
		result = null;
		if (this.FOwner != null)
			result = this.FOwner.getStorage();
		else
			throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Box data storage not found");
		return result;
	}
    
    
    public TElBoxUserEmailAliases(TElBoxUser AOwner)
    {
        super();
        this.FList = null;
        this.FOwner = AOwner;
    }

    public TElBoxUserEmailAliases()
    {
    }

    
    @Override
    public void Destroy()
    {
        this.clear();
        Object[] os = new Object[] { this.FList };
        SBUtils.freeAndNil(os);
        this.FList = (ArrayList) os[0];
        super.Destroy();
    }
    
    
    /**
     * The alias is created on the server before the local object is built. If parsing the response
     * fails, the local object is freed and the error rethrown, but the server-side alias remains.
     * The list is loaded first so FList is non-null for the append.
     */
    public final TElBoxUserEmailAlias add(String Email) 
	{
		TElBoxUserEmailAlias result = null;
		TElJsonObject Data = null;
		result = null;
		Data = null;
		if (this.FList == null)
			this.refresh();
		Data = this.getStorage().userEmailAliasAdd(this.FOwner.getID(), Email, "");
		try
        {
			result = new TElBoxUserEmailAlias(this.FOwner);
			try
            {
				result.load(Data, false);
				this.FList.add(result);
			}
            catch (Throwable e)
            {
				Object[] os = new Object[] { result };
				SBUtils.freeAndNil(os);
				result = (TElBoxUserEmailAlias) os[0];
				throw e;
            }   
		}
        finally
        {
			Object[] os = new Object[] { Data };
			SBUtils.freeAndNil(os);
			Data = (TElJsonObject) os[0];
		}        
		return result;
	}    
    
    /**
     * Unlike the id overload, this never triggers a load: it returns -1 while FList is null.
     */
    public final int indexOf(TElBoxUserEmailAlias Alias) 
	{
		int result = 0;
		result = 0;
		if(this.FList != null)
			result = ((java.util.ArrayList) this.FList).indexOf(Alias);
		else
			result = -1;
		return result;
	}    
    
    /**
     * Linear scan comparing each non-null item's ID with stringEquals. It returns the first match,
     * so with duplicate ids the lowest index wins, and it returns -1 when nothing matches or the
     * list is empty.
     */
    public final int indexOf(String ID) 
	{
		int result = 0;
		TElBoxUserEmailAlias Item = null;
		Item = null;
		if (this.FList == null)
			this.refresh();
		result = 0;
        {
            int stop = this.FList.getCount() - 1;
            if (stop >= result)
            {
                result--;
                do
                {
                    result++;
                    Item = (TElBoxUserEmailAlias)this.FList.getItem(result);
                    if (Item != null && SBStrUtils.stringEquals(Item.getID(), ID))
                        return result;    
                }
                while (stop > result);
            }        
        }
		result = -1;
		return result;
	}    
    
    
    /**
     * Example merge: with cached aliases for ids 1 and 3 and a listing of ids 1 and 2, alias 1 is
     * updated in place, a new object is made for 2, alias 3 is freed, and FList becomes [1, 2] in
     * listing order. Entries that are not objects, are not of type email_alias, or have an empty
     * id are skipped.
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
		TElBoxUserEmailAlias Alias = null;
		Data = null;
		Obj = null;
		Entries = null;
		NewList = null;
		Data = this.getStorage().userEmailAliasList(this.FOwner.getID(), "");
		try
        {
			Entries = Data.getArrayIfExists("entries");
			// A response without an "entries" array is rejected as invalid; Data is still freed by
			// the finally block.
			if (Entries == null)
				throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
			else 
            {
				// A loaded list with an empty listing is only cleared. When the list was never
				// loaded, an empty listing takes the else branch, and the empty NewList becomes
				// FList, marking the list as loaded.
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
							do {
								i++;
								Obj = Entries.getObjectIfExists(i);
								if(Obj != null)
                                {
									value = Obj.getStringValue("type", "");
									if(SBStrUtils.stringEquals(value, "email_alias"))
                                    {
										value = Obj.getStringValue("id", "");
										if (!(SBStrUtils.stringIsEmpty(value)))
                                        {
											// FList is checked first because indexOf(String) would
											// call refresh again on a null list.
											if (this.FList != null)
												j = this.indexOf(value);
											else
												j = -1;
											// If the listing repeats an id whose cached object
											// already went into NewList, that entry gets a fresh
											// object rather than the same one being added twice.
											if (j >= 0 && ((java.util.ArrayList) NewList).contains(this.FList.getItem(j)))
												j = -1;
											if (j >= 0)
                                            {
												Alias = (TElBoxUserEmailAlias)this.FList.getItem(j);
												// The slot stays set until the whole listing is loaded,
												// so a failed refresh leaves the old list intact.
												try
                                                {
													Alias.load(Obj, true);
												} 
                                                catch (Exception e) 
                                                {
													// When defaultExceptionHandler returns false, the
													// failing alias is freed and its slot cleared so the
													// later clear() does not free it a second time, and
													// the entry is skipped; otherwise the exception
													// propagates.
													if(!SBUtils.defaultExceptionHandler(e))
                                                    {
														this.FList.setItem(j, null);
														Object[] os = new Object[] { Alias };
														SBUtils.freeAndNil(os);
														Alias = (TElBoxUserEmailAlias) os[0];
														continue;
                                                    }    
													else 
                                                        throw e;    
                                                }    
											}
											else 
                                            {
												Alias = new TElBoxUserEmailAlias(this.FOwner);
												try
                                                {
													Alias.load(Obj, false);
                                                }
                                                catch (Exception e) 
                                                {
													if(!SBUtils.defaultExceptionHandler(e))
                                                    {
														Object[] os = new Object[] { Alias };
														SBUtils.freeAndNil(os);
														Alias = (TElBoxUserEmailAlias) os[0];
														continue;
                                                    }    
													else 
                                                        throw e;    
                                                }    
											}    
											NewList.add(Alias);
                                        }    
                                    }    
                                }    
                            } while (stop > i);
                        }    
                    }
					// Nulling the slots of reused aliases means the clear() below frees only
					// aliases that are missing from the listing.
					for (int k = 0; k < NewList.getCount(); k++)
					{
						j = this.indexOf((TElBoxUserEmailAlias)NewList.getItem(k));
						if (j >= 0)
							this.FList.setItem(j, null);
					}
					this.clear();
					Object[] os = new Object[] { this.FList };
					SBUtils.freeAndNil(os);
					this.FList = (ArrayList) os[0];
					// The old list object is freed and replaced by NewList, which now owns every
					// alias in it.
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
     * Public access to the protected getItem, with the same lazy load.
     */
    public final TElBoxUserEmailAlias getItems(int Index) 
	{
		TElBoxUserEmailAlias result = null;
		result = this.getItem(Index);
		return result;
	}    

}
