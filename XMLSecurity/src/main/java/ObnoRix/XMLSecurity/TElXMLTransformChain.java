/*
 * Keeps an ordered, owned list of XML transforms, reads it from and writes it to a Transforms
 * element, and runs input data through it. transformData first builds a temporary copy of the list
 * with optimizeTransformChain. That copy drops null transforms, merges transforms that can be
 * concatenated, and gathers C14N transforms at the end of each run of C14N-commutative transforms.
 * Each step takes the previous step's output as bytes, one node or a node set. Any node output
 * left at the end is canonicalized into bytes.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

public class TElXMLTransformChain extends TElXMLCustomElement
{
	/**
	 * Namespace for the saved Transforms element; when it is null or empty, saveToXML uses the
	 * XML-DSig namespace instead.
	 */
	protected String FNamespaceURI;

	/**
	 * Holds the chain's transforms; delete, clear and Destroy free them, so the chain owns each
	 * one it stores.
	 */
	protected ArrayList FTransforms;

	/**
	 * Builds a new chain and leaves this one unchanged; the copy holds clones or fresh C14N
	 * transforms. Example: [A, C14N, B, X], where A and B are commutative and X is not. When i
	 * reaches X, A and B are cloned, the C14N is merged into a fresh C14N transform, and X
	 * follows, giving [A', B', C14N*, X'].
	 */
	protected final TElXMLTransformChain optimizeTransformChain()
	{
		TElXMLTransformChain result = null;
		TElXMLTransform Transform = null;
		TElXMLC14NTransform C14NTransform = null;
		int i = 0;
		int j = 0;
		int count = 0;
		int c14npos = 0;
		boolean HasC14N = false;
		result = new TElXMLTransformChain("");
		C14NTransform = null;
		count = 0;
		// find c14n commutative transforms
		for (i = 0; i <= FTransforms.getCount() - 1; i ++)
		{
			// A run ends at a non-commutative transform or at the last entry; a commutative last
			// entry is included in its own run.
			if (!(((TElXMLTransform)FTransforms.getItem(i)).FTransformProperties.contains(TSBXMLTransformProperty.tpC14NCommutative)) || (FTransforms.getCount() - 1 <= i))
			{
				// create c14n transform
				C14NTransform = new TElXMLC14NTransform();
				HasC14N = false;
				// move c14n transformations
				if (!(((TElXMLTransform)FTransforms.getItem(i)).FTransformProperties.contains(TSBXMLTransformProperty.tpC14NCommutative)))
					c14npos = i - 1;
				else
					c14npos = i;
				// count marks the start of the current run; the loop bound is fixed here, so
				// reusing count below for the result size does not move it.
				for (j = count; j <= c14npos; j ++)
				{
					Transform = (TElXMLTransform)FTransforms.getItem(j);
					// Null transforms are dropped. A concatenatable transform is folded into the
					// previous result entry when that entry's concatTransforms accepts it;
					// otherwise a clone is appended.
					if (!(Transform instanceof TElXMLC14NTransform))
					{
						count = result.getCount();
						if (!(Transform instanceof TElXMLNullTransform))
						{
							if (!(Transform.FTransformProperties.contains(TSBXMLTransformProperty.tpConcatenate)) || (count <= 0) || !(((TElXMLTransform)result.FTransforms.getItem(count - 1)).concatTransforms(Transform)))
								result.add(Transform.clone_2());
						}
					}
					else
					{
						// C14N transforms in the run are merged into the fresh one; any it rejects
						// are cloned in their original place.
						if (!(C14NTransform.concatTransforms(Transform)))
						{
							result.add(Transform.clone_2());
						}
						else
							HasC14N = true;
					}
				}
				// The fresh C14N transform is kept only if something was merged into it.
				// freeAndNil gets it in a one-element array, and the variable is read back from
				// that array.
				if (!HasC14N)
				{
					Object[] os = new Object[] { C14NTransform };
					SBUtils.freeAndNil(os);
					C14NTransform = (TElXMLC14NTransform)os[0];
				}
				else
					result.add(C14NTransform);
				// add transformation if c14n non commutative
				if (!(((TElXMLTransform)FTransforms.getItem(i)).FTransformProperties.contains(TSBXMLTransformProperty.tpC14NCommutative)))
				{
					count = result.getCount();
					Transform = (TElXMLTransform)FTransforms.getItem(i);
					if (!(Transform instanceof TElXMLNullTransform))
					{
						if (!(Transform.FTransformProperties.contains(TSBXMLTransformProperty.tpConcatenate)) || (count <= 0) || !(((TElXMLTransform)result.FTransforms.getItem(count - 1)).concatTransforms(Transform)))
							result.add(Transform.clone_2());
					}
				}
				// The next run starts right after the transform that closed this one.
				count = i + 1;
			}
		}
		return result;
	}

	/**
	 * Feeds the input through the optimized chain; node sets win over a single node, and a single
	 * node wins over bytes. Example: with a Node and chain [C14N], the first step gets the node
	 * and clears Node. A binary result then lands in result, and no node is left to canonicalize.
	 */
	protected final byte[] transformData(byte[] Data, TElXMLDOMNode Node, TElXMLDOMNodeList Nodes, TElXMLDOMNode ReferenceNode, TElXMLDOMNode[] ReferenceNodes, short CanonicalizationMethod)
	{
		byte[] result = new byte[0];
		TElXMLTransformChain OptimizedChain = null;
		TElXMLTransform Transform = null;
		int i = 0;
		// data types: 1 = octet stream, 2 = single node, 4 = node set
		short DataType = 0;
		// Null or empty Data becomes an empty array, so the length checks below never see null.
		if ((Data != null ? Data.length : 0) <= 0)
			result = new byte[0];
		else
			result = Data;
		DataType = SBXMLTransform.tdtBinary;
		OptimizedChain = optimizeTransformChain();
		try
		{
			for (i = 0; i <= OptimizedChain.getCount() - 1; i ++)
			{
				// An XPath Filter 2 transform is accepted only as the first step of the optimized
				// chain; anywhere else this throws.
				Transform = OptimizedChain.getTransform(i);
				// check for predefined xpath transform, should be a first
				if ((Transform instanceof TElXMLXPathFilter2Transform) && (i > 0))
				{
					throw new EElXMLTransformError(725510, "XPath Filter2 transform should be a first transform (not supported)");
				}
				// transform
				if (Nodes == null)
				{
					// Each step reads exactly one source and clears it, so the next step sees only
					// the output just stored.
					if (Node == null)
					{
						// With no node and no bytes left, the call is chosen by the previous
						// output type and gets that empty source.
						if ((result != null ? result.length : 0) <= 0)
						{
							if (DataType != SBXMLTransform.tdtNodes)
							{
								if (DataType != SBXMLTransform.tdtNode)
									DataType = Transform.transformData(result);
								else
									DataType = Transform.transformData(Node, ReferenceNode);
							}
							else
							{
								DataType = Transform.transformData(Nodes, ReferenceNodes);
							}
						}
						else
						{
							DataType = Transform.transformData(result);
							result = new byte[0];
						}
					}
					else
					{
						DataType = Transform.transformData(Node, ReferenceNode);
						Node = null;
					}
				}
				else
				{
					DataType = Transform.transformData(Nodes, ReferenceNodes);
					Nodes = null;
				}
				// choose opearation type
				if (DataType != SBXMLTransform.tdtBinary)
				{
					if (DataType != SBXMLTransform.tdtNode)
					{
						if (DataType == SBXMLTransform.tdtNodes)
						{
							Nodes = Transform.getTransformedNodes();
							ReferenceNodes = Transform.getReferenceNodes();
						}
					}
					else
					{
						Node = Transform.getTransformedNode();
						ReferenceNode = Transform.getReferenceNode();
					}
				}
				else
				{
					result = Transform.getTransformedData();
				}
			}
			// With an empty chain a supplied node or node set is still canonicalized here; byte
			// input passes through unchanged.
			if (Nodes == null)
			{
				if (Node != null)
				{
					// transform XML node to binary data
					result = SBXMLTransform.transformNodeToData(Node, ReferenceNode, CanonicalizationMethod);
				}
			}
			else
			{
				// transform XML node set to binary data
				result = SBXMLTransform.transformNodesToData(Nodes, ReferenceNodes, CanonicalizationMethod, "");
			}
		}
		finally
		{
			// The optimized copy is freed even when a transform throws.
			Object[] os = new Object[] { OptimizedChain };
			SBUtils.freeAndNil(os);
			OptimizedChain = (TElXMLTransformChain)os[0];
		}
		return result;
	}

	public final int getCount()
	{
		int result = 0;
		result = FTransforms.getCount();
		return result;
	}

	/**
	 * Throws EElXMLTransformError rather than relying on the list for a bad index.
	 */
	public final TElXMLTransform getTransform(int Index)
	{
		TElXMLTransform result = null;
		if ((Index < 0) || (getCount() <= Index))
			throw new EElXMLTransformError(724995, "Index out of bounds (%d).", Index);
		result = (TElXMLTransform)FTransforms.getItem(Index);
		return result;
	}

	public TElXMLTransformChain(String ANamespaceURI)
	{
		super();
		FNamespaceURI = ANamespaceURI;
		FTransforms = new ArrayList();
	}

	public void Destroy()
	{
		clear();
		Object[] os = new Object[] { FTransforms };
		SBUtils.freeAndNil(os);
		FTransforms = (ArrayList)os[0];
		String[] ss = new String[] { FNamespaceURI };
		SBUtils.releaseString(ss);
		FNamespaceURI = ss[0];
		super.Destroy();
	}

	/**
	 * Makes a deep copy: each transform is cloned with clone_2, and the copy gets the given
	 * namespace.
	 */
	public final TElXMLTransformChain cloneTransforms(String ANamespaceURI)
	{
		TElXMLTransformChain result = null;
		int i = 0;
		result = new TElXMLTransformChain("");
		result.FNamespaceURI = ANamespaceURI;
		for (i = 0; i <= FTransforms.getCount() - 1; i ++)
		{
			result.add(((TElXMLTransform)FTransforms.getItem(i)).clone_2());
		}
		return result;
	}

	/**
	 * Returns the new index, or -1 for a null transform, which is not stored.
	 */
	public final int add(TElXMLTransform Transform)
	{
		int result = 0;
		if (Transform == null)
			result = -1;
		else
			result = FTransforms.add(Transform);
		return result;
	}

	public final int addCanonicalizationTransform(short AMethod)
	{
		int result = 0;
		result = FTransforms.add(new TElXMLC14NTransform(AMethod));
		return result;
	}

	public final int addEnvelopedSignatureTransform()
	{
		int result = 0;
		result = FTransforms.add(new TElXMLEnvelopedSignatureTransform());
		return result;
	}

	/**
	 * A null transform is skipped without error.
	 */
	public final void insert(int Index, TElXMLTransform Transform)
	{
		if (Transform != null)
			FTransforms.insert(Index, Transform);
	}

	/**
	 * The transform is freed before it is removed from the list.
	 */
	public final void delete(int Index)
	{
		if ((Index < 0) || (getCount() <= Index))
			throw new EElXMLTransformError(724995, "Index out of bounds (%d).", Index);
		((TElXMLTransform)FTransforms.getItem(Index)).Free();
		FTransforms.removeAt(Index);
	}

	/**
	 * Frees every transform and nulls its slot before the list is emptied.
	 */
	public void clear()
	{
		int i = 0;
		super.clear();
		for (i = 0; i <= FTransforms.getCount() - 1; i ++)
		{
			((TElXMLTransform)FTransforms.getItem(i)).Free();
			FTransforms.setItem(i, null);
		}
		((java.util.ArrayList)FTransforms).clear();
	}

	/**
	 * Compares by list membership, so -1 means the transform is not in this chain.
	 */
	public final int indexOf(TElXMLTransform Transform)
	{
		int result = 0;
		result = ((java.util.ArrayList)FTransforms).indexOf(Transform);
		return result;
	}

	public final boolean isEmpty()
	{
		boolean result = false;
		if (FTransforms.getCount() != 0)
			result = false;
		else
			result = true;
		return result;
	}

	/**
	 * Appends to any transforms already held; it does not clear the chain first. Each Transform
	 * child gets its class from its Algorithm attribute, or TElXMLUnsupportedTransform when none
	 * matches. It is added before loading, so the chain owns it even if loading throws. Child
	 * nodes other than Transform elements, text and comments throw.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node = null;
		TElXMLDOMElement T = null;
		Class<? extends TElXMLTransform> TransformClass = null;
		TElXMLTransform Transform = null;
		if (Element != null)
		{
			if ("Transforms".equals(((TElXMLDOMNode)Element).getLocalName()))
			{
				super.FXMLElement = Element;
				for (Node = ((TElXMLDOMNode)Element).getFirstChild(); Node != null; Node = Node.getNextSibling())
				{
					// node types: 1 = element, 3 = text, 8 = comment
					if ((Node.getNodeType() == 1) && ("Transform".equals(Node.getLocalName())))
					{
						T = (TElXMLDOMElement)Node;
						TransformClass = SBXMLTransform.findTransformClass(T.getAttribStrings("Algorithm"));
						if (TransformClass == null)
						{
							Transform = new TElXMLUnsupportedTransform();
						}
						else
						{
							Transform = TElXMLTransform.create(TransformClass);
						}
						add(Transform);
						Transform.loadFromXML(T);
					}
					else
					{
						if ((Node.getNodeType() != 3) && (Node.getNodeType() != 8))
							throw new EElXMLTransformError(725009, "Invalid XML element.");
					}
				}
			}
			else
				throw new EElXMLTransformError(725009, "Invalid XML element.");
		}
		else
			throw new EElXMLTransformError(725003, "No XML element available.");
	}

	/**
	 * Transforms are written in chain order; when a Formatter is given, it appends each element.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLTransform Transform = null;
		int i = 0;
		if (Document != null)
		{
			if ((FNamespaceURI == null ? 0 : FNamespaceURI.length()) <= 0)
				result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Transforms");
			else
				result = Document.createElementNS(FNamespaceURI, "Transforms");
			super.FXMLElement = result;
			for (i = 0; i <= getCount() - 1; i ++)
			{
				Transform = (TElXMLTransform)FTransforms.getItem(i);
				if (Formatter == null)
					result.appendChild(Transform.saveToXML(Document));
				else
					Formatter.appendElement(result, Transform, Document);
			}
		}
		else
			throw new EElXMLTransformError(725002, "No XML document available.");
		return result;
	}

	/**
	 * Byte input only; no node, node set or reference nodes are passed on.
	 */
	public final byte[] transformData(byte[] Data, short CanonicalizationMethod)
	{
		byte[] result = new byte[0];
		result = transformData(Data, null, null, null, null, CanonicalizationMethod);
		return result;
	}

	public final byte[] transformData(TElXMLDOMNode Node, short CanonicalizationMethod)
	{
		byte[] result = new byte[0];
		// An empty byte array goes with the node, so the node is the first step's input.
		result = transformData(SBUtils.emptyArray(), Node, null, null, null, CanonicalizationMethod);
		return result;
	}

	public final byte[] transformData(TElXMLDOMNode Node, TElXMLDOMNode ReferenceNode, short CanonicalizationMethod)
	{
		byte[] result = new byte[0];
		result = transformData(SBUtils.emptyArray(), Node, null, ReferenceNode, null, CanonicalizationMethod);
		return result;
	}

	public final byte[] transformData(TElXMLDOMNodeList Nodes, short CanonicalizationMethod)
	{
		byte[] result = new byte[0];
		result = transformData(SBUtils.emptyArray(), null, Nodes, null, null, CanonicalizationMethod);
		return result;
	}

	public final byte[] transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] ReferenceNodes, short CanonicalizationMethod)
	{
		byte[] result = new byte[0];
		result = transformData(SBUtils.emptyArray(), null, Nodes, null, ReferenceNodes, CanonicalizationMethod);
		return result;
	}

	public TElXMLTransformChain()
	{

	}

	/**
	 * Runs SBXMLTransform's setup once when the class loads, before loadFromXML looks up transform
	 * classes.
	 */
	static
	{
		SBXMLTransform.initialize();
	}
}
