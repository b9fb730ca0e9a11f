/*
 * Read-only holder for Dropbox account details; the fields are protected and have no setters here,
 * so only subclasses or code in this package can fill them.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.TSBBaseObject;

public class TElDropboxAccountInfo extends TSBBaseObject {
	protected String FDisplayName;
	protected long FUID;
	protected String FCountry;
	protected String FReferralLink;
	protected long FQuotaAvailable;
	protected long FRegularFiles;
	protected long FSharedFiles;

	public String getDisplayName() {
		String result = "";
		result = FDisplayName;
		return result;
	}

	public long getUID() {
		long result = 0;
		result = FUID;
		return result;
	}

	public String getCountry() {
		String result = "";
		result = FCountry;
		return result;
	}

	public String getReferralLink() {
		String result = "";
		result = FReferralLink;
		return result;
	}

	public long getQuotaAvailable() {
		long result = 0;
		result = FQuotaAvailable;
		return result;
	}

	public long getRegularFiles() {
		long result = 0;
		result = FRegularFiles;
		return result;
	}

	public long getSharedFiles() {
		long result = 0;
		result = FSharedFiles;
		return result;
	}

	/**
	 * Fields keep their Java defaults until they are filled, so the string getters return null and
	 * the numeric getters return 0.
	 */
	public TElDropboxAccountInfo() {
		super();
	}
}
