/*
 * Event type through which a handler supplies the passphrase of a secret key.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Asks for the passphrase of a secret key; Cancel stops the use of the key. */
public class TSBPGPKeyPassphraseEvent extends FpcBaseProcVarType {
	/**
	 * Passphrase and Cancel are holders the handler writes into. TElPGPWriter.keyPassphrase resets
	 * Cancel to false before each call and asks again until the passphrase is valid or Cancel is
	 * set.
	 */
	public final void invoke(TObject Sender, TElPGPCustomSecretKey Key, TSBString Passphrase, TSBBoolean Cancel) {
		invokeObjectFunc(new Object[] { Sender, Key, Passphrase, Cancel });
	}

	public static interface Callback {
		public void tsbpgpKeyPassphraseEventCallback(TObject Sender, TElPGPCustomSecretKey Key, TSBString Passphrase, TSBBoolean Cancel);
	}

	public TSBPGPKeyPassphraseEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBPGPKeyPassphraseEvent(TMethod meth) {
		super(meth);
	}

	public TSBPGPKeyPassphraseEvent() {
		super();
	}

	/**
	 * Binds the Callback method by name, with the parameter types in the same order as invoke.
	 */
	public TSBPGPKeyPassphraseEvent(Callback intf) {
		super(intf, "tsbpgpKeyPassphraseEventCallback", new Class[] { TObject.class, TElPGPCustomSecretKey.class, TSBString.class, TSBBoolean.class });
	}
}
