package ObnoRix.SAMLCommon;

import ObnoRix.XMLSecurity.TElXMLSOAPMessage;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Procvar for a handler taking a sender and a TElXMLSOAPMessage. invoke returns nothing, so the
 * handler can act only on Msg itself.
 */
public final class TSBSAMLBeforeSOAPEnvelope extends FpcBaseProcVarType
{

    public TSBSAMLBeforeSOAPEnvelope(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBSAMLBeforeSOAPEnvelope(TMethod meth)
    {
        super(meth);
    }

    public TSBSAMLBeforeSOAPEnvelope()
    {
    }

    // To call the PLP signature, use the following syntax: obj.invoke(arg1, arg2, ...)
    public final void invoke(TObject Sender, TElXMLSOAPMessage Msg) { Object[] args = new Object[2]; Object[] argsCopy = args; argsCopy[0] = Sender; argsCopy[1] = Msg; invokeObjectFunc(args); }; 

    public interface Callback
    {
        
        /**
         * The callback constructor binds by this exact name and these parameter types; rename or
         * retype all of them together.
         */
        void tsbsamlBeforeSOAPEnvelopeCallback(TObject Sender, TElXMLSOAPMessage Msg);
    } 

    public TSBSAMLBeforeSOAPEnvelope(Callback callback)
    {
        // Bind the callback in a temporary procvar and copy its method into this instance
        FpcBaseProcVarType bound = new FpcBaseProcVarType(callback, "tsbsamlBeforeSOAPEnvelopeCallback", new Class[]{TObject.class, TElXMLSOAPMessage.class});
        // Only the copied method is kept; bound is a local and is dropped.
        bound.method.fpcDeepCopy(method);
    }

}
