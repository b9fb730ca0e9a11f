/*
 * Wraps a callback receiving a sender, a mutable string holder and a mutable integer holder, both
 * of which the handler can fill in for the caller.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerDirectoryRequestEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tsbftpsServerDirectoryRequestEventCallback(TObject Sender, TSBString Directory, TSBInteger ErrorCode);
	}
	public TSBFTPSServerDirectoryRequestEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}
	
	public TSBFTPSServerDirectoryRequestEvent(TMethod meth) {
		super(meth);
	}
	
	public TSBFTPSServerDirectoryRequestEvent() {
		super();
	}
	
	/**
	 * Directory and ErrorCode are passed as the same holder objects, so values written by the
	 * handler are read back by the caller.
	 */
	public final void invoke(TObject Sender, TSBString Directory, TSBInteger ErrorCode) {
		invokeObjectFunc(new Object[]{ Sender, Directory, ErrorCode });
	}
	
	/**
	 * The name and parameter classes must match the Callback method exactly for the name-based
	 * lookup.
	 */
	public TSBFTPSServerDirectoryRequestEvent(Callback intf) {
		super(intf, "tsbftpsServerDirectoryRequestEventCallback", new Class[]{ TObject.class, TSBString.class, TSBInteger.class });
	}
	
}
