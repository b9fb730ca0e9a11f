/*
 * Holds an ordered list of transform reference strings and reads or writes it as a binary record.
 * The record is a 32-bit header length that must be 8, a 32-bit count, then that many Unicode
 * strings. loadFromStream appends each string it reads through add. saveToStream writes the header
 * and count, then walks the same list through getTransformReference. Destroy empties the list
 * before releasing it.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;

public class TElOfficeDataSpaceDefinition extends TElOfficeBinaryObject {

	/**
	 * The object's only state. Every accessor, load and save goes through this list, and indexes
	 * passed to getTransformReference, insert and delete are handed to it with no check here.
	 */
	TElStringList FTransformReferences = new TElStringList();

	public final int getCount() {
		int result = 0;
		result = FTransformReferences.getCount();
		return result;
	}

	public final String getTransformReference(int Index) {
		String result = "";
		result = FTransformReferences.getString(Index);
		return result;
	}

	@Override
	public void Destroy() {
		clear();
		// freeAndNil works on a one-element array so it can change the slot; the field is then
		// read back from that slot so it holds whatever the helper left there.
		Object[] holder = new Object[1];
		holder[0] = FTransformReferences;
		SBUtils.freeAndNil(holder);
		FTransformReferences = (TElStringList) holder[0];
		super.Destroy();
	}

	@Override
	public void loadFromStream(TElStream Stream) {
		String TransformReference = "";
		int HeaderLength = 0;
		int TransformReferenceCount = 0;
		if (Stream != null) {
			HeaderLength = readUInt32(Stream);
			// Any header length other than 8 stops the read before the count is touched and raises
			// the header-length error.
			if (HeaderLength == 0x00000008) {
				TransformReferenceCount = readUInt32(Stream);
				// Flipping the sign bit makes the signed comparison act as an unsigned one. A
				// count of 0 becomes Integer.MIN_VALUE and ends the loop, while 0x80000001 becomes
				// 1 and counts as a large positive value, not a negative one.
				while ((TransformReferenceCount ^ 0x80000000) > Integer.MIN_VALUE) { // TransformReferenceCount > 0
					TransformReferenceCount--;
					TransformReference = readUnicodeString(Stream);
					// Strings are appended after any already in the list; nothing is cleared
					// first, so loading twice keeps both sets.
					add(TransformReference);
				}
			} else {
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DATA_SPACE_DEFINITION_HEADER_LENGTH, "Invalid DataSpacesDefinition header length");
			}
		} else {
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
	}

	@Override
	public void saveToStream(TElStream Stream) {
		int index = 0;
		if (Stream != null) {
			// Writes the fixed header length that loadFromStream insists on, then the current
			// count, so a saved record reads back into the same list.
			getBytes32(Stream, 8);
			getBytes32(Stream, FTransformReferences.getCount());
			for (int stop = (FTransformReferences.getCount() - 1), index_ = 0; stop >= index_; index_++) {
				index = index_;
				writeUnicodeString(Stream, getTransformReference(index));
			}
		} else {
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
	}

	public final void clear() {
		FTransformReferences.clear();
	}

	public final int add(String ARef) {
		int result = 0;
		result = FTransformReferences.add(ARef);
		return result;
	}

	public final void insert(int Index, String ARef) {
		FTransformReferences.insert(Index, ARef);
	}

	public final void delete(int Index) {
		FTransformReferences.removeAt(Index);
	}

	;
}
