/*
 * Event type through which a handler supplies a passphrase for symmetrically encrypted data.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Asks for the passphrase of symmetrically encrypted data; Cancel gives up. */
public class TSBPGPPassphraseEvent extends FpcBaseProcVarType {
	/**
	 * Passphrase and Cancel are holders the handler writes into, so the caller reads the answer
	 * from them after the call.
	 */
	public final void invoke(TObject Sender, TSBString Passphrase, TSBBoolean Cancel) {
		invokeObjectFunc(new Object[] { Sender, Passphrase, Cancel });
	}

	public static interface Callback {
		public void tsbpgpPassphraseEventCallback(TObject Sender, TSBString Passphrase, TSBBoolean Cancel);
	}

	public TSBPGPPassphraseEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBPGPPassphraseEvent(TMethod meth) {
		super(meth);
	}

	public TSBPGPPassphraseEvent() {
		super();
	}

	/**
	 * Binds the Callback method by name, with the parameter types in the same order as invoke.
	 */
	public TSBPGPPassphraseEvent(Callback intf) {
		super(intf, "tsbpgpPassphraseEventCallback", new Class[] { TObject.class, TSBString.class, TSBBoolean.class });
	}
}
