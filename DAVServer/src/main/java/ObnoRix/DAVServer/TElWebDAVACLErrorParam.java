/*
 * Wraps one TSBWebDAVACLError in an object with get and set, so the value can be changed in place.
 */
package ObnoRix.DAVServer;

import ObnoRix.DAVCommon.TSBWebDAVACLError;

import org.freepascal.rtl.TObject;

public class TElWebDAVACLErrorParam extends TObject 
{
	  TSBWebDAVACLError FValue;

	  public TSBWebDAVACLError getValue() {
	    // The waeNone start value is overwritten at once. The getter returns null until setValue
	    // runs, because the constructor leaves FValue unset.
	    TSBWebDAVACLError result = TSBWebDAVACLError.waeNone;
	    result = FValue;
	    return result;
	  }

	  public void setValue(TSBWebDAVACLError value) {
	    FValue = value;
	  }
	  
	  public TElWebDAVACLErrorParam() 
	  {
		super();
	  }
}
