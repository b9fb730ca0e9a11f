/*
 * Wraps a tunnel connection as a simple stream endpoint. The constructor hooks the connection's
 * data, close and error events. Incoming data is appended to FInputSpool under a write lock, and
 * receiveData takes bytes from the front of it. Close or error clears FConnected and raises
 * OnDisconnect. Sends are forwarded only while connected.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TSSHChannelCloseEvent;
import ObnoRix.SSHCommon.TSSHCloseType;
import ObnoRix.SSHCommon.TSSHDataEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSSHConnectionHandler extends TObject 
{
	boolean FConnected;

	TElSSHTunnelConnection FConnection;
	TElSharedResource FSharedResource;

	byte [] FInputSpool;
	TNotifyEvent FOnDisconnect;
	
	final void connData(TObject Sender , byte [] Buffer) 
	{
		int OldSize;
		// The spool is resized under the write lock, so it cannot interleave with receiveData
		// shrinking it.
		FSharedResource.waitToWrite();
		try
		{
			OldSize = FInputSpool == null ? 0 : FInputSpool.length;
			FInputSpool = (byte [])system.fpc_setlength_dynarr_generic(FInputSpool, new byte[OldSize + (Buffer == null ? 0 : Buffer.length)], false, true);
			SBUtils.sbMove(Buffer, 0, FInputSpool, OldSize, (Buffer == null ? 0 : Buffer.length));
		}
		finally
		{
			FSharedResource.done();
		}
	}

	final void connClose(TObject Sender , TSSHCloseType CloseType) 
	{
		FConnected = false;
		doDisconnect();
	}

	final void connError(TObject Sender , int ErrorCode) 
	{
		FConnected = false;
		doDisconnect();
	}

	/**
	 * The disconnect event is invoked only when a handler method is assigned.
	 */
	final void doDisconnect() 
	{
		if(FOnDisconnect.method.code != null) 
			FOnDisconnect.invoke(this);
	}

	/**
	 * The connection's event handlers are replaced by this handler's methods, so data arrives only
	 * through the spool.
	 */
	public TElSSHConnectionHandler(TElSSHTunnelConnection Connection) 
	{
		super();
		FOnDisconnect = new TNotifyEvent();
		FSharedResource = new TElSharedResource();
		FConnection = Connection;
		FConnection.setOnData(new TSSHDataEvent(this, "connData", new Class[] {TObject.class, byte[].class}));
		FConnection.setOnClose(new TSSHChannelCloseEvent(this, "connClose", new Class[] {TObject.class, TSSHCloseType.class}));
		FConnection.setOnError(new TSSHErrorEvent(this, "connError", new Class[] {TObject.class, int.class}));
		FConnected = true;
		FInputSpool = new byte [0];
	}

	@Override
	public void Destroy() 
	{
		Object[] resourceRef = new Object[] {FSharedResource};
		SBUtils.freeAndNil(resourceRef);
		FSharedResource = (TElSharedResource) resourceRef[0];
		byte [][] spoolRef = new byte [][] {FInputSpool};
		SBUtils.releaseArray(spoolRef);
		FInputSpool = spoolRef[0];
		//do not destroy handler connection
		super.Destroy();
	}

	/**
	 * Does nothing when already disconnected, so OnDisconnect fires at most once per call path.
	 */
	public final void disconnect() 
	{
		if(getConnected()) 
		{
			FConnection.close(false);
			FConnected = false;
			doDisconnect();
			
		}
	}

	public final void sendData(byte [] Buffer) 
	{
		sendData(Buffer, 0, (Buffer == null ? 0 : Buffer.length));
	}

	public final void sendData(byte [] Buffer, int Offset, int Size) 
	{
		if(getConnected()) 
			FConnection.sendData(Buffer, Offset, Size);
	}

	public final void sendExtendedData(byte [] Buffer) 
	{
		sendExtendedData(Buffer, 0, (Buffer == null ? 0 : Buffer.length));
	}

	public final void sendExtendedData(byte [] Buffer, int Offset, int Size) 
	{
		if(getConnected()) 
			FConnection.sendExtendedData(Buffer, Offset, Size);
	}

	/**
	 * Copies up to Size bytes out and shifts the rest forward. For example, with a 10-byte spool
	 * and Size 4, it returns 4 and 6 bytes remain at the front. Buffer must hold at least the
	 * returned count.
	 */
	public final int receiveData(byte [] Buffer, int Size) 
	{
		int result = 0;
		int OldSize;
		FSharedResource.waitToWrite();
		try
		{
			result = (int) SBUtils.min((long) (FInputSpool == null ? 0 : FInputSpool.length), (long) Size);
			OldSize = FInputSpool == null ? 0 : FInputSpool.length;
			SBUtils.sbMove(FInputSpool, 0, Buffer, 0, result);
			SBUtils.sbMove(FInputSpool, result, FInputSpool, 0, OldSize - result);
			FInputSpool = (byte [])system.fpc_setlength_dynarr_generic(FInputSpool, new byte[OldSize - result], false, true);
		}
		finally
		{
			FSharedResource.done();
		}
		return result;
	}

	public final int receiveLength() 
	{
		int result = 0;
		// Only a length is read, so a read lock is enough here.
		FSharedResource.waitToRead();
		try
		{
			result = FInputSpool == null ? 0 : FInputSpool.length;
		}
		finally
		{
			FSharedResource.done();
		}
		return result;
	}

	public boolean getConnected() 
	{
		boolean result = false;
		result = FConnected;
		return result;
	}

	public TElSSHTunnelConnection getConnection() 
	{
		TElSSHTunnelConnection result = null;
		result = FConnection;
		return result;
	}

	public TNotifyEvent getOnDisconnect() 
	{
		// Returns a copy, so changing it does not affect the stored handler.
		TNotifyEvent result = new TNotifyEvent();
		FOnDisconnect.fpcDeepCopy(result);
		return result;
	}

	public void setOnDisconnect(TNotifyEvent _v) 
	{
		_v.fpcDeepCopy(FOnDisconnect);
	}



	/**
	 * Creates only the event holder; the connection, lock and spool stay unset.
	 */
	public TElSSHConnectionHandler() 
	{
		super();
		FOnDisconnect = new TNotifyEvent();
	}


}
