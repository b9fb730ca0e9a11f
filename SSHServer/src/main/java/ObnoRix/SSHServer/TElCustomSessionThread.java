/*
 * Runs a session on its own thread: execute() calls the subclass's internalExecute() and then
 * fires OnSessionTerminate. The event fires whether internalExecute() returns or throws. create()
 * picks a static factory by class through a proc var, in the same way as the subsystem handler.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.TElThread;
import ObnoRix.Base.TNotifyEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElCustomSessionThread extends TElThread 
{

	protected TNotifyEvent FOnSessionTerminate = new TNotifyEvent();


	protected void execute()
	{
		try 
		{
			internalExecute();
		} finally {
			// The getter returns a fresh copy on each call, so the check and the invoke each work
			// on their own copy of FOnSessionTerminate.
			if (getOnSessionTerminate().method.code != null)
				getOnSessionTerminate().invoke(this);
		}
	}


	abstract protected void internalExecute();
	public TNotifyEvent getOnSessionTerminate()
	{
		TNotifyEvent result = new TNotifyEvent();
		((FpcBaseProcVarType)(FOnSessionTerminate)).fpcDeepCopy(result);
		return result;
	}


	public void setOnSessionTerminate(TNotifyEvent value)
	{
		((FpcBaseProcVarType)(value)).fpcDeepCopy(FOnSessionTerminate);
	}


	public TElCustomSessionThread()
	{
		super();
	}


	public TElCustomSessionThread(boolean createSuspended)
	{
		super(createSuspended);
	}



	/**
	 * The base factory returns null, so create() yields an instance only when ClassType declares
	 * its own static method with this name.
	 */
	public static TElCustomSessionThread create__fpcvirtualclassmethod__(Class<? extends TElCustomSessionThread> ClassType, boolean createSuspended)
	{
		TElCustomSessionThread result = null;
		return result;
	}


	public static TElCustomSessionThread create(Class<? extends TElCustomSessionThread> ClassType, boolean createSuspended)
	{
		CreateSuspendedProcVar procVar = new CreateSuspendedProcVar();
		TElCustomSessionThread result = null;
		((CreateSuspendedProcVar)(new CreateSuspendedProcVar(ClassType, "create__fpcvirtualclassmethod__", Class.class, boolean.class))).fpcDeepCopy(procVar);
		result = procVar.invoke(createSuspended);
		return result;
	}

	private static final class CreateSuspendedProcVar extends FpcBaseProcVarType
	{
		public CreateSuspendedProcVar(Object inst, String methodName, Class<?>...paramTypes)
		{
			super(inst, methodName, paramTypes);
		}

		public CreateSuspendedProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateSuspendedProcVar()
		{
		}

		public final TElCustomSessionThread invoke(boolean createSuspended)
		{
			Object[] oRef = new Object[1];
			oRef[0] = createSuspended;
			return (TElCustomSessionThread)this.invokeObjectFunc(oRef);
		}
	}

}
