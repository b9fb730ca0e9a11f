/*
 * Base for WS-Security token elements whose Id is read and written through the wsu helper
 * functions on the XML element already loaded into the token. Getting or setting the Id before an
 * element is present throws an error. Two create overloads dispatch through proc vars to a static
 * factory on the given class: one takes only a name, the other also takes a parent element.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLWSSEBaseToken extends TElXMLWSSEElement
{
    /**
     * Reads the Id from FXMLElement on every call instead of caching it, so the result follows the
     * element's current attribute.
     */
    public final String getID()
    {
        String result = "";
        if (FXMLElement != null)
            result = SBXMLWSSCore.wsuGetElementId(FXMLElement);
        else
            throw new EElXMLWSSError(729346, "Token is not loaded");
        return result;
    }

    /**
     * Writes straight to the loaded element and raises the same error as getID when no element is
     * loaded.
     */
    public final void setID(String Value)
    {
        if (FXMLElement != null)
            SBXMLWSSCore.wsuSetElementId(FXMLElement, Value);
        else
            throw new EElXMLWSSError(729346, "Token is not loaded");
    }

    public TElXMLWSSEBaseToken()
    {
    }

    public TElXMLWSSEBaseToken(String AName)
    {
        super(AName);
    }

    public TElXMLWSSEBaseToken(TElXMLDOMElement ParentElement)
    {
        super(ParentElement);
    }

    public TElXMLWSSEBaseToken(TElXMLDOMElement ParentElement, String AName)
    {
        super(ParentElement, AName);
    }

    /**
     * Factory that create finds by name; it builds a token from the name alone.
     */
    public static TElXMLWSSEBaseToken create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEBaseToken> type, String AName)
    {
        TElXMLWSSEBaseToken result = null;
        result = new TElXMLWSSEBaseToken(AName);
        return result;
    }

    // Dispatches to the virtual constructor of the given class
    public static TElXMLWSSEBaseToken create(Class<? extends TElXMLWSSEBaseToken> type, String AName)
    {
        // Binds the proc var to the class and method name, with argTypes starting with Class. It
        // is then deep-copied into createProc and invoked with just the name.
        NameCreateProcVar createProc = new NameCreateProcVar();
        TElXMLWSSEBaseToken result = null;
        Class argTypes[] = new Class []{Class.class, String.class};
        new NameCreateProcVar(type, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(createProc);
        result = createProc.invoke(AName);
        return result;
    }

    public static TElXMLWSSEBaseToken create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEBaseToken> type, TElXMLDOMElement ParentElement, String AName)
    {
        TElXMLWSSEBaseToken result = null;
        result = new TElXMLWSSEBaseToken(ParentElement, AName);
        return result;
    }

    // Dispatches to the virtual constructor of the given class
    public static TElXMLWSSEBaseToken create(Class<? extends TElXMLWSSEBaseToken> type, TElXMLDOMElement ParentElement, String AName)
    {
        // Uses the same dispatch as the name-only overload but selects the factory whose parameter
        // types include the parent element.
        ParentCreateProcVar createProc = new ParentCreateProcVar();
        TElXMLWSSEBaseToken result = null;
        Class argTypes[] = new Class []{Class.class, TElXMLDOMElement.class, String.class};
        new ParentCreateProcVar(type, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(createProc);
        result = createProc.invoke(ParentElement, AName);
        return result;
    }

    /**
     * invoke packs the name into a one-element array and casts the returned object to the token
     * type.
     */
    private static final class NameCreateProcVar extends FpcBaseProcVarType
    {
        public NameCreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public NameCreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public NameCreateProcVar()
        {
        }

        public final TElXMLWSSEBaseToken invoke(String AName)
        {
            TElXMLWSSEBaseToken result = null;
            Object[] args = new Object[] {AName};
            result = (TElXMLWSSEBaseToken)invokeObjectFunc(args);
            return result;
        }
    }

    /**
     * Wrapper for the parent-and-name factory; invoke passes both values in that order.
     */
    private static final class ParentCreateProcVar extends FpcBaseProcVarType
    {
        public ParentCreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public ParentCreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public ParentCreateProcVar()
        {
        }

        public final TElXMLWSSEBaseToken invoke(TElXMLDOMElement ParentElement, String AName)
        {
            TElXMLWSSEBaseToken result = null;
            Object[] args = new Object[] {ParentElement, AName};
            result = (TElXMLWSSEBaseToken)invokeObjectFunc(args);
            return result;
        }
    }

}
