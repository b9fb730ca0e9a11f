/*
 * Lists the SSL 2 handshake states in order; fpcValueOf throws ArrayIndexOutOfBoundsException for
 * any ordinal outside 0 to 7.
 */
package ObnoRix.SSLClient;

/**
 * The state of an SSL 2 handshake.
 */
public enum TSSL2State
{
	stAlone,
	stClientHelloSent,
	stServerHelloReceived,
	stClientMasterKeySent,
	stClientFinishedSent,
	stServerVerifyReceived,
	stServerFinishedReceived,
	stEncryptedDataTransfer;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSSL2State fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
