/*
 * Holds a bound callback that takes a sender and a CAdES signature processor, so the call can be
 * stored and fired later. It can be built from an object plus a method name and parameter types,
 * from an existing method pointer, or from a Callback implementation.
 */
package ObnoRix.SMIMECAdES;

import ObnoRix.PKI.TElCAdESSignatureProcessor;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSMimeCAdESSign extends FpcBaseProcVarType
{
    public TSBSMimeCAdESSign(Object inst, String methodName, Class [] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSMimeCAdESSign(TMethod meth)
    {
        super(meth);
    }

    public TSBSMimeCAdESSign()
    {
        super();
    }

    public final void invoke(TObject Sender, TElCAdESSignatureProcessor Processor)
    {
        // Packs the arguments in the declared parameter order, with the sender first and the
        // processor second.
        Object [] args = new Object [2];
        args[0] = Sender;
        args[1] = Processor;
        invokeObjectFunc(args );
    }
    
    public static interface Callback
    {
    	void tsbsMimeCAdESSignCallback(TObject Sender, TElCAdESSignatureProcessor Processor);
    }
    

    public TSBSMimeCAdESSign(Callback intf)
    {
        // This name and these parameter classes must match the Callback method exactly, or the
        // bound method cannot be found.
        super(intf, "tsbsMimeCAdESSignCallback", new Class[] { TObject.class, TElCAdESSignatureProcessor.class });
    }

}
