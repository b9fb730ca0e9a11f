/*
 * Represents a PDF null object with no data of its own, so a copy carries only the base
 * properties.
 */
package ObnoRix.PDF;

public class TElPDFNull extends TElPDFObject {
	@Override public TElPDFObject createCopy() {
		TElPDFObject result = null;
		result = new TElPDFNull(super.FFile);
		copyBaseProps(result);
return result;
}
	public TElPDFNull(TElPDFFile Owner) {
		super(Owner);
	}
	public TElPDFNull() {
		super();
	}
}
