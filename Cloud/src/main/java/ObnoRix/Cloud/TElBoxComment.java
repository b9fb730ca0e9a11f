/*
 * Represents one Box comment attached to a file, filled from a JSON object whose "type" must be
 * "comment". Server operations (edit, delete, refresh, reply) go through the storage reached via
 * the owning file, and `getStorage` throws once no owner is set. Replies are always posted against
 * an original comment: for a reply, the original is found in the owner's comment list, which keeps
 * each original followed by its replies. `delete` and `reply` also update that list so it stays in
 * server order.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

public class TElBoxComment extends TSBBaseObject 
{

	protected  Date FCreatedAt;
	protected  TElBoxUserInfo FCreatedBy;
	protected  String FID;
	protected  boolean FIsReply;
	protected  String FMessage;
	protected  Date FModifiedAt;
	/**
	 * Owning file; source of the storage and of the comment list. It is not copied by `assign` and
	 * is set to null by `delete`.
	 */
	protected  TElBoxFile FOwner;
	protected  String FTaggedMessage;
	

	/**
	 * Clones the dates and the creator info so the copy owns them; strings are shared by
	 * reference. `FOwner` is left as it is. A null source resets this comment to empty values.
	 */
	protected final void assign(TElBoxComment Source) 
	{
		if (Source != null)
		{
			FCreatedAt = SBUtils.dateTimeClone(Source.FCreatedAt);
			FCreatedBy = (Source.FCreatedBy != null) ? Source.FCreatedBy.clone_2() : null;
			FID = Source.FID;
			FIsReply = Source.FIsReply;
			FMessage = Source.FMessage;
			FModifiedAt = SBUtils.dateTimeClone(Source.FModifiedAt);
			FTaggedMessage = Source.FTaggedMessage;
		}
		else
			clear();
	}
	
	
	/**
	 * Frees the creator info and puts every field back to the constructor's defaults; `FOwner` is
	 * not touched.
	 */
	protected final void clear() 
	{
		String[] ss = new String[] { FID };
		SBUtils.releaseString(ss);
		FID = ss[0];
		FID = SBStrUtils.EmptyString;
		String[] ss1 = new String[] { FMessage };
		SBUtils.releaseString(ss1);
		FMessage = ss1[0];
		FMessage = SBStrUtils.EmptyString;
		String[] ss2 = new String[] { FTaggedMessage };
		SBUtils.releaseString(ss2);
		FTaggedMessage = ss2[0];
		FTaggedMessage = SBStrUtils.EmptyString;
		Object[] os = new Object[] { FCreatedBy };
		SBUtils.freeAndNil(os);
		FCreatedBy = (TElBoxUserInfo)os[0];
		FCreatedAt = SBUtils.emptyDateTime();
		FModifiedAt = SBUtils.emptyDateTime();
		FIsReply = false;
	}
	
	
	/**
	 * Throws when the comment has no owner, for example after `delete`.
	 */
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
	 * With `Update` false, `clear` runs first, so no stale value survives. With `Update` true, the
	 * existing creator object is reused and loaded in update mode. Missing "message" or
	 * "tagged_message" keys give empty strings in both modes. The current dates are passed to
	 * `parseBoxDateTime` along with the new text.
	 */
	protected final void load(TElJsonObject Data, boolean Update) 
	{
		String S = "";
		TElJsonObject Obj = null;
		if (!Update)
			clear();
		S = Data.getStringValue("type");
		// With `Update` false this check runs after `clear`, so a wrong type leaves the comment
		// emptied.
		if (!SBStrUtils.stringEquals(S, "comment"))
			throw new EElBoxDataStorageError(0x1f82b, "Unexpected object type: \"%s\"; expected: \"%s\"", S, "comment");
		FID = Data.getStringValue("id");
		FIsReply = Data.getBooleanValue("is_reply_comment", false);
		FMessage = Data.getStringValue("message", SBStrUtils.EmptyString);
		FTaggedMessage = Data.getStringValue("tagged_message", SBStrUtils.EmptyString);
		FCreatedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("created_at", SBStrUtils.EmptyString), FCreatedAt);
		FModifiedAt = SBBoxDataStorage.parseBoxDateTime(Data.getStringValue("modified_at", SBStrUtils.EmptyString), FModifiedAt);
		Obj = Data.getObjectIfExists("created_by");
		if (Obj != null)
		{
			// Creator info is created lazily, only when the JSON has a "created_by" object.
			if (FCreatedBy == null)
				FCreatedBy = new TElBoxUserInfo();
			FCreatedBy.load(Obj, Update);
		}
	}

	public final void setMessage(String Value) 
	{
		// The server is called only when the text actually differs. `FMessage` is not assigned
		// here; this object is handed to `commentUpdate` together with the full field list.
		if (!SBStrUtils.stringEquals(FMessage, Value))
			getStorage().commentUpdate(FID, SBStrUtils.EmptyString, "type,id,is_reply_comment,message,created_by,created_at,modified_at,tagged_message", Value, this);
	}
	
	
	public TElBoxComment(TElBoxFile AOwner) 
	{
		super();
		FOwner = AOwner;
		FCreatedAt = SBUtils.emptyDateTime();
		FCreatedBy = null;
		FID = SBStrUtils.EmptyString;
		FIsReply = false;
		FMessage = SBStrUtils.EmptyString;
		FModifiedAt = SBUtils.emptyDateTime();
		FTaggedMessage = SBStrUtils.EmptyString;
	}
	
	/**
	 * Releases the strings and frees the creator info; the owner is not freed.
	 */
	public void Destroy() 
	{
		String[] ss = new String[] { FID };
		SBUtils.releaseString(ss);
		FID = ss[0];
		String[] ss1 = new String[] { FMessage };
		SBUtils.releaseString(ss1);
		FMessage = ss1[0];
		String[] ss2 = new String[] { FTaggedMessage };
		SBUtils.releaseString(ss2);
		FTaggedMessage = ss2[0];
		Object[] os = new Object[] { FCreatedBy };
		SBUtils.freeAndNil(os);
		FCreatedBy = (TElBoxUserInfo)os[0];
		super.Destroy();
	}
	
	
	/**
	 * The copy shares this comment's owner but is not added to the owner's comment list.
	 */
	public final TElBoxComment clone_2() 
	{
		TElBoxComment result = null;
		result = new TElBoxComment(FOwner);
		result.assign(this);
		return result;
	}
	/**
	* 
	 *  Deletes the comment.
	 *  
	 * 
	 */
	public final void delete() 
	{
		// The server delete runs first, so if it throws the comment stays in the owner's list.
		// Removing an original from the list also frees its replies.
		getStorage().commentDelete(FID, SBStrUtils.EmptyString);
		FOwner.FComments.remove(this);
		FOwner = null;
	}
	/**
	* 
	 *  Refreshes the current object state by loading it from the server.
	 *  
	 * 
	 */
	public final void refresh() 
	{
		getStorage().commentGet(FID, SBStrUtils.EmptyString, "type,id,is_reply_comment,message,created_by,created_at,modified_at,tagged_message", this);
	}
	
	
	/**
	 * Box attaches replies to the original comment. A reply therefore resolves to the nearest
	 * original above it in the owner's list. Example: in [A, B(reply)], replying to B posts
	 * against A's ID.
	 */
	public final TElBoxComment reply(String Message) 
	{
		String ItemID = "";
		TElJsonObject Data = null;
		TElBoxComment result = null;
		if (!FIsReply)
			ItemID = FID;
		else
			ItemID = FOwner.getComments().findOriginal(this);
		// An empty ID means no original was found, so nothing is sent and an error is raised.
		if (!SBStrUtils.stringIsEmpty(ItemID))
		{
			Data = getStorage().commentAdd(ItemID, Message, true);
			{
				try
				{
					result = new TElBoxComment(FOwner);
					try
					{
						result.load(Data, false);
						// The new reply is placed after this comment and any replies that already
						// follow it.
						FOwner.getComments().insertReply(this, result);
					}
					catch (Throwable e)
					{
						// If loading or inserting fails, the new comment is freed and the error is
						// rethrown; the `finally` below frees the response in every case.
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
		}
		else
			throw new EElBoxDataStorageError(0x1f81b, "Cannot find original file or comment");
		return result;
	}
	/**
	* 
	 *  Date and time when this comment was created.
	 * 
	 */
	public Date getCreatedAt() 
	{
		// Returns the stored `Date` itself, so changing it changes this comment.
		Date result = null;
		result = FCreatedAt;
		return result;
	}
	/**
	* 
	 *  Object representing the user who created this comment.
	 * 
	 */
	public TElBoxUserInfo getCreatedBy() 
	{
		TElBoxUserInfo result = null;
		result = FCreatedBy;
		return result;
	}
	/**
	* 
	 *  The ID of the comment object.
	 * 
	 */
	public String getID() 
	{
		String result = "";
		result = FID;
		return result;
	}
	/**
	* 
	 *  Defines if the comment is the original, originally added comment,
	 *  or if it is a reply to an original comment. Replies have this set to true.
	 * 
	 */
	public boolean getIsReply() 
	{
		boolean result = false;
		result = FIsReply;
		return result;
	}
	/**
	* 
	 *  The actual content of this comment.
	 * 
	 */
	public String getMessage() 
	{
		String result = "";
		result = FMessage;
		return result;
	}
	/**
	* 
	 *  Date and time when this comment was last modified.
	 * 
	 */
	public Date getModifiedAt() 
	{
		Date result = null;
		result = FModifiedAt;
		return result;
	}
	/**
	* 
	 *  The message including user tags.
	 *  This property is read-only.
	 * 
	 */
	public String getTaggedMessage() 
	{
		String result = "";
		result = FTaggedMessage;
		return result;
	}	

	/**
	 * Leaves every field at Java defaults (null), unlike the owner constructor.
	 */
	public TElBoxComment() {}

}
