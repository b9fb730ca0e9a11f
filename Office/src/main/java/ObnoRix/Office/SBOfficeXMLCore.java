package ObnoRix.Office;

import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLVersionedURI;
import ObnoRix.XMLSecurity.SBXMLTransform;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Office XML unit: part names of OpenXML packages (ECMA-376 Part 2, Open Packaging Conventions)
 * and their relative references, the namespaces of XPS, ODF manifest attributes and the XML name
 * encodings the signatures use.
 */
public final class SBOfficeXMLCore
{
	public static final TElXMLVersionedURI ooxmlTransformRelationship = new TElXMLVersionedURI("http://schemas.openxmlformats.org/package/2006/RelationshipTransform");
	public static final TElXMLVersionedURI oxpsNamespace = new TElXMLVersionedURI("http://schemas.microsoft.com/xps/2005/06", "http://schemas.openxps.org/oxps/v1.0");
	public static final TElXMLVersionedURI oxpsSignatureDefinitionsNamespace = new TElXMLVersionedURI("http://schemas.microsoft.com/xps/2005/06/signature-definitions", "http://schemas.openxps.org/oxps/v1.0/signature-definitions");

	static final String ODF_MANIFEST_NS = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";

	static boolean Initialized = false;

	/**
	 * Registers the relationship transform with the XML security transforms.
	 */
	public static synchronized void initialize()
	{
		if (!Initialized)
		{
			Initialized = true;
			SBXMLTransform.registerTransformClass(TElOfficeOpenXMLRelationshipTransform.class);
		}
	}

	/**
	 * Part names are equal when they are equal ignoring ASCII case.
	 */
	public static int comparePartURI(String URI1, String URI2)
	{
		String a = (URI1 == null) ? "" : URI1.toUpperCase(Locale.ROOT);
		String b = (URI2 == null) ? "" : URI2.toUpperCase(Locale.ROOT);
		return Integer.signum(a.compareTo(b));
	}

	public static int wideCompareStrOrdinal(String S1, String S2)
	{
		return Integer.signum(((S1 == null) ? "" : S1).compareTo((S2 == null) ? "" : S2));
	}

	/**
	 * Percent-encodes (as UTF-8) the characters an IRI may hold and a URI may not: non-ASCII
	 * characters, controls, space and " < > \ ^ ` { | }.
	 */
	public static String convertPartIRIToURI(String IRI)
	{
		StringBuilder sb = new StringBuilder();
		String s = (IRI == null) ? "" : IRI;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0)
				sb.append(c);
			else
			{
				int cp = s.codePointAt(i);
				if (Character.charCount(cp) == 2)
					i++;
				for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8))
					sb.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes the percent-encoded UTF-8 sequences of non-ASCII characters; encoded ASCII
	 * characters stay encoded.
	 */
	public static String convertPartURIToIRI(String URI)
	{
		StringBuilder sb = new StringBuilder();
		String s = (URI == null) ? "" : URI;
		int i = 0;
		while (i < s.length())
		{
			int j = i;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while (j + 2 < s.length() && s.charAt(j) == '%' && isHex(s.charAt(j + 1)) && isHex(s.charAt(j + 2)) && Integer.parseInt(s.substring(j + 1, j + 3), 16) >= 0x80)
			{
				bytes.write(Integer.parseInt(s.substring(j + 1, j + 3), 16));
				j += 3;
			}
			if (j > i)
			{
				String decoded = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				if (decoded.indexOf('\uFFFD') < 0)
					sb.append(decoded);
				else
					sb.append(s, i, j);
				i = j;
			}
			else
				sb.append(s.charAt(i++));
		}
		return sb.toString();
	}

	static boolean isHex(char c)
	{
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	/**
	 * The absolute form of a part name: forward slashes, one leading slash, no empty, "." or ".."
	 * segments, no trailing slash, upper case percent-encodings.
	 */
	public static String normalizePartURI(String URI)
	{
		String s = (URI == null) ? "" : URI.replace('\\', '/');
		String Query = "";
		int q = s.indexOf('?');
		if (q >= 0)
		{
			Query = s.substring(q);
			s = s.substring(0, q);
		}
		java.util.ArrayList<String> segs = new java.util.ArrayList<String>();
		for (String seg : s.split("/"))
		{
			if (seg.length() == 0 || seg.equals("."))
				continue;
			if (seg.equals(".."))
			{
				if (!segs.isEmpty())
					segs.remove(segs.size() - 1);
				continue;
			}
			StringBuilder sb = new StringBuilder(seg);
			for (int i = 0; i + 2 < sb.length(); i++)
				if (sb.charAt(i) == '%' && isHex(sb.charAt(i + 1)) && isHex(sb.charAt(i + 2)))
				{
					sb.setCharAt(i + 1, Character.toUpperCase(sb.charAt(i + 1)));
					sb.setCharAt(i + 2, Character.toUpperCase(sb.charAt(i + 2)));
				}
			segs.add(sb.toString());
		}
		return "/" + String.join("/", segs) + Query;
	}

	/**
	 * The folder of a part name, without the trailing slash: "/word" for "/word/document.xml", ""
	 * for a part in the root.
	 */
	public static String getPartURIPath(String URI)
	{
		String s = removePartURIQueryComponent(URI);
		int i = s.lastIndexOf('/');
		return (i <= 0) ? "" : s.substring(0, i);
	}

	/**
	 * The last segment of a part name: "document.xml" for "/word/document.xml".
	 */
	public static String getPartURIName(String URI)
	{
		String s = removePartURIQueryComponent(URI);
		return s.substring(s.lastIndexOf('/') + 1);
	}

	/**
	 * The extension of a part name without the dot ("rels" for "/_rels/.rels"); "" if none.
	 */
	public static String getPartURIExtension(String URI)
	{
		String Name = getPartURIName(URI);
		int i = Name.lastIndexOf('.');
		return (i < 0) ? "" : Name.substring(i + 1);
	}

	/**
	 * The name without its last extension: "document.xml" for "document.xml.rels".
	 */
	public static String removePartURIExtension(String URI)
	{
		String s = (URI == null) ? "" : URI;
		int i = s.lastIndexOf('.');
		return (i < 0 || i < s.lastIndexOf('/')) ? s : s.substring(0, i);
	}

	public static String getPartURIQueryComponent(String URI)
	{
		String s = (URI == null) ? "" : URI;
		int i = s.indexOf('?');
		return (i < 0) ? "" : s.substring(i + 1);
	}

	public static String removePartURIQueryComponent(String URI)
	{
		String s = (URI == null) ? "" : URI;
		int i = s.indexOf('?');
		return (i < 0) ? s : s.substring(0, i);
	}

	public static String removePartIRIQueryComponent(String IRI)
	{
		return removePartURIQueryComponent(IRI);
	}

	/**
	 * The value of Name in a query of name=value pairs joined by '&'; "" if it has none.
	 */
	public static String getValueFromQueryComponent(String Query, String Name)
	{
		if (Query == null)
			return "";
		for (String pair : Query.split("&"))
		{
			int i = pair.indexOf('=');
			if (i >= 0 && pair.substring(0, i).equals(Name))
				return pair.substring(i + 1);
		}
		return "";
	}

	/**
	 * The name of the relationships part of a part: "/word/_rels/document.xml.rels" for
	 * "/word/document.xml", "/_rels/.rels" for the package itself ("/").
	 */
	public static String getRelationshipURI(String PartURI)
	{
		String s = removePartURIQueryComponent(PartURI);
		if (s.length() == 0 || s.equals("/"))
			return "/_rels/.rels";
		return getPartURIPath(s) + "/_rels/" + getPartURIName(s) + ".rels";
	}

	/**
	 * Resolves the relative reference TargetURI against the folder BasePath ("" or "/" for the
	 * root); an absolute TargetURI is only normalized.
	 */
	public static String resolveRelativePartURI(String BasePath, String TargetURI)
	{
		String t = (TargetURI == null) ? "" : TargetURI;
		if (t.startsWith("/"))
			return normalizePartURI(t);
		return normalizePartURI(((BasePath == null) ? "" : BasePath) + "/" + t);
	}

	/**
	 * The relative reference from the folder BasePath to PartURI: "sig1.xml" for
	 * "/_xmlsignatures/sig1.xml" from "/_xmlsignatures", "../b/c.xml" for "/a/b/c.xml" from "/a/d".
	 */
	public static String getRelativePartURI(String PartURI, String BasePath)
	{
		String[] Part = normalizePartURI(PartURI).substring(1).split("/", -1);
		String Base = normalizePartURI(BasePath).substring(1);
		String[] Dirs = (Base.length() == 0) ? new String[0] : Base.split("/");
		int k = 0;
		while (k < Dirs.length && k < Part.length - 1 && comparePartURI(Dirs[k], Part[k]) == 0)
			k++;
		StringBuilder sb = new StringBuilder();
		for (int i = k; i < Dirs.length; i++)
			sb.append("../");
		for (int i = k; i < Part.length; i++)
		{
			sb.append(Part[i]);
			if (i < Part.length - 1)
				sb.append('/');
		}
		return sb.toString();
	}

	/**
	 * The ZIP item name of a piece of an interleaved part: "[0].piece", "[1].piece", ... and
	 * "[n].last.piece" for the last one; with ZipItem false the form that follows the part name
	 * ("/[0].piece").
	 */
	public static String formatLogicalItemSuffixName(int Index, boolean Last, boolean ZipItem)
	{
		String s = "[" + Index + "]" + (Last ? ".last" : "") + ".piece";
		return ZipItem ? s : "/" + s;
	}

	/**
	 * The first relationship ID of the form rIdN that Rels doesn't use yet.
	 */
	public static String generateUniqueIdForRelationship(TElOfficeOpenXMLRelationships Rels)
	{
		int n = Rels.getCount() + 1;
		while (Rels.getRelationshipById("rId" + n) != null)
			n++;
		return "rId" + n;
	}

	/**
	 * An attribute of an ODF manifest element, in the manifest namespace or without one.
	 */
	public static String getManifestAttribute(TElXMLDOMElement Element, String Name)
	{
		String result = Element.getAttributeNS(ODF_MANIFEST_NS, Name);
		if (result == null || result.length() == 0)
			result = Element.getAttribStrings(Name);
		return (result == null) ? "" : result;
	}

	/**
	 * The kind of an OpenDocument file by its media type (templates count as their kind).
	 */
	public static TSBOpenOfficeDocumentType getOpenDocumentTypeFromMimeType(String MimeType)
	{
		final String Prefix = "application/vnd.oasis.opendocument.";
		String s = (MimeType == null) ? "" : MimeType.trim().toLowerCase(Locale.ROOT);
		if (!s.startsWith(Prefix))
			return TSBOpenOfficeDocumentType.odtUnknown;
		s = s.substring(Prefix.length());
		if (s.endsWith("-template"))
			s = s.substring(0, s.length() - "-template".length());
		switch (s)
		{
			case "text":
			case "text-web":
				return TSBOpenOfficeDocumentType.odtText;
			case "text-master":
				return TSBOpenOfficeDocumentType.odtTextMaster;
			case "spreadsheet":
				return TSBOpenOfficeDocumentType.odtSpreadsheet;
			case "presentation":
				return TSBOpenOfficeDocumentType.odtPresentation;
			case "graphics":
				return TSBOpenOfficeDocumentType.odtDrawing;
			case "chart":
				return TSBOpenOfficeDocumentType.odtChart;
			case "formula":
				return TSBOpenOfficeDocumentType.odtFormula;
			case "image":
				return TSBOpenOfficeDocumentType.odtImage;
			default:
				return TSBOpenOfficeDocumentType.odtUnknown;
		}
	}

	/**
	 * Writes &amp;, &lt;, &gt;, the quotes and the control characters of a stream path as
	 * character references, so the path can stand in a reference URI.
	 */
	public static String encodeXMLEntities(String S)
	{
		StringBuilder sb = new StringBuilder();
		String s = (S == null) ? "" : S;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					if (c < 0x20)
						sb.append("&#").append((int) c).append(';');
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String decodeXMLEntities(String S)
	{
		StringBuilder sb = new StringBuilder();
		String s = (S == null) ? "" : S;
		int i = 0;
		while (i < s.length())
		{
			int e = (s.charAt(i) == '&') ? s.indexOf(';', i) : -1;
			if (e > i)
			{
				String name = s.substring(i + 1, e);
				String rep = null;
				if (name.equals("amp"))
					rep = "&";
				else if (name.equals("lt"))
					rep = "<";
				else if (name.equals("gt"))
					rep = ">";
				else if (name.equals("quot"))
					rep = "\"";
				else if (name.equals("apos"))
					rep = "'";
				else if (name.matches("#[0-9]+"))
					rep = new String(Character.toChars(Integer.parseInt(name.substring(1))));
				else if (name.matches("#[xX][0-9a-fA-F]+"))
					rep = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
				if (rep != null)
				{
					sb.append(rep);
					i = e + 1;
					continue;
				}
			}
			sb.append(s.charAt(i++));
		}
		return sb.toString();
	}

	/**
	 * Makes S a valid XML name (an ID) by writing each character a name can't hold as _xHHHH_.
	 */
	public static String encodeXMLNameSimple(String S)
	{
		StringBuilder sb = new StringBuilder();
		String s = (S == null) ? "" : S;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			boolean ok = Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
			// an underscore that would read as the start of an escape is escaped itself
			if (c == '_' && i + 1 < s.length() && s.charAt(i + 1) == 'x')
				ok = false;
			if (ok)
				sb.append(c);
			else
				sb.append(String.format("_x%04X_", (int) c));
		}
		return sb.toString();
	}

	/**
	 * Turns every _xHHHH_ of S back into its character.
	 */
	public static String decodeXMLName(String S)
	{
		StringBuilder sb = new StringBuilder();
		String s = (S == null) ? "" : S;
		int i = 0;
		while (i < s.length())
		{
			if (i + 7 <= s.length() && s.charAt(i) == '_' && s.charAt(i + 1) == 'x' && s.charAt(i + 6) == '_' && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}"))
			{
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 7;
			}
			else
				sb.append(s.charAt(i++));
		}
		return sb.toString();
	}
}
