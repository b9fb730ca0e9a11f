package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The values of a signature as its algorithm writes them (RFC 4880, 5.2.2): Value0 is RSA's
 * m^d or DSA's/ECDSA's r, Value1 DSA's/ECDSA's s or empty.
 */
public final class TSBPGPSignatureMaterial extends FpcBaseRecordType
{
	public byte[] Value0 = new byte[0];
	public byte[] Value1 = new byte[0];
}
