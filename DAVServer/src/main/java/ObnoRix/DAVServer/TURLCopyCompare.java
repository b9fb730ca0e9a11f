/*
 * Casts both arguments to String, so a non-String element throws ClassCastException, then ranks
 * them by collectionURL first and by slashCount second.
 */
package ObnoRix.DAVServer;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

// Orders URLs for copying: collections before other resources, then shallower paths first.
class TURLCopyCompare extends TObject implements Comparator
{
  
  public final int compare(Object X, Object Y)
  {
    String A = "";
    String B = "";
    int result = 0;
    int AC = 0;
    int BC = 0;
    A = (String)X;
    B = (String)Y;
    // This test fails only when A is a collection and B is not, so the result is -1 and A sorts
    // first.
    if (!ObnoRix.DAVCommon.SBWebDAVCommon.collectionURL(A) || ObnoRix.DAVCommon.SBWebDAVCommon.collectionURL(B))
    {
      if (!ObnoRix.DAVCommon.SBWebDAVCommon.collectionURL(B) || ObnoRix.DAVCommon.SBWebDAVCommon.collectionURL(A))
      {
        AC = ObnoRix.DAVServer.SBWebDAVServer.slashCount(A);
        BC = ObnoRix.DAVServer.SBWebDAVServer.slashCount(B);
        // Both are the same kind here, so fewer slashes come first: AC=2 and BC=3 give -1, and
        // equal counts give 0.
        if (BC >= AC)
        {
          if (BC <= AC)
            result = 0;
          else
            result = -1;
        }
        else
          result = 1;
      }
      else
        result = 1;
    }
    else
      result = -1;
    return result;
  }
  
  public TURLCopyCompare()
  {
  }
}
