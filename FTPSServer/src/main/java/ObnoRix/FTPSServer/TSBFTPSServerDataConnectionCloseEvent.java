/*
 * Wraps a callback that receives only the sender and returns nothing.
 */
package ObnoRix.FTPSServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerDataConnectionCloseEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tsbftpsServerDataConnectionCloseEventCallback(TObject Sender);
	}
	public TSBFTPSServerDataConnectionCloseEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}
	
	public TSBFTPSServerDataConnectionCloseEvent(TMethod meth) {
		super(meth);
	}
	
	public TSBFTPSServerDataConnectionCloseEvent() {
		super();
	}
	
	/**
	 * Packs the sender as the single argument and discards any value returned by the bound method.
	 */
	public final void invoke(TObject Sender) {
		invokeObjectFunc(new Object[]{ Sender });
	}
	
	/**
	 * The name and the single TObject parameter class must match the Callback method for the
	 * lookup to succeed.
	 */
	public TSBFTPSServerDataConnectionCloseEvent(Callback intf) {
		super(intf, "tsbftpsServerDataConnectionCloseEventCallback", new Class[]{ TObject.class });
	}
	
}
