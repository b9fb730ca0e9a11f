/*
 * Wraps a callback with the same shape as the command-received wrapper: sender, command,
 * parameters and a mutable boolean holder the handler can set.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerCommandUnhandledEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tsbftpsServerCommandUnhandledEventCallback(TObject Sender, String Command, String Parameters, TSBBoolean Ignore);
	}
	public TSBFTPSServerCommandUnhandledEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}
	
	public TSBFTPSServerCommandUnhandledEvent(TMethod meth) {
		super(meth);
	}
	
	public TSBFTPSServerCommandUnhandledEvent() {
		super();
	}
	
	/**
	 * Ignore is passed as the same holder object, so the caller reads any value the handler writes
	 * after invoke returns.
	 */
	public final void invoke(TObject Sender, String Command, String Parameters, TSBBoolean Ignore) {
		invokeObjectFunc(new Object[]{ Sender, Command, Parameters, Ignore });
	}
	
	/**
	 * The name and the four parameter classes must match the Callback method exactly.
	 */
	public TSBFTPSServerCommandUnhandledEvent(Callback intf) {
		super(intf, "tsbftpsServerCommandUnhandledEventCallback", new Class[]{ TObject.class, String.class, String.class, TSBBoolean.class });
	}
	
}
