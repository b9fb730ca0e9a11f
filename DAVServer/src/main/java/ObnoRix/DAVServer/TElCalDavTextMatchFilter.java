/*
 * A text-match filter preset for CalDAV. Its constructor overwrites the collation and namespace
 * fields inherited from TElWebDAVTextMatchFilter with ASCII collation and the CalDAV namespace
 * URN. The static create builds a proc var naming create__fpcvirtualclassmethod__ on the given
 * class and invokes it with the parent filter, and that method constructs the filter.
 */
package ObnoRix.DAVServer;

import ObnoRix.DAVCommon.TElWebDAVFilter;
import ObnoRix.DAVCommon.TElWebDAVTextMatchFilter;
import ObnoRix.DAVCommon.TSBWebDAVFilterTextMatchCollation;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElCalDavTextMatchFilter extends TElWebDAVTextMatchFilter 
{
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
	    public CreateProcVar(Object inst, String methodName, Class<?>[] argTypes) {
	        super(inst, methodName, argTypes);
	    }
	
	    public CreateProcVar(TMethod meth) {
	        super(meth);
	    }
	    
	    public CreateProcVar() { super(); }
	
	    /**
	     * Packs Parent as the only argument and casts the call's result to
	     * TElCalDavTextMatchFilter. A result of any other type throws ClassCastException.
	     */
	    public final TElCalDavTextMatchFilter invoke(TElWebDAVFilter Parent)
	    {
	        TElCalDavTextMatchFilter result = null;
	        Object[] args = new Object[1];
	        args[0] = Parent;
	        result = (TElCalDavTextMatchFilter) invokeObjectFunc(args);
	        return result;
	    }
	
	}

	public TElCalDavTextMatchFilter(TElWebDAVFilter Parent) {
		super(Parent);
		// Runs after super(Parent), so these values replace whatever the base constructor set.
		super.FCollation = TSBWebDAVFilterTextMatchCollation.wdfcAscii;
		super.FNS = "urn:ietf:params:xml:ns:caldav";
	}

	public void Destroy()  {
		super.Destroy();
	}
	
	public TElCalDavTextMatchFilter() { super(); }

	// Dispatches to create__fpcvirtualclassmethod__ through a proc var bound to the given class
	public static TElCalDavTextMatchFilter create(Class clazz, TElWebDAVFilter Parent)  {
	    CreateProcVar procVar = new CreateProcVar();
	    TElCalDavTextMatchFilter result = null;
	    // Builds a temporary proc var bound to clazz and the named method, then copies it into
	    // procVar, which is invoked next.
	    new CreateProcVar(clazz, "create__fpcvirtualclassmethod__", 
	            new Class[]{Class.class, TElWebDAVFilter.class}).fpcDeepCopy(procVar);
	    result = procVar.invoke(Parent);
	    return result;
	}
	
	public static TElCalDavTextMatchFilter create__fpcvirtualclassmethod__(Class clazz, TElWebDAVFilter Parent)  {
	    TElCalDavTextMatchFilter _Result = null;
	    _Result = new TElCalDavTextMatchFilter(Parent);
	    return _Result;
	}

}
