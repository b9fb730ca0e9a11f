/*
 * Holds a handler for an event carrying a sender, two ArrayList values named Keys and Attributes,
 * a TSBInteger error code and a TSBString comment; invoke forwards them in that order through
 * invokeObjectFunc.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSSHPublicKeyListEvent extends FpcBaseProcVarType {
   public interface Callback
   {
      void tsbsshPublicKeyListEventCallback(TObject Sender, ArrayList Keys, ArrayList Attributes, TSBInteger ErrorCode, TSBString Comment);
   }
   public TSBSSHPublicKeyListEvent(Object inst, String methName, Class[] methParams) {
      super(inst, methName, methParams);
   }
   
   public TSBSSHPublicKeyListEvent(TMethod method) {
      super(method);
   }
   
   public TSBSSHPublicKeyListEvent()
   {
   }
   
   public final void invoke(TObject Sender, ArrayList Keys, ArrayList Attributes, TSBInteger ErrorCode, TSBString Comment)
   {
      // Keys goes in slot 1 and Attributes in slot 2; both are ArrayList, so swapping them would
      // not be caught by the declared types.
      Object []methInvArgs = new Object[5];
      methInvArgs[0] = Sender;
      methInvArgs[1] = Keys;
      methInvArgs[2] = Attributes;
      methInvArgs[3] = ErrorCode;
      methInvArgs[4] = Comment;
      super.invokeObjectFunc(methInvArgs);
   }
   public TSBSSHPublicKeyListEvent(Callback callback)
   {
      // The two ArrayList.class entries stand for the Callback's two list parameters, in the same
      // order.
      super(callback, "tsbsshPublicKeyListEventCallback", new Class [] { TObject.class , ArrayList.class , ArrayList.class , TSBInteger.class , TSBString.class }); 
   
   }
   
}
