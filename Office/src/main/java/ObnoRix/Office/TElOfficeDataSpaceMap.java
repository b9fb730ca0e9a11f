/*
 * Keeps an owned, ordered list of data space map entries and reads or writes it as a binary
 * record. The record is a 32-bit header length that must be 8, a 32-bit entry count, then each
 * entry in its own format. loadFromStream creates one TElOfficeDataSpaceMapEntry per counted item,
 * lets it parse itself and appends it through add. saveToStream writes the header and count and
 * has each entry write itself in list order. The map frees entries on clear, delete and Destroy,
 * so an entry handed to add or insert belongs to the map afterwards.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeDataSpaceMap extends TElOfficeBinaryObject {

	/**
	 * Holds only TElOfficeDataSpaceMapEntry objects. The casts in getMapEntry, saveToStream, clear
	 * and delete depend on that, and add and insert refuse null so each stored slot has an entry.
	 */
	ArrayList FMapEntries = new ArrayList();

	public final int getCount() {
		int result = 0;
		result = FMapEntries.getCount();
		return result;
	}

	public final TElOfficeDataSpaceMapEntry getMapEntry(int Index) {
		TElOfficeDataSpaceMapEntry result = null;
		// Checks the index here so an out-of-range value gets the Office index error. For example,
		// Index 3 with 3 entries fails because getCount() <= 3.
		if ((Index < 0 || getCount() <= Index)) {
			throw new EElOfficeError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		}
		result = (TElOfficeDataSpaceMapEntry) FMapEntries.getItem(Index);
		return result;
	}

	@Override
	public void Destroy() {
		clear();
		Object[] holder = new Object[1];
		holder[0] = FMapEntries;
		SBUtils.freeAndNil(holder);
		FMapEntries = (ArrayList) holder[0];
		super.Destroy();
	}

	@Override
	public void loadFromStream(TElStream Stream) {
		int HeaderLength = 0;
		int EntryCount = 0;
		TElOfficeDataSpaceMapEntry MapEntry = null;
		if (Stream != null) {
			HeaderLength = readUInt32(Stream);
			if (HeaderLength == 0x00000008) {
				EntryCount = readUInt32(Stream);
				// The sign-bit flip turns the signed test into an unsigned one, so a count read
				// with the top bit set keeps the loop running instead of ending it at once.
				while ((EntryCount ^ 0x80000000) > Integer.MIN_VALUE) { // EntryCount > 0
					EntryCount--;
					MapEntry = new TElOfficeDataSpaceMapEntry();
					// If an entry fails to parse, that entry is freed and the error rethrown;
					// entries added before it stay in the map.
					try {
						MapEntry.loadFromStream(Stream);
						add(MapEntry);
					} catch (Throwable e) {
						Object[] holder2 = new Object[1];
						holder2[0] = MapEntry;
						SBUtils.freeAndNil(holder2);
						MapEntry = (TElOfficeDataSpaceMapEntry) holder2[0];
						throw e;
					}
				}
			} else {
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DATA_SPACE_MAP_HEADER_LENGTH, "Invalid DataSpacesMap header length");
			}
		} else {
			throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
	}

	@Override
	public void saveToStream(TElStream Stream) {
		int index = 0;
		if (Stream != null) {
			getBytes32(Stream, 8);
			getBytes32(Stream, FMapEntries.getCount());
			for (int stop = (FMapEntries.getCount() - 1), index_ = 0; stop >= index_; index_++) {
				index = index_;
				((TElOfficeDataSpaceMapEntry) FMapEntries.getItem(index)).saveToStream(Stream);
			}
		} else {
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
	}

	public final void clear() {
		// The map owns its entries, so each one is freed and its slot nulled before the list is
		// emptied.
		for (int stop = (FMapEntries.getCount() - 1), index = 0; stop >= index; index++) {
			((TElOfficeDataSpaceMapEntry) FMapEntries.getItem(index)).Free();
			FMapEntries.setItem(index, null);
		}
		FMapEntries.clear();
	}

	public final int add(TElOfficeDataSpaceMapEntry AEntry) {
		int result = 0;
		// A null entry is not stored, and -1 is returned in place of an index.
		if (AEntry == null) {
			result = -1;
		} else {
			result = FMapEntries.add(AEntry);
		}
		return result;
	}

	public final void insert(int Index, TElOfficeDataSpaceMapEntry AEntry) {
		// A null entry is ignored without error; a non-null one is passed to the list with the
		// index unchecked here.
		if (AEntry != null) {
			FMapEntries.insert(Index, AEntry);
		}
	}

	public final void delete(int Index) {
		// Bounds are checked before the entry is freed, so a bad index leaves the map unchanged.
		if ((Index < 0 || getCount() <= Index)) {
			throw new EElOfficeError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		}
		((TElOfficeDataSpaceMapEntry) FMapEntries.getItem(Index)).Free();
		FMapEntries.removeAt(Index);
	}

	;
}
