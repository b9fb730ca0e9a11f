/*
 * Wraps a callback receiving a sender, a command string and an integer reply code, with no result.
 */
package ObnoRix.FTPSServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerCommandProcessedEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tsbftpsServerCommandProcessedEventCallback(TObject Sender, String Command, int ReplyCode);
	}
	public TSBFTPSServerCommandProcessedEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}
	
	public TSBFTPSServerCommandProcessedEvent(TMethod meth) {
		super(meth);
	}
	
	public TSBFTPSServerCommandProcessedEvent() {
		super();
	}
	
	public final void invoke(TObject Sender, String Command, int ReplyCode) {
		// ReplyCode is boxed to Integer here, while the binding below declares it as int.class.
		invokeObjectFunc(new Object[]{ Sender, Command, ReplyCode });
	}
	
	/**
	 * The method name and parameter classes must match the Callback interface method for the
	 * name-based lookup to succeed.
	 */
	public TSBFTPSServerCommandProcessedEvent(Callback intf) {
		super(intf, "tsbftpsServerCommandProcessedEventCallback", new Class[]{ TObject.class, String.class, int.class });
	}
	
}
