/*
 * Wraps a handler for a missing key that receives a sender, the mail address whose key was not
 * found, and an ExcludeFromList holder. The handler can be bound to an object method by name, to a
 * TMethod, or to a Callback implementation.
 */
package ObnoRix.PGPMIME;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.MIME.TElMailAddress;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBPGPKeyNotFoundEvent extends FpcBaseProcVarType
{
    public TSBPGPKeyNotFoundEvent(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }

    public TSBPGPKeyNotFoundEvent(TMethod meth)
    {
      super(meth);
    }

    public TSBPGPKeyNotFoundEvent()
    {
      super();
    }

    /**
     * The arguments are packed in the same order as the Class array in the Callback constructor,
     * which the by-name binding relies on.
     */
    public final void invoke(TObject Sender, TElMailAddress Address, TSBBoolean ExcludeFromList)
    {
      Object[] args = new Object[3];
      args[0] = Sender;
      args[1] = Address;
      args[2] = ExcludeFromList;
      invokeObjectFunc(args);
    }

  public interface Callback
  {
    void tsbpgpKeyNotFoundEventCallback(TObject Sender, TElMailAddress Address, TSBBoolean ExcludeFromList);
  }
  
  public TSBPGPKeyNotFoundEvent(Callback callback)
    {
      super(callback, "tsbpgpKeyNotFoundEventCallback", new Class[] {TObject.class, TElMailAddress.class, TSBBoolean.class});
    }
}
