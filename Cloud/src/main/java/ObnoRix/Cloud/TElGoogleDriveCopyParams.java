/*
 * Carries the options of one copy request as plain values: a name, a description, destination
 * identifiers, a fields selector string and six flags. Nothing in this class changes them after
 * construction except Destroy, which hands the three strings and the destination array to SBUtils
 * release helpers and then runs the base Destroy.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

/**
 * Holds the settings for a copy request. They are set only through the constructor and read
 * through the getters.
 */
class TElGoogleDriveCopyParams extends TSBBaseObject{
	protected String FDescription;
	/**
	 * Filled in the constructor from SBUtils.cloneArray and otherwise left as it is, so
	 * getDestinations returns whatever reference that call produced.
	 */
	protected String[] FDestinations;
	/**
	 * A selector string kept as given; nothing here checks its contents.
	 */
	protected String FFields;
	protected boolean FHidden;
	protected String FName;
	protected boolean FPinned;
	protected boolean FRestricted;
	protected boolean FStarred;
	protected boolean FTrashed;
	protected boolean FViewed;
	
	public String getDescription(){
		String result = "";
		result = FDescription;
		return result;
	}

	/**
	 * Returns the stored array itself, so changes to its elements show up in this object.
	 */
	public String[] getDestinations(){
		// The empty array is overwritten at once, so an object built by the no-argument
		// constructor returns null here, not an empty array.
		String[] result = new String[0];
		result = FDestinations;
		return result;
	}
	
	public String getFields(){
		String result = "";
		result = FFields;
		return result;
	}
	
	public boolean getHidden(){
		boolean result = false;
		result = FHidden;
		return result;
	}
	
	public String getName(){
		String result = "";
		result = FName;
		return result;
	}
	

	public boolean getPinned(){
		boolean result = false;
		result = FPinned;
		return result;
    }
	
	public boolean getRestricted(){
		boolean result = false;
		result = FRestricted;
		return result;
	}
	
	public boolean getStarred(){
		boolean result = false;
		result = FStarred;
		return result;
	}
	
	public boolean getTrashed(){
		boolean result = false;
		result = FTrashed;
		return result;
	}
	
	public boolean getViewed(){
		boolean result = false;
		result = FViewed;
		return result;
	}
	
	/**
	 * Destinations go through SBUtils.cloneArray. The other values are stored as given.
	 */
	public TElGoogleDriveCopyParams(String AName, String ADescription, boolean AHidden, boolean ARestricted, boolean AStarred, boolean ATrashed, boolean AViewed, String[] ADestinations, boolean APinned, String AFields){
		FDescription = ADescription;
		FDestinations = SBUtils.cloneArray(ADestinations);
		FFields = AFields;
		FHidden = AHidden;
		FName = AName;
		FPinned = APinned;
		FRestricted = ARestricted;
		FStarred = AStarred;
		FTrashed = ATrashed;
		FViewed = AViewed;
	}

	/**
	 * Leaves every string and the array null and every flag false.
	 */
	public TElGoogleDriveCopyParams() {}
	
	@Override
	public void Destroy(){
		// Each string goes into a one-element holder so releaseString can work on the slot, and
		// whatever the slot holds afterwards is written back into the field.
		String[] descHolder = new String[1];
		system.fpc_initialize_array_unicodestring(descHolder, 0);
		descHolder[0] = FDescription;
		SBUtils.releaseString(descHolder);
		FDescription = descHolder[0];

		String[] fieldsHolder = new String[1];
		system.fpc_initialize_array_unicodestring(fieldsHolder, 0);
		fieldsHolder[0] = FFields;
		SBUtils.releaseString(fieldsHolder);
		FFields = fieldsHolder[0];

		String[] nameHolder = new String[1];
		system.fpc_initialize_array_unicodestring(nameHolder, 0);
		nameHolder[0] = FName;
		SBUtils.releaseString(nameHolder);
		FName = nameHolder[0];

		// The destination array needs a String[][] holder because releaseArray takes an array of
		// arrays, and the slot is prepared with the dynamic-array initializer instead of the
		// string one.
		String[][] destHolder = new String[1][];
		system.fpc_initialize_array_dynarr(destHolder, 0);
		destHolder[0] = FDestinations;
		SBUtils.releaseArray(destHolder);
		FDestinations = destHolder[0];
        // The base Destroy runs last, after every field of this class has been released.
        super.Destroy();
	}
	
}
