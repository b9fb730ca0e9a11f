/*
 * Runs a public-key subsystem over an SSH channel by wiring a TElSSHPublicKeyServer to it.
 * initialize creates a server if none is set, hooks its receive and send events to
 * pubKeyServerReceive and pubKeyServerSend, which read from and write to the channel, then opens
 * it. execute waits up to 100 ms at a time for channel input and calls the server's dataAvailable
 * while bytes are queued, and the server pulls them back through the receive callback. nFinalize
 * closes the server, and the static create methods dispatch through procedure variables to
 * create__fpcvirtualclassmethod__.
 */
package ObnoRix.SSHServer;

import ObnoRix.SSHCommon.EElSSHPublicKeyError;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TSBSSHPublicKeyReceiveEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeySendEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPublicKeySSHSubsystemHandler extends TElCustomSSHSubsystemHandler
{
    /**
     * Set by setServer or the three-argument constructor; initialize makes one when it is still
     * null.
     */
    protected TElSSHPublicKeyServer FServer;
    
    protected boolean FServerOwned;
    
    /**
     * Receive callback for the server: fills Buffer from the channel with up to MaxSize bytes from
     * offset 0 and returns the count read.
     */
    final int pubKeyServerReceive(TObject Sender, byte[] Buffer, int MaxSize)
    {
        int result = 0;
        byte[][] bufRef = new byte[1][];
        system.fpc_initialize_array_dynarr(bufRef,0);
        byte[][] bufRef1 = bufRef;
        bufRef1[0] = Buffer;
        int receiveData = this.receiveData(bufRef1, 0, MaxSize);
        Buffer = bufRef1[0];
        result = receiveData;
        return result;
    }

    /**
     * Send callback: hands the server's bytes straight to the channel.
     */
    final void pubKeyServerSend(TObject Sender, byte[] Buffer, int Offset, int Size)
    {
        this.sendData(Buffer, Offset, Size);
    }

    @Override
    protected void execute()
    {
        // The check after the wait keeps the server from being fed after a shutdown that happened
        // during the wait.
        while (!(this.terminated() || !this.getConnected()))
        {
            this.waitForInputData(100);
            if (this.terminated() || !this.getConnected())
            {
                break;
            }
            // dataAvailable is called repeatedly while bytes remain, each call reading through
            // pubKeyServerReceive.
            while (this.receiveLength() > 0)
            {
                FServer.dataAvailable();
            }
        }
    }
    
    @Override
    protected void initialize()
    {
        if (FServer == null)
        {
            setServer(new TElSSHPublicKeyServer());
        }
        if (FServer == null)
        {
            throw new EElSSHPublicKeyError("Server was not assigned"); // Server was not assigned
        }
        try
        {
            // Event objects bind methods by name and parameter types, so the names and Class
            // arrays here must match the callback signatures above.
            FServer.setOnReceive(new TSBSSHPublicKeyReceiveEvent(this, "pubKeyServerReceive", new Class[]{TObject.class, byte[].class, int.class}));
        }
        catch (Throwable e)
        {
            // rethrow throws the Throwable unchanged and unchecked, so a checked exception from
            // the event constructor leaves initialize unwrapped.
            throw rethrow(e);
        }
        try
        {
            FServer.setOnSend(new TSBSSHPublicKeySendEvent(this, "pubKeyServerSend", new Class[]{TObject.class, byte[].class, int.class, int.class}));
        }
        catch (Throwable __exception1)
        {
            throw rethrow(__exception1);
        }
        // The server is opened only after both callbacks are set.
        FServer.open();
    }
    
    @Override
    protected void nFinalize()
    {
        // Closes the server whether it was made here or passed in.
        if (FServer != null)
        {
            FServer.close();
        }
    }

    /**
     * Only swaps the reference; callbacks are attached and the server opened only by initialize,
     * so a server set after it has run is not wired up.
     */
    final public void setServer(TElSSHPublicKeyServer Value)
    {
        if (FServer != Value)
        {
            FServer = Value;
        }
    }

    @Override
    public TSBSSHSubsystemHandlerType handlerType()
    {
        TSBSSHSubsystemHandlerType result = TSBSSHSubsystemHandlerType.shtSynchronous;
        result = TSBSSHSubsystemHandlerType.shtSynchronous;
        return result;
    }

    public TElPublicKeySSHSubsystemHandler()
    {
        super(null, true);
    }

    public TElPublicKeySSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed)
    {
        super(Connection, Delayed);
    }

    public TElPublicKeySSHSubsystemHandler(TElSSHTunnelConnection Connection, boolean Delayed, TElSSHPublicKeyServer AServer)
    {
        // Delayed is always passed to the superclass as true, so the given server can be wired in
        // before run is called here for a non-delayed handler.
        super(Connection, true);
        // the server replaces the one the inherited constructor made, and the handler is
        // initialized again for it before it runs
        if (AServer != null)
        {
            FServer = AServer;
            initialize();
        }
        if (!Delayed)
            run();
    }

    public TElSSHPublicKeyServer getServer()
    {
        TElSSHPublicKeyServer result = null;
        result = FServer;
        return result;
    }

    public static TElPublicKeySSHSubsystemHandler create__fpcvirtualclassmethod__(Class c)
    {
        TElPublicKeySSHSubsystemHandler result = null;
        result = new TElPublicKeySSHSubsystemHandler();
        return result;
    }

    public static TElPublicKeySSHSubsystemHandler create(Class c)
    {
        PublicKeyCreateNoArgsProc pv = new PublicKeyCreateNoArgsProc();
        TElPublicKeySSHSubsystemHandler result = null;
        ((PublicKeyCreateNoArgsProc)(new PublicKeyCreateNoArgsProc(c , "create__fpcvirtualclassmethod__", new Class[]{Class.class}))).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    public static TElPublicKeySSHSubsystemHandler create__fpcvirtualclassmethod__(Class c, TElSSHTunnelConnection Connection, boolean Delayed)
    {
        TElPublicKeySSHSubsystemHandler result = null;
        result = new TElPublicKeySSHSubsystemHandler(Connection, Delayed);
        return result;
    }

    public static TElPublicKeySSHSubsystemHandler create(Class c, TElSSHTunnelConnection Connection, boolean Delayed)
    {
        PublicKeyCreateConnProc pv = new PublicKeyCreateConnProc();
        TElPublicKeySSHSubsystemHandler result = null;
        ((PublicKeyCreateConnProc)(new PublicKeyCreateConnProc(c , "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElSSHTunnelConnection.class, boolean.class}))).fpcDeepCopy(pv);
        result = pv.invoke(Connection, Delayed);
        return result;
    }

    /**
     * c is bound to this handler type, but the handler is built as this class regardless of c.
     */
    public static TElPublicKeySSHSubsystemHandler create__fpcvirtualclassmethod__(Class<? extends TElPublicKeySSHSubsystemHandler> c, TElSSHTunnelConnection Connection, boolean Delayed, TElSSHPublicKeyServer AServer)
    {
        TElPublicKeySSHSubsystemHandler result = null;
        result = new TElPublicKeySSHSubsystemHandler(Connection, Delayed, AServer);
        return result;
    }

    /**
     * Dispatches through c to the four-argument factory, the only creation path that supplies a
     * server.
     */
    public static TElPublicKeySSHSubsystemHandler create(Class<? extends TElPublicKeySSHSubsystemHandler> c, TElSSHTunnelConnection Connection, boolean Delayed, TElSSHPublicKeyServer AServer)
    {
        PublicKeyCreateConnServerProc pv = new PublicKeyCreateConnServerProc();
        TElPublicKeySSHSubsystemHandler result = null;
        ((PublicKeyCreateConnServerProc)(new PublicKeyCreateConnServerProc(c , "create__fpcvirtualclassmethod__", new Class[]{Class.class, TElSSHTunnelConnection.class, boolean.class, TElSSHPublicKeyServer.class}))).fpcDeepCopy(pv);
        result = pv.invoke(Connection, Delayed, AServer);
        return result;
    }


    /**
     * Procedure-variable wrapper whose invoke casts the factory's result to this handler type; the
     * two wrappers below differ only in the arguments passed.
     */
    final private static class PublicKeyCreateNoArgsProc extends FpcBaseProcVarType
    {
        public PublicKeyCreateNoArgsProc(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public PublicKeyCreateNoArgsProc(TMethod meth)
        {
            super(meth);
        }

        public PublicKeyCreateNoArgsProc()
        {
            super();
        }

        public final TElPublicKeySSHSubsystemHandler invoke()
        {
            TElPublicKeySSHSubsystemHandler result = null;
            result = (TElPublicKeySSHSubsystemHandler)super.invokeObjectFunc(new Object[]{});
            return result;
        }

    }

    final private static class PublicKeyCreateConnProc extends FpcBaseProcVarType
    {
        public PublicKeyCreateConnProc(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public PublicKeyCreateConnProc(TMethod meth)
        {
            super(meth);
        }

        public PublicKeyCreateConnProc()
        {
            super();
        }

        public final TElPublicKeySSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed)
        {
            TElPublicKeySSHSubsystemHandler result = null;
            result = (TElPublicKeySSHSubsystemHandler)super.invokeObjectFunc(new Object[]{Connection, Delayed});
            return result;
        }

    }

    final private static class PublicKeyCreateConnServerProc extends FpcBaseProcVarType
    {
        public PublicKeyCreateConnServerProc(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public PublicKeyCreateConnServerProc(TMethod meth)
        {
            super(meth);
        }

        public PublicKeyCreateConnServerProc()
        {
            super();
        }

        public final TElPublicKeySSHSubsystemHandler invoke(TElSSHTunnelConnection Connection, boolean Delayed, TElSSHPublicKeyServer AServer)
        {
            TElPublicKeySSHSubsystemHandler result = null;
            result = (TElPublicKeySSHSubsystemHandler)super.invokeObjectFunc(new Object[]{Connection, Delayed, AServer});
            return result;
        }

    }

    /**
     * Casting to the unchecked type parameter lets any Throwable, checked or not, be thrown
     * without a throws clause; the declared RuntimeException return is never reached but lets
     * callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
    {
        throw (T)throwable;
    }
}
