/*
 * Orders TElPDFNameValuePair items by their FName strings with SBUtils.compareStr, so it can serve
 * as a Comparator when sorting such pairs.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

class TEmbeddedFilesSortFunc extends TObject implements Comparator
{
	
	
	public final int compare(Object X, Object Y) {
		int result = 0;
        result = SBUtils.compareStr(((TElPDFNameValuePair)X).FName.getStr(), ((TElPDFNameValuePair)Y).FName.getStr());
        return result;
	}

    public TEmbeddedFilesSortFunc()
    {
    }
}
