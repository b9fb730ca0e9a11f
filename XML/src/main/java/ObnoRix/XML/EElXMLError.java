package ObnoRix.XML;

import ObnoRix.Base.EObnoRixError;

/**
 * The base of the errors of the XML components: parsing, writing and the node tree. The forms
 * with a message format put the parameters into it ("%d", "%s", or "{0}", "{1}"...).
 */
public class EElXMLError extends EObnoRixError
{
	public EElXMLError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElXMLError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1));
	}

	public EElXMLError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1));
	}

	public EElXMLError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1));
	}

	public EElXMLError(int AErrorCode, String AMessageFormat, String Param1, String Param2)
	{
		super(AErrorCode, formatMessage(AMessageFormat, Param1, Param2));
	}

	static String formatMessage(String AMessageFormat, Object... Params)
	{
		String s = AMessageFormat == null ? "" : AMessageFormat;
		for (int i = 0; i < Params.length; i++)
			s = s.replace("{" + i + "}", String.valueOf(Params[i]));
		try
		{
			return s.indexOf('%') >= 0 ? String.format(s, Params) : s;
		}
		catch (java.util.IllegalFormatException e)
		{
			return s;
		}
	}
}
