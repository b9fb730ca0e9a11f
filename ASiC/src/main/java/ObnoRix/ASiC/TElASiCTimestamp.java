/*
 * The timestamp kind of ASiC signature. It adds a TSP client and a TSP info object to the base
 * fields. The constructor marks the type as astTimestamp. Destroy frees the info object but only
 * unlinks the client, so the client remains the caller's to free.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomTSPClient;

public class TElASiCTimestamp extends TElASiCSignature
{
    public TElCustomTSPClient FTSPClient;
  
    public TElClientTSPInfo FTSPInfo;

    public TElASiCTimestamp()
    {
        // Without a client the field stays null until one is supplied elsewhere.
        this(null);
    }

    public TElASiCTimestamp(TElCustomTSPClient Client)
    {
        super();
        FTSPClient = Client;
        super.FSignatureType = TSBASiCSignatureType.astTimestamp;
    }

    @Override
    public void Destroy()
    {
        // The client is not freed here, only dropped.
        FTSPClient = null;
        if (FTSPInfo != null)
        {
            Object[] infoHolder = new Object[] { FTSPInfo };
            SBUtils.freeAndNil(infoHolder);
            FTSPInfo = (TElClientTSPInfo) infoHolder[0];
        }
        super.Destroy();
    }

    public TElCustomTSPClient getTSPClient()
    {
        TElCustomTSPClient result = null;
        result = this.FTSPClient;
        return result;
    }

    public TElClientTSPInfo getTSPInfo()
    {
        TElClientTSPInfo result = null;
        result = this.FTSPInfo;
        return result;
    }

    public void setTSPInfo(TElClientTSPInfo Value)
    {
        this.FTSPInfo = Value;
    }
}
