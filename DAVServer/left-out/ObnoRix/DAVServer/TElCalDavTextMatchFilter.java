/*
 * Sets up a CalDAV text-match filter. The parent-taking constructor gives it ASCII collation and
 * the CalDAV namespace. `create` builds an instance through a per-class factory method: it binds
 * `create__fpcvirtualclassmethod__` by name on the requested class, stores the binding in the
 * nested proc type and invokes it with the parent. The no-argument constructor sets neither
 * default.
 */
package ObnoRix.DAVServer;

import ObnoRix.DAVCommon.TElWebDAVFilter;
import ObnoRix.DAVCommon.TElWebDAVTextMatchFilter;
import ObnoRix.DAVCommon.TSBWebDAVFilterTextMatchCollation;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
*
* Use this class to access the parameters of the text match filter.
*/
public class TElCalDavTextMatchFilter extends TElWebDAVTextMatchFilter {




    public TElCalDavTextMatchFilter(TElWebDAVFilter Parent)
  {
   super(Parent);

   // These defaults are set only here; an instance from the no-argument constructor keeps whatever
   // `FCollation` and `FNS` the base class gives it.
   FCollation = TSBWebDAVFilterTextMatchCollation.wdfcAscii;
   FNS = "urn:ietf:params:xml:ns:caldav";
  }

  public void Destroy()
  {
   super.Destroy();
  }


  public TElCalDavTextMatchFilter()
  {
      super();
  }

  public static TElCalDavTextMatchFilter create__fpcvirtualclassmethod__(Class<? extends TElCalDavTextMatchFilter> cls, TElWebDAVFilter Parent)
  {
      TElCalDavTextMatchFilter result = null;
      result = new TElCalDavTextMatchFilter( Parent);
      return result;
  }
  /**
   * The factory is looked up on `cls` rather than called directly, so which
   * `create__fpcvirtualclassmethod__` runs depends on the class passed in.
   */
  public static TElCalDavTextMatchFilter create(Class<? extends TElCalDavTextMatchFilter> cls,  TElWebDAVFilter Parent) {
     TElCalDavTextMatchFilter result;
     VirtualClassMethodProc proc = new VirtualClassMethodProc();
     Class[] t = {Class.class, TElWebDAVFilter.class};
     // resolves the class-specific factory method by name
     ((VirtualClassMethodProc) new VirtualClassMethodProc(cls, "create__fpcvirtualclassmethod__", t)).fpcDeepCopy(proc);

     result = proc.invoke( Parent);
     return result;
  }

  public static void fpc_init_typed_consts_helper() {
  }
  static
  {
     fpc_init_typed_consts_helper();
  }

  private static final class VirtualClassMethodProc extends FpcBaseProcVarType {
        public VirtualClassMethodProc(Object inst, String methodName, Class[] argumentTypes)
        {
                super(inst, methodName, argumentTypes);
        }

        public VirtualClassMethodProc(TMethod methDesc)
        {
                super(methDesc);
        }

        public VirtualClassMethodProc() {
                super();
        }

        public final TElCalDavTextMatchFilter invoke( TElWebDAVFilter Parent) {
                TElCalDavTextMatchFilter result = null;
                // The object returned by the bound method is cast to this type, so the bound
                // factory must produce a `TElCalDavTextMatchFilter` or a subclass of it.
                result = (TElCalDavTextMatchFilter) invokeObjectFunc(new Object[] {Parent});
                return result;
        }
  }

}
