/*
 * Adapts an SSH tunnel connection into a pull-style byte stream. The constructor hooks connData,
 * connClose and connError as the connection's data, close and error handlers. Incoming bytes pile
 * up in FInputSpool until receiveData drains them, and all spool access goes through
 * FSharedResource. Close, error or disconnect() clears FConnected and fires OnDisconnect, after
 * which the send methods do nothing.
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
    /**
     * Cleared by close, error or disconnect(); while false, sendData and sendExtendedData drop
     * their input silently.
     */
    boolean FConnected;
    TElSSHTunnelConnection FConnection;
    TElSharedResource FSharedResource;
    /**
     * Bytes received but not yet read, oldest first; received data is appended at the end and read
     * from the front.
     */
    byte[] FInputSpool;
    TNotifyEvent FOnDisconnect;

    static
    {
        fpc_init_typed_consts_helper();
    }

    
    /**
     * Grows the spool by the incoming length and copies the new bytes to its tail under the write
     * lock; for example, 5 spooled bytes plus a 3-byte buffer give 8 bytes, with the new ones at
     * offsets 5 to 7, while a null buffer leaves the spool as it is.
     */
    final void connData(TObject Sender, byte[] Buffer)
    {
        int OldSize = 0;
        // The write lock keeps this append from interleaving with the copy-and-shift in
        // receiveData.
        FSharedResource.waitToWrite();
        try 
        {
            OldSize = (FInputSpool != null ? FInputSpool.length : 0);
            byte[][] spoolRef = new byte[1][];
			system.fpc_initialize_array_dynarr(spoolRef, 0);
			spoolRef[0] = FInputSpool;
            SBUtils.setLength(spoolRef, OldSize + (Buffer != null ? Buffer.length : 0));
			FInputSpool = spoolRef[0];
            SBUtils.sbMove(Buffer, 0, FInputSpool, OldSize, (Buffer != null ? Buffer.length : 0));
        }
        finally 
        {
            FSharedResource.done();
        }
    }

    
    final void connClose(TObject Sender, TSSHCloseType CloseType)
    {
        FConnected = false;
        doDisconnect();
    }

    
    final void connError(TObject Sender, int ErrorCode)
    {
        FConnected = false;
        doDisconnect();
    }

    
    /**
     * Fires the handler only when one has a method assigned, so an unset OnDisconnect is a no-op.
     */
    final void doDisconnect()
    {
        if (FOnDisconnect.method.code != null)
            FOnDisconnect.invoke(this);
    }

    public TElSSHConnectionHandler(TElSSHTunnelConnection Connection)
    {
            FOnDisconnect = new TNotifyEvent();
            FSharedResource = new TElSharedResource();
        FConnection = Connection;
        // The data, close and error events are bound to this object's methods by name and argument
        // types, so renaming or changing the signature of connData, connClose or connError breaks
        // the binding.
        FConnection.setOnData((TSSHDataEvent) new TSSHDataEvent(this, "connData", new Class[] { TObject.class, byte[].class }));
        FConnection.setOnClose((TSSHChannelCloseEvent) new TSSHChannelCloseEvent(this, "connClose", new Class[] { TObject.class, TSSHCloseType.class }));
        FConnection.setOnError((TSSHErrorEvent) new TSSHErrorEvent(this, "connError", new Class[] { TObject.class, int.class }));
        FConnected = true;
        byte[][] spoolRef = new byte[1][];
		system.fpc_initialize_array_dynarr(spoolRef, 0);
		spoolRef[0] = FInputSpool;
        SBUtils.setLength(spoolRef, 0);
		FInputSpool = spoolRef[0];
    }

    /**
     * Releases the lock object and the spool before the base destructor runs.
     */
    public void Destroy()
    {
        Object[] refs = new Object[1];
		refs[0] = FSharedResource;
        SBUtils.freeAndNil(refs);
		FSharedResource = (TElSharedResource)refs[0];
        byte[][] spoolRef = new byte[1][];
		system.fpc_initialize_array_dynarr(spoolRef, 0);
		spoolRef[0] = FInputSpool;
        SBUtils.releaseArray(spoolRef);
		FInputSpool = spoolRef[0];
        super.Destroy();
    }

    
    /**
     * Acts only while connected, so a second call, or a call after the peer closed, neither closes
     * the channel again nor fires OnDisconnect twice.
     */
    public final void disconnect()
    {
        if (getConnected())
        {
            FConnection.close(false);
            FConnected = false;
            doDisconnect();
        }
    }

    
    public final void sendData(byte[] Buffer)
    {
        sendData(Buffer, 0, (Buffer != null ? Buffer.length : 0));
    }

    
    public final void sendData(byte[] Buffer, int offset, int size)
    {
        if (getConnected())
            FConnection.sendData(Buffer, offset, size);
    }

    
    public final void sendExtendedData(byte[] Buffer)
    {
        sendExtendedData(Buffer, 0, (Buffer != null ? Buffer.length : 0));
    }

    
    public final void sendExtendedData(byte[] Buffer, int offset, int size)
    {
        if (getConnected())
            FConnection.sendExtendedData(Buffer, offset, size);
    }

    
    /**
     * Copies at most size bytes from the head of the spool into Buffer, shifts the rest forward
     * and shrinks the spool, returning the count copied; with 10 bytes spooled, size 4 returns 4
     * and leaves 6, while size 20 returns 10 and empties it.
     */
    public final int receiveData(byte[] Buffer, int size)
    {
        int result = 0;
        int OldSize = 0;
        // A write lock, not a read lock, is needed because the spool is shifted and resized here.
        FSharedResource.waitToWrite();
        try 
        {
            result = (int)SBUtils.min((long)(FInputSpool != null ? FInputSpool.length : 0), (long)size);
            OldSize = (FInputSpool != null ? FInputSpool.length : 0);
            SBUtils.sbMove(FInputSpool, 0, Buffer, 0, result);
            SBUtils.sbMove(FInputSpool, result, FInputSpool, 0, OldSize - result);
            byte[][] spoolRef = new byte[1][];
			system.fpc_initialize_array_dynarr(spoolRef, 0);
			spoolRef[0] = FInputSpool;
            SBUtils.setLength(spoolRef, OldSize - result);
			FInputSpool = spoolRef[0];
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
        FSharedResource.waitToRead();
        try 
        {
            result = (FInputSpool != null ? FInputSpool.length : 0);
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

    
    /**
     * Returns a copy of the handler, so changing the result does not change this object's handler;
     * setOnDisconnect copies into the existing field in the same way.
     */
    public TNotifyEvent getOnDisconnect()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnDisconnect.fpcDeepCopy(result);
        return result;
    }

    public void setOnDisconnect(TNotifyEvent newValue)
    {
        newValue.fpcDeepCopy(FOnDisconnect);
    }

    public TElSSHConnectionHandler()
    {
            FOnDisconnect = new TNotifyEvent();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
}
