/*
 * Runs the main SSH listener: binds a socket to the owner's host and port, accepts connections in
 * a polling loop, and passes each one to the owner's handleNewConnection. The owner may set
 * Reject, in which case the socket is closed and freed here; otherwise it is left with the owner.
 * A fresh FSocket is made at the start of each run and freed when the run ends, so getSocket
 * returns a live socket only while internalExecute runs. Errors, whether from one connection or
 * from binding and the loop, pass through defaultExceptionHandler.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBObject;
import ObnoRix.SSHCommon.EElSSHError;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElSimpleSSHServerListeningThread extends TElCustomSessionThread
{
	
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateProcVar(TMethod meth) { super(meth); }
		public CreateProcVar() { super(); }
		public final TElSimpleSSHServerListeningThread invoke(boolean CreateSuspended) 
		{
			TElSimpleSSHServerListeningThread result = null;
			result = (TElSimpleSSHServerListeningThread) invokeObjectFunc(new Object[] {CreateSuspended});
			return result;
		}
	};
	
	public TElSimpleSSHServerListeningThread()
	{
		
	}
	
	protected TElSimpleSSHServer FOwner;
	protected TElSocket FSocket;
	/**
	 * Applies the owner's host, port and data port range, forces IPv4, then binds and listens; a
	 * nonzero result from either call throws an EElSSHError.
	 */
	protected final void initSocket()
	{
		FSocket.setListenAddress(FOwner.getHost());
		FSocket.setListenPort(FOwner.getPort());
		FSocket.setListenPortRangeFrom(FOwner.getDataPortRangeFrom());
		FSocket.setListenPortRangeTo(FOwner.getDataPortRangeTo());
		FSocket.setUseIPv6(false);
		if (FSocket.bind() != 0)
		{
			throw new EElSSHError("Failed to bind server socket");
		}
		if (FSocket.listen() != 0)
		{
			throw new EElSSHError("Failed to bind server socket");
		}
	}
	
	@Override
	protected void internalExecute()
	{
		TSBObject Ref = new TSBObject();
		TSBBoolean Reject = new TSBBoolean();
		TElSocket NewSocket;
		NewSocket = null;
		FSocket = new TElSocket();
		try
		{
			try
			{
				initSocket();
				try
				{
					while (!getTerminated())
					{
						NewSocket = null;
						// Polls with a short timeout so a terminate request is noticed between
						// connections; a null Ref.value means none arrived.
						FSocket.accept(1, Ref);
						NewSocket = (TElSocket) Ref.value;
						if (NewSocket != null)
						{
							// Reset before each connection, since Reject is reused across
							// iterations and the owner may leave it untouched.
							TSBBoolean.assign(false).fpcDeepCopy(Reject);
							try
							{
								FOwner.handleNewConnection(NewSocket, Reject);
								if (TSBBoolean.assign(Reject))
								{
									NewSocket.close(true);
									Object[] tempVar = new Object[1];
									tempVar[0] = NewSocket;
									SBUtils.freeAndNil(tempVar);
									NewSocket = (TElSocket) tempVar[0];
								}
								
							} catch (java.lang.Exception tempException)
							{
								// a failure on one connection drops that connection only;
								// defaultExceptionHandler decides whether the error is rethrown or
								// the loop goes on.
								NewSocket.close(true);
								if (SBUtils.defaultExceptionHandler(tempException))
									throw tempException;
							}
						}
						
						SBThreading.sleep(1);
					}
				} finally
				{
					// Closes the listener whether the loop ended by termination or by a rethrown
					// error, before the outer handler runs.
					FSocket.close(true);
				}
				
			} catch (Exception tempException)
			{
				if (SBUtils.defaultExceptionHandler(tempException))
					throw tempException;
			}
		} finally
		{
			// Frees the socket and writes null back to FSocket through the one-element array.
			Object[] tempVar = new Object[1];
			tempVar[0] = FSocket;
			SBUtils.freeAndNil(tempVar);
			FSocket = (TElSocket) tempVar[0];
		}
	}
	
	public TElSimpleSSHServer getOwner()
	{
		TElSimpleSSHServer result = null;
		result = FOwner;
		return result;
	}
	
	public void setOwner(TElSimpleSSHServer value)
	{
		FOwner = value;
	}
	
	public TElSocket getSocket()
	{
		TElSocket result = null;
		result = FSocket;
		return result;
	}
	
	public void setSocket(TElSocket value)
	{
		FSocket = value;
	}
	
	public TElSimpleSSHServerListeningThread(boolean CreateSuspended)
	{
		super(CreateSuspended);
	}
	
	public static TElSimpleSSHServerListeningThread create__fpcvirtualclassmethod__(Class cls, boolean CreateSuspended) 
	{
		TElSimpleSSHServerListeningThread result = null;
		result = new TElSimpleSSHServerListeningThread(CreateSuspended);
		if (!CreateSuspended)
			result.resume();
		return result;
	}
	
	public static TElSimpleSSHServerListeningThread create(Class cls, boolean CreateSuspended) 
	{
		TElSimpleSSHServerListeningThread.CreateProcVar pv = new TElSimpleSSHServerListeningThread.CreateProcVar();
		TElSimpleSSHServerListeningThread result = null;
		// Builds a proc var bound to create__fpcvirtualclassmethod__ of cls and invokes it, so
		// construction follows the class passed in.
		new TElSimpleSSHServerListeningThread.CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, boolean.class}).fpcDeepCopy(pv);
		result = pv.invoke(CreateSuspended);
		return result;
	}
	
}
