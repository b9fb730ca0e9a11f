/*
 * Holds one group's ID and name, read from a JSON object whose "type" must be "group", or an error
 * is thrown. A full load first resets both fields to empty, while an update load keeps the current
 * name when the JSON has none; Destroy releases both strings before the base teardown.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElBoxGroupInfo extends TSBBaseObject
{
	protected String FID = SBStrUtils.EmptyString;
	protected String FName = SBStrUtils.EmptyString;
	
	protected void clear()
	{
		String[] Ref = new String[] { FID };
		SBUtils.releaseString(Ref);
		FID = Ref[0];
		FID = SBStrUtils.EmptyString;
		Ref = new String[] { FName };
		SBUtils.releaseString(Ref);
		FName = Ref[0];
		FName = SBStrUtils.EmptyString;
	}
	
	protected void load(TElJsonObject Data, boolean Update)
	{
		String S = "";
		
		if (!Update)
			clear();
		if (Data != null)
		{
			S = Data.getStringValue("type", SBStrUtils.EmptyString);
			if (!SBStrUtils.stringEquals(S, "group"))
				throw new EElBoxDataStorageError(SBDataStorage.SB_CLOUD_ERROR_INVALID_OBJECT_KIND, "Unexpected object type: \"%s\"; expected: \"%s\"", S, "group");
			String[] Ref = new String[] { S };
			SBUtils.releaseString(Ref);
			S = Ref[0];
			FID = Data.getStringValue("id");
			// The current name is the default, so an update without a "name" key keeps it; after
			// clear() that default is the empty string.
			FName = Data.getStringValue("name", FName);
		}
	}
	
	public void Destroy()
	{
		String[] Ref = new String[] { FID };
		SBUtils.releaseString(Ref);
		FID = Ref[0];
		Ref = new String[] { FName };
		SBUtils.releaseString(Ref);
		FName = Ref[0];
		super.Destroy();
	}
	
	public String getID()
	{
		String result = "";
		
		result = FID;
		return result;
	}
	
	public String getName()
	{
		String result = "";
		
		result = FName;
		return result;
	}
}
