package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** The base of the library's objects. */
public class TSBBaseObject extends TObject {
	public TSBBaseObject() {
	}
}
