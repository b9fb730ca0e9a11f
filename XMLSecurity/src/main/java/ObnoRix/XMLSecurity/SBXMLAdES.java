package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * Helpers of the XAdES components: the namespaces of the XAdES versions (1: 1.1.1, 2: 1.2.2,
 * 3: 1.3.2, 4: 1.4.1, whose new elements alone are in the 1.4.1 namespace), the order of the
 * XAdES forms and the time-stamp tokens.
 *
 * Forms (TSBXAdESForm): 1 XAdES, 2 BES, 3 EPES, 4 T, 5 C, 6 X, 7 X-L, 8 A, and the extended
 * forms of EN 319 132: 9 BES, 10 EPES, 11 T, 12 C, 13 X, 14 X-Long (values without the X
 * time-stamps), 15 X-L, 16 A.
 */
public final class SBXMLAdES
{
	private SBXMLAdES()
	{
	}

	public static final String XAdES_v1_1_1 = "http://uri.etsi.org/01903/v1.1.1#";
	public static final String XAdES_v1_2_2 = "http://uri.etsi.org/01903/v1.2.2#";
	public static final String XAdES_v1_3_2 = "http://uri.etsi.org/01903/v1.3.2#";
	public static final String XAdES_v1_4_1 = "http://uri.etsi.org/01903/v1.4.1#";

	/** The place of each form (by number) in the order of the forms, the extended ones beside theirs. */
	static final int[] FormRanks = { 0, 1, 2, 3, 4, 5, 6, 8, 9, 2, 3, 4, 5, 6, 7, 8, 9 };
	/** The extended form of each form. */
	static final short[] ExtendedForms = { 0, 9, 9, 10, 11, 12, 13, 15, 16, 9, 10, 11, 12, 13, 14, 15, 16 };

	public static String getXAdESNamespaceURI(short Version)
	{
		return getXAdESNamespaceURI(Version, false);
	}

	/**
	 * The namespace of the elements of Version; SupportedV141 names the elements that XAdES 1.4.1
	 * added (in its own namespace).
	 */
	public static String getXAdESNamespaceURI(short Version, boolean SupportedV141)
	{
		switch (Version)
		{
			case 1:
				return XAdES_v1_1_1;
			case 2:
				return XAdES_v1_2_2;
			case 3:
				return XAdES_v1_3_2;
			case 4:
				return SupportedV141 ? XAdES_v1_4_1 : XAdES_v1_3_2;
			default:
				return "";
		}
	}

	/**
	 * The XAdES version of a namespace; 0 for one that isn't XAdES.
	 */
	public static short getXAdESVersion(String NamespaceURI)
	{
		if (XAdES_v1_1_1.equals(NamespaceURI))
			return 1;
		if (XAdES_v1_2_2.equals(NamespaceURI))
			return 2;
		if (XAdES_v1_3_2.equals(NamespaceURI))
			return 3;
		if (XAdES_v1_4_1.equals(NamespaceURI))
			return 4;
		return 0;
	}

	public static boolean isExtendedXAdESForm(short Form)
	{
		return Form >= 9 && Form <= 16;
	}

	public static short xAdESFormToExtendedForm(short Form)
	{
		return Form >= 0 && Form < ExtendedForms.length ? ExtendedForms[Form] : Form;
	}

	static int rank(short Form)
	{
		return Form >= 0 && Form < FormRanks.length ? FormRanks[Form] : 0;
	}

	public static boolean xAdESFormGreaterThan(short Form1, short Form2)
	{
		return rank(Form1) > rank(Form2);
	}

	public static boolean xAdESFormGreaterOrEqual(short Form1, short Form2)
	{
		return rank(Form1) >= rank(Form2);
	}

	/**
	 * The information of a time-stamp token (a CMS ContentInfo); null when the token can't be
	 * read. The caller frees it.
	 */
	public static TElClientTSPInfo parseTimestampInfo(byte[] CMS)
	{
		if (CMS == null || CMS.length == 0)
			return null;
		TElClientTSPInfo result = new TElClientTSPInfo();
		if (result.parseCMS(CMS) != 0)
		{
			result.Free();
			return null;
		}
		return result;
	}

	/**
	 * The hash algorithm of the message imprint of a time-stamp (0 when there is none), with the
	 * hashed data put into Digest[0].
	 */
	public static int parseTimestampMessageImprint(TElClientTSPInfo Info, byte[][] Digest)
	{
		Digest[0] = SBUtils.cloneArray(Info.getHashedData());
		if (Digest[0] == null || Digest[0].length == 0)
			return 0;
		return Info.getHashAlgorithm();
	}

	/**
	 * A new, empty time-stamp of the class Version writes (1.1.1, 1.2.2, or 1.3.2 and later), named
	 * Name; SupportedV141 for a time-stamp of the 1.4.1 namespace.
	 */
	static TElXMLCustomTimestamp newTimestamp(short Version, String Name, boolean SupportedV141)
	{
		if (Version == 1)
			return new TElXMLTimestamp(Version, Name);
		if (Version == 2)
			return new TElXMLTimestamp_v1_2_2(Version, Name);
		return new TElXMLGenericTimestamp(Version, Name, SupportedV141);
	}

	/**
	 * A new, empty list for the time-stamps of Version.
	 */
	static TElXMLCustomTimestampList newTimestampList(short Version)
	{
		return Version >= 3 ? new TElXMLGenericTimestampList() : new TElXMLCustomTimestampList();
	}

	/**
	 * Checks that Element is the element Owner reads: its local name (in any case) and namespace.
	 */
	static void checkElement(TElXMLAdESElement Owner, TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		if (!Element.getLocalName().equalsIgnoreCase(Owner.FName) || !Element.getNamespaceURI().equals(Owner.FNamespaceURI))
			throw new EElXMLAdESError(725009, "Invalid XML element.");
	}
}
