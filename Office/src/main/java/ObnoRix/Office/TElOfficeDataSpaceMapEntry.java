/*
 * Holds one map entry: an owned list of reference components followed by a data space name. It is
 * stored with a leading 32-bit length that covers the whole entry, the length field included.
 * loadFromStream notes the start position, reads the length, count, each component and the name,
 * then requires the stream to stand exactly at start plus length. saveToStream writes a zero
 * placeholder, the count, each component and the name, then seeks back to patch in the measured
 * size and returns to the end. Components are freed by clear, delete and Destroy, so the entry
 * owns whatever is added.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeDataSpaceMapEntry extends TElOfficeBinaryObject {

	/**
	 * Holds only TElOfficeDataSpaceReferenceComponent objects. add and insert reject null, so the
	 * casts in getReferenceComponent, saveToStream, clear and delete find an object.
	 */
	ArrayList FReferenceComponents = new ArrayList();
	/**
	 * Written after the components and replaced by loadFromStream; setDataSpaceName stores the
	 * reference as given.
	 */
	String FDataSpaceName;

	public final int getCount() {
		int result = 0;
		result = FReferenceComponents.getCount();
		return result;
	}

	public final TElOfficeDataSpaceReferenceComponent getReferenceComponent(int Index) {
		TElOfficeDataSpaceReferenceComponent result = null;
		if (Index < 0 || getCount() <= Index) {
			throw new EElOfficeError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		}
		result = (TElOfficeDataSpaceReferenceComponent) FReferenceComponents.getItem(Index);
		return result;
	}

	public TElOfficeDataSpaceMapEntry() {
		// The name is set to length zero through a one-element array because the helper changes
		// the string in the slot; the field is then read back from it.
		String[] strs = new String[1];
		system.fpc_initialize_array_unicodestring(strs, 0);
		strs[0] = FDataSpaceName;
		SBUtils.setLength(strs, 0);
		FDataSpaceName = strs[0];
	}

	@Override
	public void Destroy() {
		clear();
		Object[] holder = new Object[1];
		holder[0] = FReferenceComponents;
		SBUtils.freeAndNil(holder);
		FReferenceComponents = (ArrayList) holder[0];
		// After the components are freed, the name is released the same way, through a slot the
		// helper can overwrite.
		String[] strs = new String[1];
		system.fpc_initialize_array_unicodestring(strs, 0);
		strs[0] = FDataSpaceName;
		SBUtils.releaseString(strs);
		FDataSpaceName = strs[0];
		super.Destroy();
	}

	@Override
	public void loadFromStream(TElStream Stream) {
		long Pos = 0;
		int ReferenceComponentCount = 0;
		TElOfficeDataSpaceReferenceComponent ReferenceComponent = null;
		if (Stream != null) {
			// The start is taken before the length is read, so the stored length counts its own 4
			// bytes.
			Pos = Stream.getPosition();
			// Masking to an unsigned long keeps a length with the top bit set from being added as
			// a negative offset.
			Pos += (readUInt32(Stream) & 0xFFFFFFFFL);
			ReferenceComponentCount = readUInt32(Stream);
			while (true) {
				// Flipping the sign bit makes this an unsigned test, so the loop runs while the
				// count is non-zero, including counts with the top bit set.
				if (!((ReferenceComponentCount ^ 0x80000000) > Integer.MIN_VALUE)) {
                    break;
                } // ReferenceComponentCount > 0

				ReferenceComponentCount--;
				ReferenceComponent = new TElOfficeDataSpaceReferenceComponent();
				// A component that fails to parse is freed before the error is rethrown; earlier
				// ones stay in the list.
				try {
					ReferenceComponent.loadFromStream(Stream);
					add(ReferenceComponent);
				} catch (Throwable e) {
					Object[] holder2 = new Object[1];
					holder2[0] = ReferenceComponent;
					SBUtils.freeAndNil(holder2);
					ReferenceComponent = (TElOfficeDataSpaceReferenceComponent) holder2[0];
					throw e;
				}
			}
			FDataSpaceName = readUnicodeString(Stream);
			// The bytes actually consumed must match the stored length. With Pos 100 and length
			// 40, the name must end at position 140, or a length error is raised.
			if (Stream.getPosition() == Pos) {
				return;
			} else {
				throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DATA_SPACE_MAP_ENTRY_LENGTH, "Invalid DataSpacesMapEntry length");
			}
		}
		// Reached only when Stream is null, since the non-null path either returns or throws
		// above.
		throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}

	@Override
	public void saveToStream(TElStream Stream) {
		long Pos = 0;
		int Size = 0;
		int index = 0;
		if (Stream != null) {
			// Pos marks where the length field goes, so the size measured later includes it, as
			// loadFromStream expects.
			Pos = Stream.getPosition();
			// placeholder for the entry length, patched after writing
			getBytes32(Stream, 0);
			getBytes32(Stream, FReferenceComponents.getCount());
			for (int stop = (FReferenceComponents.getCount() - 1), index_ = 0; index_ <= stop; index_++) {
				index = index_;
				((TElOfficeDataSpaceReferenceComponent) FReferenceComponents.getItem(index)).saveToStream(Stream);
			}
			writeUnicodeString(Stream, FDataSpaceName);
			// For example, starting at 100 and ending at 140 gives Size 40. The field at 100 is
			// overwritten with 40 and the position set back to 140, so later writes follow the
			// entry.
			Size = (int) (Stream.getPosition() - Pos);
			Stream.setPosition(Pos);
			getBytes32(Stream, Size);
			Stream.setPosition(Pos + (Size & 0xFFFFFFFFL));
		} else {
			throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
		}
	}

	public final void clear() {
		for (int stop = (FReferenceComponents.getCount() - 1), index = 0; stop >= index; index++) {
			((TElOfficeDataSpaceReferenceComponent) FReferenceComponents.getItem(index)).Free();
			FReferenceComponents.setItem(index, null);
		}
		FReferenceComponents.clear();
	}

	/**
	 * A null component is not stored, and -1 is returned instead of an index.
	 */
	public final int add(TElOfficeDataSpaceReferenceComponent ARef) {
		int result = 0;
		if (ARef == null) {
			result = -1;
		} else {
			result = FReferenceComponents.add(ARef);
		}
		return result;
	}

	public final void insert(int Index, TElOfficeDataSpaceReferenceComponent ARef) {
		if (ARef != null) {
			FReferenceComponents.insert(Index, ARef);
		}
	}

	/**
	 * The index is checked before freeing, so an invalid one changes nothing.
	 */
	public final void delete(int Index) {
		if (Index < 0 || getCount() <= Index) {
			throw new EElOfficeError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
		}
		((TElOfficeDataSpaceReferenceComponent) FReferenceComponents.getItem(Index)).Free();
		FReferenceComponents.removeAt(Index);
	}

	public String getDataSpaceName() {
		String result = "";
		result = FDataSpaceName;
		return result;
	}

	public void setDataSpaceName(String value) {
		FDataSpaceName = value;
	}

	;
}
