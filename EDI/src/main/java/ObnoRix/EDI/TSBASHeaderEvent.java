/*
 * Holds a method pointer to a header handler that receives a sender, a MIME header and a 16-bit
 * scope mask; invoke passes these to the bound method. The Callback interface lets an ordinary
 * object be bound by its method name.
 */
package ObnoRix.EDI;

import ObnoRix.MIME.TElMessageHeader;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBASHeaderEvent extends FpcBaseProcVarType
{
  
  
  final   public void invoke(TObject Sender, TElMessageHeader Header, short MimeScopes)
  {
      // Masking to 16 bits and casting back to short leaves the value unchanged: -1 becomes 65535
      // and then -1 again.
      int _MimeScopes = MimeScopes & 0xffff;
      super.invokeObjectFunc(new Object[]{Sender,Header, (short)_MimeScopes});
  }
  public interface Callback
  {
    void tsbasHeaderEventCallback(TObject Sender, TElMessageHeader Header, short MimeScopes);
  }
  
  public TSBASHeaderEvent(Object inst,String methodName,java.lang.Class[] argTypes)
  {
     super(inst,methodName, argTypes);
  }
  public TSBASHeaderEvent(TMethod meth)
  {
    super(meth);
  }
  public TSBASHeaderEvent()
  {
  }
  public TSBASHeaderEvent(final Callback intf)   
  {
    // A temporary wrapper is bound to the interface method using the exact parameter types, and
    // its method is deep-copied into this object's own method field.
    new FpcBaseProcVarType(intf, "tsbasHeaderEventCallback", new Class[] {TObject.class,TElMessageHeader.class,short.class}).method.fpcDeepCopy(method);
  }
}
