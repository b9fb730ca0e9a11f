/*
 * Defines the abstract base for XML signature transforms: it keeps the transform's algorithm URI
 * and the buffers a transform produces (raw bytes, a node, a node list and reference nodes), and
 * reads and writes the dsig Transform element around them. loadFromXML clears the object, takes
 * the Algorithm attribute and checks it through isTransformAlgorithmSupported. saveToXML does the
 * reverse, emitting a Transform element that carries the current URI. The class-level methods
 * (create, getDefaultTransformAlgorithmURI, isTransformAlgorithmSupported) take a class object and
 * forward to a static method named with the __fpcvirtualclassmethod__ suffix, so the lookup
 * follows the class that is passed in. Subclasses supply the three transformData overloads.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public abstract class TElXMLTransform extends TElXMLCustomElement
{

	/**
	 * Output of the byte-oriented transform; set to an empty array by the constructor and by
	 * clearData.
	 */
	protected byte[] FTransformedData;
	protected String FTransformAlgorithmURI;

	/**
	 * Starts empty; clearData and the constructor empty it again.
	 */
	protected EnumSet<TSBXMLTransformProperty> FTransformProperties =  EnumSet.noneOf(TSBXMLTransformProperty.class);
	protected TElXMLDOMNode FTransformedNode;
	protected TElXMLDOMNodeList FTransformedNodes;
	protected TElXMLDOMNode[] FReferenceNodes;
	protected TElXMLDOMNode FReferenceNode;
	/**
	 * Freed only in Destroy, not in clearData, so a loaded document outlives any number of
	 * clearData calls.
	 */
	protected TElXMLDOMDocument FLoadedDocument;

	/**
	 * Resets every output and reference field, and also drops the algorithm URI and the property
	 * set.
	 */
	protected void clearData()
    {
        {
            // Each block wraps the field in a one-element array so the helper can replace the
            // reference, then writes ref[0] back; if the write-back were skipped, the field would
            // keep the old value.
            byte[][] ref = new byte[1][];
            system.fpc_initialize_array_dynarr(ref,0);
            ref[0] = FTransformedData;
            SBUtils.setLength(ref,0);
            FTransformedData = ref[0];
        };
        {
            Object[] ref = new Object[1];
            ref[0] = FTransformedNode;
            // The transformed node and node list are freed here, so this object owns them;
            // reference nodes are only dropped, never freed.
            SBUtils.freeAndNil(ref);
            FTransformedNode = (TElXMLDOMNode) ref[0];
        };
        {
            Object[] ref = new Object[1];
            ref[0] = FTransformedNodes;
            SBUtils.freeAndNil(ref);
            FTransformedNodes = (TElXMLDOMNodeList) ref[0];
        };
        FReferenceNode = null;
        {
            TElXMLDOMNode[][] ref = new TElXMLDOMNode[1][];
            system.fpc_initialize_array_dynarr(ref,0);
            ref[0] = FReferenceNodes;
            SBXMLTransform.setLength(ref,0);
            FReferenceNodes = ref[0];
        };
        {
            String[] ref = new String[1];
            system.fpc_initialize_array_unicodestring(ref,0);
            ref[0] = FTransformAlgorithmURI;
            SBUtils.releaseString(ref);
            FTransformAlgorithmURI = ref[0];
        };
        // Copies an empty set into FTransformProperties, leaving it with no properties.
        system.fpc_enumset_copy(EnumSet.noneOf(TSBXMLTransformProperty.class),FTransformProperties);
    }

    /**
     * The base version produces no copy and always returns null, so callers must allow for a null
     * clone.
     */
    protected TElXMLTransform clone_2()
    {
	    TElXMLTransform result = null;
        result = null;
        return result;
    }

    /**
     * The base version never merges another transform into this one and reports false.
     */
    protected boolean concatTransforms(TElXMLTransform Transform)
    {
	    boolean result;
        result = false;
        return result;
    }

	public TElXMLTransform()
    {
        // Passes the runtime class, so the default URI is looked up for the concrete subclass
        // being built rather than for this base class.
        FTransformAlgorithmURI = getDefaultTransformAlgorithmURI(this.getClass());
        system.fpc_enumset_copy(EnumSet.noneOf(TSBXMLTransformProperty.class),FTransformProperties);
        {
            byte[][] ref = new byte[1][];
            system.fpc_initialize_array_dynarr(ref,0);
            ref[0] = FTransformedData;
            SBUtils.setLength(ref,0);
            FTransformedData = ref[0];
        };
        {
            TElXMLDOMNode[][] ref = new TElXMLDOMNode[1][];
            system.fpc_initialize_array_dynarr(ref,0);
            ref[0] = FReferenceNodes;
            SBXMLTransform.setLength(ref,0);
            FReferenceNodes = ref[0];
        };
        FTransformedNode = null;
        FTransformedNodes = null;
        FReferenceNode = null;
        FLoadedDocument = null;
    }

	/**
	 * Order matters: owned outputs are released first, then the loaded document, and the parent
	 * teardown runs last.
	 */
	public void Destroy()
    {
        clearData();
        {
            Object[] ref = new Object[1];
            ref[0] = FLoadedDocument;
            SBUtils.freeAndNil(ref);
            FLoadedDocument = (TElXMLDOMDocument) ref[0];
        };
        super.Destroy();
    }

	public String getTransformAlgorithmURI(){
        return FTransformAlgorithmURI;
    }
	/**
	 * Stores the string as given, with no check against isTransformAlgorithmSupported; only
	 * loadFromXML validates the URI.
	 */
	public void setTransformAlgorithmURI(String Value)
	{
		FTransformAlgorithmURI = Value;
	}

    //FreePascal transpiler generated method
    public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLTransform> cls)
    {
        // The base default is the empty XML string, so a class that resolves to this version
        // starts with no algorithm.
        String result = "";
        result = SBXMLDefs.EmptyXMLString;
        return result;
    }

    //FreePascal transpiler generated method
    public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLTransform> cls, String Algorithm)
    {
        // The base answer is false, so a class that resolves to this version makes loadFromXML
        // reject every algorithm with error 725508.
        return false;
    }

	public void clear()
    {
        // Unlike clearData, this leaves the transformed outputs and the reference nodes in place
        // and resets only the URI.
        super.clear();
        FTransformAlgorithmURI = SBXMLDefs.EmptyXMLString;
    }

	public void loadFromXML(TElXMLDOMElement Element)
    {
        // Clearing first means a failed load, whether from a null element or a bad algorithm,
        // still leaves the previous URI gone.
        clear();
        if (Element != null) {
            // The element is stored before the algorithm check, so after a 725508 error
            // FXMLElement still points at the rejected element.
            super.FXMLElement = Element;
            FTransformAlgorithmURI = Element.getAttribStrings("Algorithm");
            if (!isTransformAlgorithmSupported(this.getClass(),FTransformAlgorithmURI))
                throw new EElXMLTransformError(725508, "Bad transform algorithm.");
        }
        else
            throw new EElXMLTransformError(725003, "No XML element available.");
    }

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
	    TElXMLDOMElement result = null;
        if (Document != null) {
            result = Document.createElementNS("http:/"+"/www.w3.org/2000/09/xmldsig#","Transform");
            // Each save rebinds this object to the element it just created, replacing any element
            // taken by loadFromXML.
            super.FXMLElement = result;
            result.setAttribStrings("Algorithm",FTransformAlgorithmURI);
        }
        else
            throw new EElXMLTransformError(725002, "No XML document available.");
        return result;
    }

	/**
	 * Byte-input form. The short result is a status whose values are defined by the subclasses.
	 */
	public abstract short transformData(byte[] data);
	/**
	 * Node-to-node form: reads inputNode and writes into the outputNode supplied by the caller.
	 */
	public abstract short transformData(TElXMLDOMNode inputNode, TElXMLDOMNode outputNode);
	/**
	 * List form: takes a node list and fills the given array of output nodes.
	 */
	public abstract short transformData(TElXMLDOMNodeList nodeList, TElXMLDOMNode[] outputNodes);
	public byte[] getTransformedData(){
        return FTransformedData;
    }
	/**
	 * The array reference is stored directly, so later changes to it by the caller are seen
	 * through getTransformedData.
	 */
	public void setTransformedData(byte[] Value)
	{
		FTransformedData = Value;
	}

	public TElXMLDOMNode getTransformedNode(){
        return FTransformedNode;
    }
	public void setTransformedNode(TElXMLDOMNode Value)
	{
		FTransformedNode = Value;
	}

	public TElXMLDOMNodeList getTransformedNodes(){
        return FTransformedNodes;
    }
	public void setTransformedNodes(TElXMLDOMNodeList Value)
	{
		FTransformedNodes = Value;
	}

	public TElXMLDOMNode getReferenceNode(){
        return FReferenceNode;
    }
	public void setReferenceNode(TElXMLDOMNode Value)
	{
		FReferenceNode = Value;
	}

	public TElXMLDOMNode[] getReferenceNodes(){
        return FReferenceNodes;
    }
	/**
	 * Stored by reference. clearData later just drops it without freeing the nodes.
	 */
	public void setReferenceNodes(TElXMLDOMNode[] Value)
	{
		FReferenceNodes = Value;
	}

	//FreePascal transpiler generated method
    public static TElXMLTransform create__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLTransform> cls)
    {
        // The base factory yields null; a usable instance has to come from a class whose own
        // static create method resolves for the class passed in.
        TElXMLTransform result = null;
        return result;
    }

    //FreePascal transpiler generated method
    public static TElXMLTransform create(java.lang.Class<? extends TElXMLTransform> cls)
    {
        CreateProcVar pv = new CreateProcVar();
        TElXMLTransform result = null;
        new CreateProcVar(cls,"create__fpcvirtualclassmethod__",new java.lang.Class[]{Class.class}).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    //FreePascal transpiler generated method
    public static String getDefaultTransformAlgorithmURI(java.lang.Class<? extends TElXMLTransform> cls)
    {
        GetDefaultTransformAlgorithmURIProcVar pv = new GetDefaultTransformAlgorithmURIProcVar();
        String result = "";
        new GetDefaultTransformAlgorithmURIProcVar(cls,"getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__",new java.lang.Class[]{Class.class}).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    //FreePascal transpiler generated method
    public static boolean isTransformAlgorithmSupported(java.lang.Class<? extends TElXMLTransform> cls, String Algorithm)
    {
        IsTransformAlgorithmSupportedProcVar pv = new IsTransformAlgorithmSupportedProcVar();
        boolean result = false;
        // The parameter types listed (Class, String) must match the static method's signature
        // exactly, or the method named here cannot be found.
        new IsTransformAlgorithmSupportedProcVar(cls,"isTransformAlgorithmSupported__fpcvirtualclassmethod__",new java.lang.Class[]{Class.class,String.class}).fpcDeepCopy(pv);
        result = pv.invoke(Algorithm);
        return result;
    }

	//FreePascal transpiler generated type definition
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
            super();
        }

        public final TElXMLTransform invoke()
        {
           TElXMLTransform result = null;
           Object[] args = new Object[]{};
           args=args;
           // The untyped result is cast back to TElXMLTransform; a null from the target method
           // passes through unchanged.
           result = (TElXMLTransform)invokeObjectFunc(args);
           return result;
        }
    }
	//FreePascal transpiler generated type definition
    private static final class GetDefaultTransformAlgorithmURIProcVar extends FpcBaseProcVarType
    {

        public GetDefaultTransformAlgorithmURIProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public GetDefaultTransformAlgorithmURIProcVar(TMethod meth)
        {
            super(meth);
        }

        public GetDefaultTransformAlgorithmURIProcVar()
        {
            super();
        }

        public final String invoke()
        {
           String result = "";
           Object[] args = new Object[]{};
           args=args;
           result = (String)invokeObjectFunc(args);
           return result;
        }
    }
	//FreePascal transpiler generated type definition
    private static final class IsTransformAlgorithmSupportedProcVar extends FpcBaseProcVarType
    {

        public IsTransformAlgorithmSupportedProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public IsTransformAlgorithmSupportedProcVar(TMethod meth)
        {
            super(meth);
        }

        public IsTransformAlgorithmSupportedProcVar()
        {
            super();
        }

        public final boolean invoke(String Algorithm)
        {
           boolean result = false;
           Object[] args = new Object[]{Algorithm};
           // Unboxing the Boolean means a null result from the target method would raise a
           // NullPointerException here instead of returning false.
           result = (Boolean)invokeObjectFunc(args);
           return result;
        }
    }
}
