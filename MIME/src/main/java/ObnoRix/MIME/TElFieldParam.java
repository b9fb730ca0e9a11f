/*
 * Holds a name and a value as two strings, with a deep copy into another record and an initializer
 * that sets both to empty.
 */
package ObnoRix.MIME;

import org.freepascal.rtl.FpcBaseRecordType;

/**
* This type describes a key-value pair.
**/
public final class TElFieldParam extends FpcBaseRecordType
{
  public String Name;
  public String Value;
  
  public final void fpcDeepCopy(FpcBaseRecordType _dest)
  {
    TElFieldParam _result;
    // The cast throws ClassCastException when the destination is not a TElFieldParam.
    _result = (TElFieldParam)_dest;
    _result.Name = Name;
    _result.Value = Value;
  }
  
  public final void fpcInitializeRec()
  {
    Name = "";
    Value = "";
  }
}
