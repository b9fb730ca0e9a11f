package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

/**
 * Constants of OpenPGP: the words of the ASCII armor lines and the cleartext signature header
 * (RFC 4880, 6.2 and 7), the symmetric algorithms with their names (RFC 4880, 9.2) and the SSH
 * public key algorithm names of OpenPGP keys (draft-ietf-secsh-transport, 4.6).
 */
public final class SBPGPConstants
{
	public static final TByteArrayConst BEGIN_LINE = TByteArrayConst.assign("BEGIN ");
	public static final TByteArrayConst END_LINE = TByteArrayConst.assign("END ");
	public static final TByteArrayConst CLEARTEXT_ID = TByteArrayConst.assign("-----BEGIN PGP SIGNED MESSAGE-----");

	public static final int[] SKAlgorithms = { 0, 1, 2, 3, 4, 7, 8, 9, 10 };
	public static final String[] SKAlgorithmNames = { "Plaintext", "IDEA", "TripleDES", "CAST5", "Blowfish", "AES128",
		"AES192", "AES256", "Twofish" };

	public static final TByteArrayConst C_PGP_SIGN_RSA = TByteArrayConst.assign("pgp-sign-rsa");
	public static final TByteArrayConst C_PGP_SIGN_DSS = TByteArrayConst.assign("pgp-sign-dss");
	/** The names as SSH strings: a 4-byte big-endian length, then the name. */
	public static final TByteArrayConst C_PGP_SIGN_RSA_PREFIXED = TByteArrayConst.assign(SBUtils.sbConcatArrays(new byte[] { 0, 0, 0, 12 }, TByteArrayConst.assign(C_PGP_SIGN_RSA)));
	public static final TByteArrayConst C_PGP_SIGN_DSS_PREFIXED = TByteArrayConst.assign(SBUtils.sbConcatArrays(new byte[] { 0, 0, 0, 12 }, TByteArrayConst.assign(C_PGP_SIGN_DSS)));
}
