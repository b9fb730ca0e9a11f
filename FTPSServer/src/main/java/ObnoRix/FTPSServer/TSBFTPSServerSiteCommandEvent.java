package ObnoRix.FTPSServer;

import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSServerSiteCommandEvent extends FpcBaseProcVarType
{
	public TSBFTPSServerSiteCommandEvent (Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBFTPSServerSiteCommandEvent (TMethod meth)
	{
		super(meth);
	}

	public TSBFTPSServerSiteCommandEvent () {}

	/**
	 * Parameters is passed in. ErrorCode and Response are the objects through which the handler's
	 * result comes back, since invoke returns void.
	 */
	public final void invoke(TObject Sender, String Parameters, TSBInteger ErrorCode, TSBString Response)
	{
		// The order Sender, Parameters, ErrorCode, Response must match the Class[] in the Callback
		// constructor.
		Object[] argsCopy = new Object[4];
		argsCopy[0] = Sender;
		argsCopy[1] = Parameters;
		argsCopy[2] = ErrorCode;
		argsCopy[3] = Response;
		invokeObjectFunc(argsCopy);
	}

	/**
	 * Interfaces allow for easily assigning Java methods to event handlers
	 */
	public interface Callback
	{
		void tsbftpsServerSiteCommandEventCallback(TObject Sender, String Parameters, TSBInteger ErrorCode, TSBString Response);
	}

	/**
	 * Constructor accepting an implementation of the Callback interface for easily assigning Java methods to event handlers
	 * @param callback The implementation of the Callback interface to be assigned to the event handler
	 */
	public TSBFTPSServerSiteCommandEvent(Callback callback)
	{
		// Keep this name and type list in step with the Callback method, or the binding breaks.
		new FpcBaseProcVarType(callback, "tsbftpsServerSiteCommandEventCallback", new Class[]{TObject.class, String.class, TSBInteger.class, TSBString.class}).method.fpcDeepCopy(method);
	}
}
