/*
 * Abstract base for the nodes of an XML document tree, holding each node's links to its parent and
 * siblings, its index among its siblings and where its saved output sits in the stream. Children
 * form a doubly linked list reached through getFirstChild and getLastChild. Here those return null
 * and their setters throw, so only subclasses that override all four can hold children. Parsing
 * and saving go through the owner document's parser: safeParseFromStream and safeSaveToStream wrap
 * the abstract parseFromStream and internalSaveToStream, and the child helpers call them on each
 * child in order. appendChild, insertBefore and removeChild keep fRelativeIndex equal to each
 * child's zero-based position, and normalize builds on removeChild.
 */
package ObnoRix.XML;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public abstract class TElXMLDOMNode extends TObject
{

    /**
     * Offset in the parser's stream where this node's saved output began; safeSaveToStream sets it
     * and getRawData reads from it.
     */
    protected int fPosInStream;
    /**
     * Length of that saved output, computed by safeSaveToStream as the end position minus
     * fPosInStream; getRawDataLength returns it.
     */
    protected int fLenInStream;
    /**
     * Null while the node is detached; appendChild and insertBefore refuse a node whose parent is
     * already set, and the escaping rules check whether the parent is an attribute.
     */
    protected TElXMLDOMNode fParentNode;
    /**
     * Link to the previous child of the same parent; null for the first child.
     */
    protected TElXMLDOMNode fPreviousSibling;
    /**
     * Link to the next child of the same parent; null for the last child.
     */
    protected TElXMLDOMNode fNextSibling;
    /**
     * Document whose parser and codecs this node uses; appendChild and insertBefore only accept
     * children with the same owner.
     */
    protected TElXMLDOMDocument fOwnerDocument;
    /**
     * Zero-based position among siblings; the first child gets 0 and each later sibling one more.
     */
    protected int fRelativeIndex;

    /**
     * DOM node type code; this class tests 1 for element, 3 for text, 9 for document and 11 for
     * document fragment.
     */
    public abstract int getNodeType();

    public abstract String getLocalName();

    /**
     * Defaults to the local name; findNode compares children against this value.
     */
    public String getNodeName()
    {
        String result = "";
        result = getLocalName();
        return result;
    }

    public String getPrefix()
    {
        String result = "";
        result = "";
        return result;
    }

    public String getNamespaceURI()
    {
        String result = "";
        result = "";
        return result;
    }

    public boolean getLoaded()
    {
        boolean result = false;
        result = true;
        return result;
    }

    /**
     * Null by default, so every loop over children here ends at once on nodes that cannot hold
     * children, and hasChildNodes returns false.
     */
    public TElXMLDOMNode getFirstChild()
    {
        TElXMLDOMNode result = null;
        result = null;
        return result;
    }

    public TElXMLDOMNode getLastChild()
    {
        TElXMLDOMNode result = null;
        result = null;
        return result;
    }

    /**
     * Both setters throw here; a subclass that holds children must override them together with the
     * getters, because appendChild, insertBefore and removeChild go through them.
     */
    protected void setFirstChild(TElXMLDOMNode Node)
    {
        throw new EXMLDOMSyntax(725048, "Node can't have child elements.");
    }

    protected void setLastChild(TElXMLDOMNode Node)
    {
        throw new EXMLDOMSyntax(725048, "Node can't have child elements.");
    }

    /**
     * Walks from the last child backwards and reads each child's previous sibling before freeing
     * it, so the walk never reads a freed node.
     */
    protected void clearChilds()
    {
        TElXMLDOMNode child = null;
        TElXMLDOMNode next = null;
        Object[] holder;
        child = getLastChild();
        while (child != null)
        {
            next = child.getPreviousSibling();
            holder = new Object[1];
            holder[0] = child;
            SBUtils.freeAndNil(holder);
            child = next;
        }

    }

    public TElXMLDOMNodeList getChildNodes()
    {
        TElXMLDOMNodeList result = null;
        result = null;
        return result;
    }

    /**
     * A new node starts detached, with zero stream offsets and index 0.
     */
    protected TElXMLDOMNode(TElXMLDOMDocument aOwner)
    {
        fOwnerDocument = aOwner;
        fPosInStream = 0;
        fLenInStream = 0;
        fRelativeIndex = 0;
        fParentNode = null;
        fPreviousSibling = null;
        fNextSibling = null;
        fRelativeIndex = 0;
    }

    /**
     * Reads this node from the owner's parser; aReload is true when an existing node is read
     * again, and a false result makes safeParseFromStream rewind the parser.
     */
    protected abstract boolean parseFromStream(
            short aMethod, boolean aReload);

    protected abstract void internalSaveToStream(
            short aMethod);

    /**
     * Saves each child in document order through safeSaveToStream, so each child records its own
     * stream offset and length.
     */
    protected final void saveChildrenToStream(
            short aMethod)
    {
        TElXMLDOMNode node = null;
        node = getFirstChild();
        while (node != null)
        {
            node.safeSaveToStream(aMethod);
            node =

                    node.getNextSibling();
        }

    }

    /**
     * Parses every child again with aReload true and stops at the first failure, returning false;
     * with no children, or when all succeed, it returns true.
     */
    protected boolean reloadChildrenFromStream(short Mode)
    {
        boolean result = false;
        TElXMLDOMNode node = null;
        result = false;
        node = getFirstChild();
        while (node != null)
        {
            if (!node.safeParseFromStream(Mode, true))
            {
                return result;
            }
            node = node.getNextSibling();
        }

        result = true;
        return result;
    }

    /**
     * Reads the owner document's parser field directly, so the node must have an owner document.
     */
    protected final TElXMLParser parser()
    {
        TElXMLParser result = null;
        result = fOwnerDocument.fParser;
        return result;
    }

    /**
     * Owner document's input codec; getRawData reads through its stream.
     */
    protected final TElXMLCodec codec()
    {
        TElXMLCodec result = null;
        result = fOwnerDocument.fEnc;
        return result;
    }

    /**
     * Deep-clones each child into aCloneOwner and appends it to aCopy in the same order. For
     * element clones fDisablePrefixUpdate is set only during the append, so appendChild's prefix
     * update is suppressed for the copied element.
     */
    protected final void cloneChildren(TElXMLDOMNode aCopy, TElXMLDOMDocument aCloneOwner)
    {
        TElXMLDOMNode node = null;
        TElXMLDOMNode cloned = null;
        node = getFirstChild();
        while (node != null)
        {
            cloned = node.cloneNode(true, aCloneOwner);
            if (!(cloned instanceof TElXMLDOMElement))
            {
                aCopy.appendChild(cloned);
            }
            else
            {
                ((TElXMLDOMElement) (cloned)).fDisablePrefixUpdate = true;
                aCopy.appendChild(cloned);
                ((TElXMLDOMElement) (cloned)).fDisablePrefixUpdate = false;
            }
            node = node.getNextSibling();
        }

    }

    /**
     * Escapes hs for output and returns the result; normalizaAndSaveTextToStream applies the same
     * rules while writing, so the two must change together. Rules: newline and tab become "&#xA;"
     * and "&#x9;" only inside an attribute and stay literal elsewhere; '\r' is dropped for methods
     * 0 and 5; any other char below ' ' becomes a hex character reference; '"' is escaped only
     * inside an attribute; '\'' only for methods 0 and 5 when the attribute is quoted with '\'';
     * '&' and '<' always; '>' only outside an attribute. Null or empty hs gives "".
     */
    protected final String normalizeText(String hs, short aMethod)
    {
        String result = "";
        char[] buf = new char[0];
        String t = "";
        int pos = 0;
        int newSize = 0;
        int size = 0;
        // SBUtils.setLength takes a one-element holder so it can put a resized array back into it;
        // the same holder pattern repeats for every resize and release below.
        char[][] bufBox = new char[1][];
        system.fpc_initialize_array_dynarr(bufBox, 0);
        char[][] bufRef = bufBox;
        bufRef[0] = buf;
        // Starts the buffer at the input length, which is exactly enough when no char needs
        // escaping; only escapes make it grow.
        SBUtils.setLength(bufRef, hs == null ? 0 : hs.length());
        buf = bufRef[0];
        size = 0;
        // pos counts from 1, so every char access uses pos - 1.
        for (pos = 1; pos <= (hs == null ? 0 : hs.length()); ++pos)
        {
            // An empty t means the current char is copied unchanged in the else branch below.
            t = "";
            if (hs.charAt(pos - 1) == '\n')
            {
                if ((fParentNode != null) && (fParentNode instanceof TElXMLDOMAttr))
                {
                    t = "&#xA;";
                }
            }
            else
            {
                if (hs.charAt(pos - 1) == '\t')
                {
                    if ((fParentNode != null) && (fParentNode instanceof TElXMLDOMAttr))
                    {
                        t = "&#x9;";
                    }
                }
                else
                {
                    // Any other control char is written as "&#x", then the hex form of its code
                    // from intToHex, then ";".
                    if (hs.charAt(pos - 1) < ' ')
                    {
                        if ((hs.charAt(pos - 1) == '\r') && ((aMethod == 0) || (aMethod == 5)))
                        {
                            // carriage returns are dropped for these methods
                        }
                        else
                        {
                            String[] tBox = new String[1];
                            system.fpc_initialize_array_unicodestring(tBox, 0);
                            String[] tRef = tBox;
                            tRef[0] = t;
                            String[] partsBox = new String[3];
                            system.fpc_initialize_array_unicodestring(partsBox, 0);
                            String[] partsRef = partsBox;
                            String[] parts = partsRef;
                            parts[0] = "&#x";
                            parts[1] = SBUtils.intToHex(hs.charAt(pos - 1), 0);
                            parts[2] = ";";
                            system.fpc_unicodestr_concat_multi(tRef, partsRef);
                            t = tRef[0];
                        }
                    }
                    else
                    {
                        // Escaped only when the parent is an attribute; in element text a double
                        // quote stays literal.
                        if ((hs.charAt(pos - 1) == '"') && !(fParentNode == null) && (fParentNode instanceof TElXMLDOMAttr))
                        {
                            t = "&quot;";
                        }
                        else
                        {
                            if ((hs.charAt(pos - 1) == '\'') && ((aMethod == 0) || (aMethod == 5)) && !(fParentNode == null) && (fParentNode instanceof TElXMLDOMAttr) && (((TElXMLDOMAttr) (fParentNode)).getQuote() == '\''))
                            {
                                t = "&apos;";
                            }
                            else
                            {
                                if (hs.charAt(pos - 1) == '&')
                                {
                                    t = "&amp;";
                                }
                                else
                                {
                                    if (hs.charAt(pos - 1) == '<')
                                    {
                                        t = "&lt;";
                                    }
                                    else
                                    {
                                        // Escaped outside attributes only, including when the node
                                        // has no parent.
                                        if ((hs.charAt(pos - 1) == '>') && ((fParentNode == null) || !(fParentNode instanceof TElXMLDOMAttr)))
                                        {
                                            t = "&gt;";
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (t.length() != 0)
            {
                // Grows by at least a quarter so repeated escapes don't resize on every char.
                // Example: size 100 and "&amp;" (5 chars) need 105, but 100 + 25 = 125 is larger,
                // so the buffer becomes 125. With size 8, 8 + 2 = 10 is less than 13, so 13 is
                // used.
                newSize = size + t.length();
                if (buf.length < newSize)
                {
                    if (size + (size >>> 2) > newSize)
                    {
                        newSize = size + (size >>> 2);
                    }
                    char[][] growBox = new char[1][];
                    system.fpc_initialize_array_dynarr(growBox, 0);
                    char[][] growRef = growBox;
                    growRef[0] = buf;
                    SBUtils.setLength(growRef, newSize);
                    buf = growRef[0];
                }
                // newSize is reused here as the loop index to copy each char of t into buf at
                // size.
                for (newSize = 1; newSize <= t.length(); ++newSize)
                {
                    buf[size] = t.charAt(newSize - 1);
                    size++;
                }
            }
            else
            {
                // Adds a quarter plus one, so an empty buffer still gets room; for example size 8
                // grows to 8 + 2 + 1 = 11.
                if (buf.length <= size)
                {
                    char[][] growBox = new char[1][];
                    system.fpc_initialize_array_dynarr(growBox, 0);
                    char[][] growRef = growBox;
                    growRef[0] = buf;
                    SBUtils.setLength(growRef, size + (size >>> 2) + 1);
                    buf = growRef[0];
                }
                buf[size] = hs.charAt(pos - 1);
                size++;
            }
        }
        // Only the first size chars are text, because buf is grown ahead and may be longer.
        result = new String(buf, 0, size);
        char[][] growBox = new char[1][];
        system.fpc_initialize_array_dynarr(growBox, 0);
        char[][] growRef = growBox;
        growRef[0] = buf;
        // Hands the work buffer and t to SBUtils release helpers before returning the copy built
        // above.
        SBUtils.releaseArray(growRef);
        buf = growRef[0];
        String[] tBox = new String[1];
        system.fpc_initialize_array_unicodestring(tBox, 0);
        String[] tRef = tBox;
        tRef[0] = t;
        SBUtils.releaseString(tRef);
        t = tRef[0];
        return result;
    }

    /**
     * Applies the same escape rules as normalizeText but writes each piece straight to parser()
     * with no buffer. CharSaved stays false when no escape was written, and then the char itself
     * is written at the end of the loop.
     */
    protected final void normalizaAndSaveTextToStream(String hs, short aMethod)
    {
        int pos = 0;
        boolean CharSaved = false;
        // pos counts from 1, so every char access uses pos - 1.
        for (pos = 1; pos <= (hs == null ? 0 : hs.length()); ++pos)
        {
            CharSaved = false;
            if (hs.charAt(pos - 1) == '\n')
            {
                if ((fParentNode != null) && (fParentNode instanceof TElXMLDOMAttr))
                {
                    parser().write("&#xA;");
                    CharSaved = true;
                }
            }
            else
            {
                if (hs.charAt(pos - 1) == '\t')
                {
                    if ((fParentNode != null) && (fParentNode instanceof TElXMLDOMAttr))
                    {
                        parser().write("&#x9;");
                        CharSaved = true;
                    }
                }
                else
                {
                    if (hs.charAt(pos - 1) < ' ')
                    {
                        if ((hs.charAt(pos - 1) == '\r') && ((aMethod == 0) || (aMethod == 5)))
                        {
                            // carriage returns are dropped for these methods
                        }
                        else
                        {
                            // Same hex form as normalizeText: "&#x", the intToHex digits of the
                            // char code, then ";" written as separate pieces.
                            parser().write("&#x");
                            parser().write(SBUtils.intToHex(hs.charAt(pos - 1), 0));
                            parser().write((char) ';');
                            CharSaved = true;
                        }
                    }
                    else
                    {
                        // Escaped only inside an attribute, as in normalizeText.
                        if ((hs.charAt(pos - 1) == '"') && !(fParentNode == null) && (fParentNode instanceof TElXMLDOMAttr))
                        {
                            parser().write("&quot;");
                            CharSaved = true;
                        }
                        else
                        {
                            if ((hs.charAt(pos - 1) == '\'') && ((aMethod == 0) || (aMethod == 5)) && !(fParentNode == null) && (fParentNode instanceof TElXMLDOMAttr) && (((TElXMLDOMAttr) (fParentNode)).getQuote() == '\''))
                            {
                                parser().write("&apos;");
                                CharSaved = true;
                            }
                            else
                            {
                                if (hs.charAt(pos - 1) == '&')
                                {
                                    parser().write("&amp;");
                                    CharSaved = true;
                                }
                                else
                                {
                                    if (hs.charAt(pos - 1) == '<')
                                    {
                                        parser().write("&lt;");
                                        CharSaved = true;
                                    }
                                    else
                                    {
                                        // Escaped only when the parent is missing or is not an
                                        // attribute.
                                        if ((hs.charAt(pos - 1) == '>') && ((fParentNode == null) || !(fParentNode instanceof TElXMLDOMAttr)))
                                        {
                                            parser().write("&gt;");
                                            CharSaved = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (!CharSaved)
            {
                parser().write(hs.charAt(pos - 1));
            }
        }

    }

    /**
     * Records the parser's last position before parsing; on failure it sets the parser back to
     * that position and calls nextChar, so the caller can try another parse from where this
     * attempt began.
     */
    protected final boolean safeParseFromStream(
            short Mode, boolean aReload)
    {
        boolean result = false;
        int lastPos = 0;
        lastPos = (int) (parser().getLastPos());
        result = parseFromStream(Mode, aReload);
        if (!result)
        {
            parser().setSPos(lastPos);
            parser().nextChar();
        }
        return result;
    }

    /**
     * Records offsets only when there is a parser and its output codec fOEnc is null. When
     * getOuterXMLCanonical has installed a string codec, the stored offsets keep their earlier
     * values. Example: positions 120 before and 175 after give fPosInStream 120 and fLenInStream
     * 55.
     */
    protected final void safeSaveToStream(
            short aMethod)
    {
        if (!(parser() == null))
        {
            if (parser().fOEnc == null)
            {
                fPosInStream = (int) (parser().getSPos());
            }
        }
        internalSaveToStream(aMethod);
        if (!(parser() == null))
        {
            if (parser().fOEnc == null)
            {
                fLenInStream = (int) (parser().getSPos() - fPosInStream);
            }

        }

    }

    /**
     * Reads fLenInStream bytes starting at fPosInStream from the input codec's stream, then puts
     * the stream back where it was, so other reading of that stream carries on unaffected. It
     * throws when the owner has no input codec.
     */
    public final byte[] getRawData()
    {
        byte[] result = new byte[0];
        int savedPos = 0;
        if (fOwnerDocument.fEnc != null)
        {
            // Saved so the read below leaves the shared stream where it was.
            savedPos = (int) (fOwnerDocument.fEnc.getStream().getPosition());
            fOwnerDocument.fEnc.getStream().setPosition(fPosInStream);
            //read
            byte[][] bytesBox = new byte[1][];
            system.fpc_initialize_array_dynarr(bytesBox, 0);
            byte[][] bytesRef = bytesBox;
            bytesRef[0] = result;
            // Sizes the result to the recorded length before readArr fills it.
            SBUtils.setLength(bytesRef, fLenInStream);
            result = bytesRef[0];
            TElStream stream = fOwnerDocument.fEnc.getStream();
            byte[][] bytesBox2 = new byte[1][];
            system.fpc_initialize_array_dynarr(bytesBox2, 0);
            byte[][] bytesRef2 = bytesBox2;
            bytesRef2[0] = result;
            SBXMLCore.readArr(stream, bytesRef2);
            result = bytesRef2[0];

            fOwnerDocument.fEnc.getStream().setPosition(savedPos);
        }
        else
        {
            throw new EElXMLError(725047, "Failed to load RawData.");
        }
        return result;
    }

    /**
     * Serializes with method 0 through getOuterXMLCanonical.
     */
    public final String getOuterXML()
    {
        String result = "";
        result = getOuterXMLCanonical((short) 0);
        return result;
    }

    public String getNodeValue()
    {
        String result = "";
        result = "";
        return result;
    }

    public void setNodeValue(String aValue)
    {
    }

    /**
     * Returns the node value, which is empty unless a subclass overrides getNodeValue.
     */
    public String getTextContent()
    {
        return getNodeValue();
    }

    public TElXMLDOMNamedNodeMap getAttributes()
    {
        TElXMLDOMNamedNodeMap result = null;
        result = null;
        return result;
    }

    /**
     * Frees the children first, then drops this node's own links before the base destructor runs.
     */
    @Override
    public void Destroy()
    {
        clearChilds();
        fParentNode = null;
        fPreviousSibling = null;
        fNextSibling = null;
        super.Destroy();
    }

    /**
     * Like safeParseFromStream, but it always rewinds the parser, even after success, and it needs
     * both a parser and an input codec; without them it throws instead of parsing.
     */
    public final boolean reloadData(short LoadedData)
    {
        boolean result = false;
        int lastPos = 0;
        if (!(parser() == null) && !(getOwnerDocument().fEnc == null))
        {
            lastPos = (int) (parser().getLastPos());
            result = parseFromStream(LoadedData, true);
            parser().setSPos(lastPos);
            parser().nextChar();
        }
        else
        {
            throw new EElXMLError(725046, "Failed to reload node data.");
        }
        return result;
    }

    /**
     * Does nothing to this node itself and only forwards the request to each child; subclasses
     * decide what data to drop.
     */
    public void unloadData(short DataToUnload)
    {
        TElXMLDOMNode Node = null;
        Node = getFirstChild();
        while (Node != null)
        {
            Node.unloadData(DataToUnload);
            Node = Node.getNextSibling();
        }

    }

    /**
     * Creates a parser for the owner document if none exists, then points the parser's output
     * codec at a new string codec so internalSaveToStream writes into a string. It reads the
     * string back and clears fOEnc. The finally block frees the codec. While fOEnc is set,
     * safeSaveToStream on the children leaves their stream offsets untouched.
     */
    public String getOuterXMLCanonical(short aMethod)
    {
        String result = "";
        TElXMLStringCodec StrCodec = null;
        if (fOwnerDocument.fParser == null)
        {
            fOwnerDocument.fParser = new TElXMLParser(getOwnerDocument(), false, "", false);
        }
        StrCodec = new TElXMLStringCodec();
        try
        {
            fOwnerDocument.fParser.fOEnc = StrCodec;
            internalSaveToStream(aMethod);
            result = StrCodec.getData();
            fOwnerDocument.fParser.fOEnc = null;
        }
        finally
        {
            Object[] holder = new Object[1];
            holder[0] = StrCodec;
            SBUtils.freeAndNil(holder);
            StrCodec = (TElXMLStringCodec) holder[0];
        }
        return result;
    }

    /**
     * InclNSPrefixList is not used; the result equals getOuterXMLCanonical(aMethod).
     */
    public String getOuterXMLCanonical(short aMethod, String InclNSPrefixList)
    {
        String result = "";
        result = getOuterXMLCanonical(aMethod);
        return result;
    }

    /**
     * Uses a namespace map stored on the owner document, created on first use and shared by later
     * calls.
     */
    public final TElXMLNodeSet selectNodes(String XPath)
    {
        TElXMLNodeSet result = null;
        if (getOwnerDocument().FDefaultNSMap == null)
        {
            getOwnerDocument().FDefaultNSMap = new TElXMLNamespaceMap();
        }
        result = selectNodes(XPath, getOwnerDocument().FDefaultNSMap);
        return result;
    }

    /**
     * Runs XPath with this node as the context. It builds a fresh TElXPath each call and frees it
     * in finally, and sets up the XML char tables once. The returned node set belongs to the
     * caller.
     */
    public final TElXMLNodeSet selectNodes(String XPath, TElXMLNamespaceMap NSMap)
    {
        TElXMLNodeSet result = null;
        TElXPath XPathNavigator = null;
        XPathNavigator = new TElXPath();
        try
        {
            if (!SBXMLCore.XMLCharPropsInitialized)
            {
                SBXMLCore.initializeXMLCharProps();
            }

            result = new TElXMLNodeSet(false);
            // When the map's default namespace is non-empty, addNamespace("", "") is called on the
            // map passed in, so that map is changed for later use too.
            String defaultNs = NSMap.findNamespace("");
            if ((defaultNs == null ? 0 : defaultNs.length()) > 0)
            {
                NSMap.addNamespace("", "");
            }
            XPathNavigator.processQuery(XPath, result, this, NSMap, null);
        }
        finally
        {
            Object[] holder = new Object[1];
            holder[0] = XPathNavigator;
            SBUtils.freeAndNil(holder);
            XPathNavigator = (TElXPath) holder[0];
        }
        return result;
    }

    public int getRelativeIndex()
    {
        int result = 0;
        result = fRelativeIndex;
        return result;
    }

    public TElXMLDOMNode getParentNode()
    {
        TElXMLDOMNode result = null;
        result = fParentNode;
        return result;
    }

    public TElXMLDOMNode getPreviousSibling()
    {
        TElXMLDOMNode result = null;
        result = fPreviousSibling;
        return result;
    }

    public TElXMLDOMNode getNextSibling()
    {
        TElXMLDOMNode result = null;
        result = fNextSibling;
        return result;
    }

    public TElXMLDOMDocument getOwnerDocument()
    {
        TElXMLDOMDocument result = null;
        result = fOwnerDocument;
        return result;
    }

    public int getRawDataLength()
    {
        int result = 0;
        result = fLenInStream;
        return result;
    }

    /**
     * A null RefChild makes this an append. Otherwise the checks run in order: same owner, not a
     * document, not a fragment, NewChild detached, and RefChild a child of this. When RefChild is
     * non-null and NewChild is null, nothing changes and null is returned.
     */
    public TElXMLDOMNode insertBefore(TElXMLDOMNode NewChild, TElXMLDOMNode RefChild)
    {
        TElXMLDOMNode result = null;
        result = NewChild;

        if (RefChild != null)
        {
            if (NewChild != null)
            {
                if (fOwnerDocument == NewChild.fOwnerDocument)
                {
                    if (NewChild.getNodeType() != 9)
                    {
                        if (NewChild.getNodeType() != 11)
                        {
                            if (NewChild.fParentNode == null)
                            {
                                if (RefChild.getParentNode() == this)
                                {
                                    // The splice order matters: the previous sibling's link, or
                                    // the first-child pointer, is updated before
                                    // RefChild.fPreviousSibling is overwritten two steps later.
                                    NewChild.fNextSibling = RefChild;
                                    if (getFirstChild() != RefChild)
                                    {
                                        RefChild.fPreviousSibling.fNextSibling = NewChild;
                                    }
                                    else
                                    {
                                        setFirstChild(NewChild);
                                    }
                                    // Must read RefChild.fPreviousSibling before the next line
                                    // replaces it with NewChild.
                                    NewChild.fPreviousSibling = RefChild.fPreviousSibling;
                                    RefChild.fPreviousSibling = NewChild;
                                    NewChild.fParentNode = this;
                                    // NewChild takes RefChild's index. Example: with children A0
                                    // B1 C2, inserting X before B gives X 1, then the loop moves B
                                    // to 2 and C to 3.
                                    NewChild.fRelativeIndex = RefChild.fRelativeIndex;
                                    // RefChild and all following siblings shift by one
                                    while (RefChild != null)
                                    {
                                        RefChild.fRelativeIndex++;
                                        RefChild = RefChild.getNextSibling();
                                    }
                                    // The prefix update runs only after NewChild is linked and has
                                    // its parent set.
                                    if (NewChild.getNodeType() == 1)
                                    {
                                        ((TElXMLDOMElement) (NewChild)).updatePrefix(true);
                                    }
                                }
                                else
                                {
                                    throw new EXMLDOMHierarchyRequest(725052, "Node.InsertBefore");
                                }
                            }
                            else
                            {
                                throw new EXMLDOMHierarchyRequest(725051, "Node.InsertBefore -> cannot reuse node");
                            }
                        }
                        else
                        {
                            throw new EXMLDOMNotSupported(725050, "Node.InsertBefore w/ DocumentFragment");
                        }
                    }
                    else
                    {
                        throw new EXMLDOMNotSupported(725050, "Node.InsertBefore w/ Document");
                    }
                }
                else
                {
                    throw new EXMLDOMWrongDocument(725049, "Node.InsertBefore");
                }
            }
        }
        else
        {
            appendChild(NewChild);
        }
        return result;
    }

    /**
     * Inserts NewChild before OldChild and then removes OldChild, which frees it. With a null
     * OldChild, insertBefore appends NewChild and nothing is removed. The result is always
     * NewChild.
     */
    public TElXMLDOMNode replaceChild(TElXMLDOMNode NewChild, TElXMLDOMNode OldChild)
    {
        TElXMLDOMNode result = null;
        insertBefore(NewChild, OldChild);
        if (OldChild != null)
        {
            removeChild(OldChild);
        }
        result = NewChild;
        return result;
    }

    /**
     * Unlinks OldChild, lowers the index of each later sibling by one and frees OldChild, so the
     * caller's reference must not be used afterwards. A null argument is ignored, and a node with
     * another parent throws.
     */
    public void removeChild(TElXMLDOMNode OldChild)
    {
        TElXMLDOMNode Node = null;
        if (OldChild != null)
        {
            if (OldChild.getParentNode() == this)
            {
                if (getFirstChild() != OldChild)
                {
                    OldChild.fPreviousSibling.fNextSibling = OldChild.fNextSibling;
                }
                else
                {
                    // Removing the first child makes its next sibling the new first child;
                    // removing the last child below works the same way with the previous sibling.
                    setFirstChild(getFirstChild().fNextSibling);
                }
                if (getLastChild() != OldChild)
                {
                    OldChild.fNextSibling.fPreviousSibling = OldChild.fPreviousSibling;
                }
                else
                {
                    setLastChild(getLastChild().fPreviousSibling);
                }

                // OldChild's own links are still intact here, so they lead to the siblings whose
                // indices must drop; for example, removing index 1 of 0..3 turns indices 2 and 3
                // into 1 and 2.
                Node = OldChild.fNextSibling;
                while (Node != null)
                {
                    Node.fRelativeIndex--;
                    Node = Node.fNextSibling;
                }
                Object[] holder = new Object[1];
                holder[0] = OldChild;
                SBUtils.freeAndNil(holder);
                OldChild = (TElXMLDOMNode) holder[0];
            }
            else
            {
                throw new EXMLDOMHierarchyRequest(725052, "Node.RemoveChild");
            }
        }
    }

    /**
     * Appends NewChild as the last child after the same owner, type and detached checks used by
     * insertBefore. A null NewChild returns null and changes nothing.
     */
    public TElXMLDOMNode appendChild(TElXMLDOMNode NewChild)
    {
        TElXMLDOMNode result = null;
        TElXMLDOMNode Parent = null;
        result = NewChild;
        if (NewChild != null)
        {
            if (fOwnerDocument == NewChild.fOwnerDocument)
            {
                if (NewChild.getNodeType() != 9)
                {
                    if (NewChild.getNodeType() != 11)
                    {
                        // Walks from this node up through its ancestors; if NewChild is any of
                        // them, appending would create a cycle, so it throws.
                        Parent = this;
                        while (Parent != null)
                        {
                            if (NewChild == Parent)
                            {
                                throw new EXMLDOMHierarchyRequest(725052, "Node.AppendChild -> cycled appending");
                            }
                            Parent = Parent.getParentNode();
                        }
                        if (NewChild.fParentNode == null)
                        {
                            if (getFirstChild() == null)
                            {
                                setFirstChild(NewChild);
                                NewChild.fRelativeIndex = 0;
                            }
                            else
                            {
                                // The old last child is linked to NewChild before setLastChild
                                // replaces it, because getLastChild must still return the old last
                                // here. With existing indices 0..2, NewChild gets 3.
                                getLastChild().fNextSibling = NewChild;
                                NewChild.fPreviousSibling = getLastChild();
                                NewChild.fRelativeIndex = getLastChild().fRelativeIndex + 1;
                            }
                            setLastChild(NewChild);
                            NewChild.fParentNode = this;
                            // Element children update their prefix once they are attached.
                            if (NewChild.getNodeType() == 1)
                            {
                                ((TElXMLDOMElement) (NewChild)).updatePrefix(true);
                            }
                        }
                        else
                        {
                            throw new EXMLDOMHierarchyRequest(725051, "Node.AppendChild -> cannot reuse node");
                        }
                    }
                    else
                    {
                        throw new EXMLDOMNotSupported(725050, "Node.AppendChild w/ DocumentFragments");
                    }
                }
                else
                {
                    throw new EXMLDOMNotSupported(725050, "Node.AppendChild w/ Document");
                }
            }
            else
            {
                throw new EXMLDOMWrongDocument(725049, "Node.AppendChild");
            }
        }
        return result;
    }

    /**
     * For elements with DisablePrefixUpdate true, it sets the element's flag for the append and
     * restores it in finally, even when appendChild throws; other nodes are appended normally.
     */
    public final TElXMLDOMNode appendChild(TElXMLDOMNode NewChild, boolean DisablePrefixUpdate)
    {
        TElXMLDOMNode result = null;
        if (!DisablePrefixUpdate || (NewChild.getNodeType() != 1))
        {
            result = appendChild(NewChild);
        }
        else
        {
            ((TElXMLDOMElement) (NewChild)).fDisablePrefixUpdate = true;
            try
            {
                result = appendChild(NewChild);
            }
            finally
            {
                ((TElXMLDOMElement) (NewChild)).fDisablePrefixUpdate = false;
            }
        }
        return result;
    }

    public boolean hasChildNodes()
    {
        boolean result = false;
        if (getFirstChild() == null)
        {
            result = false;
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Clones into this node's own owner document.
     */
    public final TElXMLDOMNode cloneNode(boolean Deep)
    {
        TElXMLDOMNode result = null;
        result = cloneNode(Deep, fOwnerDocument);
        return result;
    }

    /**
     * Merges each run of adjacent text nodes (type 3) into the first node of the run and
     * normalizes every other child recursively. After a merge, n is set back to p so that p stays
     * the merged node and the walk continues from its next sibling. Example: for text T1, T2, T3,
     * T2's data is appended to T1 and T2 is removed, then T3 is appended to T1 too.
     */
    public final void normalize()
    {
        TElXMLDOMNode n = null;
        TElXMLDOMNode p = null;
        n = getFirstChild();
        p = null;
        while (n != null)
        {
            if ((p == null) || (p.getNodeType() != 3) || (n.getNodeType() != 3))
            {
                n.normalize();
            }
            else
            {
                // merge adjacent text nodes
                ((TElXMLDOMText) (p)).appendData(((TElXMLDOMText) (n)).getData());
                removeChild(n);
                n = p;
            }
            p = n;
            n = n.getNextSibling();
        }

    }

    public boolean hasAttributes()
    {
        boolean result = false;
        result = false;
        return result;
    }

    public boolean isSupported(String Feature, String Version)
    {
        boolean result = false;
        result = false;
        return result;
    }

    /**
     * Always throws here, naming the runtime class in the message; subclasses that support copying
     * override it, and cloneChildren relies on that for each child.
     */
    public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument aCloneOwner)
    {
        TElXMLDOMNode result = null;
        String message = "";
        String[] messageBox = new String[1];
        system.fpc_initialize_array_unicodestring(messageBox, 0);
        String[] messageRef = messageBox;
        messageRef[0] = message;
        system.fpc_unicodestr_concat(messageRef, "CloneNode isn't implemented for ", this.getClass().getName());
        message = messageRef[0];
        throw new EXMLDOMNotSupported(724994, message);
    }

    /**
     * Searches only the direct children.
     */
    public final TElXMLDOMNode findNode(String aNodeName)
    {
        TElXMLDOMNode result = null;
        result = findNode(aNodeName, false);
        return result;
    }

    /**
     * Depth-first search in document order. Each child's name is compared first; if it does not
     * match and Deep is true, that child's whole subtree is searched before the next sibling. A
     * match deep in an earlier child wins over a later sibling with the same name. Returns null
     * when nothing matches.
     */
    public final TElXMLDOMNode findNode(String aNodeName, boolean Deep)
    {
        TElXMLDOMNode result = null;
        TElXMLDOMNode Child = null;
        result = null;
        Child = getFirstChild();
        while (Child != null)
        {
            // The compare helper returns 0 for equal strings.
            if (system.fpc_unicodestr_compare_equal(Child.getNodeName(), aNodeName) == 0)
            {
                result = Child;
                break;
            }
            else
            {
                if (Deep)
                {
                    result = Child.findNode(aNodeName, Deep);
                    if (result != null)
                    {
                        break;
                    }
                }
            }
            Child = Child.getNextSibling();
        }

        return result;
    }

    /**
     * Leaves every field at its Java default, so the owner document is null until set elsewhere.
     */
    public TElXMLDOMNode()
    {
    }
}
