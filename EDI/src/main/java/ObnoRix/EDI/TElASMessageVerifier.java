/*
 * Holds one integer result with a getter and setter; it reads 0 until set.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;

public class TElASMessageVerifier extends TSBBaseObject {

	protected int FResult;
	
	public int getResult() {
		int result = 0;
		result = FResult;
		return result;
	}

	
	public void setResult(int value) {
		FResult = value;
	}
}
