/*
 * Runs a loop on its own thread that accepts connections on FSocket until the thread is
 * terminated, asking the OnNewConnection handler whether to reject each one. Rejected sockets are
 * closed and freed here. Accepted ones are left to the handler and are no longer tracked once the
 * loop moves on. When the loop ends, normally or by an exception, the listening socket is closed
 * and then OnClose fires. FSocket must be set through setSocket before execute runs, and Destroy
 * frees it.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElThread;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElSimpleFTPSServerListeningThread extends TElThread 
{

    /**
     * Owned by the thread: it is closed when execute ends and freed in Destroy.
     */
    protected TElSocket FSocket;
    protected TElSimpleFTPSServer FOwner;
    protected TSBSimpleFTPSListenerNewConnectionEvent FOnNewConnection;
    protected TNotifyEvent FOnClose;
    /**
     * The socket just accepted. It is shared with the handler through doNewConnection and cleared
     * at the start of each loop pass.
     */
    protected TElSocket FNewSocket;
    /**
     * Passed to the handler as a mutable flag the handler can set to true to have the connection
     * closed.
     */
    protected TSBBoolean FReject;

    /**
     * Callers must assign FNewSocket and reset FReject first, and execute does both before calling
     * it.
     */
    protected final void doNewConnection()
    {
        if (FOnNewConnection.method.code != null)
            FOnNewConnection.invoke(this, FNewSocket, FReject);
    }

    protected void execute()
    {
        TSBObject Ref = new TSBObject();

        try
        {
            try
            {
                while (!getTerminated())
                {
                    FNewSocket = null;
                    // When Ref.value comes back null, the pass does nothing more than sleep and
                    // check getTerminated again.
                    FSocket.accept(1,Ref);
                    FNewSocket = (TElSocket) Ref.value;
                    if (FNewSocket != null)
                    {
                        TSBBoolean.assign(false).fpcDeepCopy(FReject);
                        /* without a handler every incoming connection is rejected */
                        if (FOnNewConnection.method.code == null)
                            TSBBoolean.assign(true).fpcDeepCopy(FReject);
                        else
                            doNewConnection();
                        // Errors while closing a rejected socket go to defaultExceptionHandler,
                        // and the loop continues unless that handler asks for a rethrow.
                        try
                        {
                            if (TSBBoolean.assign(FReject))
                            {
                                FNewSocket.close(true);

                                {
                                    Object[] pp = new Object[1];
                                    pp[0] = FNewSocket;
                                    SBUtils.freeAndNil(pp);
                                    FNewSocket = (TElSocket) pp[0];
                                }

                            }
                        }
                        catch (Exception e)
                        {
                            if (SBUtils.defaultExceptionHandler(e))
                                throw e;
                        }
                    }

                    // The short pause between passes keeps the loop from spinning when accept
                    // yields nothing.
                    SBThreading.sleep(1);
                }

            }
            finally
            {
                // Runs even when the loop exits through an exception, so the listening socket is
                // closed before the outer handler runs and before OnClose.
                FSocket.close(true);
            }
        }
        catch (Exception e)
        {
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
        }
        finally
        {
            // Fires on every exit path, after the listening socket has been closed.
            if (FOnClose.method.code != null)
                FOnClose.invoke(this);
        }
    }

    /**
     * The base constructor always receives true, whatever CreateSuspended holds. The event holders
     * are created empty so execute can read method.code without a null check.
     */
    public TElSimpleFTPSServerListeningThread(boolean CreateSuspended)
    {
        super(true);
        FOnNewConnection = new TSBSimpleFTPSListenerNewConnectionEvent();
        FOnClose = new TNotifyEvent();
        FReject = new TSBBoolean();
        FOwner = null;
    }

    public TElSimpleFTPSServerListeningThread(TElSimpleFTPSServer Owner)
    {
        super(true);
        FOnNewConnection = new TSBSimpleFTPSListenerNewConnectionEvent();
        FOnClose = new TNotifyEvent();
        FReject = new TSBBoolean();
        FOwner = Owner;
    }

    /**
     * freeAndNil takes the socket through a one-element array, and whatever it leaves in that slot
     * is written back to FSocket before the base Destroy runs.
     */
    @Override
    public void Destroy()
    {
        {
            Object[] pp = new Object[1];
            pp[0] = FSocket;
            SBUtils.freeAndNil(pp);
            FSocket = (TElSocket) pp[0];
        }

        super.Destroy();
    }

    public TElSocket getSocket()
    {
        TElSocket result = null;
        result = FSocket;
        return result;
    }

    public void setSocket(TElSocket Value) { FSocket = Value; }

    /**
     * Returns a deep copy, so changing the result does not affect the thread; use
     * setOnNewConnection to change the handler.
     */
    public TSBSimpleFTPSListenerNewConnectionEvent getOnNewConnection()
    {
        TSBSimpleFTPSListenerNewConnectionEvent result = null;
        result = new TSBSimpleFTPSListenerNewConnectionEvent();
        FOnNewConnection.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies into the existing holder instead of replacing it, so the object execute reads stays
     * the same. Value must not be null.
     */
    public void setOnNewConnection(TSBSimpleFTPSListenerNewConnectionEvent Value) { Value.fpcDeepCopy(FOnNewConnection); }

    public TNotifyEvent getOnClose()
    {
        TNotifyEvent result = null;
        result = new TNotifyEvent();
        FOnClose.fpcDeepCopy(result);
        return result;
    }

    public void setOnClose(TNotifyEvent Value) { Value.fpcDeepCopy(FOnClose); }

    /**
     * FOwner is left null here, as it is in the CreateSuspended constructor.
     */
    public TElSimpleFTPSServerListeningThread()
    {
        FOnNewConnection = new TSBSimpleFTPSListenerNewConnectionEvent();
        FOnClose = new TNotifyEvent();
        FReject = new TSBBoolean();
    }

    public static TElSimpleFTPSServerListeningThread create__fpcvirtualclassmethod__(Class<? extends TElSimpleFTPSServerListeningThread> SelfClass, boolean CreateSuspended)
    {
        TElSimpleFTPSServerListeningThread result = null;
        result = new TElSimpleFTPSServerListeningThread(CreateSuspended);
        return result;
    }

    /**
     * Looks up create__fpcvirtualclassmethod__ taking a Class and a boolean on SelfClass by name,
     * then calls it with CreateSuspended as the single argument.
     */
    public static TElSimpleFTPSServerListeningThread create(Class<? extends TElSimpleFTPSServerListeningThread> SelfClass, boolean CreateSuspended)
    {
        CreateSuspendedProcVar pv = new CreateSuspendedProcVar();
        TElSimpleFTPSServerListeningThread result = null;
        Class[] argTypes = new Class[2];
        argTypes[0] = Class.class;
        argTypes[1] = boolean.class;
        /* dispatch to the virtual constructor of the given class by reflection */
        new CreateSuspendedProcVar(SelfClass, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke(CreateSuspended);
        return result;
    }

    public static TElSimpleFTPSServerListeningThread create__fpcvirtualclassmethod__(Class<? extends TElSimpleFTPSServerListeningThread> SelfClass, TElSimpleFTPSServer Owner)
    {
        TElSimpleFTPSServerListeningThread result = null;
        result = new TElSimpleFTPSServerListeningThread(Owner);
        return result;
    }

    /**
     * Same reflective path as above, selecting the overload that takes an owner.
     */
    public static TElSimpleFTPSServerListeningThread create(Class<? extends TElSimpleFTPSServerListeningThread> SelfClass, TElSimpleFTPSServer Owner)
    {
        CreateOwnerProcVar pv = new CreateOwnerProcVar();
        TElSimpleFTPSServerListeningThread result = null;
        Class[] argTypes = new Class[2];
        argTypes[0] = Class.class;
        argTypes[1] = TElSimpleFTPSServer.class;
        /* dispatch to the virtual constructor of the given class by reflection */
        new CreateOwnerProcVar(SelfClass, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke(Owner);
        return result;
    }

    /**
     * Callable wrapper that returns a listening thread for a boolean argument; CreateOwnerProcVar
     * below does the same for an owner argument.
     */
    private static final class CreateSuspendedProcVar extends FpcBaseProcVarType
    {
        public CreateSuspendedProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateSuspendedProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateSuspendedProcVar()
        {
        }

        public final TElSimpleFTPSServerListeningThread invoke(boolean CreateSuspended)
        {
            TElSimpleFTPSServerListeningThread result = null;
            Object[] args = new Object[1];
            args[0] = CreateSuspended;
            result = (TElSimpleFTPSServerListeningThread) invokeObjectFunc(args);
            return result;
        }
    }

    private static final class CreateOwnerProcVar extends FpcBaseProcVarType
    {
        public CreateOwnerProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateOwnerProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateOwnerProcVar()
        {
        }

        public final TElSimpleFTPSServerListeningThread invoke(TElSimpleFTPSServer Owner)
        {
            TElSimpleFTPSServerListeningThread result = null;
            Object[] args = new Object[1];
            args[0] = Owner;
            result = (TElSimpleFTPSServerListeningThread) invokeObjectFunc(args);
            return result;
        }
    }


}
