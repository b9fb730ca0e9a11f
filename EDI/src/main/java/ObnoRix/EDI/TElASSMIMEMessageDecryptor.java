/*
 * Wraps a base-library message decryptor inside an AS message decryptor. The constructor stores
 * the wrapped object, getDecryptor returns it, and Destroy drops the reference. The static create
 * obtains an instance through a procedure variable bound by name to
 * create__fpcvirtualclassmethod__.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElMessageDecryptor;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElASSMIMEMessageDecryptor extends TElASMessageDecryptor
{
  /**
   * Holds exactly the object passed to the constructor; it is null after Destroy or when the
   * no-argument constructor is used.
   */
  protected TElMessageDecryptor FDecryptor;
 
 public TElMessageDecryptor getDecryptor(){ TElMessageDecryptor result = null; {result = FDecryptor;} return result; } 
  
  public TElASSMIMEMessageDecryptor(TElMessageDecryptor ADecryptor)
  {
    
  FDecryptor = ADecryptor;
  }
  
  
  /**
   * Only clears the reference before the parent teardown, so the wrapped decryptor itself is not
   * destroyed here and getDecryptor returns null afterwards.
   */
  public void Destroy()
  {
    FDecryptor = null;
    super.Destroy();
    
  }
  
  public TElASSMIMEMessageDecryptor()
  {
  }
  
  /**
   * cls is ignored, so the result is always a plain TElASSMIMEMessageDecryptor even when a
   * subclass is passed.
   */
  public static TElASSMIMEMessageDecryptor create__fpcvirtualclassmethod__(java.lang.Class<? extends TElASSMIMEMessageDecryptor> cls, TElMessageDecryptor  ADecryptor) {
    TElASSMIMEMessageDecryptor result = null;
       result = new TElASSMIMEMessageDecryptor(ADecryptor); 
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
    
    final   public TElASSMIMEMessageDecryptor invoke(TElMessageDecryptor  ADecryptor)
    {
        TElASSMIMEMessageDecryptor result = null;
        result = (TElASSMIMEMessageDecryptor)super.invokeObjectFunc(new Object[]{ADecryptor});
        return result;
    }
  }
  public static TElASSMIMEMessageDecryptor create(java.lang.Class<? extends TElASSMIMEMessageDecryptor> cls,TElMessageDecryptor  ADecryptor)
  {
    VirtualClassMethodPv tmp = new VirtualClassMethodPv();
    TElASSMIMEMessageDecryptor result = null;
    // The name and the parameter types (Class, TElMessageDecryptor) must stay in step with the
    // static method above for the binding to match; the bound wrapper is deep-copied into tmp,
    // which is then invoked.
    new VirtualClassMethodPv(cls, "create__fpcvirtualclassmethod__", new Class[] {java.lang.Class.class,TElMessageDecryptor.class}).fpcDeepCopy(tmp);
    result = tmp.invoke(ADecryptor);
    return result;
  }
}
