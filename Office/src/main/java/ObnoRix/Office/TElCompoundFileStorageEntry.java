/*
 * Models one storage (directory) entry of a compound file, whose child entries form a red-black
 * tree ordered by SBCompoundFile.compareDirectoryEntryNames. The tree root lives in FChildEntry,
 * and leaf links point to the shared SBCompoundFile.SentinelNode. The create methods validate the
 * name, reject duplicates and read-only storage, register the new entry in the owning storage
 * under a fresh SID, and then insert it with addChild. The delete methods blank the entry's
 * 128-byte directory record, clear its slot in the storage's entry table, and unlink it through
 * deleteChild, updateTreeAfterDeletion and the two rotations. Lookups and enumeration walk the
 * same tree, and the setters mark the entry changed through FChanged.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

import java.util.Date;
import java.util.UUID;

/**
 * FColor holds 0 for red and 1 for black. Every comparison masks it with 0xFF so that the byte is
 * read as unsigned.
 */
public class TElCompoundFileStorageEntry extends TElCompoundFileCustomEntry {

	public final UUID getCLSID() {
		UUID result;

		result = super.FDirEntry.CLSID;
		return result;
	}

	/**
	 * Only a writable storage may change the CLSID. Setting FChanged flags the entry so that it is
	 * written back.
	 */
	public final void setCLSID(UUID Value) {
		if (!super.FStorage.getIsReadOnly()) {

			super.FDirEntry.CLSID = Value;

			super.FChanged = true;

		} else {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY,
					"Cannot write data (storage is read-only)");
		}
	}

	public final Date getCreationTime() {
		Date result;

		// The directory record keeps times as file-time longs, and SBUtils converts them to Date
		// on each read.
		result = SBUtils.fileTimeToDateTime(super.FDirEntry.CreationTime);
		return result;
	}

	public final void setCreationTime(Date Value) {
		long dateTimeToFileTime;

		// SID 0 is the root entry, whose creation time this method refuses to change. That check
		// comes before the read-only check, so the root gets its own error code even on read-only
		// storage.
		if (super.FSID != 0) {
			if (!super.FStorage.getIsReadOnly()) {

				dateTimeToFileTime = SBUtils.dateTimeToFileTime(Value);
				super.FDirEntry.CreationTime = dateTimeToFileTime;

				super.FChanged = true;

			} else {
				throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY,
						"Cannot write data (storage is read-only)");
			}
		} else {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_ROOT_ENTRY_CREATION_TIME_CHANGE_FAILED,
					"Cannot change creation time for root entry");
		}
	}

	public final Date getModifiedTime() {
		Date result;

		result = SBUtils.fileTimeToDateTime(super.FDirEntry.ModifiedTime);
		return result;
	}

	public final void setModifiedTime(Date Value) {
		long dateTimeToFileTime;

		// The same guards as setCreationTime apply: the root entry (SID 0) is refused first, then
		// read-only storage.
		if (super.FSID != 0) {
			if (!super.FStorage.getIsReadOnly()) {

				dateTimeToFileTime = SBUtils.dateTimeToFileTime(Value);
				super.FDirEntry.ModifiedTime = dateTimeToFileTime;

				super.FChanged = true;

			} else {
				throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY,
						"Cannot write data (storage is read-only)");
			}
		} else {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_ROOT_ENTRY_MODIFIED_TIME_CHANGE_FAILED,
					"Cannot change modified time for root entry");
		}
	}

	/**
	 * Inserts x into this storage's child tree and then restores the red-black rules. The new node
	 * always starts with two sentinel leaves and a back-link to this storage.
	 */
	protected final void addChild(TElCompoundFileCustomEntry x) {
		TElCompoundFileCustomEntry y;
		int i;

		y = null;

		i = 0;

		x.FParentStorageEntry = this;

		x.FLeftEntry = SBCompoundFile.SentinelNode;
		x.FRightEntry = SBCompoundFile.SentinelNode;

		// An empty tree may be null or the sentinel. The first child becomes a black root.
		if (super.FChildEntry == null || super.FChildEntry == SBCompoundFile.SentinelNode) {

			x.FColor = 1; // Black

			super.FChildEntry = x;
		} else {

			y = super.FChildEntry;

			// Walks down from the root, remembering the last real node as the parent. For example,
			// if the comparison of an existing name against the new name gives -1, the new name
			// sorts after it, so the walk goes right.
			while (SBCompoundFile.SentinelNode != y) {
				x.FParentEntry = y;
				i = SBCompoundFile.compareDirectoryEntryNames(y.getName(), x.getName());
				// An equal name aborts the insert before any link is changed, so the tree stays
				// intact.
				if (i == 0) {

					throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_DIRECTORY_ENTRY_NAME_EXISTS,
							"A directory entry with this name already exists");

				} else if (i <= 0) {
					y = y.FRightEntry;
				} else {
					y = y.FLeftEntry;
				}
			}

			// The comparison is repeated against the final parent to pick the side on which to
			// hang x, using the same rule as the walk.
			i = SBCompoundFile.compareDirectoryEntryNames(x.FParentEntry.getName(),
					x.getName());
			if (i <= 0) {
				x.FParentEntry.FRightEntry = x;
			} else {
				x.FParentEntry.FLeftEntry = x;
			}

			x.FColor = 0; // Red

			// The fix-up loop runs while x's parent is red (two reds in a row). It stops at the
			// root or once the parent is black.
			while ((x != super.FChildEntry)
					&& ((x.FParentEntry.FColor & 0xFF) == 0)) {
				if (x.FParentEntry == x.FParentEntry.FParentEntry.FLeftEntry) {
					y = x.FParentEntry.FParentEntry.FRightEntry;
					// If the uncle y is red, the parent and uncle turn black and the grandparent
					// turns red. The check then moves two levels up.
					if ((y.FColor & 0xFF) == 0) {

						x.FParentEntry.FColor = 1; // Black

						y.FColor = 1; // Black

						x.FParentEntry.FParentEntry.FColor = 0; // Red

						x = x.FParentEntry.FParentEntry;
					} else {
						// If the uncle is black and x is an inner child, a rotation first turns it
						// into an outer child. The recolour and the grandparent rotation then
						// finish the repair.
						if (x == x.FParentEntry.FRightEntry) {
							x = x.FParentEntry;
							rotateLeft(x);
						}

						x.FParentEntry.FColor = 1; // Black

						x.FParentEntry.FParentEntry.FColor = 0; // Red

						rotateRight(x.FParentEntry.FParentEntry);
					}
				} else {
					// This is the mirror image of the branch above, with the parent as a right
					// child.
					y = x.FParentEntry.FParentEntry.FLeftEntry;
					if ((y.FColor & 0xFF) == 0) {

						x.FParentEntry.FColor = 1; // Black

						y.FColor = 1; // Black

						x.FParentEntry.FParentEntry.FColor = 0; // Red

						x = x.FParentEntry.FParentEntry;
					} else {
						if (x == x.FParentEntry.FLeftEntry) {
							x = x.FParentEntry;
							rotateRight(x);
						}

						x.FParentEntry.FColor = 1; // Black

						x.FParentEntry.FParentEntry.FColor = 0; // Red

						rotateLeft(x.FParentEntry.FParentEntry);
					}
				}
			}

			// Recolouring can leave the root red, so it is forced back to black.
			super.FChildEntry.FColor = 1; // Black
		}
	}

	/**
	 * Unlinks z from this storage's child tree. When FreeEntry is true it also frees z, and when
	 * false it only clears z's links so the entry can be reinserted.
	 */
	protected final void deleteChild(TElCompoundFileCustomEntry z, boolean FreeEntry) {
		TSBCompoundFileDeleteChildVars nestedVars = new TSBCompoundFileDeleteChildVars();
		TElCompoundFileCustomEntry x;
		TElCompoundFileCustomEntry y;

		x = null;

		y = null;

		nestedVars.self = this;

		// y is the node physically removed. It is z itself when z has at most one real child;
		// otherwise it is z's in-order successor, the leftmost node of z's right subtree.
		if (SBCompoundFile.SentinelNode == z.FLeftEntry
				|| SBCompoundFile.SentinelNode == z.FRightEntry) {
			y = z;
		} else {

			y = z.FRightEntry;
			while (y.FLeftEntry != SBCompoundFile.SentinelNode) {
				y = y.FLeftEntry;
			}
		}
		// x is y's only child, or the sentinel if y has none. It takes y's place.
		if (y.FLeftEntry == SBCompoundFile.SentinelNode) {
			x = y.FRightEntry;
		} else {
			x = y.FLeftEntry;
		}

		// The parent is set even when x is the sentinel, so that updateTreeAfterDeletion can walk
		// upward from it.
		x.FParentEntry = y.FParentEntry;
		if (y.FParentEntry == null) {
			nestedVars.self.FChildEntry = x;
		} else {
			if (y == y.FParentEntry.FLeftEntry) {
				y.FParentEntry.FLeftEntry = x;
			} else {
				y.FParentEntry.FRightEntry = x;
			}
		}

		// Removing a black node shortens one path by a black node, so only then is rebalancing
		// needed.
		if (z == y) {

			if ((y.FColor & 0xFF) == 1) // Black
			{
				updateTreeAfterDeletion(nestedVars, x);
			}
		} else {

			if ((y.FColor & 0xFF) == 1) // Black
			{
				updateTreeAfterDeletion(nestedVars, x);
			}
			// When the successor was removed instead of z, y takes over z's links, colour and
			// parent slot. Every tree position z held now refers to y.
			y.FLeftEntry = z.FLeftEntry;
			y.FRightEntry = z.FRightEntry;
			y.FParentEntry = z.FParentEntry;

			y.FColor = (byte) (z.FColor & 0xFF);
			if (z.FLeftEntry != SBCompoundFile.SentinelNode) {
				z.FLeftEntry.FParentEntry = y;
			}
			if (z.FRightEntry != SBCompoundFile.SentinelNode) {
				z.FRightEntry.FParentEntry = y;
			}
			if (z.FParentEntry == null) {
				nestedVars.self.FChildEntry = y;
			} else if (z == z.FParentEntry.FLeftEntry) {
				z.FParentEntry.FLeftEntry = y;
			} else {
				z.FParentEntry.FRightEntry = y;
			}
		}
		if (!FreeEntry) {
			z.FLeftEntry = null;
			z.FRightEntry = null;
			z.FParentEntry = null;
		} else {
			// SBUtils.freeAndNil takes the reference through a one-element array. The value it
			// leaves there is read back into z.
			Object[] holder = new Object[1];
			holder[0] = z;
			SBUtils.freeAndNil(holder);
			z = (TElCompoundFileCustomEntry) holder[0];
		}
	}

	/**
	 * Static helper that receives the owning storage through vars.self, which it uses as the
	 * root holder and for rotations. The loop moves the extra black up the tree until x is red or
	 * reaches the root. x is then painted black.
	 */
	public static final void updateTreeAfterDeletion(TSBCompoundFileDeleteChildVars vars,
			TElCompoundFileCustomEntry x) {
		TElCompoundFileCustomEntry w;

		w = null;

		while ((x != vars.self.FChildEntry)
				&& ((x.FColor & 0xFF) == 1)) // Black
		{
			// x is the left child and w is its sibling. A red sibling is rotated above the parent
			// so that the new sibling is black.
			if (x == x.FParentEntry.FLeftEntry) {
				w = x.FParentEntry.FRightEntry;
				if ((w.FColor & 0xFF) == 0) // Red
				{
					w.FColor = 1; // Black

					x.FParentEntry.FColor = 0; // Red

					vars.self.rotateLeft(x.FParentEntry);
					w = x.FParentEntry.FRightEntry;
				}
				// If both of the sibling's children are black, the sibling turns red and the extra
				// black moves up to the parent.
				if (((w.FLeftEntry.FColor & 0xFF) == 1) // Black
						&& ((w.FRightEntry.FColor & 0xFF) == 1)) // Black
				{
					w.FColor = 0; // Red

					x = x.FParentEntry;
				} else {
					// If only the sibling's near child is red, a rotation on w moves it to the far
					// side. The final case below then applies.
					if ((w.FRightEntry.FColor & 0xFF) == 1) // Black
					{
						w.FLeftEntry.FColor = 1; // Black

						w.FColor = 0; // Red

						vars.self.rotateRight(w);
						w = x.FParentEntry.FRightEntry;
					}

					// The sibling takes the parent's colour, and the parent and far nephew turn
					// black. A left rotation then settles the tree, and x jumps to the root to end
					// the loop.
					w.FColor = (byte) (x.FParentEntry.FColor & 0xFF);
					x.FParentEntry.FColor = 1; // Black

					w.FRightEntry.FColor = 1; // Black

					vars.self.rotateLeft(x.FParentEntry);
					x = vars.self.FChildEntry;
				}
			} else {
				// This is the mirror image of the cases above, with x as a right child.
				w = x.FParentEntry.FLeftEntry;
				if ((w.FColor & 0xFF) == 0) // Red
				{
					w.FColor = 1; // Black

					x.FParentEntry.FColor = 0; // Red

					vars.self.rotateRight(x.FParentEntry);
					w = x.FParentEntry.FLeftEntry;
				}
				if (((w.FRightEntry.FColor & 0xFF) == 1) // Black
						&& ((w.FLeftEntry.FColor & 0xFF) == 1)) // Black
				{
					w.FColor = 0; // Red

					x = x.FParentEntry;
				} else {
					if ((w.FLeftEntry.FColor & 0xFF) == 1) // Black
					{
						w.FRightEntry.FColor = 1; // Black

						w.FColor = 0; // Red

						vars.self.rotateLeft(w);
						w = x.FParentEntry.FLeftEntry;
					}

					w.FColor = (byte) (x.FParentEntry.FColor & 0xFF);
					x.FParentEntry.FColor = 1; // Black

					w.FLeftEntry.FColor = 1; // Black

					vars.self.rotateRight(x.FParentEntry);
					x = vars.self.FChildEntry;
				}
			}
		}

		x.FColor = 1; // Black
	}

	/**
	 * Standard left rotation: x's right child y moves up into x's place, and x becomes y's left
	 * child. The sentinel checks avoid writing parent links into the shared sentinel node.
	 */
	protected final void rotateLeft(TElCompoundFileCustomEntry x) {
		TElCompoundFileCustomEntry y;

		y = null;

		y = x.FRightEntry;
		x.FRightEntry = y.FLeftEntry;
		if (y.FLeftEntry != SBCompoundFile.SentinelNode) {
			y.FLeftEntry.FParentEntry = x;
		}

		if (SBCompoundFile.SentinelNode != y) {
			y.FParentEntry = x.FParentEntry;
		}

		// A node without a parent is the tree root, so the rotated subtree's new top is stored in
		// FChildEntry.
		if (x.FParentEntry == null) {
			super.FChildEntry = y;
		} else if (x == x.FParentEntry.FLeftEntry) {
			x.FParentEntry.FLeftEntry = y;
		} else {
			x.FParentEntry.FRightEntry = y;
		}

		y.FLeftEntry = x;

		if (SBCompoundFile.SentinelNode != x) {
			x.FParentEntry = y;
		}
	}

	/**
	 * Mirror of rotateLeft: x's left child moves up, and x becomes its right child.
	 */
	protected final void rotateRight(TElCompoundFileCustomEntry x) {
		TElCompoundFileCustomEntry y;

		y = null;

		y = x.FLeftEntry;
		x.FLeftEntry = y.FRightEntry;
		if (y.FRightEntry != SBCompoundFile.SentinelNode) {
			y.FRightEntry.FParentEntry = x;
		}

		if (SBCompoundFile.SentinelNode != y) {
			y.FParentEntry = x.FParentEntry;
		}

		if (x.FParentEntry == null) {
			super.FChildEntry = y;
		} else if (x == x.FParentEntry.FRightEntry) {
			x.FParentEntry.FRightEntry = y;
		} else {
			x.FParentEntry.FLeftEntry = y;
		}

		y.FRightEntry = x;

		if (SBCompoundFile.SentinelNode != x) {
			x.FParentEntry = y;
		}
	}

	/**
	 * Builds the node that serves as the leaf marker. It has no owning storage, black colour, SID
	 * -1, and links that point at SBCompoundFile.SentinelNode.
	 */
	protected static TElCompoundFileStorageEntry createSentinel(
			Class<? extends TElCompoundFileStorageEntry> c) {
		TElCompoundFileStorageEntry result;

		result = null;

		result = new TElCompoundFileStorageEntry(null);

		((TElCompoundFileStorageEntry) result).FParentEntry = null;

		((TElCompoundFileStorageEntry) result).FLeftEntry = SBCompoundFile.SentinelNode;
		((TElCompoundFileStorageEntry) result).FRightEntry = SBCompoundFile.SentinelNode;

		((TElCompoundFileStorageEntry) result).FColor = 1; // Black

		((TElCompoundFileStorageEntry) result).FSID = -1;

		return result;
	}

	/**
	 * Creates an empty stream child. The name is checked first, then the name must not exist, and
	 * then the storage must be writable.
	 */
	public final TElCompoundFileStreamEntry createStream(String StreamName) {
		TElCompoundFileStreamEntry result;

		result = null;
		if (!SBCompoundFile.isValidDirectoryEntryName(StreamName)) {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_DIRECTORY_ENTRY_NAME, "Invalid directory entry name");
		}

		if (null == findEntryByName(StreamName)) {
			if (!super.FStorage.getIsReadOnly()) {
				// The new stream gets a fresh SID and stream object type. StartingSector
				// ENDOFCHAIN means no data sectors are allocated yet. It is registered in the
				// storage's table before being linked into the tree.
				result = new TElCompoundFileStreamEntry(super.FStorage);

				((TElCompoundFileCustomEntry) result).FSID = super.FStorage.getNewSID();

				((TElCompoundFileCustomEntry) result).setName(StreamName);
				((TElCompoundFileCustomEntry) result).FDirEntry.ObjectType = SBCompoundFileBase.STGTY_STREAM; // stream
				((TElCompoundFileCustomEntry) result).FDirEntry.StartingSector = SBCompoundFileBase.ENDOFCHAIN; // end of chain
				((TElCompoundFileCustomEntry) result).FChildEntry = SBCompoundFile.SentinelNode;

				super.FStorage.setEntry(((TElCompoundFileCustomEntry) result).FSID, result);

				addChild(result);

			} else {
				throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY,
						"Cannot write data (storage is read-only)");
			}
		} else {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_DIRECTORY_ENTRY_NAME_EXISTS,
					"A directory entry with this name already exists");
		}
		return result;
	}

	/**
	 * Creates an empty sub-storage child with the same checks as createStream.
	 */
	public final TElCompoundFileStorageEntry createSubStorage(String StorageName) {
		TElCompoundFileStorageEntry result;

		result = null;
		if (!SBCompoundFile.isValidDirectoryEntryName(StorageName)) {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_DIRECTORY_ENTRY_NAME, "Invalid directory entry name");
		}

		if (null == findEntryByName(StorageName)) {
			if (!super.FStorage.getIsReadOnly()) {
				// The SID is assigned before the time setters run, because they reject SID 0. The
				// modified time is copied from the creation time just read back, so both hold the
				// same converted value.
				result = new TElCompoundFileStorageEntry(super.FStorage);

				((TElCompoundFileStorageEntry) result).FSID = super.FStorage.getNewSID();
				((TElCompoundFileStorageEntry) result).setCreationTime(SBUtils.utcNow());
				((TElCompoundFileStorageEntry) result)
						.setModifiedTime(((TElCompoundFileStorageEntry) result)
								.getCreationTime());

				((TElCompoundFileStorageEntry) result).setName(StorageName);
				((TElCompoundFileStorageEntry) result).FDirEntry.ObjectType = SBCompoundFileBase.STGTY_STORAGE; // storage
				((TElCompoundFileStorageEntry) result).FChildEntry = SBCompoundFile.SentinelNode;

				super.FStorage.setEntry(((TElCompoundFileStorageEntry) result).FSID,
						((TElCompoundFileStorageEntry) result));

				addChild(((TElCompoundFileStorageEntry) result));

			} else {
				throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY,
						"Cannot write data (storage is read-only)");
			}
		} else {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_DIRECTORY_ENTRY_NAME_EXISTS,
					"A directory entry with this name already exists");
		}
		return result;
	}

	/**
	 * Removes a stream child: its data is truncated, its directory record is blanked, and the tree
	 * node is freed.
	 */
	public final void deleteStream(String StreamName) {
		TElCompoundFileStreamEntry Stream;
		int i;
		TElCompoundFileVirtualStream VS;

		Stream = null;

		i = 0;

		VS = null;

		if (!SBCompoundFile.isValidDirectoryEntryName(StreamName)) {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_DIRECTORY_ENTRY_NAME, "Invalid directory entry name");
		}

		// getStream returns null both for a missing name and for a name that belongs to a
		// sub-storage. Both cases end in the not-found error.
		Stream = getStream(StreamName);
		if (null != Stream) {
			if (!super.FStorage.getIsReadOnly()) {
				VS = Stream.getVirtualStream();
				// The stream is truncated to zero bytes and flushed. The close in finally runs
				// even if truncation fails.
				try {

					VS.setSize(0L);
					VS.flush();

					i = 0;

				} finally {
					VS.close();
				}
				// The back-reference from an open stream object is cleared, so it no longer points
				// at the entry being deleted.
				if (null != Stream.FStream) {

					Stream.FStream.FStreamEntry = null;

					Stream.FStream = null;
				}

				// each directory entry takes 128 bytes (SID << 7)
				if (((long) Stream.FSID + 1 << 7 & 0xFFFFFFFFL) <= super.FStorage.FDirectoryStream
						.getSize()) {
					((TElCompoundFileStreamEntry) Stream).FDirEntry.initialize();

					((TElCompoundFileStreamEntry) Stream).FDirEntry.LeftSiblingID = SBCompoundFileBase.NOSTREAM;
					((TElCompoundFileStreamEntry) Stream).FDirEntry.RightSiblingID = SBCompoundFileBase.NOSTREAM;
					((TElCompoundFileStreamEntry) Stream).FDirEntry.ChildID = SBCompoundFileBase.NOSTREAM;

					// The record is rewritten only if it lies inside the directory stream. For
					// example, SID 3 occupies bytes 384 to 511, so the stream size must be at
					// least 512. The write must return a full 128 bytes.
					super.FStorage.FDirectoryStream
							.setPosition((long) Stream.FSID << 7
									& 0xFFFFFFFFL);
					i = super.FStorage.FDirectoryStream
							.write(((TElCompoundFileStreamEntry) Stream).FDirEntry);
					if (i != 128) {
						throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_DIRECTORY_ENTRY_WRITE_FAILED,
								"Failed to write directory entry (%d)", Stream.FSID);
					}
				}
				// The table slot is cleared only when the SID is within the array bounds. A null
				// table counts as length 0.
				i = (int) (super.FStorage.FEntries != null
						? super.FStorage.FEntries.length
						: 0);
				if (((long) Stream.FSID & 0xFFFFFFFFL) < i) {
					super.FStorage.FEntries[Stream.FSID] = null;
				}
				deleteChild(Stream, true);

			} else {
				throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY,
						"Cannot write data (storage is read-only)");
			}
		} else {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_STREAM_NOT_FOUND, "Cannot delete stream, not found");
		}
	}

	/**
	 * Removes an empty sub-storage. One with children is refused, and an empty tree may be null or
	 * the sentinel.
	 */
	public final void deleteSubStorage(String StorageName) {
		TElCompoundFileStorageEntry Storage;
		int i;

		Storage = null;

		i = 0;

		if (!SBCompoundFile.isValidDirectoryEntryName(StorageName)) {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_DIRECTORY_ENTRY_NAME, "Invalid directory entry name");
		}

		// The lookup returns null for a stream with this name as well as for a missing one.
		Storage = getSubStorage(StorageName);
		if (null != Storage) {
			if (null == Storage.FChildEntry
					|| Storage.FChildEntry == SBCompoundFile.SentinelNode) {
				if (!super.FStorage.getIsReadOnly()) {
					// each directory entry takes 128 bytes (SID << 7)
					if (((long) Storage.FSID + 1 << 7
							& 0xFFFFFFFFL) <= super.FStorage.FDirectoryStream
									.getSize()) {
						((TElCompoundFileStorageEntry) Storage)
								.FDirEntry.initialize();

						((TElCompoundFileStorageEntry) Storage)
								.FDirEntry.LeftSiblingID = SBCompoundFileBase.NOSTREAM;
						((TElCompoundFileStorageEntry) Storage)
								.FDirEntry.RightSiblingID = SBCompoundFileBase.NOSTREAM;
						((TElCompoundFileStorageEntry) Storage)
								.FDirEntry.ChildID = SBCompoundFileBase.NOSTREAM;

						super.FStorage.FDirectoryStream
								.setPosition(
										(long) Storage.FSID << 7
												& 0xFFFFFFFFL);
						i = super.FStorage.FDirectoryStream.write(
								((TElCompoundFileStorageEntry) Storage).FDirEntry);
						if (i != 128) {
							throw new EElCompoundFileWriteError(SBCompoundFileBase.SB_CFB_ERROR_DIRECTORY_ENTRY_WRITE_FAILED,
									"Failed to write directory entry (%d)",
									Storage.FSID);
						}
					}
					i = (int) (super.FStorage.FEntries != null
							? super.FStorage.FEntries.length
							: 0);
					if (((long) Storage.FSID & 0xFFFFFFFFL) < i) {
						super.FStorage.FEntries[Storage.FSID] = null;
					}
					deleteChild(((TElCompoundFileStorageEntry) Storage), true);

				} else {
					throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_WRITE_FAILED_READONLY,
							"Cannot write data (storage is read-only)");
				}
			} else {
				throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_SUB_STORAGE_NON_EMPTY,
						"Cannot delete non-empty sub-storage");
			}
		} else {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_SUB_STORAGE_NOT_FOUND,
					"Cannot delete sub-storage, not found");
		}
	}

	/**
	 * Returns the child with this name only if it is a stream, and null otherwise. An invalid name
	 * throws instead of returning null.
	 */
	public final TElCompoundFileStreamEntry getStream(String StreamName) {
		TElCompoundFileStreamEntry result;
		TElCompoundFileCustomEntry Entry;

		result = null;

		Entry = null;

		result = null;
		if (!SBCompoundFile.isValidDirectoryEntryName(StreamName)) {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_DIRECTORY_ENTRY_NAME, "Invalid directory entry name");
		}

		Entry = findEntryByName(StreamName);
		if (Entry instanceof TElCompoundFileStreamEntry) {
			result = (TElCompoundFileStreamEntry) Entry;
		}
		return result;
	}

	/**
	 * Returns the child with this name only if it is a storage, and null otherwise. An invalid
	 * name throws.
	 */
	public final TElCompoundFileStorageEntry getSubStorage(String StorageName) {
		TElCompoundFileStorageEntry result;
		TElCompoundFileCustomEntry Entry;

		result = null;

		Entry = null;

		result = null;
		if (!SBCompoundFile.isValidDirectoryEntryName(StorageName)) {
			throw new EElCompoundFileError(SBCompoundFileBase.SB_CFB_ERROR_INVALID_DIRECTORY_ENTRY_NAME, "Invalid directory entry name");
		}

		Entry = findEntryByName(StorageName);
		if (Entry instanceof TElCompoundFileStorageEntry) {
			result = (TElCompoundFileStorageEntry) Entry;
		}
		return result;
	}

	/**
	 * Binary search over the child tree using the same ordering as addChild. Reaching the sentinel
	 * means the name is absent, and null is returned.
	 */
	public final TElCompoundFileCustomEntry findEntryByName(String EntryName) {
		TElCompoundFileCustomEntry result;
		int i;

		result = null;

		i = 0;

		result = super.FChildEntry;
		if (result != null) {
			while (SBCompoundFile.SentinelNode != result) {
				i = SBCompoundFile.compareDirectoryEntryNames(result.getName(),
						EntryName);
				if (i == 0) {
					break;
				} else if (i <= 0) {
					result = result.FRightEntry;
				} else {
					result = result.FLeftEntry;
				}
			}
			if (SBCompoundFile.SentinelNode != result) {
				return result;
			} else {
				result = null;
				return result;
			}
		}
		return result;
	}

	/**
	 * A name held by a sub-storage gives false here, and an invalid name throws from getStream.
	 */
	public final boolean streamExists(String StreamName) {
		boolean result;
		result = false;
		if (getStream(StreamName) == null) {
			result = false;
		} else
			result = true;
		return result;
	}

	/**
	 * A name held by a stream gives false here, and an invalid name throws from getSubStorage.
	 */
	public final boolean subStorageExists(String StorageName) {
		boolean result;
		result = false;
		if (getSubStorage(StorageName) == null) {
			result = false;
		} else
			result = true;
		return result;
	}

	/**
	 * The leftmost node holds the smallest name under compareDirectoryEntryNames and starts an
	 * in-order walk.
	 */
	public final TElCompoundFileCustomEntry getFirstChild() {
		TElCompoundFileCustomEntry result;

		result = null;

		result = super.FChildEntry;
		if (result != null && result != SBCompoundFile.SentinelNode) {
			while (result.FLeftEntry != SBCompoundFile.SentinelNode) {
				result = result.FLeftEntry;
			}
			return result;
		} else {
			result = null;
			return result;
		}
	}

	/**
	 * Returns the in-order successor of Last, or null after the last child. Together with
	 * getFirstChild it lists the children in name order.
	 */
	public final TElCompoundFileCustomEntry getNextEntry(
			TElCompoundFileCustomEntry Last) {
		TElCompoundFileCustomEntry result;
		TElCompoundFileCustomEntry Prev;

		result = null;

		Prev = null;

		result = null;
		Prev = null;
		if (Last != null && Last != SBCompoundFile.SentinelNode) {
			while (result == null) {
				// With no unvisited right subtree, the walk climbs. While coming up from a right
				// child it keeps going, and the first parent reached from a left side is the
				// successor. For example, the largest node climbs to the root and breaks with
				// null.
				if ((Last.FRightEntry == SBCompoundFile.SentinelNode
						|| Last.FRightEntry == Prev)) {

					if (Last.FParentEntry == null) {
						break;
					} else if (Last == Last.FParentEntry.FRightEntry) {
						Prev = Last;
						Last = Last.FParentEntry;
					} else {
						result = Last.FParentEntry;
					}
				} else {
					// Otherwise the successor is the leftmost node of the right subtree.
					result = Last.FRightEntry;
					while (result.FLeftEntry != SBCompoundFile.SentinelNode) {
						result = result.FLeftEntry;
					}
				}
			}
			return result;
		} else {
			result = null;
			return result;
		}
	}

	/**
	 * Binds the entry to its owning storage, which the setters and create methods use for
	 * read-only checks and SIDs.
	 */
	protected TElCompoundFileStorageEntry(TElCompoundFileStorage Storage) {
		super(Storage);
	}

	public TElCompoundFileStorageEntry() {
		super();
	}
}
