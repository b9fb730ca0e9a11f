package ObnoRix.PGP;

import ObnoRix.Base.TByteArrayConst;

/**
 * The header of a cleartext signed message and the start of its Hash armor header (RFC 4880, 7).
 */
public final class SBPGPStreams
{
	public static final TByteArrayConst HEADER = TByteArrayConst.assign("-----BEGIN PGP SIGNED MESSAGE-----\r\n");
	public static final TByteArrayConst HASHLINE = TByteArrayConst.assign("Hash: ");
}
