package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

/**
 * Asks the signing side for an operation: the hash to sign (Source) and the OID of its
 * algorithm, whether certificates should come back, and the operation's parameters (for a PKCS#7
 * signature, TElDCPKCS7SignParameters written to an RDN). TransactionID names the pre-signed
 * data kept for the completion.
 */
public class TElDCOperationRequestMessage extends TElDCBaseMessage
{
	protected TSBDCOperation FOperation = TSBDCOperation.dcoUnknown;
	protected String FOperationID = "";
	protected String FTransactionID = "";
	protected byte[] FSource = new byte[0];
	protected byte[] FHashAlgorithm = new byte[0];
	protected boolean FIncludeCertificates;
	protected TElRelativeDistinguishedName FPars = new TElRelativeDistinguishedName();

	public TElDCOperationRequestMessage()
	{
		super();
	}

	public void Destroy()
	{
		FPars.Free();
		super.Destroy();
	}

	protected int getMessageType()
	{
		return mtRequest;
	}

	protected void saveFields(ByteArrayOutputStream Out)
	{
		SBDC.writeInt(Out, FOperation.fpcOrdinal());
		SBDC.writeString(Out, FOperationID);
		SBDC.writeString(Out, FTransactionID);
		SBDC.writeField(Out, FSource);
		SBDC.writeField(Out, FHashAlgorithm);
		SBDC.writeField(Out, SBDC.dcBoolToByteArray(FIncludeCertificates));
		SBDC.writeRDN(Out, FPars);
	}

	protected void loadFields(SBDC.TDCReader In)
	{
		int Op = In.integer();
		if ((Op < 0) || (Op >= TSBDCOperation.values().length))
			throw new EObnoRixError("Unknown distributed signing operation");
		FOperation = TSBDCOperation.values()[Op];
		FOperationID = In.string();
		FTransactionID = In.string();
		FSource = In.field();
		FHashAlgorithm = In.field();
		FIncludeCertificates = SBDC.dcByteArrayToBool(In.field(), false);
		In.rdn(FPars);
	}

	public final TSBDCOperation getOperation()
	{
		return FOperation;
	}

	public final String getOperationID()
	{
		return FOperationID;
	}

	/**
	 * The hash to sign.
	 */
	public final byte[] getSource()
	{
		return FSource;
	}

	public final boolean getIncludeCertificates()
	{
		return FIncludeCertificates;
	}

	/**
	 * The operation's parameters (for a PKCS#7 signature, those of TElDCPKCS7SignParameters).
	 */
	public final TElRelativeDistinguishedName getPars()
	{
		return FPars;
	}

	/**
	 * The OID of the algorithm the hash was made with.
	 */
	public final byte[] getHashAlgorithm()
	{
		return FHashAlgorithm;
	}

	public final String getTransactionID()
	{
		return FTransactionID;
	}
}
