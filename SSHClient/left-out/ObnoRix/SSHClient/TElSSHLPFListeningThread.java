/*
 * Runs a listening socket on its own thread and hands each accepted connection to an accept
 * handler. The four-argument constructor records the address, port and IPv6 choice and creates the
 * socket. execute binds and listens, fires the listening-started handler, then calls a timed
 * accept in a loop until the thread is terminated. Each accepted socket passes through the owner's
 * intercept and the forwarding object's accept handler, either of which may reject it; rejected
 * sockets are closed, and the rest go to this thread's accept handler. On exit the listening
 * socket is closed and the owning session is notified.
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

public class TElSSHLPFListeningThread extends TElThread 
{
    /**
     * Listening socket owned by this thread, created in the four-argument constructor and freed in
     * Destroy.
     */
    TElSocket FSocket;
    String FAddress;
    int FPort;
    TSBSSHLPFAcceptEvent FOnAccept;
    TNotifyEvent FOnListeningStarted;
    TElSSHForwardingSession FOwner;
    boolean FListeningStarted;
    /**
     * Port actually listened on: FPort when it is nonzero, otherwise the port the socket reports
     * after binding, e.g. FPort 0 takes whatever getBoundPort returns.
     */
    int FBoundPort;
    TElSSHTunnelState FState;
    boolean FUseIPv6;
    /**
     * Whether the bound socket ended up using IPv6, read back after listen, as opposed to
     * FUseIPv6, which is only the request.
     */
    boolean FUsingIPv6;
    
    protected void execute()
    {
    	
        TElSocket AccSocket = null;
        TSBObject Ref = new TSBObject();
        TSBBoolean Reject =new TSBBoolean();
        
        try
        {
            // Address, port and IPv6 choice must be set before bind, since bind and listen use
            // them.
            FSocket.setListenAddress(FAddress);
            FSocket.setListenPort(FPort);
            FSocket.setUseIPv6(FUseIPv6);
            try
            {
                // A nonzero result from bind or from listen becomes an exception, so the catch
                // below handles both failures the same way.
                if (FSocket.bind() != 0)
                    throw new EElSSHForwardingError("Failed to bind server socket");
                if (FSocket.listen() != 0)
                    throw new EElSSHForwardingError("Failed to bind server socket");
                if (FPort != 0)
                    FBoundPort = FPort;
                else
                    FBoundPort = FSocket.getBoundPort();
                FUsingIPv6 = FSocket.getUsingIPv6();
            }
            catch(Exception __Exception12)
            {
            	// A true result from defaultExceptionHandler means rethrow; otherwise the owner
            	// gets a non-fatal error code and flag, and the thread ends without signalling
            	// that listening started.
            	if (!SBUtils.defaultExceptionHandler(__Exception12)){
            	if (FOwner != null)
                {
                    FOwner.FLastNonFatalError = 24578;
                    FOwner.FNonFatalError = true;
                }

                terminate();
                return;
            	}
            	 else throw __Exception12;
            }
            // The started handler is invoked only when one is assigned, tested through its code
            // pointer.
            if (FOnListeningStarted.method.code != null)
            {
            	FOnListeningStarted.invoke(this);
            }
            
            // Set only after bind, listen and the started handler have all completed.
            FListeningStarted = true;
            try
            {
                try
                {
                    while (true)
                    { 
                    	// Termination is checked once per pass, so a terminate request is seen
                    	// only after the current timed accept returns.
                    	if (getTerminated()) 
                    		 break;
                        AccSocket = null;
                        // Waits up to the 2000 timeout and returns any accepted socket through
                        // Ref; a null value means there is nothing to handle on this pass.
                        FSocket.accept(2000,Ref);
                        AccSocket = (TElSocket) Ref.value;
                        // Accepted connections are processed only when this thread's accept
                        // handler is assigned.
                        if (AccSocket != null && FOnAccept.method.code != null)
                        {
                            //  here should be connection-based FIntercept, not server-based!
                        	TSBBoolean.assign(false).fpcDeepCopy(Reject);
                        	if (FOwner != null && FOwner.FOwner != null)
                            {
                                if (FOwner.FOwner.FIntercept != null)
                                    FOwner.FOwner.FIntercept.accept(AccSocket).fpcDeepCopy(Reject);
                                // The forwarding handler runs only when the intercept has not
                                // rejected, and only if the owner's owner is a
                                // TElSSHLocalPortForwarding with a handler assigned.
                                if (TSBBoolean.not(Reject) && FOwner.FOwner instanceof TElSSHLocalPortForwarding &&
                                    ((TElSSHLocalPortForwarding)FOwner.FOwner).FOnAccept.method.code != null)
                                    ((TElSSHLocalPortForwarding)FOwner.FOwner).FOnAccept.invoke(FOwner.FOwner, AccSocket, (TSBBoolean)Reject);
                            }
                            // When the version is nonzero or the user name and company name
                            // differ, a false result from tickCounter forces rejection whatever
                            // the handlers decided.
                            if (SBUtils.getVersion() != 0 ||
                                system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName())!=0)
                            {
                            	if (!SBSSHForwarding.tickCounter())
                            	TSBBoolean.assign(true).fpcDeepCopy(Reject)  ;
                            }
                            // A rejected socket is closed; a close error is rethrown only when
                            // defaultExceptionHandler returns true, otherwise it is ignored and
                            // the loop continues.
                            if (!TSBBoolean.not(Reject))
                            {
                            	try
                                {
                                    AccSocket.close(true);
                                }
                                catch(Exception __Exception13)
                                {
                                	if (SBUtils.defaultExceptionHandler(__Exception13))
                                		throw __Exception13;
                                }

                            }
                            else
                            	FOnAccept.invoke(this, AccSocket);
                        }
                    }
                }
                finally
                {
                    // Closes the listening socket on every exit from the loop, whether by
                    // termination or by exception.
                    FSocket.close(true);
                }
            }
            catch(Exception __Exception14)
            {
            	if (SBUtils.defaultExceptionHandler(__Exception14))
            		throw __Exception14;
            }
        }
        finally
        {
        	// Runs on every exit, including bind failure, so the owning session, cast to a local
        	// port forwarding session, is told the thread ended.
        	if (FOwner != null) ((TElSSHLocalPortForwardingSession)FOwner).onServerThreadTerminate(this);
        }  
    }
    
    /**
     * Starts the thread suspended through super(true); nothing is bound until execute runs.
     */
    public TElSSHLPFListeningThread(TElSSHForwardingSession Owner, String Address, int Port, boolean UseIPv6)
    {
        super(true);
        FOnAccept = new TSBSSHLPFAcceptEvent();
        FOnListeningStarted = new TNotifyEvent();

        FOwner = Owner;
        FAddress = Address;
        FPort = Port;
        FUseIPv6 = UseIPv6;

        FSocket = new TElSocket();
        FSocket.setSocketType(0);

    }
    
    @Override
    public void Destroy()
    {
        // freeAndNil works on an array slot, so the socket is wrapped in an array, freed, and the
        // field takes back the slot's value.
        Object[] os = new Object[]{FSocket};
        SBUtils.freeAndNil(os);
        FSocket = (TElSocket) os[0];
        super.Destroy();
    }

    /**
     * Like the CreateSuspended constructor, this one only allocates the handler holders; it
     * creates no socket and sets no address or port.
     */
    public TElSSHLPFListeningThread()
    {
        FOnAccept = new TSBSSHLPFAcceptEvent();
        FOnListeningStarted = new TNotifyEvent();
    }
    
    
    /**
     * Procedure-variable wrapper that create uses to call the class method by name and cast the
     * object it returns.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType
	{
	    public CreateProcVar(Object inst, String methodName, Class<?>[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
	
	    public CreateProcVar(TMethod meth)
	    {
	    	super(meth);
	    }
	    
	    public CreateProcVar()
	    {
	    	
		}
	    public final TElSSHLPFListeningThread invoke(boolean CreateSuspended)
		{
	    	TElSSHLPFListeningThread result = null;
			
			Object[] o = new Object[]{CreateSuspended};
			result = (TElSSHLPFListeningThread)invokeObjectFunc(o);
			return result;
	    	 
		}	
    }
    
    public TElSSHLPFListeningThread(boolean CreateSuspended)
    {
        super(CreateSuspended);
        FOnAccept = new TSBSSHLPFAcceptEvent();
        FOnListeningStarted = new TNotifyEvent();
    }
    
    /**
     * Builds the thread with the given suspension flag and resumes it at once when it was not
     * created suspended.
     */
    public static  TElSSHLPFListeningThread create__fpcvirtualclassmethod__(java.lang.Class<?extends TElSSHLPFListeningThread> Self, boolean CreateSuspended)
    {
        Object __Result = null;
        
        __Result = new TElSSHLPFListeningThread(CreateSuspended );
        if (!CreateSuspended)
            __Result.resume();
        return (TElSSHLPFListeningThread)__Result;
    }
    
    /**
     * Binds a procedure variable to create__fpcvirtualclassmethod__ on Self and invokes it, so
     * construction goes through that named method rather than a direct new.
     */
    public  static TElSSHLPFListeningThread create(Class<? extends TElSSHLPFListeningThread> Self, boolean CreateSuspended)
    {
    	TElSSHLPFListeningThread result = null;
    	CreateProcVar cr = new CreateProcVar();
    	((CreateProcVar)(new CreateProcVar(Self, "create__fpcvirtualclassmethod__",new Class[]{java.lang.Class.class,  boolean.class}))).fpcDeepCopy(cr);
    	result = cr.invoke(CreateSuspended);
    	return result;
    }
    
    /**
     * Returns a deep copy, so changing the returned event does not alter the handler the thread
     * calls.
     */
    public TSBSSHLPFAcceptEvent getOnAccept()
    {
        TSBSSHLPFAcceptEvent result = new TSBSSHLPFAcceptEvent();

        ((FpcBaseProcVarType)FOnAccept).fpcDeepCopy(result);

        return result;
    }

    /**
     * Copies into the existing field instead of replacing it, keeping the object that execute
     * tests through method.code.
     */
    public void setOnAccept(TSBSSHLPFAcceptEvent value)
    {
        value.fpcDeepCopy(FOnAccept);
    }

    public TNotifyEvent getOnListeningStarted()
    {
        TNotifyEvent result = new TNotifyEvent();

        ((FpcBaseProcVarType)FOnListeningStarted).fpcDeepCopy(result);

        return result;
    }

    public void setOnListeningStarted(TNotifyEvent value)
    {
        value.fpcDeepCopy(FOnListeningStarted);
    }
 
    static
    {
        fpc_init_typed_consts_helper();
    }
	
    public static void fpc_init_typed_consts_helper()
    {

    }
}
