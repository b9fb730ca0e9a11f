/*
 * Server side of one SSH channel, which queues outgoing data against the peer's flow-control
 * window. sendData appends to FWindowBuffer and, unless the parent server is renegotiating keys,
 * sends chunks bounded by the window and the maximum packet size. It may then send EOF or close
 * the channel once the buffer empties. sendExtendedData follows the same pattern with
 * FExtWindowBuffer but writes straight from the caller's buffer when the window allows. Both run
 * under the parent server's shared write lock and raise FLockFlag for their whole duration.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TSSHCloseType;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElSSHServerTunnelConnection extends TElSSHTunnelConnection
{
    protected boolean FServerPF;
    protected boolean FX11F;
    protected String FX11Host;
    protected int FX11Port;
    protected boolean FSessionRequested;
    protected boolean FSessionCompleted;
    /**
     * Set when outgoing normal or extended data had to stay buffered because key negotiation was
     * in progress.
     */
    protected boolean FAppDataCachedDuringKeyRenegotiation;

    /**
     * The doData, doExtendedData, doClose, doWindowChanged and doEOF overrides only defer to the
     * base class.
     */
    protected void doData(byte[] Data)
    {
        super.doData(Data);
    }

    protected void doExtendedData(byte[] Data)
    {
        super.doExtendedData(Data);
    }

    protected void doClose(TSSHCloseType closeType)
    {
        super.doClose(closeType);
    }

    protected void doWindowChanged(int Cols, int Rows, int Width, int Height)
    {
        super.doWindowChanged(Cols, Rows, Width, Height);
    }

    protected void doEOF(TSBBoolean CloseChannel)
    {
        super.doEOF(CloseChannel);
    }

    
    public void sendData(byte[] Buffer)
    {
        sendData(Buffer, 0, (Buffer != null ? Buffer.length : 0));
    }

    /**
     * Buffers the data, then drains as much as the window allows; for example, with an empty
     * buffer, size 100, window 60 and max packet 32, it sends 32 and then 28, leaving 40 bytes
     * buffered and the window at 0.
     */
    public void sendData(byte[] Buffer, int offset, int size)
    {
        int Sz = 0;
        int OldSize = 0;
        int i = 0;
        // FDirtyFlag is cleared on entry and checked in the outer finally, which also runs on the
        // early return.
        FDirtyFlag = false;
        FLockFlag = true;
        try 
        {
            // Data for a closed channel, or after EOF was sent, is discarded without being
            // buffered.
            if (getLocalChannelClosed() || getRemoteChannelClosed() || getEOFSent())
                return;
        
            ((TElSSHServer) getParent()).getSharedResource().waitToWrite();
            try 
            {
                //add to the wnd buffer
                OldSize = getWindowBufferLength();
                setWindowBufferLength(OldSize + size);
                for (i = 0; i <= size - 1; i++)
                    FWindowBuffer[OldSize + i] = (byte)(((Buffer[offset + i]) & 0xFF) & 0xFF);
            
                // During key renegotiation nothing goes out; the bytes just stay in the window
                // buffer.
                if (!((TElSSHServer) getParent()).FNegotiationInProgress)
                {
                    // the window size is compared as an unsigned value
                    while(getWindowBufferLength() > 0 && ((getWindowSize()) ^ 0x80000000) > Integer.MIN_VALUE)
                    {
                        Sz = SBUtils.min(getWindowBufferLength(), getWindowSize());
                        Sz = SBUtils.min(Sz, getMaxPacketSize());
     
                        // Under the same sign-bit mapping, this is true only when Sz is 0, for
                        // example when the max packet size is 0, which prevents an endless loop.
                        if (((Sz) ^ 0x80000000) <= 0x80000000)
                            break;
                        
                        ((TElSSHServer) getParent()).sendTunnelData(getRemoteChannel(), FWindowBuffer, 0, Sz);
                        
                        // Moves the unsent tail to the front, so the buffer always starts with the
                        // oldest unsent byte.
                        for (i = 0; i <= getWindowBufferLength() - Sz - 1; i++)
                            FWindowBuffer[i] = (byte)(((FWindowBuffer[i + Sz]) & 0xFF) & 0xFF);

                        setWindowBufferLength(getWindowBufferLength() - Sz);
                        setWindowSize(getWindowSize() - Sz);
                    }
                    // EOF and the deferred close happen only after every buffered byte has gone
                    // out.
                    if (getSendEOFWhenDataIsSent() && getWindowBufferLength() == 0)
                    {
                        ((TElSSHServer) getParent()).sendTunnelEOF(getRemoteChannel());
                        FEOFSent = true;
                    }
                    
                    if (getCloseWhenDataIsSent() && getWindowBufferLength() == 0)
                    {
                        doClose(TSSHCloseType.ctReturn);
                        ((TElSSHServer) getParent()).closeTunnel(this, false);
                    }
                }
                else
                    FAppDataCachedDuringKeyRenegotiation = true;
            }
            finally 
            {
                ((TElSSHServer) getParent()).getSharedResource().done();
            }
        }
        finally 
        {
            // If FDirtyFlag became true during the call, the object frees itself here, after the
            // shared lock has been released.
            FLockFlag = false;
            if (FDirtyFlag)
                this.Free();
        }
    }

    
    public void sendExtendedData(byte[] Buffer)
    {
        sendExtendedData(Buffer, 0, (Buffer != null ? Buffer.length : 0));
    }

    /**
     * Unlike sendData, this does not check getEOFSent and does not cap chunks at the maximum
     * packet size.
     */
    public void sendExtendedData(byte[] Buffer, int offset, int size)
    {
        int Sz = 0;
        int OldSize = 0;
        int i = 0;
        FDirtyFlag = false;
        FLockFlag = true;
        try {
            if (getLocalChannelClosed() || getRemoteChannelClosed())
                return;

            ((TElSSHServer) getParent()).getSharedResource().waitToWrite();
            try {
                if (!((TElSSHServer) getParent()).FNegotiationInProgress)
                {
                    //if there are stored data - try to send them
                    if (getExtWindowBufferLength() > 0)
                    {
                        Sz = SBUtils.min(getExtWindowBufferLength(), getWindowSize());
                        if (((Sz) ^ 0x80000000) > 0x80000000)
                        {
                            ((TElSSHServer) getParent()).sendTunnelExtendedData(getRemoteChannel(), FExtWindowBuffer, 0, Sz);
                            
                            for (i = 0; i <= getExtWindowBufferLength() - Sz - 1; i++)
                                FExtWindowBuffer[i] = (byte)(((FExtWindowBuffer[Sz + i]) & 0xFF) & 0xFF);

                            setExtWindowBufferLength(getExtWindowBufferLength() - Sz);
                            setWindowSize(getWindowSize() - Sz);
                        }
                    }
                    
                    // When stored bytes used up the window, Sz becomes 0 and all the new data is
                    // appended behind them; for example, 10 stored bytes, window 25 and size 30
                    // send 10, then 15 of the new bytes, and store the other 15.
                    Sz = SBUtils.min(size, getWindowSize());
                    if (((Sz) ^ 0x80000000) > 0x80000000)
                    {
                        ((TElSSHServer) getParent()).sendTunnelExtendedData(getRemoteChannel(), Buffer, offset, Sz);
                        setWindowSize(getWindowSize() - Sz);
                    }
                    
                    //add to the wnd buffer
                    OldSize = getExtWindowBufferLength();

                    setExtWindowBufferLength(OldSize + size - Sz);

                    // Only the part not sent directly, starting at offset + Sz, is stored.
                    for (i = 0; i <= (size - Sz - 1); i++)
                        FExtWindowBuffer[OldSize + i] = (byte)(((Buffer[offset + Sz + i]) & 0xFF) & 0xFF);
                }
                else
                {
                    //add to the wnd buffer
                    OldSize = getExtWindowBufferLength();

                    setExtWindowBufferLength(OldSize + size);
                    for (i = 0; i <= (size - 1); i++)
                        FExtWindowBuffer[OldSize + i] = (byte)(((Buffer[offset + i]) & 0xFF) & 0xFF);
                    FAppDataCachedDuringKeyRenegotiation = true;
                }
            }
            finally 
            {
                ((TElSSHServer) getParent()).getSharedResource().done();
            }
        }
        finally 
        {
            FLockFlag = false;
            if (FDirtyFlag)
                this.Free();
        }
    }

    /**
     * True only while both channel ends are open, no EOF has been sent and the buffered length is
     * below the window, compared as unsigned values.
     */
    public boolean canSend()
    {
        boolean result = false;
        result = !getLocalChannelClosed() && !getRemoteChannelClosed() && (getWindowBufferLength() ^ 0x80000000) < ((getWindowSize()) ^ 0x80000000) && !getEOFSent();
        return result;
    }

    
    public int getWindowBufferLength()
    {
        int result = 0;
        result = super.getWindowBufferLength();
        return result;
    }

    
    public int getExtWindowBufferLength()
    {
        int result = 0;
        result = super.getExtWindowBufferLength();
        return result;
    }

    public static TElSSHServerTunnelConnection create__fpcvirtualclassmethod__(Class Self)
    {
        TElSSHServerTunnelConnection result;
        result = new TElSSHServerTunnelConnection();
        return result;
    }

    /**
     * Constructs through the method named "create__fpcvirtualclassmethod__", looked up by name
     * against the class passed as Self and invoked through invokeObjectFunc, with the result cast
     * to this type.
     */
    public static TElSSHServerTunnelConnection create(Class Self)
    {
        TElSSHServerTunnelConnection result = null;  
        result = new VirtualCreateProcVar(Self, "create__fpcvirtualclassmethod__", new Class[] { Class.class}).invoke();
        return result;
    }

    private static final class VirtualCreateProcVar extends FpcBaseProcVarType
    {
        public VirtualCreateProcVar(Object aSelf, String aMethodName, Class[] aArgTypes)
        {
            super(aSelf, aMethodName, aArgTypes);
        }

        public VirtualCreateProcVar(TMethod aMethod)
        {
            super(aMethod);
        }

        public VirtualCreateProcVar()
        {
        }

        public final TElSSHServerTunnelConnection invoke()
        {
            TElSSHServerTunnelConnection result = null;
            result = (TElSSHServerTunnelConnection)invokeObjectFunc(new Object[0]);
            return result;
        }
    }
}
