/*
 * Reads and writes a data spaces version header: a Unicode feature identifier followed by three
 * version records. Loading accepts only the fixed identifier and a first version of 1.0. Saving
 * writes the current identifier and 1.0 three times, so a default object passes back through
 * loadFromStream.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeDataSpaceVersionInfo extends TElOfficeBinaryObject {

	/**
	 * Defaults to the one identifier loadFromStream accepts. setFeatureIdentifier can change what
	 * saveToStream writes, but loading any other value fails.
	 */
	String FFeatureIdentifier = "Microsoft.Container.DataSpaces";

	@Override
	public void Destroy() {
		String[] strs = new String[1];
		system.fpc_initialize_array_unicodestring(strs, 0);
		strs[0] = FFeatureIdentifier;
		SBUtils.releaseString(strs);
		FFeatureIdentifier = strs[0];
		super.Destroy();
	}

	@Override
	public void loadFromStream(TElStream Stream) {
		TSBOfficeVersion Version = new TSBOfficeVersion();
		if (Stream != null) {
			FFeatureIdentifier = readUnicodeString(Stream);
			// The comparison returns 0 when the strings are equal, so zero means the identifier
			// matched.
			if (system.fpc_unicodestr_compare_equal(FFeatureIdentifier, "Microsoft.Container.DataSpaces") == 0) {
				readVersion(Stream).fpcDeepCopy(Version);
				// Fields are masked to 16 bits so they compare as unsigned; only a first version
				// of exactly 1.0 is accepted.
				if ((Version.Major & 0xFFFF) == 1 && (Version.Minor & 0xFFFF) == 0) {
					// The two versions that follow are read into the same local only to advance
					// the stream; their values are neither checked nor kept.
					readVersion(Stream).fpcDeepCopy(Version);
					readVersion(Stream).fpcDeepCopy(Version);
				} else {
					throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DATA_SPACES_READER_VERSION, "Invalid DataSpaces reader version");
				}
			} else {
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DATA_SPACES_FEATURE_IDENTIFIER, "Invalid DataSpaces feature identifier");
			}
		} else {
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
	}

	@Override
	public void saveToStream(TElStream Stream) {
		TSBOfficeVersion Version = new TSBOfficeVersion();
		if (Stream != null) {
			writeUnicodeString(Stream, FFeatureIdentifier);
			// One Version value set to 1.0 is reused for all three records, matching what
			// loadFromStream checks in the first.
			Version.Major = 1;
			Version.Minor = 0;
			writeVersion(Stream, Version);
			writeVersion(Stream, Version);
			writeVersion(Stream, Version);
		} else {
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
	}

	public String getFeatureIdentifier() {
		String result = "";
		result = FFeatureIdentifier;
		return result;
	}

	public void setFeatureIdentifier(String value) {
		FFeatureIdentifier = value;
	}

	;
}
