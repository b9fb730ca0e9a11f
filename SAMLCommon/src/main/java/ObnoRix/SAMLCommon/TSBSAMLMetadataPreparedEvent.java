package ObnoRix.SAMLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Procvar for a handler given the sender and a TElSAMLMetadata. invoke discards whatever
 * invokeObjectFunc returns.
 */
public final class TSBSAMLMetadataPreparedEvent extends FpcBaseProcVarType
{

    public TSBSAMLMetadataPreparedEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLMetadataPreparedEvent(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLMetadataPreparedEvent()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final void invoke(TObject Sender, TElSAMLMetadata Metadata) { Object[] args = new Object[2]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = Metadata; invokeObjectFunc(args); }; 

    public interface Callback
    {
        
        /**
         * The callback constructor binds by this exact name with TObject and TElSAMLMetadata;
         * change all three together.
         */
        void tsbsamlMetadataPreparedEventCallback(TObject Sender, TElSAMLMetadata Metadata);
    } 

    public TSBSAMLMetadataPreparedEvent(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlMetadataPreparedEventCallback", new Class[]{TObject.class, TElSAMLMetadata.class});
        bound.method.fpcDeepCopy(method);
    }

}
