package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Reports that the message read is encrypted: the IDs of the keys it is encrypted for, whether it
 * carries a modification detection code, and whether a passphrase can open it.
 */
public class TSBPGPEncryptedEvent extends FpcBaseProcVarType {
	public final void invoke(TObject Sender, byte[][] KeyIDs, boolean IntegrityProtected, boolean PassphraseUsed) {
		invokeObjectFunc(new Object[] { Sender, KeyIDs, IntegrityProtected, PassphraseUsed });
	}

	public static interface Callback {
		public void tsbpgpEncryptedEventCallback(TObject Sender, byte[][] KeyIDs, boolean IntegrityProtected, boolean PassphraseUsed);
	}

	public TSBPGPEncryptedEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBPGPEncryptedEvent(TMethod meth) {
		super(meth);
	}

	public TSBPGPEncryptedEvent() {
		super();
	}

	public TSBPGPEncryptedEvent(Callback intf) {
		super(intf, "tsbpgpEncryptedEventCallback", new Class[] { TObject.class, byte[][].class, boolean.class, boolean.class });
	}
}
