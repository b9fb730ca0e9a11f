/*
 * Keeps a process-wide registry of XML transform classes and offers helpers that move data between
 * bytes, DOM nodes, node sets and canonical UTF-8 output. The static initializer fills the
 * registry with six built-in transforms. Registration, removal and lookup by algorithm URI all go
 * through a shared reader/writer resource that guards the class list. Serialized input is parsed
 * by loadDocumentFromData, and selectNodes returns XPath results as node sets. convertNodesToList
 * turns a node set into cloned subtrees under a synthetic root plus parallel reference nodes, and
 * transformNodeToData or transformNodesToData canonicalizes nodes back into UTF-8 bytes.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLDOMAttr;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;
import ObnoRix.XML.TElXPath;
import ObnoRix.XML.TSBXPathCustomFunctionEvent;

import org.freepascal.rtl.system;

public final class SBXMLTransform
{

    /**
     Data types that transforms can take/return.
     <P><I>tdtBinary</I> means the data is in binary form. <I>tdtNode</I>
     refers to a single XML DOM node. <I>tdtNodes</I> stands for a node set.
     */
    public static final /* TSBDataType */ short
        tdtBinary =  /* TSBDataType */ 1,
        tdtNode = /* TSBDataType */ 2,
        tdtNodes =  /* TSBDataType */ 4;
    
    /** 
     Possible filter types in the XPath Filter 2 transform. 
     */
    public static final /* TSBXPathFilter2 */ short
        xfIntersect =  /* TSBXPathFilter2 */ 1,
        xfSubtract =  /* TSBXPathFilter2 */ 2,
        xfUnion =  /* TSBXPathFilter2 */ 4;
    
    public static final String SFXMLCantApplyTransformToBinary = "Cann't apply {0} transform to binary data. ({1})";
    
    static final String SXMLFailedBase64Transform = "Transform from Base64 failed.";
    static final String SXMLUnsupportedTransform = "Unsupported transform.";
    static final String SXMLBadTransformAlgorithm = "Bad transform algorithm.";
    static final String SXMLBadCanonicalizationMethod = "Bad canonicalization method.";
    static final String SXMLTransformAlreadyRegistered = "Transform already registered.";
    
    static final byte SXMLPrefixListSeparator = ' ';
    static final byte DefaultNodeListRootName = ' ';
    
    static boolean DefaultEnvelopedSignatureTransformStrictMode = false;
    
    static ArrayList KnownTransformClasses;
    static TElSharedResource KnownTransformClassesSynchronizer;
    static boolean Initialized = false;
    
    public static final void initialize()
    {
        if (!Initialized)
        {
            // Initialized is set before the built-ins are registered, so the
            // registerTransformClass calls below see it as true and do not re-enter initialize.
            Initialized = true;
            KnownTransformClasses = new ArrayList();
            KnownTransformClassesSynchronizer = new TElSharedResource();
            registerTransformClass(TElXMLNullTransform.class);
            registerTransformClass(TElXMLBase64Transform.class);
            registerTransformClass(TElXMLC14NTransform.class);
            registerTransformClass(TElXMLEnvelopedSignatureTransform.class);
            registerTransformClass(TElXMLXPathTransform.class);
            registerTransformClass(TElXMLXPathFilter2Transform.class);
        }
    }
    
    public static final TElXMLDOMDocument loadDocumentFromData(byte[]
        Data)
    {
        TElXMLDOMDocument result = null;
        TElMemoryStream Mem = null;
        result = new TElXMLDOMDocument();
        // Null or empty Data skips parsing and returns a new, empty document.
        if ((Data != null ? Data.length : 0) != 0)
        {
            try
            {
                Mem = new TElMemoryStream();
                try
                {
                    Mem.write(Data, 0, Data != null ? Data.length : 0);
                    Mem.setPosition(0);
                    result.loadFromStream(Mem);
                }
                finally
                {
                    // The stream is freed whether or not parsing succeeds.
                    Object[] memRef = new Object[] { Mem };
                    SBUtils.freeAndNil(memRef);
                    Mem = (TElMemoryStream) memRef[0];
                }
            }
            catch (Throwable e)
            {
                // On a parse failure the partly loaded document is freed before the exception is
                // rethrown, so a caller never receives a document after an exception.
                Object[] resultRef = new Object[] { result };
                SBUtils.freeAndNil(resultRef);
                result = (TElXMLDOMDocument) resultRef[0];
                throw e;
            }
        }
        return result;
    }
    
    public static final TElXMLDOMNodeList nodeToNodeList(TElXMLDOMNode
        Node)
    {
        TElXMLDOMNodeList result = null;
        TElXMLDOMNode TmpNode = null;
        // The node is placed under a synthetic root element in its own owner document, named by
        // DefaultNodeListRootName, so Node must have an owner document.
        TmpNode = Node.getOwnerDocument().createElement(String.valueOf((char) DefaultNodeListRootName));
        result = new TElXMLDOMNodeList(TmpNode, true);
        TmpNode.appendChild(Node);
        return result;
    }
    
    public static final void registerTransformClass(Class<? extends 
        TElXMLTransform> TransformClass)
    {
        if (!Initialized)
        {
            initialize();
        }
        // A class counts as already registered when any registered class reports support for its
        // default algorithm URI, not only when the same class was added. In that case
        // EElXMLTransformError is raised.
        if (findTransformClass(TElXMLTransform.getDefaultTransformAlgorithmURI(
            TransformClass)) == null)
        {
            // Only the add itself holds the write lock; the duplicate check above takes its own
            // read lock through findTransformClass.
            KnownTransformClassesSynchronizer.waitToWrite();
            try
            {
                KnownTransformClasses.add(TransformClass);
            }
            finally
            {
                KnownTransformClassesSynchronizer.done();
            }
        }
        else
        {
            throw new EElXMLTransformError(725509, SXMLTransformAlreadyRegistered);
        }
    }
    
    public static final void unregisterTransformClass(final Class<? extends 
        TElXMLTransform> TransformClass)
    {
        String Algorithm = "";
        // Does nothing once finalizeUnit has released the registry.
        if (KnownTransformClasses != null && KnownTransformClassesSynchronizer != null)
        {
            KnownTransformClassesSynchronizer.waitToWrite();
            try
            {
                Algorithm = TElXMLTransform.getDefaultTransformAlgorithmURI(TransformClass);
                // Only the first entry whose default algorithm URI equals that of TransformClass
                // is removed, and a comparison result of 0 counts as equal. If no entry matches,
                // the list stays as it was.
                for (int i = 0, stop = KnownTransformClasses.getCount() - 1; i <= stop; i++)
                {
                    if (system.fpc_unicodestr_compare_equal(TElXMLTransform.getDefaultTransformAlgorithmURI((Class<? extends 
                        TElXMLTransform>)KnownTransformClasses.getItem(i)), Algorithm) == 0)
                    {
                        KnownTransformClasses.removeAt(i);
                        break;
                    }
                }
            }
            finally
            {
                KnownTransformClassesSynchronizer.done();
                String[] algorithmRef = new String[] { Algorithm };
                SBUtils.releaseString(algorithmRef);
                Algorithm = algorithmRef[0];
            }
        }
    }
    
    public static final Class findTransformClass(String
        Algorithm)
    {
        Class<? extends TElXMLTransform> result = null;
        result = null;
        // Classes are tested in registration order under the read lock, and the first one whose
        // isTransformAlgorithmSupported accepts Algorithm wins. A null result means no registered
        // class supports it. The lookup relies on initialize having created the list and the lock,
        // which the static block ensures.
        KnownTransformClassesSynchronizer.waitToRead();
        try
        {
            for (int i = 0, stop = KnownTransformClasses.getCount() - 1; i <= stop; i++)
            {
                if (TElXMLTransform.isTransformAlgorithmSupported((Class<? extends 
                    TElXMLTransform>)KnownTransformClasses.getItem(i), Algorithm))
                {
                    result = (Class<? extends TElXMLTransform>)KnownTransformClasses.getItem(i);
                    break;
                }
            }
        }
        finally
        {
            KnownTransformClassesSynchronizer.done();
        }
        return result;
    }
    
    static final void setLength(TElXMLDOMNode[][] Arr, int aLength)
    {
        // Arr is a one-element holder, so the resized array is written back into Arr[0] for the
        // caller.
        Arr[0] = (TElXMLDOMNode[]) system.fpc_setlength_dynarr_generic(Arr[0], new TElXMLDOMNode[aLength], false, true);
    }
    
    static final byte[] transformNodeToData(TElXMLDOMNode Node, TElXMLDOMNode ReferenceNode, 
        short CanonicalizationMethod)
    {
        byte[] result = new byte[0];
        String s = "";
        // A null node yields an empty byte array.
        if (Node == null)
        {
            byte[][] resultRef = new byte[1][];
            system.fpc_initialize_array_dynarr(resultRef, 0);
            resultRef[0] = result;
            SBUtils.setLength(resultRef, 0);
            result = resultRef[0];
        }
        else
        {
            try
            {
                switch (/* TSBXMLCanonicalizationMethod */ CanonicalizationMethod)
                {
                    // Methods 3 and 4 use the overload that takes a string argument, here an empty
                    // one. Every other method serializes an element relative to ReferenceNode, and
                    // other node kinds without a reference.
                    case 3:
                    case 4:
                        s = Node.getOuterXMLCanonical(CanonicalizationMethod, "");
                        break;
                    default:
                        if (!(Node instanceof TElXMLDOMElement))
                        {
                            s = Node.getOuterXMLCanonical(CanonicalizationMethod);
                        }
                        else
                        {
                            s = ((TElXMLDOMElement)Node).getOuterXMLCanonical(CanonicalizationMethod, ReferenceNode);
                        }
                        break;
                }
                // The canonical string is returned encoded as UTF-8.
                result = SBStrUtils.strToUTF8(s);
            }
            finally
            {
                String[] sRef = new String[] { s };
                SBUtils.releaseString(sRef);
                s = sRef[0];
            }
        }
        return result;
    }
    
    static final TElXMLNodeSet selectNodes(TElXMLDOMNode Node, String
        XPath, TElXMLNamespaceMap NSMap, TSBXPathCustomFunctionEvent
        event)
    {
        // The event is copied into a fresh object before it is handed to the navigator.
        TSBXPathCustomFunctionEvent CustomFunction = new TSBXPathCustomFunctionEvent();
        event.fpcDeepCopy(CustomFunction);
        TElXMLNodeSet result = null;
        TElXPath XPathNavigator = null;
        XPathNavigator = new TElXPath();
        try
        {
            result = new TElXMLNodeSet(false);
            // When NSMap has a non-empty namespace for the empty prefix, addNamespace("", "") is
            // called on the caller's own map before the query runs.
            String defaultNamespace = NSMap.findNamespace("");
            if ((defaultNamespace == null ? 0 : defaultNamespace.length()) > 0)
            {
                NSMap.addNamespace("", "");
            }
            XPathNavigator.setOnCustomFunction(CustomFunction);
            XPathNavigator.processQuery(XPath, result, Node, NSMap, null);
        }
        finally
        {
            // Only the navigator is freed here; the node set is returned to the caller, who owns
            // it.
            Object[] navigatorRef = new Object[] { XPathNavigator };
            SBUtils.freeAndNil(navigatorRef);
            XPathNavigator = (TElXPath) navigatorRef[0];
        }
        return result;
    }
    
    static final void convertNodesToList(TElXMLNodeSet Nodes, TElXMLDOMNode[] ReferenceNodes, 
        TElXMLDOMNodeList[] NodeList, TElXMLDOMNode[][] ReferenceNodeList)
    {
        TSBXMLTransformConvertNodesToListVars state = new TSBXMLTransformConvertNodesToListVars();
        TElXMLDOMNode Root = null;
        TElXMLDOMNode Node = null;
        int k = 0;
        
        state.Nodes = Nodes;
        if (state.Nodes != null && state.Nodes.getCount() > 0)
        {
            // NodeList and ReferenceNodeList are one-element in/out holders. New reference entries
            // start at k, the current length, so repeated calls append to the results of earlier
            // calls.
            k = ReferenceNodeList[0] != null ? ReferenceNodeList[0].length : 0;
            TElXMLDOMNode[][] listRef = new TElXMLDOMNode[1][];
            system.fpc_initialize_array_dynarr(listRef, 0);
            listRef[0] = ReferenceNodeList[0];
            // The reference array is first grown by the full node count, which is an upper bound.
            // After the loop it is trimmed to the entries actually used.
            setLength(listRef, k + state.Nodes.getCount());
            ReferenceNodeList[0] = listRef[0];
            if (NodeList[0] == null)
            {
                Root = state.Nodes.getNode(0).getOwnerDocument().createElement(String.valueOf((char) DefaultNodeListRootName));
                NodeList[0] = new TElXMLDOMNodeList(Root, true);
            }
            else
            {
                // An existing list is extended through the parent of its first item, so that list
                // must not be empty.
                Root = NodeList[0].getItem(0).getParentNode();
            }
            for (int i = 0, stop = state.Nodes.getCount() - 1; i <= stop; i++)
            {
                Node = state.Nodes.getNode(i);
                // Only subtree roots become top-level entries; attributes, and nodes whose parent
                // is also in the set, are reached through an ancestor's copy instead. For example,
                // take the set {A, B, C}, where B is a child of A and C's parent is outside the
                // set. The array grows from 0 to 3 slots, A and C are appended, and the array is
                // trimmed to 2.
                if (!((Object) Node instanceof TElXMLDOMAttr) && !state.Nodes.hasNode(Node.getParentNode()))
                {
                    if ((ReferenceNodes != null ? ReferenceNodes.length : 0) == 0)
                    {
                        ReferenceNodeList[0][k] = Node.getParentNode();
                    }
                    else
                    {
                        // ReferenceNodes is indexed by the node's position in the set, not by k,
                        // so when it is supplied it needs an entry for every node in the set.
                        ReferenceNodeList[0][k] = ReferenceNodes[i];
                    }
                    k++;
                    Root.appendChild(addNodes(state, Node));
                }
            }
            TElXMLDOMNode[][] trimRef = new TElXMLDOMNode[1][];
            system.fpc_initialize_array_dynarr(trimRef, 0);
            trimRef[0] = ReferenceNodeList[0];
            setLength(trimRef, k);
            ReferenceNodeList[0] = trimRef[0];
        }
    }
    
    // Clones Node together with those of its descendants that belong to the node set
    public static final TElXMLDOMNode addNodes(final TSBXMLTransformConvertNodesToListVars state, 
        TElXMLDOMNode Node)
    {
        TElXMLDOMNode result = null;
        TElXMLDOMNode TmpNode = null;
        TElXMLDOMNode NewNode = null;
        // The copy is shallow; children are added in sibling order, and only those that are in the
        // set.
        result = Node.cloneNode(false);
        TmpNode = Node.getFirstChild();
        while (TmpNode != null)
        {
            // A child outside the set is skipped together with its whole subtree, so in-set nodes
            // below it are not copied here.
            if (state.Nodes.hasNode(TmpNode))
            {
                NewNode = addNodes(state, TmpNode);
                result.appendChild(NewNode, true);
            }
            TmpNode = TmpNode.getNextSibling();
        }
        return result;
    }
    
    private static String concatStr(String left, String right)
    {
        String[] dest = new String[1];
        system.fpc_initialize_array_unicodestring(dest, 0);
        dest[0] = left;
        // The runtime helper writes the joined string into the one-slot array, which is then
        // returned.
        system.fpc_unicodestr_concat(dest, left, right);
        return dest[0];
    }
    
    static final byte[] transformNodesToData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[]
        ReferenceNodes, short aMethod, String InclNSPrefixList)
    {
        byte[] result = new byte[0];
        String s = "";
        String t = "";
        TElXMLDOMNode Node = null;
        int i = 0;
        boolean ElementProcessed = false;
        s = "";
        try
        {
            // A null list skips the loop, so only the empty string is encoded.
            if (Nodes != null)
            {
                ElementProcessed = false;
                int stop = Nodes.getLength() - 1;
                for (i = 0; i <= stop; i++)
                {
                    Node = Nodes.getItem(i);
                    if (!(Node instanceof TElXMLDOMElement))
                    {
                        // text nodes directly under the document are skipped
                        if (aMethod != 0 && (ReferenceNodes != null ? ReferenceNodes.length : 0) != 0 && (ReferenceNodes[i] instanceof TElXMLDOMDocument) && Node.getNodeType() == /* XmlNodeType */ 3)
                        {
                            continue;
                        }
                        t = Node.getOuterXMLCanonical(aMethod);
                        // A non-empty serialization of node type 8 or 7 whose reference node is
                        // the document gets a newline separator. The newline follows the node
                        // while no element has been written yet, and precedes it afterwards. For a
                        // type 8 node "c", then an element, then another type 8 node "c", the
                        // output is "c\n", the element, then "\nc".
                        if ((t == null ? 0 : t.length()) > 0 && aMethod != 0 && (ReferenceNodes != null ? ReferenceNodes.length : 0) != 0 && (ReferenceNodes[i] instanceof TElXMLDOMDocument) && (Node.getNodeType() == /* XmlNodeType */ 8 || Node.getNodeType() == /* XmlNodeType */ 7))
                        {
                            if (!ElementProcessed)
                            {
                                t = concatStr(t, "\n");
                            }
                            else
                            {
                                t = concatStr("\n", t);
                            }
                        }
                        s = concatStr(s, t);
                    }
                    else
                    {
                        // With methods 3 and 4, elements are serialized with InclNSPrefixList.
                        // Other methods use no reference when ReferenceNodes is empty, and a null
                        // reference when the reference is the document and the list holds more
                        // than one node. Otherwise they use ReferenceNodes[i].
                        switch (/* TSBXMLCanonicalizationMethod */ aMethod)
                        {
                            case 3:
                            case 4:
                                s = concatStr(s, Node.getOuterXMLCanonical(aMethod, InclNSPrefixList));
                                break;
                            default:
                                // A non-empty ReferenceNodes is indexed by i, so it must be at
                                // least as long as Nodes.
                                if ((ReferenceNodes != null ? ReferenceNodes.length : 0) == 0)
                                {
                                    s = concatStr(s, Node.getOuterXMLCanonical(aMethod));
                                }
                                else if ((ReferenceNodes[i] instanceof TElXMLDOMDocument) && Nodes.getLength() > 1)
                                {
                                    s = concatStr(s, ((TElXMLDOMElement)Node).getOuterXMLCanonical(aMethod, (TElXMLDOMNode)null));
                                }
                                else
                                {
                                    s = concatStr(s, ((TElXMLDOMElement)Node).getOuterXMLCanonical(aMethod, ReferenceNodes[i]));
                                }
                                break;
                        }
                        // Marks that an element has been written, which switches where later
                        // newline separators are placed.
                        ElementProcessed = true;
                    }
                }
            }
            result = SBStrUtils.strToUTF8(s);
        }
        finally
        {
            String[] sRef = new String[] { s };
            SBUtils.releaseString(sRef);
            s = sRef[0];
            String[] tRef = new String[] { t };
            SBUtils.releaseString(tRef);
            t = tRef[0];
        }
        return result;
    }
    
    private static final void finalizeUnit()
    {
        // Frees the lock and the class list and sets both fields to null.
        Object[] synchronizerRef = new Object[] { KnownTransformClassesSynchronizer };
        SBUtils.freeAndNil(synchronizerRef);
        KnownTransformClassesSynchronizer = (TElSharedResource) synchronizerRef[0];
        Object[] classesRef = new Object[] { KnownTransformClasses };
        SBUtils.freeAndNil(classesRef);
        KnownTransformClasses = (ArrayList) classesRef[0];
    }
    
    static {
        // Runs when the class is loaded, so the registry holds the built-in transforms before any
        // lookup or registration.
        initialize();
    }
    
}
