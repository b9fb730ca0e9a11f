/*
 * Holds a PDF file's cross-reference entries in a list sorted by a 64-bit key, with the object
 * number in the low bits and the generation number in the high bits. addXRef binary-searches that
 * key. It then inserts a new TElPDFXrefEntry where the order is kept, updates an existing entry's
 * offset or rejects the call. find uses the same search and returns an index or -1. The owning
 * TElPDFFile records the instance on construction and is handed to each new entry.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElPDFXRefs extends TObject
{
	
	ArrayList FEntries;

	TElPDFFile FOwner;
	
	final TElPDFXrefEntry getXRef(int Index) {
		TElPDFXrefEntry result = null;
		result = (TElPDFXrefEntry)(FEntries.getItem(Index));
		return result;
	}
	
	public final int getCount() {
		int result = 0;
		result = FEntries.getCount();
		return result;
	}
	
	final int compare(TElPDFXrefEntry Obj1, TElPDFXrefEntry Obj2) {
		int result = 0;
		
    	result = compare(Obj1, Obj2.ObjN, Obj2.GenN);
    	
    	return result;
	}
	
	final int compare(TElPDFXrefEntry Obj, int ObjN, int GenN) {
		int result = 0;
		long O1 = 0, O2 = 0;
		// The generation sits above the object number, so it decides the order first: (100,0) has
		// key 100 and (1,1) has key 1+2^32, so (1,1) sorts after (100,0).
		O1 = Obj.ObjN | ((long)Obj.GenN << 32);
		O2 = ObjN | ((long)GenN << 32);
		// The result is 1 when the searched key is above the entry's, -1 when it is below and 0
		// when they are equal; e.g. entry (5,0) against (3,0) gives -1.
		if (O2 >= O1) {
			if (O2 <= O1) {
				result = 0;
			}
			else {
				result = 1;
			}
		}
		else {
			result = -1;
		}
		return result;
	}
    
    public TElPDFXRefs(TElPDFFile Owner)
    {
        super();
        FOwner = Owner;
        // The owner records this instance among its owned objects.
        Owner.FOwnedObjects.add(this);
        FEntries = new ArrayList();
    }

    @Override
    public void Destroy() {
        clear();
        Object[] arr = new Object[] {FEntries};
        SBUtils.freeAndNil(arr);
        FEntries = (ArrayList)arr[0];
        FOwner = null;
        super.Destroy();
    }
    
    public final int addXRef(int ObjNumber, int GenNumber, long Offset, boolean RaiseExceptionIfExists, boolean OverwriteIfExists) {
        TSBPDFCoreAddXRefVars nestedVars = new TSBPDFCoreAddXRefVars();
        int result = 0;
        int StartIndex = 0, EndIndex = 0, PrevIndex = 0, CurrIndex = 0, CR = 0;
        nestedVars.self = this;

        result = -1;
        if (nestedVars.self.getCount() != 0)
        {
        	StartIndex = 0;
        	EndIndex = nestedVars.self.getCount() - 1;
        	CR = 0;
        	PrevIndex = -1;
        	for ( ; ; )
        	{
                // The search probes the upper middle, and it stops once a probe repeats. Trace on
                // keys [2,4] adding 3: probe 1 (key 4) gives -1, so End becomes 0; probe 0 (key 2)
                // gives 1; the next probe is 0 again, so it stops with CR 1 and inserts at index
                // 1, giving [2,3,4].
                CurrIndex = StartIndex + ((EndIndex - StartIndex + 1) >>> 1);
        		if (CurrIndex == PrevIndex)
        		{
        			break;
        		}

        		CR = nestedVars.self.compare(nestedVars.self.getXRefs(CurrIndex), ObjNumber, GenNumber);
        		if (CR != 0)
        		{
	            	if (CR <= 0)
	                {
	                    EndIndex = SBUtils.max(CurrIndex - 1, StartIndex);
	                }
	                else
	                {
	                    StartIndex = SBUtils.min(CurrIndex + 1, EndIndex);
	                }

	                PrevIndex = CurrIndex;
        			continue;
        		}

        		// For an existing key, RaiseExceptionIfExists is checked before OverwriteIfExists,
        		// so it throws even when overwriting is also requested.
        		if (RaiseExceptionIfExists)
        		{
        			throw new EElPDFError(720923, "Object [%d, %d] already exists", ObjNumber, GenNumber);
        		}

        		if (OverwriteIfExists)
        		{
        			nestedVars.self.getXRefs(CurrIndex).Ofs = Offset;
                    result = CurrIndex;

        		}
        		else
        		{
        			result = -1;
        		}

        		return result;
            }

        	// The last comparison chooses the side: a smaller key is inserted before the last
        	// probe, a larger key after it.
        	if (CR <= 0)
        	{
        		result = addXRefInsertEntry(nestedVars, ObjNumber, GenNumber, Offset, CurrIndex);

        	}
        	else
        	{
                result = addXRefInsertEntry(nestedVars, ObjNumber, GenNumber, Offset, CurrIndex + 1);

            }
        }
        else
        {

            // An empty list takes the new entry at index 0 without searching.
            result = addXRefInsertEntry(nestedVars, ObjNumber, GenNumber, Offset, 0);
        }

        return result;
    }

    /* Inserts a new entry at the given position and returns that position. */
    public static final int addXRefInsertEntry(
        TSBPDFCoreAddXRefVars parentFp,
        int EntryObjN, int EntryGenN, long EntryOffset, int Index)
    {
        int result = 0;
        TElPDFXrefEntry NewRef = null;

        // The new entry is created against the same owning file. Index must keep the sort order,
        // because find and addXRef rely on it.
        NewRef = new TElPDFXrefEntry(parentFp.self.FOwner);
        NewRef.ObjN = EntryObjN;
        NewRef.GenN = EntryGenN;
        NewRef.Ofs = EntryOffset;
        parentFp.self.FEntries.insert(Index, NewRef);
        result = Index;

        return result;
    }
	
	public final int addXRef(int ObjNumber, int GenNumber, int StreamObjNumber, int StreamObjIndex, boolean RaiseExceptionIfExists, boolean OverwriteIfExists) {
		int result = 0;
    	// The entry is registered with offset 0 and then marked as stored inside an object stream.
    	// If a duplicate is rejected, -1 is returned and nothing changes.
    	result = addXRef(ObjNumber, GenNumber, 0L, RaiseExceptionIfExists, OverwriteIfExists);
    	if (result >= 0) {
    		((TElPDFXrefEntry)(FEntries.getItem(result))).FEntryType = TPDFXrefEntryType.etObjStream;
    		((TElPDFXrefEntry)(FEntries.getItem(result))).FStreamObj = StreamObjNumber;
    		((TElPDFXrefEntry)(FEntries.getItem(result))).FStreamIndex = StreamObjIndex;
    	}
		return result;
	}
	
	public final void removeXRef(int Index) {
		FEntries.removeAt(Index);
	}
	
	public final void clear() {
		((java.util.ArrayList) FEntries).clear();
	}
	
	public final int find(int ObjNumber, int GenNumber) {
		int result = 0;
		int StartIndex = 0, EndIndex = 0, PrevIndex = 0, CurrIndex = 0, CR = 0;
		
    	result = -1;
        StartIndex = 0;
        EndIndex = getCount() - 1;
        PrevIndex = -1;
        // An empty list skips the loop and returns -1; a key that is absent ends the search when a
        // probe index repeats, e.g. finding 3 in [2,4] returns -1.
        if (EndIndex >= StartIndex) {
	        do {
	            CurrIndex = StartIndex + ((EndIndex - StartIndex + 1) >>> 1);
	            if (CurrIndex == PrevIndex) {
	            	result = -1;
	            	return result;
	            }
	            CR = compare(getXRefs(CurrIndex), ObjNumber, GenNumber);
	            if (CR == 0) {
	            	result = CurrIndex;
	                return result;
	            }
	            if (CR <= 0) {
	                EndIndex = SBUtils.max(CurrIndex - 1, StartIndex);
	            }
	            else {
	                StartIndex = SBUtils.min(CurrIndex + 1, EndIndex);
	            }
	            PrevIndex = CurrIndex;
	        } while (true);
	    }
    		
		return result;
	}
	
	public final TElPDFXrefEntry getXRefs(int Index) {
		TElPDFXrefEntry result = null;
		result = getXRef(Index);
		return result;
	}

    /**
     * This constructor leaves FEntries and FOwner null, so the list methods only work after the
     * Owner constructor has run.
     */
    public TElPDFXRefs()
    {
    }
}
