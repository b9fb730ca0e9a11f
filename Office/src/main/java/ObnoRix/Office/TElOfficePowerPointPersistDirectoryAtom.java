/*
 * Holds a list of persist directory entries, where each entry maps a run of consecutive persist
 * ids to stream offsets. loadFromStream reads entries one after another until the given record
 * size is used up, and saveToStream writes them back in list order. addPersistId either fills a
 * slot in an existing run, extends a run by one at either end, or starts a new entry.
 * getOffsetById searches every run for an id. The atom owns its entries, and clear, delete and
 * Destroy free them.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficePowerPointPersistDirectoryAtom extends TElOfficeBinaryObject
{
	ArrayList FEntries;

	public final int getCount()
	{
	    int result = 0;
	    result = FEntries.getCount();
	    return result;
	}
	
	public final TElOfficePowerPointPersistDirectoryEntry getEntry(int Index)
	{
	    TElOfficePowerPointPersistDirectoryEntry result = null;
	    if ((Index < 0) || (getCount() <= Index))
	      throw new EElOfficeError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
	    
	    result = (TElOfficePowerPointPersistDirectoryEntry) FEntries.getItem(Index);
	    return result;
	}
	
	
	public TElOfficePowerPointPersistDirectoryAtom()
	{
		super();
		FEntries = new ArrayList();
	}
	
	@Override
	public void Destroy()
	{
	    clear();
	    Object[] os = new Object[] { FEntries };
	    SBUtils.freeAndNil(os);
	    FEntries = (ArrayList) os[0];
	    super.Destroy();
	}
	
	/**
	 * Passes a record size of zero, so the read loop never runs and nothing is read; a null stream
	 * still raises the read error.
	 */
	@Override
	public void loadFromStream(TElStream Stream)
	{
	    loadFromStream(Stream, 0);
	}
	
	/**
	 * Each entry's size is measured from the stream position before and after it loads, then
	 * subtracted from the remaining size. For example, with RecordSize 16, an entry with 2 offsets
	 * uses 4+8=12 bytes, leaving 4, and an entry with 0 offsets uses 4, leaving 0, which ends the
	 * loop. If 4 remain and the next entry uses 8, Size becomes -4 and the read error is raised.
	 */
	public final void loadFromStream(TElStream Stream, int RecordSize)
	{
	    TElOfficePowerPointPersistDirectoryEntry Entry = null;
	    long Pos = 0;
	    long Size = 0;
	    if (Stream != null)
	    {
	    	// RecordSize is treated as an unsigned 32-bit value
	    	Size = RecordSize & 0xffffffffL;
	        while (Size > 0)
	        {
	          Entry = new TElOfficePowerPointPersistDirectoryEntry();
	          try
	          {
	            Pos = Stream.getPosition();
	            Entry.loadFromStream(Stream);
	            Size = Size - (Stream.getPosition() - Pos);
	            if (Size >= 0)
	              FEntries.add(Entry);
	            else
	              throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PERSIST_DIRECTORY_ENTRY, "Invalid PersistDirectoryEntry");
	          }
	          catch (Exception e)
	          {
	            // A failing entry has not yet been added to FEntries, so it is freed here unless
	            // the handler says to rethrow.
	            if (!SBUtils.defaultExceptionHandler(e))
	            {
	              Object[] os = new Object[] { Entry };
	              SBUtils.freeAndNil(os);
	              Entry = (TElOfficePowerPointPersistDirectoryEntry) os[0];
	            }
	            else
	              throw e;
	          }
	        }
	    }
	    else
	      throw new EElOfficeReadError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}
	
	@Override
	public void saveToStream(TElStream Stream)
	{
	    int i = 0;
	    if (Stream != null)
	    {
	      // Entries are written back to back with no count or size prefix, so the caller supplies
	      // the record size when reading them back.
	      for (i = 0; i <= FEntries.getCount() - 1; i++)
	      {
	        ((TElOfficePowerPointPersistDirectoryEntry) FEntries.getItem(i)).saveToStream(Stream);
	      }
	    }
	    else
	      throw new EElOfficeWriteError(SBOfficeConstants.SB_OFFICE_ERROR_NO_STREAM_PARAMETER, "No Stream Available");
	}
	
	public final void clear()
	{
	    int i = 0;
	    // Each entry is freed and its slot set to null before the list is emptied.
	    for (i = 0; i <= FEntries.getCount() - 1; i++)
	    {
	      ((TElOfficePowerPointPersistDirectoryEntry) FEntries.getItem(i)).Free();
	      FEntries.setItem(i, null);
	    }
	    
	    FEntries.clear();
	}
	
	public final int add(TElOfficePowerPointPersistDirectoryEntry AEntry)
	{
	    int result = 0;
	    // Returns -1 for a null entry, otherwise the index at which it was added.
	    if (AEntry == null)
	      result = -1;
	    else
	      result = FEntries.add(AEntry);
	
	    return result;
	}
	
	public final void insert(int Index, TElOfficePowerPointPersistDirectoryEntry AEntry)
	{
	    // A null entry is ignored silently, with no error.
	    if (AEntry != null)
	      FEntries.insert(Index, AEntry);
	    
	}
	
	public final void delete(int Index)
	{
	    if ((Index < 0) || (getCount() <= Index))
	      throw new EElOfficeError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
	    
	    ((TElOfficePowerPointPersistDirectoryEntry) FEntries.getItem(Index)).Free();
	    FEntries.removeAt(Index);
	}
	
	/**
	 * Runs in three stages. First, it overwrites the slot of an entry whose run already covers the
	 * id: an entry starting at 10 with 3 offsets covers ids 10 to 12, so id 11 sets index 1. Next,
	 * it extends a run that the id touches. Last, it adds a new single-offset entry.
	 */
	public final void addPersistId(int PersistId, int Offset)
	{
	    int[] Offsets = new int[0];
	    TElOfficePowerPointPersistDirectoryEntry Entry = null;
	    int i = 0;
	    int l = 0;
	    // ids are compared as unsigned values
	    for (i = 0; i <= FEntries.getCount() - 1; i++)
	    {
	      Entry = (TElOfficePowerPointPersistDirectoryEntry) FEntries.getItem(i);
	      if ((Integer.compareUnsigned(Entry.getPersistId() + (Entry.getPersistOffsets() != null ? Entry.getPersistOffsets().length
	          : 0), PersistId) > 0) && (Integer.compareUnsigned(Entry.getPersistId(), PersistId) <= 0))
	      {
	        Entry.getPersistOffsets()[PersistId - Entry.getPersistId()] = Offset;
	        return;
	      }
	    }
	    
	    for (i = 0; i <= FEntries.getCount() - 1; i++)
	    {
	      Entry = (TElOfficePowerPointPersistDirectoryEntry) FEntries.getItem(i);
	      // Prepends to the run: an entry starting at 10 with offsets [a,b] becomes an entry
	      // starting at 9 with [Offset,a,b].
	      if (PersistId + 1 == Entry.getPersistId())
	      {
	        Offsets = Entry.getPersistOffsets();
	        l = (Offsets != null ? Offsets.length : 0);
	        int[][] is = new int[][] { Offsets };
	        SBUtils.setLength(is, l + 1, false);
	        Offsets = is[0];
	        // Moves the l existing offsets (l<<2 bytes) up by one int slot, which frees index 0
	        // for the new offset.
	        SBUtils.sbMove(Offsets, 0, Offsets, 4, l << 2);
	        Offsets[0] = Offset;
	        Entry.setPersistOffsets(Offsets);
	        Entry.setPersistId(PersistId);
	        return;
	      }
	      // Appends to the run: an entry starting at 10 with 2 offsets covers ids 10 and 11, so id
	      // 12 becomes its third offset.
	      if (Entry.getPersistId() + (Entry.getPersistOffsets() != null ? Entry.getPersistOffsets().length
	          : 0) == PersistId)
	      {
	        Offsets = Entry.getPersistOffsets();
	        l = (Offsets != null ? Offsets.length : 0);
	        int[][] is = new int[][] { Offsets };
	        SBUtils.setLength(is, l + 1, false);
	        Offsets = is[0];
	        Offsets[l] = Offset;
	        Entry.setPersistOffsets(Offsets);
	        return;
	      }
	    }
	
	    // No run covers or touches the id. Offsets is still the empty array here, because each
	    // earlier branch returns after using it.
	    Entry = new TElOfficePowerPointPersistDirectoryEntry();
	    Entry.setPersistId(PersistId);
		int[][] is = new int[][] { Offsets };
		SBUtils.setLength(is, 1, false);
		Offsets = is[0];
	    Offsets[0] = Offset;
	    Entry.setPersistOffsets(Offsets);
	    add(Entry);
	}
	
	public final int getOffsetById(int PersistId)
	{
	    int result = 0;
	    TElOfficePowerPointPersistDirectoryEntry Entry = null;
	    int i = 0;
	    // Returns -1 when no run covers the id. For example, with an entry starting at 10 holding
	    // [100,200,300], id 12 gives 300 and id 13 gives -1.
	    result = -1;
	    // ids are compared as unsigned values; the last matching entry wins
	    for (i = 0; i <= FEntries.getCount() - 1; i++)
	    {
	      Entry = (TElOfficePowerPointPersistDirectoryEntry) FEntries.getItem(i);
	      if ((Integer.compareUnsigned(Entry.getPersistId() + (Entry.getPersistOffsets() != null ? Entry.getPersistOffsets().length
	          : 0), PersistId) > 0) && (Integer.compareUnsigned(Entry.getPersistId(), PersistId) <= 0))
	      {
	        result = Entry.getPersistOffsets()[PersistId - Entry.getPersistId()];
	      }
	    }
	
	    return result;
	}

}
