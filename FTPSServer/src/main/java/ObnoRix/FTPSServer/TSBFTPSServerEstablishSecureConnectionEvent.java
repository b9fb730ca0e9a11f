package ObnoRix.FTPSServer;

import ObnoRix.SSLServer.TElSSLServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Wraps a bound method so the FTPS server can dispatch an event carrying a sender and the
 * TElSSLServer of the connection.
 */
public final class TSBFTPSServerEstablishSecureConnectionEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerEstablishSecureConnectionEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerEstablishSecureConnectionEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerEstablishSecureConnectionEvent () {}

	public final void invoke(TObject Sender, TElSSLServer Server)
	{
		// The array size and slot order must match the Class[] in the Callback constructor, or the
		// bound method will not match.
		Object[] argsCopy = new Object[2];
		argsCopy[0] = Sender;
		argsCopy[1] = Server;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerEstablishSecureConnectionEventCallback(TObject Sender, TElSSLServer Server);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerEstablishSecureConnectionEvent(Callback callback)
	{
		// The name string must equal the Callback method name exactly; renaming one without the
		// other breaks the binding. The temporary wrapper is dropped once its method is
		// deep-copied into this instance.
		new FpcBaseProcVarType(callback, "tsbftpsServerEstablishSecureConnectionEventCallback", new Class[]{TObject.class, TElSSLServer.class}).method.fpcDeepCopy(method);
	}
}
