package ObnoRix.Base;

/**
 * Helpers of the JSON entities (RFC 8259). Positions are 1-based, as in the entities' read
 * methods: the current character is Buffer.charAt(Position[0] - 1), and Limit is the last
 * position that may be read.
 */
public final class SBJSON
{
	public static final String CJsonMimeType = "application/json";

	/**
	 * Moves Position past blanks (space, tab, CR, LF); true when a character is left to read.
	 */
	public static boolean skipWhitespaces(String Buffer, int[] Position, int Limit)
	{
		while (Position[0] <= Limit)
		{
			char C = Buffer.charAt(Position[0] - 1);
			if ((C != ' ') && (C != '\t') && (C != '\r') && (C != '\n'))
				return true;
			Position[0]++;
		}
		return false;
	}

	/**
	 * Reads the string literal at Position, which must start with '"', resolving its escapes;
	 * Position ends just past the closing quote.
	 */
	public static String extractQuotedString(String Buffer, int[] Position, int Limit)
	{
		if ((Position[0] > Limit) || (Buffer.charAt(Position[0] - 1) != '"'))
			throw new EElJsonError(SBStrUtils.format("String expected at position %d", new Object[] { Position[0] }));
		StringBuilder Result = new StringBuilder();
		int P = Position[0] + 1;
		while (true)
		{
			if (P > Limit)
				throw new EElJsonError(SBStrUtils.format("Unterminated string at position %d", new Object[] { Position[0] }));
			char C = Buffer.charAt(P - 1);
			if (C == '"')
				break;
			if (C == '\\')
			{
				if (P + 1 > Limit)
					throw new EElJsonError(SBStrUtils.format("Unterminated string at position %d", new Object[] { Position[0] }));
				char E = Buffer.charAt(P);
				P += 2;
				switch (E)
				{
					case '"': Result.append('"'); break;
					case '\\': Result.append('\\'); break;
					case '/': Result.append('/'); break;
					case 'b': Result.append('\b'); break;
					case 'f': Result.append('\f'); break;
					case 'n': Result.append('\n'); break;
					case 'r': Result.append('\r'); break;
					case 't': Result.append('\t'); break;
					case 'u':
						if (P + 3 > Limit)
							throw new EElJsonError(SBStrUtils.format("Invalid escape at position %d", new Object[] { P - 2 }));
						try
						{
							Result.append((char)Integer.parseInt(Buffer.substring(P - 1, P + 3), 16));
						}
						catch (NumberFormatException ex)
						{
							throw new EElJsonError(SBStrUtils.format("Invalid escape at position %d", new Object[] { P - 2 }));
						}
						P += 4;
						break;
					default:
						throw new EElJsonError(SBStrUtils.format("Invalid escape at position %d", new Object[] { P - 2 }));
				}
			}
			else
			{
				Result.append(C);
				P++;
			}
		}
		Position[0] = P + 1;
		return Result.toString();
	}

	/**
	 * The string as a JSON literal: in quotes, with '"', '\' and control characters escaped.
	 */
	public static String quoteString(String S)
	{
		StringBuilder Result = new StringBuilder("\"");
		int Len = S == null ? 0 : S.length();
		for (int I = 0; I < Len; I++)
		{
			char C = S.charAt(I);
			switch (C)
			{
				case '"': Result.append("\\\""); break;
				case '\\': Result.append("\\\\"); break;
				case '\b': Result.append("\\b"); break;
				case '\f': Result.append("\\f"); break;
				case '\n': Result.append("\\n"); break;
				case '\r': Result.append("\\r"); break;
				case '\t': Result.append("\\t"); break;
				default:
					if (C < 0x20)
						Result.append(String.format("\\u%04x", (int)C));
					else
						Result.append(C);
			}
		}
		return Result.append('"').toString();
	}
}
