/*
 * Specializes the directory-info container for calendar data: it accepts only an exact
 * BEGIN:VCALENDAR / END:VCALENDAR marker pair and only version "2.0", and names the component
 * VCALENDAR on construction. The static create method looks up a method named
 * create__fpcvirtualclassmethod__ on the class passed in, through a procedure-variable wrapper,
 * and returns what that call builds.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElVCalendar extends TElDirInfo
{

    
    @Override
    protected boolean doCheckHeaderAndFooter(String Header, String Footer) {
    	boolean result = false;

    	// Both markers must match exactly; a correct header with a wrong footer, or the reverse,
    	// is rejected.
    	if (!SBStrUtils.stringEquals(Header, "BEGIN:VCALENDAR") || !SBStrUtils.stringEquals(Footer, "END:VCALENDAR")) {
    	  result = false;
    	}
    	else {
    	  result = true;
    	}
    	return result;
      }
    
    @Override
    protected boolean doCheckVersion(String Version) {
    	boolean result = false;

    	int i = 0;
    	// Only the exact string "2.0" passes; any other value, such as "1.0", yields false.
    	result = SBStrUtils.stringEquals(Version, "2.0");

    	return result;
      }

    
    public TElVCalendar() {
    	super();

    	// Assigned after super() returns, so this is the name the object starts with whatever the
    	// base constructor set.
    	FName = "VCALENDAR";
      }
    
    @Override
    public void Destroy() {
    	super.Destroy();
      }

	
    public static TElVCalendar create__fpcvirtualclassmethod__(java.lang.Class cls)
    {
        TElVCalendar result = null;
        result = new TElVCalendar();
        return result;
    }

    public static TElVCalendar create(java.lang.Class cls)
    {
        // pv starts empty and receives a deep copy of the wrapper bound to cls; invoke then calls
        // it with no arguments and casts the result.
        CreateProcVar pv = new CreateProcVar();
        Class[] argTypes = new Class[] { Class.class };
        // bind the virtual class constructor of the given class by name
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        TElVCalendar result = pv.invoke();
        return result;
    }

    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateProcVar()
        {
        }

        public final TElVCalendar invoke()
        {
            TElVCalendar result = null;
            Object[] args = new Object[0];
            result = (TElVCalendar) invokeObjectFunc(args);
            return result;
        }
    }
    
}
