/*
 * Wraps a bindable method reference for keyboard-interactive authentication handlers. invoke
 * forwards the sender, user name, a submethod list, a TSBString name and instruction, a request
 * list and a TElBits echo set to invokeObjectFunc as one seven-element array. The order is the
 * same as the parameter classes declared by the Callback constructor.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TElBits;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSSHAuthKeyboardEvent extends FpcBaseProcVarType
{
    public TSSHAuthKeyboardEvent(Object inst, String methodName, Class[] methodParams)
    {
        super(inst, methodName, methodParams);
    }

    public TSSHAuthKeyboardEvent(TMethod meth)
    {
        super(meth);
    }

    public TSSHAuthKeyboardEvent() {
    }

    public final void invoke(TObject Sender, String Username, TElStringList Submethods, TSBString Name, TSBString Instruction, TElStringList Requests, TElBits Echoes)
    {
        // Name and Instruction share the TSBString type, and Submethods and Requests share
        // TElStringList. Their slots are told apart only by position, so they must follow the
        // parameter order.
        Object args[] = new Object[7];
        args[0] = Sender;
        args[1] = Username;
        args[2] = Submethods;
        args[3] = Name;
        args[4] = Instruction;
        args[5] = Requests;
        args[6] = Echoes;
        invokeObjectFunc(args);

    }

    public interface Callback {
        void tsshAuthKeyboardEventCallback(TObject Sender, String Username, TElStringList Submethods, TSBString Name, TSBString Instruction, TElStringList Requests, TElBits Echoes);
    }

    public TSSHAuthKeyboardEvent(Callback intf ) {
        super(intf, "tsshAuthKeyboardEventCallback",
          new Class[] {
                TObject.class,
                String.class,
                TElStringList.class,
                TSBString.class,
                TSBString.class,
                TElStringList.class,
                TElBits.class
          });
    }
}
