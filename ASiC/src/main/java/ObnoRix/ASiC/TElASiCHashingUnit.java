/*
 * Computes a digest of a ZIP entry's data while passing that data on unchanged. The hash info must
 * be set before initializeProcessing, which builds a hash function from its algorithm. Each
 * processBlock call feeds the bytes to that function and then outputs them. finalizeProcessing
 * stores the digest back into the hash info and frees the function.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.ZIP.TElZipProcessingUnit;

public class TElASiCHashingUnit extends TElZipProcessingUnit
{
	public TElHashFunction FHashFunction;
	public TElASiCEntryHashInfo FHashInfo;
	
	public TElASiCHashingUnit()
	{
		super();
		FHashFunction = null;
		FHashInfo = null;
	}
	
	@Override
	public void Destroy()
	{
		if (FHashFunction != null)
		{
			{Object __ObjectFHashFunction[] = new Object[1];__ObjectFHashFunction[0] = FHashFunction;SBUtils.freeAndNil(__ObjectFHashFunction);FHashFunction = (TElHashFunction)__ObjectFHashFunction[0];}
		}
		super.Destroy();
	}
	
	public void initializeProcessing()
	{
		FHashFunction = new TElHashFunction(FHashInfo.getHashAlgorithm(), null);
	}
	
	public void processBlock(byte[] Buffer, int Index, int[] Size)
	{
		FHashFunction.update(Buffer, Index, Size[0]);
		// Output comes after hashing, so downstream stages see exactly the bytes that were hashed.
		doOutputData(Buffer, Index, Size[0]);
	}
	
	@Override
	public void finalizeProcessing()
	{
		FHashInfo.setHash(FHashFunction.finish());
		{Object __ObjectFHashFunction[] = new Object[1];__ObjectFHashFunction[0] = FHashFunction;SBUtils.freeAndNil(__ObjectFHashFunction);FHashFunction = (TElHashFunction)__ObjectFHashFunction[0];}
	}
	
	public TElASiCEntryHashInfo getHashInfo()
	{
		TElASiCEntryHashInfo result = null;
		result = FHashInfo;
		return result;
	}
	
	public void setHashInfo(TElASiCEntryHashInfo value)
	{
		FHashInfo = value;
	}
}
