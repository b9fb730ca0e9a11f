/*
 * Wraps a callback that takes a sender and a TElHTTPSClient so it can be stored and fired as a
 * proc var. invoke packs both arguments in parameter order into an Object array and hands them to
 * invokeObjectFunc.
 */
package ObnoRix.Cloud;

import ObnoRix.HTTPClient.TElHTTPSClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBDropboxBeforeRequestSigningEvent extends org.freepascal.rtl.FpcBaseProcVarType
{
    public final void invoke(TObject Sender, TElHTTPSClient HttpClient)
    {
        Object[] args = new Object[2];
        Object[] argsAlias = args;
        argsAlias[0] = Sender;
        // The client is passed as the same reference, so changes the callback makes to it remain
        // on the caller's client.
        argsAlias[1] = HttpClient;
        this.invokeObjectFunc(args);
    }

    public static interface Callback
    {
        public void tsbDropboxBeforeRequestSigningEventCallback(TObject Sender, TElHTTPSClient HttpClient);
    }

    public TSBDropboxBeforeRequestSigningEvent(Callback callback)
    {
        Class[] argTypes = new Class[2];
        Class[] argTypesAlias = argTypes;
        argTypesAlias[0] = TObject.class;
        argTypesAlias[1] = TElHTTPSClient.class;
        // Resolves the Callback method by name and the two types above, then deep-copies that
        // binding into this object's method.
        new FpcBaseProcVarType(callback, "tsbDropboxBeforeRequestSigningEventCallback", argTypes).method.fpcDeepCopy(super.method);
    }

    public TSBDropboxBeforeRequestSigningEvent()
    {
        super();
    }

    public TSBDropboxBeforeRequestSigningEvent(Object inst, String methodName, Class[] argTypes)
    {
        super(inst, methodName, argTypes);
    }

    public TSBDropboxBeforeRequestSigningEvent(TMethod meth)
    {
        super(meth);
    }
}
