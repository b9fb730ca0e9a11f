/*
 * Pairs a verification result code with the base-library verifier that produced it, within an AS
 * message verifier. The constructor writes the code into the inherited FResult field and stores
 * the verifier, which getVerifier returns. The static create builds an instance through a
 * procedure variable bound by name to create__fpcvirtualclassmethod__.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElMessageVerifier;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElASSMIMEMessageVerifier extends TElASMessageVerifier
{
  protected TElMessageVerifier FVerifier;
 
 public TElMessageVerifier getVerifier(){ TElMessageVerifier result = null; {result = FVerifier;} return result; } 
  
  /**
   * AResult goes into the parent's FResult field rather than a field of this class, so code that
   * reads the parent's result sees it.
   */
  public TElASSMIMEMessageVerifier(int AResult, TElMessageVerifier AVerifier)
  {
    super.FResult = AResult;
    FVerifier = AVerifier;
  }
  
  public TElASSMIMEMessageVerifier()
  {
  }
  
  /**
   * cls is ignored; both arguments are passed straight to the constructor.
   */
  public static TElASSMIMEMessageVerifier create__fpcvirtualclassmethod__(java.lang.Class<? extends TElASSMIMEMessageVerifier> cls, int  AResult, TElMessageVerifier  AVerifier) {
    TElASSMIMEMessageVerifier result = null;
       result = new TElASSMIMEMessageVerifier(AResult, AVerifier); 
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
    
    final   public TElASSMIMEMessageVerifier invoke(int  AResult, TElMessageVerifier  AVerifier)
    {
        TElASSMIMEMessageVerifier result = null;
        // AResult is boxed into an Integer in the argument array.
        result = (TElASSMIMEMessageVerifier)super.invokeObjectFunc(new Object[]{AResult,AVerifier});
        return result;
    }
  }
  public static TElASSMIMEMessageVerifier create(java.lang.Class<? extends TElASSMIMEMessageVerifier> cls,int  AResult,TElMessageVerifier  AVerifier)
  {
    VirtualClassMethodPv tmp = new VirtualClassMethodPv();
    TElASSMIMEMessageVerifier result = null;
    // Integer.TYPE is the primitive int class, so it matches the int parameter; Integer.class
    // would name the boxed type, which does not match that parameter.
    new VirtualClassMethodPv(cls, "create__fpcvirtualclassmethod__", new Class[] {java.lang.Class.class,java.lang.Integer.TYPE,TElMessageVerifier.class}).fpcDeepCopy(tmp);
    result = tmp.invoke(AResult,AVerifier);
    return result;
  }
}
