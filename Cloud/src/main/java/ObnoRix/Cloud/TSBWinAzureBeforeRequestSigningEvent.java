/*
 * Typed event holder for handlers receiving a sender and the TElHTTPSClient whose request is about
 * to be signed; a handler is bound by instance, method name and parameter types, by TMethod, or
 * through the Callback interface, and is run by invoke.
 */
package ObnoRix.Cloud;

import ObnoRix.HTTPClient.TElHTTPSClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBWinAzureBeforeRequestSigningEvent extends FpcBaseProcVarType {

	public TSBWinAzureBeforeRequestSigningEvent(Object inst, String methodName, Class[] parameterTypes)
	{
		super(inst, methodName, parameterTypes);
	}

	public TSBWinAzureBeforeRequestSigningEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBWinAzureBeforeRequestSigningEvent()
	{
		super();
	}

    public final void invoke(TObject Sender, TElHTTPSClient HttpClient) {
        invokeObjectFunc(new Object[] {Sender, HttpClient});
    }

	public interface Callback {
		void tsbWinAzureBeforeRequestSigningEventCallback(TObject Sender, TElHTTPSClient HttpClient);
    }

	/**
	 * The name string and Class array here mirror the Callback method's declared signature,
	 * TObject then TElHTTPSClient, so renaming or changing that method requires updating both.
	 */
	public TSBWinAzureBeforeRequestSigningEvent(Callback callback)
	{
		super();
		// Bind the callback through a temporary proc var and copy its method into this one
		new FpcBaseProcVarType(callback, "tsbWinAzureBeforeRequestSigningEventCallback", new Class[] {TObject.class, TElHTTPSClient.class}).method.fpcDeepCopy(method);
	}

}
