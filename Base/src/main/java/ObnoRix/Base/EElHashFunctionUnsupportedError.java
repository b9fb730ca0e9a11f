package ObnoRix.Base;

/** Raised when a TElHashFunction is made for an algorithm number no provider computes. */
public class EElHashFunctionUnsupportedError extends EObnoRixError {
	public EElHashFunctionUnsupportedError(String Message) {
		super(Message);
	}
}
