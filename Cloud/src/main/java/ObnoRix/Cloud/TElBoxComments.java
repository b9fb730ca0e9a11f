/*
 * Holds a file's comments, loaded lazily from the server. `FCount` holds the server's entry count
 * from the last refresh or edit, and `FList` holds the loaded comment objects. `getItem` and `add`
 * call `refresh` when the list is missing or its size differs from `FCount`. The list keeps each
 * original comment followed directly by its replies. `findOriginal`, `insertReply` and `remove`
 * all rely on that order, and `TElBoxComment.reply` and `delete` call them.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElBoxComments extends TSBBaseObject 
{

	protected  int FCount;
	protected  ArrayList FList;
	protected  TElBoxFile FOwner;
	

	/**
	 * Clears current items, then deep-clones each source comment and re-points its owner to this
	 * collection's file. When the source has no list, this list is freed too, and later reads fall
	 * back to `FCount`.
	 */
	protected final void assign(TElBoxComments Source) 
	{
		int I = 0;
		if (Source != null)
		{
			clearItems();
			FCount = Source.FCount;
			if (Source.FList != null)
			{
				if (FList == null)
					FList = new ArrayList();
				for (int stop = Source.FList.getCount() - 1, I__1 = I; I__1 <= stop; I__1++)
				{
					I = I__1;
					FList.add(((TElBoxComment)Source.FList.getItem(I)).clone_2());
					((TElBoxComment)FList.getItem(I)).FOwner = FOwner;
				}
			}
			else
			{
				Object[] os = new Object[] { FList };
				SBUtils.freeAndNil(os);
				FList = (ArrayList)os[0];
			}
		}
		else
			clear();
	}
	
	
	protected final void clear() 
	{
		clearItems();
		Object[] os = new Object[] { FList };
		SBUtils.freeAndNil(os);
		FList = (ArrayList)os[0];
		FCount = 0;
	}
	
	
	/**
	 * Each slot is set to null before its comment is freed. The `FList` object itself is kept,
	 * only emptied.
	 */
	protected final void clearItems() 
	{
		int I = 0;
		TElBoxComment Obj = null;
		if ((FList != null) && (FList.getCount() != 0))
		{
			for (int stop = FList.getCount() - 1, I__1 = I; I__1 <= stop; I__1++)
			{
				I = I__1;
				Obj = (TElBoxComment)FList.getItem(I);
				if (Obj != null)
				{
					FList.setItem(I, null);
					Object[] os = new Object[] { Obj };
					SBUtils.freeAndNil(os);
					Obj = (TElBoxComment)os[0];
				}
			}
			FList.clear();
		}
	}
	
	
	/**
	 * Walks backward from the slot just above `Comment` to index 0 and stops at the first comment
	 * that is not a reply. Example: in [A, B(r), C(r)] with Comment = C (index 2), it checks index
	 * 1 (B, a reply), then index 0 (A), and returns A's ID. It returns an empty string when
	 * `Comment` is not in the list or no original precedes it.
	 */
	protected final String findOriginal(TElBoxComment Comment) 
	{
		String result = "";
		int I = 0;
		int Index = 0;
		TElBoxComment Item = null;
		result = SBStrUtils.EmptyString;
		if ((FList != null) && (FList.getCount() != 0))
		{
			Index = FList.indexOf(Comment);
			if (Index >= 0)
			{
				for (int stop = 0, I__1 = Index; I__1 >= stop + 1; I__1--)
				{
					I = I__1 - 1;
					Item = (TElBoxComment)FList.getItem(I);
					if ((Item != null) && !Item.getIsReply())
					{
						result = Item.getID();
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Once the list is loaded, its size is returned; before that, the count from the last refresh
	 * is returned (0 before any refresh).
	 */
	public final int getCount() 
	{
		int result = 0;
		if (FList != null)
			result = FList.getCount();
		else
			result = FCount;
		return result;
	}
	
	public final TElBoxComment getItem(int Index) 
	{
		TElBoxComment result = null;
		// Reloads when the server reported comments but the list is absent or holds a different
		// number of them.
		if ((FCount != 0) && ((FList == null) || (FList.getCount() != FCount)))
			refresh();
		result = (TElBoxComment)FList.getItem(Index);
		return result;
	}
	
	
	protected final TElBoxDataStorage getStorage() 
	{
		TElBoxDataStorage result = null;
		if (FOwner != null)
			result = ((TElBoxDataStorageObject)FOwner).getStorage();
		else
			throw new EElBoxDataStorageError(0x1f813, "Box data storage not found");
		return result;
	}
	
	
	/**
	 * Starts at `Comment`'s slot and steps past the replies that follow it, then inserts at the
	 * first other slot or at the end. Example: in [A, B(r), C] with Comment = A, the index goes 0,
	 * then 1 (reply), then 2 (C is not a reply), giving [A, B(r), new, C]; 2 is returned. If
	 * `Comment` is absent, nothing is inserted and -1 is returned.
	 */
	protected final int insertReply(TElBoxComment Comment, TElBoxComment Reply) 
	{
		int result = 0;
		result = FList.indexOf(Comment);
		if (result >= 0)
		{
			do
			{
				result++;
			}
			while (!(FList.getCount() == result) && (((TElBoxComment)FList.getItem(result)).getIsReply()));
			FList.insert(result, Reply);
			FCount++;
		}
		return result;
	}
	
	
	/**
	 * Removing an original also frees and removes the replies that directly follow it,
	 * decrementing `FCount` for each. Example: removing A from [A, B(r), C(r), D] leaves [D] and
	 * lowers `FCount` by 3. The removed comment itself is not freed here.
	 */
	protected final void remove(TElBoxComment Comment) 
	{
		int Index = 0;
		int I = 0;
		TElBoxComment Item = null;
		if (FList != null)
		{
			Index = FList.indexOf(Comment);
			if (Index >= 0)
			{
				if (!Comment.getIsReply())
				{
					I = Index + 1;
					while (FList.getCount() > I)
					{
						Item = (TElBoxComment)FList.getItem(I);
						if (!Item.getIsReply())
							break;
						Object[] os = new Object[] { Item };
						SBUtils.freeAndNil(os);
						Item = (TElBoxComment)os[0];
						FList.removeAt(I);
						FCount--;
					}
				}
				FList.removeAt(Index);
				FCount--;
			}
		}
	}
	
	
	/**
	 * Starts unloaded; the first `refresh` fills the list.
	 */
	public TElBoxComments(TElBoxFile AOwner) 
	{
		super();
		FOwner = AOwner;
		FCount = 0;
		FList = null;
	}
	
	public void Destroy() 
	{
		clear();
		FOwner = null;
		super.Destroy();
	}
	/**
	* 
	 *  Adds a comment to the file.
	 *  
	 *  Param:
	 *   Message A string that contains the comment.
	 *  Returns:
	 *    An instance of TElBoxComment class that represents the added comment.
	 * 
	 */
	public final TElBoxComment add(String Message) 
	{
		TElJsonObject Data = null;
		TElBoxComment result = null;
		if ((FCount != 0) && ((FList == null) || (FList.getCount() != FCount)))
			refresh();
		Data = getStorage().commentAdd(((TElBoxDataStorageObject)FOwner).getID(), Message, false);
		{
			try
			{
				result = new TElBoxComment(FOwner);
				try
				{
					result.load(Data, false);
					if (FList == null)
						FList = new ArrayList();
					FList.add(result);
					FCount++;
				}
				catch (Throwable e)
				{
					Object[] os = new Object[] { result };
					SBUtils.freeAndNil(os);
					result = (TElBoxComment)os[0];
					throw e;
				}
			}
			finally
			{
				Object[] os = new Object[] { Data };
				SBUtils.freeAndNil(os);
				Data = (TElJsonObject)os[0];
			}
		}
		return result;
	}
	
	
	/**
	 * Linear scan by ID that skips null slots; returns -1 when nothing matches.
	 */
	public final int indexOf(String ID) 
	{
		int result = 0;
		TElBoxComment Item = null;
		if ((FList != null) && (FList.getCount() != 0))
		{
			for (int stop = FList.getCount() - 1, I__1 = 0; I__1 <= stop; I__1++)
			{
				result = I__1;
				Item = (TElBoxComment)FList.getItem(result);
				if ((Item != null) && SBStrUtils.stringEquals(Item.getID(), ID))
					return result;
			}
		}
		result = -1;
		return result;
	}
	
	
	public final int indexOf(TElBoxComment Comment) 
	{
		int result = 0;
		if (FList != null)
			result = FList.indexOf(Comment);
		else
			result = -1;
		return result;
	}
	/**
	* 
	 *  Reloads the list of comments for the file from the server,
	 *  reusing already loaded comment objects with matching IDs.
	 * 
	 */
	public final void refresh() 
	{
		String S = "";
		TElJsonObject Data = null;
		TElJsonObject Obj = null;
		TElJsonArray Entries = null;
		ArrayList NewList = null;
		int I = 0;
		int J = 0;
		TElBoxComment Comment = null;
		Data = getStorage().commentList(((TElBoxDataStorageObject)FOwner).getID(), "type,id,is_reply_comment,message,created_by,created_at,modified_at,tagged_message");
		{
			try
			{
				Entries = Data.getArrayIfExists("entries");
				if (Entries == null)
					throw new EElBoxDataStorageError(0x1f82d, "Invalid server response received");
				FCount = Entries.getLength();
				// When a list already exists and the server returns no entries, the else branch
				// just empties it.
				if ((FList == null) || (Entries.getLength() != 0))
				{
					NewList = new ArrayList();
					NewList.ensureCapacity(Entries.getLength());
					for (int stop = Entries.getLength() - 1, I__1 = 0; I__1 <= stop; I__1++)
					{
						I = I__1;
						Obj = Entries.getObjectIfExists(I);
						if (Obj != null)
						{
							S = Obj.getStringValue("type", SBStrUtils.EmptyString);
							if (SBStrUtils.stringEquals(S, "comment"))
							{
								S = Obj.getStringValue("id", SBStrUtils.EmptyString);
								if (!SBStrUtils.stringIsEmpty(S))
								{
									if (FList != null)
										J = indexOf(S);
									else
										J = -1;
									if (J >= 0)
									{
										Comment = (TElBoxComment)FList.getItem(J);
										// The slot is set to null so the final `clearItems` does
										// not free the reused object. It also means a repeated ID
										// in the response gets a fresh object, since `indexOf`
										// skips null slots.
										FList.setItem(J, null);
										{
											try
											{
												Comment.load(Obj, true);
											}
											catch (Exception e)
											{
												// When the default handler declines the error, the
												// comment is freed and the entry is dropped;
												// otherwise the error is rethrown.
												if (!SBUtils.defaultExceptionHandler(e))
												{
													Object[] os = new Object[] { Comment };
													SBUtils.freeAndNil(os);
													Comment = (TElBoxComment)os[0];
													continue;
												}
												throw e;
											}
										}
									}
									else
									{
										Comment = new TElBoxComment(FOwner);
										{
											try
											{
												Comment.load(Obj, false);
											}
											catch (Exception e)
											{
												if (!SBUtils.defaultExceptionHandler(e))
												{
													Object[] os = new Object[] { Comment };
													SBUtils.freeAndNil(os);
													Comment = (TElBoxComment)os[0];
													continue;
												}
												throw e;
											}
										}
									}
									NewList.add(Comment);
								}
							}
						}
					}
					// Frees the old comments whose IDs did not come back, then frees the old list
					// and swaps in the new one.
					clearItems();
					Object[] os = new Object[] { FList };
					SBUtils.freeAndNil(os);
					FList = (ArrayList)os[0];
					FList = NewList;
				}
				else
					clearItems();
			}
			finally
			{
				// The response object is freed whether parsing succeeded or threw.
				Object[] os = new Object[] { Data };
				SBUtils.freeAndNil(os);
				Data = (TElJsonObject)os[0];
			}
		}
	}

	public TElBoxComments() {}

}
