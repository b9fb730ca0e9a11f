/*
 * Holds a version value and moves it to and from a stream with the inherited readVersion and
 * writeVersion helpers. Every read and accessor copies through fpcDeepCopy, so the field object
 * itself is never handed out or replaced.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeEncryptionInfo extends TElOfficeBinaryObject
{
	/**
	 * The version read from the stream is copied into the existing field object, not stored as a
	 * new reference.
	 */
	public void loadFromStream(TElStream Stream)
	{
		if (Stream != null)
			readVersion(Stream).fpcDeepCopy(FEncryptionVersionInfo);
		else
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public void saveToStream(TElStream Stream)
	{
		if (Stream != null)
			writeVersion(Stream, FEncryptionVersionInfo);
		else
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public TSBOfficeVersion getEncryptionVersionInfo()
	{
		TSBOfficeVersion result = new TSBOfficeVersion();
		// Returns a new object filled by fpcDeepCopy, not the field itself.
		FEncryptionVersionInfo.fpcDeepCopy(result);
		return result;
	}

	public void setEncryptionVersionInfo(TSBOfficeVersion value)
	{
		// Copies value into the stored object; the reference to value itself is not kept.
		value.fpcDeepCopy(FEncryptionVersionInfo);
	}


	TSBOfficeVersion FEncryptionVersionInfo = new TSBOfficeVersion();
}
