/*
 * Holds a handler for an event carrying a sender, a list of names, a TElBits, a TSBInteger error
 * code and a TSBString comment; invoke forwards all five, in the Callback's parameter order,
 * through invokeObjectFunc.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TElBits;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeyListAttributesEvent extends FpcBaseProcVarType {
   public interface Callback
   {
      void tsbsshPublicKeyListAttributesEventCallback(TObject Sender, TElStringList Names, TElBits Compulsories, TSBInteger ErrorCode, TSBString Comment);
   }
   public TSBSSHPublicKeyListAttributesEvent(Object inst, String methName, Class[] methParams) {
      super(inst, methName, methParams);
   }
   
   public TSBSSHPublicKeyListAttributesEvent(TMethod method) {
      super(method);
   }
   
   public TSBSSHPublicKeyListAttributesEvent()
   {
   }
   
   public final void invoke(TObject Sender, TElStringList Names, TElBits Compulsories, TSBInteger ErrorCode, TSBString Comment)
   {
      // Array slots must follow the Callback's parameter order, since this array is what gets
      // handed on as the call's argument list.
      Object []methInvArgs = new Object[5];
      methInvArgs[0] = Sender;
      methInvArgs[1] = Names;
      methInvArgs[2] = Compulsories;
      methInvArgs[3] = ErrorCode;
      methInvArgs[4] = Comment;
      super.invokeObjectFunc(methInvArgs);
   }
   public TSBSSHPublicKeyListAttributesEvent(Callback callback)
   {
      // The name string and class array echo the Callback method, so changing its name or
      // parameters means changing them here too.
      super(callback, "tsbsshPublicKeyListAttributesEventCallback", new Class [] { TObject.class , TElStringList.class , TElBits.class , TSBInteger.class , TSBString.class }); 
   
   }
   
}
