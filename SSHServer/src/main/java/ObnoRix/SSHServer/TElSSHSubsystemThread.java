/*
 * Runs a subsystem handler on its own thread and accepts only synchronous handlers. The
 * constructor points the handler's terminate-request callback at terminateRequest and resumes the
 * thread unless CreateSuspended is set. execute runs the handler to completion and then fires the
 * terminate-subsystem event if one is assigned. The thread owns the handler: Destroy frees it, and
 * a rejected handler is freed before the error is thrown. The static create reaches
 * create__fpcvirtualclassmethod__ through a procedural wrapper bound by method name.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElThread;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElSSHSubsystemThread extends TElThread
{
	TElCustomSSHSubsystemHandler FHandler;
	TNotifyEvent FOnTerminateSubsystem;
	
	/**
	 * Answers the handler's callback by copying this thread's terminated flag into the caller's
	 * Terminate holder, so the handler sees true once the thread has been asked to stop.
	 */
	final void terminateRequest(TObject Sender, TSBBoolean Terminate)
	{
		TSBBoolean.assign(this.getTerminated()).fpcDeepCopy(Terminate);
	}
	
	protected void execute()
	{
		FHandler.run();
		{
			// The event fires only when a method is assigned, and it runs on this thread after run
			// has returned.
			if (FOnTerminateSubsystem.method.code != null)
				FOnTerminateSubsystem.invoke(this);
		}
	}
	
	public TElSSHSubsystemThread(TElCustomSSHSubsystemHandler cls, TElSSHTunnelConnection Connection, boolean CreateSuspended)
	{
		FOnTerminateSubsystem = new TNotifyEvent();
		
		FHandler = cls;
		// only synchronous handlers (ordinal 0) can run in this thread
		if (FHandler.handlerType().fpcOrdinal() == 0)
		{
			// The callback finds terminateRequest by name and argument types, so that method's
			// name and signature must stay in step with this call.
			FHandler.setOnTerminateRequest(new TSBSSHSubsystemHandlerTerminateRequest(
				this, "terminateRequest", new Class []{TObject.class, TSBBoolean.class}));
			if (!CreateSuspended)
			{
				this.resume();
			}
		}
		else
		{
			// The one-element array lets freeAndNil replace the reference, and the result is
			// written back to FHandler before the error leaves the constructor.
			Object [] handlerRef = new Object [] {FHandler};
			SBUtils.freeAndNil(handlerRef);
			FHandler = (TElCustomSSHSubsystemHandler) handlerRef[0];
			throw new EElSSHSubsystemHandlerError("Handler must be synchronous");
		}
	}
	
	@Override
	public void Destroy()
	{
		Object [] handlerRef = new Object [] {FHandler};
		SBUtils.freeAndNil(handlerRef);
		FHandler = (TElCustomSSHSubsystemHandler) handlerRef[0];
		super.Destroy();
	}
	
	public TNotifyEvent getOnTerminateSubsystem()
	{
		TNotifyEvent result = new TNotifyEvent();
		this.FOnTerminateSubsystem.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnTerminateSubsystem(TNotifyEvent value)
	{
		value.fpcDeepCopy(this.FOnTerminateSubsystem);
	}
	
	public TElCustomSSHSubsystemHandler getHandler()
	{
		TElCustomSSHSubsystemHandler result = null;
		result = FHandler;
		return result;
	}
	
	/**
	 * Creates only the event holder and leaves FHandler unset.
	 */
	public TElSSHSubsystemThread()
	{
		FOnTerminateSubsystem = new TNotifyEvent();
	}
	
	public TElSSHSubsystemThread(boolean CreateSuspended)
	{
		super(CreateSuspended);
		FOnTerminateSubsystem = new TNotifyEvent();
	}
	
	/**
	 * Ignores cls and always builds a plain TElSSHSubsystemThread, resuming it when
	 * CreateSuspended is false.
	 */
	public static TElSSHSubsystemThread create__fpcvirtualclassmethod__(java.lang.Class<? extends TElSSHSubsystemThread> cls, boolean CreateSuspended)
	{
		TElSSHSubsystemThread result = null;
		result = new TElSSHSubsystemThread(CreateSuspended);
		if (!CreateSuspended)
			result.resume();
		return result;
	}
	
	public static TElSSHSubsystemThread create(java.lang.Class<? extends TElSSHSubsystemThread> cls, boolean CreateSuspended)
	{
		// The wrapper is bound to create__fpcvirtualclassmethod__ on cls by name and by the
		// {Class, boolean} type list, then invoked with CreateSuspended.
		CreateSubsystemThreadProc procVar = new CreateSubsystemThreadProc();
		TElSSHSubsystemThread result = null;
		new CreateSubsystemThreadProc(cls, "create__fpcvirtualclassmethod__", new java.lang.Class [] {Class.class, Boolean.TYPE}).fpcDeepCopy(procVar);
		result = procVar.invoke(CreateSuspended);
		return result;
	}
	
	/**
	 * Typed procedural value whose invoke casts the reflective call's result to
	 * TElSSHSubsystemThread.
	 */
	private static final class CreateSubsystemThreadProc extends FpcBaseProcVarType
	{
		public CreateSubsystemThreadProc(Object inst, String methodName, java.lang.Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateSubsystemThreadProc(TMethod meth)
		{
			super(meth);
		}
		
		public CreateSubsystemThreadProc()
		{
		}
		
		public final TElSSHSubsystemThread invoke(boolean CreateSuspended)
		{
			TElSSHSubsystemThread result = null;
			result = (TElSSHSubsystemThread)invokeObjectFunc(new Object []{CreateSuspended});
			return result;
		}
	}
}
