/*
 * Base class for XAdES XML elements. Each instance holds a version number, an element name and a
 * namespace URI that the constructors compute from the version through
 * SBXMLAdES.getXAdESNamespaceURI. Subclasses such as TElXMLAnyType use FName and FNamespaceURI to
 * match elements when loading and to name them when saving. create builds an instance of a chosen
 * subclass by binding a VirtualCreateInvoker to that class's static
 * create__fpcvirtualclassmethod__ and calling it with the version, name and flag.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElXMLAdESElement extends TElXMLCustomElement
{
    /**
     * XAdES version passed to the constructors. It selects the namespace URI and is what
     * getXAdESVersion returns. The no-argument constructor leaves it at 0.
     */
    protected short FVersion;

    protected String FName;

    /**
     * Computed once by the constructors from the version. Nothing in this class changes it
     * afterwards, and assign does not copy it.
     */
    protected String FNamespaceURI;

    @Override
    public void Destroy()
    {
        String[] tmpStrVar2 = new String[1];
        tmpStrVar2[0] = FName;
        SBUtils.releaseString(tmpStrVar2);
        FName = tmpStrVar2[0];
        String[] tmpStrVar3 = new String[1];
        tmpStrVar3[0] = FNamespaceURI;
        SBUtils.releaseString(tmpStrVar3);
        FNamespaceURI = tmpStrVar3[0];
        super.Destroy();
    }

    /**
     * Copies only the element name, so version and namespace URI keep the values this object was
     * constructed with. TElXMLAnyType overrides this to also clone its value.
     */
    public void assign(TElXMLAdESElement Source)
    {
        FName = Source.FName;
    }

    public abstract boolean isEmpty()
    ;

    /**
     * The two shorter constructors pass false as the second argument of getXAdESNamespaceURI. Only
     * the three-argument form lets the caller choose that flag.
     */
    public TElXMLAdESElement(short AVersion)
    {
        FVersion = AVersion;
        FName = SBXMLDefs.EmptyXMLString;
        FNamespaceURI = SBXMLAdES.getXAdESNamespaceURI(FVersion, false);
    }

    public TElXMLAdESElement(short AVersion, String AName)
    {
        FVersion = AVersion;
        FName = AName;
        FNamespaceURI = SBXMLAdES.getXAdESNamespaceURI(FVersion, false);
    }

    public TElXMLAdESElement(short AVersion, String AName, boolean SupportedV141)
    {
        FVersion = AVersion;
        FName = AName;
        FNamespaceURI = SBXMLAdES.getXAdESNamespaceURI(FVersion, SupportedV141);
    }

    public short getXAdESVersion()
    {
        short result = 0;
        result = FVersion;
        return result;
    }

    /**
     * Leaves every field at its Java default: version 0, null name and null namespace.
     */
    public TElXMLAdESElement()
    {
    }

    public static TElXMLAdESElement create__fpcvirtualclassmethod__(Class<? extends TElXMLAdESElement> c,
            short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLAdESElement result = null;
        return result;
    }

    // Dispatches to create__fpcvirtualclassmethod__ of the given class through reflection
    public static TElXMLAdESElement create(Class<? extends TElXMLAdESElement> c, short AVersion, String AName,
            boolean SupportedV141)
    {
        // The invoker is bound to c and the method name with a Class, short, String, boolean
        // signature. It is copied into invoker by fpcDeepCopy and then called with the three
        // values, and the returned object is cast to TElXMLAdESElement.
        VirtualCreateInvoker invoker = new VirtualCreateInvoker();
        TElXMLAdESElement result = null;
        Class[] argTypes = new Class[4];
        argTypes[0] = Class.class;
        argTypes[1] = short.class;
        argTypes[2] = String.class;
        argTypes[3] = boolean.class;
        new VirtualCreateInvoker(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(invoker);
        result = invoker.invoke(AVersion, AName, SupportedV141);
        return result;
    }

    private static final class VirtualCreateInvoker extends FpcBaseProcVarType
    {
        public VirtualCreateInvoker(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualCreateInvoker(TMethod meth)
        {
            super(meth);
        }

        public VirtualCreateInvoker()
        {
        }

        public final TElXMLAdESElement invoke(short AVersion, String AName, boolean SupportedV141)
        {
            TElXMLAdESElement result = null;
            Object[] args = new Object[3];
            args[0] = AVersion;
            args[1] = AName;
            args[2] = SupportedV141;
            result = (TElXMLAdESElement) invokeObjectFunc(args);
            return result;
        }
    }
}
