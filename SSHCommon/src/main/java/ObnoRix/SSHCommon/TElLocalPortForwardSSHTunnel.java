/*
 * Extends the tunnel with endpoint settings FHost and FPort plus FToHost and FToPort. The FToHost
 * value is stored as bytes and converted to and from a String by SBUtils. The open overload runs
 * the same binding and activity checks as the base open. It then wraps OrigHost and OrigPort in a
 * TElLocalPortForwardSSHTunnelParams and passes it to internalOpen while the write lock is held.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElLocalPortForwardSSHTunnel extends TElCustomSSHTunnel
{

    int FPort;
    String FHost;
    public final String getToHost()
    {
        String result = "";
        result = SBUtils.stringOfBytes(FToHost);
        return result;
    }

    public final void setToHost(String AValue)
    {
        FToHost = SBUtils.bytesOfString(AValue);
    }

    byte FToHost[] = new byte[0];
    int FToPort;

    @Override
    public void Destroy()
    {
        super.Destroy();
    }

    public final void open(TObject Data, String OrigHost, int OrigPort)
    {
        TElLocalPortForwardSSHTunnelParams Pars;
        if (FTunnelList == null || FTunnelList.FSSHClass == null)
        {
            doError(SBSSHConstants.SSH_TUNNEL_ERROR_NOT_BOUND_TO_SSH_CLASS, Data);
            return;
        }
        if (FTunnelList != null && (FTunnelList.FSSHClass != null) && !FTunnelList.FSSHClass.FActive)
        {
            doError(SBSSHConstants.SSH_TUNNEL_ERROR_SSH_NOT_CONNECTED, Data);
            return;
        }
        FTunnelList.FSSHClass.FSharedResource.waitToWrite();

        try
        {
            // Whatever internalOpen does, the parameters object is freed in the inner finally and
            // the lock is released in the outer one, in that order.
            Pars = new TElLocalPortForwardSSHTunnelParams(OrigHost, OrigPort);

            try
            {
                internalOpen(Data, Pars);
            } finally {
                Object holder[] = new Object[1];
                holder[0] = Pars;
                SBUtils.freeAndNil(holder);
                Pars = (TElLocalPortForwardSSHTunnelParams)holder[0];
            }

        } finally {
            FTunnelList.FSSHClass.FSharedResource.done();
        }
        return;

    }


    /**
     * Returns the stored array itself, so changes made to it show in getToHost.
     */
    public byte[] getToHostB() {
        byte[] result = new byte[0];
        result = FToHost;
        return result;
    }


    /**
     * Stores the caller's array without copying it.
     */
    public void setToHostB(byte[] Value) {
        FToHost = Value;
    }


    public int getPort() {
        int result = 0;
        result = FPort;
        return result;
    }


    public void setPort(int Value) {
        FPort = Value;
    }


    public String getHost() {
        String result = "";
        result = FHost;
        return result;
    }


    public void setHost(String Value) {
        FHost = Value;
    }


    public int getToPort() {
        int result = 0;
        result = FToPort;
        return result;
    }


    public void setToPort(int Value) {
        FToPort = Value;
    }


}
