/*
 * Wraps a callback receiving a sender, a command, its parameters and a mutable boolean holder that
 * the handler can set to report a choice back to the caller.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerCommandReceivedEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tsbftpsServerCommandReceivedEventCallback(TObject Sender, String Command, String Parameters, TSBBoolean Ignore);
	}
	public TSBFTPSServerCommandReceivedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}
	
	public TSBFTPSServerCommandReceivedEvent(TMethod meth) {
		super(meth);
	}
	
	public TSBFTPSServerCommandReceivedEvent() {
		super();
	}
	
	/**
	 * Ignore is passed as the same holder object, so a value the handler writes is visible to the
	 * caller after invoke returns.
	 */
	public final void invoke(TObject Sender, String Command, String Parameters, TSBBoolean Ignore) {
		invokeObjectFunc(new Object[]{ Sender, Command, Parameters, Ignore });
	}
	
	/**
	 * The name and the four parameter classes must match the Callback method exactly.
	 */
	public TSBFTPSServerCommandReceivedEvent(Callback intf) {
		super(intf, "tsbftpsServerCommandReceivedEventCallback", new Class[]{ TObject.class, String.class, String.class, TSBBoolean.class });
	}
	
}
