/*
 * Exposes a compound-file directory entry's data as a virtual stream that is created on first use
 * and then cached and shared. It writes the stream's current size and first sector back to the
 * directory entry when the storage is writable.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

// Compound File Stream Entry
public class TElCompoundFileStreamEntry extends TElCompoundFileCustomEntry { 
	TElCompoundFileVirtualStream FStream;

	final TElCompoundFileVirtualStream getVirtualStream() {
		 TElCompoundFileVirtualStream result = null;
		// creates virtual stream if necessary
		if (FStream == null) {			
			TElCompoundFileVirtualStream self = new TElCompoundFileVirtualStream(super.FStorage, this);
			
			// The last argument is true when the stream size is below the storage's mini-sector
			// cutoff, read as unsigned 32-bit; e.g. cutoff 4096 and size 100 gives true.
			self.init(FDirEntry.StartingSector, (long)FDirEntry.StreamSize, ((long)FStorage.getMiniSectorCutoffSize() & 0xffffffffL) > FDirEntry.StreamSize);
			FStream = self;
		}
		result = FStream;
		// Every call, including each one through getStream, raises the instance count on the
		// single cached stream.
		result.FInstanceCount++;		
		return result;
	}

	final void updateDirectoryEntry() {
		// updates directory stream size information
		if (FStream != null && !FStorage.getIsReadOnly()) {
			boolean upd;
			upd = false;
			if (((TElStream)FStream).getSize() != FDirEntry.StreamSize) {
				upd = true;
				FDirEntry.StreamSize = ((TElStream)FStream).getSize();
			}
			TElCompoundFileStreamEntry self = this;	
			int sectorsCount = self.FStream.FSectorsCount;
			// -2 marks an empty sector chain
			if ((sectorsCount > 0 && self.FStream.FSectors[0] != self.FDirEntry.StartingSector) || 
					!(sectorsCount > 0 || self.FDirEntry.StartingSector == SBCompoundFileBase.ENDOFCHAIN)) { 
				 upd = true;
				if (FStream.FSectorsCount > 0) {
					FDirEntry.StartingSector = FStream.FSectors[0];
				}
				else {
					FDirEntry.StartingSector = SBCompoundFileBase.ENDOFCHAIN;
				}
			}
			// The entry is flagged changed only if its size or start sector moved.
			if (upd)
				FChanged = true;
		}
	}

	@Override
	public void Destroy() {
		FStream = null;
		super.Destroy();
	}

	final public TElCompoundFileVirtualStream getStream() {
		TElCompoundFileVirtualStream result = null;
		result = getVirtualStream();
		return result;
	}

	protected TElCompoundFileStreamEntry(TElCompoundFileStorage Storage) {
		super(Storage);
	}

	public TElCompoundFileStreamEntry() {
		super();
	}
}
