/*
 * Wraps a bindable method reference whose target takes a sender object and a TSBBoolean, with the
 * binding held by the FpcBaseProcVarType base. A target is set through one of the constructors,
 * and invoke then packs the two arguments into an array and hands it to invokeObjectFunc.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHSubsystemHandlerTerminateRequest extends FpcBaseProcVarType
{
    public TSBSSHSubsystemHandlerTerminateRequest(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSBSSHSubsystemHandlerTerminateRequest(TMethod meth)
    {
        super(meth);
    }

    public TSBSSHSubsystemHandlerTerminateRequest() {
    }

    public final void invoke(TObject Sender, TSBBoolean Terminate)
    {
        // The array order must match the parameter order given in the Callback constructor's class
        // list.
        Object args[] = new Object[2];
        args[0] = Sender;
        args[1] = Terminate;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsbsshSubsystemHandlerTerminateRequestCallback(TObject Sender, TSBBoolean Terminate);
    }

    public TSBSSHSubsystemHandlerTerminateRequest(Callback intf ) {
        super(intf, "tsbsshSubsystemHandlerTerminateRequestCallback",
          new Class[] {
                TObject.class,
                TSBBoolean.class
          });
    }
}
