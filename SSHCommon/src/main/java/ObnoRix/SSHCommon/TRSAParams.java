/*
 * A record of three TLInt values. fpcDeepCopy assigns the references to another record, so both
 * share the same TLInt objects.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TLInt;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TRSAParams extends FpcBaseRecordType
{
    public TLInt Modulus;
    public TLInt PublicExponent;
    public TLInt PrivateExponent;

    public final void fpcDeepCopy(FpcBaseRecordType _to)
    {
        TRSAParams res = null;

        res = (TRSAParams)_to;
        res.Modulus = Modulus;
        res.PublicExponent = PublicExponent;
        res.PrivateExponent = PrivateExponent;
    }
}
