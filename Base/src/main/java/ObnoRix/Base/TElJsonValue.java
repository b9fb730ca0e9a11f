package ObnoRix.Base;

/**
 * A single JSON value: null, a boolean, a number or a string. Numbers without a fraction or
 * exponent that fit 64 bits are kept as integers, others as doubles. The getAs... methods
 * convert between the kinds where the text allows and raise EElJsonError where it doesn't.
 */
public class TElJsonValue extends TElJsonEntity
{
	protected static final int jvNull = 0, jvBoolean = 1, jvNumber = 2, jvString = 3;

	protected int FKind = jvNull;
	protected boolean FBoolean;
	protected double FNumber;
	protected long FInteger;
	protected boolean FIsInteger;
	protected String FString = "";

	public TElJsonValue()
	{
		super();
	}

	public TElJsonValue(boolean Value)
	{
		this();
		setAsBoolean(Value);
	}

	public TElJsonValue(double Value)
	{
		this();
		setAsNumber(Value);
	}

	public TElJsonValue(long Value)
	{
		this();
		setAsInteger(Value);
	}

	public TElJsonValue(String Value)
	{
		this();
		setAsString(Value);
	}

	public void assign(TElJsonEntity other)
	{
		if (other instanceof TElJsonValue)
		{
			TElJsonValue V = (TElJsonValue)other;
			FKind = V.FKind;
			FBoolean = V.FBoolean;
			FNumber = V.FNumber;
			FInteger = V.FInteger;
			FIsInteger = V.FIsInteger;
			FString = V.FString;
		}
	}

	public TElJsonEntity clone_2()
	{
		TElJsonValue Result = new TElJsonValue();
		Result.assign(this);
		return Result;
	}

	protected void read(String buffer, int[] position, int limit)
	{
		if (!SBJSON.skipWhitespaces(buffer, position, limit))
			throw new EElJsonError("Value expected at the end of data");
		char C = buffer.charAt(position[0] - 1);
		if (C == '"')
		{
			setAsString(SBJSON.extractQuotedString(buffer, position, limit));
			return;
		}
		int Start = position[0];
		int P = Start;
		while ((P <= limit) && ("{}[],: \t\r\n\"".indexOf(buffer.charAt(P - 1)) < 0))
			P++;
		String Token = buffer.substring(Start - 1, P - 1);
		if (Token.equals("null"))
			setIsNull(true);
		else if (Token.equals("true"))
			setAsBoolean(true);
		else if (Token.equals("false"))
			setAsBoolean(false);
		else if (Token.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
		{
			if (Token.matches("-?[0-9]+") && (Token.length() <= 18))
				setAsInteger(Long.parseLong(Token));
			else
				setAsNumber(Double.parseDouble(Token));
		}
		else
			throw new EElJsonError(SBStrUtils.format("Invalid value \"%s\" at position %d", new Object[] { Token, Start }));
		position[0] = P;
	}

	protected String write(boolean multiline, char indentChar, byte indent, short plevel)
	{
		switch (FKind)
		{
			case jvBoolean:
				return FBoolean ? "true" : "false";
			case jvNumber:
				return numberText();
			case jvString:
				return SBJSON.quoteString(FString);
			default:
				return "null";
		}
	}

	protected final String numberText()
	{
		if (FIsInteger)
			return Long.toString(FInteger);
		if ((FNumber == Math.rint(FNumber)) && (Math.abs(FNumber) < 1e15))
			return Long.toString((long)FNumber);
		return Double.toString(FNumber);
	}

	public final boolean getIsNull()
	{
		return FKind == jvNull;
	}

	/**
	 * Making the value null drops what it held; clearing the flag leaves an empty string.
	 */
	public final void setIsNull(boolean Value)
	{
		if (Value)
			FKind = jvNull;
		else if (FKind == jvNull)
			setAsString("");
	}

	public final boolean getIsBoolean()
	{
		return FKind == jvBoolean;
	}

	public final boolean getIsNumber()
	{
		return FKind == jvNumber;
	}

	/**
	 * A boolean, a number (not 0 is true) or the string "true" or "false".
	 */
	public final boolean getAsBoolean()
	{
		switch (FKind)
		{
			case jvBoolean:
				return FBoolean;
			case jvNumber:
				return getAsNumber() != 0;
			case jvString:
				if (FString.equalsIgnoreCase("true"))
					return true;
				if (FString.equalsIgnoreCase("false"))
					return false;
				break;
			default:
				break;
		}
		throw new EElJsonError("The value is not a boolean");
	}

	public final void setAsBoolean(boolean Value)
	{
		FKind = jvBoolean;
		FBoolean = Value;
	}

	/**
	 * A number, a boolean (1 or 0) or a string holding a number.
	 */
	public final double getAsNumber()
	{
		switch (FKind)
		{
			case jvNumber:
				return FIsInteger ? FInteger : FNumber;
			case jvBoolean:
				return FBoolean ? 1 : 0;
			case jvString:
				try
				{
					return Double.parseDouble(FString.trim());
				}
				catch (NumberFormatException e)
				{
					break;
				}
			default:
				break;
		}
		throw new EElJsonError("The value is not a number");
	}

	public final void setAsNumber(double Value)
	{
		FKind = jvNumber;
		FIsInteger = false;
		FNumber = Value;
	}

	/**
	 * The number cut to its integer part, or a string holding an integer.
	 */
	public final long getAsInteger()
	{
		if ((FKind == jvNumber) && FIsInteger)
			return FInteger;
		if (FKind == jvString)
		{
			try
			{
				return Long.parseLong(FString.trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return (long)getAsNumber();
	}

	public final void setAsInteger(long Value)
	{
		FKind = jvNumber;
		FIsInteger = true;
		FInteger = Value;
	}

	/**
	 * A string, or the JSON text of a number or boolean; null gives "".
	 */
	public final String getAsString()
	{
		switch (FKind)
		{
			case jvString:
				return FString;
			case jvNumber:
				return numberText();
			case jvBoolean:
				return FBoolean ? "true" : "false";
			default:
				return "";
		}
	}

	public final void setAsString(String Value)
	{
		FKind = jvString;
		FString = Value == null ? "" : Value;
	}
}
