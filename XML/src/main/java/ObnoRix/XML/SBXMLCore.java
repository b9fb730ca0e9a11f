package ObnoRix.XML;

import ObnoRix.Base.SBStreams;
import ObnoRix.Base.TElStream;

/**
 * The character classes of XML 1.0 (its appendix B: base, ideographic, combining, digit and
 * extender characters, and the classes the parser reads with getWhile), the splitting of
 * qualified names and the load flags of the document.
 */
public final class SBXMLCore
{
	private SBXMLCore()
	{
	}

	/**
	 * The data a document loads (TXMLLoadType): the nodes with their names, attributes and
	 * values. Every node is loaded in full, so any value loads all.
	 */
	public static final short LoadAllData = 7;

	/** Character class bits, as getWhile takes them (a char is read while it has one of the bits). */
	public static final int xcBlank = 0x0001;
	public static final int xcLetter = 0x0002;
	public static final int xcDigit = 0x0004;
	public static final int xcCombining = 0x0008;
	public static final int xcExtender = 0x0010;
	public static final int xcNameStart = 0x0020;
	public static final int xcName = 0x0040;
	public static final int xcPubId = 0x0080;
	public static final int xcNCName = 0x0100;
	public static final int xcEncName = 0x8000;
	public static final int xcVersionNum = 0x10000;

	public static volatile boolean XMLCharPropsInitialized = false;

	static int[] XMLCharProps;

	/**
	 * Fills the class table for all 65536 chars. Surrogates count as name characters, so names
	 * may hold characters above U+FFFF.
	 */
	public static synchronized void initializeXMLCharProps()
	{
		if (XMLCharPropsInitialized)
			return;
		int[] props = new int[65536];
		for (int i = 0; i < 65536; i++)
		{
			char c = (char) i;
			int p = 0;
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
				p |= xcBlank;
			boolean ideographic = (c >= 0x4E00 && c <= 0x9FA5) || c == 0x3007 || (c >= 0x3021 && c <= 0x3029);
			boolean baseChar = !ideographic && Character.isLetter(c);
			if (baseChar || ideographic)
				p |= xcLetter;
			if (Character.isDigit(c))
				p |= xcDigit;
			int t = Character.getType(c);
			if (t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK || t == Character.ENCLOSING_MARK)
				p |= xcCombining;
			if (c == 0x00B7 || c == 0x02D0 || c == 0x02D1 || c == 0x0387 || c == 0x0640 || c == 0x0E46 || c == 0x0EC6
					|| c == 0x3005 || (c >= 0x3031 && c <= 0x3035) || (c >= 0x309D && c <= 0x309E) || (c >= 0x30FC && c <= 0x30FE))
				p |= xcExtender;
			if ((p & xcLetter) != 0 || c == '_' || (c >= 0xD800 && c <= 0xDFFF))
				p |= xcNameStart | xcNCName;
			if ((p & (xcNameStart | xcDigit | xcCombining | xcExtender)) != 0 || c == '.' || c == '-')
				p |= xcName | xcNCName;
			if (c == ':')
				p |= xcNameStart | xcName;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '\r' || c == '\n'
					|| "-'()+,./:=?;!*#@$_%".indexOf(c) >= 0)
				p |= xcPubId;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-')
				p |= xcEncName | xcVersionNum;
			if (c == ':')
				p |= xcVersionNum;
			props[i] = p;
		}
		XMLCharProps = props;
		XMLCharPropsInitialized = true;
	}

	/**
	 * The class bits of c.
	 */
	static int charProps(char c)
	{
		if (!XMLCharPropsInitialized)
			initializeXMLCharProps();
		return XMLCharProps[c];
	}

	public static boolean isXMLBaseChar(char c)
	{
		return (charProps(c) & xcLetter) != 0 && !isXMLIdeographic(c);
	}

	public static boolean isXMLIdeographic(char c)
	{
		return (c >= 0x4E00 && c <= 0x9FA5) || c == 0x3007 || (c >= 0x3021 && c <= 0x3029);
	}

	public static boolean isXMLDigit(char c)
	{
		return (charProps(c) & xcDigit) != 0;
	}

	public static boolean isXMLCombining(char c)
	{
		return (charProps(c) & xcCombining) != 0;
	}

	public static boolean isXMLExtender(char c)
	{
		return (charProps(c) & xcExtender) != 0;
	}

	/**
	 * Space, tab, carriage return or line feed.
	 */
	public static boolean isXMLblank(char c)
	{
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	/**
	 * An ASCII letter (the first char of an encoding name).
	 */
	public static boolean isletter(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	/**
	 * The part of a qualified name before its first colon; "" when it has none.
	 */
	public static String nsGetPrefix(String aName)
	{
		if (aName == null)
			return "";
		int i = aName.indexOf(':');
		return i < 0 ? "" : aName.substring(0, i);
	}

	/**
	 * The part of a qualified name after its first colon; the whole name when it has none.
	 */
	public static String nsGetLocalName(String aName)
	{
		if (aName == null)
			return "";
		int i = aName.indexOf(':');
		return i < 0 ? aName : aName.substring(i + 1);
	}

	/**
	 * Reads from Stream until Buf[0] is full or the stream ends; a short read leaves the rest of
	 * the buffer as it was.
	 */
	public static void readArr(TElStream Stream, byte[][] Buf)
	{
		if (Buf[0] != null)
			SBStreams.streamRead(Stream, Buf, 0, Buf[0].length);
	}

	/** The namespace that the prefix xml stands for. */
	static final String XMLNamespaceURI = "http://www.w3.org/XML/1998/namespace";

	/**
	 * Whether aMethod (TSBXMLCanonicalizationMethod) is a canonical form: 1 and 2 Canonical XML
	 * 1.0, 3 and 4 Exclusive Canonical XML, 6 and 7 Canonical XML 1.1, each without and with
	 * comments. 0 writes the document as it is and 5 is the minimal canonicalization.
	 */
	static boolean isCanonical(short aMethod)
	{
		return aMethod >= 1 && aMethod <= 7 && aMethod != 5;
	}

	static boolean isExclusive(short aMethod)
	{
		return aMethod == 3 || aMethod == 4;
	}

	/**
	 * Whether comments are written: all methods but the canonical ones without comments.
	 */
	static boolean withComments(short aMethod)
	{
		return aMethod != 1 && aMethod != 3 && aMethod != 6;
	}

	/**
	 * Reads the reference at '&' (the current character). A character reference or one of the
	 * five predefined entities gives its text; another entity gives its replacement text from the
	 * document type when aExpandGeneral is set, and otherwise null with the position left at '&'.
	 */
	static String readReference(TElXMLParser p, TElXMLDOMDocument aDoc, boolean aExpandGeneral)
	{
		long start = p.getLastPos();
		p.nextChar();
		if (p.checkFor("#", false))
		{
			boolean hex = p.checkFor("x", false);
			StringBuilder digits = new StringBuilder();
			while (!p.seof() && (Character.isDigit(p.getLast()) || (hex && "abcdefABCDEF".indexOf(p.getLast()) >= 0)))
			{
				digits.append(p.getLast());
				p.nextChar();
			}
			if (digits.length() == 0 || !p.checkFor(";", false))
				p.raiseExc("Invalid character reference");
			long code;
			try
			{
				code = Long.parseLong(digits.toString(), hex ? 16 : 10);
			}
			catch (NumberFormatException e)
			{
				code = -1;
			}
			if (!(code == 0x9 || code == 0xA || code == 0xD || (code >= 0x20 && code <= 0xD7FF) || (code >= 0xE000 && code <= 0xFFFD)
					|| (code >= 0x10000 && code <= 0x10FFFF)))
				p.raiseExc("Character reference to an invalid character");
			return new String(Character.toChars((int) code));
		}
		String name = p.getWhile(xcName);
		if (name.length() == 0 || !p.checkFor(";", false))
			p.raiseExc("Invalid entity reference");
		switch (name)
		{
			case "lt":
				return "<";
			case "gt":
				return ">";
			case "amp":
				return "&";
			case "apos":
				return "'";
			case "quot":
				return "\"";
			default:
				break;
		}
		if (!aExpandGeneral)
		{
			p.setSPos(start);
			p.nextChar();
			return null;
		}
		TElXMLDOMDocumentType DocType = aDoc == null ? null : aDoc.getDocumentType();
		if (DocType == null || DocType.findEntity(name) == null)
			p.raiseExc("Undefined entity \"" + name + "\"");
		return DocType.lookupEntityByRef(name);
	}
}
