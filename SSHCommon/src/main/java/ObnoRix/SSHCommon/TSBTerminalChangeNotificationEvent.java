/*
 * Holds a handler that takes only the sender; invoke wraps that one argument in a single-element
 * array and passes it through invokeObjectFunc.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTerminalChangeNotificationEvent extends FpcBaseProcVarType {
   public interface Callback
   {
      void tsbTerminalChangeNotificationEventCallback(TObject Sender);
   }
   public TSBTerminalChangeNotificationEvent(Object inst, String methName, Class[] methParams) {
      super(inst, methName, methParams);
   }
   
   public TSBTerminalChangeNotificationEvent(TMethod method) {
      super(method);
   }
   
   public TSBTerminalChangeNotificationEvent()
   {
   }
   
   public final void invoke(TObject Sender)
   {
      Object []methInvArgs = new Object[1];
      methInvArgs[0] = Sender;
      super.invokeObjectFunc(methInvArgs);
   }
   public TSBTerminalChangeNotificationEvent(Callback callback)
   {
      // The one-element class array matches the Callback method's single TObject parameter; adding
      // a parameter means updating this array and invoke together.
      super(callback, "tsbTerminalChangeNotificationEventCallback", new Class [] { TObject.class }); 
   
   }
   
}
