/*
 * Turns the input of a reference into canonical octets under a method number kept paired with its
 * algorithm URI. The input can be octets, one node or a node list. Octets are reloaded as a
 * document whose top-level children are canonicalized; node input goes either to SBXMLTransform or
 * to the element's own canonical outer XML. Every output path asks getMethod, so a transform still
 * at method 0 fails rather than producing data.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.system;

/**
 * The canonicalization transforms (Canonical XML 1.0 and 1.1, Exclusive Canonical XML, each with
 * and without comments): they write the node or node set they get in its canonical form. The
 * exclusive methods take the InclusiveNamespaces prefix list.
 */
public class TElXMLC14NTransform extends TElXMLTransform
{
	protected short FCanonicalizationMethod;
	protected String FInclusiveNamespacesPrefixList = SBXMLDefs.EmptyXMLString;

	public TElXMLC14NTransform()
	{
		super();
		system.fpc_enumset_copy(EnumSet.of(TSBXMLTransformProperty.tpC14NCommutative), FTransformProperties);
		// Method 0 means that no method is set yet; getMethod refuses it, and concatTransforms
		// lets such a transform take over another one's method.
		FCanonicalizationMethod = 0;
	}

	public TElXMLC14NTransform(short AMethod)
	{
		this();
		// Goes through the setter, so the algorithm URI is set to match the method.
		setCanonicalizationMethod(AMethod);
	}

	@Override
	protected TElXMLTransform clone_2()
	{
		TElXMLC14NTransform result = new TElXMLC14NTransform();
		result.FTransformAlgorithmURI = FTransformAlgorithmURI;
		result.FCanonicalizationMethod = FCanonicalizationMethod;
		result.FInclusiveNamespacesPrefixList = FInclusiveNamespacesPrefixList;
		result.setXMLElement(FXMLElement);
		return result;
	}

	/**
	 * A transform made without a method takes that of the first canonicalization it meets; after
	 * that only one of the same method and prefix list merges.
	 */
	@Override
	protected boolean concatTransforms(TElXMLTransform Transform)
	{
		if (!(Transform instanceof TElXMLC14NTransform))
			return false;
		TElXMLC14NTransform Other = (TElXMLC14NTransform) Transform;
		if (FCanonicalizationMethod == 0)
		{
			setCanonicalizationMethod(Other.FCanonicalizationMethod);
			FInclusiveNamespacesPrefixList = Other.FInclusiveNamespacesPrefixList;
			return true;
		}
		// Prefix lists are compared after trimming, so " a b" and "a b" merge, while a different
		// method never merges.
		return FCanonicalizationMethod == Other.FCanonicalizationMethod
			&& SBStrUtils.stringTrim(FInclusiveNamespacesPrefixList).equals(SBStrUtils.stringTrim(Other.FInclusiveNamespacesPrefixList));
	}

	@Override
	public void clear()
	{
		super.clear();
		FCanonicalizationMethod = 0;
		FInclusiveNamespacesPrefixList = SBXMLDefs.EmptyXMLString;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		super.loadFromXML(Element);
		// When the URI maps to 0, the transform still loads, but producing data fails later in
		// getMethod.
		FCanonicalizationMethod = SBXMLUtils.uriToCanonicalizationMethod(FTransformAlgorithmURI);
		// When there is no InclusiveNamespaces child, the prefix list is not changed here.
		TElXMLDOMElement T = SBXMLUtils.findChildElement(Element, "InclusiveNamespaces", TElXMLSignedInfo.ExcC14NNamespace, "ec");
		if (T != null)
			FInclusiveNamespacesPrefixList = T.getAttribStrings("PrefixList");
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = super.saveToXML(Document, Formatter);
		// The prefix list is written only for methods 3 and 4, and only when it is non-empty; for
		// any other method it stays in memory but is left out of the XML.
		if ((FCanonicalizationMethod == 3 || FCanonicalizationMethod == 4) && FInclusiveNamespacesPrefixList != null
			&& FInclusiveNamespacesPrefixList.length() > 0)
		{
			TElXMLDOMElement T = Document.createElementNS(TElXMLSignedInfo.ExcC14NNamespace, "ec:InclusiveNamespaces");
			T.setAttribStrings("PrefixList", FInclusiveNamespacesPrefixList);
			if (Formatter == null)
				result.appendChild(T);
			else
				Formatter.appendElement(result, T);
		}
		return result;
	}

	/**
	 * Octets are read as a document, which is written in canonical form.
	 */
	@Override
	public short transformData(byte[] Data)
	{
		// The document loaded by an earlier call is freed first; the new one stays held in
		// FLoadedDocument after the canonical data is built from it.
		clearData();
		Object[] os = new Object[] { FLoadedDocument };
		ObnoRix.Base.SBUtils.freeAndNil(os);
		FLoadedDocument = SBXMLTransform.loadDocumentFromData(Data);
		FTransformedData = documentToData(FLoadedDocument);
		return SBXMLTransform.tdtBinary;
	}

	/**
	 * The node in canonical form, with the namespaces in scope at Reference (its parent when
	 * null); the document element without a reference stands for the whole document.
	 */
	@Override
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		clearData();
		// Cases are tried in order: a null node gives zero bytes; an element under method 3 or 4
		// uses its own canonical outer XML with the prefix list, encoded as UTF-8; anything else
		// goes through transformNodeToData with Reference.
		if (Node == null)
			FTransformedData = new byte[0];
		else if (Reference == null && Node.getParentNode() instanceof TElXMLDOMDocument)
			FTransformedData = documentToData((TElXMLDOMDocument) Node.getParentNode());
		else if (Node instanceof TElXMLDOMElement && (FCanonicalizationMethod == 3 || FCanonicalizationMethod == 4))
			FTransformedData = SBStrUtils.strToUTF8(((TElXMLDOMElement) Node).getOuterXMLCanonical(getMethod(),
				FInclusiveNamespacesPrefixList));
		else
			FTransformedData = SBXMLTransform.transformNodeToData(Node, Reference, getMethod());
		return SBXMLTransform.tdtBinary;
	}

	@Override
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		clearData();
		// Reference gives a context node for each entry of Nodes, as documentToData builds it, and
		// the prefix list is passed whatever the method.
		FTransformedData = SBXMLTransform.transformNodesToData(Nodes, Reference, getMethod(), FInclusiveNamespacesPrefixList);
		return SBXMLTransform.tdtBinary;
	}

	protected final byte[] documentToData(TElXMLDOMDocument Document)
	{
		TElXMLDOMNodeList Nodes = Document.getChildNodes();
		// Every top-level child, including any outside the document element, gets the document
		// itself as its reference; a document with no children gives empty arrays.
		TElXMLDOMNode[] Refs = new TElXMLDOMNode[Nodes.getLength()];
		java.util.Arrays.fill(Refs, Document);
		return SBXMLTransform.transformNodesToData(Nodes, Refs, getMethod(), FInclusiveNamespacesPrefixList);
	}

	protected final short getMethod()
	{
		// Method 0 is what construction without a method, clear, and a URI that maps to 0 leave
		// behind, so output stops here instead of being written.
		if (FCanonicalizationMethod == 0)
			throw new EElXMLTransformError(725508, "Bad canonicalization method.");
		return FCanonicalizationMethod;
	}

	public short getCanonicalizationMethod()
	{
		return FCanonicalizationMethod;
	}

	public void setCanonicalizationMethod(short Value)
	{
		FCanonicalizationMethod = Value;
		// The URI is recomputed on every set, so the method and the algorithm URI never drift
		// apart.
		FTransformAlgorithmURI = SBXMLUtils.canonicalizationMethodToURI(Value);
	}

	public String getInclusiveNamespacesPrefixList()
	{
		return FInclusiveNamespacesPrefixList;
	}

	public void setInclusiveNamespacesPrefixList(String Value)
	{
		FInclusiveNamespacesPrefixList = Value;
	}

	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class c)
	{
		return SBXMLUtils.canonicalizationMethodToURI((short) 1);
	}

	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class c, String Algorithm)
	{
		short Method = SBXMLUtils.uriToCanonicalizationMethod(Algorithm);
		// A URI that maps to 0 or to 5 is reported as unsupported.
		return Method != 0 && Method != 5;
	}

	public static TElXMLTransform create__fpcvirtualclassmethod__(Class c)
	{
		return new TElXMLC14NTransform();
	}
}
