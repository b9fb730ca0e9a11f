/*
 * Wraps a method pointer as a callable key-lookup event. It takes a sender, a key fingerprint and
 * a TSBObject holder. It can be bound from an instance and method name, from an existing TMethod,
 * or from a Callback implementation. invoke packs the three arguments into an array and dispatches
 * them through invokeObjectFunc.
 */
package ObnoRix.PGPTLS;

import ObnoRix.Base.TSBObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElPGPSSLKeyFindEvent extends FpcBaseProcVarType {
	
	public TElPGPSSLKeyFindEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst,methodName,argTypes);
	}
	
	public TElPGPSSLKeyFindEvent(TMethod meth) {
		super(meth);
	}
	
	public TElPGPSSLKeyFindEvent()
	{
	}
	
	public final void invoke(final TObject Sender, final byte[] KeyFP, final ObnoRix.Base.TSBObject Key) {
		Object[] args = new Object[3];
		args[0]=Sender;
		args[1]=KeyFP;
		args[2]=Key;
		this.invokeObjectFunc(args);	
	}
	
	public interface Callback {

		void tElPGPSSLKeyFindEventCallback(org.freepascal.rtl.TObject Sender, final byte[] KeyFP, final ObnoRix.Base.TSBObject Key);
	}
	
	/**
	 * Binds a temporary wrapper to the Callback's method, then deep-copies its method into this
	 * instance's own method. Any failure during reflection is rethrown unchecked through rethrow.
	 */
	public TElPGPSSLKeyFindEvent(Callback intf) {
		try {
			// "[B" is the JVM class name for byte[], so the parameter types match the Callback
			// signature exactly.
			new FpcBaseProcVarType(intf,"tElPGPSSLKeyFindEventCallback",new Class[] {TObject.class,
			Class.forName("[B"),
			TSBObject.class}).method.fpcDeepCopy(this.method);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	// rethrows any exception unchecked
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
