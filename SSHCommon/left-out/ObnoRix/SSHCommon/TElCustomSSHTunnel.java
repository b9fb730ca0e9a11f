/*
 * Keeps the state shared by the SSH tunnel kinds: the tunnel list it belongs to, its live
 * connections and its open, close and error handlers. A tunnel reaches its SSH class only through
 * FTunnelList.FSSHClass. open first checks that the list and SSH class are set and active, then
 * takes the SSH class's shared write lock and hands the tunnel to connectTunnel through
 * internalOpen. The SSH class then reports back through doOpen, doClose and doError, and
 * connections are tracked with addConnection and removeConnection. Destroy detaches from the list
 * before freeing the connections.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.TObject;

public class TElCustomSSHTunnel extends TSBBaseObject 
{

	/**
	 * setTunnelList keeps this field and the list's membership in step.
	 */
	protected TElSSHTunnelList FTunnelList;
	/**
	 * Starts true in the constructor.
	 */
	protected boolean FAutoOpen;
	public boolean getAutoOpen() 
	{
		boolean result = false;
		result = FAutoOpen;
		return result;
	}
	public void setAutoOpen(boolean value) 
	{
		FAutoOpen = value;
	}
	/**
	 * Holds TElSSHTunnelConnection items; Destroy frees every item still in it.
	 */
	protected ArrayList FConnections;
	public ArrayList getConnectionsList() 
	{
		ArrayList result = null;
		result = FConnections;
		return result;
	}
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
		int result = 0;
		result = FConnections.getCount();
		return result;
	}
	public final TElSSHTunnelConnection getConnectionsIntPrp(int Index) 
	{
		TElSSHTunnelConnection result = null;
		// An index at or past the count gives null rather than failing; with 2 connections, index
		// 2 returns null.
		if (FConnections.getCount() > Index) 
			result = (TElSSHTunnelConnection)(FConnections.getItem(Index));
		else
			result = null;
		return result;
	}
	public TElSSHTunnelList getTunnelList() 
	{
		TElSSHTunnelList result = null;
		result = FTunnelList;
		return result;
	}
	public final void setTunnelList(TElSSHTunnelList Value) 
	{
		// Three cases: attach when there was no list, detach when the new value is null, or move
		// by leaving the old list and joining the new one. Passing the current list does nothing.
		if (FTunnelList != Value)
		{
			if (Value == null || FTunnelList == null)
			{
				if (Value != null && FTunnelList == null)
				{
					FTunnelList = Value;
					(Value).add(this);
				}
				else
				{
					if (Value == null && FTunnelList != null)
					{
						(FTunnelList).remove(this);
						FTunnelList = null;
					}
				}
				return;
			}
			(FTunnelList).remove(this);
			FTunnelList = Value;
			(Value).add(this);
		}
	}
	protected TTunnelEvent FOnOpen;
	public TTunnelEvent getOnOpen() 
	{
		// Returns a copy, so changing the returned event does not change the handler held here.
		TTunnelEvent result = new TTunnelEvent();
		FOnOpen.fpcDeepCopy(result);
		return result;
	}
	public void setOnOpen(TTunnelEvent value) 
	{
		// Copies into the existing handler object, so value must not be null.
		value.fpcDeepCopy(FOnOpen);
	}
	protected TTunnelEvent FOnClose;
	public TTunnelEvent getOnClose() 
	{
		TTunnelEvent result = new TTunnelEvent();
		FOnClose.fpcDeepCopy(result);
		return result;
	}
	public void setOnClose(TTunnelEvent value) 
	{
		value.fpcDeepCopy(FOnClose);
	}
	protected TTunnelErrorEvent FOnError;
	public TTunnelErrorEvent getOnError() 
	{
		TTunnelErrorEvent result = new TTunnelErrorEvent();
		FOnError.fpcDeepCopy(result);
		return result;
	}
	public void setOnError(TTunnelErrorEvent value) 
	{
		value.fpcDeepCopy(FOnError);
	}
	public void internalOpen(TObject Data, TElCustomSSHTunnelParams Params)  
	{
		// Needs a list with an SSH class; open checks this before calling.
		FTunnelList.FSSHClass.connectTunnel(this, Data, Params);
	}
	public final void doOpen(TElSSHTunnelConnection Connection)  
	{
		// The SSH class is told first; the user handler runs only when one is assigned.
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
		super();
		FOnOpen = new TTunnelEvent();
		FOnClose = new TTunnelEvent();
		FOnError = new TTunnelErrorEvent();
		FConnections = new ArrayList();
		FAutoOpen = true;
	}
	public void Destroy() 
	{
		TElSSHTunnelConnection P = null;
		// Detaches from the list before any connection is freed.
		setTunnelList(null);
		while (FConnections.getCount() > 0)
		{
			// Each item is taken out of the list before it is freed, and null entries are just
			// dropped.
			P = (TElSSHTunnelConnection)(FConnections.getItem(0));
			FConnections.removeAt(0);
			if (P == null) continue;
			Object[] os = new Object[1];
			os[0] = P;
			SBUtils.freeAndNil(os);
			P = (TElSSHTunnelConnection)(os[0]);
		}
		Object[] os = new Object[1];
		os[0] = FConnections;
		SBUtils.freeAndNil(os);
		FConnections = (ArrayList)(os[0]);
		super.Destroy();
	}
	public final void addConnection(TElSSHTunnelConnection Conn) 
	{
		FConnections.add(Conn);
	}
	public final void removeConnection(TElSSHTunnelConnection Conn) 
	{
		((java.util.ArrayList) FConnections).remove(Conn);
	}
	public final void open(TObject Data) 
	{
		// Without a list or SSH class, error 701 is reported through doError and nothing is
		// opened.
		if (FTunnelList != null && FTunnelList.FSSHClass != null)
		{
			// An inactive SSH class gives error 702, and no lock is taken.
			if (FTunnelList != null && FTunnelList.FSSHClass != null && !FTunnelList.FSSHClass.FActive)
			{
				doError(702, Data);
				return;
			}
			// The write lock covers all of internalOpen and is released in finally even if it
			// throws.
			FTunnelList.FSSHClass.FSharedResource.waitToWrite();
			try
			{
				internalOpen(Data, null);
			}
			finally
			{
				FTunnelList.FSSHClass.FSharedResource.done();
			}
		}
		else
			doError(701, Data);
	}
	static
	{
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper() 
	{
	}
}
