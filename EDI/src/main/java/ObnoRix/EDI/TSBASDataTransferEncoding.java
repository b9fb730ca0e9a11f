package ObnoRix.EDI;

/**
 * The Content-Transfer-Encoding of the data part of an AS message: ordinal 0 lets the message choose
 * when it is saved, 1 to 4 are 7bit, 8bit, binary and base64.
 */
public enum TSBASDataTransferEncoding
{
	dteAuto,
	dte7Bit,
	dte8Bit,
	dteBinary,
	dteBase64;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
