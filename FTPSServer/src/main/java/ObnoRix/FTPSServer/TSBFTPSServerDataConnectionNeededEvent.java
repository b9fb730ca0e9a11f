/*
 * Wraps a callback that receives a sender and returns a connection status.
 */
package ObnoRix.FTPSServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerDataConnectionNeededEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		TSBFTPSConnectionStatus tsbftpsServerDataConnectionNeededEventCallback(TObject Sender);
	}
	public TSBFTPSServerDataConnectionNeededEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}
	
	public TSBFTPSServerDataConnectionNeededEvent(TMethod meth) {
		super(meth);
	}
	
	public TSBFTPSServerDataConnectionNeededEvent() {
		super();
	}
	
	public final TSBFTPSConnectionStatus invoke(TObject Sender) {
		// The initial fcsDisconnected is always overwritten by the cast result; a bound method
		// returning null yields null, not this default.
		TSBFTPSConnectionStatus result = TSBFTPSConnectionStatus.fcsDisconnected;
		result = (TSBFTPSConnectionStatus)invokeObjectFunc(new Object[]{ Sender });
		return result;
	}
	
	/**
	 * The name and the single TObject parameter class must match the Callback method, whose return
	 * value becomes invoke's result.
	 */
	public TSBFTPSServerDataConnectionNeededEvent(Callback intf) {
		super(intf, "tsbftpsServerDataConnectionNeededEventCallback", new Class[]{ TObject.class });
	}
	
}
