/*
 * Pumps one forwarded TCP connection over an SSH channel. The thread is given an accepted socket
 * and, before it runs, the tunnel connection. internalExecute wraps both in a builtin
 * TCP-forwarding subsystem handler and runs it until the handler finishes or is told to stop. The
 * handler polls onHandlerTerminateCheck, which reports this thread's terminated flag, so
 * terminating the thread ends the forwarding. The handler is freed when run returns, and the
 * socket when the thread is destroyed.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElSimpleSSHServerForwardingSessionThread extends TElCustomSessionThread
{
	
	/**
	 * Proc-var wrapper used by create to call the bound constructor function with CreateSuspended.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateProcVar(TMethod meth) { super(meth); }
		public CreateProcVar() { super(); }
		public final TElSimpleSSHServerForwardingSessionThread invoke(boolean CreateSuspended) 
		{
			TElSimpleSSHServerForwardingSessionThread result = null;
			result = (TElSimpleSSHServerForwardingSessionThread) invokeObjectFunc(new Object[] {CreateSuspended});
			return result;
		}
	};
	
	public TElSimpleSSHServerForwardingSessionThread()
	{
		
	}
	
	protected TElBuiltinServerTCPForwardingSSHSubsystemHandler FHandler;
	protected TElSSHTunnelConnection FConnection;
	protected TElSocket FSocket;
	/**
	 * Writes the thread's terminated state into Terminate by copying into the caller's holder
	 * rather than replacing the reference, so the handler sees the value.
	 */
	protected final void onHandlerTerminateCheck(TObject Sender, TSBBoolean Terminate)
	{
		TSBBoolean.assign(getTerminated()).fpcDeepCopy(Terminate);
	}
	
	/**
	 * Takes ownership of Socket, which Destroy frees; the thread starts suspended.
	 */
	public TElSimpleSSHServerForwardingSessionThread(TElSocket Socket)
	{
		super(true);
		FSocket = Socket;
	}
	
	@Override
	public void Destroy()
	{
		Object[] tempVar = new Object[1];
		tempVar[0] = FSocket;
		SBUtils.freeAndNil(tempVar);
		FSocket = (TElSocket) tempVar[0];
		super.Destroy();
	}
	
	@Override
	public void internalExecute()
	{
		// setConnection must be called before the thread starts, because the handler is built from
		// FConnection here with Delayed set to true. A thread terminated before it starts (its
		// channel was refused, or its listener ended first) has no connection and just ends.
		if (getTerminated())
			return;
		FHandler = new TElBuiltinServerTCPForwardingSSHSubsystemHandler(FConnection, true);
		FHandler.setSocket(FSocket);
		try
		{
			FHandler.setOnTerminateRequest(new TSBSSHSubsystemHandlerTerminateRequest(this, "onHandlerTerminateCheck", new Class[] {TObject.class, TSBBoolean.class}));
			// Blocks until the handler's forwarding ends.
			FHandler.run();
			
		} finally
		{
			// Freed even if run throws, so the handler never outlives this call.
			FHandler.Free();
		}
	}
	
	public TElSSHTunnelConnection getConnection()
	{
		TElSSHTunnelConnection result = null;
		result = FConnection;
		return result;
	}
	
	public void setConnection(TElSSHTunnelConnection value)
	{
		FConnection = value;
	}
	
	public TElBuiltinServerTCPForwardingSSHSubsystemHandler getHandler()
	{
		TElBuiltinServerTCPForwardingSSHSubsystemHandler result = null;
		result = FHandler;
		return result;
	}
	
	public TElSocket getSocket()
	{
		TElSocket result = null;
		result = FSocket;
		return result;
	}
	
	public TElSimpleSSHServerForwardingSessionThread(boolean CreateSuspended)
	{
		super(CreateSuspended);
	}
	
	public static TElSimpleSSHServerForwardingSessionThread create__fpcvirtualclassmethod__(Class cls, boolean CreateSuspended) 
	{
		TElSimpleSSHServerForwardingSessionThread result = null;
		result = new TElSimpleSSHServerForwardingSessionThread(CreateSuspended);
		if (!CreateSuspended)
			result.resume();
		return result;
	}
	
	/**
	 * Resolves create__fpcvirtualclassmethod__ by name on cls and calls it, so the class passed in
	 * chooses the static that constructs the thread.
	 */
	public static TElSimpleSSHServerForwardingSessionThread create(Class cls, boolean CreateSuspended) 
	{
		TElSimpleSSHServerForwardingSessionThread.CreateProcVar pv = new TElSimpleSSHServerForwardingSessionThread.CreateProcVar();
		TElSimpleSSHServerForwardingSessionThread result = null;
		new TElSimpleSSHServerForwardingSessionThread.CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, boolean.class}).fpcDeepCopy(pv);
		result = pv.invoke(CreateSuspended);
		return result;
	}
	
}
