/*
 * Typed event holder for handlers taking a sender and a long count, built on the base proc-var
 * type from an instance plus method name, an existing TMethod, or a Callback implementation, and
 * fired through invoke.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProxyStreamReadWriteEvent extends FpcBaseProcVarType {

	public TSBProxyStreamReadWriteEvent(Object inst, String methodName, Class[] parameterTypes)
	{
		super(inst, methodName, parameterTypes);
	}

	public TSBProxyStreamReadWriteEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBProxyStreamReadWriteEvent()
	{
		super();
	}

    /**
     * Count is boxed to a Long inside the argument array handed to the base invocation.
     */
    public final void invoke(TObject Sender, long Count) {
        invokeObjectFunc(new Object[] {Sender, Count});
    }

	public interface Callback {
		void tsbProxyStreamReadWriteEventCallback(TObject Sender, long Count);
    }

	public TSBProxyStreamReadWriteEvent(Callback callback)
	{
		super();
		// Bind the callback through a temporary proc var and copy its method into this one
		new FpcBaseProcVarType(callback, "tsbProxyStreamReadWriteEventCallback", new Class[] {TObject.class, long.class}).method.fpcDeepCopy(method);
	}

}
