package ObnoRix.SSHCommon;

import ObnoRix.Base.TLInt;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Diffie-Hellman key exchange values: the group (modulus P, generator G, order Q), the own secret
 * X, the own public value E and the shared secret K.
 */
public final class TDHParams extends FpcBaseRecordType
{
	public TLInt P;
	public TLInt G;
	public TLInt X;
	public TLInt E;
	public TLInt Q;
	public TLInt K;

	/**
	 * Shares the TLInt objects with the target instead of copying them.
	 */
	public final void fpcDeepCopy(FpcBaseRecordType _to)
	{
		TDHParams res = (TDHParams) _to;
		res.P = P;
		res.G = G;
		res.X = X;
		res.E = E;
		res.Q = Q;
		res.K = K;
	}
}
