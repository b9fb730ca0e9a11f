package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Curve25519 key exchange values: the own 32-byte private and public keys and the shared secret K.
 */
public final class TC25519Params extends FpcBaseRecordType
{
	public byte[] PrivateKey;
	public byte[] PublicKey;
	public byte[] K;

	/**
	 * Copies references only; both records then share the same arrays.
	 */
	public final void fpcDeepCopy(FpcBaseRecordType _to)
	{
		TC25519Params res = (TC25519Params) _to;
		res.PrivateKey = PrivateKey;
		res.PublicKey = PublicKey;
		res.K = K;
	}
}
