/*
 * Keeps a list of photo images loaded from a JSON array and finds images by their type string.
 * load empties the list, then adds one image per JSON object in the array. The album, full, normal
 * and small getters each ask getItemByType for the first entry of a fixed type. The list owns its
 * items: clear, load and Destroy free them, and assign fills the list with clones rather than the
 * source's objects.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElOneDrivePhotoImages extends TSBBaseObject 
{

	protected ArrayList FItems;

	public final TElOneDrivePhotoImage getAlbum()
	{
		TElOneDrivePhotoImage result = null;
		result = getItemByType("album");
		return result;
	}

	public final int getCount()
	{
		int result = 0;
		result = FItems.getCount();
		return result;
	}

	public final TElOneDrivePhotoImage getFull()
	{
		TElOneDrivePhotoImage result = null;
		result = getItemByType("full");
		return result;
	}

	protected final TElOneDrivePhotoImage getItem(int Index)
	{
		TElOneDrivePhotoImage result = null;
		result = (TElOneDrivePhotoImage) FItems.getItem(Index);
		return result;
	}

	/**
	 * Scans in list order and returns the first image whose type matches, or null when none does,
	 * so with two "full" entries only the earlier one is reachable by type.
	 */
	protected final TElOneDrivePhotoImage getItemByType(String ImageType)
	{
		TElOneDrivePhotoImage result = null;
		int i = 0;
		int last = FItems.getCount() - 1;
		for (i = 0; i <= last; i++) 
		{
			result = (TElOneDrivePhotoImage) FItems.getItem(i);
			if (SBStrUtils.stringEquals(result.FType, ImageType, true))
			{
				return result;
			}
		}
		result = null;
		return result;
	}

	public final TElOneDrivePhotoImage getNormal()
	{
		TElOneDrivePhotoImage result = null;
		result = getItemByType("normal");
		return result;
	}

	public final TElOneDrivePhotoImage getSmall()
	{
		TElOneDrivePhotoImage result = null;
		// The small image is the entry whose type is "thumbnail", not "small".
		result = getItemByType("thumbnail");
		return result;
	}

	protected final void load(TElJsonArray Data)
	{
		int i = 0;
		TElJsonEntity Ent = null;
		TElOneDrivePhotoImage Item = null;
		clear();
		int last = Data.getLength() - 1;
		for (i = 0; i <= last; i++) 
		{
			Ent = Data.getItem(i);
			// Entries that are null or not JSON objects are skipped, so the count can be lower
			// than the array length.
			if ((Ent != null) && (Ent instanceof TElJsonObject))
			{
				Item = new TElOneDrivePhotoImage() ;
				try 
				{
					Item.load((TElJsonObject) Ent);
					FItems.add(Item);
				}
				catch(Exception e)
				{
					// If the handler asks for it, the error propagates and the list keeps the
					// items added so far; otherwise the half-loaded image is freed and the loop
					// moves on to the next entry.
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
					else 
					{
						Object[] ref_Item = new Object[1];
						ref_Item[0] = Item;
						SBUtils.freeAndNil(ref_Item);
						Item = (TElOneDrivePhotoImage) ref_Item[0];
					}
				}
			}
		}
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

	public final void assign(TElOneDrivePhotoImages Source)
	{
		int i = 0;
		clear();
		int last = Source.FItems.getCount() - 1;
		for (i = 0; i <= last; i++) 
		{
			// Cloning each source item means that clearing or destroying either list does not free
			// the other's images.
			FItems.add(((TElOneDrivePhotoImage) Source.FItems.getItem(i)).clone_2());
		}
	}

	public final void clear()
	{
		int i = 0;
		TElOneDrivePhotoImage Item = null;
		int last = FItems.getCount() - 1;
		for (i = 0; i <= last; i++) 
		{
			Item = (TElOneDrivePhotoImage) FItems.getItem(i);
			// The slot is emptied before the item is freed so the list does not hold a freed
			// object while the loop runs.
			FItems.setItem(i, null);
			Object[] ref_Item = new Object[1];
			ref_Item[0] = Item;
			SBUtils.freeAndNil(ref_Item);
			Item = (TElOneDrivePhotoImage) ref_Item[0];
		}
		FItems.clear();
	}

	public final TElOneDrivePhotoImage getItems(int Index)
	{
		TElOneDrivePhotoImage result = null;
		result = getItem(Index);
		return result;
	}

	public TElOneDrivePhotoImages()
	{
		FItems = new ArrayList() ;
	}
}
