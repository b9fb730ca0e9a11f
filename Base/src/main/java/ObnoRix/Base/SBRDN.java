package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Comparison of distinguished names (RFC 5280, 7.1: attribute by attribute, string values without case
 * and with runs of spaces taken as one) and the string types names are written with.
 */
public final class SBRDN
{
	private SBRDN()
	{
	}

	/** True when both names hold the same attributes in the same order. */
	public static boolean compareRDN(TElRelativeDistinguishedName Name1, TElRelativeDistinguishedName Name2)
	{
		if (Name1 == null || Name2 == null)
			return Name1 == Name2;
		if (Name1.getCount() != Name2.getCount())
			return false;
		for (int i = 0; i < Name1.getCount(); i++)
			if (!Arrays.equals(Name1.getOID(i), Name2.getOID(i))
				|| !sameValue(Name1.getValue(i), Name1.getTag(i), Name2.getValue(i), Name2.getTag(i)))
				return false;
		return true;
	}

	/** The text of a string value of tag Tag; null for a tag that is not a string type. */
	static String valueText(byte[] Value, byte Tag)
	{
		switch (Tag & 0xFF)
		{
			case 0:
			case 19: // PrintableString
			case 20: // TeletexString
			case 22: // IA5String
			case 26: // VisibleString
				return new String(Value, StandardCharsets.ISO_8859_1);
			case 12: // UTF8String
				return new String(Value, StandardCharsets.UTF_8);
			case 30: // BMPString
				return new String(Value, StandardCharsets.UTF_16BE);
			case 28: // UniversalString
				return new String(Value, java.nio.charset.Charset.forName("UTF-32BE"));
			default:
				return null;
		}
	}

	static boolean sameValue(byte[] Value1, byte Tag1, byte[] Value2, byte Tag2)
	{
		if (Arrays.equals(Value1, Value2))
			return true;
		String s1 = valueText(Value1, Tag1);
		String s2 = valueText(Value2, Tag2);
		if (s1 == null || s2 == null)
			return false;
		return s1.trim().replaceAll("\\s+", " ").equalsIgnoreCase(s2.trim().replaceAll("\\s+", " "));
	}

	/** The tag for a value saved with tag 0: IA5String for e-mail and domain components, PrintableString where the value allows it, else UTF8String. */
	static byte defaultTag(byte[] OID, byte[] Value)
	{
		if (Arrays.equals(OID, SBConstants.SB_CERT_OID_EMAIL.Data) || Arrays.equals(OID, SBConstants.SB_CERT_OID_DOMAIN_COMPONENT.Data))
			return 22;
		for (byte b : Value)
		{
			char c = (char) (b & 0xFF);
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || " '()+,-./:=?".indexOf(c) >= 0))
				return 12;
		}
		return 19;
	}
}
