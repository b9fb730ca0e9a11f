/*
 * Holds one parsed If-header condition list: the resource path it applies to and its states in the
 * order they were written. TElWebDAVIfHeader.process creates it and fills it through the
 * package-visible add. The resource owns those states and frees each one in Destroy.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElWebDAVIfResource extends TObject
{
    /**
     * Path of the tagged URI, or the request path when the list had no tag.
     */
    protected String FURI;

    /**
     * States in header order, each carrying its own Condition flag set by a preceding Not.
     */
    protected ArrayList FList;

    public  TElWebDAVIfResource(String URI)
    {
        super();
        FURI = URI;
        FList = new ArrayList();
    }

    @Override
    public void Destroy()
    {
        TElWebDAVIfState o= null;
        int i = 0;

        for (int stop = FList.getCount() - 1, i_ = 0; i_ <= stop; i_ += 1)
        {
            i = i_;
            o = (TElWebDAVIfState) FList.getItem(i);
            Object[] os = new Object[] { o };
            SBUtils.freeAndNil(os);
            o = (TElWebDAVIfState) os[0];
        }
        Object[] os = new Object[] { FList };
        SBUtils.freeAndNil(os);
        FList = (ArrayList) os[0];
        super.Destroy();
    }

    /**
     * Idx is 0-based, like the loop in Destroy.
     */
    public final TElWebDAVIfState getStateByIndex(int Idx)
    {
        TElWebDAVIfState result = null;
        result = (TElWebDAVIfState) FList.getItem(Idx);
        return result;
    }

    public final int getStatesCount()
    {
        int result = 0;
        result = FList.getCount();
        return result;
    }

    protected final void add(TElWebDAVIfState State)
    {
        FList.add(State);
    }

    public String getURI()
    {
        String result = "";
        result = FURI;
        return result;
    }

    public final int getCount()
    {
        int result = 0;
        result = getStatesCount();
        return result;
    }

    public TElWebDAVIfResource()
    {
    }
}
