/*
 * Keeps a group's membership list, loaded lazily from the server through the owning group's
 * storage. FList stays null until the first refresh, which getCount, getItem and add trigger.
 * refresh matches the server's entries to existing members by ID, reloads and reuses those it
 * finds, creates the rest and frees members the reply no longer lists. add creates a membership on
 * the server and records the reply both here and in the user's membership list.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElBoxGroupMembers extends TSBBaseObject
{
	protected TElBoxGroup FOwner;
	/**
	 * Null means not yet loaded, which differs from a loaded empty list; clear() empties the list
	 * but keeps it non-null.
	 */
	protected ArrayList FList;
	
	/**
	 * Builds a member and fully loads it from a membership JSON object; on any failure the
	 * half-built member is freed before the exception propagates.
	 */
	protected final TElBoxGroupMember addMember(TElJsonObject Data)
	{
		TElBoxGroupMember result = null;
		
		result = new TElBoxGroupMember(FOwner);
		try
		{
			result.load(Data, false);
			// An unloaded list stays unloaded; its first load fetches the new member too.
			if (FList != null)
				FList.add(result);
		}
		catch (Throwable tempException)
		{
			Object[] Ref = new Object[] { result };
			SBUtils.freeAndNil(Ref);
			result = (TElBoxGroupMember) Ref[0];
			throw tempException;
		}
		return result;
	}
	
	/**
	 * Each slot is set to null before its member is freed, then the list is emptied; the list
	 * object itself survives.
	 */
	protected final void clear()
	{
		int I;
		TElBoxGroupMember Obj = null;
		
		if (FList != null)
		{
			for(I = 0; I <= FList.getCount() - 1; I++)
			{
				Obj = (TElBoxGroupMember)//#!CastDown 
				FList.getItem(I);
				if (Obj != null)
				{
					FList.setItem(I, null);
					Object[] Ref = new Object[] { Obj };
					SBUtils.freeAndNil(Ref);
					Obj = (TElBoxGroupMember) Ref[0];
				}
			}
			FList.clear();
		}
	}
	
	/**
	 * The first call loads from the server; later calls return the cached count, even when it is
	 * zero.
	 */
	public final int getCount()
	{
		int result = 0;
		
		if (FList == null)
			refresh();
		result = FList.getCount();
		return result;
	}
	
	protected final TElBoxGroupMember getItem(int Index)
	{
		TElBoxGroupMember result = null;
		
		if (FList == null)
			refresh();
		result = (TElBoxGroupMember)//#!CastDown 
		FList.getItem(Index);
		return result;
	}
	
	protected final TElBoxDataStorage getStorage()
	{
		TElBoxDataStorage result = null;
		
		if (FOwner != null)
			result = FOwner.getStorage();
		else
			throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Box data storage not found");
		return result;
	}
	
	/**
	 * Linear search by ID over the loaded list only; it never triggers a load, skips null slots
	 * and returns -1 when the list is unloaded, empty or has no match.
	 */
	protected final int indexOf(String ID)
	{
		int result = 0;
		int I;
		TElBoxGroupMember Item = null;
		
		if (FList != null && FList.getCount() != 0)
			for(I = 0; I <= FList.getCount() - 1; I++)
			{
				Item = (TElBoxGroupMember)//#!CastDown 
				FList.getItem(I);
				if (Item != null && SBStrUtils.stringEquals(Item.getID(), ID))
				{
					result = I;
					return result;
				}
			}
		result = -1;
		return result;
	}
	
	/**
	 * Only unlinks the member and does not free it; an unloaded list is left untouched.
	 */
	protected final void remove(TElBoxGroupMember Member)
	{
		if (FList != null)
			FList.remove(Member);
	}
	
	public TElBoxGroupMembers(TElBoxGroup AOwner)
	{
		super();
		FOwner = AOwner;
		FList = null;
	}
	
	public void Destroy()
	{
		clear();
		Object[] Ref = new Object[] { FList };
		SBUtils.freeAndNil(Ref);
		FList = (ArrayList) Ref[0];
		FOwner = null;
		super.Destroy();
	}
	
	/**
	 * The request names the user and this group by ID, and the single reply feeds both this list
	 * and the user's membership list.
	 */
	public final TElBoxGroupMember add(TElBoxUser User)
	{
		TElBoxGroupMember result = null;
		TElJsonObject ReqData = null;
		TElJsonObject NestedObj = null;
		TElJsonObject RespData = null;
		
		// After refresh FList is non-null even for a group with no members, so addMember's append
		// always lands in a loaded list here.
		if (FList == null)
			refresh();
		ReqData = new TElJsonObject();
		try
		{
			NestedObj = new TElJsonObject();
			ReqData.setValue("user", NestedObj);
			NestedObj.setStringValue("id", User.getID());
			NestedObj = new TElJsonObject();
			ReqData.setValue("group", NestedObj);
			NestedObj.setStringValue("id", FOwner.getID());
			RespData = getStorage().membershipCreate(ReqData, SBStrUtils.EmptyString);
			try
			{
				result = addMember(RespData);
				User.getMemberships().addMembership(RespData);
			}
			finally
			{
				Object[] Ref = new Object[] { RespData };
				SBUtils.freeAndNil(Ref);
				RespData = (TElJsonObject) Ref[0];
			}
		}
		finally
		{
			Object[] Ref = new Object[] { ReqData };
			SBUtils.freeAndNil(Ref);
			ReqData = (TElJsonObject) Ref[0];
		}
		return result;
	}
	
	public final void refresh()
	{
		String S = "";
		TElJsonObject Data = null;
		TElJsonObject Obj = null;
		TElJsonArray Entries = null;
		ArrayList NewList = null;
		int I = 0;
		int J = 0;
		TElBoxGroupMember Member = null;
		
		// The request goes to the storage and is keyed by the owning group's ID.
		Data = getStorage().membershipListByGroup(FOwner.getID(), SBStrUtils.EmptyString);
		try
		{
			Entries = Data.getArrayIfExists("entries");
			if (Entries == null)
				throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_RESPONSE, "Invalid server response received");
			// An empty reply only empties an already loaded list; for an unloaded list it falls
			// through and builds an empty NewList, so FList becomes non-null.
			if (FList != null && Entries.getLength() == 0)
			{
				clear();
				return;
			}
			// Example: old list [A, B] and reply [B, C] gives B reloaded and reused, C newly
			// created and A freed by the clear() below.
			NewList = new ArrayList();
			NewList.ensureCapacity(Entries.getLength());
			// Entries that are not objects, have another type or have no ID are skipped without
			// error.
			for(I = 0; I <= Entries.getLength() - 1; I++)
			{
				Obj = Entries.getObjectIfExists(I);
				if (Obj == null)
					continue;
				S = Obj.getStringValue("type", SBStrUtils.EmptyString);
				if (!SBStrUtils.stringEquals(S, "group_membership"))
					continue;
				S = Obj.getStringValue("id", SBStrUtils.EmptyString);
				if (SBStrUtils.stringIsEmpty(S))
					continue;
				if (FList != null)
					J = indexOf(S);
				else
					J = -1;
				// If an ID appears twice, the old member is already in NewList, so the second
				// entry gets a fresh member and no object is listed twice.
				if (J >= 0 && NewList.contains(FList.getItem(J)))
					J = -1;
				if (J >= 0)
				{
					Member = (TElBoxGroupMember)//#!CastDown 
					FList.getItem(J);
					// Reused members stay in the old list until the loop ends and are taken out
					// just before the clear() below, which keeps it from freeing them. Members left
					// in the old list are ones the server no longer reports.
					try
					{
						Member.load(Obj, true);
					}
					catch (Exception tempException)
					{
						// entries that fail to load are dropped
						if (!SBUtils.defaultExceptionHandler(tempException))
						{
							// The slot is nulled first so the final clear() does not free this
							// member a second time.
							FList.setItem(J, null);
							Object[] Ref = new Object[] { Member };
							SBUtils.freeAndNil(Ref);
							Member = (TElBoxGroupMember) Ref[0];
							continue;
						}
						throw tempException;
					}
				}
				else
				{
					Member = new TElBoxGroupMember(FOwner);
					try
					{
						Member.load(Obj, false);
					}
					catch (Exception tempException1)
					{
						// When defaultExceptionHandler returns false the entry is dropped and the
						// loop goes on; when it returns true the exception is rethrown.
						if (!SBUtils.defaultExceptionHandler(tempException1))
						{
							Object[] Ref = new Object[] { Member };
							SBUtils.freeAndNil(Ref);
							Member = (TElBoxGroupMember) Ref[0];
							continue;
						}
						throw tempException1;
					}
				}
				NewList.add(Member);
			}
			for(I = 0; I <= NewList.getCount() - 1; I++)
				remove((TElBoxGroupMember) NewList.getItem(I));
			// Frees only the members missing from the reply, because reused members were taken
			// out above.
			clear();
			// The emptied old list object is freed and NewList takes its place.
			Object[] Ref = new Object[] { FList };
			SBUtils.freeAndNil(Ref);
			FList = (ArrayList) Ref[0];
			FList = NewList;
		}
		finally
		{
			Object[] Ref = new Object[] { Data };
			SBUtils.freeAndNil(Ref);
			Data = (TElJsonObject) Ref[0];
		}
	}
	
	/**
	 * Public access by position, loading the list on first use.
	 */
	public final TElBoxGroupMember getItems(int Index)
	{
		TElBoxGroupMember result = null;
		
		result = getItem(Index);
		return result;
	}
	
	/**
	 * Leaves FOwner null, so any call that loads the list fails in getStorage.
	 */
	public TElBoxGroupMembers()
	{
	}
	
}
