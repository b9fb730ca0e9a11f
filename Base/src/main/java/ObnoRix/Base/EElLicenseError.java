package ObnoRix.Base;

/** Raised where a component needs a licence type that the licence doesn't grant. */
public class EElLicenseError extends EObnoRixError {
	public EElLicenseError(String Message) {
		super(Message);
	}
}
