/*
 * Wraps a TElFieldParam in an object that keeps its own copy. The constructor and setter copy into
 * the held record, and the getter returns a fresh copy, so records passed in or returned stay
 * separate from the held one.
 */
package ObnoRix.MIME;

import org.freepascal.rtl.TObject;

public class TElFieldParamRef extends TObject
{
  TElFieldParam FValue;
  
  public TElFieldParam getValue()
  {
    TElFieldParam result;
    result = new TElFieldParam();
    FValue.fpcDeepCopy(result);
    return result;
  }
  
  public void setValue(TElFieldParam Value)
  {
    // A null argument throws NullPointerException.
    Value.fpcDeepCopy(FValue);
  }
  
  public TElFieldParamRef(TElFieldParam param)
  {
      super();FValue = new TElFieldParam();
    TElFieldParam Value;
    Value = new TElFieldParam();
    param.fpcDeepCopy(Value);
    Value.fpcDeepCopy(FValue);
  }
  
  public TElFieldParamRef()
  {
    super();
      FValue = new TElFieldParam();
  }
}
