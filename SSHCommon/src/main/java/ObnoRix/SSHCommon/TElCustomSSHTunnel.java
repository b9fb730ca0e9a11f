/*
 * Represents an SSH tunnel bound to a TElSSHTunnelList, whose FSSHClass does the actual opening.
 * open checks that the tunnel is bound and that the SSH class is active, and reports failures
 * through the error event. It then holds the shared resource's write lock around internalOpen. The
 * connection list holds TElSSHTunnelConnection objects added by addConnection, and Destroy frees
 * them. doOpen, doClose and doError fire the user handlers stored in the three event fields, which
 * the accessors copy in and out rather than share.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public class TElCustomSSHTunnel extends TSBBaseObject
{

    protected TTunnelEvent FOnOpen;
    protected TTunnelEvent FOnClose;
    protected TTunnelErrorEvent FOnError;
    protected ArrayList FConnections;
    protected boolean FAutoOpen;
    protected TElSSHTunnelList FTunnelList;
    protected final ArrayList getConnectionsInt()
    {
        ArrayList result = null;
        result = FConnections;
        return result;
    }

    protected final void setConnectionsInt(ArrayList Value)
    {
        FConnections = Value;
    }

    public final int getConnectionCount()
    {
        int i = 0;
        int result = FConnections.getCount();
        return result;
    }

    /**
     * Returns null for an Index at or beyond the count instead of throwing.
     */
    public final TElSSHTunnelConnection getConnectionsIntPrp(int Index)
    {
        TElSSHTunnelConnection result = null;
        if (FConnections.getCount() > Index)
            result = (TElSSHTunnelConnection)FConnections.getItem(Index);
        else
            result = null;
        return result;
    }

    /**
     * Keeps the link two-way: the tunnel leaves its old list before joining the new one, and
     * setting the same list again does nothing, so this setter never adds the tunnel twice.
     */
    public final void setTunnelList(TElSSHTunnelList Value)
    {
        if (FTunnelList == Value);
        else
        if ((Value != null) && (FTunnelList != null))
        {
            FTunnelList.remove(this);
            FTunnelList = Value;
            Value.add(this);
        }
        else
        if ((Value != null) && (FTunnelList == null))
        {
            FTunnelList = Value;
            Value.add(this);
        }
        else
        if ((Value == null) && (FTunnelList != null))
        {
            FTunnelList.remove(this);
            FTunnelList = null;
        }
    }

    public void internalOpen(TObject Data, TElCustomSSHTunnelParams Params)
    {
        // Delegates to the SSH class with the tunnel, the caller data and the parameters; open
        // passes null parameters. FTunnelList and its FSSHClass must be set.
        FTunnelList.FSSHClass.connectTunnel(this, Data, Params);
    }

    public final void doOpen(TElSSHTunnelConnection Connection)
    {
        // The SSH class is told of the connection before the user handler runs; an unassigned
        // handler has a null method.code and is skipped.
        FTunnelList.FSSHClass.doTunnelOpen(Connection);
        if (FOnOpen.method.code != null)
            FOnOpen.invoke(this, Connection);
    }

    public final void doClose(TElSSHTunnelConnection Connection)
    {
        if (FOnClose.method.code != null)
            FOnClose.invoke(this, Connection);
    }

    public final void doError(int Error, TObject Data)
    {
        if (FOnError.method.code != null)
            FOnError.invoke(this, Error, Data);
    }

    public TElCustomSSHTunnel()
    {
        FOnOpen = new TTunnelEvent();
        FOnClose = new TTunnelEvent();
        FOnError = new TTunnelErrorEvent();
        FConnections = new ArrayList();
        // Tunnels start with AutoOpen set to true.
        FAutoOpen = true;
    }

    @Override
    public void Destroy()
    {
        TElSSHTunnelConnection P = null;
        // Detaching from the list first keeps the list from holding a tunnel that is being torn
        // down.
        setTunnelList(null);
        do
        {
            if (!(FConnections.getCount() > 0))
                break;
            // Each connection is taken out of the list before it is freed, so the list never holds
            // a freed entry while the loop runs.
            P = (TElSSHTunnelConnection)FConnections.getItem(0);
            FConnections.removeAt(0);
            if (P != null)
            {
                Object holder[] = new Object[1];
                holder[0] = P;
                SBUtils.freeAndNil(holder);
                P = (TElSSHTunnelConnection)holder[0];
            }
        } while(true);
        Object listHolder[] = new Object[1];
        listHolder[0] = FConnections;
        SBUtils.freeAndNil(listHolder);
        FConnections = (ArrayList)listHolder[0];
        super.Destroy();
    }

    public final void addConnection(TElSSHTunnelConnection Conn)
    {
        FConnections.add(Conn);
    }

    /**
     * The Conn argument selects java.util.ArrayList's remove(Object), so the connection is removed
     * by equality rather than by index.
     */
    public final void removeConnection(TElSSHTunnelConnection Conn)
    {
        ((java.util.ArrayList)(FConnections)).remove(Conn);
    }

    public final void open(TObject Data)
    {
        if (FTunnelList == null || FTunnelList.FSSHClass == null)
        {
            doError(SBSSHConstants.SSH_TUNNEL_ERROR_NOT_BOUND_TO_SSH_CLASS, Data);
            return;
        }
        // FTunnelList and FSSHClass are non-null once the check above passes, so this test only
        // rejects an SSH class that is not active.
        if (FTunnelList != null && (FTunnelList.FSSHClass != null) && !FTunnelList.FSSHClass.FActive)
        {
            doError(SBSSHConstants.SSH_TUNNEL_ERROR_SSH_NOT_CONNECTED, Data);
            return;
        }
        // The write lock is released in the finally block even when internalOpen throws.
        FTunnelList.FSSHClass.FSharedResource.waitToWrite();

        try
        {
            internalOpen(Data, null);
        } finally {
            FTunnelList.FSSHClass.FSharedResource.done();
        }
        return;

    }

    public ArrayList getConnectionsList() {
        ArrayList result = null;
        result = FConnections;
        return result;
    }


    public boolean getAutoOpen() {
        boolean result = false;
        result = FAutoOpen;
        return result;
    }


    public void setAutoOpen(boolean Value) {
        FAutoOpen = Value;
    }


    public TElSSHTunnelList getTunnelList() {
        TElSSHTunnelList result = null;
        result = FTunnelList;
        return result;
    }


    /**
     * Returns a fresh object filled by fpcDeepCopy rather than FOnOpen itself; setOnOpen likewise
     * copies into the existing field object instead of replacing it.
     */
    public TTunnelEvent getOnOpen() {
        TTunnelEvent result = new TTunnelEvent();
        ((FpcBaseProcVarType)FOnOpen).fpcDeepCopy(result);
        return result;
    }


    public void setOnOpen(TTunnelEvent Value) {
        ((FpcBaseProcVarType)Value).fpcDeepCopy(FOnOpen);
    }


    public TTunnelEvent getOnClose() {
        TTunnelEvent result = new TTunnelEvent();
        ((FpcBaseProcVarType)FOnClose).fpcDeepCopy(result);
        return result;
    }


    public void setOnClose(TTunnelEvent Value) {
        ((FpcBaseProcVarType)Value).fpcDeepCopy(FOnClose);
    }


    public TTunnelErrorEvent getOnError() {
        TTunnelErrorEvent result = new TTunnelErrorEvent();
        ((FpcBaseProcVarType)FOnError).fpcDeepCopy(result);
        return result;
    }


    public void setOnError(TTunnelErrorEvent Value) {
        ((FpcBaseProcVarType)Value).fpcDeepCopy(FOnError);
    }


}
