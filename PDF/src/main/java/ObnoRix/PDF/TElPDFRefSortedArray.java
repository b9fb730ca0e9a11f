package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

/**
 *   Class implementing reference-sorted PDF array.
 */
class TElPDFRefSortedArray extends TElPDFArray
{
	/**
	 * Holds the same references as the array, ordered by the packed key (generation << 32) |
	 * object number. That means generation first, then object number: obj 5 gen 1 gives
	 * 4294967301.
	 */
	protected ArrayList FSortedList;
	/**
	 *  Maximum value in the sorted list
	 */
	protected long FMaxValue;
	/**
	 *    This section contains the methods used for maintaining the array sortedness.
	 */
	/**
	 *  Adds an item to the array. 
	 *  <p>
	 *  <p>The method is used internally for inserting items into the lists.
	 */
	protected final void addRef(TElPDFObject v)
{
	// Rejects non-references and duplicate keys. A key above FMaxValue is appended directly;
	// otherwise its sorted slot is found.
	TElPDFRef r = null;
	long O = 0;
	int k = 0;
	if(v != null)
	{
		if(!(v instanceof TElPDFRef)) 
		{
				throw new EElPDFTypeError(720905,"Invalid type %s in Root object list",v.getClass().getName());
		}
		r = (TElPDFRef)(v);
		// maximum value?
		O = r.getObjNumber()|((long)r.getGenNumber() << 32);
		if(FMaxValue >= O)
		{
			k = internalFind(r.getObjNumber(),r.getGenNumber());
			if(k >= 0) throw new EElPDFError(720897,"Internal error");
			else if(k == -1) FSortedList.add(r);
			else
			{
				// Recovers the last probed index: -2-3 = -5 gives back 3. The new key goes before
				// it if the probed item is not smaller, otherwise after it.
				k = -k-2;
				if(compare((TElPDFRef)(FSortedList.getItem(k)),O) >= 0) FSortedList.insert(k,r);
				else if(k+1 < FSortedList.getCount()) FSortedList.insert(k+1,r);
				else FSortedList.add(r);
			}
		}
		else
		{
			FMaxValue = O;
			FSortedList.add(r);
		}
	}
}

	/**
	 *  Removes an item from the array. 
	 *  <p>
	 *  <p>The method is used internally for removing items from the lists.
	 */
	protected final void removeRef(TElPDFObject v)
{
	TElPDFRef r = null;
	int k = 0;
	if(v != null)
	{
		if(!(v instanceof TElPDFRef)) 
		{
			throw new EElPDFTypeError(720905,"Invalid type %s in Root object list",v.getClass().getName());
		}
		r = (TElPDFRef)(v);
		k = internalFind(r.getObjNumber(),r.getGenNumber());
		// A reference not present in the sorted list is silently ignored.
		if(k >= 0) FSortedList.removeAt(k);
	}
}

	protected final long compare(TElPDFRef Obj, int ObjN, int GenN)
{
	long result = 0;
	long O1 = 0;
	long O2 = 0;
	O1 = Obj.getObjNumber()|((long)Obj.getGenNumber() << 32);
	O2 = ObjN|((long)GenN << 32);
	// Only the sign of the result is used for ordering.
	result = O1-O2;
	return result;
}

	protected final long compare(TElPDFRef Obj, long O2)
{
	long result = 0;
	result = (Obj.getObjNumber()|((long)Obj.getGenNumber() << 32))-O2;
	return result;
}

	/**
	 * Binary search that returns the index on a match. Otherwise it returns -2 minus the last
	 * probed index, which is -1 on an empty list and always negative.
	 */
	protected final int internalFind(int ObjNumber, int GenNumber)
{
	int result = 0;
	long CR = 0;
	long O = 0;
	int StartIndex = 0;
	int EndIndex = 0;
	int CurrIndex = 0;
	CurrIndex = -1;
	StartIndex = 0;
	EndIndex = FSortedList.getCount()-1;
	O = ObjNumber|((long)GenNumber << 32);
	while(EndIndex >= StartIndex)
	{
		CurrIndex = StartIndex+((EndIndex-StartIndex) >>> 1);
		CR = compare((TElPDFRef)(FSortedList.getItem(CurrIndex)),O);
		if(CR == 0) break;
		else if(CR >= 0) EndIndex = CurrIndex-1;
		else StartIndex = CurrIndex+1;
	}
	if(CR == 0) result = CurrIndex;
	else result = -2-CurrIndex;
	return result;
}

	/**
	 *  Replaces an item in the array with the given index. 
	 */
	public /*override*/ void setItems(long Index, TElPDFObject v)
{
	// The old item is unregistered before the new one is added, so putting back the same reference
	// does not trip the duplicate check.
	removeRef((TElPDFObject)(flist.getObject((int)(Index))));
	addRef(v);
	super.setItems(Index,v);
}

/**
 *  Creates new named (without association with a file) array object.
 */
public TElPDFRefSortedArray()
{
	super();
	FSortedList = new ArrayList();
	FMaxValue = 0;
}

/**
 *  Creates new PDF array object and associates it with the file (owner) specified.
 */
public TElPDFRefSortedArray(TElPDFFile Owner)
{
	super(Owner);
	FSortedList = new ArrayList();
	FMaxValue = 0;
}

/**
 *  Frees all items in the array and destroys the object.
 *  The inherited Free method should never be called directly.
 */
public /*override*/ void Destroy()
{
	Object[] arglist = new Object[1];
	arglist[0] = FSortedList;
	SBUtils.freeAndNil(arglist);
	FSortedList = (ArrayList)(arglist[0]);
	super.Destroy();
}

/**
 *  Creates a copy of this object.
 *  
 *  @return copy of this object
 */
public /*override*/ TElPDFObject createCopy()
{
	TElPDFObject result = null;
	// Copying is not supported for this array; the method always throws.
	throw new EElPDFError(720897,"Failed to clone object");
}

/**
 *  Adds a new item to the sorted array.
 */
public /*override*/ void add(TElPDFObject v)
{
	addRef(v);
	super.add(v);
}

/**
 *  Inserts an item into the array at the given position.
 */
public /*override*/ void insert(TElPDFObject v, int Position)
{
	addRef(v);
	super.insert(v,Position);
}

/**
 *  Removes the specified instance of an object from the array.
 */
public /*override*/ void remove(TElPDFObject v)
{
	removeRef(v);
	super.remove(v);
}

/**
 *  Deletes all items in the array and clears the sorted list.
 */
public /*override*/ void clear()
{
	super.clear();
	FSortedList.clear();
}

/**
 *    This section contains the methods used for searching in sorted arrays.
 */
/**
 *  Finds an instance of reference with the given number.
 *  
 *  
 */
public final TElPDFRef find(int ObjNumber, int GenNumber)
{
	TElPDFRef result = null;
	int k = 0;
	k = internalFind(ObjNumber,GenNumber);
	if(k < 0) result = null;
	else result = (TElPDFRef)(FSortedList.getItem(k));
	return result;
}

}
