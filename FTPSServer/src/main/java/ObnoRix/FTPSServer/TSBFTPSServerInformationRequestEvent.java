package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerInformationRequestEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerInformationRequestEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerInformationRequestEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerInformationRequestEvent () {}

	/**
	 * Besides Sender, Information is the only argument. Since invoke returns void, any text from
	 * the handler has to come back through it.
	 */
	public final void invoke(TObject Sender, TSBString Information)
	{
		Object[] argsCopy = new Object[2];
		argsCopy[0] = Sender;
		argsCopy[1] = Information;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerInformationRequestEventCallback(TObject Sender, TSBString Information);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerInformationRequestEvent(Callback callback)
	{
		// TSBString.class is listed, not String.class, because the interface method takes the
		// wrapper. String.class would not match that method.
		new FpcBaseProcVarType(callback, "tsbftpsServerInformationRequestEventCallback", new Class[]{TObject.class, TSBString.class}).method.fpcDeepCopy(method);
	}
}
