/*
 * Runs the listening socket for local port forwarding on its own thread. execute binds and listens
 * on FAddress and FPort, records the bound port and IPv6 use, fires FOnListeningStarted, then
 * accepts in a loop until terminated. Each accepted socket goes through the owner forwarding's
 * intercept, then that forwarding's OnAccept handler, then a tick-counter check. If it is still
 * not rejected it is passed to this thread's FOnAccept; otherwise it is closed. The listening
 * socket is closed in a finally block, and when FOwner is set the session's
 * onServerThreadTerminate is called on every exit path, including failure.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElThread;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElSSHLPFListeningThread extends TElThread {
    TElSocket FSocket;
    String FAddress;
    int FPort;
    TSBSSHLPFAcceptEvent FOnAccept;
    TNotifyEvent FOnListeningStarted;
    TElSSHForwardingSession FOwner;
    boolean FListeningStarted;
    /**
     * Port actually listened on: FPort when it is nonzero, otherwise the port the socket reports
     * after bind.
     */
    int FBoundPort;
    TElSSHTunnelState FState;
    /**
     * FUseIPv6 is the requested setting; FUsingIPv6 is what the socket reports after bind and
     * listen.
     */
    boolean FUseIPv6;
    boolean FUsingIPv6;

    protected void execute() {
        TSBBoolean Reject = new TSBBoolean();
        TSBObject Ref = new TSBObject();
        TElSocket AccSocket = null;


        Label1: {
            try {
                // Listen address, port and IPv6 choice must be set before bind reads them.
                FSocket.setListenAddress(FAddress);
                FSocket.setListenPort(FPort);
                FSocket.setUseIPv6(FUseIPv6);

                try {
                    // Any nonzero return from bind or listen becomes an EElSSHForwardingError, so
                    // both failures go through the handler below.
                    if (FSocket.bind() != 0) {
                        throw new EElSSHForwardingError("Failed to bind server socket");
                    }

                    if (FSocket.listen() != 0) {
                        throw new EElSSHForwardingError("Failed to bind server socket");
                    }

                    // For example, FPort 8080 gives FBoundPort 8080, while FPort 0 takes whatever
                    // getBoundPort reports for the socket.
                    if (FPort != 0) {
                        FBoundPort = FPort;
                    } else {
                        FBoundPort = FSocket.getBoundPort();
                    }

                    FUsingIPv6 = FSocket.getUsingIPv6();
                } catch (Exception e) {
                    // When the default handler does not claim the error, the owner session records
                    // non-fatal code 24578, the thread terminates, and the break skips the accept
                    // loop and goes straight to the termination notice at the end; otherwise the
                    // exception is rethrown.
                    if (!SBUtils.defaultExceptionHandler(e)) {
                        if (FOwner != null) {
                            FOwner.FLastNonFatalError = 24578;
                            FOwner.FNonFatalError = true;
                        }

                        terminate();
                        break Label1;
                    }

                    throw e;
                }

                // The event fires only when a handler is assigned; FListeningStarted is set after
                // it returns.
                if (FOnListeningStarted.method.code != null) {
                    FOnListeningStarted.invoke(this);
                }

                FListeningStarted = true;

                try {
                    try {
                        while (!getTerminated()) {
                            AccSocket = null;
                            // The timeout of 2000 lets the loop re-check getTerminated regularly;
                            // when nothing arrives Ref.value is null and the iteration does
                            // nothing.
                            FSocket.accept(2000, Ref);
                            AccSocket = (TElSocket) Ref.value;
                            // Accepted sockets are processed only when this thread has an accept
                            // handler assigned.
                            if (AccSocket != null && FOnAccept.method.code != null) {
                                // Reject starts false for each socket; the intercept result then
                                // replaces it, and the default TElSSHForwardingIntercept.accept
                                // returns false.
                                TSBBoolean.assign(false).fpcDeepCopy(Reject);
                                if (FOwner != null && FOwner.FOwner != null) {
                                    if (FOwner.FOwner.FIntercept != null) {
                                        FOwner.FOwner.FIntercept.accept(AccSocket).fpcDeepCopy(Reject);
                                    }

                                    // The forwarding's OnAccept is consulted only when the
                                    // intercept did not reject; it receives Reject and may set it.
                                    if (TSBBoolean.not(Reject) && FOwner.FOwner instanceof TElSSHLocalPortForwarding && ((TElSSHLocalPortForwarding) FOwner.FOwner).FOnAccept.method.code != null) {
                                        ((TElSSHLocalPortForwarding) FOwner.FOwner).FOnAccept.invoke(FOwner.FOwner, AccSocket, Reject);
                                    }
                                }

                                // Version/user check: reject the connection when tickCounter() does not allow it
                                if ((SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) && !SBSSHForwarding.tickCounter()) {
                                    // This check runs after both handlers, so it can reject a
                                    // socket they accepted.
                                    TSBBoolean.assign(true).fpcDeepCopy(Reject);
                                }

                                // An accepted socket passes to this thread's FOnAccept handler; a
                                // rejected one is closed here.
                                if (TSBBoolean.not(Reject)) {
                                    FOnAccept.invoke(this, AccSocket);
                                } else {
                                    try {
                                        AccSocket.close(true);
                                    } catch (Exception e) {
                                        if (!SBUtils.defaultExceptionHandler(e)) {
                                            // A close failure that the default handler does not
                                            // claim is skipped, and the loop moves on to the next
                                            // accept.
                                            continue;
                                        }

                                        throw e;
                                    }
                                }
                            }
                        }
                    } finally {
                        // The listening socket is closed whether the loop ends by termination or
                        // by an exception.
                        FSocket.close(true);
                    }
                } catch (Exception e) {
                    // Unlike the bind step, loop exceptions are dropped unless the default handler
                    // returns true, in which case they are rethrown.
                    if (SBUtils.defaultExceptionHandler(e)) {
                        throw e;
                    }
                }
            } catch (Throwable e) {
                // On an escaping exception the session is still told the thread ended before the
                // exception propagates; the normal path and the bind-failure break reach the call
                // after the block instead.
                if (FOwner != null) {
                    ((TElSSHLocalPortForwardingSession) FOwner).onServerThreadTerminate(this);
                }

                throw e;
            }
        }

        if (FOwner != null) {
            ((TElSSHLocalPortForwardingSession) FOwner).onServerThreadTerminate(this);
        }
    }

    /**
     * Passes true to the base constructor as CreateSuspended, so the thread does not run until
     * resumed; the socket is created here but configured only in execute.
     */
    public TElSSHLPFListeningThread(TElSSHForwardingSession Owner, String Address, int Port, boolean UseIPv6) {
        super(true);
        this.FOnAccept = new TSBSSHLPFAcceptEvent();
        this.FOnListeningStarted = new TNotifyEvent();
        this.FOwner = Owner;
        this.FAddress = Address;
        this.FPort = Port;
        this.FUseIPv6 = UseIPv6;
        this.FSocket = new TElSocket();
        this.FSocket.setSocketType(0);
    }

    /**
     * freeAndNil works through a one-element array, and FSocket takes back whatever value it
     * leaves there.
     */
    public void Destroy() {
        Object[] os = new Object[1];
        os[0] = this.FSocket;
        SBUtils.freeAndNil(os);
        this.FSocket = (TElSocket)os[0];
        super.Destroy();
    }

    /**
     * The event accessors copy with fpcDeepCopy in the same way as TElSSHLocalPortForwarding.
     */
    public TSBSSHLPFAcceptEvent getOnAccept() {
        TSBSSHLPFAcceptEvent result = new TSBSSHLPFAcceptEvent();

        this.FOnAccept.fpcDeepCopy(result);

        return result;
    }

    public void setOnAccept(TSBSSHLPFAcceptEvent value) {
        value.fpcDeepCopy(this.FOnAccept);
    }

    public TNotifyEvent getOnListeningStarted() {
        TNotifyEvent result = new TNotifyEvent();

        this.FOnListeningStarted.fpcDeepCopy(result);

        return result;
    }

    public void setOnListeningStarted(TNotifyEvent value) {
        value.fpcDeepCopy(this.FOnListeningStarted);
    }

    /**
     * This constructor and the next one create only the event holders and leave FSocket, FOwner
     * and FAddress unset.
     */
    public TElSSHLPFListeningThread() {
        this.FOnAccept = new TSBSSHLPFAcceptEvent();
        this.FOnListeningStarted = new TNotifyEvent();
    }

    public TElSSHLPFListeningThread(boolean CreateSuspended) {
        super(CreateSuspended);
        this.FOnAccept = new TSBSSHLPFAcceptEvent();
        this.FOnListeningStarted = new TNotifyEvent();
    }

    /**
     * Builds the thread with the given flag and resumes it at once when CreateSuspended is false.
     */
    public static TElSSHLPFListeningThread create__fpcvirtualclassmethod__(Class<? extends TElSSHLPFListeningThread> c, boolean CreateSuspended) {
        TElSSHLPFListeningThread result = null;

        result = new TElSSHLPFListeningThread(CreateSuspended);
        if (!CreateSuspended)
            result.resume();

        return result;
    }

    /**
     * Resolves create__fpcvirtualclassmethod__ by name on class c through FpcBaseProcVarType and
     * invokes it reflectively, casting the result back to this type.
     */
    public static TElSSHLPFListeningThread create(Class<? extends TElSSHLPFListeningThread> c, boolean CreateSuspended) {
        final class VirtualCreateProcVar extends FpcBaseProcVarType
        {

        	public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes) {
        		super(inst, methodName, argTypes);
        	}

        	public VirtualCreateProcVar(TMethod meth) {
        		super(meth);
        	}

        	public VirtualCreateProcVar() {
        		super();
        	}

        	public final TElSSHLPFListeningThread invoke(boolean CreateSuspended) {
        		TElSSHLPFListeningThread result = null;

      			result = (TElSSHLPFListeningThread)invokeObjectFunc(new Object[]{new Boolean(CreateSuspended)});

        		return result;
        	}


      	}

        TElSSHLPFListeningThread result = null;

        VirtualCreateProcVar pv = new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, boolean.class});

        result = pv.invoke(CreateSuspended);

        return result;
    }

}
