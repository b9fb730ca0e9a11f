/*
 * Represents one user's membership in a group, filled from a "group_membership" JSON object and
 * kept in step with the storage reached through the owning group. load checks the type and copies
 * the ID, role, join time and nested user fields. setRole and refresh ask the storage for fresh
 * data and reload from the reply, and setRole also pushes that reply into the matching membership
 * in the user's own list so both views agree. remove deletes on the server, then takes this object
 * out of the owner's FMembers.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

public class TElBoxGroupMember extends TSBBaseObject
{
	protected TElBoxGroup FOwner;
	protected String FID;
	protected Date FJoinedAt;
	protected TSBBoxGroupRole FRole;
	protected String FUserID;
	protected String FUserLogin;
	protected String FUserName;
	
	/**
	 * FJoinedAt is not reset here, so a full load of data without "created_at" keeps whatever join
	 * time was held before.
	 */
	protected final void clear()
	{
		String[] Ref = new String[] { FID };
		SBUtils.releaseString(Ref);
		FID = Ref[0];
		FID = SBStrUtils.EmptyString;
		Ref = new String[] { FUserID };
		SBUtils.releaseString(Ref);
		FUserID = Ref[0];
		FUserID = SBStrUtils.EmptyString;
		Ref = new String[] { FUserLogin };
		SBUtils.releaseString(Ref);
		FUserLogin = Ref[0];
		FUserLogin = SBStrUtils.EmptyString;
		Ref = new String[] { FUserName };
		SBUtils.releaseString(Ref);
		FUserName = Ref[0];
		FUserName = SBStrUtils.EmptyString;
		FRole = TSBBoxGroupRole.bgrUnknown;
	}
	
	/**
	 * Every server call goes through the owning group; a member built with the no-arg constructor
	 * has no owner and fails here with a storage-not-found error.
	 */
	protected final TElBoxDataStorage getStorage()
	{
		TElBoxDataStorage result = null;
		
		if (FOwner != null)
			result = FOwner.getStorage();
		else
			throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_STORAGE_NOT_FOUND, "Box data storage not found");
		return result;
	}
	
	protected final void load(TElJsonObject Data, boolean Update)
	{
		String S = "";
		String[] Ref = null;
		TElJsonObject Obj = null;
		
		if (!Update)
			clear();
		if (Data != null)
		{
			S = Data.getStringValue("type", SBStrUtils.EmptyString);
			if (!SBStrUtils.stringEquals(S, "group_membership"))
				throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object type: \"%s\"; expected: \"%s\"", S, "group_membership");
			Ref = new String[] { S };
			SBUtils.releaseString(Ref);
			S = Ref[0];
			FID = Data.getStringValue("id");
			// Role and join time change only when the reply has a non-empty value, so otherwise
			// the old values are kept; a role string not recognised becomes bgrUnknown, the
			// fallback passed in.
			S = Data.getStringValue("role", SBStrUtils.EmptyString);
			if (!SBStrUtils.stringIsEmpty(S))
			{
				FRole = SBBoxDataStorage.strToGroupRoleDef(S, TSBBoxGroupRole.bgrUnknown);
				Ref = new String[] { S };
				SBUtils.releaseString(Ref);
				S = Ref[0];
			}
			S = Data.getStringValue("created_at", SBStrUtils.EmptyString);
			if (!SBStrUtils.stringIsEmpty(S))
			{
				FJoinedAt = SBBoxDataStorage.parseBoxDateTime(S);
				Ref = new String[] { S };
				SBUtils.releaseString(Ref);
				S = Ref[0];
			}
			// User fields are read only from a nested object whose type is "user", each with its
			// current value as default, so missing keys leave the fields as they were (empty after
			// clear()).
			Obj = Data.getObjectIfExists("user");
			if (Obj != null)
			{
				S = Obj.getStringValue("type", SBStrUtils.EmptyString);
				if (SBStrUtils.stringEquals(S, "user"))
				{
					Ref = new String[] { S };
					SBUtils.releaseString(Ref);
					S = Ref[0];
					FUserID = Obj.getStringValue("id", FUserID);
					FUserLogin = Obj.getStringValue("login", FUserLogin);
					FUserName = Obj.getStringValue("name", FUserName);
				}
			}
		}
	}
	
	/**
	 * Looks up the user by FUserID in the storage's user list, then that user's membership with
	 * this FID, and reloads it in update mode from the same reply; if either index is negative
	 * nothing happens.
	 */
	protected final void notifyMembership(TElJsonObject Data)
	{
		TElBoxDataStorage Storage = null;
		TElBoxUser User = null;
		int I;
		TElBoxGroupMembership M = null;
		
		Storage = getStorage();
		I = Storage.getUsers().indexOf(FUserID);
		if (I >= 0)
		{
			User = Storage.getUsers().getItems(I);
			I = User.getMemberships().indexOf(FID);
			if (I >= 0)
			{
				M = User.getMemberships().getItems(I);
				try
				{
					M.load(Data, true);
				}
				finally
				{
					M = null;
				}
			}
		}
	}
	
	/**
	 * Sends only the role to membershipUpdate and applies the server's reply rather than Value, so
	 * FRole ends up as the server reports it.
	 */
	public final void setRole(TSBBoxGroupRole Value)
	{
		TElJsonObject ReqData = null;
		TElJsonObject RespData = null;
		
		ReqData = new TElJsonObject();
		try
		{
			ReqData.setStringValue("role", SBBoxDataStorage.groupRoleToStr(Value));
			RespData = getStorage().membershipUpdate(FID, ReqData);
			try
			{
				// load runs first so that FID and FUserID, which notifyMembership searches by,
				// match the reply; both calls finish before RespData is freed.
				load(RespData, true);
				notifyMembership(RespData);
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
	}
	
	public TElBoxGroupMember(TElBoxGroup AOwner)
	{
		super();
		FOwner = AOwner;
		FID = SBStrUtils.EmptyString;
		FJoinedAt = SBUtils.emptyDateTime();
		FRole = TSBBoxGroupRole.bgrUnknown;
		FUserID = SBStrUtils.EmptyString;
		FUserLogin = SBStrUtils.EmptyString;
		FUserName = SBStrUtils.EmptyString;
	}
	
	public void Destroy()
	{
		String[] Ref = new String[] { FID };
		SBUtils.releaseString(Ref);
		FID = Ref[0];
		Ref = new String[] { FUserID };
		SBUtils.releaseString(Ref);
		FUserID = Ref[0];
		Ref = new String[] { FUserLogin };
		SBUtils.releaseString(Ref);
		FUserLogin = Ref[0];
		Ref = new String[] { FUserName };
		SBUtils.releaseString(Ref);
		FUserName = Ref[0];
		FOwner = null;
		super.Destroy();
	}
	
	/**
	 * Fetches this membership by FID and reloads it in update mode; the reply is freed even when
	 * load throws, for example on an unexpected type.
	 */
	public final void refresh()
	{
		TElJsonObject Data = null;
		
		Data = getStorage().membershipGet(FID, SBStrUtils.EmptyString);
		try
		{
			load(Data, true);
		}
		finally
		{
			Object[] Ref = new Object[] { Data };
			SBUtils.freeAndNil(Ref);
			Data = (TElJsonObject) Ref[0];
		}
	}
	
	public final void remove()
	{
		// The server delete comes first, so if it throws the member stays in the owner's list;
		// FOwner cannot be null at the next line because getStorage would have thrown.
		getStorage().membershipDelete(FID);
		FOwner.FMembers.remove(this);
	}
	
	public String getID()
	{
		String result = "";
		
		result = FID;
		return result;
	}
	
	public Date getJoinedAt()
	{
		Date result = null;
		
		result = FJoinedAt;
		return result;
	}
	
	public TSBBoxGroupRole getRole()
	{
		TSBBoxGroupRole result = TSBBoxGroupRole.bgrUnknown;
		
		result = FRole;
		return result;
	}
	
	public String getUserID()
	{
		String result = "";
		
		result = FUserID;
		return result;
	}
	
	public String getUserLogin()
	{
		String result = "";
		
		result = FUserLogin;
		return result;
	}
	
	public String getUserName()
	{
		String result = "";
		
		result = FUserName;
		return result;
	}
	
	/**
	 * Leaves every field null, so the getters return null and any server call fails in getStorage.
	 */
	public TElBoxGroupMember()
	{
	}
	
}
