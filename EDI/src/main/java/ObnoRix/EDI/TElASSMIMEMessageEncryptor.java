/*
 * Wraps a base-library message encryptor inside an AS message encryptor. The constructor stores
 * the wrapped object, getEncryptor returns it, and Destroy drops it. The static create builds an
 * instance by invoking create__fpcvirtualclassmethod__ through a procedure variable bound by
 * method name and parameter types.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElMessageEncryptor;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElASSMIMEMessageEncryptor extends TElASMessageEncryptor
{
  /**
   * Holds exactly the object passed to the constructor; it is null after Destroy or when the
   * no-argument constructor is used.
   */
  protected TElMessageEncryptor FEncryptor;
 
 public TElMessageEncryptor getEncryptor(){ TElMessageEncryptor result = null; {result = FEncryptor;} return result; } 
  
  public TElASSMIMEMessageEncryptor(TElMessageEncryptor AEncryptor)
  {
    
  FEncryptor = AEncryptor;
  }
  
  
  /**
   * Releases only this reference before the parent teardown; the encryptor object is left alone,
   * and getEncryptor returns null from then on.
   */
  public void Destroy()
  {
    FEncryptor = null;
    super.Destroy();
    
  }
  
  public TElASSMIMEMessageEncryptor()
  {
  }
  
  /**
   * cls is not consulted, so every call yields a plain TElASSMIMEMessageEncryptor.
   */
  public static TElASSMIMEMessageEncryptor create__fpcvirtualclassmethod__(java.lang.Class<? extends TElASSMIMEMessageEncryptor> cls, TElMessageEncryptor  AEncryptor) {
    TElASSMIMEMessageEncryptor result = null;
       result = new TElASSMIMEMessageEncryptor(AEncryptor); 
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
    
    final   public TElASSMIMEMessageEncryptor invoke(TElMessageEncryptor  AEncryptor)
    {
        TElASSMIMEMessageEncryptor result = null;
        result = (TElASSMIMEMessageEncryptor)super.invokeObjectFunc(new Object[]{AEncryptor});
        return result;
    }
  }
  public static TElASSMIMEMessageEncryptor create(java.lang.Class<? extends TElASSMIMEMessageEncryptor> cls,TElMessageEncryptor  AEncryptor)
  {
    VirtualClassMethodPv tmp = new VirtualClassMethodPv();
    TElASSMIMEMessageEncryptor result = null;
    // The name and type list (Class, TElMessageEncryptor) must match the static method's
    // signature; the bound wrapper is copied into tmp, and tmp is invoked with the encryptor.
    new VirtualClassMethodPv(cls, "create__fpcvirtualclassmethod__", new Class[] {java.lang.Class.class,TElMessageEncryptor.class}).fpcDeepCopy(tmp);
    result = tmp.invoke(AEncryptor);
    return result;
  }
}
