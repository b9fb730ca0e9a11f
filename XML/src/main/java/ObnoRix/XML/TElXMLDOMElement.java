package ObnoRix.XML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An element: a qualified name (prefix and local name) with its namespace URI, attributes and
 * children. When an element is put into a tree, its prefix is brought in line with the
 * namespace declarations in scope (updatePrefix): a prefix declared for its namespace is taken,
 * and a namespace not declared at all is declared on the element.
 */
public class TElXMLDOMElement extends TElXMLDOMNode
{
	static final String XMLNSNamespaceURI = "http://www.w3.org/2000/xmlns/";

	protected String fPrefix = "";
	protected String fNodeName = "";
	protected String fNamespaceURI = "";
	protected TElXMLDOMNamedNodeMap fAttributes;
	protected TElXMLDOMNode fFirstChild;
	protected TElXMLDOMNode fLastChild;
	protected TElXMLDOMNodeList fChildNodes;
	protected boolean fDisablePrefixUpdate;

	protected TElXMLDOMElement(TElXMLDOMDocument aOwner)
	{
		super(aOwner);
		fAttributes = new TElXMLDOMNamedNodeMap(this);
	}

	@Override
	public void Destroy()
	{
		if (fChildNodes != null)
			fChildNodes.Free();
		fChildNodes = null;
		if (fAttributes != null)
			for (int i = 0; i < fAttributes.getLength(); i++)
				fAttributes.getItem(i).Free();
		fAttributes = null;
		super.Destroy();
	}

	@Override
	public int getNodeType()
	{
		return 1;
	}

	@Override
	public String getLocalName()
	{
		return fNodeName;
	}

	@Override
	public String getNodeName()
	{
		return fPrefix == null || fPrefix.length() == 0 ? fNodeName : fPrefix + ":" + fNodeName;
	}

	@Override
	public String getPrefix()
	{
		return fPrefix == null ? "" : fPrefix;
	}

	@Override
	public String getNamespaceURI()
	{
		return fNamespaceURI == null ? "" : fNamespaceURI;
	}

	@Override
	public TElXMLDOMNode getFirstChild()
	{
		return fFirstChild;
	}

	@Override
	public TElXMLDOMNode getLastChild()
	{
		return fLastChild;
	}

	@Override
	protected void setFirstChild(TElXMLDOMNode Node)
	{
		fFirstChild = Node;
	}

	@Override
	protected void setLastChild(TElXMLDOMNode Node)
	{
		fLastChild = Node;
	}

	@Override
	protected void clearChilds()
	{
		super.clearChilds();
		fFirstChild = null;
		fLastChild = null;
	}

	@Override
	public TElXMLDOMNodeList getChildNodes()
	{
		if (fChildNodes == null)
			fChildNodes = new TElXMLDOMNodeList(this, false);
		return fChildNodes;
	}

	@Override
	public TElXMLDOMNamedNodeMap getAttributes()
	{
		return fAttributes;
	}

	@Override
	public boolean hasAttributes()
	{
		return fAttributes.getLength() > 0;
	}

	// ---------------------------------------------------------------------------------------
	// Attributes

	public final TElXMLDOMAttr getAttributeNode(String Name)
	{
		return (TElXMLDOMAttr) fAttributes.getNamedItem(Name);
	}

	public final boolean hasAttribute(String Name)
	{
		return getAttributeNode(Name) != null;
	}

	/**
	 * The value of the attribute of qualified name Name; "" when there is none.
	 */
	public final String getAttribute(String Name)
	{
		TElXMLDOMAttr Attr = getAttributeNode(Name);
		return Attr == null ? "" : Attr.getValue();
	}

	/**
	 * Sets the value of the attribute of qualified name Name, adding the attribute when there is
	 * none.
	 */
	public final void setAttribute(String Name, String Value)
	{
		TElXMLDOMAttr Attr = getAttributeNode(Name);
		if (Attr == null)
		{
			Attr = fOwnerDocument.createAttribute(Name);
			fAttributes.add(Attr);
		}
		Attr.setValue(Value);
	}

	/**
	 * Removes (and frees) the attribute of qualified name Name; nothing when there is none.
	 */
	public final void removeAttribute(String Name)
	{
		TElXMLDOMAttr Attr = getAttributeNode(Name);
		if (Attr != null)
		{
			fAttributes.removeAt(fAttributes.indexOf(Attr));
			Attr.Free();
		}
	}

	public final String getAttribStrings(String Name)
	{
		return getAttribute(Name);
	}

	public final void setAttribStrings(String Name, String Value)
	{
		setAttribute(Name, Value);
	}

	/**
	 * The value of the attribute of namespace NamespaceURI and local name LocalName (see
	 * TElXMLDOMNamedNodeMap.getNamedItemNS); "" when there is none.
	 */
	public final String getAttributeNS(String NamespaceURI, String LocalName)
	{
		TElXMLDOMNode Attr = fAttributes.getNamedItemNS(NamespaceURI, LocalName);
		return Attr == null ? "" : Attr.getNodeValue();
	}

	/**
	 * Sets the attribute of namespace NamespaceURI and qualified name QualifiedName, adding it
	 * when the element has none of that namespace and local name.
	 */
	public final void setAttributeNS(String NamespaceURI, String QualifiedName, String Value)
	{
		String ns = NamespaceURI == null ? "" : NamespaceURI;
		String local = SBXMLCore.nsGetLocalName(QualifiedName);
		TElXMLDOMAttr Attr = null;
		for (int i = 0; i < fAttributes.getLength(); i++)
		{
			TElXMLDOMAttr a = (TElXMLDOMAttr) fAttributes.getItem(i);
			if (a.getLocalName().equals(local) && a.getNamespaceURI().equals(ns)
					&& (ns.length() > 0 || a.getPrefix().equals(SBXMLCore.nsGetPrefix(QualifiedName))))
			{
				Attr = a;
				break;
			}
		}
		if (Attr == null)
		{
			Attr = fOwnerDocument.createAttributeNS(ns, QualifiedName);
			fAttributes.add(Attr);
			// without a prefix, a namespaced attribute takes the one in scope for its namespace
			// (as updatePrefix gives it when the element is inserted later)
			if (ns.length() > 0 && Attr.getPrefix().length() == 0 && declaredPrefix(Attr) == null && lookupPrefix(ns, true) != null)
				Attr.fPrefix = lookupPrefix(ns, true);
		}
		else if (SBXMLCore.nsGetPrefix(QualifiedName).length() > 0)
			Attr.fPrefix = SBXMLCore.nsGetPrefix(QualifiedName);
		Attr.setValue(Value);
	}

	/**
	 * Adds NewAttr, in place of an attribute of the same qualified name, which is returned (and
	 * is no longer the element's).
	 */
	public final TElXMLDOMAttr setAttributeNode(TElXMLDOMAttr NewAttr)
	{
		TElXMLDOMAttr Old = getAttributeNode(NewAttr.getNodeName());
		if (NewAttr.fOwnerDocument != fOwnerDocument)
			throw new EXMLDOMWrongDocument(725049, "Element.SetAttributeNode");
		if (NewAttr.fOwnerElement != null && NewAttr.fOwnerElement != this)
			throw new EXMLDOMHierarchyRequest(725051, "Element.SetAttributeNode -> attribute in use");
		if (Old == NewAttr)
			return null;
		if (Old != null)
		{
			fAttributes.set(fAttributes.indexOf(Old), NewAttr);
			NewAttr.fOwnerElement = this;
			Old.fOwnerElement = null;
		}
		else
			fAttributes.add(NewAttr);
		return Old;
	}

	// ---------------------------------------------------------------------------------------
	// Namespaces

	/**
	 * The prefix a namespace declaration attribute declares ("" for xmlns), or null when the
	 * attribute isn't one.
	 */
	static String declaredPrefix(TElXMLDOMNode Attr)
	{
		if ("xmlns".equals(Attr.getPrefix()))
			return Attr.getLocalName();
		if (Attr.getPrefix().length() == 0 && "xmlns".equals(Attr.getLocalName()))
			return "";
		return null;
	}

	/**
	 * The namespace URI that Prefix stands for at this element ("" for the default namespace
	 * when none is declared, and for an undeclared prefix).
	 */
	public final String getCurrentNSURI(String Prefix)
	{
		String p = Prefix == null ? "" : Prefix;
		if (p.equals("xml"))
			return SBXMLCore.XMLNamespaceURI;
		if (p.equals("xmlns"))
			return XMLNSNamespaceURI;
		for (TElXMLDOMNode n = this; n != null; n = n.getParentNode())
			if (n instanceof TElXMLDOMElement)
			{
				TElXMLDOMNamedNodeMap attrs = ((TElXMLDOMElement) n).fAttributes;
				for (int i = 0; i < attrs.getLength(); i++)
					if (p.equals(declaredPrefix(attrs.getItem(i))))
						return attrs.getItem(i).getNodeValue();
			}
		return "";
	}

	/**
	 * A prefix that stands for aNamespaceURI at this element (non-empty when aNonEmpty is set), or
	 * null.
	 */
	protected final String lookupPrefix(String aNamespaceURI, boolean aNonEmpty)
	{
		for (TElXMLDOMNode n = this; n != null; n = n.getParentNode())
			if (n instanceof TElXMLDOMElement)
			{
				TElXMLDOMNamedNodeMap attrs = ((TElXMLDOMElement) n).fAttributes;
				for (int i = 0; i < attrs.getLength(); i++)
				{
					String p = declaredPrefix(attrs.getItem(i));
					if (p != null && (!aNonEmpty || p.length() > 0) && aNamespaceURI.equals(attrs.getItem(i).getNodeValue())
							&& aNamespaceURI.equals(getCurrentNSURI(p)))
						return p;
				}
			}
		return null;
	}

	/**
	 * Adds the declaration of aPrefix ("" for the default namespace) for aNamespaceURI.
	 */
	protected final void declareNamespace(String aPrefix, String aNamespaceURI)
	{
		TElXMLDOMAttr Attr = new TElXMLDOMAttr(fOwnerDocument);
		if (aPrefix.length() == 0)
			Attr.fNodeName = "xmlns";
		else
		{
			Attr.fPrefix = "xmlns";
			Attr.fNodeName = aPrefix;
		}
		Attr.setValue(aNamespaceURI);
		fAttributes.add(Attr);
	}

	/**
	 * Brings the prefixes of the element and of its attributes in line with the declarations in
	 * scope: a prefix that doesn't stand for the namespace is replaced by one that does, or else
	 * the namespace is declared on the element. With aDeep set the child elements follow.
	 */
	public final void updatePrefix(boolean aDeep)
	{
		if (fDisablePrefixUpdate)
			return;
		String ns = getNamespaceURI();
		if (ns.length() > 0 && !ns.equals(getCurrentNSURI(getPrefix())))
		{
			String p = lookupPrefix(ns, false);
			if (p != null)
				fPrefix = p;
			else
				declareNamespace(getPrefix(), ns);
		}
		for (int i = 0; i < fAttributes.getLength(); i++)
		{
			TElXMLDOMAttr Attr = (TElXMLDOMAttr) fAttributes.getItem(i);
			String ans = Attr.getNamespaceURI();
			if (ans.length() == 0 || declaredPrefix(Attr) != null)
				continue;
			if (Attr.getPrefix().length() > 0 && ans.equals(getCurrentNSURI(Attr.getPrefix())))
				continue;
			String p = lookupPrefix(ans, true);
			if (p != null)
				Attr.fPrefix = p;
			else if (Attr.getPrefix().length() > 0)
				declareNamespace(Attr.getPrefix(), ans);
		}
		if (aDeep)
			for (TElXMLDOMNode n = fFirstChild; n != null; n = n.getNextSibling())
				if (n instanceof TElXMLDOMElement)
					((TElXMLDOMElement) n).updatePrefix(true);
	}

	// ---------------------------------------------------------------------------------------
	// Text and markup of the content

	/**
	 * The text of the element: the text of its descendants, entity references replaced.
	 */
	@Override
	public String getTextContent()
	{
		StringBuilder sb = new StringBuilder();
		appendText(this, sb);
		return sb.toString();
	}

	static void appendText(TElXMLDOMNode aNode, StringBuilder sb)
	{
		for (TElXMLDOMNode n = aNode.getFirstChild(); n != null; n = n.getNextSibling())
		{
			int t = n.getNodeType();
			if (t == 3 || t == 4 || t == 5)
				sb.append(n.getNodeValue());
			else if (t == 1)
				appendText(n, sb);
		}
	}

	/**
	 * Replaces the children by one text node holding Value.
	 */
	public final void setTextContent(String Value)
	{
		while (fLastChild != null)
			removeChild(fLastChild);
		if (Value != null && Value.length() > 0)
			appendChild(fOwnerDocument.createTextNode(Value));
	}

	/**
	 * The markup of the children.
	 */
	public final String getInnerXML()
	{
		TElXMLDOMDocument Doc = fOwnerDocument;
		if (Doc.fParser == null)
			Doc.fParser = new TElXMLParser(Doc, false, "", false);
		TElXMLCodec Saved = Doc.fParser.fOEnc;
		TElXMLStringCodec Codec = new TElXMLStringCodec();
		Doc.fParser.fOEnc = Codec;
		try
		{
			saveChildrenToStream((short) 0);
			return Codec.getData();
		}
		finally
		{
			Doc.fParser.fOEnc = Saved;
			Codec.Free();
		}
	}

	/**
	 * Replaces the children by the nodes that Value's markup describes; prefixes resolve in the
	 * scope of this element.
	 */
	public final void setInnerXML(String Value)
	{
		while (fLastChild != null)
			removeChild(fLastChild);
		parseString(this, Value, false);
	}

	/**
	 * Parses aText with aElement's document: as aElement itself when aAsElement is set (markup
	 * before the element, such as an XML declaration, is skipped), else as its content.
	 */
	static void parseString(TElXMLDOMElement aElement, String aText, boolean aAsElement)
	{
		TElXMLDOMDocument Doc = aElement.fOwnerDocument;
		TElXMLCodec SavedEnc = Doc.fEnc;
		TElXMLParser SavedParser = Doc.fParser;
		TElXMLStringCodec Codec = new TElXMLStringCodec();
		Codec.setData(aText);
		Codec.setSPos(0);
		Doc.fEnc = Codec;
		TElXMLParser p = new TElXMLParser(Doc, false, "", true);
		Doc.fParser = p;
		try
		{
			p.nextChar();
			if (!aAsElement)
				aElement.parseContent(SBXMLCore.LoadAllData, false);
			else
			{
				if (!p.seof() && p.getLast() == (char) 0xFEFF)
					p.nextChar();
				skipProlog(p);
				if (!aElement.parseFromStream(SBXMLCore.LoadAllData, false))
					p.raiseExc("Element expected");
			}
		}
		finally
		{
			Doc.fParser = SavedParser;
			Doc.fEnc = SavedEnc;
			p.Free();
			Codec.Free();
		}
	}

	/**
	 * Reads past the XML declaration, comments, processing instructions and a document type
	 * that come before an element.
	 */
	static void skipProlog(TElXMLParser p)
	{
		while (true)
		{
			p.skipBlank();
			String end;
			if (p.checkFor("<?", false))
				end = "?>";
			else if (p.checkFor("<!--", false))
				end = "-->";
			else if (p.checkFor("<!DOCTYPE", false))
				end = ">";
			else
				return;
			int depth = 0;
			while (true)
			{
				if (p.seof())
					p.raiseExc("\"" + end + "\" expected");
				if (end.equals(">") && p.getLast() == '[')
					depth++;
				else if (end.equals(">") && p.getLast() == ']')
					depth--;
				else if (depth == 0 && p.checkFor(end, false))
					break;
				p.nextChar();
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Reading

	/**
	 * Reads the element at '<': its start tag, content and end tag.
	 */
	@Override
	protected boolean parseFromStream(short aMethod, boolean aReload)
	{
		if (aReload)
			return reloadChildrenFromStream(aMethod);
		TElXMLParser p = parser();
		if (!p.checkFor("<", false))
			return false;
		String QName = p.getWhile(SBXMLCore.xcName);
		if (QName.length() == 0 || (SBXMLCore.charProps(QName.charAt(0)) & SBXMLCore.xcNameStart) == 0)
			p.raiseExc("Element name expected");
		fPrefix = SBXMLCore.nsGetPrefix(QName);
		fNodeName = SBXMLCore.nsGetLocalName(QName);
		boolean Empty = false;
		while (true)
		{
			boolean Blank = !p.seof() && SBXMLCore.isXMLblank(p.getLast());
			p.skipBlank();
			if (p.seof())
				p.raiseExc("Unexpected end of data in the start tag of <" + QName + ">");
			if (p.checkFor("/>", false))
			{
				Empty = true;
				break;
			}
			if (p.checkFor(">", false))
				break;
			if (!Blank)
				p.raiseExc("Whitespace expected in the start tag of <" + QName + ">");
			String AName = p.getWhile(SBXMLCore.xcName);
			if (AName.length() == 0)
				p.raiseExc("Attribute name expected in the start tag of <" + QName + ">");
			p.skipBlank();
			p.expectString("=");
			p.skipBlank();
			char Quote = p.getLast();
			if (p.seof() || (Quote != '"' && Quote != '\''))
				p.raiseExc("Quote expected");
			p.nextChar();
			String Value = readAttributeValue(p, Quote);
			if (getAttributeNode(AName) != null)
				p.raiseExc("Duplicate attribute \"" + AName + "\"");
			TElXMLDOMAttr Attr = new TElXMLDOMAttr(fOwnerDocument);
			Attr.fPrefix = SBXMLCore.nsGetPrefix(AName);
			Attr.fNodeName = SBXMLCore.nsGetLocalName(AName);
			Attr.fQuote = Quote;
			Attr.setValue(Value);
			fAttributes.add(Attr);
		}
		fNamespaceURI = getCurrentNSURI(fPrefix);
		for (int i = 0; i < fAttributes.getLength(); i++)
		{
			TElXMLDOMAttr Attr = (TElXMLDOMAttr) fAttributes.getItem(i);
			if (Attr.getPrefix().length() > 0 && declaredPrefix(Attr) == null)
				Attr.fNamespaceURI = getCurrentNSURI(Attr.getPrefix());
		}
		if (!Empty)
			parseContent(aMethod, true);
		return true;
	}

	/**
	 * Reads an attribute value up to the closing quote: references are resolved and each
	 * whitespace character becomes a space.
	 */
	protected final String readAttributeValue(TElXMLParser p, char aQuote)
	{
		StringBuilder sb = new StringBuilder();
		while (true)
		{
			if (p.seof())
				p.raiseExc("Unterminated attribute value");
			char c = p.getLast();
			if (c == aQuote)
			{
				p.nextChar();
				return sb.toString();
			}
			if (c == '<')
				p.raiseExc("\"<\" is not allowed in an attribute value");
			if (c == '&')
			{
				sb.append(SBXMLCore.readReference(p, fOwnerDocument, true));
				continue;
			}
			sb.append(SBXMLCore.isXMLblank(c) ? ' ' : c);
			p.nextChar();
		}
	}

	/**
	 * Reads child nodes: up to the end tag of the element when aUntilEndTag is set, else to the
	 * end of the data.
	 */
	protected final void parseContent(short aMethod, boolean aUntilEndTag)
	{
		TElXMLParser p = parser();
		int[] Tokens = new int[] { TElXMLParser.xtCDATA, TElXMLParser.xtComment, TElXMLParser.xtProcessingInstruction,
				TElXMLParser.xtElement };
		while (true)
		{
			if (p.seof())
			{
				if (aUntilEndTag)
					p.raiseExc("Unexpected end of data: </" + getNodeName() + "> expected");
				return;
			}
			TElXMLDOMNode Node;
			if (p.checkFor("</", false))
			{
				if (!aUntilEndTag)
					p.raiseExc("Unexpected end tag");
				String QName = p.getWhile(SBXMLCore.xcName);
				if (!QName.equals(getNodeName()))
					p.raiseExc("End tag </" + QName + "> doesn't match <" + getNodeName() + ">");
				p.skipBlank();
				p.expectString(">");
				return;
			}
			if (p.getLast() == '<')
			{
				switch (p.checkForMulti(Tokens, true))
				{
					case TElXMLParser.xtCDATA:
						Node = fOwnerDocument.createCDATASection("");
						break;
					case TElXMLParser.xtComment:
						Node = fOwnerDocument.createComment("");
						break;
					case TElXMLParser.xtProcessingInstruction:
						Node = fOwnerDocument.createProcessingInstruction(" ", "");
						break;
					default:
						Node = fOwnerDocument.createElementNS("", " ");
						break;
				}
			}
			else
			{
				Node = fOwnerDocument.createTextNode("");
				appendChild(Node, true);
				if (Node.parseFromStream(aMethod, false))
					continue;
				removeChild(Node);
				Node = fOwnerDocument.createEntityReference(" ");
			}
			appendChild(Node, true);
			if (!Node.parseFromStream(aMethod, false))
			{
				removeChild(Node);
				p.raiseExc("Parsing error");
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Writing

	/**
	 * Writes the element. An element without children is written as an empty-element tag,
	 * except in the canonical forms, which write a start and an end tag.
	 */
	@Override
	protected void internalSaveToStream(short aMethod)
	{
		TElXMLParser p = parser();
		boolean Canonical = SBXMLCore.isCanonical(aMethod);
		p.write('<');
		p.write(getNodeName());
		if (!Canonical)
		{
			for (int i = 0; i < fAttributes.getLength(); i++)
				fAttributes.getItem(i).safeSaveToStream(aMethod);
			if (fFirstChild == null)
				p.write("/>");
			else
			{
				p.write('>');
				saveChildrenToStream(aMethod);
				p.write("</");
				p.write(getNodeName());
				p.write('>');
			}
			return;
		}
		if (p.fC14NScopes.isEmpty())
			p.fC14NApex = this;
		saveCanonicalAttributes(p, aMethod);
		try
		{
			p.write('>');
			saveChildrenToStream(aMethod);
			p.write("</");
			p.write(getNodeName());
			p.write('>');
		}
		finally
		{
			p.fC14NScopes.remove(p.fC14NScopes.size() - 1);
			if (p.fC14NScopes.isEmpty())
				p.fC14NApex = null;
		}
	}

	/**
	 * The namespace declarations in scope at the element, nearest first: its own, then those of
	 * its ancestors, where the first element written (the apex) takes those of the reference
	 * node and its ancestors in place of its own ancestors' when one was given.
	 */
	protected final LinkedHashMap<String, TElXMLDOMNode> namespacesInScope(TElXMLParser p)
	{
		LinkedHashMap<String, TElXMLDOMNode> result = new LinkedHashMap<String, TElXMLDOMNode>();
		TElXMLDOMNode n = this;
		while (n != null)
		{
			if (n instanceof TElXMLDOMElement)
			{
				TElXMLDOMNamedNodeMap attrs = ((TElXMLDOMElement) n).fAttributes;
				for (int i = 0; i < attrs.getLength(); i++)
				{
					String pfx = declaredPrefix(attrs.getItem(i));
					if (pfx != null && !result.containsKey(pfx))
						result.put(pfx, attrs.getItem(i));
				}
			}
			if (n == p.fC14NApex && p.fC14NHasReference)
				n = p.fC14NReference;
			else
				n = n.getParentNode();
		}
		return result;
	}

	/**
	 * Writes the namespace declarations and attributes of a canonical form, and opens the scope
	 * of the namespaces in force for the children. Declarations are those in scope (for the
	 * exclusive forms those the element and its attributes use, and the inclusive prefixes) that
	 * the output doesn't have in force yet, by prefix; attributes follow by namespace URI and
	 * local name. The first element written of Canonical XML also takes the xml: attributes of
	 * its ancestors.
	 */
	protected final void saveCanonicalAttributes(TElXMLParser p, short aMethod)
	{
		boolean Apex = p.fC14NScopes.isEmpty();
		HashMap<String, String> Outer = Apex ? new HashMap<String, String>() : p.fC14NScopes.get(p.fC14NScopes.size() - 1);
		LinkedHashMap<String, TElXMLDOMNode> InScope = namespacesInScope(p);
		HashSet<String> Candidates = new HashSet<String>();
		if (SBXMLCore.isExclusive(aMethod))
		{
			Candidates.add(getPrefix());
			for (int i = 0; i < fAttributes.getLength(); i++)
			{
				TElXMLDOMNode a = fAttributes.getItem(i);
				if (declaredPrefix(a) == null && a.getPrefix().length() > 0)
					Candidates.add(a.getPrefix());
			}
			for (String s : p.fInclNSPrefixes)
				if (InScope.containsKey(s))
					Candidates.add(s);
		}
		else
			Candidates.addAll(InScope.keySet());
		TreeMap<String, TElXMLDOMNode> Rendered = new TreeMap<String, TElXMLDOMNode>();
		HashMap<String, String> Inner = new HashMap<String, String>(Outer);
		for (String pfx : Candidates)
		{
			if (pfx.equals("xml") || pfx.equals("xmlns"))
				continue;
			TElXMLDOMNode Decl = InScope.get(pfx);
			String uri = Decl == null ? "" : Decl.getNodeValue();
			String outerUri = Outer.get(pfx);
			if (Decl == null && pfx.length() > 0)
				continue;
			if (pfx.length() == 0 && uri.length() == 0)
			{
				if (outerUri == null || outerUri.length() == 0)
					continue;
			}
			else if (uri.equals(outerUri))
				continue;
			Rendered.put(pfx, Decl);
			Inner.put(pfx, uri);
		}
		p.fC14NScopes.add(Inner);
		for (Map.Entry<String, TElXMLDOMNode> e : Rendered.entrySet())
			if (e.getValue() != null)
				e.getValue().safeSaveToStream(aMethod);
			else
				p.write(" xmlns=\"\"");
		ArrayList<TElXMLDOMNode> Attrs = new ArrayList<TElXMLDOMNode>();
		for (int i = 0; i < fAttributes.getLength(); i++)
			if (declaredPrefix(fAttributes.getItem(i)) == null)
				Attrs.add(fAttributes.getItem(i));
		if (Apex && !SBXMLCore.isExclusive(aMethod))
			addInheritedXMLAttributes(p, aMethod, Attrs);
		Collections.sort(Attrs, (a, b) -> {
			int c = a.getNamespaceURI().compareTo(b.getNamespaceURI());
			return c != 0 ? c : a.getLocalName().compareTo(b.getLocalName());
		});
		for (TElXMLDOMNode a : Attrs)
			a.safeSaveToStream(aMethod);
	}

	/**
	 * Adds the xml: attributes of the ancestors that the element doesn't override, nearest
	 * first: xml:lang and xml:space, and for Canonical XML 1.0 the others too.
	 */
	protected final void addInheritedXMLAttributes(TElXMLParser p, short aMethod, ArrayList<TElXMLDOMNode> aAttrs)
	{
		HashSet<String> Seen = new HashSet<String>();
		for (TElXMLDOMNode a : aAttrs)
			if (SBXMLCore.XMLNamespaceURI.equals(a.getNamespaceURI()))
				Seen.add(a.getLocalName());
		TElXMLDOMNode n = p.fC14NHasReference ? p.fC14NReference : getParentNode();
		for (; n != null; n = n.getParentNode())
			if (n instanceof TElXMLDOMElement)
			{
				TElXMLDOMNamedNodeMap attrs = ((TElXMLDOMElement) n).fAttributes;
				for (int i = 0; i < attrs.getLength(); i++)
				{
					TElXMLDOMNode a = attrs.getItem(i);
					String local = a.getLocalName();
					if (!SBXMLCore.XMLNamespaceURI.equals(a.getNamespaceURI()) || Seen.contains(local))
						continue;
					if ((aMethod == 6 || aMethod == 7) && !local.equals("lang") && !local.equals("space"))
						continue;
					Seen.add(local);
					aAttrs.add(a);
				}
			}
	}

	/**
	 * The canonical form of the element with the namespaces (and xml: attributes) in scope taken
	 * from ReferenceNode and its ancestors in place of the element's own; a null ReferenceNode
	 * keeps the element's own ancestors.
	 */
	public final String getOuterXMLCanonical(short aMethod, TElXMLDOMNode ReferenceNode)
	{
		if (fOwnerDocument.fParser == null)
			fOwnerDocument.fParser = new TElXMLParser(getOwnerDocument(), false, "", false);
		TElXMLParser p = fOwnerDocument.fParser;
		p.fC14NHasReference = ReferenceNode != null;
		p.fC14NReference = ReferenceNode;
		try
		{
			return getOuterXMLCanonical(aMethod);
		}
		finally
		{
			p.fC14NHasReference = false;
			p.fC14NReference = null;
		}
	}

	/**
	 * The canonical form with InclNSPrefixList (prefixes separated by blanks, "#default" for the
	 * default namespace) treated as in Canonical XML by the exclusive forms.
	 */
	@Override
	public String getOuterXMLCanonical(short aMethod, String InclNSPrefixList)
	{
		if (fOwnerDocument.fParser == null)
			fOwnerDocument.fParser = new TElXMLParser(getOwnerDocument(), false, "", false);
		TElXMLParser p = fOwnerDocument.fParser;
		p.fInclNSPrefixes.clear();
		if (InclNSPrefixList != null)
			for (String s : InclNSPrefixList.trim().split("\\s+"))
				if (s.length() > 0)
					p.fInclNSPrefixes.add(s.equals("#default") ? "" : s);
		try
		{
			return getOuterXMLCanonical(aMethod);
		}
		finally
		{
			p.fInclNSPrefixes.clear();
		}
	}

	@Override
	public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument aCloneOwner)
	{
		TElXMLDOMElement result = new TElXMLDOMElement(aCloneOwner);
		result.fPrefix = fPrefix;
		result.fNodeName = fNodeName;
		result.fNamespaceURI = fNamespaceURI;
		for (int i = 0; i < fAttributes.getLength(); i++)
			result.fAttributes.add(fAttributes.getItem(i).cloneNode(true, aCloneOwner));
		if (Deep)
			cloneChildren(result, aCloneOwner);
		return result;
	}
}
