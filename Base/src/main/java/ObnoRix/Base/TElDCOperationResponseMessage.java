package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

/**
 * The signing side's answer to a request: the operation done, its result (the signature), the
 * certificates it adds (KeysRDN, under SBDCPKIConstants' certificate OIDs) and the request
 * answered (OriginalMessage), which the response owns.
 */
public class TElDCOperationResponseMessage extends TElDCBaseMessage
{
	protected TSBDCOperation FOperation = TSBDCOperation.dcoUnknown;
	protected byte[] FOperationResult = new byte[0];
	protected TElRelativeDistinguishedName FKeysRDN = new TElRelativeDistinguishedName();
	protected TElDCBaseMessage FOriginalMessage;

	public TElDCOperationResponseMessage()
	{
		super();
	}

	/**
	 * The answer to OriginalMessage (which the response then owns) with the result of Operation.
	 */
	public TElDCOperationResponseMessage(TSBDCOperation Operation, byte[] OperationResult, TElDCBaseMessage OriginalMessage)
	{
		super();
		FOperation = Operation;
		FOperationResult = OperationResult == null ? new byte[0] : OperationResult;
		FOriginalMessage = OriginalMessage;
	}

	public void Destroy()
	{
		FKeysRDN.Free();
		if (FOriginalMessage != null)
			FOriginalMessage.Free();
		super.Destroy();
	}

	protected int getMessageType()
	{
		return mtResponse;
	}

	protected void saveFields(ByteArrayOutputStream Out)
	{
		SBDC.writeInt(Out, FOperation.fpcOrdinal());
		SBDC.writeField(Out, FOperationResult);
		SBDC.writeRDN(Out, FKeysRDN);
		SBDC.writeField(Out, FOriginalMessage == null ? new byte[0] : FOriginalMessage.saveToBuffer());
	}

	protected void loadFields(SBDC.TDCReader In)
	{
		int Op = In.integer();
		if ((Op < 0) || (Op >= TSBDCOperation.values().length))
			throw new EObnoRixError("Unknown distributed signing operation");
		FOperation = TSBDCOperation.values()[Op];
		FOperationResult = In.field();
		In.rdn(FKeysRDN);
		byte[] Original = In.field();
		FOriginalMessage = Original.length == 0 ? null : TElDCBaseMessage.loadFromBuffer(Original);
	}

	public final TSBDCOperation getOperation()
	{
		return FOperation;
	}

	public final byte[] getOperationResult()
	{
		return FOperationResult;
	}

	public final TElRelativeDistinguishedName getKeysRDN()
	{
		return FKeysRDN;
	}

	public final TElDCBaseMessage getOriginalMessage()
	{
		return FOriginalMessage;
	}
}
