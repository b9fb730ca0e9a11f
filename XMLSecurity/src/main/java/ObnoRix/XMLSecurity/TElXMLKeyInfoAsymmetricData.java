/*
 * Asymmetric key-info data whose constructors pass straight to the base class, plus virtual class
 * constructors. Each create(c, ...) looks up a static create__fpcvirtualclassmethod__ with a
 * matching parameter list on the class c and calls it through a private proc-var wrapper. The
 * wrapper packs the arguments into an Object array and casts the returned object back to this
 * type. The create__fpcvirtualclassmethod__ bodies shown here ignore c and always construct this
 * exact class.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLKeyInfoAsymmetricData extends TElXMLKeyInfoData
{
  
  public TElXMLKeyInfoAsymmetricData(boolean AOwnResources)
  {
    super(AOwnResources);
  }
  
  public TElXMLKeyInfoAsymmetricData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
  {
    super(AOwnResources, Manager, Prov);
  }
  
  /**
   * Body is empty, so construction relies only on the base class's no-argument constructor.
   */
  public TElXMLKeyInfoAsymmetricData()
  {
  }
  
  /**
   * Target of the reflective lookup in the two-argument create; the class argument is not used
   * here.
   */
  public static TElXMLKeyInfoAsymmetricData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoAsymmetricData> c, boolean AOwnResources)
  {
    TElXMLKeyInfoAsymmetricData result = null;
    result = new TElXMLKeyInfoAsymmetricData(AOwnResources);
    return result;
  }
  
  // virtual class constructor: resolves create__fpcvirtualclassmethod__ on the class c by reflection
  public static TElXMLKeyInfoAsymmetricData create(Class<? extends TElXMLKeyInfoAsymmetricData> c, boolean AOwnResources)
  {
    CreateProc pv = new CreateProc();
    TElXMLKeyInfoAsymmetricData result = null;
    // The parameter types, in declared order Class then boolean, select this two-argument overload
    // rather than the four-argument one during lookup.
    Class[] cs = new Class[2];
    Class[] cs1 = cs;
    cs1[0] = Class.class;
    cs1[1] = boolean.class;
    // A proc bound to c and the method name is built and deep-copied into pv, and pv is the one
    // invoked.
    new CreateProc(c, "create__fpcvirtualclassmethod__", cs).fpcDeepCopy(pv);
    result = pv.invoke(AOwnResources);
    return result;
  }
  
  public static TElXMLKeyInfoAsymmetricData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoAsymmetricData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
  {
    TElXMLKeyInfoAsymmetricData result = null;
    result = new TElXMLKeyInfoAsymmetricData(AOwnResources, Manager, Prov);
    return result;
  }
  
  // virtual class constructor: resolves create__fpcvirtualclassmethod__ on the class c by reflection
  public static TElXMLKeyInfoAsymmetricData create(Class<? extends TElXMLKeyInfoAsymmetricData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
  {
    CreateWithProviderProc pv = new CreateWithProviderProc();
    TElXMLKeyInfoAsymmetricData result = null;
    // The four types must match the four-argument factory's signature exactly, or the lookup will
    // not find it.
    Class[] cs = new Class[4];
    Class[] cs1 = cs;
    cs1[0] = Class.class;
    cs1[1] = boolean.class;
    cs1[2] = TElCustomCryptoProviderManager.class;
    cs1[3] = TElCustomCryptoProvider.class;
    new CreateWithProviderProc(c, "create__fpcvirtualclassmethod__", cs).fpcDeepCopy(pv);
    result = pv.invoke(AOwnResources, Manager, Prov);
    return result;
  }
  
  /**
   * Wraps the reflected two-argument factory; invoke boxes the boolean into a one-element argument
   * array.
   */
  private static final class CreateProc extends FpcBaseProcVarType
  {
    public CreateProc(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    
    public CreateProc(TMethod meth)
    {
      super(meth);
    }
    
    public CreateProc()
    {
    }
    
    public final TElXMLKeyInfoAsymmetricData invoke(boolean AOwnResources)
    {
      TElXMLKeyInfoAsymmetricData result = null;
      Object[] os = new Object[1];
      os[0] = AOwnResources;
      // The cast raises ClassCastException if the resolved method returns an object of another
      // type.
      result = (TElXMLKeyInfoAsymmetricData)invokeObjectFunc(os);
      return result;
    }
  }
  
  /**
   * Counterpart of CreateProc for the factory that also takes a manager and a provider; the three
   * values are passed in that order.
   */
  private static final class CreateWithProviderProc extends FpcBaseProcVarType
  {
    public CreateWithProviderProc(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    
    public CreateWithProviderProc(TMethod meth)
    {
      super(meth);
    }
    
    public CreateWithProviderProc()
    {
    }
    
    public final TElXMLKeyInfoAsymmetricData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
    {
      TElXMLKeyInfoAsymmetricData result = null;
      Object[] os = new Object[3];
      Object[] os1 = os;
      os1[0] = AOwnResources;
      os1[1] = Manager;
      os1[2] = Prov;
      result = (TElXMLKeyInfoAsymmetricData)invokeObjectFunc(os);
      return result;
    }
  }
  
}
