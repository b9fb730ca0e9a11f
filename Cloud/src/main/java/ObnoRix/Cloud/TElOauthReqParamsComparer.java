/*
 * Orders request parameter objects by name, breaking ties by value, with SBUtils.compareStr for
 * both.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

class TElOauthReqParamsComparer extends TObject  implements Comparator
{

   public TElOauthReqParamsComparer()
   {
      super();
   }

public final int compare(Object a, Object b){
	int i = 0;
	TElOauthReqParam OA = null, OB = null;
	OA = ((TElOauthReqParam)(a));
	OB = ((TElOauthReqParam)(b));
	    // Both arguments must be TElOauthReqParam, since anything else fails the casts above.
	    i = SBUtils.compareStr(OA.FParName, OB.FParName);
	    if ( i == 0 )
	      i = SBUtils.compareStr(OA.FParValue, OB.FParValue);
	    int result = i;
	    return result;
	
}

}
