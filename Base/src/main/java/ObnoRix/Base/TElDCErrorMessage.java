package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

/**
 * The signing side's report that a request failed: an error code and its text.
 */
public class TElDCErrorMessage extends TElDCBaseMessage
{
	protected int FCode;
	protected String FErrorMessage = "";

	public TElDCErrorMessage()
	{
		super();
	}

	protected int getMessageType()
	{
		return mtError;
	}

	protected void saveFields(ByteArrayOutputStream Out)
	{
		SBDC.writeInt(Out, FCode);
		SBDC.writeString(Out, FErrorMessage);
	}

	protected void loadFields(SBDC.TDCReader In)
	{
		FCode = In.integer();
		FErrorMessage = In.string();
	}

	public final int getCode()
	{
		return FCode;
	}

	public final String getErrorMessage()
	{
		return FErrorMessage;
	}
}
