package ObnoRix.Base;

import java.util.Date;

/**
 * Helpers over the ASN.1 tree: INTEGER values of simple tags, whole encoded attribute values
 * (identifier, length, content) and the time types of certificates and CRLs.
 */
public final class SBASN1Tree
{
	private SBASN1Tree()
	{
	}

	/** The shortest two's complement big-endian content of Value. */
	static byte[] integerContent(long Value)
	{
		int n = 8;
		while (n > 1)
		{
			long top = Value >> (8 * (n - 1) - 1);
			if (top != 0 && top != -1)
				break;
			n--;
		}
		byte[] r = new byte[n];
		for (int i = 0; i < n; i++)
			r[i] = (byte) (Value >> (8 * (n - 1 - i)));
		return r;
	}

	static long readContent(byte[] Content)
	{
		if (Content == null || Content.length == 0)
			return 0;
		long v = Content[0];
		for (int i = 1; i < Content.length; i++)
			v = (v << 8) | (Content[i] & 0xFF);
		return v;
	}

	public static int asn1ReadInteger(TElASN1SimpleTag Tag)
	{
		return (int) readContent(Tag.getContent());
	}

	public static long asn1ReadInteger64(TElASN1SimpleTag Tag)
	{
		return readContent(Tag.getContent());
	}

	/** Makes Tag an INTEGER of Value. */
	public static void asn1WriteInteger(TElASN1SimpleTag Tag, int Value)
	{
		Tag.setTagId((byte) 2);
		Tag.setContent(integerContent(Value));
	}

	public static void asn1WriteInteger64(TElASN1SimpleTag Tag, long Value)
	{
		Tag.setTagId((byte) 2);
		Tag.setContent(integerContent(Value));
	}

	/** The encoded element with identifier octet TagID and content Value. */
	public static byte[] formatAttributeValue(int TagID, byte[] Value)
	{
		return SBASN1.writePrimitive((byte) TagID, Value);
	}

	/** The content of the encoded element Value; TagID gets its identifier octet. */
	public static byte[] unformatAttributeValue(byte[] Value, int[] TagID)
	{
		TElASN1ConstrainedTag tag = new TElASN1ConstrainedTag();
		try
		{
			if (tag.loadFromBufferSingle(Value) < 0)
				throw new EElASN1Error(0x201, "Invalid ASN1 sequence");
			TElASN1CustomTag field = tag.getField(0);
			TagID[0] = field.getTagId() & 0xFF;
			if (field instanceof TElASN1SimpleTag)
				return ((TElASN1SimpleTag) field).getContent();
			byte[] all = field.encode();
			return java.util.Arrays.copyOfRange(all, field.getHeaderSize(), all.length);
		}
		finally
		{
			tag.Free();
		}
	}

	/** The content of the encoded primitive element Value; TagID gets its identifier octet. */
	public static byte[] asn1ReadSimpleValue(byte[] Value, int[] TagID)
	{
		TElASN1ConstrainedTag tag = new TElASN1ConstrainedTag();
		try
		{
			if (tag.loadFromBufferSingle(Value) < 0 || tag.getField(0).getIsConstrained())
				throw new EElASN1Error(0x201, "Invalid ASN1 sequence");
			TagID[0] = tag.getField(0).getTagId() & 0xFF;
			return ((TElASN1SimpleTag) tag.getField(0)).getContent();
		}
		finally
		{
			tag.Free();
		}
	}

	// ---- times of certificates and CRLs

	/** The moment of a UTCTime (23) or GeneralizedTime (24) element; null for any other element. */
	static Date readTime(TElASN1CustomTag Tag)
	{
		if (!(Tag instanceof TElASN1SimpleTag))
			return null;
		String s = new String(((TElASN1SimpleTag) Tag).getContent(), java.nio.charset.StandardCharsets.ISO_8859_1);
		try
		{
			if (Tag.getTagId() == 23)
				return parseTime(s, true);
			if (Tag.getTagId() == 24)
				return parseTime(s, false);
		}
		catch (RuntimeException e)
		{
			throw new EElASN1Error(0x201, "Invalid time value");
		}
		return null;
	}

	/** Reads YYMMDDHHMM[SS](Z|+hhmm) (UTCTime, years 1950-2049) or YYYYMMDDHHMM[SS[.fff]](Z|+hhmm). */
	static Date parseTime(String S, boolean Utc)
	{
		int p = 0;
		int year;
		if (Utc)
		{
			year = Integer.parseInt(S.substring(0, 2));
			year += year < 50 ? 2000 : 1900;
			p = 2;
		}
		else
		{
			year = Integer.parseInt(S.substring(0, 4));
			p = 4;
		}
		int month = Integer.parseInt(S.substring(p, p + 2));
		int day = Integer.parseInt(S.substring(p + 2, p + 4));
		int hour = Integer.parseInt(S.substring(p + 4, p + 6));
		int minute = Integer.parseInt(S.substring(p + 6, p + 8));
		p += 8;
		int second = 0;
		int millis = 0;
		if (p + 1 < S.length() && Character.isDigit(S.charAt(p)))
		{
			second = Integer.parseInt(S.substring(p, p + 2));
			p += 2;
		}
		if (p < S.length() && (S.charAt(p) == '.' || S.charAt(p) == ','))
		{
			int s = ++p;
			while (p < S.length() && Character.isDigit(S.charAt(p)))
				p++;
			String frac = (S.substring(s, p) + "000").substring(0, 3);
			millis = Integer.parseInt(frac);
		}
		java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		c.set(java.util.Calendar.MILLISECOND, millis);
		long t = c.getTimeInMillis();
		if (p < S.length() && (S.charAt(p) == '+' || S.charAt(p) == '-'))
		{
			int off = Integer.parseInt(S.substring(p + 1, p + 3)) * 60 + Integer.parseInt(S.substring(p + 3, p + 5));
			t -= (S.charAt(p) == '+' ? 1 : -1) * off * 60000L;
		}
		return new Date(t);
	}

	/** A certificate time: UTCTime up to 2049, GeneralizedTime after (RFC 5280, 4.1.2.5). */
	static void writeTime(TElASN1SimpleTag Tag, Date Value)
	{
		java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.setTime(Value);
		int year = c.get(java.util.Calendar.YEAR);
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(year >= 1950 && year < 2050 ? "yyMMddHHmmss'Z'"
			: "yyyyMMddHHmmss'Z'");
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		Tag.setTagId((byte) (year >= 1950 && year < 2050 ? 23 : 24));
		Tag.setContent(f.format(Value).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	}
}
