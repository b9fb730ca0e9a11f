/*
 * A flat record for one directory entry of a compound file: the name buffer and its length, object
 * type, color, sibling and child links, class ID, state bits, times, starting sector and stream
 * size. initialize gives the class ID a value, release drops it, and clone and fpcDeepCopy copy
 * every field into a new record or into a given one.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

import java.util.UUID;

import org.freepascal.rtl.FpcBaseRecordType;
import org.freepascal.rtl.system;

public final class TSBCompoundFileDirectoryEntry  extends FpcBaseRecordType
{
	/**
	 * A fixed buffer of 32 characters. NameLength holds the length that applies, and the buffer is
	 * never resized.
	 */
	public char []  Name = new char[32];
	public short /* Word */ NameLength;
	public byte /* UInt8 */ ObjectType;
	public byte /* UInt8 */ ColorFlag;
	/**
	 * The unsigned 32-bit IDs are held in signed ints, so values above 2147483647 read as negative
	 * in Java arithmetic. The same holds for StartingSector and StateBits.
	 */
	public int /* UInt32 */ LeftSiblingID;
	public int /* UInt32 */ RightSiblingID;
	public int /* UInt32 */ ChildID;
	// CLSID is 16-byte long vector

	
	
	public UUID   CLSID;
	
	public int /* UInt32 */ StateBits;
	public long /* UInt64 */ CreationTime;
	public long /* UInt64 */ ModifiedTime;
	public int /* UInt32 */ StartingSector;
	public long /* UInt64 */ StreamSize;

	
	/**
	 * Until this runs, CLSID is null, because the field has no initializer.
	 */
	public final void initialize()
	{
		CLSID = new UUID(0, 0);
	}
	
	
	public final void release()
	{
		Object[] tempRef_CLSID = new Object[]{CLSID};
		SBUtils.freeAndNil(tempRef_CLSID);
		CLSID = (UUID)tempRef_CLSID[0];
	}
	
	 /**
	  * The copy gets its own Name array filled from this record. CLSID is shared by reference,
	  * which holds no risk of shared change because Java UUID objects are immutable.
	  */
	 public final Object clone()
    {
    	TSBCompoundFileDirectoryEntry copy = new TSBCompoundFileDirectoryEntry();
	                 Object result = null;
	       result = copy;
	       system.fpc_copy_shallow_array(Name, ((TSBCompoundFileDirectoryEntry)result).Name, -1, -1);
	       ((TSBCompoundFileDirectoryEntry)result).NameLength=(short)(NameLength & 0xFFFF); 
	       ((TSBCompoundFileDirectoryEntry)result).ObjectType=(byte)(ObjectType & 0xFF); 
	       ((TSBCompoundFileDirectoryEntry)result).ColorFlag=(byte)(ColorFlag & 0xFF); 
	       ((TSBCompoundFileDirectoryEntry)result).LeftSiblingID=LeftSiblingID; 
	       ((TSBCompoundFileDirectoryEntry)result).RightSiblingID=RightSiblingID; 
	       ((TSBCompoundFileDirectoryEntry)result).ChildID=ChildID; 
	       ((TSBCompoundFileDirectoryEntry)result).CLSID=CLSID; 
	       ((TSBCompoundFileDirectoryEntry)result).StateBits=StateBits; 
	       ((TSBCompoundFileDirectoryEntry)result).CreationTime=CreationTime; 
	       ((TSBCompoundFileDirectoryEntry)result).ModifiedTime=ModifiedTime; 
	       ((TSBCompoundFileDirectoryEntry)result).StartingSector=StartingSector; 
	       ((TSBCompoundFileDirectoryEntry)result).StreamSize=StreamSize; 
    	   return result;
    }
    
    /**
     * Writes into the record passed in instead of allocating one. The argument must be a
     * TSBCompoundFileDirectoryEntry, or the cast throws, and every field is overwritten with the
     * same field set as clone.
     */
    public final void fpcDeepCopy(FpcBaseRecordType _result)
    {
        
	       TSBCompoundFileDirectoryEntry res;
		   TSBCompoundFileDirectoryEntry result;
	       result= (TSBCompoundFileDirectoryEntry)_result;
	       res = null;
	       res = result;
	       system.fpc_copy_shallow_array(Name, res.Name, -1, -1);
	       res.NameLength=(short)(NameLength&0xFFFF); 
	       res.ObjectType=(byte)(ObjectType & 0xFF); 
	       res.ColorFlag=(byte)(ColorFlag & 0xFF); 
	       res.LeftSiblingID=LeftSiblingID; 
	       res.RightSiblingID=RightSiblingID; 
	       res.ChildID=ChildID; 
	       res.CLSID=CLSID; 
	       res.StateBits=StateBits; 
	       res.CreationTime=CreationTime; 
	       res.ModifiedTime=ModifiedTime; 
	       res.StartingSector=StartingSector; 
	       res.StreamSize=StreamSize; 
    }


	// Initialization

	// end of Initialization

}
