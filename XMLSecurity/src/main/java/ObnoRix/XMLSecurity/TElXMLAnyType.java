/*
 * Wraps one arbitrary XML element as an XAdES element. loadFromXML keeps a deep clone of a
 * matching element in FValue, and saveToXML writes it back either unchanged or renamed to FName.
 * The object owns FValue: setValue, assign, clear, loadFromXML (through clear) and Destroy free
 * the previous node before replacing or dropping it. Matching uses FName and FNamespaceURI from
 * the base class, and assign accepts only another TElXMLAnyType.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLAnyType extends TElXMLAdESElement
{
    protected TElXMLDOMNode FValue;

    /**
     * Frees the current node, then stores Value itself without cloning it. This object therefore
     * takes over Value and frees it on the next replace, clear or Destroy.
     */
    public final void setValue(TElXMLDOMNode Value)
    {
        Object[] tmpObjVar1 = new Object[1];
        tmpObjVar1[0] = FValue;
        SBUtils.freeAndNil(tmpObjVar1);
        FValue = (TElXMLDOMNode) tmpObjVar1[0];
        FValue = Value;
    }

    @Override
    public void Destroy()
    {
        Object[] tmpObjVar1 = new Object[1];
        tmpObjVar1[0] = FValue;
        SBUtils.freeAndNil(tmpObjVar1);
        FValue = (TElXMLDOMNode) tmpObjVar1[0];
        super.Destroy();
    }

    @Override
    public void assign(TElXMLAdESElement Source)
    {
        // Rejects a source of any other subclass with error 726275 before any field of this object
        // is changed.
        if( !(Source instanceof TElXMLAnyType) )
        {
            throw new EElXMLAdESError(726275, "Invalid type cast");
        }
        
        super.assign(Source);
        Object[] tmpObjVar2 = new Object[1];
        tmpObjVar2[0] = FValue;
        SBUtils.freeAndNil(tmpObjVar2);
        FValue = (TElXMLDOMNode) tmpObjVar2[0];
        // The source node is deep-cloned so that both objects own separate trees. A source without
        // a value leaves this one empty.
        TElXMLDOMNode SourceValue = ((TElXMLAnyType)Source).FValue;
        FValue = (SourceValue != null) ? SourceValue.cloneNode(true) : null;
    }

    @Override
    public void clear()
    {
        super.clear();
        Object[] tmpObjVar1 = new Object[1];
        tmpObjVar1[0] = FValue;
        SBUtils.freeAndNil(tmpObjVar1);
        FValue = (TElXMLDOMNode) tmpObjVar1[0];
    }

    @Override
    public boolean isEmpty()
    {
        boolean result = false;
        if( FValue != null )
        {
            result = false;
        }
        else
        {
            result = true;
        }
        return result;
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        // Clearing first means a rejected element leaves the object empty rather than still
        // holding its previous value.
        clear();
        if( Element != null )
        {
            // Local names are compared after lower-casing both sides, so an element named Foo
            // matches FName foo. The namespace URI must equal FNamespaceURI exactly as it was
            // derived from the version.
            if( !(Element instanceof TElXMLDOMElement) || 
                    (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()),SBStrUtils.lowerCase(FName)) != 0) || 
                    (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0) )
            {
                throw new EElXMLAdESError(725009, "Invalid XML element.");
            }
            
            FXMLElement = Element;
            // FValue holds the whole element, its own tag included, while FXMLElement keeps a
            // reference to the source element itself.
            FValue = Element.cloneNode(true);
        }
        else
        {
            throw new EElXMLAdESError(725003, "No XML element available.");
        }
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMNode Node = null;
        if( Document != null )
        {
            // With no name (null or zero length), the stored element is copied unchanged into
            // Document, or null is returned when there is no value.
            if( (((FName == null) ? 0 : FName.length()) <= 0) )
            {
                if( FValue == null )
                {
                    result = null;
                }
                else
                {
                    result = (TElXMLDOMElement) FValue.cloneNode(true, Document);
                }
            }
            else
            {
                // With a name, a new element FName in FNamespaceURI is created and only FValue's
                // child nodes are cloned under it, so the stored tag is replaced. For example,
                // loading Foo containing text x with FName foo saves foo containing x.
                result = Document.createElementNS(FNamespaceURI, FName);
                if( FValue != null )
                {
                    Node = FValue.getFirstChild();
                    while( Node != null )
                    {
                        result.appendChild(Node.cloneNode(true, Document));
                        Node = Node.getNextSibling();
                    }
                }
            }
            
            // Records the produced element, which is null in the case with no name and no value.
            FXMLElement = result;
        }
        else
        {
            throw new EElXMLAdESError(725002, "No XML document available.");
        }
        
        return result;
    }

    public TElXMLDOMNode getValue()
    {
        TElXMLDOMNode result = null;
        result = FValue;
        return result;
    }

    public TElXMLAnyType(short AVersion)
    {
        super(AVersion);
    }

    public TElXMLAnyType(short AVersion, String AName)
    {
        super(AVersion, AName);
    }

    public TElXMLAnyType(short AVersion, String AName, boolean SupportedV141)
    {
        super(AVersion, AName, SupportedV141);
    }

    public TElXMLAnyType()
    {
    }

    /**
     * Ignores c and always builds a TElXMLAnyType from the three values. create reaches this
     * method by its name.
     */
    public static TElXMLAnyType create__fpcvirtualclassmethod__(Class c, short AVersion,
            String AName, boolean SupportedV141)
    {
        TElXMLAnyType result = null;
        result = new TElXMLAnyType(AVersion, AName, SupportedV141);
        return result;
    }

    // Dispatches to create__fpcvirtualclassmethod__ of the given class through reflection
    public static TElXMLAnyType create(Class c, short AVersion, String AName,
            boolean SupportedV141)
    {
        VirtualCreateInvoker invoker = new VirtualCreateInvoker();
        TElXMLAnyType result = null;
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

        public final TElXMLAnyType invoke(short AVersion, String AName, boolean SupportedV141)
        {
            TElXMLAnyType result = null;
            Object[] args = new Object[3];
            args[0] = AVersion;
            args[1] = AName;
            args[2] = SupportedV141;
            result = (TElXMLAnyType) invokeObjectFunc(args);
            return result;
        }
    }
}
