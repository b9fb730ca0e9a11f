/*
 * Represents one tag on a OneDrive object: its ID, the user it refers to, a position given by x
 * and y, and its creation time, read from a JSON object by load. The tag owns a friend object made
 * in the owner constructor, refills it on load, copies it on clone_2 and frees it in Destroy.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElOneDriveTag extends TSBBaseObject 
{

	protected Date FCreatedTime;
 	protected String FID;
 	protected TElOneDriveTags FOwner;
 	protected TElOneDriveFriend FUser;
 	protected double FX;
 	protected double FY;

	protected final void load(TElJsonObject Data)
	{
		TElJsonEntity Ent = null;
		String s;
		FID = Data.getStringValue("id");
		// The user is optional; when the key is missing or not an object, the friend object keeps
		// its earlier data.
		Ent = Data.getValueIfExists("user");
		if ((Ent != null) && (Ent instanceof TElJsonObject))
		{
			FUser.load((TElJsonObject) Ent);
		}
		FX = Data.getDoubleValue("x", 0.000000);
		FY = Data.getDoubleValue("y", 0.000000);
		s = Data.getStringValue("created_time", SBStrUtils.EmptyString);
		// The parser writes its result through a one-element array, which is then copied back into
		// the field.
		Date[] ref_FCreatedTime = new Date[1];
		SBOneDriveDataStorage.tryOneDriveStrToDateTime(s, ref_FCreatedTime);
		FCreatedTime = ref_FCreatedTime[0];
	}

	public TElOneDriveTag(TElOneDriveTags AOwner)
	{
		FOwner = AOwner;
		FCreatedTime = SBUtils.emptyDateTime();
		FID = SBStrUtils.EmptyString;
		FUser = new TElOneDriveFriend() ;
		FX = 0.000000;
		FY = 0.000000;
	}

	@Override
	public void Destroy()
	{
		Object[] ref_FUser = new Object[1];
		ref_FUser[0] = FUser;
		SBUtils.freeAndNil(ref_FUser);
		FUser = (TElOneDriveFriend) ref_FUser[0];
		String[] ref_FID;
		ref_FID = new String[1];
		system.fpc_initialize_array_unicodestring(ref_FID, 0);
		ref_FID[0] = FID;
		SBUtils.releaseString(ref_FID);
		FID = ref_FID[0];
		super.Destroy();
	}

	public final TElOneDriveTag clone_2()
	{
		TElOneDriveTag result = null;
		// The clone keeps the same owner; TElOneDriveTags.assign later points copied tags at the
		// new list.
		result = new TElOneDriveTag(FOwner) ;
		result.FCreatedTime = SBUtils.dateTimeClone(FCreatedTime);
		result.FID = FID;
		// Copies into the clone's own friend object rather than sharing this one, so freeing
		// either tag leaves the other's user intact.
		result.FUser.assign(FUser);
		result.FX = FX;
		result.FY = FY;
		return result;
	}

	public Date getCreatedTime()
	{
		Date result = null;
		result = FCreatedTime;
		return result;
	}

	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}

	public TElOneDriveFriend getUser()
	{
		TElOneDriveFriend result = null;
		result = FUser;
		return result;
	}

	public double getX()
	{
		double result = 0.000000;
		result = FX;
		return result;
	}

	public double getY()
	{
		double result = 0.000000;
		result = FY;
		return result;
	}

	public TElOneDriveTag()
	{
	}
}
