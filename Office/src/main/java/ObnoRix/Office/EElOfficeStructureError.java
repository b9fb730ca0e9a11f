package ObnoRix.Office;

/**
 * A binary Office structure holds values the format does not allow.
 */
public class EElOfficeStructureError extends EElOfficeError
{
	public EElOfficeStructureError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElOfficeStructureError(int AErrorCode, String AMessageFormat, String Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElOfficeStructureError(int AErrorCode, String AMessageFormat, int Param1)
	{
		super(AErrorCode, AMessageFormat, Param1);
	}
}
