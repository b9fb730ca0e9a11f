/*
 * Event type that hands a handler the signatures of a message with their check results.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Reports the signatures found and how each one checked. */
public class TSBPGPSignaturesEvent extends FpcBaseProcVarType {
	/**
	 * The two arrays run in parallel: Validities[i] is the result for Signatures[i].
	 */
	public final void invoke(TObject Sender, TElPGPSignature[] Signatures, TSBPGPSignatureValidity[] Validities) {
		invokeObjectFunc(new Object[] { Sender, Signatures, Validities });
	}

	public static interface Callback {
		public void tsbpgpSignaturesEventCallback(TObject Sender, TElPGPSignature[] Signatures, TSBPGPSignatureValidity[] Validities);
	}

	public TSBPGPSignaturesEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBPGPSignaturesEvent(TMethod meth) {
		super(meth);
	}

	public TSBPGPSignaturesEvent() {
		super();
	}

	/**
	 * Binds the Callback method by name, with the parameter types in the same order as invoke.
	 */
	public TSBPGPSignaturesEvent(Callback intf) {
		super(intf, "tsbpgpSignaturesEventCallback", new Class[] { TObject.class, TElPGPSignature[].class, TSBPGPSignatureValidity[].class });
	}
}
