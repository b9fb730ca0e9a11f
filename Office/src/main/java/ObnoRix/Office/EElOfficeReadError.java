package ObnoRix.Office;

/**
 * A binary Office structure could not be read: the stream ended early or a record is too short.
 */
public class EElOfficeReadError extends EElOfficeError
{
	public EElOfficeReadError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElOfficeReadError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElOfficeReadError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
}
