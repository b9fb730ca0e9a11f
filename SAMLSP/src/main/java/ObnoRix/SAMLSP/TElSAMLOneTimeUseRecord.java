/*
 * Holds the ID and issue instant of one assertion for TElSAMLMemoryOneTimeUseCache, which creates
 * a record in add and matches both fields in find. FIssueInstant stays null until setIssueInstant
 * is called. Destroy releases FID before the base cleanup.
 */
package ObnoRix.SAMLSP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElSAMLOneTimeUseRecord extends TSBBaseObject {
	protected String FID = SBStrUtils.EmptyString;
	protected java.util.Date FIssueInstant;

	public void Destroy() {
		String[] FIDArray = new String[1];
		system.fpc_initialize_array_unicodestring(FIDArray, 0);
		String[] FIDReference = FIDArray;
		FIDReference[0] = FID;
		SBUtils.releaseString(FIDReference);
		FID = FIDReference[0];
		super.Destroy();
	}

	public String getID() {
		String result = "";
		result = FID;
		return result;
	}

	public void setID(String value) {
		FID = value;
	}

	public java.util.Date getIssueInstant() {
		java.util.Date result = null;
		result = FIssueInstant;
		return result;
	}

	public void setIssueInstant(java.util.Date value) {
		FIssueInstant = value;
	}

	public TElSAMLOneTimeUseRecord() {
	}
}
