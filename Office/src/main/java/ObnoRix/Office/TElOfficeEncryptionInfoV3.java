/*
 * Reads and writes a flags word, an encryption header and an encryption info string, in that
 * order. There is no header length here: the header's single-argument load always reads a CSP
 * name, and the info string follows directly after it.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEncryptionInfoV3 extends TElOfficeBinaryObject
{
	/**
	 * Frees the header object and releases the info string, each through a one-element array so
	 * the SBUtils helper can replace the field, then runs the parent's Destroy.
	 */
	public void Destroy() {
		Object[] tempObj = new Object[1];
		tempObj[0] = FEncryptionHeader;
		SBUtils.freeAndNil(tempObj);
		FEncryptionHeader = (TElOfficeEncryptionHeader) tempObj[0];
		String[] tempVar = new String[1];
		system.fpc_initialize_array_unicodestring(tempVar, 0);
		tempVar[0] = FEncryptionInfo;
		SBUtils.releaseString(tempVar);
		FEncryptionInfo = tempVar[0];
		super.Destroy();
	}

	public void loadFromStream(TElStream Stream) {
		if (Stream != null) {
			FEncryptionHeaderFlags = readUInt32(Stream);
			FEncryptionHeader.loadFromStream(Stream);
			// The info string is read with readUnicodeString, not the Ptr variant the header uses
			// for its name; saveToStream pairs it with writeUnicodeString.
			FEncryptionInfo = readUnicodeString(Stream);
		} else
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public void saveToStream(TElStream Stream) {
		if (Stream != null) {
			getBytes32(Stream, FEncryptionHeaderFlags);
			FEncryptionHeader.saveToStream(Stream);
			writeUnicodeString(Stream, FEncryptionInfo);
		} else
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	public int getEncryptionHeaderFlags()
	{
		int result = 0;
		result = FEncryptionHeaderFlags;
		return result;
	}

	public void setEncryptionHeaderFlags(int value)
	{
		FEncryptionHeaderFlags = value;
	}

	public TElOfficeEncryptionHeader getEncryptionHeader()
	{
		TElOfficeEncryptionHeader result = null;
		result = FEncryptionHeader;
		return result;
	}

	public void setEncryptionHeader(TElOfficeEncryptionHeader value)
	{
		FEncryptionHeader = value;
	}

	public String getEncryptionInfo()
	{
		String result = "";
		result = FEncryptionInfo;
		return result;
	}

	public void setEncryptionInfo(String value)
	{
		FEncryptionInfo = value;
	}


	TElOfficeEncryptionHeader FEncryptionHeader = new TElOfficeEncryptionHeader();
	String FEncryptionInfo;
	int FEncryptionHeaderFlags;

	/**
	 * Flags start at zero and the info string is set through SBUtils.setLength with length 0; the
	 * header object is created at its declaration.
	 */
	public TElOfficeEncryptionInfoV3()
	{
		String[] tempVar = new String[1];
		system.fpc_initialize_array_unicodestring(tempVar, 0);
		tempVar[0] = FEncryptionInfo;
		SBUtils.setLength(tempVar, 0);
		FEncryptionInfo = tempVar[0];
		FEncryptionHeaderFlags = 0;
	}
}
