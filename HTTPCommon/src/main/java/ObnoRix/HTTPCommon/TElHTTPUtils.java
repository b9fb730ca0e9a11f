package ObnoRix.HTTPCommon;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for HTTP messages: the HTTP date formats (RFC 7231 7.1.1.1), header lines in string lists
 * ("Name: Value", names compared without case) and the query part of URLs.
 */
public class TElHTTPUtils extends TSBBaseObject
{
	/** The preferred format first, then the obsolete ones a recipient still has to read. */
	private static final String[] DATE_FORMATS = { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };

	private static SimpleDateFormat dateFormat(String Pattern)
	{
		SimpleDateFormat F = new SimpleDateFormat(Pattern, Locale.US);
		F.setTimeZone(TimeZone.getTimeZone("GMT"));
		F.setLenient(false);
		return F;
	}

	/** The date (a UTC time) as an IMF-fixdate, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
	public static String dateTimeToHTTPTime(Date Value)
	{
		return dateFormat(DATE_FORMATS[0]).format(Value);
	}

	/**
	 * Reads an HTTP date in any of its three formats (IMF-fixdate, RFC 850, asctime); raises
	 * EObnoRixError for text in none of them.
	 */
	public static Date httpTimeToDateTime(String Value)
	{
		// asctime pads the day with a space ("Nov  6"); a single space reads the same
		String S = SBStrUtils.stringTrim(Value == null ? "" : Value).replaceAll(" +", " ");
		for (String Pattern : DATE_FORMATS)
		{
			ParsePosition Pos = new ParsePosition(0);
			Date D = dateFormat(Pattern).parse(S, Pos);
			if ((D != null) && (Pos.getIndex() == S.length()))
				return D;
		}
		throw new EObnoRixError("Invalid HTTP date: " + S);
	}

	/** The index of the first "Name: ..." line in Headers, or -1. */
	private static int indexOfHeader(TElStringList Headers, String Name)
	{
		for (int i = 0; i < Headers.getCount(); i++)
		{
			String Line = Headers.getString(i);
			int p = Line.indexOf(':');
			if ((p > 0) && Line.substring(0, p).trim().equalsIgnoreCase(Name))
				return i;
		}
		return -1;
	}

	/** The value of the first header called Name (trimmed), or "" when there is none. */
	public static String getHeaderByName(TElStringList Headers, String Name)
	{
		if (Headers == null)
			return "";
		int i = indexOfHeader(Headers, Name);
		if (i < 0)
			return "";
		String Line = Headers.getString(i);
		return Line.substring(Line.indexOf(':') + 1).trim();
	}

	/** Adds to Values the value of every header called Name, in their order. */
	public static void getHeadersByName(TElStringList Headers, String Name, TElStringList Values)
	{
		if (Headers == null)
			return;
		for (int i = 0; i < Headers.getCount(); i++)
		{
			String Line = Headers.getString(i);
			int p = Line.indexOf(':');
			if ((p > 0) && Line.substring(0, p).trim().equalsIgnoreCase(Name))
				Values.add(Line.substring(p + 1).trim());
		}
	}

	/** Sets the header called Name to Value: the first such line is replaced, or one is added. */
	public static void setHeaderByName(TElStringList Headers, String Name, String Value)
	{
		String Line = Name + ": " + (Value == null ? "" : Value);
		int i = indexOfHeader(Headers, Name);
		if (i < 0)
			Headers.add(Line);
		else
			Headers.setString(i, Line);
	}

	/**
	 * Splits "a=1&b=2" (a query or a url-encoded form) into lines "a=1", "b=2" added to List; the
	 * values are left encoded.
	 */
	public static void parseHTTPParameters(Class<? extends TElHTTPUtils> Self, String Params, TElStringList List)
	{
		String S = Params == null ? "" : Params;
		if (S.startsWith("?"))
			S = S.substring(1);
		for (String Item : S.split("&"))
			if (Item.length() > 0)
				List.add(Item);
	}

	/** The query of URL: what follows '?', up to a '#'; "" when there is none. */
	public static String extractURLParams(Class<? extends TElHTTPUtils> Self, String URL)
	{
		String S = URL == null ? "" : URL;
		int q = S.indexOf('?');
		if (q < 0)
			return "";
		int h = S.indexOf('#', q);
		return h < 0 ? S.substring(q + 1) : S.substring(q + 1, h);
	}

	/** URL without its query (and fragment). */
	public static String removeURLParams(Class<? extends TElHTTPUtils> Self, String URL)
	{
		String S = URL == null ? "" : URL;
		int q = S.indexOf('?');
		int h = S.indexOf('#');
		int End = q < 0 ? h : (h < 0 ? q : Math.min(q, h));
		return End < 0 ? S : S.substring(0, End);
	}

	/**
	 * Adds a query or fragment part ("?a=1", "#b=2") to URL; when URL already has that part, the
	 * new parameters join it with '&'.
	 */
	public static String urlConcat(Class<? extends TElHTTPUtils> Self, String URL, String Part)
	{
		String S = URL == null ? "" : URL;
		String P = Part == null ? "" : Part;
		if (P.length() == 0)
			return S;
		char c = P.charAt(0);
		int h = S.indexOf('#');
		if ((c == '?') && (h >= 0))
			return urlConcat(Self, S.substring(0, h), P) + S.substring(h);
		if ((c == '?') && (S.indexOf('?') >= 0) || (c == '#') && (h >= 0))
		{
			if (S.endsWith("?") || S.endsWith("#") || S.endsWith("&"))
				return S + P.substring(1);
			return S + "&" + P.substring(1);
		}
		return S + P;
	}
}
