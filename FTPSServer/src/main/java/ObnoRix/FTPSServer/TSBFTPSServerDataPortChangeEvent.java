/*
 * Wraps a callback receiving a sender, an address string, a port number and a mutable boolean
 * holder the handler can set to report an outcome.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerDataPortChangeEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tsbftpsServerDataPortChangeEventCallback(TObject Sender, String Address, int Port, TSBBoolean Success);
	}
	public TSBFTPSServerDataPortChangeEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}
	
	public TSBFTPSServerDataPortChangeEvent(TMethod meth) {
		super(meth);
	}
	
	public TSBFTPSServerDataPortChangeEvent() {
		super();
	}
	
	/**
	 * Port is boxed to Integer, and Success is passed as the same holder object so the caller sees
	 * what the handler writes.
	 */
	public final void invoke(TObject Sender, String Address, int Port, TSBBoolean Success) {
		invokeObjectFunc(new Object[]{ Sender, Address, Port, Success });
	}
	
	/**
	 * The binding declares int.class for Port; the name and classes must match the Callback
	 * method.
	 */
	public TSBFTPSServerDataPortChangeEvent(Callback intf) {
		super(intf, "tsbftpsServerDataPortChangeEventCallback", new Class[]{ TObject.class, String.class, int.class, TSBBoolean.class });
	}
	
}
