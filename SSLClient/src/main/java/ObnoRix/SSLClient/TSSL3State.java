package ObnoRix.SSLClient;

/**
 * The state of an SSL 3/TLS handshake. From st3ClientChangeCipherSpecSent on, records are sent encrypted.
 */
public enum TSSL3State
{
	st3Alone,
	st3ClientHelloSent,
	st3ServerHelloReceived,
	st3CertificateReceived,
	st3ServerKeyExchangeReceived,
	st3CertificateRequestReceived,
	st3ServerHelloDoneReceived,
	st3ClientKeyExchangeSent,
	st3ClientChangeCipherSpecSent,
	st3FinishedSent,
	st3ServerChangeCipherSpecReceived,
	st3ServerFinishedReceived,
	st3EncryptedDataTransfer,
	stUnknown;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	public static TSSL3State fpcValueOf(int Ordinal)
	{
		return values()[Ordinal];
	}
}
