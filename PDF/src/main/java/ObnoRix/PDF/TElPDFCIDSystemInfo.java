/*
 * Carries the Registry, Ordering and Supplement of a CID font and turns them into a rendered
 * dictionary when createDict is called. Both strings pass through encodeTextString and are stored
 * with binary string encoding; Supplement goes in as an integer.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElPDFCIDSystemInfo extends TElPDFCustomFontObject
{
	protected String FRegistry = SBStrUtils.EmptyString;
	protected String FOrdering = SBStrUtils.EmptyString;
	public String getRegistry() 
		{
			String result = "";
			result = FRegistry;
			return result;
		}
		public void setRegistry(String Value) 
		{
			FRegistry = Value;
		}




	public String getOrdering() 
		{
			String result = "";
			result = FOrdering;
			return result;
		}
		public void setOrdering(String Value) 
		{
			FOrdering = Value;
		}




	public int getSupplement() 
		{
			int result = 0;
			result = FSupplement;
			return result;
		}
		public void setSupplement(int Value) 
		{
			FSupplement = Value;
		}




	/**
	 * If never set, 0 is still written, unlike the font's DW, which is left out at 0.
	 */
	protected int FSupplement = 0;
	@Override
	protected TElPDFDictionary createDict(TElPDFDocument Doc)
	{
		TElPDFDictionary result = null;
		result = new TElPDFDictionary(Doc.FPDFFile);
		result.setRender(true);
		SBPDFCore.addStringObjectToDictionary(result, "Registry", SBPDFCore.encodeTextString(FRegistry), TPDFStringEncoding.seBinary);
		SBPDFCore.addStringObjectToDictionary(result, "Ordering", SBPDFCore.encodeTextString(FOrdering), TPDFStringEncoding.seBinary);
		SBPDFCore.addIntObjectToDictionary(result, "Supplement", FSupplement);
		return result;
	}


	/**
	 * Only the two strings are released here; Supplement needs no cleanup.
	 */
	@Override
	public void Destroy()
	{
		String[] registry_ = new String[] {FRegistry};
		SBUtils.releaseString(registry_);
		FRegistry = registry_[0];
		String[] ordering_ = new String[] {FOrdering};
		SBUtils.releaseString(ordering_);
		FOrdering = ordering_[0];
		super.Destroy();
	}
}
