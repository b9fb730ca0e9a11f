/*
 * Accepts TCP connections on a forwarding socket, hands each one to a new session thread, then
 * asks the SSH server to open a forwarded channel for it. internalExecute polls FSocket.accept
 * with a short timeout, so termination is seen between accepts. Each accepted socket gets the
 * owner's socket settings, a suspended self-freeing TElSimpleSSHServerForwardingSessionThread, and
 * an entry in FForwardings. FForwardings is shared between this loop and the session threads'
 * termination callback, so every change to it goes through FForwardingsAccess. When the loop ends,
 * the listening socket is closed and the remaining session threads are terminated through
 * terminateThreadList.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElSimpleSSHServerForwardingListeningThread extends TElCustomSessionThread
{
	
	/**
	 * Proc-var wrapper whose invoke calls the bound function with CreateSuspended and casts the
	 * result to this thread type; create uses it.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateProcVar(TMethod meth) { super(meth); }
		public CreateProcVar() { super(); }
		public final TElSimpleSSHServerForwardingListeningThread invoke(boolean CreateSuspended) 
		{
			TElSimpleSSHServerForwardingListeningThread result = null;
			result = (TElSimpleSSHServerForwardingListeningThread) invokeObjectFunc(new Object[] {CreateSuspended});
			return result;
		}
	};
	
	/**
	 * Listening socket; created by the no-argument constructor and freed in Destroy.
	 */
	protected TElSocket FSocket;
	protected TElSSHServer FSSHServer;
	protected TElSharedResource FForwardingsAccess;
	/**
	 * Session threads started from this listener that have not yet ended; guarded by
	 * FForwardingsAccess.
	 */
	protected ArrayList FForwardings;
	protected TElSimpleSSHServer FOwner;
	/**
	 * Runs as each session thread's OnSessionTerminate handler. Those threads free themselves on
	 * termination, so removing Sender here keeps the list from holding ended threads that
	 * terminateThreadList would otherwise see.
	 */
	protected final void onConnectionThreadTerminate(TObject Sender)
	{
		FForwardingsAccess.waitToWrite();
		try
		{
			((java.util.ArrayList) FForwardings).remove(Sender);
			
		} finally
		{
			FForwardingsAccess.done();
		}
	}
	
	@Override
	protected void internalExecute()
	{
		TSBObject Ref = new TSBObject();
		TElSocket NewSocket;
		TElSimpleSSHServerForwardingSessionThread NewThread;
		NewThread = null;
		NewSocket = null;
		// FSocket is bound and listening before the thread starts (the session thread binds it
		// when it accepts the forwarding request).
		try
		{
			try
			{
				while (!getTerminated())
				{
					NewSocket = null;
					// Waits at most the given timeout; Ref.value stays null when nothing arrived,
					// so the loop wakes regularly to check getTerminated.
					FSocket.accept(1, Ref);
					NewSocket = (TElSocket) Ref.value;
					NewThread = null;
					if (NewSocket != null)
					{
						try
						{
						NewSocket.applySettings(FOwner.getSocketSettings());
						NewThread = new TElSimpleSSHServerForwardingSessionThread(NewSocket);
						NewThread.setOnSessionTerminate(new TNotifyEvent(this, "onConnectionThreadTerminate", new Class[] {TObject.class}));
						NewThread.setFreeOnTerminate(true);
						// Added under the write lock before the channel is opened, so the
						// termination callback can find and remove it.
						FForwardingsAccess.waitToWrite();
						try
						{
							FForwardings.add(NewThread);
							
						} finally
						{
							FForwardingsAccess.done();
						}
						// The channel names the address as the client asked for it, which the
						// client matches against its request.
						FSSHServer.openServerForwarding(FSocket.getAddress(), NewSocket.getBoundPort(), NewSocket.getAddress(), NewSocket.getPort(), NewThread);
						} catch (java.lang.Exception e)
						{
							// a failure on one connection drops that connection only
							if (NewThread == null)
								NewSocket.close(true);
						}
					}
					
					SBThreading.sleep(1);
				}
			} finally
			{
				FSocket.close(true);
			}
		} catch (java.lang.Throwable e)
		{
			// any listener error just ends the accept loop
		}
		// Runs after the socket is closed, whether the loop ended by termination or by an error.
		SBSimpleSSHServer.terminateThreadList(FForwardings, FForwardingsAccess);
	}
	
	@Override
	public void Destroy()
	{
		// Each freeAndNil goes through a one-element array so the field can be written back as
		// null.
		Object[] tempVar = new Object[1];
		tempVar[0] = FForwardings;
		SBUtils.freeAndNil(tempVar);
		FForwardings = (ArrayList) tempVar[0];
		tempVar = new Object[1];
		tempVar[0] = FForwardingsAccess;
		SBUtils.freeAndNil(tempVar);
		FForwardingsAccess = (TElSharedResource) tempVar[0];
		tempVar = new Object[1];
		tempVar[0] = FSocket;
		SBUtils.freeAndNil(tempVar);
		FSocket = (TElSocket) tempVar[0];
		super.Destroy();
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
	
	public TElSSHServer getSSHServer()
	{
		TElSSHServer result = null;
		result = FSSHServer;
		return result;
	}
	
	public void setSSHServer(TElSSHServer value)
	{
		FSSHServer = value;
	}
	
	public TElSimpleSSHServerForwardingListeningThread()
	{
		// Created suspended so the owner, SSH server and socket can be set before it runs.
		super(true);
		FSocket = new TElSocket();
		FForwardingsAccess = new TElSharedResource();
		FForwardings = new ArrayList();
	}
	
	public TElSimpleSSHServerForwardingListeningThread(boolean CreateSuspended)
	{
		super(CreateSuspended);
	}
	
	public static TElSimpleSSHServerForwardingListeningThread create__fpcvirtualclassmethod__(Class cls, boolean CreateSuspended) 
	{
		TElSimpleSSHServerForwardingListeningThread result = null;
		result = new TElSimpleSSHServerForwardingListeningThread(CreateSuspended);
		// A thread not created suspended is started right away.
		if (!CreateSuspended)
			result.resume();
		return result;
	}
	
	public static TElSimpleSSHServerForwardingListeningThread create(Class cls, boolean CreateSuspended) 
	{
		TElSimpleSSHServerForwardingListeningThread.CreateProcVar pv = new TElSimpleSSHServerForwardingListeningThread.CreateProcVar();
		TElSimpleSSHServerForwardingListeningThread result = null;
		// Looks up create__fpcvirtualclassmethod__ by name on cls and copies that binding into pv,
		// so the static of the class passed in does the construction.
		new TElSimpleSSHServerForwardingListeningThread.CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, boolean.class}).fpcDeepCopy(pv);
		result = pv.invoke(CreateSuspended);
		return result;
	}
	
}
