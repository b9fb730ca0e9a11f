/*
 * Configures the inherited SSL server for DTLS. The constructor turns on DTLS mode, sets the
 * version field and drops cipher suites that are not DTLS-capable. Cookie generation is
 * overridden: one option bit chooses between an empty cookie and 32 fresh random bytes. The
 * retransmission check always answers true, and the other methods delegate straight to the
 * superclass.
 */
package ObnoRix.SSLServer;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;

public class TElDTLSServer extends TElSSLServer 
{

    @Override
    protected byte[] generateCookie()
    {
        byte [] result = new byte [0];
        // Only the bit with value 2 matters here. Options 3 gives 3 & 2 = 2, so the cookie is
        // empty, while options 1 gives 0, so a random cookie is produced.
        if ((getOptions() & 2) != 0) 
            result = SBUtils.emptyArray();
        else 
        {
            // 32 random bytes
            result = new byte [32];

            // The buffer was just allocated, so the whole 32 bytes from offset 0 are filled.
            SBRandom.sbRndGenerate(
                result, 
                0, 
                (result != null) ? result.length : 0);
        }
        return result;
    }

    @Override
    protected void dtlsIncHandshakeMessageSeq()
    {
        super.dtlsIncHandshakeMessageSeq();
    }

    /**
     * Returns true whatever the retransmission timer property says.
     */
    protected boolean retransmissionTimerNeeded()
    {
        boolean result = false;
        result = true;
        return result;
    }


    public TElDTLSServer()
    {
        super();
        // These are assigned after the superclass constructor, so they override whatever it set,
        // and then the cipher suite list is narrowed to DTLS suites.
        this.FUseDTLS = true;
        this.FVersions = 28;
        this.disableNonDTLSCipherSuites();
    }

    @Override
    public int getDatagramSize()
    {
        int result = 0;
        result = super.getDatagramSize();
        return result;
    }

    @Override
    public void setDatagramSize(int Value)
    {
        super.setDatagramSize(Value);
    }

    @Override
    public int getMaxDataSize()
    {
        int result = 0;
        result = super.getMaxDataSize();
        return result;
    }

    @Override
    public boolean getSplitLongData()
    {
        boolean result = false;
        result = super.getSplitLongData();
        return result;
    }

    @Override
    public void setSplitLongData(boolean Value)
    {
        super.setSplitLongData(Value);
    }

    @Override
    public boolean getUseRetransmissionTimer()
    {
        boolean result = false;
        result = super.getUseRetransmissionTimer();
        return result;
    }

    @Override
    public void setUseRetransmissionTimer(boolean Value)
    {
        super.setUseRetransmissionTimer(Value);
    }

    @Override
    public int getTimerValue()
    {
        int result = 0;
        result = super.getTimerValue();
        return result;
    }

    @Override
    public void setTimerValue(int Value)
    {
        super.setTimerValue(Value);
    }

    @Override
    public boolean getAutoAdjustTimerValue()
    {
        boolean result = false;
        result = super.getAutoAdjustTimerValue();
        return result;
    }

    @Override
    public void setAutoAdjustTimerValue(boolean Value)
    {
        super.setAutoAdjustTimerValue(Value);
    }

    @Override
    public boolean getUseClientVerification()
    {
        boolean result = false;
        result = super.getUseClientVerification();
        return result;
    }

    /**
     * Client verification keeps the superclass behaviour unchanged.
     */
    @Override
    public void setUseClientVerification(boolean Value)
    {
        super.setUseClientVerification(Value);
    }

}
