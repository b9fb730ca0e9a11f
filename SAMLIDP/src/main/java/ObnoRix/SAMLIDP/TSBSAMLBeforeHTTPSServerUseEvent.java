/*
 * Wraps a handler that takes a sender and an HTTPS server as a callable event object, which can be
 * bound through a target and method name, a TMethod, or a Callback implementation.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.HTTPServer.TElHTTPSServer;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLBeforeHTTPSServerUseEvent extends FpcBaseProcVarType 
{
	public TSBSAMLBeforeHTTPSServerUseEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
	public TSBSAMLBeforeHTTPSServerUseEvent(TMethod meth) { super(meth); }
	public TSBSAMLBeforeHTTPSServerUseEvent() { }
	public void invoke(TObject Sender, TElHTTPSServer HTTPSServer) 
	{
		Object[] args = new Object[2];
		args[0] = Sender;
		args[1] = HTTPSServer;
		// Arguments are packed in the same order as the Callback parameters, and invokeObjectFunc
		// passes them to the bound method.
		this.invokeObjectFunc(args);
	}

	public interface Callback 
	{
		void tsbsamlBeforeHTTPSServerUseEventCallback(TObject Sender, TElHTTPSServer HTTPSServer);
	}

	public TSBSAMLBeforeHTTPSServerUseEvent(Callback callback) 
	{
		// The base class gets only this method name and class list, so both must stay exactly in
		// step with the Callback method.
		super(callback, "tsbsamlBeforeHTTPSServerUseEventCallback", new Class[] { TObject.class, TElHTTPSServer.class });
	}

}
