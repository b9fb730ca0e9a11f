/*
 * Implements an XPath node-filter transform: it reads and writes an XPath element holding a filter
 * expression, then uses that expression to select nodes from a parsed document or from given DOM
 * nodes. loadFromXML and saveToXML both record the XPath element in FXPathXMLElement, which
 * handleCustomFunction returns for the here() function during selection. Namespace declarations
 * flow into two maps: FNamespaceMap holds prefixes declared on the XPath element or added by
 * callers, and FFullNamespaceMap also holds prefixes inherited from ancestors. At transform time
 * the first map is merged into the second, and the second resolves prefixes in the expression.
 * Each transformData overload clears earlier results, then fills the inherited transformed-node
 * list and a parallel array of reference nodes.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMDocumentType;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;
import ObnoRix.XML.TSBXPathCustomFunctionEvent;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Transform that keeps only the nodes for which the stored XPath text, used as a predicate, is
 * true.
 */
public class TElXMLXPathTransform extends TElXMLTransform 
{
	/**
	 * Prefix-to-URI pairs declared on the XPath element itself or added through getNamespaceMap;
	 * saveToXML writes only these back out as xmlns attributes.
	 */
	protected TElXMLNamespaceMap FNamespaceMap;
	/**
	 * Superset of FNamespaceMap that also holds the nearest ancestor declaration for each other
	 * prefix; this map resolves prefixes during node selection.
	 */
	protected TElXMLNamespaceMap FFullNamespaceMap;
	
	/**
	 * Context node for here(); set by loadFromXML and saveToXML and cleared by clear and Destroy.
	 */
	protected TElXMLDOMElement FXPathXMLElement;
    /**
     * Expression text that is placed inside a predicate when a transform runs; an empty value
     * means no filtering.
     */
    protected String FXPath;
    
    // Resolves the XPath here() function to the saved XPath element
    protected final void handleCustomFunction(TObject Sender, String FunctionName, ArrayList[] List) 
    {
		// Only here() is handled; for any other function name List is left untouched.
		if (system.fpc_unicodestr_compare_equal(FunctionName, "here") == 0) {
			if (FXPathXMLElement == null)
			{
                // here() needs an XPath element, and one exists only after loadFromXML or
                // saveToXML has run on this instance.
                throw new EElXMLTransformError(725512, "Context required for here() function (XPath transform is not saved).");
			}

            // The result slot is replaced with a one-item list that holds the XPath element.
            List[0] = new ArrayList(); 
            ((ArrayList)List[0]).add(FXPathXMLElement);
		}
	}
	
	@Override
	protected TElXMLTransform clone_2()
    {
		TElXMLTransform result = null;
		int index =0;
        // The clone refers to the same XPath element object as this transform, so here() in the
        // clone returns that same node.
        result = new TElXMLXPathTransform();
        ((TElXMLXPathTransform)result).FTransformAlgorithmURI = super.FTransformAlgorithmURI;
        ((TElXMLXPathTransform)result).setXPath(getXPath());
        ((TElXMLXPathTransform)result).FXPathXMLElement = FXPathXMLElement;
        // tmp is the last index; index is set to -1 and then incremented, so the loop covers
        // 0..tmp, and the guard skips it when the map is empty.
        int tmp = getNamespaceMap().getCount() - 1;
        index = 0;
        if (tmp >= index){
            index--;
            do{
            	index++;
            	((TElXMLXPathTransform)result).getNamespaceMap().addNamespace(getNamespaceMap().getPrefix(index), getNamespaceMap().getURI(index));
            }
            while ( !(tmp <= index) );
        }
        // Full-map entries are copied the same way, so the clone keeps the ancestor-derived
        // prefixes without needing the source XML again.
        tmp = FFullNamespaceMap.getCount() - 1;
        index = 0;
        if (tmp >= index){
            index--;
            do{
            	index++;
            	((TElXMLXPathTransform)result).FFullNamespaceMap.addNamespace(FFullNamespaceMap.getPrefix(index), FFullNamespaceMap.getURI(index));
            }
            while ( !(tmp <= index) );
        }
        return result;
    }
	
    public TElXMLXPathTransform()
    {
        super();
        // Marks the transform as commutative with canonicalization by copying this one-member set
        // into the inherited properties.
        system.fpc_enumset_copy(EnumSet.of(TSBXMLTransformProperty.tpC14NCommutative), super.FTransformProperties);
        FNamespaceMap = new TElXMLNamespaceMap();
        FFullNamespaceMap = new TElXMLNamespaceMap();

        FXPath = SBXMLDefs.EmptyXMLString;
        // No here() context exists until the transform is loaded or saved.
        FXPathXMLElement = null;
    }
    public void Destroy()
    {
    	// Single-slot arrays act as by-reference arguments, so freeAndNil can set the field itself
    	// to null.
    	Object[] tmp = new Object[1];
    	tmp[0] = FFullNamespaceMap;
        SBUtils.freeAndNil(tmp);
        FFullNamespaceMap = (TElXMLNamespaceMap) tmp[0];
        tmp[0] = FNamespaceMap;
        SBUtils.freeAndNil(tmp);
        FNamespaceMap = (TElXMLNamespaceMap) tmp[0];
    	String[] tmpS = new String[1];
        system.fpc_initialize_array_unicodestring(tmpS, 0);
        tmpS[0] = FXPath;
        SBUtils.releaseString(tmpS);
        FXPath = tmpS[0];
        FXPathXMLElement =null;
        // The inherited teardown runs only after this class has released its own maps and string.
        super.Destroy();
    }
    public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class thisClazz)
    {
        String result = "";
        // The default algorithm identifier is the default version of the XPath transform URI
        // definition.
        result = SBXMLDefs.xmlXPath.getDefaultVersion();
        return result;
    }

    public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class thisClazz, String Algorithm)
    {
        boolean result = false;
        // Any identifier that the XPath URI definition treats as equal is accepted.
        result = SBXMLDefs.xmlXPath.isEqual(Algorithm);
        return result;
    }
    public void clear()
    {
    	Object[] tmp = new Object[1];
    	// Inherited state is reset first, then this class's own fields.
    	super.clear();
        FXPath = SBXMLDefs.EmptyXMLString;
        FXPathXMLElement = null;
        tmp[0] = FFullNamespaceMap;
        // Both maps are freed and replaced with new empty ones, so a map reference obtained
        // earlier from getNamespaceMap is no longer the one this transform uses.
        SBUtils.freeAndNil(tmp);
        FFullNamespaceMap = (TElXMLNamespaceMap) tmp[0];
        tmp[0] = FNamespaceMap;
        SBUtils.freeAndNil(tmp);
        FNamespaceMap = (TElXMLNamespaceMap) tmp[0];
        FNamespaceMap = new TElXMLNamespaceMap();
        FFullNamespaceMap = new TElXMLNamespaceMap();

    }
    public void loadFromXML(TElXMLDOMElement Element)
    {
    	String Prefix ="";
    	String URI = "";
    	TElXMLDOMElement T = null;
    	TElXMLDOMNode Node = null;
		try 
		{
			int tmpIndex;
			int len;
			String tmpStr;
			// The base class reads the common Transform attributes before the XPath child is
			// examined.
			super.loadFromXML(Element);
			// Element is the Transform element, and the XPath text is taken from its child.
			T = SBXMLSec.findChildElementSig(Element, "XPath");
			// The found element is stored even when it is null, which removes any earlier here()
			// context.
			FXPathXMLElement = T;
			if (T != null) 
			{
				// The strict text content becomes the filter expression unchanged.
				setXPath(SBXMLUtils.getStrictTextFromXMLElement(T));
				// Each attribute of the XPath element is checked, and only those with the xmlns
				// prefix count as namespace declarations.
				tmpIndex = ((ArrayList)((TElXMLDOMNode)T).getAttributes()).getCount() - 1;
	            var tmp = 0;
	            if (tmpIndex >= tmp){
	               tmp--;
	               do {
	            	   tmp++;
	            	   // For xmlns:foo="uri" the prefix is the local name foo and the URI is the
	            	   // attribute value.
	            	   if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)T).getAttributes().getItem(tmp).getPrefix(), "xmlns") == 0) 
	            	   {
							Prefix = ((TElXMLDOMNode)T).getAttributes().getItem(tmp).getLocalName();
							URI = ((TElXMLDOMNode)T).getAttributes().getItem(tmp).getNodeValue();
							tmpStr = Prefix;
							if (tmpStr == null) len = 0;
							else len = tmpStr.length();
							// a default namespace declaration takes the element's own prefix
							if (len == 0) 
							{
								// With an empty declared name, the element's own prefix and
								// namespace URI are recorded instead; if the element has no
								// prefix, the length check below drops the entry.
								Prefix = ((TElXMLDOMNode)T).getPrefix();
								URI = ((TElXMLDOMNode)T).getNamespaceURI();
							}
							tmpStr = Prefix;
							if (tmpStr == null) len = 0;
							else len = tmpStr.length();
							// Declarations found here go into both maps, so they are written back
							// by saveToXML and also used for resolution.
							if (len > 0) 
							{
								FNamespaceMap.addNamespace(Prefix, URI);
								FFullNamespaceMap.addNamespace(Prefix, URI);
							}
						}
	               }
	               while ( !(tmpIndex <= tmp) );
				}
				// collect namespaces declared on the ancestors
				Node = (TElXMLDOMNode)Element;
				// The walk starts at the Transform element and follows parent links until
				// getParentNode returns null.
				while( Node != null) 
				{
					int typeNode = Node.getNodeType();
					// Only nodes of type 1 (elements) carry attributes to scan; all other node
					// types are passed over.
					if (typeNode == 1) 
					{
						T = (TElXMLDOMElement) Node;
						tmpIndex = ((ArrayList)((TElXMLDOMNode)T).getAttributes()).getCount() - 1;
			            tmp = 0;
						if (tmpIndex >= tmp){
			               tmp--;
			               do{
									tmp++;
		            	   			if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)T).getAttributes().getItem(tmp).getPrefix(), "xmlns") == 0) 
		            	   			{
										Prefix = ((TElXMLDOMNode)T).getAttributes().getItem(tmp).getLocalName();
										URI = ((TElXMLDOMNode)T).getAttributes().getItem(tmp).getNodeValue();
										tmpStr = Prefix;
										if (tmpStr == null) len = 0;
										else len = tmpStr.length();
										// Declarations with an empty local name are skipped on
										// ancestors, so no default namespace is collected from
										// them.
										if (len > 0) 
										{
											// A prefix is added only when it is still missing, so
											// the declaration nearest the XPath element wins; for
											// example, if both the Transform and its parent
											// declare ds, the Transform's URI is kept.
											tmpStr = FFullNamespaceMap.findNamespace(Prefix);
											if (tmpStr == null) len = 0;
											else len = tmpStr.length();
											if (len == 0) FFullNamespaceMap.addNamespace(Prefix, URI);
												
										}
									}
				               }
				               while ( !(tmpIndex <= tmp) );
						}
					}
					// A missing XPath child skips this whole block, leaving the XPath text and
					// both maps as they were.
					Node = Node.getParentNode();
				}
			}
		}
		finally
		{
			// The strings used for prefix and URI are released even when a lookup throws.
			String[] tmpS = new String[1];
            system.fpc_initialize_array_unicodestring(tmpS, 0);
            tmpS[0] = Prefix;
            SBUtils.releaseString(tmpS);
			Prefix = tmpS[0];
			tmpS[0] = URI;
            SBUtils.releaseString(tmpS);
			URI = tmpS[0];
			
		}
    }
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
		TElXMLDOMElement result = null;
    	TElXMLDOMElement T = null;
    	String Prefix = "";
    	int tmpIndex;
        var tmp = 0;
        int len;
        String tmpStr;
    	// The base class builds the Transform element that is returned, and the XPath element is
    	// appended to it.
    	result = super.saveToXML(Document, Formatter);
    	// The XPath element is always created in the XML Signature namespace.
    	T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "XPath");
		// Saving also sets the here() context to the new element.
		FXPathXMLElement = T;
		// Only FNamespaceMap is written, so prefixes gathered from ancestors in FFullNamespaceMap
		// are not repeated on the output.
		tmp = getNamespaceMap().getCount() - 1;
        tmpIndex = 0;
        if (tmp >= tmpIndex){
            tmpIndex--;
            do{
            	tmpIndex++;
            	Prefix = getNamespaceMap().getPrefix(tmpIndex);
            	tmpStr = Prefix;
            	if (tmpStr == null) len = 0;
            	else len = tmpStr.length();
            	if (len > 0) 
            	{
            		// The reserved xml prefix is never written; an empty prefix is skipped by the
            		// length check above.
            		if (system.fpc_unicodestr_compare_equal(Prefix, "xml") != 0) 
            		{
                		String[] s = new String[1];
                		system.fpc_initialize_array_unicodestring(s, 0);
                		// Builds the qualified attribute name, for example "xmlns:" + "ds" gives
                		// "xmlns:ds".
                		system.fpc_unicodestr_concat(s, "xmlns:", Prefix);
            			T.setAttributeNS("", s[0], getNamespaceMap().getURI(tmpIndex));
                	}
            	}
            	// The prefix string is released on each pass, whether or not an attribute was
            	// written.
            	String[] tmpS = new String[1];
                system.fpc_initialize_array_unicodestring(tmpS, 0);
                tmpS[0] = Prefix;
                SBUtils.releaseString(tmpS);
            	Prefix = tmpS[0];
            }
            while ( !(tmp <= tmpIndex) );
        }
        // With no formatter, the text is added and the element is appended directly; otherwise the
        // formatter places both.
        if ( Formatter == null)
        {   
            SBXMLUtils.addTextToXMLElement(getXPath(), T);
            ((TElXMLDOMNode)result).appendChild((TElXMLDOMNode)T);
        }
        else 
        {
        	Formatter.appendElementWithText(result, T, getXPath(), (short) 0);
        }
        return result;
    }
    
    public short transformData(byte[] Data)
    {
		short result = 0;
    	// Earlier output is dropped before anything is parsed.
    	clearData();
        // tdtBinary is the starting value, but on success it is replaced by whatever the node
        // overload returns.
        result = SBXMLTransform.tdtBinary;
        try {
            Object[] tmp = new Object[1];
            tmp[0] = super.FLoadedDocument;
            // Any document loaded by an earlier call is freed before it is replaced.
            SBUtils.freeAndNil(tmp);
            super.FLoadedDocument = (TElXMLDOMDocument) tmp[0];
            // The selected nodes belong to this parsed document, so it is kept in FLoadedDocument
            // rather than released here.
            super.FLoadedDocument = SBXMLTransform.loadDocumentFromData(Data);
            // The whole document is filtered starting at its root element, with no reference node
            // given.
            result = transformData(super.FLoadedDocument.getDocumentElement(), null);
            return result;
        }
        catch (Exception e) {
            // When the default handler does not claim the exception, it is wrapped in a transform
            // error that carries the original message; otherwise it is rethrown as is.
            if (!SBUtils.defaultExceptionHandler(e))
            {
                throw new EElXMLTransformError(725514, "Cann't apply {0} transform to binary data. ({1})", "XPath", e.getMessage());
            }
            else
                throw e;
        }
    }
    
    public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
    {
    	String XPathExpr = "";
    	TElXMLDOMNode[] Ref = new TElXMLDOMNode[0];
		short result = 0;
    	TElXMLNodeSet NodeSet = null;
    	int i=0;
        int len =0;
        int count = 0;
        String s;
        String[] tmpS = new String[1];
        String[] tmpStrs = new String[3];
        // Results from any earlier call are cleared, even when Node is null.
        clearData();
        // The result kind is nodes even when Node is null, in which case nothing is selected.
        result = SBXMLTransform.tdtNodes;
        if (Node != null) 
        {
        	// Prefixes that callers put in FNamespaceMap are copied into the full map unless the
        	// full map already has them, so the full map's earlier entries win.
        	count = FNamespaceMap.getCount() - 1;
            i = 0;
            if (count >= i)
            {
                i--;
                do 
                {
                	i++;
                	s = FNamespaceMap.getPrefix(i);
                	if (s == null) len = 0;
                	else len = s.length();
                	if (len > 0) 
                	{
                    	s = FFullNamespaceMap.findNamespace(FNamespaceMap.getPrefix(i));
                    	if (s == null) len = 0;
                    	else len = s.length();
                        if (len == 0) FFullNamespaceMap.addNamespace(FNamespaceMap.getPrefix(i), FNamespaceMap.getURI(i));
                    }
                }
                while ( !(count <= i) );
            }
            if (getXPath() == null) len =0;
            else len = getXPath().length();
            // an empty XPath selects every node, attribute and namespace node
            if (len <= 0) XPathExpr = "(//. | //@* | //namespace::*)";
            else 
            {
                tmpS[0] = XPathExpr;
                
                // The expression becomes a predicate on the full node set; for example, the text
                // "self::a" gives "(//. | //@* | //namespace::*)[self::a]", which keeps each node
                // for which it is true.
                tmpStrs[0] = "(//. | //@* | //namespace::*)["; 
                tmpStrs[1] = getXPath();
                tmpStrs[2] = "]";
                system.fpc_unicodestr_concat_multi(tmpS,  tmpStrs);
                XPathExpr = tmpS[0];
            }
            TElXMLNamespaceMap map = FFullNamespaceMap;
			Class<?>[] types = new Class<?>[3];
			types[0] = TObject.class;
			types[1] = String.class;
			types[2] = ArrayList[].class;
			// Selection resolves prefixes through the full map and routes custom functions such as
			// here() to handleCustomFunction.
			NodeSet = SBXMLTransform.selectNodes(Node, XPathExpr, map, new TSBXPathCustomFunctionEvent(this, "handleCustomFunction",  types));
			// Iterates from the last index down to 0, so deleting an entry never shifts an index
			// still to be visited.
			i = NodeSet.getCount() - 1;
            if (i >= 0)
            {
                i++;
                do
                {
                	i--;
                	// Document and document-type nodes are removed, along with any element whose
                	// node name is a single space.
                	if ((NodeSet.getNode(i) instanceof TElXMLDOMDocument) || (Object) NodeSet.getNode(i) instanceof TElXMLDOMDocumentType || ((NodeSet.getNode(i) instanceof TElXMLDOMElement) && system.fpc_unicodestr_compare_equal(NodeSet.getNode(i).getNodeName(), " ") == 0))
                	{
                    	NodeSet.delete(i);
                	}
                }
                while ( !(i <= 0) );
            }
            TElXMLDOMNode[][] tRefs = new TElXMLDOMNode[1][];
            system.fpc_initialize_array_dynarr(tRefs, 0);
            tRefs[0] = Ref;
            // Ref is sized to the filtered set, giving one reference entry per selected node.
            SBXMLTransform.setLength(tRefs, NodeSet.getCount());
			Ref = tRefs[0];
            len = NodeSet.getCount() - 1;
            i = 0;
            if (len >= i)
            {
                i--;
                do 
                {
                	i++;
                	// The input node itself maps to the caller's Reference when one is given;
                	// every other node maps to its getParentNode() result.
                	if ((NodeSet.getNode(i) == Node) && (Reference != null)) Ref[i] = Reference;
                	else Ref[i] = NodeSet.getNode(i).getParentNode();
                }
                while ( !(len <= i) );
            }
            TElXMLDOMNodeList[] tList = new TElXMLDOMNodeList[1]; 
            tList[0] = super.FTransformedNodes;
            TElXMLDOMNode[][] tRNodes = new TElXMLDOMNode[1][];
            system.fpc_initialize_array_dynarr(tRNodes, 0);
            tRNodes[0] = super.FReferenceNodes;
            // Fills the inherited transformed-node list and reference array from the node set and
            // Ref, in the same order.
            SBXMLTransform.convertNodesToList(NodeSet, Ref, tList, tRNodes);
            super.FTransformedNodes = tList[0];
            super.FReferenceNodes = tRNodes[0];
            Object[] tmp = new Object[1];
            tmp[0] = NodeSet;
            // The temporary node set is freed once its contents have been copied into the lists.
            SBUtils.freeAndNil(tmp);
            NodeSet = (TElXMLNodeSet) tmp[0];
        }
        return result;
  	}
       
    public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
    {
    	TElXMLDOMNode[] Refs = new TElXMLDOMNode[0];
    	String XPathExpr = "";
		short result = 0;
    	TElXMLNodeSet NodeSet = null;
    	TElXMLNodeSet SelectedNodes = null;
    	TElXMLDOMNode Node = null;
    	int i=0;
        int len =0;
        int count = 0;
        int l =0;
        int t = 0;
        int ind = 0;
        boolean Found = false;
        String s;
        String[] tmpS = new String[1];
        String[] tmpStrs = new String[3];
        TElXMLDOMNode[][] tRefs = new TElXMLDOMNode[1][];
        system.fpc_initialize_array_dynarr(tRefs, 0);
        // Clears the results of any earlier call before Nodes is checked.
        clearData();
        result = SBXMLTransform.tdtNodes;
        // A null list leaves the cleared results and returns tdtNodes.
        if (Nodes != null)
        {
        	count = FNamespaceMap.getCount() - 1;
            i = 0;
            if (count >= i)
            {
                i--;
                do 
                {
                	i++;
                	s = FNamespaceMap.getPrefix(i);
                	if (s == null) len = 0;
                	else len = s.length();
                	if (len > 0) 
                	{
                    	s = FFullNamespaceMap.findNamespace(FNamespaceMap.getPrefix(i));
                    	if (s == null) len = 0;
                    	else len = s.length();	
                        if (len == 0) FFullNamespaceMap.addNamespace(FNamespaceMap.getPrefix(i), FNamespaceMap.getURI(i));
                    }
                }
                while ( !(count <= i) );
            }
            if (getXPath() == null) len =0;
            else len = getXPath().length();
            // an empty XPath selects every node, attribute and namespace node
            if (len <= 0) XPathExpr = "(//. | //@* | //namespace::*)";
            else {
            	tmpS[0] = XPathExpr;
                tmpStrs[0] = "(//. | //@* | //namespace::*)["; 
                tmpStrs[1] = getXPath();
                tmpStrs[2] = "]";
                system.fpc_unicodestr_concat_multi(tmpS,  tmpStrs);
                XPathExpr = tmpS[0];
            	
            }
            try {
                // SelectedNodes collects results across all input nodes, and later inputs are
                // checked against it to avoid duplicates.
                SelectedNodes = new TElXMLNodeSet(false);
                tRefs[0] = Refs;
                SBXMLTransform.setLength(tRefs, 0);
                Refs = tRefs[0];
                // Each input node is used in turn as the context for its own selection.
                count = Nodes.getLength() - 1;
                ind = 0;
                if (count >= ind)
                {
                    ind--;
                    do 
                    {
                    	ind++;
                    	Node = Nodes.getItem(ind);
                    	TElXMLNamespaceMap map = FFullNamespaceMap;
                    	Class<?>[] types = new Class<?>[3];
            			types[0] = TObject.class;
            			types[1] = String.class;
            			types[2] = ArrayList[].class;
            			// Same expression, map and here() handler as the single-node overload, run
            			// once per input node.
            			NodeSet = SBXMLTransform.selectNodes(Node, XPathExpr, map, new TSBXPathCustomFunctionEvent(this, "handleCustomFunction",  types));
                        if (NodeSet != null)
                        {                                                           	
                            i = NodeSet.getCount() - 1;
                            if (i >= 0)
                            {
                                i++;
                                do
                                {
                                	// Reverse iteration, so deleting entries keeps the remaining
                                	// lower indexes valid.
                                	i--;
                                	// drop nodes already selected from earlier inputs
                                	if (SelectedNodes.hasNode(NodeSet.getNode(i)) || (NodeSet.getNode(i) instanceof TElXMLDOMDocument) || (Object) NodeSet.getNode(i) instanceof TElXMLDOMDocumentType || ((NodeSet.getNode(i) instanceof TElXMLDOMElement) && system.fpc_unicodestr_compare_equal(NodeSet.getNode(i).getNodeName(), " ") == 0))
                                        NodeSet.delete(i);
                                }
                                while ( !(i <= 0) );
                            }
                            // l is the number of references gathered so far; this node's new
                            // entries start at offset l.
                            l = Refs != null ? Refs.length : 0;
                            tRefs[0] = Refs;
                            // Refs grows by the size of the filtered set; for example, 3 earlier
                            // entries plus 2 new nodes give length 5, with the new ones at indexes
                            // 3 and 4.
                            SBXMLTransform.setLength(tRefs, l + NodeSet.getCount());
                            Refs = tRefs[0];
                            len = NodeSet.getCount() - 1;
                            i = 0;
                            if (len >= i)
                            {
                                i--;
                                do 
                                {
                                	i++;
                                	Found = false;
                                	Node = NodeSet.getNode(i);
                                	// Nodes are added in the order of Refs, so the two stay
                                	// aligned for convertNodesToList.
                                	SelectedNodes.add(Node);
                                	t = -1;
                                	// Linear search for the selected node among the inputs; t
                                	// keeps its position.
                                	for (int k = 0; k < Nodes.getLength(); k++)
                                	{
                                		if (Nodes.getItem(k) == Node) 
                                		{
                                			t = k;
                                			Found = true;
                                			break;
                                		}
                                	}
                                	// A selected node that is itself an input takes Reference[t],
                                	// so when Reference is non-empty it must have an entry for
                                	// every input index; every other node takes its parent.
                                	if (!Found || (Reference != null ? Reference.length : 0) == 0) Refs[l + i] = Node.getParentNode();
                                	else Refs[l + i] = Reference[t];
                                }
                                while ( !(len <= i) );
                            }
                            Object[] tmp = new Object[1];
                            tmp[0] = NodeSet;
                            SBUtils.freeAndNil(tmp);
                            NodeSet = (TElXMLNodeSet) tmp[0];
                        }
                    }
                    while ( !(count <= ind) );
                }
                TElXMLDOMNodeList[] tList = new TElXMLDOMNodeList[1]; 
                tList[0] = super.FTransformedNodes;
                TElXMLDOMNode[][] tRNodes = new TElXMLDOMNode[1][];
                system.fpc_initialize_array_dynarr(tRNodes, 0);
                tRNodes[0] = super.FReferenceNodes;
                // The merged set and Refs become the inherited result list and reference array.
                SBXMLTransform.convertNodesToList(SelectedNodes, Refs, tList, tRNodes);
                super.FTransformedNodes = tList[0];
                super.FReferenceNodes = tRNodes[0];
                Object[] tmp = new Object[1];
                tmp[0] = SelectedNodes;
                SBUtils.freeAndNil(tmp);
                SelectedNodes = (TElXMLNodeSet) tmp[0];
                
            }
            finally {
            	// The expression string is released and Refs is emptied whether or not selection
            	// threw.
            	tmpS[0] = XPathExpr;
            	SBUtils.releaseString(tmpS);
            	XPathExpr = tmpS[0];
            	tRefs[0] = Refs;
                SBXMLTransform.setLength(tRefs, 0);
                Refs = tRefs[0];
            	Refs = new TElXMLDOMNode[0];
			}
        }
        return result;
  	}
    
    public TElXMLNamespaceMap getNamespaceMap()
    {
        // Returns the live map, so prefixes added to it are written by saveToXML and merged in at
        // transform time.
        return FNamespaceMap;
    }
    public String getXPath()
    {
        return FXPath;
    }
    public void setXPath(String Value)
    {
        // The value is stored as given; it is checked only when selection parses the predicate it
        // becomes part of.
        FXPath = Value;
    }
	public static TElXMLXPathTransform create__fpcvirtualclassmethod__(Class thisClazz) {
		TElXMLXPathTransform result = null;
		// Target of the reflective create call; it always builds this class, whatever class is
		// passed.
		result = new TElXMLXPathTransform();
		return result;
	}

	public static TElXMLXPathTransform create(Class c){
		CreateInvoker pv = new CreateInvoker();
		TElXMLXPathTransform result = null;
		Class<?>[] types = new Class<?>[1];
		types[0] = Class.class;
		// An invoker bound to create__fpcvirtualclassmethod__ on class c is copied into pv, whose
		// invoke() then calls it and casts the result.
		new CreateInvoker(c, "create__fpcvirtualclassmethod__", types).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}


	public static String getDefaultTransformAlgorithmURI(Class c)
    {
        String result = "";
        // Dispatch goes through the base class with the given class, which selects the matching
        // class-method variant.
        result = TElXMLTransform.getDefaultTransformAlgorithmURI(c);
        return result;
    }

    public static boolean isTransformAlgorithmSupported(Class c, String Algorithm)
    {
        boolean result = false;
        // Same base-class dispatch as getDefaultTransformAlgorithmURI, passing the algorithm
        // string along.
        result = TElXMLTransform.isTransformAlgorithmSupported(c, Algorithm);
        return result;
    }
    

    /**
     * Method-reference wrapper used by create to call a class method reflectively and return a
     * typed result.
     */
    private static final class CreateInvoker extends FpcBaseProcVarType {
        public CreateInvoker(Object inst, String methodName, java.lang.Class[] types) {
            super(inst, methodName, types);
        }

        public CreateInvoker(TMethod meth) {
            super(meth);
        }

        public CreateInvoker() { }

        /**
         * Calls the wrapped method with no explicit arguments and casts what it returns to this
         * transform type.
         */
        public TElXMLXPathTransform invoke() {
        	TElXMLXPathTransform result = null;
            Object[] params = new Object[0];
            result = (TElXMLXPathTransform) invokeObjectFunc(params);
            return result;
        }
    }
}
