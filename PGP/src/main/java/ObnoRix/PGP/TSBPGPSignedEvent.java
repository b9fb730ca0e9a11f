/*
 * Event type telling a handler which keys signed a message and in which form.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Reports that the message read is signed, with the IDs of the signing keys. */
public class TSBPGPSignedEvent extends FpcBaseProcVarType {
	/**
	 * KeyIDs lists the signing keys' IDs; SignatureType tells how the signatures are laid out in
	 * the message.
	 */
	public final void invoke(TObject Sender, byte[][] KeyIDs, TSBPGPSignatureType SignatureType) {
		invokeObjectFunc(new Object[] { Sender, KeyIDs, SignatureType });
	}

	public static interface Callback {
		public void tsbpgpSignedEventCallback(TObject Sender, byte[][] KeyIDs, TSBPGPSignatureType SignatureType);
	}

	public TSBPGPSignedEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBPGPSignedEvent(TMethod meth) {
		super(meth);
	}

	public TSBPGPSignedEvent() {
		super();
	}

	/**
	 * Binds the Callback method by name, with the parameter types in the same order as invoke.
	 */
	public TSBPGPSignedEvent(Callback intf) {
		super(intf, "tsbpgpSignedEventCallback", new Class[] { TObject.class, byte[][].class, TSBPGPSignatureType.class });
	}
}
