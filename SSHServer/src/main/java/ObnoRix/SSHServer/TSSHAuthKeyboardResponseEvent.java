/*
 * Wraps a bindable method reference for handlers that take keyboard-interactive responses. invoke
 * forwards the sender, the request and response lists, a TSBString name and instruction, a new
 * request list, a TElBits echo set and a TSBBoolean to invokeObjectFunc as an eight-element array.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TElBits;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHAuthKeyboardResponseEvent extends FpcBaseProcVarType
{
    public TSSHAuthKeyboardResponseEvent(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSSHAuthKeyboardResponseEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHAuthKeyboardResponseEvent() {
    }

    public final void invoke(TObject Sender, TElStringList Requests, TElStringList Responses, TSBString Name, TSBString Instruction, TElStringList NewRequests, TElBits Echoes, TSBBoolean Accept)
    {
        // Slots 1, 2 and 5 are all TElStringList, and slots 3 and 4 are both TSBString, so only
        // position keeps them apart. The order here must match both invoke's parameters and the
        // Callback constructor's class list.
        Object args[] = new Object[8];
        args[0] = Sender;
        args[1] = Requests;
        args[2] = Responses;
        args[3] = Name;
        args[4] = Instruction;
        args[5] = NewRequests;
        args[6] = Echoes;
        args[7] = Accept;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsshAuthKeyboardResponseEventCallback(TObject Sender, TElStringList Requests, TElStringList Responses, TSBString Name, TSBString Instruction, TElStringList NewRequests, TElBits Echoes, TSBBoolean Accept);
    }

    public TSSHAuthKeyboardResponseEvent(Callback intf ) {
        super(intf, "tsshAuthKeyboardResponseEventCallback",
          new Class[] {
                TObject.class,
                TElStringList.class,
                TElStringList.class,
                TSBString.class,
                TSBString.class,
                TElStringList.class,
                TElBits.class,
                TSBBoolean.class
          });
    }
}
