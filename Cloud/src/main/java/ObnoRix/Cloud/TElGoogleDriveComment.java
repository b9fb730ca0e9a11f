/*
 * Represents one comment on a Google Drive item, tied to the owning storage object whose ID
 * addresses it remotely. load parses a "drive#comment" JSON object. setContent, refresh and delete
 * each go through the owner's storage, and delete also removes the comment from the owner's
 * comment list. The author is created lazily, while replies are created with the comment and
 * copied on assign.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.ArrayList;

public class TElGoogleDriveComment extends TSBBaseObject
{
	/**
	 * FContent is not assigned here. When the value differs, the new text goes to commentUpdate
	 * along with this object and the field list to return, and no request is sent when the value
	 * is unchanged.
	 */
	public final void setContent(String Value)
	{
		if (!SBStrUtils.stringEquals(FContent, Value))
		{
			getStorage().commentUpdate(FOwner.getID(), FID, Value, "author,commentId,content,createdDate,deleted,htmlContent,kind,modifiedDate,status", this);
		}
	}

	protected TElGoogleDriveUser FAuthor;
	protected String FContent;
	protected java.util.Date FCreatedDate;
	protected boolean FDeleted;
	protected String FHtmlContent;
	protected String FID;
	protected java.util.Date FModifiedDate;
	protected TElGoogleDriveDataStorageObject FOwner;
	protected TElGoogleDriveReplies FReplies;
	protected TSBGoogleDriveCommentStatus FStatus;

	/**
	 * This is the only path to the storage, so every remote operation fails with
	 * SB_CLOUD_ERROR_STORAGE_NOT_FOUND once the owner is null, for example after delete.
	 */
	protected final TElGoogleDriveDataStorage getStorage()
	{
		Object o = null;
		if (FOwner != null)
		{
			return FOwner.getStorage();
		}
		else
		{
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Google Drive data storage not found");
		}
	}

	protected final void load(TElJsonObject Data, boolean Update)
	{
		String S = "";
		Object o = null;
		TElJsonObject Obj = null;
		// A full load frees the author, blanks text and ID, empties both dates and sets the status
		// to open. FDeleted and the replies are left as they are.
		if (!Update)
		{
			Object[] AuthorHolder = new Object[] { FAuthor };
			SBUtils.freeAndNil(AuthorHolder);
			FAuthor = (TElGoogleDriveUser)AuthorHolder[0];
			String[] ContentHolder = new String[] { FContent };
			SBUtils.releaseString(ContentHolder);
			FContent = ContentHolder[0];
			String[] HtmlContentHolder = new String[] { FHtmlContent };
			SBUtils.releaseString(HtmlContentHolder);
			FHtmlContent = HtmlContentHolder[0];
			String[] IDHolder = new String[] { FID };
			SBUtils.releaseString(IDHolder);
			FID = IDHolder[0];
			FCreatedDate = SBUtils.emptyDateTime();
			FModifiedDate = SBUtils.emptyDateTime();
			FStatus = TSBGoogleDriveCommentStatus.gdcsOpen;
		}
		S = Data.getStringValue("kind", SBStrUtils.EmptyString);
		// An empty or missing "kind" is accepted; any other value but "drive#comment" throws
		// before the fields are read.
		if (!(SBStrUtils.stringIsEmpty(S) || SBStrUtils.stringEquals(S, "drive#comment")))
		{
			throw new EElGoogleDriveDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object kind: \"%s\"; expected: \"%s\"", S, "drive#comment");
		}
		// Each field falls back to its current value, so during an update keys missing from Data
		// leave the cached values unchanged.
		FID = Data.getStringValue("commentId", FID);
		FContent = Data.getStringValue("content", FContent);
		FHtmlContent = Data.getStringValue("htmlContent", FHtmlContent);
		FDeleted = Data.getBooleanValue("deleted", FDeleted);
		// The date is parsed only when the string is present and non-empty; otherwise the current
		// or reset date stays.
		S = Data.getStringValue("createdDate", SBStrUtils.EmptyString);
		if (!SBStrUtils.stringIsEmpty(S))
		{
			FCreatedDate = SBGoogleDriveDataStorage.parseGoogleDriveDateTime(S);
		}
		S = Data.getStringValue("modifiedDate", SBStrUtils.EmptyString);
		if (!SBStrUtils.stringIsEmpty(S))
		{
			FModifiedDate = SBGoogleDriveDataStorage.parseGoogleDriveDateTime(S);
		}
		S = Data.getStringValue("status", SBStrUtils.EmptyString);
		// Status is matched without regard to case, so "RESOLVED" sets resolved. An unknown or
		// missing value keeps the current status, which after a full load is open.
		if (SBStrUtils.stringEquals(S, "open", true))
		{
			FStatus = TSBGoogleDriveCommentStatus.gdcsOpen;
		}
		else
		{
			if (SBStrUtils.stringEquals(S, "resolved", true))
			{
				FStatus = TSBGoogleDriveCommentStatus.gdcsResolved;
			}
		}
		Obj = Data.getObjectIfExists("author");
		if (Obj != null)
		{
			// The author is created on first need and always loaded in full (Update false),
			// replacing any earlier author data.
			if (FAuthor == null)
			{
				FAuthor = new TElGoogleDriveUser();
			}
			FAuthor.load(Obj, false);
		}
	}

	public TElGoogleDriveComment(TElGoogleDriveDataStorageObject AOwner)
	{
		super();
		FOwner = AOwner;
		FAuthor = null;
		FContent = SBStrUtils.EmptyString;
		FCreatedDate = SBUtils.emptyDateTime();
		FDeleted = false;
		FHtmlContent = SBStrUtils.EmptyString;
		FID = SBStrUtils.EmptyString;
		FModifiedDate = SBUtils.emptyDateTime();
		// Replies are created here with this comment as parent and live for the whole life of the
		// comment.
		FReplies = new TElGoogleDriveReplies(this);
		FStatus = TSBGoogleDriveCommentStatus.gdcsOpen;
	}

	@Override
	public void Destroy()
	{
		String[] ContentHolder = new String[] { FContent };
		SBUtils.releaseString(ContentHolder);
		FContent = ContentHolder[0];
		String[] HtmlContentHolder = new String[] { FHtmlContent };
		SBUtils.releaseString(HtmlContentHolder);
		FHtmlContent = HtmlContentHolder[0];
		String[] IDHolder = new String[] { FID };
		SBUtils.releaseString(IDHolder);
		FID = IDHolder[0];
		Object[] AuthorHolder = new Object[] { FAuthor };
		SBUtils.freeAndNil(AuthorHolder);
		FAuthor = (TElGoogleDriveUser)AuthorHolder[0];
		FOwner = null;
		super.Destroy();
	}

	public final void assign(TElGoogleDriveComment Source)
	{
		// A null Source leaves this comment unchanged. The owner is never copied, so the target
		// keeps its own owner.
		if (Source != null)
		{
			// The author is deep-copied into an existing or new user object. If the source has no
			// author, this comment's author is freed to match.
			if (Source.FAuthor != null)
			{
				if (FAuthor == null)
				{
					FAuthor = new TElGoogleDriveUser();
				}
				FAuthor.assign(Source.FAuthor);
			}
			else
			{
				Object[] AuthorHolder = new Object[] { FAuthor };
				SBUtils.freeAndNil(AuthorHolder);
				FAuthor = (TElGoogleDriveUser)AuthorHolder[0];
			}
			FContent = Source.FContent;
			// Dates are cloned rather than shared, so later changes to one comment's dates do not
			// show in the other.
			FCreatedDate = SBUtils.dateTimeClone(Source.FCreatedDate);
			FDeleted = Source.FDeleted;
			FHtmlContent = Source.FHtmlContent;
			FID = Source.FID;
			FModifiedDate = SBUtils.dateTimeClone(Source.FModifiedDate);
			FStatus = Source.FStatus;
			FReplies.assign(Source.getReplies());
		}
	}

	public final TElGoogleDriveComment clone_2()
	{
		Object o = null;
		// The clone shares the owner, so its remote calls address the same item; assign then
		// copies the data and replies.
		TElGoogleDriveComment result = new TElGoogleDriveComment(FOwner);
		result.assign(this);
		return result;
	}

	public final void delete()
	{
		// The remote delete runs first, so if it throws, the comment stays in the owner's list and
		// keeps its owner. Afterwards the owner is cleared, and any later remote call fails in
		// getStorage.
		getStorage().commentDelete(FOwner.getID(), FID);
		((ArrayList)FOwner.FComments.FList).remove(this);
		FOwner = null;
	}

	public final void refresh()
	{
		// The call passes true and the same field list as setContent, and this object is handed
		// over to receive the result.
		getStorage().commentGet(FOwner.getID(), FID, true, "author,commentId,content,createdDate,deleted,htmlContent,kind,modifiedDate,status", this);
	}

	public TElGoogleDriveUser getAuthor()
	{
		TElGoogleDriveUser result = null;
		result = FAuthor;
		return result;
	}

	public String getContent()
	{
		String result = "";
		result = FContent;
		return result;
	}

	public java.util.Date getCreatedDate()
	{
		java.util.Date result = null;
		result = FCreatedDate;
		return result;
	}

	public boolean getDeleted()
	{
		boolean result = false;
		result = FDeleted;
		return result;
	}

	public String getHtmlContent()
	{
		String result = "";
		result = FHtmlContent;
		return result;
	}

	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}

	public java.util.Date getModifiedDate()
	{
		java.util.Date result = null;
		result = FModifiedDate;
		return result;
	}

	public TElGoogleDriveDataStorageObject getOwner()
	{
		TElGoogleDriveDataStorageObject result = null;
		result = FOwner;
		return result;
	}

	public TElGoogleDriveReplies getReplies()
	{
		TElGoogleDriveReplies result = null;
		result = FReplies;
		return result;
	}

	public TSBGoogleDriveCommentStatus getStatus()
	{
		TSBGoogleDriveCommentStatus result = TSBGoogleDriveCommentStatus.gdcsOpen;
		result = FStatus;
		return result;
	}
	
	public TElGoogleDriveComment()
	{
		super();
	}
}
