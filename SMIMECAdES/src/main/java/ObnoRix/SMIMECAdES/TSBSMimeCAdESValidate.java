/*
 * Stores a callback that gets a sender and a CAdES signature processor for validation and invokes
 * it on demand. The target comes from an object with a method name and parameter types, from a
 * method pointer, or from a Callback implementation.
 */
package ObnoRix.SMIMECAdES;

import ObnoRix.PKI.TElCAdESSignatureProcessor;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSMimeCAdESValidate extends FpcBaseProcVarType
{
    public TSBSMimeCAdESValidate(Object inst, String methodName, Class [] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSMimeCAdESValidate(TMethod meth)
    {
        super(meth);
    }

    public TSBSMimeCAdESValidate()
    {
        super();
    }

    public final void invoke(TObject Sender, TElCAdESSignatureProcessor Processor)
    {
        // Builds the argument array in parameter order: the sender at index 0 and the processor at
        // index 1.
        Object [] args = new Object [2];
        args[0] = Sender;
        args[1] = Processor;
        invokeObjectFunc(args );
    }
    
    public static interface Callback
    {
    	void tsbsMimeCAdESValidateCallback(TObject Sender, TElCAdESSignatureProcessor Processor);
    }
    

    public TSBSMimeCAdESValidate(Callback intf)
    {
        // Binds to the Callback method by this exact name and signature, so renaming either one
        // breaks the binding.
        super(intf, "tsbsMimeCAdESValidateCallback", new Class[] { TObject.class, TElCAdESSignatureProcessor.class });
    }

}
