/*
 * Event type called for each packet read, with a way to halt the reading.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Reports a packet that was read; clearing Cont stops the reading. */
public class TSBPGPPacketProcessedEvent extends FpcBaseProcVarType {
	/**
	 * Cont is a holder the handler writes into, so its value after the call decides whether
	 * reading goes on.
	 */
	public final void invoke(TObject Sender, TElPGPEntity Entity, TSBBoolean Cont) {
		invokeObjectFunc(new Object[] { Sender, Entity, Cont });
	}

	public static interface Callback {
		public void tsbpgpPacketProcessedEventCallback(TObject Sender, TElPGPEntity Entity, TSBBoolean Cont);
	}

	public TSBPGPPacketProcessedEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBPGPPacketProcessedEvent(TMethod meth) {
		super(meth);
	}

	public TSBPGPPacketProcessedEvent() {
		super();
	}

	/**
	 * Binds the Callback method by name, with the parameter types in the same order as invoke.
	 */
	public TSBPGPPacketProcessedEvent(Callback intf) {
		super(intf, "tsbpgpPacketProcessedEventCallback", new Class[] { TObject.class, TElPGPEntity.class, TSBBoolean.class });
	}
}
