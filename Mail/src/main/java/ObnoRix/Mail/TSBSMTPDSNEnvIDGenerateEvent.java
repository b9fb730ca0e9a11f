/*
 * Wraps a handler that takes a sender, a recipient list and an envelope ID object as a bound
 * method. invoke hands these objects themselves to the handler, so the caller afterwards sees
 * whatever the handler set on them.
 */
package ObnoRix.Mail;

import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSMTPDSNEnvIDGenerateEvent extends FpcBaseProcVarType {

	public static interface Callback {
		public void tsbsmtpdsnEnvIDGenerateEventCallback(TObject sender, TElStringList rcptTo, TSBString envID);
	}

	public TSBSMTPDSNEnvIDGenerateEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }

	public TSBSMTPDSNEnvIDGenerateEvent(TMethod meth) { super(meth); }

	public TSBSMTPDSNEnvIDGenerateEvent(Callback callback) {
		// The method is found by this name and the three parameter types, which must match
		// Callback's signature.
		super(callback, "tsbsmtpdsnEnvIDGenerateEventCallback", new Class[]{TObject.class, TElStringList.class, TSBString.class});
	}


	public TSBSMTPDSNEnvIDGenerateEvent() {
	}

	/**
	 * Arguments are packed in parameter order, and any result from the handler is discarded.
	 */
	public final void invoke(TObject Sender, TElStringList RcptTo, TSBString EnvID) {
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = RcptTo;
		args[2] = EnvID;
		this.invokeObjectFunc(args);
	}
}
