/*
 * Comparator for two Strings that compares the byte arrays from SBUtils.bytesOfString using
 * SBUtils.compareArr. Any operand that is not a String, including null, makes compare raise a
 * plain checked Exception through sneakyThrow.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

class TBinaryStrCompare extends TObject implements Comparator
{

    final public int compare(Object X, Object Y)
    {
        int result;
        
        result = 0;
        
        if (!(X instanceof String) || !(Y instanceof String))
            throw sneakyThrow(new Exception("Operands are not strings"));
                    
        result = SBUtils.compareArr(SBUtils.bytesOfString((String)((X instanceof String) ? X : null)), SBUtils.bytesOfString((String)((Y instanceof String) ? Y : null)));
        return result;
    }
    
    public TBinaryStrCompare()
    {
        super();
    }
    
    
    // Throws a checked exception from a method that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the original exception is rethrown unchanged,
        // and the RuntimeException return type lets callers write it as a throw statement.
        throw (T)thrown;
    }
    
}
