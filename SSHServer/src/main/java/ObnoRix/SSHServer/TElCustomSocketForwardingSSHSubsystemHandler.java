/*
 * Pumps bytes both ways between an SSH channel and a socket on a worker loop. execute connects the
 * socket, then on each pass moves what the socket has to the channel (only while the channel is
 * writable) and what the channel has queued to the socket, through one 32768-byte buffer. A pass
 * that moves nothing sleeps 10 ms plus a longer period picked from the inactivity tables as idle
 * passes pile up, and any transfer resets that count. The loop ends on termination, when either
 * side disconnects, or when the socket read yields zero bytes; then both sides are closed and the
 * buffer released. In this class the socket hooks do nothing and report not connected, and host,
 * port and timeout are only stored and returned.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElCustomSocketForwardingSSHSubsystemHandler extends TElCustomSSHSubsystemHandler
{
    String FHost;
    
    int FPort;
    
    /**
     * Reset to 0 by initialize.
     */
    protected int FTimeout;
    
    protected void socketConnect()
    {
    }

    protected void socketDisconnect()
    {
    }

    /**
     * Polled by execute with a timeout of 0 before each socket read, so the loop never blocks
     * here; returns false in this class.
     */
    protected boolean socketReadable(int Timeout)
    {
        boolean result = false;
        result = false;
        return result;
    }

    /**
     * Checked at the top of each pass, again before each socket write, and in the finally block;
     * returning false ends execute's loop before its first pass.
     */
    protected boolean socketConnected()
    {
        boolean result = false;
        result = false;
        return result;
    }

    protected void socketWrite(byte[] Buffer, int Offset, int Size)
    {
    }

    /**
     * Takes the buffer through a one-element array so the reader may hand back a different array;
     * execute reads Buffer back from slot 0 after the call, and a result of 0 ends its loop.
     */
    protected int socketRead(byte[][] Buffer, int Size)
    {
        int result = 0;
        result = 0;
        return result;
    }

    /**
     * Any exception is passed to SBUtils.defaultExceptionHandler and rethrown only when it returns
     * true, and in every case after the finally block has closed both sides.
     */
    @Override
    protected void execute()
    {
        byte[] Buffer = new byte[0];
        int Read = 0;
        boolean Changed = false;
        int InactivityCount = 0;
        int thresholdIndex = 0;
        try
        {
            try
            {
                socketConnect();
                InactivityCount = 0;
                // Buffer is passed by reference through a one-slot array, the pattern used for
                // every resize, read and release below; Buffer must be read back from slot 0 after
                // each call.
                byte[][] bufRef = new byte[1][];
                system.fpc_initialize_array_dynarr(bufRef,0);
                byte[][] bufRef1 = bufRef;
                bufRef1[0] = Buffer;
                SBUtils.setLength(bufRef1, 32768);
                Buffer = bufRef1[0];
                int i;
                loop:
                while (!(this.terminated() || !this.getConnected() || !this.socketConnected()))
                {
                    Changed = false;
                    // Socket data is read only when the channel can take it, so nothing is pulled
                    // from the socket that could not be sent at once.
                    if (this.connectionWritable())
                    {
                        if (this.socketReadable(0))
                        {
                            byte[][] readRef = new byte[1][];
                            system.fpc_initialize_array_dynarr(readRef,0);
                            byte[][] readRef1 = readRef;
                            readRef1[0] = Buffer;
                            int socketRead = this.socketRead(readRef1, 32768);
                            Buffer = readRef1[0];
                            Read = socketRead;
                            // A readable socket that gives nothing was closed by its peer: the
                            // forwarding ends, and the channel is closed below.
                            if (Read == 0)
                            {
                                break;
                            }
                            this.sendData(Buffer, 0, Read);
                            if (Read > 0)
                            {
                                Changed = true;
                            }
                        }
                    }
                    // The channel-to-socket direction runs every pass, whether or not socket data
                    // moved.
                    if (this.receiveLength() > 0)
                    {
                        // State is checked again because it may have changed during the socket
                        // read and send above; breaking here skips the socket write.
                        if (this.terminated() || !this.socketConnected() || !this.getConnected())
                        {
                            i = 0;
                            break;
                        }
                        byte[][] resizeRef = new byte[1][];
                        system.fpc_initialize_array_dynarr(resizeRef,0);
                        byte[][] resizeRef1 = resizeRef;
                        resizeRef1[0] = Buffer;
                        // Resized back to 32768 because socketRead may have handed back an array
                        // of another length.
                        SBUtils.setLength(resizeRef1, 32768);
                        Buffer = resizeRef1[0];
                        byte[][] receiveRef = new byte[1][];
                        system.fpc_initialize_array_dynarr(receiveRef,0);
                        byte[][] receiveRef1 = receiveRef;
                        receiveRef1[0] = Buffer;
                        // At most 32768 bytes are taken per pass; anything left stays queued, and
                        // since Changed is set the next pass follows without the idle sleep.
                        int receiveData = this.receiveData(receiveRef1, 0, 32768);
                        Buffer = receiveRef1[0];
                        Read = receiveData;
                        this.socketWrite(Buffer, 0, Read);
                        Changed = true;
                    }
                    // Example: after 5 idle passes InactivityCount is 5; the loop below scans
                    // thresholds from index 3 down to 0 and sleeps the period of the first one
                    // below 5, on top of the 10 ms.
                    if (!Changed)
                    {
                        SBThreading.sleep(10);
                        InactivityCount++;
                        // back off further the longer the tunnel stays idle:
                        // use the highest threshold that has been exceeded
                        thresholdIndex = 3;
                        thresholdIndex++;
                        // The index starts at 4 and drops before each test, so indices 3, 2, 1, 0
                        // are checked in that order; if none is exceeded only the 10 ms sleep
                        // applies.
                        do
                        {
                            thresholdIndex--;
                            if (inactivityThresholds[thresholdIndex] < InactivityCount)
                            {
                                SBThreading.sleep(inactivitySleepPeriods[thresholdIndex]);
                                break;
                            }
                        }
                        while (!(thresholdIndex <= 0));
                    }
                    else
                    {
                        // Any transfer returns the tunnel to its shortest poll interval.
                        InactivityCount = 0;
                    }
                }
                i = 0;
            }
            finally
            {
                // Both sides are closed whether the loop ended normally, by break, or by an
                // exception, so neither end stays open after the other has gone.
                if (this.getConnected())
                {
                    this.disconnect();
                }
                if (this.socketConnected())
                {
                    this.socketDisconnect();
                }
                byte[][] releaseRef = new byte[1][];
                system.fpc_initialize_array_dynarr(releaseRef,0);
                byte[][] releaseRef1 = releaseRef;
                releaseRef1[0] = Buffer;
                SBUtils.releaseArray(releaseRef1);
                Buffer = releaseRef1[0];
            }
        }
        catch (Exception e)
        {
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
        }
    }
    
    @Override
    public TSBSSHSubsystemHandlerType handlerType()
    {
        TSBSSHSubsystemHandlerType result = TSBSSHSubsystemHandlerType.shtSynchronous;
        result = TSBSSHSubsystemHandlerType.shtSynchronous;
        return result;
    }

    public String getHost()
    {
        String result = "";
        result = FHost;
        return result;
    }

    public void setHost(String newValue)
    {
        FHost = newValue;
    }

    public int getPort()
    {
        int result = 0;
        result = FPort;
        return result;
    }

    public void setPort(int newValue)
    {
        FPort = newValue;
    }

    public int getTimeout()
    {
        int result = 0;
        result = FTimeout;
        return result;
    }

    public void setTimeout(int newValue)
    {
        FTimeout = newValue;
    }

    @Override
    protected void initialize()
    {
        FTimeout = 0;
    }

    /**
     * Indexed 0 to 3 by the idle back-off in execute; entry i is compared with InactivityCount
     * and, when exceeded, inactivitySleepPeriods[i] is slept.
     */
    static int[] inactivityThresholds = new int[4];

    /**
     * Sleep lengths for SBThreading.sleep, paired by index with inactivityThresholds.
     */
    static int[] inactivitySleepPeriods = new int[4];
    
    public TElCustomSocketForwardingSSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed)
    {
        super(Connection, Delayed);
    }

    public TElCustomSocketForwardingSSHSubsystemHandler()
    {
    }

    /**
     * Ignores c and always builds this class itself.
     */
    public static TElCustomSocketForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c, TElSSHTunnelConnection Connection, boolean Delayed)
    {
        TElCustomSocketForwardingSSHSubsystemHandler result = null;
        result = new TElCustomSocketForwardingSSHSubsystemHandler(Connection, Delayed);
        return result;
    }

    /**
     * Looks up create__fpcvirtualclassmethod__ with these parameter types on c and calls it
     * through a procedure variable, giving constructor dispatch on the class passed in.
     */
    public static TElCustomSocketForwardingSSHSubsystemHandler create(Class c, TElSSHTunnelConnection Connection, boolean Delayed)
    {
        ForwardingCreateConnProc pv = new ForwardingCreateConnProc();
        TElCustomSocketForwardingSSHSubsystemHandler result = null;
        ((ForwardingCreateConnProc)(new ForwardingCreateConnProc(c , "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElSSHTunnelConnection.class, boolean.class}))).fpcDeepCopy(pv);
        result = pv.invoke(Connection, Delayed);
        return result;
    }

    public static TElCustomSocketForwardingSSHSubsystemHandler create__fpcvirtualclassmethod__(Class c)
    {
        TElCustomSocketForwardingSSHSubsystemHandler result = null;
        result = new TElCustomSocketForwardingSSHSubsystemHandler();
        return result;
    }

    /**
     * Same dispatch as the connection overload, for the parameterless factory.
     */
    public static TElCustomSocketForwardingSSHSubsystemHandler create(Class c)
    {
        ForwardingCreateNoArgsProc pv = new ForwardingCreateNoArgsProc();
        TElCustomSocketForwardingSSHSubsystemHandler result = null;
        ((ForwardingCreateNoArgsProc)(new ForwardingCreateNoArgsProc(c , "create__fpcvirtualclassmethod__", new Class[]{Class.class}))).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    /**
     * Fills both four-entry tables when the class loads, before any execute can read them.
     */
    static
    {
        system.fpc_tcon_longint_array_from_string("", inactivityThresholds, 0, 4);
        system.fpc_tcon_longint_array_from_string("", inactivitySleepPeriods, 0, 4);
    }


    /**
     * Procedure-variable wrapper whose invoke casts the factory's result to this handler type.
     */
    final private static class ForwardingCreateConnProc extends FpcBaseProcVarType
    {
        public ForwardingCreateConnProc(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public ForwardingCreateConnProc(TMethod meth)
        {
            super(meth);
        }

        public ForwardingCreateConnProc()
        {
            super();
        }

        public final TElCustomSocketForwardingSSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed)
        {
            TElCustomSocketForwardingSSHSubsystemHandler result = null;
            result = (TElCustomSocketForwardingSSHSubsystemHandler)super.invokeObjectFunc(new Object[]{Connection, Delayed});
            return result;
        }

    }

    /**
     * Parameterless counterpart of ForwardingCreateConnProc.
     */
    final private static class ForwardingCreateNoArgsProc extends FpcBaseProcVarType
    {
        public ForwardingCreateNoArgsProc(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public ForwardingCreateNoArgsProc(TMethod meth)
        {
            super(meth);
        }

        public ForwardingCreateNoArgsProc()
        {
            super();
        }

        public final TElCustomSocketForwardingSSHSubsystemHandler invoke()
        {
            TElCustomSocketForwardingSSHSubsystemHandler result = null;
            result = (TElCustomSocketForwardingSSHSubsystemHandler)super.invokeObjectFunc(new Object[]{});
            return result;
        }

    }

}
