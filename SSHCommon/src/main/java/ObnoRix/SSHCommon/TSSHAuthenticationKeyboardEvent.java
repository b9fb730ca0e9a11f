/*
 * Holds a handler that receives a sender, a Prompts string list, a boolean Echo array and a
 * Responses string list. invoke first replaces Echo with a fresh array of the same length holding
 * the copied values, then forwards the four arguments in that order through invokeObjectFunc.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public final class TSSHAuthenticationKeyboardEvent extends FpcBaseProcVarType {
   public interface Callback
   {
      void tsshAuthenticationKeyboardEventCallback(TObject Sender, TElStringList Prompts, boolean[] Echo, TElStringList Responses);
   }
   public TSSHAuthenticationKeyboardEvent(Object inst, String methName, Class[] methParams) {
      super(inst, methName, methParams);
   }
   
   public TSSHAuthenticationKeyboardEvent(TMethod method) {
      super(method);
   }
   
   public TSSHAuthenticationKeyboardEvent()
   {
   }
   
   public final void invoke(TObject Sender, TElStringList Prompts, boolean[] Echo, TElStringList Responses)
   {
      // the handler gets its own copy of Echo (an empty one for null)
      boolean[] echoCopy = new boolean[Echo != null ? Echo.length : 0];
      // With an Echo of length 3, echoCopy gets 3 slots filled here; changes the handler makes to
      // it do not reach the caller's array.
      system.fpc_copy_shallow_array(Echo, echoCopy, -1, -1);
      Echo = echoCopy;
      Object []methInvArgs = new Object[4];
      methInvArgs[0] = Sender;
      methInvArgs[1] = Prompts;
      methInvArgs[2] = Echo;
      methInvArgs[3] = Responses;
      super.invokeObjectFunc(methInvArgs);
   }
   public TSSHAuthenticationKeyboardEvent(Callback callback)
   {
      super(callback, "tsshAuthenticationKeyboardEventCallback", new Class [] { TObject.class , TElStringList.class , boolean[].class , TElStringList.class }); 
   
   }
   
}
