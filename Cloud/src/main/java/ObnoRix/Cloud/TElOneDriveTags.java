/*
 * Manages the tags of a tagged OneDrive object: a count plus a list that is fetched lazily over
 * HTTP. A null list means tags are disabled. load with the object's own JSON sets the count and
 * switches the list on or off without adding tags; load with a JSON array fills the list. getItem
 * calls refresh when fewer tags are held than the count says, and refresh requests the owner's
 * JSON and then its /tags resource through the owner's storage. The list owns its tags and frees
 * them in clearItems.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElOneDriveTags extends TSBBaseObject 
{

	/**
	 * Number of tags the server reports; it may exceed the number held in FItems, and that gap is
	 * what makes getItem refresh.
	 */
	protected int FCount;
 	protected ArrayList FItems;
 	protected TElOneDriveTaggedObject FOwner;

	protected final void clearItems()
	{
		int i = 0;
		TElOneDriveTag Item = null;
		if (FItems != null)
		{
			int last = FItems.getCount() - 1;
			for (i = 0; i <= last; i++) 
			{
				Item = (TElOneDriveTag) FItems.getItem(i);
				FItems.setItem(i, null);
				Object[] ref_Item = new Object[1];
				ref_Item[0] = Item;
				SBUtils.freeAndNil(ref_Item);
				Item = (TElOneDriveTag) ref_Item[0];
			}
			FItems.clear();
		}
	}

	public final boolean getEnabled()
	{
		boolean result = false;
		if (FItems == null)
		{
			result = false;
		}
		else 
		{
			result = true;
		}
		return result;
	}

	protected final TElOneDriveTag getItem(int Index)
	{
		TElOneDriveTag result = null;
		if (!getEnabled())

				throw new EElOneDriveDataStorageError(129077, "Comments are not allowed for this object");

		// Example: after loading object JSON with tags_count 3, the list is empty, so 0 < 3 and
		// the first access refreshes; afterwards FCount equals the 3 tags loaded and no further
		// refresh happens.
		if (FItems.getCount() < FCount)
		{
			refresh();
		}
		result = (TElOneDriveTag) FItems.getItem(Index);
		return result;
	}

	protected final void load(TElJsonEntity Data)
	{
		int i = 0;
		TElJsonEntity Ent = null;
		TElOneDriveTag Tag = null;
		if (Data instanceof TElJsonObject)
		{
			FCount = (int) ((TElJsonObject) Data).getIntegerValue("tags_count", 0L);
			// When tags are disabled the list is freed and set to null, which makes getEnabled
			// return false while FCount keeps the reported count.
			if (!((TElJsonObject) Data).getBooleanValue("tags_enabled", false))
			{
				clearItems();
				Object[] ref_FItems = new Object[1];
				ref_FItems[0] = FItems;
				SBUtils.freeAndNil(ref_FItems);
				FItems = (ArrayList) ref_FItems[0];
			}
			else 
			{
				// When tags are enabled, an existing list is emptied and a missing one is created;
				// no tags are added here.
				if (FItems != null)
				{
					clearItems();
				}
				else 
				{
					FItems = new ArrayList() ;
				}
			}
		}
		else 
		{
			if (Data instanceof TElJsonArray)
			{
				if (FItems != null)
				{
					clearItems();
				}
				else 
				{
					FItems = new ArrayList() ;
				}
				int last = ((TElJsonArray) Data).getLength() - 1;
				for (i = 0; i <= last; i++) {
					Ent = ((TElJsonArray) Data).getItem(i);
					if ((Ent != null) && (Ent instanceof TElJsonObject))
					{
						Tag = new TElOneDriveTag(this) ;
						try 
						{
							Tag.load((TElJsonObject) Ent);
							FItems.add(Tag);
						}
						catch(Exception e)
						{
							if (SBUtils.defaultExceptionHandler(e))
							{
								throw e;
							}
							else 
							{
								Object[] ref_Tag = new Object[1];
								ref_Tag[0] = Tag;
								SBUtils.freeAndNil(ref_Tag);
								Tag = (TElOneDriveTag) ref_Tag[0];
							}
						}
					}
				}
				// The count is reset to the number of tags actually loaded, so skipped or failed
				// entries do not make getItem refresh again.
				FCount = FItems.getCount();
			}
		}
	}

	public TElOneDriveTags(TElOneDriveTaggedObject AOwner)
	{
		FOwner = AOwner;
		FCount = 0;
		// Tags start disabled until a load supplies tags_enabled true or a tag array.
		FItems = null;
	}

	@Override
	public void Destroy()
	{
		clear();
		Object[] ref_FItems = new Object[1];
		ref_FItems[0] = FItems;
		SBUtils.freeAndNil(ref_FItems);
		FItems = (ArrayList) ref_FItems[0];
		super.Destroy();
	}

	public final void assign(TElOneDriveTags Source)
	{
		int i = 0;
		clear();
		FCount = Source.FCount;
		if (Source.FItems != null)
		{
			if (FItems == null)
			{
				FItems = new ArrayList() ;
			}
			int last = Source.FItems.getCount() - 1;
			for (i = 0; i <= last; i++) {
				// Clones keep the source list as owner, so each one is pointed back at this list
				// on the next line.
				FItems.add(((TElOneDriveTag) Source.FItems.getItem(i)).clone_2());
				((TElOneDriveTag) FItems.getItem(i)).FOwner = this;
			}
		}
	}

	public final void clear()
	{
		clearItems();
		FCount = 0;
	}

	public final void refresh()
	{
		TElJsonObject Data = null;
		TElJsonEntity Ent = null;
		// clear keeps the list object, so the enabled state is decided afresh by the object JSON
		// loaded next.
		clear();
		if ((FOwner == null) || (((TElOneDriveDataStorageObject) FOwner).getStorage() == null))

				throw new EElOneDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "OneDrive data storage not found");

		TElOneDriveDataStorage storage = ((TElOneDriveDataStorageObject) FOwner).getStorage();
		String[] url = new String[1];
		system.fpc_initialize_array_unicodestring(url, 0);
		url[0] = "";
		system.fpc_unicodestr_concat(url, "https://apis.live.net/v5.0/", ((TElOneDriveDataStorageObject) FOwner).getID());
		TElJsonObject[] response = new TElJsonObject[1];
		// performGet returns the parsed response through a one-element array; the response is
		// freed in the finally block whether or not load throws.
		storage.performGet(url[0], false, response);
		Data = response[0];
		try 
		{
			load(Data);
		}
		finally {
			{
				Object[] ref_Data = new Object[1];
				ref_Data[0] = Data;
				SBUtils.freeAndNil(ref_Data);
				Data = (TElJsonObject) ref_Data[0];
			}
		}
		// The second request is made only when the object JSON left tags enabled with a positive
		// count, so an object with no tags costs one request.
		if (getEnabled() && (FCount > 0))
		{
			TElOneDriveDataStorage tagsStorage = ((TElOneDriveDataStorageObject) FOwner).getStorage();
			String[] tagsUrl = new String[1];
			system.fpc_initialize_array_unicodestring(tagsUrl, 0);
			tagsUrl[0] = "";
			String[] parts = new String[3];
			system.fpc_initialize_array_unicodestring(parts, 0);
			parts[0] = "https://apis.live.net/v5.0/";
			parts[1] = ((TElOneDriveDataStorageObject) FOwner).getID();
			parts[2] = "/tags";
			system.fpc_unicodestr_concat_multi(tagsUrl, parts);
			TElJsonObject[] tagsResponse = new TElJsonObject[1];
			tagsStorage.performGet(tagsUrl[0], false, tagsResponse);
			Data = tagsResponse[0];
			try 
			{
				// Tags are read from the response's data array; if it is missing, the list stays
				// empty and FCount keeps the value from the first request.
				Ent = Data.getValueIfExists("data");
				if ((Ent != null) && (Ent instanceof TElJsonArray))
				{
					load((TElJsonArray) Ent);
				}
			}
			finally {
				{
					Object[] ref_Data = new Object[1];
					ref_Data[0] = Data;
					SBUtils.freeAndNil(ref_Data);
					Data = (TElJsonObject) ref_Data[0];
				}
			}
		}
	}

	/**
	 * Returns the reported count, which can be larger than the number of tags loaded until
	 * getItems triggers a refresh.
	 */
	public int getCount()
	{
		int result = 0;
		result = FCount;
		return result;
	}

	public final TElOneDriveTag getItems(int Index)
	{
		TElOneDriveTag result = null;
		result = getItem(Index);
		return result;
	}

	public TElOneDriveTaggedObject getOwner()
	{
		TElOneDriveTaggedObject result = null;
		result = FOwner;
		return result;
	}

	public TElOneDriveTags()
	{
	}
}
