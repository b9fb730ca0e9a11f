package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * A session key encrypted with a public key, as its algorithm writes it (RFC 4880, 5.1): Value0 is
 * the first value (RSA m^e, Elgamal g^k, the ECDH ephemeral point), Value1 the second (Elgamal
 * m*y^k, the ECDH wrapped key) or empty.
 */
public final class TSBPGPEncryptedSymmetricKey extends FpcBaseRecordType
{
	public byte[] Value0 = new byte[0];
	public byte[] Value1 = new byte[0];
}
