/*
 * Wraps a reflective method reference for a test that takes one char and returns a boolean. invoke
 * boxes the char, calls through invokeObjectFunc and unboxes the answer.
 */
package ObnoRix.XML;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TElXMLValidationFunc extends FpcBaseProcVarType {
    public TElXMLValidationFunc(Object inst, String methodName, Class[] argTypes) {
        super ( inst, methodName, argTypes );
    }

    public TElXMLValidationFunc(TMethod meth) {
        super(meth);
    }

    public TElXMLValidationFunc() {}
    
    public final boolean invoke(char ch) {
        boolean result = false;
        // Unboxing the Boolean throws NullPointerException if the target returns null.
        result = (Boolean)invokeObjectFunc(new Object[]{ch});
        return result;
    }
    
}
