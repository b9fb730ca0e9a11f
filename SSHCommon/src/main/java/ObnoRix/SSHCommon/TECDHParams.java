package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Elliptic curve Diffie-Hellman key exchange values: the curve (an SSH_EC_* code), the own secret
 * D, the own public point Q with its coordinates QX and QY, and the shared secret K.
 */
public final class TECDHParams extends FpcBaseRecordType
{
	public int CurveID;
	public byte[] D;
	public byte[] Q;
	public byte[] QX;
	public byte[] QY;
	public byte[] K;

	/**
	 * Copies references only; both records then share the same arrays.
	 */
	public final void fpcDeepCopy(FpcBaseRecordType _to)
	{
		TECDHParams res = (TECDHParams) _to;
		res.CurveID = CurveID;
		res.D = D;
		res.Q = Q;
		res.QX = QX;
		res.QY = QY;
		res.K = K;
	}
}
