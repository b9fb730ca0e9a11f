package ObnoRix.XML;

import ObnoRix.Base.SBEncoding;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the components that read and write XML: finding elements, their text and IDs,
 * declaring prefixes, parsing markup held in strings, and the values XML carries (base64,
 * big integers, W3C dates, canonicalization method URIs).
 */
public final class SBXMLUtils
{
	private SBXMLUtils()
	{
	}

	/** URIs of the canonicalization methods (TSBXMLCanonicalizationMethod 1 to 7). */
	static final String[] CanonicalizationMethodURIs = { "",
		"http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
		"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
		"http://www.w3.org/2001/10/xml-exc-c14n#",
		"http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
		"http://www.w3.org/2000/09/xmldsig#minimal",
		"http://www.w3.org/2006/12/xml-c14n11",
		"http://www.w3.org/2006/12/xml-c14n11#WithComments" };

	public static String canonicalizationMethodToURI(short Method)
	{
		return Method >= 0 && Method < CanonicalizationMethodURIs.length ? CanonicalizationMethodURIs[Method] : "";
	}

	/**
	 * The method of URI; 0 for a URI that names none.
	 */
	public static short uriToCanonicalizationMethod(String URI)
	{
		for (short i = 1; i < CanonicalizationMethodURIs.length; i++)
			if (CanonicalizationMethodURIs[i].equals(URI))
				return i;
		return 0;
	}

	// -------------------------------------------------------------------------------------------
	// Elements

	/**
	 * The first child element of Element with local name LocalName.
	 */
	public static TElXMLDOMElement findChildElementByLocalName(TElXMLDOMElement Element, String LocalName)
	{
		if (Element != null)
			for (TElXMLDOMNode n = Element.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof TElXMLDOMElement && n.getLocalName().equals(LocalName))
					return (TElXMLDOMElement) n;
		return null;
	}

	/**
	 * The first child element of Element with local name LocalName in namespace NamespaceURI
	 * (any namespace when NamespaceURI is empty). An element of no namespace matches also by
	 * its prefix, when Prefix is given.
	 */
	public static TElXMLDOMElement findChildElement(TElXMLDOMElement Element, String LocalName, String NamespaceURI, String Prefix)
	{
		String ns = NamespaceURI == null ? "" : NamespaceURI;
		if (Element != null)
			for (TElXMLDOMNode n = Element.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof TElXMLDOMElement && n.getLocalName().equals(LocalName)
						&& (ns.length() == 0 || ns.equals(n.getNamespaceURI())
							|| (n.getNamespaceURI().length() == 0 && Prefix != null && Prefix.length() > 0 && Prefix.equals(n.getPrefix()))))
					return (TElXMLDOMElement) n;
		return null;
	}

	/**
	 * The first element below Element (searched depth first) with local name Name in namespace
	 * NamespaceURI (any namespace when empty).
	 */
	public static TElXMLDOMElement findElementByName(TElXMLDOMElement Element, String Name, String NamespaceURI)
	{
		if (Element == null)
			return null;
		for (TElXMLDOMNode n = Element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof TElXMLDOMElement)
			{
				if (n.getLocalName().equals(Name) && (NamespaceURI == null || NamespaceURI.length() == 0 || NamespaceURI.equals(n.getNamespaceURI())))
					return (TElXMLDOMElement) n;
				TElXMLDOMElement result = findElementByName((TElXMLDOMElement) n, Name, NamespaceURI);
				if (result != null)
					return result;
			}
		return null;
	}

	/**
	 * The ID of Element: the value of its Id, ID or id attribute (of any namespace); "" when it
	 * has none.
	 */
	public static String getElementId(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Attr = idAttribute(Element, null);
		return Attr == null ? "" : Attr.getNodeValue();
	}

	static TElXMLDOMNode idAttribute(TElXMLDOMElement Element, String NamespaceURI)
	{
		if (Element == null)
			return null;
		TElXMLDOMNamedNodeMap Attrs = Element.getAttributes();
		TElXMLDOMNode result = null;
		for (int i = 0; i < Attrs.getLength(); i++)
		{
			TElXMLDOMNode a = Attrs.getItem(i);
			String local = a.getLocalName();
			if (!local.equals("Id") && !local.equals("ID") && !local.equals("id"))
				continue;
			if (NamespaceURI == null || NamespaceURI.equals(a.getNamespaceURI()))
				return a;
			if (result == null && a.getNamespaceURI().length() == 0)
				result = a;
		}
		return result;
	}

	/**
	 * The element at or below Element whose ID is Id, searched depth first.
	 */
	public static TElXMLDOMElement findElementById(TElXMLDOMElement Element, String Id)
	{
		return findElementById(Element, Id, null);
	}

	/**
	 * As findElementById, with IDs in namespace NamespaceURI (such as wsu:Id) taken before IDs of
	 * no namespace.
	 */
	public static TElXMLDOMElement findElementById(TElXMLDOMElement Element, String Id, String NamespaceURI)
	{
		if (Element == null || Id == null || Id.length() == 0)
			return null;
		TElXMLDOMNode Attr = idAttribute(Element, NamespaceURI);
		if (Attr != null && Id.equals(Attr.getNodeValue()))
			return Element;
		for (TElXMLDOMNode n = Element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof TElXMLDOMElement)
			{
				TElXMLDOMElement result = findElementById((TElXMLDOMElement) n, Id, NamespaceURI);
				if (result != null)
					return result;
			}
		return null;
	}

	/**
	 * The ID a same-document reference names: "#id" or "#xpointer(id('id'))". False for any
	 * other URI.
	 */
	public static boolean extractIdFromLocalURI(String URI, String[] Id)
	{
		Id[0] = "";
		if (URI == null || !URI.startsWith("#") || URI.length() < 2)
			return false;
		Matcher m = Pattern.compile("#xpointer\\(id\\((['\"])(.*)\\1\\)\\)").matcher(URI);
		if (m.matches())
			Id[0] = m.group(2);
		else if (URI.startsWith("#xpointer("))
			return false;
		else
			Id[0] = URI.substring(1);
		return Id[0].length() > 0;
	}

	/**
	 * Declares Prefix (the default namespace when empty) for NamespaceURI on Element, and gives
	 * that prefix to Element and to the elements and attributes of that namespace below it.
	 */
	public static void addPrefixes(TElXMLDOMElement Element, String Prefix, String NamespaceURI)
	{
		if (Element == null)
			return;
		// Prefix may list several prefixes, separated by blanks ("#default" for the default
		// namespace): all are declared, and the first is given to the elements.
		String[] List = (Prefix == null ? "" : Prefix).trim().split("\\s+");
		for (int k = 0; k < List.length; k++)
			if (List[k].equals("#default"))
				List[k] = "";
		String p = List[0];
		TElXMLDOMNamedNodeMap Attrs = Element.getAttributes();
		for (int i = Attrs.getLength() - 1; i >= 0; i--)
		{
			TElXMLDOMNode a = Attrs.getItem(i);
			String d = TElXMLDOMElement.declaredPrefix(a);
			if (d != null && (java.util.Arrays.asList(List).contains(d) || NamespaceURI.equals(a.getNodeValue())))
			{
				Attrs.removeAt(i);
				a.Free();
			}
		}
		for (String e : new java.util.LinkedHashSet<String>(java.util.Arrays.asList(List)))
			Element.declareNamespace(e, NamespaceURI);
		setPrefix(Element, p, NamespaceURI);
	}

	static void setPrefix(TElXMLDOMElement Element, String Prefix, String NamespaceURI)
	{
		if (NamespaceURI.equals(Element.getNamespaceURI()))
			Element.fPrefix = Prefix;
		if (Prefix.length() > 0)
		{
			TElXMLDOMNamedNodeMap Attrs = Element.getAttributes();
			for (int i = 0; i < Attrs.getLength(); i++)
				if (NamespaceURI.equals(Attrs.getItem(i).getNamespaceURI()))
					((TElXMLDOMAttr) Attrs.getItem(i)).fPrefix = Prefix;
		}
		for (TElXMLDOMNode n = Element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof TElXMLDOMElement)
				setPrefix((TElXMLDOMElement) n, Prefix, NamespaceURI);
	}

	// -------------------------------------------------------------------------------------------
	// Text

	/**
	 * Appends a text node holding Text to Element.
	 */
	public static void addTextToXMLElement(String Text, TElXMLDOMElement Element)
	{
		Element.appendChild(Element.getOwnerDocument().createTextNode(Text));
	}

	/**
	 * The text of the element's own text and CDATA children.
	 */
	public static String getStrictTextFromXMLElement(TElXMLDOMElement Element)
	{
		StringBuilder sb = new StringBuilder();
		if (Element != null)
			for (TElXMLDOMNode n = Element.getFirstChild(); n != null; n = n.getNextSibling())
				if (n.getNodeType() == 3 || n.getNodeType() == 4)
					sb.append(n.getNodeValue());
		return sb.toString();
	}

	/**
	 * The text of all the element's descendants.
	 */
	public static String getTextFromXMLElement(TElXMLDOMElement Element)
	{
		return Element == null ? "" : Element.getTextContent();
	}

	// -------------------------------------------------------------------------------------------
	// Markup in strings

	/**
	 * The element that Value's markup holds, made in Document but not put into it. An XML
	 * declaration and other markup before the element are skipped.
	 */
	public static TElXMLDOMElement parseElementFromXMLString(String Value, TElXMLDOMDocument Document)
	{
		TElXMLDOMElement result = Document.createElementNS("", " ");
		try
		{
			TElXMLDOMElement.parseString(result, Value, true);
		}
		catch (RuntimeException e)
		{
			result.Free();
			throw e;
		}
		return result;
	}

	/**
	 * The nodes that Value's markup holds, made in Document under a holder element that the
	 * list owns.
	 */
	public static TElXMLDOMNodeList parseNodeListFromXMLString(String Value, TElXMLDOMDocument Document)
	{
		TElXMLDOMElement Holder = Document.createElement(" ");
		try
		{
			TElXMLDOMElement.parseString(Holder, Value, false);
		}
		catch (RuntimeException e)
		{
			Holder.Free();
			throw e;
		}
		return new TElXMLDOMNodeList(Holder, true);
	}

	// -------------------------------------------------------------------------------------------
	// Values

	public static String convertToBase64String(byte[] Data)
	{
		return SBEncoding.base64EncodeArray(Data, false);
	}

	/**
	 * The bytes of base64 text; whitespace and line breaks in it are skipped.
	 */
	public static byte[] convertFromBase64String(String Data)
	{
		if (Data == null)
			return new byte[0];
		try
		{
			return Base64.getDecoder().decode(Data.replaceAll("\\s", ""));
		}
		catch (IllegalArgumentException e)
		{
			throw new EElXMLError(725056, "Invalid base64 data");
		}
	}

	/**
	 * The decimal text of a big integer held in Data (big-endian); with Unsigned set the bytes
	 * are its magnitude, else its two's complement.
	 */
	public static String convertBinaryToBigInt(byte[] Data, boolean Unsigned)
	{
		if (Data == null || Data.length == 0)
			return "0";
		return (Unsigned ? new BigInteger(1, Data) : new BigInteger(Data)).toString();
	}

	/**
	 * The bytes (big-endian, shortest form) of the decimal integer Value; with Unsigned set
	 * they are its magnitude, else its two's complement.
	 */
	public static byte[] convertBigIntToBinary(String Value, boolean Unsigned)
	{
		try
		{
			byte[] b = new BigInteger(Value.trim()).toByteArray();
			if (Unsigned && b.length > 1 && b[0] == 0)
				b = java.util.Arrays.copyOfRange(b, 1, b.length);
			return b;
		}
		catch (RuntimeException e)
		{
			throw new EElXMLError(725057, "Invalid integer value");
		}
	}

	static final String[] DateTimeFormats = { "YYYY", "YYYY-MM", "YYYY-MM-DD", "YYYY-MM-DDThh:mmTZD", "YYYY-MM-DDThh:mm:ssTZD",
		"YYYY-MM-DDThh:mm:ss.sTZD" };

	/**
	 * The W3C date and time format text of Format, as in "YYYY-MM-DDThh:mm:ssTZD".
	 */
	public static String dateTimeFormatToString(TSBXMLDateTimeFormat Format)
	{
		return DateTimeFormats[Format.ordinal()];
	}

	/**
	 * The UTC time DateTime in the form xs:dateTime, with seconds and a "Z".
	 */
	public static String dateTimeToXMLString(Date DateTime)
	{
		return dateTimeToXMLString(DateTime, TSBXMLDateTimeFormat.xdfDateTimeWithSeconds, 0);
	}

	public static String dateTimeToXMLString(Date DateTime, TSBXMLDateTimeFormat Format)
	{
		return dateTimeToXMLString(DateTime, Format, 0);
	}

	/**
	 * The UTC time DateTime in a W3C date and time format, shown in the time zone
	 * TimeZoneOffset minutes east of UTC: 0 writes "Z", an offset "+hh:mm" or "-hh:mm", and a
	 * value beyond 14 hours (such as -1000) writes the time without a zone.
	 */
	public static String dateTimeToXMLString(Date DateTime, TSBXMLDateTimeFormat Format, int TimeZoneOffset)
	{
		boolean NoZone = Math.abs(TimeZoneOffset) > 14 * 60;
		LocalDateTime t = LocalDateTime.ofInstant(DateTime.toInstant(), ZoneOffset.UTC).plusMinutes(NoZone ? 0 : TimeZoneOffset);
		StringBuilder sb = new StringBuilder(String.format("%04d", t.getYear()));
		int level = Format.ordinal();
		if (level >= 1)
			sb.append(String.format("-%02d", t.getMonthValue()));
		if (level >= 2)
			sb.append(String.format("-%02d", t.getDayOfMonth()));
		if (level >= 3)
		{
			sb.append(String.format("T%02d:%02d", t.getHour(), t.getMinute()));
			if (level >= 4)
				sb.append(String.format(":%02d", t.getSecond()));
			if (level >= 5)
				sb.append(String.format(".%03d", t.getNano() / 1000000));
			if (!NoZone)
			{
				if (TimeZoneOffset == 0)
					sb.append('Z');
				else
					sb.append(String.format("%c%02d:%02d", TimeZoneOffset < 0 ? '-' : '+', Math.abs(TimeZoneOffset) / 60,
							Math.abs(TimeZoneOffset) % 60));
			}
		}
		return sb.toString();
	}

	static final Pattern XMLDateTime = Pattern.compile(
			"\\s*(-?\\d{4,})(?:-(\\d{2})(?:-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?)?)?(Z|[+-]\\d{2}:?\\d{2})?\\s*");

	/**
	 * The UTC time of a W3C date and time value (from "YYYY" to "YYYY-MM-DDThh:mm:ss.sTZD"); a
	 * value without a time zone is taken as UTC. EElXMLError for a value of another form.
	 */
	public static Date xmlStringToDateTime(String Value)
	{
		Matcher m = XMLDateTime.matcher(Value == null ? "" : Value);
		if (!m.matches())
			throw new EElXMLError(725058, "Invalid date and time value: " + Value);
		try
		{
			int Year = Integer.parseInt(m.group(1));
			int Month = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
			int Day = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
			int Hour = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
			int Minute = m.group(5) == null ? 0 : Integer.parseInt(m.group(5));
			int Second = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
			int Nano = m.group(7) == null ? 0 : Integer.parseInt((m.group(7) + "000000000").substring(0, 9));
			LocalDateTime t;
			if (Hour == 24 && Minute == 0 && Second == 0 && Nano == 0)
				t = LocalDateTime.of(Year, Month, Day, 0, 0).plusDays(1);
			else
				t = LocalDateTime.of(Year, Month, Day, Hour, Minute, Second, Nano);
			Instant i = t.toInstant(ZoneOffset.UTC);
			String Zone = m.group(8);
			if (Zone != null && !Zone.equals("Z"))
			{
				String z = Zone.replace(":", "");
				int offset = Integer.parseInt(z.substring(1, 3)) * 60 + Integer.parseInt(z.substring(3, 5));
				i = i.minusSeconds((z.charAt(0) == '-' ? -offset : offset) * 60L);
			}
			return Date.from(i);
		}
		catch (RuntimeException e)
		{
			throw new EElXMLError(725058, "Invalid date and time value: " + Value);
		}
	}
}
