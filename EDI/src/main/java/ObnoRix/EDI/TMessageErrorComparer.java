/*
 * Orders message errors for standard Java sorting by delegating each comparison to
 * SBASCommon.compareErrors.
 */
package ObnoRix.EDI;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

class TMessageErrorComparer extends TObject implements Comparator
{
  
  final   public int compare(Object Item1, Object Item2)
  {
    int result = 0;
    result = SBASCommon.compareErrors(Item1, Item2);
    return result;
  }
  
  public TMessageErrorComparer()
  {
  }
}
