/*
 * Builds a CardDAV text-match filter that sets Unicode collation and the CardDAV XML namespace on
 * inherited fields. The static create looks up create__fpcvirtualclassmethod__ by name on the
 * given class through a procedure variable and invokes it with Parent, returning the filter that
 * method constructs.
 */
package ObnoRix.DAVCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElCardDavTextMatchFilter extends TElWebDAVTextMatchFilter
{
  public void Destroy()

  {

    super.Destroy();
  }

  public static TElCardDavTextMatchFilter create__fpcvirtualclassmethod__(Class<? extends TElCardDavTextMatchFilter> cls, TElWebDAVFilter Parent)
  {
    TElCardDavTextMatchFilter result;
    result = null;
    result = new TElCardDavTextMatchFilter(Parent);
    return result;
  }


  // Procedure variable used to dispatch the virtual class method by name
  private static final class ClassMethodProcVar
    extends FpcBaseProcVarType
  	{
    public ClassMethodProcVar (Object _Self, String name, Class[] args)
    {
      super(_Self, name, args);
    }
    public ClassMethodProcVar (TMethod _meth)
    {
      super(_meth);
    }
    public ClassMethodProcVar ()
    {
      super();
    }

    public final TElCardDavTextMatchFilter invoke(TElWebDAVFilter Parent)
    {
      return (TElCardDavTextMatchFilter) invokeObjectFunc(new Object[] { Parent });
    }
  }


  public static TElCardDavTextMatchFilter create(Class<? extends TElCardDavTextMatchFilter> cls, TElWebDAVFilter Parent)
  {
  	Class[] argTypes = {Class.class, TElWebDAVFilter.class};
    ClassMethodProcVar procVar = new ClassMethodProcVar();
    TElCardDavTextMatchFilter result = null;
    // The procedure variable is built from cls, the method name and argTypes, then deep-copied
    // into procVar, and only procVar is invoked. argTypes lists Class first to match the
    // class-method signature.
    new ClassMethodProcVar (cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
    result = procVar.invoke(Parent);
    return result;
  }


  public TElCardDavTextMatchFilter()
  {
  }

  public TElCardDavTextMatchFilter(TElWebDAVFilter Parent)

  {
    super(Parent);
    // These fields are set after super(Parent), so they replace any values the parent constructor
    // assigned.
    super.FCollation = TSBWebDAVFilterTextMatchCollation.wdfcUnicode;
    super.FNS = "urn:ietf:params:xml:ns:carddav";
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

  static
  {
    fpc_init_typed_consts_helper();
  }
}
