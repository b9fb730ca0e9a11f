package ObnoRix.Base;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.freepascal.rtl.AnsistringClass;

/**
 * String helpers. Positions in String and AnsiString helpers are 1-based as in Pascal (0 means not
 * found); positions in byte array helpers (sbPos on byte arrays, sbCopy, copy) are 0-based (-1 means
 * not found). Null strings count as empty.
 */
public final class SBStrUtils {
	public static String EmptyString = "";

	private SBStrUtils() {
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static byte[] bytes(AnsistringClass s) {
		return s == null ? new byte[0] : s.toByteArray();
	}

	/** An AnsiString of the bytes, one char per byte. */
	private static AnsistringClass ansi(byte[] b, int from, int count) {
		return AnsistringClass.CreateFromLiteralStringBytes(SBUtils.stringOfBytes(b, from, count), (short) 0);
	}

	private static boolean isSpace(char c) {
		return c <= ' ';
	}

	// ---- case and comparison

	/** Only A..Z are changed, as Pascal's LowerCase does. */
	public static String lowerCase(String s) {
		char[] c = str(s).toCharArray();
		for (int i = 0; i < c.length; i++)
			if (c[i] >= 'A' && c[i] <= 'Z')
				c[i] += 32;
		return new String(c);
	}

	/** Only a..z are changed, as Pascal's UpperCase does. */
	public static String upperCase(String s) {
		char[] c = str(s).toCharArray();
		for (int i = 0; i < c.length; i++)
			if (c[i] >= 'a' && c[i] <= 'z')
				c[i] -= 32;
		return new String(c);
	}

	public static String stringToLower(String s) {
		return str(s).toLowerCase(Locale.ROOT);
	}

	public static String stringToUpper(String s) {
		return str(s).toUpperCase(Locale.ROOT);
	}

	public static String stringToUpperInvariant(String s) {
		return str(s).toUpperCase(Locale.ROOT);
	}

	/** Case-insensitive (A..Z only) comparison: negative, 0 or positive. */
	public static int compareText(AnsistringClass s1, AnsistringClass s2) {
		byte[] a = bytes(s1), b = bytes(s2);
		for (int i = 0; i < a.length && i < b.length; i++) {
			int x = a[i] & 0xff, y = b[i] & 0xff;
			if (x >= 'A' && x <= 'Z')
				x += 32;
			if (y >= 'A' && y <= 'Z')
				y += 32;
			if (x != y)
				return x - y;
		}
		return a.length - b.length;
	}

	public static boolean sameText(String s1, String s2) {
		return lowerCase(s1).equals(lowerCase(s2));
	}

	public static boolean stringEquals(String s1, String s2) {
		return str(s1).equals(str(s2));
	}

	public static boolean stringEquals(String s1, String s2, boolean ignoreCase) {
		return ignoreCase ? str(s1).equalsIgnoreCase(str(s2)) : str(s1).equals(str(s2));
	}

	/** Count chars of S1 from Index1 equal those of S2 from Index2 (1-based); false past either end. */
	public static boolean stringEquals(String s1, int index1, String s2, int index2, int count) {
		s1 = str(s1);
		s2 = str(s2);
		if (index1 < 1 || index2 < 1 || count < 0 || index1 - 1 + count > s1.length() || index2 - 1 + count > s2.length())
			return false;
		return s1.regionMatches(index1 - 1, s2, index2 - 1, count);
	}

	public static boolean stringStartsWith(String s, String prefix) {
		return str(s).startsWith(str(prefix));
	}

	public static boolean stringStartsWith(String s, String prefix, boolean ignoreCase) {
		s = str(s);
		prefix = str(prefix);
		return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static boolean stringEndsWith(String s, String suffix) {
		return str(s).endsWith(str(suffix));
	}

	public static boolean stringIsEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// ---- search, 1-based

	public static int stringIndexOf(String s, String sub) {
		return str(s).indexOf(str(sub)) + 1;
	}

	/** Searches from the 1-based StartIndex; the result is 1-based in S. */
	public static int stringIndexOf(String s, String sub, int startIndex) {
		return str(s).indexOf(str(sub), Math.max(startIndex, 1) - 1) + 1;
	}

	public static int stringIndexOf(String s, char c) {
		return str(s).indexOf(c) + 1;
	}

	public static int stringIndexOf(String s, char c, int startIndex) {
		return str(s).indexOf(c, Math.max(startIndex, 1) - 1) + 1;
	}

	public static int stringIndexOfU(String s, char c) {
		return stringIndexOf(s, c);
	}

	public static int stringLastIndexOf(String s, char c) {
		return str(s).lastIndexOf(c) + 1;
	}

	/** Position of Sub in S, searched from the 1-based Offset over Count chars (-1: to the end). */
	public static int widePosEx(String sub, String s, int offset, int count) {
		s = str(s);
		sub = str(sub);
		if (offset < 1 || offset > s.length() || sub.length() == 0)
			return 0;
		int end = count < 0 ? s.length() : Math.min(s.length(), offset - 1 + count);
		int p = s.substring(0, end).indexOf(sub, offset - 1);
		return p + 1;
	}

	public static int widePosLast(String sub, String s) {
		sub = str(sub);
		if (sub.length() == 0)
			return 0;
		return str(s).lastIndexOf(sub) + 1;
	}

	/** Position of Sub in S, searched from the 1-based Offset over Count bytes (-1: to the end). */
	public static int posExSafe(AnsistringClass sub, AnsistringClass s, int offset, int count) {
		byte[] b = bytes(s);
		int end = count < 0 ? b.length : Math.min(b.length, offset - 1 + count);
		if (offset < 1 || offset > b.length)
			return 0;
		return indexOf(b, offset - 1, end, bytes(sub)) + 1;
	}

	public static int posLast(AnsistringClass sub, AnsistringClass s) {
		byte[] b = bytes(s), p = bytes(sub);
		if (p.length == 0)
			return 0;
		for (int i = b.length - p.length; i >= 0; i--)
			if (regionEquals(b, i, p))
				return i + 1;
		return 0;
	}

	/** 1-based position of Sub in S, 0 when absent. */
	public static int sbPos(AnsistringClass sub, AnsistringClass s) {
		byte[] b = bytes(s);
		return indexOf(b, 0, b.length, bytes(sub)) + 1;
	}

	/** 0-based position of the bytes of Sub (one per char) in Buffer from StartIndex, -1 when absent. */
	public static int sbPos(String sub, byte[] buffer, int startIndex) {
		return sbPos(SBUtils.bytesOfString(sub), buffer, startIndex);
	}

	/** 0-based position of B in Buffer, -1 when absent. */
	public static int sbPos(byte b, byte[] buffer) {
		if (buffer != null)
			for (int i = 0; i < buffer.length; i++)
				if (buffer[i] == b)
					return i;
		return -1;
	}

	/** 0-based position of Sub in Buffer from StartIndex, -1 when absent. */
	public static int sbPos(byte[] sub, byte[] buffer, int startIndex) {
		if (buffer == null)
			return -1;
		return indexOf(buffer, Math.max(startIndex, 0), buffer.length, sub == null ? new byte[0] : sub);
	}

	private static int indexOf(byte[] b, int from, int end, byte[] p) {
		if (p.length == 0)
			return -1;
		for (int i = from; i <= end - p.length; i++)
			if (regionEquals(b, i, p))
				return i;
		return -1;
	}

	private static boolean regionEquals(byte[] b, int at, byte[] p) {
		for (int j = 0; j < p.length; j++)
			if (b[at + j] != p[j])
				return false;
		return true;
	}

	// ---- pieces and edits

	/** Pascal's Copy: Count chars from the 1-based Index, clipped to S. */
	public static String stringSubstring(String s, int index, int count) {
		s = str(s);
		int from = Math.max(index, 1) - 1;
		if (from >= s.length() || count <= 0)
			return "";
		return s.substring(from, (int) Math.min((long) from + count, s.length()));
	}

	/** The chars from the 1-based Index to the end. */
	public static String stringSubstring(String s, int index) {
		return stringSubstring(s, index, Integer.MAX_VALUE);
	}

	/** S without Count chars from the 1-based Index. */
	public static String stringRemove(String s, int index, int count) {
		s = str(s);
		if (index < 1 || index > s.length() || count <= 0)
			return s;
		return s.substring(0, index - 1) + s.substring((int) Math.min((long) index - 1 + count, s.length()));
	}

	/** S without the chars from the 1-based Index on. */
	public static String stringRemove(String s, int index) {
		return stringRemove(s, index, Integer.MAX_VALUE);
	}

	/** S with C inserted before the 1-based Index (length + 1 appends). */
	public static String stringInsert(String s, int index, char c) {
		s = str(s);
		index = Math.max(1, Math.min(index, s.length() + 1));
		return s.substring(0, index - 1) + c + s.substring(index - 1);
	}

	public static String stringReplace(String s, String oldPattern, String newPattern) {
		s = str(s);
		if (stringIsEmpty(oldPattern))
			return s;
		return s.replace(oldPattern, str(newPattern));
	}

	public static void stringClear(StringBuilder sb) {
		sb.setLength(0);
	}

	public static String copy(String s) {
		return s;
	}

	public static byte[] copy(byte[] b) {
		return b == null ? new byte[0] : b.clone();
	}

	/** Count bytes of B from the 0-based Index, clipped to B. */
	public static byte[] copy(byte[] b, int index, int count) {
		return sbCopy(b, index, count);
	}

	public static byte[] sbCopy(byte[] b) {
		return copy(b);
	}

	/** Count bytes of B from the 0-based Index, clipped to B. */
	public static byte[] sbCopy(byte[] b, int index, int count) {
		int len = b == null ? 0 : b.length;
		index = Math.max(index, 0);
		count = Math.max(0, Math.min(count, len - index));
		byte[] r = new byte[count];
		if (count > 0)
			System.arraycopy(b, index, r, 0, count);
		return r;
	}

	/** Count chars of S from the 1-based Index, clipped to S. */
	public static AnsistringClass sbCopy(AnsistringClass s, int index, int count) {
		byte[] b = bytes(s);
		int from = Math.max(index, 1) - 1;
		return ansi(b, Math.min(from, b.length), Math.max(0, Math.min(count, b.length - from)));
	}

	/** The bytes of S from the 1-based Index, Count of them, clipped to S. */
	public static byte[] bytesOfEx(AnsistringClass s, long index, long count) {
		byte[] b = bytes(s);
		long from = Math.max(index, 1) - 1;
		return sbCopy(b, (int) Math.min(from, b.length), (int) Math.max(0, Math.min(count, b.length - from)));
	}

	/** An AnsiString of B[Start..Last], both 0-based and inclusive. */
	public static AnsistringClass stringOfEx(byte[] b, int start, long last) {
		int len = b == null ? 0 : b.length;
		int end = (int) Math.min(last + 1, len);
		start = Math.max(start, 0);
		return ansi(b, start, end - start);
	}

	/** The UTF-16LE text of B[Start..Last], both 0-based and inclusive. */
	public static String wideStringOfEx(byte[] b, int start, long last) {
		int len = b == null ? 0 : b.length;
		int end = (int) Math.min(last + 1, len);
		start = Math.max(start, 0);
		if (end <= start)
			return "";
		return new String(b, start, (end - start) & ~1, StandardCharsets.UTF_16LE);
	}

	/** Each byte of S widened to one char. */
	public static String ansiStringToByteWideString(AnsistringClass s) {
		return s == null ? "" : s.toString();
	}

	public static AnsistringClass sbConcatAnsiStrings(AnsistringClass s1, AnsistringClass s2) {
		return sbConcatAnsiStrings(new AnsistringClass[] { s1, s2 });
	}

	public static AnsistringClass sbConcatAnsiStrings(AnsistringClass[] parts) {
		StringBuilder sb = new StringBuilder();
		if (parts != null)
			for (AnsistringClass p : parts)
				if (p != null)
					sb.append(p.toString());
		return AnsistringClass.CreateFromLiteralStringBytes(sb.toString(), (short) 0);
	}

	public static int sbLength(TSBString s) {
		String v = s == null ? null : TSBString.assign(s);
		return v == null ? 0 : v.length();
	}

	// ---- trimming and padding (blanks are chars up to ' ')

	public static String stringTrim(String s) {
		return str(s).trim();
	}

	public static String stringTrimStart(String s) {
		s = str(s);
		int i = 0;
		while (i < s.length() && isSpace(s.charAt(i)))
			i++;
		return s.substring(i);
	}

	public static String stringTrimEnd(String s) {
		s = str(s);
		int i = s.length();
		while (i > 0 && isSpace(s.charAt(i - 1)))
			i--;
		return s.substring(0, i);
	}

	public static String trimLeft(String s) {
		return stringTrimStart(s);
	}

	public static String trimRight(String s) {
		return stringTrimEnd(s);
	}

	public static String wideTrimRight(String s) {
		return stringTrimEnd(s);
	}

	/** Trims blanks off S[0] at the left and/or right end. */
	public static void trimEx(AnsistringClass[] s, boolean left, boolean right) {
		byte[] b = bytes(s[0]);
		int from = 0, to = b.length;
		while (left && from < to && (b[from] & 0xff) <= ' ')
			from++;
		while (right && to > from && (b[to - 1] & 0xff) <= ' ')
			to--;
		s[0] = ansi(b, from, to - from);
	}

	/** S padded with C on the left up to Width chars. */
	public static String stringPadLeft(String s, char c, int width) {
		return prefixString(s, width - str(s).length(), c);
	}

	/** S padded with C on the right up to Width chars. */
	public static String stringPadRight(String s, char c, int width) {
		return suffixString(s, width - str(s).length(), c);
	}

	/** S after Count copies of C (none when Count <= 0). */
	public static String prefixString(String s, int count, char c) {
		return SBUtils.stringOfChar(c, count) + str(s);
	}

	/** S followed by Count copies of C (none when Count <= 0). */
	public static String suffixString(String s, int count, char c) {
		return str(s) + SBUtils.stringOfChar(c, count);
	}

	// ---- split

	/** S cut at each Separator; empty pieces stay. */
	public static String[] stringSplit(String s, char separator) {
		return stringSplit(s, separator, false);
	}

	public static String[] stringSplit(String s, char separator, boolean removeEmptyEntries) {
		s = str(s);
		ArrayList<String> r = new ArrayList<String>();
		int from = 0;
		while (true) {
			int p = s.indexOf(separator, from);
			String part = p < 0 ? s.substring(from) : s.substring(from, p);
			if (!(removeEmptyEntries && part.length() == 0))
				r.add(part);
			if (p < 0)
				break;
			from = p + 1;
		}
		return r.toArray(new String[0]);
	}

	/** Splits "name=value" at the first '='; false (and both empty) when there is none. */
	public static boolean stringSplitPV(String s, String[] name, String[] value) {
		return stringSplitPV(s, name, value, '=');
	}

	public static boolean stringSplitPV(String s, String[] name, String[] value, char separator) {
		s = str(s);
		int p = s.indexOf(separator);
		name[0] = p < 0 ? "" : s.substring(0, p);
		value[0] = p < 0 ? "" : s.substring(p + 1);
		return p >= 0;
	}

	// ---- numbers

	public static String intToStr(int value) {
		return Integer.toString(value);
	}

	public static String intToStr(long value) {
		return Long.toString(value);
	}

	/** Value in decimal, padded on the left with PadChar up to Width chars. */
	public static String intToStrPadLeft(int value, int width, char padChar) {
		return stringPadLeft(Integer.toString(value), padChar, width);
	}

	/** Pascal's Val rules: blanks around, an optional sign, decimal or $/0x hex. */
	private static long parseInteger(String s, long min, long max) {
		String t = str(s).trim();
		boolean neg = t.startsWith("-");
		if (neg || t.startsWith("+"))
			t = t.substring(1);
		int radix = 10;
		if (t.startsWith("$")) {
			t = t.substring(1);
			radix = 16;
		} else if (t.startsWith("0x") || t.startsWith("0X")) {
			t = t.substring(2);
			radix = 16;
		}
		if (t.length() == 0 || t.charAt(0) == '-' || t.charAt(0) == '+')
			throw new NumberFormatException("'" + str(s) + "' is not a valid integer value");
		try {
			long v = Long.parseLong((neg ? "-" : "") + t, radix);
			if (v < min || v > max)
				throw new NumberFormatException();
			return v;
		} catch (NumberFormatException e) {
			throw new NumberFormatException("'" + str(s) + "' is not a valid integer value");
		}
	}

	public static int strToInt(String s) {
		return (int) parseInteger(s, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public static long strToInt64(String s) {
		return parseInteger(s, Long.MIN_VALUE, Long.MAX_VALUE);
	}

	public static int strToIntDef(String s, int def) {
		int[] v = new int[1];
		return tryStrToInt(s, v) ? v[0] : def;
	}

	public static long strToInt64Def(String s, long def) {
		long[] v = new long[1];
		return tryStrToInt64(s, v) ? v[0] : def;
	}

	public static boolean tryStrToInt(String s, int[] value) {
		try {
			value[0] = strToInt(s);
			return true;
		} catch (NumberFormatException e) {
			value[0] = 0;
			return false;
		}
	}

	public static boolean tryStrToInt64(String s, long[] value) {
		try {
			value[0] = strToInt64(s);
			return true;
		} catch (NumberFormatException e) {
			value[0] = 0;
			return false;
		}
	}

	/** A number written with group separators, e.g. "1,234,567": only the digits (and a leading '-') count. */
	public static long strMixToInt64(String s) {
		s = str(s).trim();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
				sb.append(c);
			else if (c == '-' && sb.length() == 0)
				sb.append(c);
		}
		return strToInt64(sb.toString());
	}

	/**
	 * Pascal's Format: %[index:][-][width][.precision]type with the types d, u, x (upper-case hex),
	 * s, f, e, g, n, m and %%. For d and x the precision is the minimum number of digits; for f, e,
	 * n and m it is the number of decimals (default 2); for g the significant digits (default 15).
	 */
	public static String format(String fmt, Object[] args) {
		fmt = str(fmt);
		StringBuilder sb = new StringBuilder();
		int argIndex = 0;
		int i = 0;
		while (i < fmt.length()) {
			char c = fmt.charAt(i++);
			if (c != '%') {
				sb.append(c);
				continue;
			}
			if (i < fmt.length() && fmt.charAt(i) == '%') {
				sb.append('%');
				i++;
				continue;
			}
			int start = i;
			int num = -1;
			while (i < fmt.length() && Character.isDigit(fmt.charAt(i)))
				i++;
			if (i < fmt.length() && fmt.charAt(i) == ':') {
				argIndex = i > start ? Integer.parseInt(fmt.substring(start, i)) : 0;
				start = ++i;
			} else
				i = start;
			boolean left = false;
			if (i < fmt.length() && fmt.charAt(i) == '-') {
				left = true;
				i++;
			}
			start = i;
			while (i < fmt.length() && Character.isDigit(fmt.charAt(i)))
				i++;
			int width = i > start ? Integer.parseInt(fmt.substring(start, i)) : 0;
			if (i < fmt.length() && fmt.charAt(i) == '.') {
				start = ++i;
				while (i < fmt.length() && Character.isDigit(fmt.charAt(i)))
					i++;
				num = i > start ? Integer.parseInt(fmt.substring(start, i)) : 0;
			}
			if (i >= fmt.length())
				throw new IllegalArgumentException("Invalid format string: " + fmt);
			char type = Character.toLowerCase(fmt.charAt(i++));
			if (args == null || argIndex >= args.length)
				throw new IllegalArgumentException("No argument for format \"" + fmt + "\"");
			String v = formatArg(type, num, args[argIndex++]);
			if (v.length() < width)
				v = left ? suffixString(v, width - v.length(), ' ') : prefixString(v, width - v.length(), ' ');
			sb.append(v);
		}
		return sb.toString();
	}

	private static String formatArg(char type, int prec, Object arg) {
		if (arg instanceof AnsistringClass)
			arg = arg.toString();
		switch (type) {
		case 'd':
		case 'u':
		case 'x': {
			long v = arg instanceof Character ? (Character) arg : ((Number) arg).longValue();
			boolean neg = v < 0 && type == 'd';
			String digits = type == 'x' ? Long.toHexString(arg instanceof Integer ? v & 0xffffffffL : v).toUpperCase(Locale.ROOT)
					: type == 'u' ? Long.toUnsignedString(arg instanceof Integer ? v & 0xffffffffL : v) : Long.toString(Math.abs(v));
			digits = prefixString(digits, prec - digits.length(), '0');
			return neg ? "-" + digits : digits;
		}
		case 's':
			return arg == null ? "" : arg.toString();
		case 'f':
		case 'n':
		case 'm':
			return String.format(Locale.ROOT, type == 'f' ? "%." + (prec < 0 ? 2 : prec) + "f" : "%,." + (prec < 0 ? 2 : prec) + "f",
					((Number) arg).doubleValue());
		case 'e':
			return String.format(Locale.ROOT, "%." + (prec < 0 ? 2 : prec) + "E", ((Number) arg).doubleValue());
		case 'g': {
			double d = ((Number) arg).doubleValue();
			if (d == 0 || Double.isNaN(d) || Double.isInfinite(d))
				return d == 0 ? "0" : Double.toString(d);
			BigDecimal b = new BigDecimal(d).round(new MathContext(prec <= 0 ? 15 : prec)).stripTrailingZeros();
			int exp = b.precision() - b.scale() - 1;
			return exp < -4 || exp >= (prec <= 0 ? 15 : prec) ? b.toString() : b.toPlainString();
		}
		default:
			throw new IllegalArgumentException("Invalid format type: %" + type);
		}
	}

	// ---- encodings

	public static byte[] strToUTF8(String s) {
		return str(s).getBytes(StandardCharsets.UTF_8);
	}

	public static String utf8ToStr(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	/** The text in the platform's default encoding. */
	public static byte[] strToDefEncoding(String s) {
		return str(s).getBytes(Charset.defaultCharset());
	}

	public static String defEncodingToStr(byte[] b) {
		return b == null ? "" : new String(b, Charset.defaultCharset());
	}

	/** Big-endian UTF-16 bytes, as an ASN.1 BMPString holds them. */
	public static String wideStrToStr(byte[] b) {
		return b == null ? "" : new String(b, 0, b.length & ~1, StandardCharsets.UTF_16BE);
	}

	/** Dotted text of the DER content bytes of an OBJECT IDENTIFIER. */
	public static String oidToStr(byte[] oid) {
		if (oid == null || oid.length == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		long v = 0;
		boolean first = true;
		for (byte b : oid) {
			v = (v << 7) | (b & 0x7f);
			if ((b & 0x80) != 0)
				continue;
			if (first) {
				int top = v < 40 ? 0 : v < 80 ? 1 : 2;
				sb.append(top).append('.').append(v - 40L * top);
				first = false;
			} else
				sb.append('.').append(v);
			v = 0;
		}
		return sb.toString();
	}

	/**
	 * DER content bytes of the OBJECT IDENTIFIER written as dotted text, e.g. "2.5.4.3"; an arc may
	 * be of any size (as the UUID arcs under 2.25 are).
	 */
	public static byte[] strToOID(String s) {
		String[] parts = stringSplit(stringTrim(s), '.');
		if (parts.length < 2)
			throw new EObnoRixError("Invalid OID: " + str(s));
		BigInteger[] arcs = new BigInteger[parts.length];
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0 || !parts[i].chars().allMatch(Character::isDigit))
				throw new EObnoRixError("Invalid OID: " + str(s));
			arcs[i] = new BigInteger(parts[i]);
		}
		BigInteger forty = BigInteger.valueOf(40);
		int top = arcs[0].compareTo(BigInteger.TWO);
		if (top > 0 || (top < 0 && arcs[1].compareTo(forty) >= 0))
			throw new EObnoRixError("Invalid OID: " + str(s));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			BigInteger v = i == 1 ? arcs[0].multiply(forty).add(arcs[1]) : arcs[i];
			for (int k = Math.max(1, (v.bitLength() + 6) / 7) - 1; k >= 0; k--)
				out.write(v.shiftRight(7 * k).intValue() & 0x7f | (k > 0 ? 0x80 : 0));
		}
		return out.toByteArray();
	}

	// ---- dates

	/** The local date and time parts of D. */
	public static void decodeDateTime(Date d, short[] year, short[] month, short[] day, short[] hour, short[] minute, short[] second,
			short[] milliSecond) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		year[0] = (short) c.get(Calendar.YEAR);
		month[0] = (short) (c.get(Calendar.MONTH) + 1);
		day[0] = (short) c.get(Calendar.DAY_OF_MONTH);
		hour[0] = (short) c.get(Calendar.HOUR_OF_DAY);
		minute[0] = (short) c.get(Calendar.MINUTE);
		second[0] = (short) c.get(Calendar.SECOND);
		milliSecond[0] = (short) c.get(Calendar.MILLISECOND);
	}

	// ---- masks and host names

	/** Wildcard match: '*' any run of chars, '?' one char. */
	private static boolean maskMatches(String s, String mask, boolean caseSensitive, boolean stopAtSlash) {
		if (!caseSensitive) {
			s = stringToLower(s);
			mask = stringToLower(mask);
		}
		int si = 0, mi = 0, starM = -1, starS = 0;
		while (si < s.length()) {
			char m = mi < mask.length() ? mask.charAt(mi) : 0;
			if (mi < mask.length() && (m == '?' ? !(stopAtSlash && s.charAt(si) == '/') : m != '*' && m == s.charAt(si))) {
				si++;
				mi++;
			} else if (mi < mask.length() && m == '*') {
				starM = mi++;
				starS = si;
			} else if (starM >= 0 && !(stopAtSlash && s.charAt(starS) == '/')) {
				mi = starM + 1;
				si = ++starS;
			} else
				return false;
		}
		while (mi < mask.length() && mask.charAt(mi) == '*')
			mi++;
		return mi == mask.length();
	}

	/** A "*.*" mask takes names without a dot too, as file masks do. */
	public static boolean filenameMatchesMask(String name, String mask, boolean caseSensitive) {
		mask = str(mask);
		if (mask.equals("*.*"))
			mask = "*";
		return maskMatches(str(name), mask, caseSensitive, false);
	}

	public static boolean isFileMask(String path) {
		return str(path).indexOf('*') >= 0 || str(path).indexOf('?') >= 0;
	}

	/** The directory part of a mask path: what comes before the component holding the first wildcard. */
	public static String extractPathFromMask(String mask) {
		String s = str(mask);
		int w = 0;
		while (w < s.length() && s.charAt(w) != '*' && s.charAt(w) != '?')
			w++;
		int p = w - 1;
		while (p >= 0 && !isSlash(s.charAt(p)))
			p--;
		return p < 0 ? "" : pathTrim(s.substring(0, p + 1));
	}

	/**
	 * Case-insensitive match of a host name with a name from a certificate. A leading "*." in the
	 * certificate name stands for exactly one label, so "*.example.com" takes "www.example.com" but
	 * not "example.com" or "a.b.example.com".
	 */
	public static boolean domainNameMatchesCertSN(String domainName, String certName) {
		String d = stringToLower(stringTrim(domainName)), c = stringToLower(stringTrim(certName));
		if (d.endsWith("."))
			d = d.substring(0, d.length() - 1);
		if (c.endsWith("."))
			c = c.substring(0, c.length() - 1);
		if (d.length() == 0 || c.length() == 0)
			return false;
		if (!c.startsWith("*."))
			return d.equals(c);
		int dot = d.indexOf('.');
		return dot > 0 && d.substring(dot).equals(c.substring(1));
	}

	// ---- paths: '/' and '\' both separate; built paths use '/'

	private static boolean isSlash(char c) {
		return c == '/' || c == '\\';
	}

	/** Path without separators at its end (a lone root separator stays). */
	public static String pathTrim(String path) {
		String s = str(path);
		int e = s.length();
		while (e > 1 && isSlash(s.charAt(e - 1)))
			e--;
		return s.substring(0, e);
	}

	public static String zipPathTrim(String path) {
		return pathTrim(path);
	}

	public static boolean pathIsDirectory(String path) {
		String s = str(path);
		return s.length() > 0 && isSlash(s.charAt(s.length() - 1));
	}

	/** Joins two paths with one '/'; an empty part gives the other. */
	public static String pathConcatenate(String path1, String path2) {
		String a = str(path1), b = str(path2);
		if (a.length() == 0)
			return b;
		if (b.length() == 0)
			return a;
		int s = 0;
		while (s < b.length() && isSlash(b.charAt(s)))
			s++;
		return (isSlash(a.charAt(a.length() - 1)) ? a : a + "/") + b.substring(s);
	}

	/** '\' turned into '/'. */
	public static String pathReverseSlashes(String path) {
		return str(path).replace('\\', '/');
	}

	public static String zipPathReverseSlashes(String path) {
		return pathReverseSlashes(path);
	}

	/** Separators turned into the one pathConcatenate writes. */
	public static String pathNormalizeSlashes(String path) {
		return pathReverseSlashes(path);
	}

	/**
	 * The first component of a path of more than one component ("a" for "a/b/c" and "/a/b"), or ""
	 * when the path has only one ("a", "a/").
	 */
	public static String zipPathFirstComponent(String path) {
		String s = str(path);
		int b = 0;
		while (b < s.length() && isSlash(s.charAt(b)))
			b++;
		int e = b;
		while (e < s.length() && !isSlash(s.charAt(e)))
			e++;
		return e < pathTrim(s).length() ? s.substring(b, e) : "";
	}

	/** The path after its first component ("b/c/" for "a/b/c/"). */
	public static String pathCutFirstComponent(String path) {
		String s = str(path);
		int b = 0;
		while (b < s.length() && isSlash(s.charAt(b)))
			b++;
		while (b < s.length() && !isSlash(s.charAt(b)))
			b++;
		while (b < s.length() && isSlash(s.charAt(b)))
			b++;
		return s.substring(b);
	}

	/** The last component ("c" for "a/b/c" and "a/b/c/"). */
	public static String pathLastComponent(String path) {
		String s = pathTrim(path);
		int p = s.length() - 1;
		while (p >= 0 && !isSlash(s.charAt(p)))
			p--;
		return s.substring(p + 1);
	}

	/** The path before its last component, without a separator at its end ("a/b" for "a/b/c"). */
	public static String pathCutLastComponent(String path) {
		String s = pathTrim(path);
		int p = s.length() - 1;
		while (p >= 0 && !isSlash(s.charAt(p)))
			p--;
		return p <= 0 ? s.substring(0, Math.max(p + 1, 0)) : pathTrim(s.substring(0, p + 1));
	}

	/** Path and mask compared with slashes unified and ends trimmed; '*' and '?' stay within a component. */
	public static boolean pathMatchesMask(String path, String mask, boolean caseSensitive) {
		return maskMatches(pathTrim(pathReverseSlashes(path)), pathTrim(pathReverseSlashes(mask)), caseSensitive, true);
	}

	/** The name after the last separator or drive colon. */
	public static String sbExtractFileName(String fileName) {
		String s = str(fileName);
		int p = s.length() - 1;
		while (p >= 0 && !isSlash(s.charAt(p)) && s.charAt(p) != ':')
			p--;
		return s.substring(p + 1);
	}

	/** The path up to and including the last separator or drive colon. */
	public static String sbExtractFilePath(String fileName) {
		String s = str(fileName);
		return s.substring(0, s.length() - sbExtractFileName(s).length());
	}

	/** The extension of the file name with its dot (".txt"), "" when there is none. */
	public static String sbExtractFileExt(String fileName) {
		return sbExtractFileExt(fileName, true);
	}

	public static String sbExtractFileExt(String fileName, boolean includeDot) {
		String name = sbExtractFileName(fileName);
		int p = name.lastIndexOf('.');
		return p < 0 ? "" : name.substring(includeDot ? p : p + 1);
	}

	public static String expandFileName(String fileName) {
		return new File(str(fileName)).getAbsolutePath();
	}

	/** An absolute SFTP path with '/' separators and "." and ".." resolved; "" gives "/". */
	public static String sftpNormalizePath(String path) {
		ArrayList<String> parts = new ArrayList<String>();
		for (String p : stringSplit(pathReverseSlashes(path), '/', true)) {
			if (p.equals("."))
				continue;
			if (p.equals("..")) {
				if (!parts.isEmpty())
					parts.remove(parts.size() - 1);
			} else
				parts.add(p);
		}
		return "/" + String.join("/", parts);
	}

	// ---- URLs

	/**
	 * Splits protocol://user:password@host:port/path?params#anchor. Missing parts come back empty and
	 * a missing port as 0. With SplitUserInfo false the whole part before '@' is the user name.
	 */
	public static void parseURL(String url, boolean splitUserInfo, String[] protocol, String[] username, String[] password, String[] host,
			short[] port, String[] path, String[] anchor, String[] parameters) {
		String s = stringTrim(url);
		protocol[0] = username[0] = password[0] = host[0] = path[0] = anchor[0] = parameters[0] = "";
		port[0] = 0;
		int p = s.indexOf('#');
		if (p >= 0) {
			anchor[0] = s.substring(p + 1);
			s = s.substring(0, p);
		}
		p = s.indexOf('?');
		if (p >= 0) {
			parameters[0] = s.substring(p + 1);
			s = s.substring(0, p);
		}
		p = s.indexOf("://");
		if (p >= 0) {
			protocol[0] = s.substring(0, p);
			s = s.substring(p + 3);
		}
		p = s.indexOf('/');
		if (p >= 0) {
			path[0] = s.substring(p);
			s = s.substring(0, p);
		}
		p = s.lastIndexOf('@');
		if (p >= 0) {
			String user = s.substring(0, p);
			s = s.substring(p + 1);
			int c = splitUserInfo ? user.indexOf(':') : -1;
			username[0] = c < 0 ? user : user.substring(0, c);
			password[0] = c < 0 ? "" : user.substring(c + 1);
		}
		p = s.lastIndexOf(':');
		if (p >= 0 && s.indexOf(']', p) < 0) {
			port[0] = (short) strToIntDef(s.substring(p + 1), 0);
			s = s.substring(0, p);
		}
		host[0] = s;
	}

	/** The reverse of parseURL; a port of 0 is left out. */
	public static String composeURL(String protocol, String username, String password, String host, short port, String path, String anchor,
			String parameters) {
		StringBuilder sb = new StringBuilder();
		if (!stringIsEmpty(protocol))
			sb.append(protocol).append("://");
		if (!stringIsEmpty(username)) {
			sb.append(username);
			if (!stringIsEmpty(password))
				sb.append(':').append(password);
			sb.append('@');
		}
		sb.append(str(host));
		if (port != 0)
			sb.append(':').append(port & 0xffff);
		if (!stringIsEmpty(path) && path.charAt(0) != '/')
			sb.append('/');
		sb.append(str(path));
		if (!stringIsEmpty(parameters))
			sb.append('?').append(parameters);
		if (!stringIsEmpty(anchor))
			sb.append('#').append(anchor);
		return sb.toString();
	}
}
