/*
 * Holds the identifier, name, ETag and modification time of one write, set once by the
 * four-argument constructor and read back through getters. The date is stored through
 * SBUtils.dateTimeClone, and Destroy releases the three strings before the base cleanup.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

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
		FModifiedAt = SBUtils.dateTimeClone(AModifiedAt);
	}

	/**
	 * Each string goes through a one-element array so that releaseString can replace the field's
	 * value. FModifiedAt is not touched here.
	 */
	public void Destroy() {
		{
			final String[] idRef = new String[] { FID };
			SBUtils.releaseString(idRef);
			FID = idRef[0];
		}
		{
			final String[] nameRef = new String[] { FName };
			SBUtils.releaseString(nameRef);
			FName = nameRef[0];
		}
		{
			final String[] eTagRef = new String[] { FETag };
			SBUtils.releaseString(eTagRef);
			FETag = eTagRef[0];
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

	/**
	 * The stored Date reference is returned as is, so a caller that mutates it changes this
	 * object's value too.
	 */
	public Date getModifiedAt() {
		Date result = null;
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
