/*
 * Base type for the string collations used in text matching. createInstance picks a concrete
 * subclass from the ordinal of the collation enum, and that subclass overrides compare,
 * startsWith, endsWith, equals and indexOf. Called on the base type itself, each of those
 * operations throws.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.EElWebDAVError;
import ObnoRix.DAVCommon.TSBWebDAVFilterTextMatchCollation;

public class TElWebDAVCollation extends TSBBaseObject 
{
	/**
	 * Holds the collation identifier that subclasses assign; it starts empty and Destroy releases
	 * it.
	 */
	protected String FName;
	
	public TElWebDAVCollation()
	{
		super();
		FName = SBStrUtils.EmptyString;
	}
	
	@Override
	public void Destroy()
	{
		String tempVar [] = {FName};
		SBUtils.releaseString(tempVar);
		FName = tempVar[0];
		super.Destroy();
	}
	
	public static TElWebDAVCollation createInstance(Class<? extends TElWebDAVCollation> TElWebDAVCollation, TSBWebDAVFilterTextMatchCollation Collation)
	{
		TElWebDAVCollation result = null;
		// Ordinal 0 gives the ASCII case-mapping collation, 1 the Unicode one and 2 the octet one;
		// any other ordinal raises EElWebDAVError.
		switch (Collation.fpcOrdinal())
		{
			case 0:
			{
				result =  new TElWebDAVAsciiCollation() ;
				break;
			}
			case 1:
			{
				result =  new TElWebDAVUnicodeCollation() ;
				break;
			}
			case 2:
			{
				result =  new TElWebDAVOctetCollation() ;
				break;
			}
			default:
			{
				throw new EElWebDAVError("Unsupported collation");
			}
				
		}
		return result;
	}
	
	public int compare(String S1, String S2)
	{
		throw throwUnchecked(new Exception("Not implemented"));
	}
	
	public boolean startsWith(String S, String SubS)
	{
		throw throwUnchecked(new Exception("Not implemented"));
	}
	
	public boolean endsWith(String S, String SubS)
	{
		throw throwUnchecked(new Exception("Not implemented"));
	}
	
	public boolean equals(String S1, String S2)
	{
		throw throwUnchecked(new Exception("Not implemented"));
	}
	
	public int indexOf(String S, String SubS)
	{
		throw throwUnchecked(new Exception("Not implemented"));
	}
	
	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable e) throws T
	{
		// Because of generic erasure this cast is unchecked, so the checked exception propagates
		// unchanged. The RuntimeException return type lets callers write throw throwUnchecked(...)
		// in methods that must return a value.
		throw (T)e;
	}
}
