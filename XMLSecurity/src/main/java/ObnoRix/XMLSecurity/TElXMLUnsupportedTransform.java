/*
 * Represents a transform that cannot be applied. It records the algorithm URI and XML element so
 * it can be cloned, reports every algorithm as supported and has no default URI. Saving and every
 * transformData overload throw the same error. create goes through a proc var bound to the class's
 * static factory.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLUnsupportedTransform extends TElXMLTransform
{
    /**
     * The copy shares the same XML element reference and algorithm URI; its transform properties
     * come from its own constructor.
     */
    protected TElXMLTransform clone_2()
    {
        TElXMLTransform result = null;
        result = new TElXMLUnsupportedTransform();
        result.FTransformAlgorithmURI = super.FTransformAlgorithmURI;
        result.setXMLElement(FXMLElement);
        return result;
    }

    public TElXMLUnsupportedTransform()
    {
        // Copies an empty set into the inherited properties, so this transform declares none.
        system.fpc_enumset_copy(EnumSet.noneOf(TSBXMLTransformProperty.class), super.FTransformProperties);
    }

    public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class type)
    {
        String result = "";
        result = SBXMLDefs.EmptyXMLString;
        return result;
    }

    /**
     * Returns true for any algorithm string, so this class accepts whatever URI it is given.
     */
    public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class type, String Algorithm)
    {
        boolean result = false;
        result = true;
        return result;
    }

    /**
     * Throws unconditionally, so this transform can never be written back to a document.
     */
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        throw new EElXMLTransformError(725507, "Unsupported transform.");
    }

    /**
     * Each transformData overload throws the same error without touching its input.
     */
    public short transformData(byte[] Data)
    {
        short result = 0;
        throw new EElXMLTransformError(725507, "Unsupported transform.");
    }

    public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
    {
        short result = 0;
        throw new EElXMLTransformError(725507, "Unsupported transform.");
    }

    public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode Reference[])
    {
        short result = 0;
        throw new EElXMLTransformError(725507, "Unsupported transform.");
    }

    public static TElXMLUnsupportedTransform create__fpcvirtualclassmethod__(Class type)
    {
        TElXMLUnsupportedTransform result = null;
        result = new TElXMLUnsupportedTransform();
        return result;
    }

    // Dispatches to the virtual constructor of the given class
    public static TElXMLUnsupportedTransform create(Class type)
    {
        // Binds a proc var to create__fpcvirtualclassmethod__ on the given class, deep-copies it
        // into createProc, and invokes it with no further arguments.
        CreateProcVar createProc = new CreateProcVar();
        TElXMLUnsupportedTransform result = null;
        Class argTypes[] = new Class []{Class.class};
        new CreateProcVar(type, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(createProc);
        result = createProc.invoke();
        return result;
    }

    /**
     * Delegates to the base class's static method and passes the given class through.
     */
    public static String getDefaultTransformAlgorithmURI(Class type)
    {
        String result = "";
        result = TElXMLTransform.getDefaultTransformAlgorithmURI(type);
        return result;
    }

    public static boolean isTransformAlgorithmSupported(Class type, String Algorithm)
    {
        boolean result = false;
        result = TElXMLTransform.isTransformAlgorithmSupported(type, Algorithm);
        return result;
    }

    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateProcVar()
        {
        }

        public final TElXMLUnsupportedTransform invoke()
        {
            TElXMLUnsupportedTransform result = null;
            Object[] args = new Object[0];
            result = (TElXMLUnsupportedTransform)invokeObjectFunc(args);
            return result;
        }
    }

}
