/*
 * A record of twelve public byte arrays. fpcInitializeRec sets each array to an empty array, and
 * fpcDeepCopy copies all twelve into another record of the same type.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

public final class THandshakeParams extends FpcBaseRecordType
{
    public byte[] ClientVersionString;
    public byte[] ServerVersionString;
    public byte[] ClientKexInit;
    public byte[] ServerKexInit;
    public byte[] PubHostKey;
    public byte[] Min;
    public byte[] Max;
    public byte[] N;
    public byte[] P;
    public byte[] G;
    public byte[] E;
    public byte[] F;

    /**
     * Only references are copied. The target then shares each array with this record, so changing
     * bytes inside an array shows in both, while assigning a new array to a field does not.
     * Passing anything other than a THandshakeParams raises ClassCastException.
     */
    public final void fpcDeepCopy(FpcBaseRecordType _to)
    {
        THandshakeParams res = null;

        res = (THandshakeParams)_to;
        res.ClientVersionString = ClientVersionString;
        res.ServerVersionString = ServerVersionString;
        res.ClientKexInit = ClientKexInit;
        res.ServerKexInit = ServerKexInit;
        res.PubHostKey = PubHostKey;
        res.Min = Min;
        res.Max = Max;
        res.N = N;
        res.P = P;
        res.G = G;
        res.E = E;
        res.F = F;
    }

    public final void fpcInitializeRec()
    {
        // Empty arrays rather than null let callers read a field's length before it is filled.
        ClientVersionString = new byte[0];
        ServerVersionString = new byte[0];
        ClientKexInit = new byte[0];
        ServerKexInit = new byte[0];
        PubHostKey = new byte[0];
        Min = new byte[0];
        Max = new byte[0];
        N = new byte[0];
        P = new byte[0];
        G = new byte[0];
        E = new byte[0];
        F = new byte[0];
    }
}
