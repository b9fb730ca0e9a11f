/*
 * Runs a background accept loop on a listening socket until the thread is terminated. Each
 * accepted socket goes to the new-connection handler, which can reject it through a shared flag; a
 * rejected socket is closed and freed. When the loop ends, whether by termination or exception,
 * the listening socket is closed and then the close handler runs. The socket must be supplied with
 * setSocket before the thread runs. Handlers are copied in and out by the accessors, and the
 * static create methods build instances through a procedure variable resolved by name.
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
	protected TElSocket FSocket;
	protected TElSimpleFTPSServer FOwner;
	/**
	 * Holds the handler by value; execute tests its method code for null to decide whether any
	 * handler is assigned.
	 */
	protected TSBSimpleFTPSListenerNewConnectionEvent FOnNewConnection = new TSBSimpleFTPSListenerNewConnectionEvent();
	protected TNotifyEvent FOnClose = new TNotifyEvent();
	/**
	 * Socket currently offered to the handler; cleared at the start of each pass so a stale socket
	 * is never offered twice.
	 */
	protected TElSocket FNewSocket;
	/**
	 * Shared with the handler, which receives this same object and may set it to true to refuse
	 * the connection.
	 */
	protected TSBBoolean FReject = new TSBBoolean();

	protected final void doNewConnection() {
		if (FOnNewConnection.method.code != null)
		{
			FOnNewConnection.invoke(this, FNewSocket, FReject);
		}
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
					// Ref receives the accepted socket, if any; a null value means nothing was
					// accepted this pass, and the loop goes back to check termination.
					FSocket.accept(1, Ref);
					FNewSocket = (TElSocket)(Ref.value);
					if (FNewSocket != null)
					{
						// Reset before each connection so a rejection from an earlier pass does
						// not carry over.
						TSBBoolean.assign(false).fpcDeepCopy(FReject);				
						// without a handler every incoming connection is rejected
						if (FOnNewConnection.method.code == null)
						{
							TSBBoolean.assign(true).fpcDeepCopy(FReject);
						} 
						else
						{
							doNewConnection();
						}
						try 
						{
							// A socket that is not rejected is left to the handler, since the next
							// pass drops this reference.
							if (TSBBoolean.assign(FReject))
							{
								FNewSocket.close(true);
								// freeAndNil takes a one-element array so it can clear the
								// reference, and reading os[0] back nulls FNewSocket.
								Object[] os = new Object[1];
								os[0] = FNewSocket;
								SBUtils.freeAndNil(os);
								FNewSocket = (TElSocket)os[0];
							}
						} 
						catch (Exception e)
						{
								// Errors while discarding a rejected socket are rethrown only when
								// defaultExceptionHandler returns true; otherwise the loop
								// continues.
								if (SBUtils.defaultExceptionHandler(e))
									throw e;
						}
					}
					SBThreading.sleep(1);
				}
			}
			finally
			{
				// Runs before the outer catch, so the listening socket is closed even when the
				// loop ends with an exception.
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
			// Fires after the listening socket is closed, including when an exception is rethrown
			// from the catch above.
			if (FOnClose.method.code != null)
			{
				FOnClose.invoke(this);
			}
		}
	}
	
	public TElSimpleFTPSServerListeningThread(boolean CreateSuspended) {
		super(true);
		FOwner = null;
		new TSBSimpleFTPSListenerNewConnectionEvent().fpcDeepCopy(FOnNewConnection);
		new TNotifyEvent().fpcDeepCopy(FOnClose);
	}
		
	public TElSimpleFTPSServerListeningThread(TElSimpleFTPSServer Owner) {
		super(true);
		FOwner = Owner;
		new TSBSimpleFTPSListenerNewConnectionEvent().fpcDeepCopy(FOnNewConnection);
		new TNotifyEvent().fpcDeepCopy(FOnClose);
	}
	
	@Override
	public void Destroy() 
	{
		// The listening socket is owned by this thread: it is freed and the field nulled before
		// base destruction.
		Object[] os = new Object[1];
		os[0] = FSocket;
		SBUtils.freeAndNil(os);
		FSocket = (TElSocket)os[0];
		super.Destroy();
	}
	
	public TElSocket getSocket() 
	{
		TElSocket result = null;
		result = FSocket;
		return result;
	}
	
	public void setSocket(TElSocket newValue) 
	{
		FSocket = newValue;
	}
	
	public TSBSimpleFTPSListenerNewConnectionEvent getOnNewConnection() 
	{
		// Returns a copy, so changing the result does not alter the stored handler.
		TSBSimpleFTPSListenerNewConnectionEvent result = new TSBSimpleFTPSListenerNewConnectionEvent();
		FOnNewConnection.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnNewConnection(TSBSimpleFTPSListenerNewConnectionEvent newValue) 
	{
		// Copies into the existing field rather than storing newValue, so newValue must not be
		// null.
		newValue.fpcDeepCopy(FOnNewConnection);
	}
	
	public TNotifyEvent getOnClose() 
	{
		TNotifyEvent result = new TNotifyEvent();
		FOnClose.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnClose(TNotifyEvent newValue) 
	{
		newValue.fpcDeepCopy(FOnClose);
	}
		
	public static TElSimpleFTPSServerListeningThread create__fpcvirtualclassmethod__(Class<? extends TElSimpleFTPSServerListeningThread> cls, boolean CreateSuspended) 
	{
		@SuppressWarnings("unused")
		Object t = null;
		return new TElSimpleFTPSServerListeningThread(CreateSuspended);
	}
	
	public static TElSimpleFTPSServerListeningThread create(Class<? extends TElSimpleFTPSServerListeningThread> cls, boolean CreateSuspended) 
	{
		// Binds create__fpcvirtualclassmethod__ with a (Class, boolean) signature by name on cls,
		// then calls it and casts the result.
		CreatePv pv = new CreatePv();
		@SuppressWarnings("unused")
		Object t = null;
		// resolved by name on the given class
		new CreatePv(cls, "create__fpcvirtualclassmethod__", new Class[]{ Class.class, boolean.class }).fpcDeepCopy(pv);
		return pv.invoke(CreateSuspended);
	}
	
	public static TElSimpleFTPSServerListeningThread create__fpcvirtualclassmethod__(Class<? extends TElSimpleFTPSServerListeningThread> cls, TElSimpleFTPSServer Owner) 
	{
		@SuppressWarnings("unused")
		Object t = null;
		return new TElSimpleFTPSServerListeningThread(Owner);
	}
	
	public static TElSimpleFTPSServerListeningThread create(Class<? extends TElSimpleFTPSServerListeningThread> cls, TElSimpleFTPSServer Owner) 
	{
		CreateOwnerPv pv = new CreateOwnerPv();
		@SuppressWarnings("unused")
		Object t = null;
		new CreateOwnerPv(cls, "create__fpcvirtualclassmethod__", new Class[]{ Class.class, TElSimpleFTPSServer.class }).fpcDeepCopy(pv);
		return pv.invoke(Owner);
	}
	
	/**
	 * Typed wrapper whose invoke casts the bound method's result to this thread class.
	 */
	private static final class CreatePv extends FpcBaseProcVarType
	{
		public CreatePv(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
		
		public CreatePv(TMethod meth) {
			super(meth);
		}
		
		public CreatePv() {
			super();
		}
		
		public final TElSimpleFTPSServerListeningThread invoke(boolean CreateSuspended) {
			TElSimpleFTPSServerListeningThread result = null;
			result = (TElSimpleFTPSServerListeningThread)invokeObjectFunc(new Object[]{ CreateSuspended });
			return result;
		}
	}
	
	private static final class CreateOwnerPv extends FpcBaseProcVarType
	{
		public CreateOwnerPv(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
		
		public CreateOwnerPv(TMethod meth) {
			super(meth);
		}
		
		public CreateOwnerPv() {
			super();
		}
		
		public final TElSimpleFTPSServerListeningThread invoke(TElSimpleFTPSServer Owner) {
			TElSimpleFTPSServerListeningThread result = null;
			result = (TElSimpleFTPSServerListeningThread)invokeObjectFunc(new Object[]{ Owner });
			return result;
		}
	}
	
	public static void fpc_init_typed_consts_helper() {
		return;
	}
	
	/**
	 * Leaves FSocket and FOwner null and the handler fields at their initial empty values.
	 */
	public TElSimpleFTPSServerListeningThread() {
		super();
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}

}
