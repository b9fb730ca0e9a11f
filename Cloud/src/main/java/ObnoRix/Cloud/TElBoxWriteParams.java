package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

/**
 * Holds the values for one write. The parameterless constructor leaves every field null.
 */
class TElBoxWriteParams extends TSBBaseObject {
	protected String FID;
	protected String FName;
	protected String FETag;
	protected Date FModifiedAt;

	public TElBoxWriteParams(String AID, String AName, String AETag, Date AModifiedAt) {
	super();

		FID = AID;
		FName = AName;
		FETag = AETag;
		// The date is cloned, so later changes to the caller's Date object do not reach this
		// instance.
		FModifiedAt = SBUtils.dateTimeClone(AModifiedAt);
	}

	public void Destroy() {
		{
			final String[] __fpcTempVal_0 = new String[] { FID };
			SBUtils.releaseString(__fpcTempVal_0);
			FID = __fpcTempVal_0[0];
		}
		{
			final String[] __fpcTempVal_1 = new String[] { FName };
			SBUtils.releaseString(__fpcTempVal_1);
			FName = __fpcTempVal_1[0];
		}
		{
			final String[] __fpcTempVal_2 = new String[] { FETag };
			SBUtils.releaseString(__fpcTempVal_2);
			FETag = __fpcTempVal_2[0];
		}
		super.Destroy();
		}

	public String getETag() {
		String result = "";
		result = FETag;
		return result;
	}

	public String getID() {
		String result = "";
		result = FID;
		return result;
	}

	public Date getModifiedAt() {
		Date result = null;
		// Returns the stored clone itself, not a fresh copy.
		result = FModifiedAt;
		return result;
	}

	public String getName() {
		String result = "";
		result = FName;
		return result;
	}

	public TElBoxWriteParams() {
		super();
	}
}
