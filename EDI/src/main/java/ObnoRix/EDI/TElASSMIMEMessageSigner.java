/*
 * Wraps a base-library message signer inside an AS message signer. The constructor stores the
 * wrapped object and getSigner returns it. The static create builds an instance through a
 * procedure variable bound by name to create__fpcvirtualclassmethod__. Unlike the decryptor and
 * encryptor wrappers, there is no Destroy override, so the reference is kept.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElMessageSigner;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElASSMIMEMessageSigner extends TElASMessageSigner
{
  /**
   * Holds exactly the object passed to the constructor; it is null when the no-argument
   * constructor is used.
   */
  protected TElMessageSigner FSigner;
 
 public TElMessageSigner getSigner(){ TElMessageSigner result = null; {result = FSigner;} return result; } 
  
  public TElASSMIMEMessageSigner(TElMessageSigner ASigner)
  {
    
  FSigner = ASigner;
  }
  
  public TElASSMIMEMessageSigner()
  {
  }
  
  /**
   * The class argument is unused, so the result is always a plain TElASSMIMEMessageSigner.
   */
  public static TElASSMIMEMessageSigner create__fpcvirtualclassmethod__(java.lang.Class<? extends TElASSMIMEMessageSigner> cls, TElMessageSigner  ASigner) {
    TElASSMIMEMessageSigner result = null;
       result = new TElASSMIMEMessageSigner(ASigner); 
    return result;
  }
  private static final class VirtualClassMethodPv extends FpcBaseProcVarType
  {
    public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public VirtualClassMethodPv(TMethod meth)
    {
      super(meth);
    }
    public VirtualClassMethodPv()
    {
    }
    
    final   public TElASSMIMEMessageSigner invoke(TElMessageSigner  ASigner)
    {
        TElASSMIMEMessageSigner result = null;
        result = (TElASSMIMEMessageSigner)super.invokeObjectFunc(new Object[]{ASigner});
        return result;
    }
  }
  public static TElASSMIMEMessageSigner create(java.lang.Class<? extends TElASSMIMEMessageSigner> cls,TElMessageSigner  ASigner)
  {
    VirtualClassMethodPv tmp = new VirtualClassMethodPv();
    TElASSMIMEMessageSigner result = null;
    // The name and parameter types (Class, TElMessageSigner) must match the static method above;
    // the binding is deep-copied into tmp before tmp is invoked.
    new VirtualClassMethodPv(cls, "create__fpcvirtualclassmethod__", new Class[] {java.lang.Class.class,TElMessageSigner.class}).fpcDeepCopy(tmp);
    result = tmp.invoke(ASigner);
    return result;
  }
}
