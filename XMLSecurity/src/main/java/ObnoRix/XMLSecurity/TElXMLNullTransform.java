/*
 * Passes its input through a transform slot unchanged. Bytes are copied into the transformed data.
 * A node, or each node of a list, is deep-copied, and a reference node is recorded so later steps
 * know where each copy came from. Each transformData overload first calls clearData, so the
 * results of an earlier call never mix with new ones. The class-level helpers accept only a null
 * or empty algorithm URI as this transform's own.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

/**
 * A transform without an algorithm: it hands its input on unchanged (a node as a copy, which
 * the transform frees with its results). Transform chains leave it out.
 */
public class TElXMLNullTransform extends TElXMLTransform
{
	@Override
	protected TElXMLTransform clone_2()
	{
		// The copy takes the same algorithm URI and XML element, but none of this transform's
		// results are carried over.
		TElXMLNullTransform result = new TElXMLNullTransform();
		result.FTransformAlgorithmURI = FTransformAlgorithmURI;
		result.setXMLElement(FXMLElement);
		return result;
	}

	@Override
	public short transformData(byte[] Data)
	{
		clearData();
		FTransformedData = SBUtils.cloneArray(Data);
		return SBXMLTransform.tdtBinary;
	}

	@Override
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		clearData();
		if (Node != null)
		{
			FTransformedNode = Node.cloneNode(true);
			// Without an explicit reference, the input's parent is used; e.g. an element directly
			// under a root element records that root.
			FReferenceNode = Reference == null ? Node.getParentNode() : Reference;
		}
		return SBXMLTransform.tdtNode;
	}

	@Override
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		clearData();
		if (Nodes == null || Nodes.getLength() == 0)
			return SBXMLTransform.tdtNodes;
		// The copies are gathered under a new element of the first node's document, which backs
		// the result list.
		TElXMLDOMElement Root = Nodes.getItem(0).getOwnerDocument().createElement(" ");
		FTransformedNodes = new TElXMLDOMNodeList(Root, true);
		FReferenceNodes = new TElXMLDOMNode[Nodes.getLength()];
		for (int i = 0; i < Nodes.getLength(); i++)
		{
			Root.appendChild(Nodes.getItem(i).cloneNode(true));
			// A null or zero-length Reference falls back to each node's parent; otherwise
			// Reference needs at least as many entries as Nodes.
			FReferenceNodes[i] = Reference == null || Reference.length == 0 ? Nodes.getItem(i).getParentNode() : Reference[i];
		}
		return SBXMLTransform.tdtNodes;
	}

	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class c)
	{
		return SBXMLDefs.EmptyXMLString;
	}

	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class c, String Algorithm)
	{
		// Only a null or empty URI counts as this transform's algorithm.
		return Algorithm == null || Algorithm.length() == 0;
	}

	public static TElXMLTransform create__fpcvirtualclassmethod__(Class c)
	{
		return new TElXMLNullTransform();
	}
}
