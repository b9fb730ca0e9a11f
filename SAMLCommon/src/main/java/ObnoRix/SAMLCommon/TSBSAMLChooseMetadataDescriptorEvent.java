/*
 * Wraps a bound method that is called with a sender, an entity descriptor element and a
 * TSBBoolean, and returns nothing. invoke packs the three arguments into an Object array in
 * declared order and hands it to invokeObjectFunc. Stop reaches the handler as the same reference
 * the caller passed, so anything the handler changes on that object is visible to the caller
 * afterwards.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLChooseMetadataDescriptorEvent extends FpcBaseProcVarType
{

    public TSBSAMLChooseMetadataDescriptorEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLChooseMetadataDescriptorEvent(TMethod meth)
    {
        super(meth);
    }

    /**
     * Only the base class's no-argument constructor runs, so no target method is bound here.
     */
    public TSBSAMLChooseMetadataDescriptorEvent()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final void invoke(TObject Sender, TElSAMLEntityDescriptorElement Descriptor, TSBBoolean Stop) { Object[] args = new Object[3]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = Descriptor; argsCopy[2] = Stop; invokeObjectFunc(args); }; 

    public interface Callback
    {
        
        void tsbsamlChooseMetadataDescriptorEventCallback(TObject Sender, TElSAMLEntityDescriptorElement Descriptor, TSBBoolean Stop);
    } 

    public TSBSAMLChooseMetadataDescriptorEvent(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlChooseMetadataDescriptorEventCallback", new Class[]{TObject.class, TElSAMLEntityDescriptorElement.class, TSBBoolean.class});
        bound.method.fpcDeepCopy(method);
    }

}
