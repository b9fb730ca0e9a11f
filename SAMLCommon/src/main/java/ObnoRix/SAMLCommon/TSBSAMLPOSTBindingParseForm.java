/*
 * Wraps a bound method that takes a sender, two input strings and three TSBString objects, and
 * returns nothing. invoke packs all six arguments into an Object array in declared order and
 * passes it to invokeObjectFunc.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLPOSTBindingParseForm extends FpcBaseProcVarType
{

    public TSBSAMLPOSTBindingParseForm(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLPOSTBindingParseForm(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLPOSTBindingParseForm()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final void invoke(TObject Sender, String Html, String BodyName, TSBString URL, TSBString Body, TSBString RelayState) { Object[] args = new Object[6]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = Html; argsCopy[2] = BodyName; argsCopy[3] = URL; argsCopy[4] = Body; argsCopy[5] = RelayState; invokeObjectFunc(args); }; 

    public interface Callback
    {
        
        /**
         * Html and BodyName are plain Strings. URL, Body and RelayState are TSBString objects
         * handed over as the caller's own references, so any changes the handler makes to them are
         * what the caller sees after invoke returns.
         */
        void tsbsamlpostBindingParseFormCallback(TObject Sender, String Html, String BodyName, TSBString URL, TSBString Body, TSBString RelayState);
    } 

    public TSBSAMLPOSTBindingParseForm(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlpostBindingParseFormCallback", new Class[]{TObject.class, String.class, String.class, TSBString.class, TSBString.class, TSBString.class});
        bound.method.fpcDeepCopy(method);
    }

}
