/*
 * Implements a relationship-filtering XML transform, a subclass of TElXMLTransform, that is
 * configured with lists of relationship ids and relationship types. loadFromXML fills both lists
 * from the transform's child elements, and saveToXML writes them back the same way. The
 * transformData overloads route each input node through transformNode. That method parses the node
 * as a relationships collection and keeps only the entries whose id or type is listed. It then
 * sorts the kept entries by id and serializes them into the node's own document. The results are
 * stored in the inherited transformed-node and reference-node fields.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import ObnoRix.XMLSecurity.TSBXMLTransformProperty;
import ObnoRix.XMLSecurity.SBXMLTransform;
import ObnoRix.XMLSecurity.TElXMLTransform;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOfficeOpenXMLRelationshipTransform extends TElXMLTransform
{
	
	/**
	 * Selected relationship ids and selected relationship types; addSourceId and addSourceType
	 * keep each list free of empty and duplicate values.
	 */
	TElStringList FSourceIds;
	TElStringList FSourceTypes;
	
	public final int getSourceIdCount()
	{
		int result = 0;
		result = FSourceIds.getCount();
		return result;
	}
	
	public final int getSourceTypeCount()
	{
		int result = 0;
		result = FSourceTypes.getCount();
		return result;
	}
	
	public final String getSourceId(int Index)
	{
		String result = "";
		result = FSourceIds.getString(Index);
		return result;
	}
	
	public final String getSourceType(int Index)
	{
		String result = "";
		result = FSourceTypes.getString(Index);
		return result;
	}
	
	/**
	 * Builds a new instance that carries the same algorithm URI and a string-by-string copy of
	 * both selection lists, so later edits to one object do not change the other's lists.
	 */
	protected TElXMLTransform clone_2()
	{
		TElXMLTransform result = null;
		TElOfficeOpenXMLRelationshipTransform NewTrans = null;
		int i = 0;
		NewTrans = new TElOfficeOpenXMLRelationshipTransform();
		NewTrans.setTransformAlgorithmURI(FTransformAlgorithmURI);
		for (i = 0; i <= (this.FSourceIds.getCount() - 1); i++)
		{
			NewTrans.FSourceIds.add(FSourceIds.getString(i));
		}
		for (i = 0; i <= (this.FSourceTypes.getCount() - 1); i++)
		{
			NewTrans.FSourceTypes.add(FSourceTypes.getString(i));
		}
		result = NewTrans;
		return result;
	}
	
	public TElOfficeOpenXMLRelationshipTransform()
	{
		// Marks the transform as commutative with respect to canonicalization in the inherited
		// property set; the selection lists start empty.
		system.fpc_enumset_copy(EnumSet.of(TSBXMLTransformProperty.tpC14NCommutative), FTransformProperties);
		FSourceIds = new TElStringList();
		FSourceTypes = new TElStringList();
	}
	
	/**
	 * Frees both lists and sets them to null before the base cleanup runs, so the object must not
	 * be used afterwards.
	 */
	public void Destroy()
	{
		Object[] sourceTypesRef = new Object[] { FSourceTypes };
		SBUtils.freeAndNil(sourceTypesRef);
		FSourceTypes = (TElStringList) sourceTypesRef[0];
		Object[] sourceIdsRef = new Object[] { FSourceIds };
		SBUtils.freeAndNil(sourceIdsRef);
		FSourceIds = (TElStringList) sourceIdsRef[0];
		super.Destroy();
	}
	
	/**
	 * Both class-level queries go to the ooxmlTransformRelationship descriptor, which supplies the
	 * default URI and decides which algorithm strings match.
	 */
	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class c)
	{
		String result = "";
		result = SBOfficeXMLCore.ooxmlTransformRelationship.getDefaultVersion();
		return result;
	}
	
	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class c, String Algorithm)
	{
		boolean result = false;
		result = SBOfficeXMLCore.ooxmlTransformRelationship.isEqual(Algorithm);
		return result;
	}
	
	public static TElOfficeOpenXMLRelationshipTransform create__fpcvirtualclassmethod__(Class c)
	{
		TElOfficeOpenXMLRelationshipTransform result = null;
		result = new TElOfficeOpenXMLRelationshipTransform();
		return result;
	}
	
	/**
	 * Looks up create__fpcvirtualclassmethod__ by name on the given class and calls it through
	 * VirtualCreateProcVar, so the class passed in chooses which factory runs.
	 */
	public static TElOfficeOpenXMLRelationshipTransform create(Class c)
	{
		TElOfficeOpenXMLRelationshipTransform result = null;
		VirtualCreateProcVar pv = new VirtualCreateProcVar();
		Class[] argTypes = new Class[] { Class.class };
		// dispatch to the virtual constructor of the given class
		new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	
	/**
	 * Delegates to the base-class helper, which receives the class argument so that it can
	 * dispatch per class.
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
	
	/**
	 * Resets the inherited transform state and empties both selection lists, leaving the algorithm
	 * URI as set.
	 */
	public void clear()
	{
		super.clear();
		FSourceIds.clear();
		FSourceTypes.clear();
	}
	
	/**
	 * Returns the list index of the id. A null or empty id is not stored and gives -1, and an id
	 * already present gives its existing index; for example, adding "rId1" twice to an empty list
	 * returns 0 both times.
	 */
	public final int addSourceId(String SourceId)
	{
		int result = 0;
		String sourceId = "";
		sourceId = SourceId;
		if ((sourceId != null? sourceId.length(): 0) > 0)
		{
			result = FSourceIds.indexOf(sourceId);
			if (result < 0)
				result = FSourceIds.add(sourceId);
			String[] sourceIdRef = new String[] { sourceId };
			SBUtils.releaseString(sourceIdRef);
			sourceId = sourceIdRef[0];
		}
		else
			result = -1;
		return result;
	}
	
	/**
	 * Same rules as addSourceId but applied to the type list: -1 for null or empty input, and the
	 * existing index for a duplicate.
	 */
	public final int addSourceType(String SourceType)
	{
		int result = 0;
		String sourceType = "";
		sourceType = SourceType;
		if ((sourceType != null? sourceType.length(): 0) > 0)
		{
			result = FSourceTypes.indexOf(sourceType);
			if (result < 0)
				result = FSourceTypes.add(sourceType);
			String[] sourceTypeRef = new String[] { sourceType };
			SBUtils.releaseString(sourceTypeRef);
			sourceType = sourceTypeRef[0];
		}
		else
			result = -1;
		return result;
	}
	
	public final void deleteSourceId(int Index)
	{
		FSourceIds.removeAt(Index);
	}
	
	public final void deleteSourceType(int Index)
	{
		FSourceTypes.removeAt(Index);
	}
	
	/**
	 * Reads only the direct children of Element, after the base class has loaded its own part.
	 * Element nodes (DOM type 1) named RelationshipReference or RelationshipsGroupReference in the
	 * package digital-signature namespace add an id or a type; an empty attribute value adds
	 * nothing. Comments (type 8) and text (type 3) are skipped, and any other child throws a parse
	 * error.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node = null;
		super.loadFromXML(Element);
		for (Node = Element.getFirstChild(); null != Node; Node = Node.getNextSibling())
		{
			if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(Node.getLocalName(), "RelationshipReference") == 0 && system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/digital-signature") == 0)
			{
				addSourceId(((TElXMLDOMElement) Node).getAttribStrings("SourceId"));
			}
			else
				if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(Node.getLocalName(), "RelationshipsGroupReference") == 0 && system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://schemas.openxmlformats.org/package/2006/digital-signature") == 0)
				{
					addSourceType(((TElXMLDOMElement) Node).getAttribStrings("SourceType"));
				}
				else
					if (Node.getNodeType() != 8 && Node.getNodeType() != 3)
						throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
		}
	}
	
	/**
	 * Appends one RelationshipReference per stored id first, then one RelationshipsGroupReference
	 * per stored type, in list order. When a Formatter is given, it does the appending so that it
	 * can control layout.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement child = null;
		int i = 0;
		result = super.saveToXML(Document, Formatter);
		for (i = 0; i <= (this.FSourceIds.getCount() - 1); i++)
		{
			child = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "RelationshipReference");
			child.setAttribStrings("SourceId", this.getSourceId(i));
			if (null == Formatter)
				result.appendChild(child);
			else
				Formatter.appendElement(result, child);
		}
		for (i = 0; i <= (this.FSourceTypes.getCount() - 1); i++)
		{
			child = Document.createElementNS("http://schemas.openxmlformats.org/package/2006/digital-signature", "RelationshipsGroupReference");
			child.setAttribStrings("SourceType", this.getSourceType(i));
			if (null == Formatter)
				result.appendChild(child);
			else
				Formatter.appendElement(result, child);
		}
		return result;
	}
	
	/**
	 * Parses the bytes into a temporary document and transforms its root element with no explicit
	 * reference node. The temporary document is freed in the finally block even if the transform
	 * fails. In the catch block, the default handler decides the outcome: when it returns false
	 * the error is rethrown wrapped in a transform error, and when it returns true the original
	 * exception is rethrown.
	 */
	public short transformData(byte[] Data)
	{
		short result = 0;
		TElXMLDOMDocument Doc = null;
		this.clearData();
		result = 1;
		try
		{
			Doc = SBXMLTransform.loadDocumentFromData(Data);
			try
			{
				result = this.transformData(Doc.getDocumentElement(), null);
			}
			finally
			{
				Object[] docRef = new Object[] { Doc };
				SBUtils.freeAndNil(docRef);
				Doc = (TElXMLDOMDocument) docRef[0];
			}
			return result;
		}
		catch (Exception e)
		{
			if (!SBUtils.defaultExceptionHandler(e))
				throw new EElXMLTransformError(725514, "Cann't apply {0} transform to binary data. ({1})", "OOXML Relationship", e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Stores the filtered copy of Node. The reference defaults to Node's parent when none is
	 * supplied; a null Node leaves both results cleared.
	 */
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		short result = 0;
		this.clearData();
		result = 2;
		if (null != Node)
		{
			this.FTransformedNode = transformNode(Node);
			if (null == Reference)
				this.FReferenceNode = Node.getParentNode();
			else
				this.FReferenceNode = Reference;
		}
		return result;
	}
	
	/**
	 * Collects the filtered copies under one holder element created in the first node's document.
	 * Each input node i gets FReferenceNodes[i], taken from Reference[i] when Reference is
	 * non-empty and otherwise from the node's parent. Inputs for which transformNode returns null
	 * add no child and leave that reference slot unset.
	 */
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		short result = 0;
		TElXMLDOMNode Root = null;
		TElXMLDOMNode Node = null;
		int i = 0;
		this.clearData();
		result = 4;
		if (null != Nodes && Nodes.getLength() > 0)
		{
			Root = Nodes.getItem(0).getOwnerDocument().createElement(" ");
			this.FTransformedNodes = new TElXMLDOMNodeList(Root, true);
			this.FReferenceNodes = (TElXMLDOMNode[]) system.fpc_setlength_dynarr_generic(this.FReferenceNodes, new TElXMLDOMNode[Nodes.getLength()], false, true);
			for (i = 0; i <= (Nodes.getLength() - 1); i++)
			{
				Node = transformNode(Nodes.getItem(i));
				if (null != Node)
				{
					Root.appendChild(Node);
					if ((Reference != null? Reference.length: 0) <= 0)
						this.FReferenceNodes[i] = Nodes.getItem(i).getParentNode();
					else
						this.FReferenceNodes[i] = Reference[i];
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null for any node that is not an element.
	 */
	public final TElXMLDOMNode transformNode(TElXMLDOMNode Node)
	{
		TElXMLDOMNode result = null;
		TElOfficeOpenXMLRelationships Rels = null;
		boolean[] IncludeRels = new boolean[0];
		int i = 0;
		int j = 0;
		String s = "";
		if (!(Node instanceof TElXMLDOMElement))
			result = null;
		else
		{
			Rels = new TElOfficeOpenXMLRelationships();
			try
			{
				Rels.loadFromXML((TElXMLDOMElement)Node);
				boolean[][] includeRelsRef = new boolean[][] { IncludeRels };
				// Creates one flag per parsed relationship, all false, marking which entries to
				// keep.
				SBUtils.setLength(includeRelsRef, Rels.getCount());
				IncludeRels = includeRelsRef[0];
				// Type matches are marked first, then id matches, and an entry already marked is
				// not compared again. Example: with rId1 of type A, rId2 of type B and rId3 of
				// type C, the type list {A} and the id list {rId3}, the flags become [true, false,
				// true].
				for (i = 0; i <= (this.getSourceTypeCount() - 1); i++)
				{
					s = this.getSourceType(i);
					for (j = 0; j <= (Rels.getCount() - 1); j++)
					{
						if (!IncludeRels[j] && system.fpc_unicodestr_compare_equal(Rels.getRelationship(j).getRelationshipType(), s) == 0)
							IncludeRels[j] = true;
					}
				}
				for (i = 0; i <= (this.getSourceIdCount() - 1); i++)
				{
					s = this.getSourceId(i);
					for (j = 0; j <= (Rels.getCount() - 1); j++)
					{
						if (!IncludeRels[j] && system.fpc_unicodestr_compare_equal(Rels.getRelationship(j).getID(), s) == 0)
							IncludeRels[j] = true;
					}
				}
				// drop every relationship that is not selected by id or type
				for (i = (Rels.getCount() - 1); i >= 0; i--)
				{
					if (!IncludeRels[i])
						Rels.delete(i);
				}
				// Sorting by id makes the output order independent of the order in the source
				// part.
				Rels.sortRelationshipsById();
				result = Rels.saveToXML(Node.getOwnerDocument());
			}
			catch (Exception e)
			{
				// When the default handler returns true, the exception is rethrown; otherwise the
				// node is treated as having no result and null is returned.
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				result = null;
			}
			Object[] relsRef = new Object[] { Rels };
			SBUtils.freeAndNil(relsRef);
			Rels = (TElOfficeOpenXMLRelationships) relsRef[0];
			boolean[][] includeRelsRef = new boolean[][] { IncludeRels };
			SBUtils.releaseArray(includeRelsRef);
			IncludeRels = includeRelsRef[0];
			String[] sRef = new String[] { s };
			SBUtils.releaseString(sRef);
			s = sRef[0];
		}
		return result;
	}
	
	/**
	 * Wraps a method, named on a target object or given as a TMethod, so that it can be called
	 * later. invoke passes no arguments and casts the returned object to this transform type.
	 */
	private static final class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public VirtualCreateProcVar(TMethod meth)
		{
			super(meth);
		}
		
		public VirtualCreateProcVar()
		{
		}
		
		public final TElOfficeOpenXMLRelationshipTransform invoke()
		{
			TElOfficeOpenXMLRelationshipTransform result = null;
			Object[] args = new Object[0];
			result = (TElOfficeOpenXMLRelationshipTransform) this.invokeObjectFunc(args);
			return result;
		}
	}
	
}
