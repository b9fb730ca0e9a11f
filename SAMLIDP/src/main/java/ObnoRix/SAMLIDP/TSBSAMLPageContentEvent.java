/*
 * Wraps a page-content handler, which takes a sender, HTTP request and response parameters, a byte
 * array and a TSBInteger, as a procedure-variable object. The Callback constructor binds the
 * interface method by its name and five parameter classes, and invoke later packs its arguments
 * into one array in that same order for the base class to dispatch.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.TSBInteger;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBSAMLPageContentEvent extends FpcBaseProcVarType
{

    public interface Callback
    {
        public void tsbsamlPageContentEventCallback( TObject Sender, TElHTTPServerRequestParams Request, TElHTTPServerResponseParams Response, byte[] Content, TSBInteger Size );
    }

    public TSBSAMLPageContentEvent(Callback callback)
    {
        super();
        // bind the callback through a temporary proc var and copy its method into this one
        new FpcBaseProcVarType(callback, "tsbsamlPageContentEventCallback", new Class[] { TObject.class, TElHTTPServerRequestParams.class, TElHTTPServerResponseParams.class, byte[].class, TSBInteger.class }).method.fpcDeepCopy(method);
    }

    /**
     * Binds a method of any object, so methodName and argTypes must describe that method's
     * signature in the same way the Callback constructor does.
     */
    public TSBSAMLPageContentEvent(Object obj, String methodName, Class[] argTypes)
    {
        super(obj, methodName, argTypes);
    }

    public TSBSAMLPageContentEvent(TMethod m)
    {
        super(m);
    }

    public TSBSAMLPageContentEvent()
    {
        super();
    }

    public final void invoke(TObject Sender, TElHTTPServerRequestParams Request, TElHTTPServerResponseParams Response, byte[] Content, TSBInteger Size)
    {
        invokeObjectFunc(new Object[] { Sender, Request, Response, Content, Size });
    }

}
