/*
 * Wraps a handler called with a sender, an IdP session and a stage value as a callable event
 * object. It can be bound through a target and method name, a TMethod, or a Callback
 * implementation.
 */
package ObnoRix.SAMLIDP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLChangeIDPSessionStageEvent extends FpcBaseProcVarType 
{
	public TSBSAMLChangeIDPSessionStageEvent(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
	public TSBSAMLChangeIDPSessionStageEvent(TMethod meth) { super(meth); }
	public TSBSAMLChangeIDPSessionStageEvent() { }
	public void invoke(TObject Sender, TElSAMLIDPSession Session, TSBSAMLIDPStage Stage) 
	{
		Object[] args = new Object[3];
		args[0] = Sender;
		args[1] = Session;
		args[2] = Stage;
		// The three arguments go into one array in Callback order, and invokeObjectFunc hands them
		// to the bound method.
		this.invokeObjectFunc(args);
	}

	public interface Callback 
	{
		void tsbsamlChangeIDPSessionStageEventCallback(TObject Sender, TElSAMLIDPSession Session, TSBSAMLIDPStage Stage);
	}

	public TSBSAMLChangeIDPSessionStageEvent(Callback callback) 
	{
		// The base class binds by this name and these three parameter classes, so renaming the
		// interface method without updating this string breaks the binding.
		super(callback, "tsbsamlChangeIDPSessionStageEventCallback", new Class[] { TObject.class, TElSAMLIDPSession.class, TSBSAMLIDPStage.class });
	}

}
