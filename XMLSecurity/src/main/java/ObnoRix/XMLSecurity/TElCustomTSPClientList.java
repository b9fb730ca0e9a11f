/*
 * Holds an ordered list of TSP clients in an ArrayList. The ownership flag fixed at construction
 * decides whether delete, clear and Destroy free the clients they remove.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElCustomTSPClientList extends TObject
{
    protected ArrayList FTSPClients;
    protected boolean FOwnItems;
    
    public final int getCount()
    {
        int result = 0;
        result = FTSPClients.getCount();
        return result;
    }
    
    public final TElCustomTSPClient getTSPClient(int
        Index)
    {
        TElCustomTSPClient result = null;
        // Valid indexes run from 0 to getCount() - 1; any other index raises EElXMLAdESError,
        // which reports the index.
        if (Index < 0 || getCount() <= Index)
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        result = (TElCustomTSPClient)FTSPClients.getItem(Index);
        return result;
    }
    
    public TElCustomTSPClientList(boolean AOwnItems)
    {
        super();
        FTSPClients = new ArrayList();
        FOwnItems = AOwnItems;
    }
    
    @Override
    public void Destroy()
    {
        // clear runs first, so owned clients are freed while the list still exists.
        clear();
        Object[] clientsRef = new Object[] { FTSPClients };
        SBUtils.freeAndNil(clientsRef);
        FTSPClients = (ArrayList) clientsRef[0];
        super.Destroy();
    }
    
    public final int add(TElCustomTSPClient ATSPClient)
    {
        int result = 0;
        // A null client is not stored, and -1 is returned instead of an index.
        if (ATSPClient == null)
        {
            result = -1;
        }
        else
        {
            result = FTSPClients.add(ATSPClient);
        }
        return result;
    }
    
    public final void insert(int Index, TElCustomTSPClient
        ATSPClient)
    {
        // Unlike add, insert does not filter out null and leaves index checks to the ArrayList.
        FTSPClients.insert(Index, ATSPClient);
    }
    
    public final void delete(int Index)
    {
        if (Index < 0 || getCount() <= Index)
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        // An owned client is freed before its slot is removed, so callers must not use it
        // afterwards.
        if (FOwnItems)
        {
            ((TElCustomTSPClient)FTSPClients.getItem(Index)).Free();
        }
        FTSPClients.removeAt(Index);
    }
    
    public final void clear()
    {
        if (FOwnItems)
        {
            for (int i = 0, stop = FTSPClients.getCount() - 1; i <= stop; i++)
            {
                ((TElCustomTSPClient)FTSPClients.getItem(i)).Free();
                // Each slot is set to null after its client is freed, so no freed client remains
                // in the list before it is cleared.
                FTSPClients.setItem(i, null);
            }
        }
        FTSPClients.clear();
    }
    
    public boolean getOwnItems()
    {
        boolean result = false;
        result = FOwnItems;
        return result;
    }
    
    public TElCustomTSPClientList()
    {
        // Leaves FTSPClients unassigned; only the boolean constructor creates the backing list.
        super();
    }
    
}
