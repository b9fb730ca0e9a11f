/*
 * Holds one comment on a OneDrive item, filled from a JSON object by load and tied to the
 * TElOneDriveComments list that created it. The owner list does the network work: delete hands
 * this comment to it. clone_2 keeps the same owner, and the list's assign then replaces it.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

public class TElOneDriveComment extends TSBBaseObject
{
	protected TElOneDriveFriend FFrom;
	protected Date FCreatedTime;
	protected String FMessage;
	protected String FID;
	protected TElOneDriveComments FOwner;
	/**
	 * When "message" or "created_time" is missing, an empty string is used in its place. The
	 * sender is loaded into the existing FFrom only when "from" is a JSON object; otherwise FFrom
	 * keeps its previous contents.
	 */
	protected final void load(TElJsonObject Data)
	{
		TElJsonEntity Ent = null;
		FID = Data.getStringValue("id");
		Ent = Data.getValueIfExists("from");
		if (Ent != null && Ent instanceof TElJsonObject)
			FFrom.load((TElJsonObject)Ent);
		FMessage = Data.getStringValue("message", SBStrUtils.EmptyString);
		// The one-element array carries the parsed date out of the helper. Its return value is not
		// used, so FCreatedTime takes whatever date[0] holds afterwards.
		Date date[] = new Date[1];
		SBOneDriveDataStorage.tryOneDriveStrToDateTime(Data.getStringValue("created_time", SBStrUtils.EmptyString), date);
		FCreatedTime = date[0];
	}

	public TElOneDriveComment(TElOneDriveComments AOwner)
	{
		super();
		FOwner = AOwner;
		// These non-null defaults let load, which calls FFrom.load, and the getters run before any
		// JSON is read. The no-argument constructor below sets none of them.
		FCreatedTime =  SBUtils.emptyDateTime();
		FFrom = new TElOneDriveFriend();
		FID = SBStrUtils.EmptyString;
		FMessage = SBStrUtils.EmptyString;
	}
	
	@Override
	public void Destroy()
	{
		// Each field goes through a one-element array so the helper can replace the reference, and
		// the field is read back from the array afterwards.
		Object[] objs = new Object[] { FFrom };
		SBUtils.freeAndNil(objs);
		FFrom = (TElOneDriveFriend)objs[0];
		String[] idStr = new String[] { FID };
		SBUtils.releaseString(idStr);
		FID = idStr[0];
		String[] messageStr = new String[] { FMessage };
		SBUtils.releaseString(messageStr);
		FMessage = messageStr[0];
		super.Destroy();
	}
	
	public final TElOneDriveComment clone_2()
	{
		TElOneDriveComment result = null;
		// The copy shares FOwner, so its delete goes to the same list unless the caller re-points
		// it.
		result = new TElOneDriveComment(FOwner);
		result.FCreatedTime = SBUtils.dateTimeClone(FCreatedTime);
		result.FFrom = FFrom.clone_2();
		result.FID = FID;
		result.FMessage = FMessage;
		return result;
	}
	
	public final void delete()
	{
		// The owner sends the DELETE request built from FID, and removes this object from its list
		// only after the status check.
		FOwner.deleteItem(this);
	}
	
	public Date getCreatedTime()
	{
		Date result = null;
		result = FCreatedTime;
		return result;
	}

	
	public TElOneDriveFriend getFrom()
	{
		TElOneDriveFriend result = null;
		result = FFrom;
		return result;
	}

	
	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}

	
	public String getMessage()
	{
		String result = "";
		result = FMessage;
		return result;
	}

	public TElOneDriveComment()
	{
	}
	
}
