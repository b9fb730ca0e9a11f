/*
 * Holds one reference component, which TElOfficeDataSpaceMapEntry creates, loads and saves in a
 * loop over its count. saveToStream writes the type and then the string, the same order
 * loadFromStream reads them in.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

/**
 * A single reference component: a 32-bit type followed by a Unicode string, read and written in
 * that order.
 */
public class TElOfficeDataSpaceReferenceComponent extends TElOfficeBinaryObject {

	/**
	 * Read with readUInt32 but held as a signed int, so values above 0x7FFFFFFF show as negative
	 * in Java.
	 */
	int FReferenceComponentType;
	String FReferenceComponent;

	public TElOfficeDataSpaceReferenceComponent() {
		// setLength works on a one-element array, and the result is copied back into the field.
		String[] strs = new String[1];
		system.fpc_initialize_array_unicodestring(strs, 0);
		strs[0] = FReferenceComponent;
		SBUtils.setLength(strs, 0);
		FReferenceComponent = strs[0];
		// Defaults to type 0 with an empty string.
		FReferenceComponentType = 0;
	}

	@Override
	public void Destroy() {
		// The string is released through the same one-element array, and the field takes what is
		// left in the slot.
		String[] strs = new String[1];
		system.fpc_initialize_array_unicodestring(strs, 0);
		strs[0] = FReferenceComponent;
		SBUtils.releaseString(strs);
		FReferenceComponent = strs[0];
		super.Destroy();
	}

	@Override
	public void loadFromStream(TElStream Stream) {
		// A null stream throws before anything is read, so both fields keep their previous values.
		if (Stream != null) {
			// The type is stored as read, with no range check.
			FReferenceComponentType = readUInt32(Stream);
			FReferenceComponent = readUnicodeString(Stream);
		} else {
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
	}

	@Override
	public void saveToStream(TElStream Stream) {
		if (Stream != null) {
			getBytes32(Stream, FReferenceComponentType);
			writeUnicodeString(Stream, FReferenceComponent);
		} else {
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
	}

	public int getReferenceComponentType() {
		int result = 0;
		result = FReferenceComponentType;
		return result;
	}

	public void setReferenceComponentType(int value) {
		FReferenceComponentType = value;
	}

	public String getReferenceComponent() {
		String result = "";
		result = FReferenceComponent;
		return result;
	}

	public void setReferenceComponent(String value) {
		FReferenceComponent = value;
	}

	;
}
