/*
 * Keeps the comments of one OneDrive object, identified by FOwner's ID, in step with the Live REST
 * endpoint. refresh makes two GETs. The object's own record sets FCount and FEnabled through load;
 * then, if comments exist or are enabled, the "data" array of the "/comments" response replaces
 * the items through a second load. A null FItems means comments are unavailable, and item access
 * throws. FCount may exceed the loaded items until getItem triggers refresh.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElOneDriveComments extends TSBBaseObject
{
	protected TElOneDriveDataStorageObject FOwner;
	protected int FCount;
	protected ArrayList FItems;
	protected boolean FEnabled;
	/**
	 * Frees each comment and empties the list. The list object itself is kept; clear() frees it.
	 */
	protected final void clearItems()
	{
		int I = 0;
		TElOneDriveComment Item = null;
		if (FItems != null)
		{
			int icount = FItems.getCount();
			for (I = 0; I <= icount - 1; I++)
			{
				Item = (TElOneDriveComment) FItems.getItem(I);
				// The slot is cleared before the comment is freed, so the list never holds a freed
				// object during the loop.
				FItems.setItem(I, null); 
				SBUtils.freeAndNil(new Object[] { Item });
			}
			FItems.clear();
		}
	}
	
	protected final void deleteItem(TElOneDriveComment Item)
	{
		TElJsonObject Response = null;
		int ServerRes = 0;
		TElJsonObject arg1[] = new TElJsonObject[1];
		ServerRes = getStorage().performDelete("https://apis.live.net/v5.0/" + Item.FID, arg1); 
		Response = arg1[0];
		// the service answers 204 No Content on a successful delete
		try
		{
			if (ServerRes != 204)
				getStorage().raiseServerError(ServerRes, Response);
			// Removal and the decrement happen only after the status check; the finally frees
			// Response either way.
			FItems.remove(Item);
			FCount = FCount - 1;
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] { Response });
		}
	}
	
	protected final TElOneDriveComment getItem(int Index)
	{
		TElOneDriveComment result = null;
		// Example: the object record reported comments_count 3 but no items are loaded, so 0 < 3
		// triggers refresh. That refresh sets FCount to the number of comments actually loaded,
		// which stops further refreshes. Index is passed to the list without a range check here.
		if (FItems != null && FItems.getCount() < FCount)
			refresh();
		if (FItems != null)
		{
			result = (TElOneDriveComment)FItems.getItem(Index);
			return result;
		}
		else
			throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_COMMENTS_NOT_ENABLED, "Comments are not allowed for non-shared objects");
	}
	
	protected final TElOneDriveDataStorage getStorage()
	{
		TElOneDriveDataStorage result = null;
		if (FOwner == null || FOwner.getStorage() == null)
			throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "OneDrive data storage not found");
		result = FOwner.getStorage();
		return result;
	}
	
	protected final void load(TElJsonEntity Data)
	{
		int I = 0;
		TElJsonEntity Ent = null;
		TElJsonObject Obj = null;
		TElOneDriveComment Comment = null;
		// A JSON array replaces the items and a JSON object supplies metadata. Anything else,
		// including null, changes nothing.
		if (!(Data instanceof TElJsonObject))
		{
			if (Data instanceof TElJsonArray)
			{
				if (FItems != null)
					clearItems();
				else
					FItems = new ArrayList();
				int arrLen = ((TElJsonArray)Data).getLength();
				for (I = 0; I <= arrLen - 1; I++)
				{
					Ent = ((TElJsonArray)Data).getItem(I);
					if (Ent != null && Ent instanceof TElJsonObject)
					{
						Comment = new TElOneDriveComment(this);
						try
						{
							Comment.load((TElJsonObject)Ent);
							FItems.add(Comment);
						}
						catch (Exception E)
						{
							// a comment that fails to load is dropped unless the handler asks to rethrow
							if (SBUtils.defaultExceptionHandler(E))
								throw E;
							SBUtils.freeAndNil(new Object[] { Comment });
						}
					}
				}
				// FCount is reset to the loaded count, so array entries that are not objects or
				// that fail to load are not counted.
				FCount = FItems.getCount();
			}
		}
		else
		{
			Obj = (TElJsonObject)Data;
			FCount = (int)Obj.getIntegerValue("comments_count", 0);
			FEnabled = Obj.getBooleanValue("comments_enabled", false);
			// If comments are disabled and none exist, the list is dropped and getItem throws. If
			// comments are disabled but some exist, an empty list is kept for them to be loaded
			// into.
			if (!FEnabled && FCount == 0) 
			{
				clearItems();
				Object[] objs = new Object[] { FItems };
				SBUtils.freeAndNil(objs);
				FItems = (ArrayList)objs[0];
			}
			else
			{
				if (FItems != null)
					clearItems();
				else
					FItems = new ArrayList();
			}
		}
	}
	
	public TElOneDriveComments(TElOneDriveDataStorageObject AOwner)
	{
		super();
		FOwner = AOwner;
		FCount = 0;
		// FItems stays null until load or add creates it, so getItem throws on a fresh collection.
		FItems = null;
	}
	
	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}
	
	public final TElOneDriveComment add(String Message)
	{
		String URL = "";
		TElJsonObject Envelope = null;
		TElJsonObject Response3 = null;
		TElOneDriveComment result = null;
		int ServerRes = 0;
		URL = "";
		URL = "https://apis.live.net/v5.0/" + FOwner.getID() + "/comments";
		Envelope = new TElJsonObject();
		try
		{
			Envelope.setStringValue("message", Message);
			TElJsonObject arg1[] = new TElJsonObject[1];
			ServerRes = getStorage().performPost(URL, Envelope, false, arg1);
			Response3 = arg1[0];
			// the service answers 201 Created when the comment is posted
			if (ServerRes != 201)
				getStorage().raiseServerError(ServerRes, Response3);
		}
		finally
		{
			// Envelope is freed whether or not the post succeeds; Response3 is kept to build the
			// new comment.
			SBUtils.freeAndNil(new Object[] { Envelope });
		}
		result = new TElOneDriveComment(this);
		try
		{
			result.load(Response3);
			SBUtils.freeAndNil(new Object[] { Response3 });
			// The list is created here if missing, so add works even after it was dropped for a
			// disabled object.
			if (FItems == null)
				FItems = new ArrayList();
			FItems.add(result);
			FCount++;
			return result;
		}
		catch (Throwable E)
		{
			SBUtils.freeAndNil(new Object[] { result });
			SBUtils.freeAndNil(new Object[] { Response3 });
			throw E;
		}
	}

	
	public final void assign(TElOneDriveComments Source)
	{
		int I = 0;
		if (Source != null)
		{
			clearItems();
			FCount = Source.FCount;
			FEnabled = Source.FEnabled;
			if (Source.FItems != null)
			{
				if (FItems == null)
					FItems = new ArrayList();
				int icount = Source.FItems.getCount();
				for (I = 0; I <= icount - 1; I++)
				{
					FItems.add(((TElOneDriveComment) Source.FItems.getItem(I)).clone_2());
					((TElOneDriveComment)FItems.getItem(I)).FOwner = this;
				}
			}
			else
			{
				Object[] objs = new Object[] { FItems };
				SBUtils.freeAndNil(objs);
				FItems = (ArrayList)objs[0];
			}
		}
		else
			clear();
	}
	
	public final void clear()
	{
		clearItems();
		Object[] objs = new Object[] { FItems };
		SBUtils.freeAndNil(objs);
		FItems = (ArrayList)objs[0];
		FCount = 0;
	}
	
	public final void refresh()
	{
		String URL = "";
		TElJsonObject Data = null;
		TElJsonEntity Ent = null;
		// Clearing first means a failed request leaves the collection empty rather than stale.
		clear();
		TElOneDriveDataStorage Storage = getStorage();
		URL = "https://apis.live.net/v5.0/" + FOwner.getID();
		TElJsonObject arg1[] = new TElJsonObject[1];
		Storage.performGet(URL, false, arg1);
		Data = arg1[0];
		try
		{
			load(Data);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] { Data });
		}
		// FEnabled and FCount here come from the object record just loaded. If the response has no
		// "data" array, the list stays empty while FCount keeps the reported count.
		if (FEnabled || FCount > 0)
		{
			Storage = getStorage();
			URL = "https://apis.live.net/v5.0/" + FOwner.getID() + "/comments";
			TElJsonObject arg[] = new TElJsonObject[1];
			Storage.performGet(URL, false, arg);
			Data = arg[0];
			try
			{
				Ent = Data.getValueIfExists("data");
				if (Ent != null && Ent instanceof TElJsonArray)
					load((TElJsonArray)Ent);
			}
			finally
			{
				SBUtils.freeAndNil(new Object[] { Data });
			}
		}
	}
	
	public int getCount()
	{
		int result = 0;
		result = FCount;
		return result;
	}

	public boolean getEnabled()
	{
		boolean result = false;
		result = FEnabled;
		return result;
	}

	/**
	 * This public wrapper calls getItem, so reading an item may trigger a network refresh.
	 */
	public final TElOneDriveComment getItems(int Index)
	{
		TElOneDriveComment result = null;
		result = getItem(Index);
		return result;
	}

	public TElOneDriveDataStorageObject getOwner()
	{
		TElOneDriveDataStorageObject result = null;
		result = FOwner;
		return result;
	}

	public TElOneDriveComments()
	{
	}
	
}
