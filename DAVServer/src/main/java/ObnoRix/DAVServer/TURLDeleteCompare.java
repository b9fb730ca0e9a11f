/*
 * Casts both arguments to String and applies the same collectionURL and slashCount tests as the
 * copy ordering, with every result sign reversed, so deeper paths sort ahead of shallower ones.
 */
package ObnoRix.DAVServer;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

// Orders URLs for deletion: other resources before collections, then deeper paths first.
class TURLDeleteCompare extends TObject implements Comparator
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
    // This test fails only when A is a collection and B is not, so the result is 1 and A sorts
    // last.
    if (!ObnoRix.DAVCommon.SBWebDAVCommon.collectionURL(A) || ObnoRix.DAVCommon.SBWebDAVCommon.collectionURL(B))
    {
      if (!ObnoRix.DAVCommon.SBWebDAVCommon.collectionURL(B) || ObnoRix.DAVCommon.SBWebDAVCommon.collectionURL(A))
      {
        AC = ObnoRix.DAVServer.SBWebDAVServer.slashCount(A);
        BC = ObnoRix.DAVServer.SBWebDAVServer.slashCount(B);
        // Both are the same kind here, so more slashes come first: AC=4 and BC=2 give -1, and
        // equal counts give 0.
        if (BC >= AC)
        {
          if (BC <= AC)
            result = 0;
          else
            result = 1;
        }
        else
          result = -1;
      }
      else
        result = -1;
    }
    else
      result = 1;
    return result;
  }
  
  public TURLDeleteCompare()
  {
  }
}
