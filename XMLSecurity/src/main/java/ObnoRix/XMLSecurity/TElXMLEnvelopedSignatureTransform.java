/*
 * Implements the enveloped-signature transform, which copies input XML while leaving out
 * ds:Signature elements. Bytes are parsed into FLoadedDocument and passed to the node overload.
 * When the node is a document element, that overload forwards all the document's children to the
 * list overload. Each node goes through transformNode, which deep-clones it unless hasSignature
 * finds a Signature inside, in which case cloneWithoutSignature rebuilds it without that
 * Signature. In strict mode only a Signature that encloses this transform's own element counts,
 * and a TransformFrame carries the transform instance into the static helpers so they can read its
 * strict mode and element.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLEnvelopedSignatureTransform extends TElXMLTransform 
{  
  
  /**
   *  When true, only a signature that contains this transform's element is treated as the enveloped signature
   */
  protected boolean FStrictMode;	

  /**
   * The copy shares the same XMLElement reference rather than a cloned tree, and keeps the
   * algorithm URI and strict mode.
   */
  protected TElXMLTransform clone_2()
	{
		TElXMLTransform result = null;
		result = new TElXMLEnvelopedSignatureTransform();
		result.FTransformAlgorithmURI = FTransformAlgorithmURI;
		result.setXMLElement(FXMLElement);
		((TElXMLEnvelopedSignatureTransform)(result)).FStrictMode = FStrictMode;
		return result;
	}

	/**
	 * Only another enveloped-signature transform can be merged; any other transform type yields
	 * false.
	 */
	protected boolean concatTransforms(TElXMLTransform Transform)
	{
		boolean result = false;
		if (!(Transform instanceof TElXMLEnvelopedSignatureTransform))
    {
			result = false;
			return result;
		}

		result = true;
		return result;
	}

	public TElXMLEnvelopedSignatureTransform ()
	{
		super();
		// EnumSet.range includes every property declared between tpConcatenate and
		// tpC14NCommutative, so it depends on the enum's declaration order.
		system.fpc_enumset_copy(EnumSet.range(TSBXMLTransformProperty.tpConcatenate, TSBXMLTransformProperty.tpC14NCommutative), super.FTransformProperties);
		// The shared default is read once here, so later calls to setDefaultStrictMode do not
		// change instances that already exist.
		FStrictMode = SBXMLTransform.DefaultEnvelopedSignatureTransformStrictMode;
	}

  public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class c)
  {
		String result = "";
		result = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
		return result;
	}

  public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class c, String Algorithm)
  {
		boolean result = false;
		if (system.fpc_unicodestr_compare_equal(Algorithm, "http://www.w3.org/2000/09/xmldsig#enveloped-signature") != 0)
    {
			result = false;
			return result;
		}

		result = true;
		return result;
	}

  public static boolean getDefaultStrictMode(Class<? extends TElXMLEnvelopedSignatureTransform> c)
  {
		boolean result = false;
		result = SBXMLTransform.DefaultEnvelopedSignatureTransformStrictMode;
		return result;
	}

  /**
   * Changes a static value shared by every later instance; the class argument is not used.
   */
  public static void setDefaultStrictMode(Class<? extends TElXMLEnvelopedSignatureTransform> c, boolean Value)
  {
		SBXMLTransform.DefaultEnvelopedSignatureTransformStrictMode = Value;
	}
 
  public boolean getStrictMode()
  {
    return FStrictMode;
  }

  public void setStrictMode(boolean Value)
  {
    FStrictMode = Value;
  }

  public short transformData(byte[] Data)
	{
		short result = 0;
		clearData();
		result = SBXMLTransform.tdtBinary;
		try
    {
      // Any document loaded by an earlier call is freed before the new data is parsed.
      Object[] documentRef = new Object[]{ FLoadedDocument };
      SBUtils.freeAndNil(documentRef);
      FLoadedDocument = (TElXMLDOMDocument)documentRef[0];
			FLoadedDocument = SBXMLTransform.loadDocumentFromData(Data);
			// The node overload's result replaces tdtBinary, so a successful call returns tdtNode
			// or tdtNodes.
			result = transformData(FLoadedDocument.getDocumentElement(), null);
		}
		catch (Exception E)
		{
      // The handler's answer decides whether the exception is wrapped in an EElXMLTransformError
      // or rethrown unchanged.
      if (!SBUtils.defaultExceptionHandler(E))
				throw new EElXMLTransformError(725514, "Cann't apply {0} transform to binary data. ({1})", "Enveloped Signature", E.getMessage());
      else
        throw E;
    }
		return result;
	}

	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		short result = 0;
		clearData();
		result = SBXMLTransform.tdtNode;
		// A null Node returns tdtNode and leaves no transformed node after clearData.
		if (Node == null)
    {
			return result;
		}

		// A single node is transformed when a Reference is given or when the parent is missing or
		// is not a document node (type 9). A document element with no Reference is handled instead
		// by transforming all of the document's children, and the call returns tdtNodes.
		if ((Reference != null) || ((Node.getParentNode() == null) || (Node.getParentNode().getNodeType() != 9)))
    {
			FTransformedNode = transformNode(Node);
			if (Reference == null)
				FReferenceNode = Node.getParentNode();
			else
				FReferenceNode = Reference;

		}
    else
			result = transformData(Node.getParentNode().getChildNodes(), null);

		return result;
	}

	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		short result = 0;
		TElXMLDOMNode Root ;
		TElXMLDOMNode Node ;
		int i = 0, n = 0;
		Root = (TElXMLDOMNode)(null);
		Node = (TElXMLDOMNode)(null);
		clearData();
		result = SBXMLTransform.tdtNodes;
		if ((Nodes == null) || (Nodes.getLength() <= 0))
    {
			return result;
		}

		// Placeholder parent, named " " and created in the first node's document, that collects
		// the transformed nodes for FTransformedNodes.
		Root = (TElXMLDOMNode)(Nodes.getItem(0).getOwnerDocument().createElement(" "));
		FTransformedNodes = new TElXMLDOMNodeList(Root, true);
		TElXMLDOMNode[][] referenceNodesRef = new TElXMLDOMNode[][]{ FReferenceNodes };
		// Sized to the input count. A slot is left unassigned when transformNode returns null for
		// that item, which happens for a top-level Signature that gets removed.
		SBXMLTransform.setLength(referenceNodesRef, Nodes.getLength());
		FReferenceNodes = referenceNodesRef[0];
		n = Nodes.getLength();

		for (i = 0; i <= n - 1; i++)
    {
			Node = transformNode(Nodes.getItem(i));
			if (Node == null)
				continue;
			
      Root.appendChild(Node);
			// With a null or empty Reference the item's own parent is recorded. Otherwise
			// Reference[i] is used, so a non-empty Reference needs at least as many entries as
			// Nodes.
			if (((Reference != null) ? Reference.length : 0) <= 0) 
      {
				TElXMLDOMNode TempNode1 = (TElXMLDOMNode)(Nodes.getItem(i).getParentNode());
        FReferenceNodes[i] = TempNode1;
      }
      else
        FReferenceNodes[i] = Reference[i];
		}
		return result;
	}

	public final TElXMLDOMNode transformNode(TElXMLDOMNode Node)
	{
		TElXMLDOMNode result = null;
		// The frame hands this instance, with its strict mode and element, to the static helpers.
		TransformFrame frame = new TransformFrame();
		frame.owner = this;
		result = (TElXMLDOMNode)(null);
    
    if (Node != null)
    {
      // Non-element nodes and elements with no matching Signature are deep-cloned unchanged. An
      // element that is itself a matching Signature yields null.
      if (!(Node instanceof TElXMLDOMElement) || !hasSignature(frame, (TElXMLDOMElement)Node))
        result = Node.cloneNode(true);
      else
      {
        result = cloneWithoutSignature(frame, (TElXMLDOMElement)Node);
      }
    }
	  return result;
	}

	// Checks whether specified Element encloses the element of this transform
	public static final boolean isCurrentSignature(TransformFrame parentFrame, TElXMLDOMElement Element)
	{
		boolean result = false;
		TElXMLDOMNode T;
		T = (TElXMLDOMNode)(null);
		result = false;
		// Walks from this transform's own element up through its ancestors and is true when
		// Element is that element or one of them. A null FXMLElement gives false.
		T = ((TElXMLCustomElement)parentFrame.owner).FXMLElement;
		while (T != null)
		{
			if (T == Element)
			{
				result = true;
				break;
			}
			T = T.getParentNode();
		}
		return result;
	}

	// Determines whether specified Element node has Signature node.
	public static final boolean hasSignature(TransformFrame parentFrame, TElXMLDOMElement Element)
	{
		boolean result = false;
		TElXMLDOMNode TmpNode;
		result = false;
		TmpNode = (TElXMLDOMNode)(null);
		if (Element == null)
			return result;

		// Matches on local name and the xmldsig namespace only; the prefix is not considered.
		if ((system.fpc_unicodestr_compare_equal((Element).getLocalName(), "Signature") == 0) && ( system.fpc_unicodestr_compare_equal((Element).getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0))
    {
			// In non-strict mode every Signature counts; in strict mode only the one enclosing
			// this transform's element does.
			if (!parentFrame.owner.FStrictMode)
				result = true;
			else
				result = isCurrentSignature(parentFrame, Element);
			return result;
		}
    else 
    {
			// Depth-first search over element children that stops at the first match.
			TmpNode = (Element).getFirstChild();
			while ((TmpNode != null) && !result)
      {
				if (TmpNode instanceof TElXMLDOMElement)
					result = hasSignature(parentFrame, (TElXMLDOMElement)(TmpNode));
				TmpNode = TmpNode.getNextSibling();
			}

			return result;
		}
	}

	// Creates a clone of the specified node without segments of the document containing Signature tags.
	public static final TElXMLDOMElement cloneWithoutSignature(TransformFrame parentFrame, TElXMLDOMElement Element)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMNode TmpNode;
		TElXMLDOMElement NewElement;
		result = (TElXMLDOMElement)(null);
		TmpNode = (TElXMLDOMNode)(null);
		NewElement = (TElXMLDOMElement)(null);
		if (Element == null)
			return result;

		// An element is kept when it is not a Signature, or when strict mode is on and it does not
		// enclose this transform. For example, non-strict input a(b, Signature) is rebuilt as
		// a(b). A matching Signature falls through and returns null, so the caller drops it.
		if ((system.fpc_unicodestr_compare_equal((Element).getLocalName(), "Signature") != 0) || ( system.fpc_unicodestr_compare_equal((Element).getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) || (parentFrame.owner.FStrictMode && !isCurrentSignature(parentFrame, Element)))
    {
			result = (TElXMLDOMElement)((Element).cloneNode(false));
			TmpNode = (Element).getFirstChild();
			while (TmpNode != null) {
				// Text and other non-element children are deep-cloned as they are; only element
				// children are checked again for signatures.
				if (!(TmpNode instanceof TElXMLDOMElement))
					(result).appendChild(TmpNode.cloneNode(true));
				else {
					NewElement = cloneWithoutSignature(parentFrame, (TElXMLDOMElement)(TmpNode));
					if ((NewElement) != null)
						(result).appendChild(NewElement, true);
				}
				TmpNode = TmpNode.getNextSibling();
			}

			return result;
		}
		return result;
	}
  
  /**
   * Context passed to the static helpers; owner must be set before they are called.
   */
  static final class TransformFrame
  {
    TElXMLEnvelopedSignatureTransform owner;
  }
  
  private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
  {
    public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public VirtualClassMethodProcVar(TMethod meth)
    {
      super(meth);
    }
    public VirtualClassMethodProcVar()
    {
      super();
    }
		
			public final TElXMLEnvelopedSignatureTransform invoke()
      {
        TElXMLEnvelopedSignatureTransform result = null;
        Object[] os = new Object[]{ };
        result = (TElXMLEnvelopedSignatureTransform)this.invokeObjectFunc(os);
        return result;
      }
  }
  
  public static TElXMLEnvelopedSignatureTransform create__fpcvirtualclassmethod__(Class c)
  {
		TElXMLEnvelopedSignatureTransform result = null;
		result = new TElXMLEnvelopedSignatureTransform();
		return result;
	}

	/**
	 * Looks up create__fpcvirtualclassmethod__ by name on class c and invokes it through a proc
	 * var, returning the new transform.
	 */
	public static TElXMLEnvelopedSignatureTransform create(Class c)
	{
		TElXMLEnvelopedSignatureTransform result = null;
		VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
		(new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{ Class.class })).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	/**
	 * Delegates to the base class dispatcher with the class argument, which picks the
	 * implementation.
	 */
	public static String getDefaultTransformAlgorithmURI(Class c)
	{
		String result = "";
		result = TElXMLTransform.getDefaultTransformAlgorithmURI(c);
		return result;
	}

	public static boolean isTransformAlgorithmSupported(Class c, String Algorithm)
	{
		boolean result = false;
		result = TElXMLTransform.isTransformAlgorithmSupported(c, Algorithm);
		return result;
	}
}
