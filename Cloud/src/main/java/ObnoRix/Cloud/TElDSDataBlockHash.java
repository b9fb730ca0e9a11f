/*
 * Holds one offset paired with a hash byte array: the constructor stores the offset and a clone of
 * Hash, the getters return them, and Destroy releases the hash array before the base teardown.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

class TElDSDataBlockHash extends TSBBaseObject 
{
	protected long FOffset;
	protected byte[] FHash;
	
	public void Destroy() 
	{
        byte[][] FHash__Temp = new byte[1][];
		system.fpc_initialize_array_dynarr(FHash__Temp,0);
		FHash__Temp[0] = this.FHash;
		SBUtils.releaseArray(FHash__Temp);
		this.FHash = FHash__Temp[0];
        super.Destroy();
    }
	
	public long getOffset()  
	{
		long result = 0;
		result = FOffset;
		return result;
	}
	
	public byte[] getHash() 
	{
		byte[] result = new byte[0];
		result = FHash;
		return result;
	}
	
	public TElDSDataBlockHash(long Offset, byte[] Hash)
	{
		
		FOffset = Offset;
		FHash = SBUtils.cloneArray(Hash);
	}
	
	public TElDSDataBlockHash() { }
	
}
