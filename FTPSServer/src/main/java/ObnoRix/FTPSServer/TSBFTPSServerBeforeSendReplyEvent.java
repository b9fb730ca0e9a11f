/*
 * Wraps a callback taking a sender, a mutable integer holder, a mutable string holder and a
 * command string; the holders let the handler change values the caller reads back.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerBeforeSendReplyEvent extends FpcBaseProcVarType
{
	public interface Callback
	{
		void tsbftpsServerBeforeSendReplyEventCallback(TObject Sender, TSBInteger Code, TSBString Reply, String Command);
	}
	public TSBFTPSServerBeforeSendReplyEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}
	
	public TSBFTPSServerBeforeSendReplyEvent(TMethod meth) {
		super(meth);
	}
	
	public TSBFTPSServerBeforeSendReplyEvent() {
		super();
	}
	
	/**
	 * Arguments are packed in the same order as the class array used when binding; reordering
	 * either breaks the call.
	 */
	public final void invoke(TObject Sender, TSBInteger Code, TSBString Reply, String Command) {
		invokeObjectFunc(new Object[]{ Sender, Code, Reply, Command });
	}
	
	/**
	 * Binds a Callback by method name; the name and parameter classes must match the interface
	 * method exactly.
	 */
	public TSBFTPSServerBeforeSendReplyEvent(Callback intf) {
		super(intf, "tsbftpsServerBeforeSendReplyEventCallback", new Class[]{ TObject.class, TSBInteger.class, TSBString.class, String.class });
	}
	
}
