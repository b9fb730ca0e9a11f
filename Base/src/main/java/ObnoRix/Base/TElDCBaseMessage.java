package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

/**
 * A message of distributed signing: a request for an operation, its response, or an error.
 * saveToBuffer writes the kind of message and its fields (SBDC's layout); loadFromBuffer makes
 * the message back.
 */
public abstract class TElDCBaseMessage extends TSBBaseObject
{
	protected static final int mtRequest = 1, mtResponse = 2, mtError = 3;

	protected abstract int getMessageType();

	protected abstract void saveFields(ByteArrayOutputStream Out);

	protected abstract void loadFields(SBDC.TDCReader In);

	public final byte[] saveToBuffer()
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		SBDC.writeInt(Out, getMessageType());
		saveFields(Out);
		return Out.toByteArray();
	}

	public static TElDCBaseMessage loadFromBuffer(byte[] Buffer)
	{
		SBDC.TDCReader In = new SBDC.TDCReader(Buffer);
		TElDCBaseMessage Result;
		switch (In.integer())
		{
			case mtRequest:
				Result = new TElDCOperationRequestMessage();
				break;
			case mtResponse:
				Result = new TElDCOperationResponseMessage();
				break;
			case mtError:
				Result = new TElDCErrorMessage();
				break;
			default:
				throw new EObnoRixError("Unknown distributed signing message");
		}
		Result.loadFields(In);
		return Result;
	}
}
