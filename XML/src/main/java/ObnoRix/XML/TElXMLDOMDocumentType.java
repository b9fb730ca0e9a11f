package ObnoRix.XML;

import java.util.ArrayList;

/**
 * The document type declaration: the name of the root element, the external identifiers and the
 * internal subset. The general entities the internal subset declares with a literal value are
 * kept, so references to them resolve; the other declarations are kept as text only.
 */
public class TElXMLDOMDocumentType extends TElXMLDOMNode
{
	protected String fNodeName = "";
	protected String fPublicId = "";
	protected String fSystemId = "";
	protected String fInternalSubset = "";
	protected ArrayList<TElXMLDOMEntity> fEntities = new ArrayList<TElXMLDOMEntity>();

	protected TElXMLDOMDocumentType(TElXMLDOMDocument aOwner)
	{
		super(aOwner);
	}

	@Override
	public int getNodeType()
	{
		return 10;
	}

	@Override
	public String getLocalName()
	{
		return fNodeName;
	}

	@Override
	public void Destroy()
	{
		for (TElXMLDOMEntity e : fEntities)
			e.Free();
		fEntities.clear();
		super.Destroy();
	}

	/**
	 * The entity named aName, or null.
	 */
	final TElXMLDOMEntity findEntity(String aName)
	{
		for (TElXMLDOMEntity e : fEntities)
			if (e.fNodeName.equals(aName))
				return e;
		return null;
	}

	/**
	 * The replacement text of the entity named aRef; the empty string for an unknown one.
	 */
	public final String lookupEntityByRef(String aRef)
	{
		TElXMLDOMEntity e = findEntity(aRef);
		return e == null ? SBXMLDefs.EmptyXMLString : e.getNodeValue();
	}

	/**
	 * Reads a quoted literal at the current character.
	 */
	protected static String readQuoted(TElXMLParser p)
	{
		char q = p.getLast();
		if (q != '"' && q != '\'')
			p.raiseExc("Quote expected");
		p.nextChar();
		StringBuilder sb = new StringBuilder();
		while (p.getLast() != q)
		{
			if (p.seof())
				p.raiseExc("Unterminated literal");
			sb.append(p.getLast());
			p.nextChar();
		}
		p.nextChar();
		return sb.toString();
	}

	@Override
	protected boolean parseFromStream(short aMethod, boolean aReload)
	{
		if (aReload)
			return true;
		TElXMLParser p = parser();
		if (!p.checkFor("<!DOCTYPE", false))
			return false;
		if (!SBXMLCore.isXMLblank(p.getLast()))
			p.raiseExc("Whitespace expected after <!DOCTYPE");
		p.skipBlank();
		fNodeName = p.getWhile(SBXMLCore.xcName);
		if (fNodeName.length() == 0)
			p.raiseExc("Document type name expected");
		p.skipBlank();
		if (p.checkFor("PUBLIC", false))
		{
			p.skipBlank();
			fPublicId = readQuoted(p);
			p.skipBlank();
			fSystemId = readQuoted(p);
		}
		else if (p.checkFor("SYSTEM", false))
		{
			p.skipBlank();
			fSystemId = readQuoted(p);
		}
		p.skipBlank();
		if (p.checkFor("[", false))
		{
			StringBuilder subset = new StringBuilder();
			parseInternalSubset(p, subset);
			fInternalSubset = subset.toString();
			p.skipBlank();
		}
		p.expectString(">");
		return true;
	}

	/**
	 * Reads the internal subset up to its closing ']' into aText, and takes the general entity
	 * declarations with a literal value.
	 */
	protected final void parseInternalSubset(TElXMLParser p, StringBuilder aText)
	{
		while (true)
		{
			if (p.seof())
				p.raiseExc("\"]\" expected");
			char c = p.getLast();
			if (c == ']')
			{
				p.nextChar();
				return;
			}
			if (c == '"' || c == '\'')
			{
				aText.append(c).append(readQuoted(p)).append(c);
				continue;
			}
			if (p.checkFor("<!--", false))
			{
				aText.append("<!--");
				while (!p.checkFor("-->", false))
				{
					if (p.seof())
						p.raiseExc("\"-->\" expected");
					aText.append(p.getLast());
					p.nextChar();
				}
				aText.append("-->");
				continue;
			}
			if (p.checkFor("<!ENTITY", false))
			{
				aText.append("<!ENTITY");
				parseEntityDecl(p, aText);
				continue;
			}
			aText.append(c);
			p.nextChar();
		}
	}

	/**
	 * Reads an entity declaration after "<!ENTITY" up to its '>'.
	 */
	protected final void parseEntityDecl(TElXMLParser p, StringBuilder aText)
	{
		int from = aText.length();
		boolean parameter = false;
		while (SBXMLCore.isXMLblank(p.getLast()))
		{
			aText.append(p.getLast());
			p.nextChar();
		}
		if (p.getLast() == '%')
		{
			parameter = true;
			aText.append('%');
			p.nextChar();
			while (SBXMLCore.isXMLblank(p.getLast()))
			{
				aText.append(p.getLast());
				p.nextChar();
			}
		}
		String name = p.getWhile(SBXMLCore.xcName);
		if (name.length() == 0)
			p.raiseExc("Entity name expected");
		aText.append(name);
		String value = null;
		while (true)
		{
			if (p.seof())
				p.raiseExc("\">\" expected");
			char c = p.getLast();
			if (c == '>')
			{
				aText.append('>');
				p.nextChar();
				break;
			}
			if (c == '"' || c == '\'')
			{
				String literal = readQuoted(p);
				aText.append(c).append(literal).append(c);
				// the first literal is the value unless an external identifier came first
				if (value == null && aText.indexOf("SYSTEM", from) < 0 && aText.indexOf("PUBLIC", from) < 0)
					value = literal;
				continue;
			}
			aText.append(c);
			p.nextChar();
		}
		if (!parameter && value != null && findEntity(name) == null)
		{
			TElXMLDOMEntity e = fOwnerDocument.createEntity(name);
			e.fNodeValue = expandCharRefs(value);
			fEntities.add(e);
		}
	}

	/**
	 * Resolves the character references of an entity value.
	 */
	protected static String expandCharRefs(String s)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length())
		{
			int semi = s.indexOf(';', i);
			if (s.startsWith("&#", i) && semi > i + 2)
			{
				try
				{
					String d = s.substring(i + 2, semi);
					int code = d.startsWith("x") ? Integer.parseInt(d.substring(1), 16) : Integer.parseInt(d);
					sb.appendCodePoint(code);
					i = semi + 1;
					continue;
				}
				catch (IllegalArgumentException e)
				{
					// not a character reference; kept as it is
				}
			}
			sb.append(s.charAt(i));
			i++;
		}
		return sb.toString();
	}

	/**
	 * The canonical forms leave the document type out.
	 */
	@Override
	protected void internalSaveToStream(short aMethod)
	{
		if (SBXMLCore.isCanonical(aMethod))
			return;
		TElXMLParser p = parser();
		p.write("<!DOCTYPE ");
		p.write(fNodeName);
		if (fPublicId.length() > 0)
			p.write(" PUBLIC \"" + fPublicId + "\" \"" + fSystemId + "\"");
		else if (fSystemId.length() > 0)
			p.write(" SYSTEM \"" + fSystemId + "\"");
		if (fInternalSubset.length() > 0)
			p.write(" [" + fInternalSubset + "]");
		p.write('>');
	}

	@Override
	public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument aCloneOwner)
	{
		TElXMLDOMDocumentType result = new TElXMLDOMDocumentType(aCloneOwner);
		result.fNodeName = fNodeName;
		result.fPublicId = fPublicId;
		result.fSystemId = fSystemId;
		result.fInternalSubset = fInternalSubset;
		for (TElXMLDOMEntity e : fEntities)
		{
			TElXMLDOMEntity c = aCloneOwner.createEntity(e.fNodeName);
			c.fNodeValue = e.fNodeValue;
			result.fEntities.add(c);
		}
		return result;
	}
}
