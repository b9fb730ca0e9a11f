/*
 * Runs the receive side of IMAP IDLE on a background thread. The constructor builds two
 * manual-reset events and one reusable update, then resumes the thread, which blocks on FStart
 * until start() is called. Each round calls receiveResponse repeatedly and hands every update to
 * the client's doOnIdle, clearing it afterwards. A round ends on certain tokens or when the thread
 * is terminated. FStop is set when a round ends, so waitStop lets a caller block until the round
 * is over. After its outer loop the thread frees both events and the update itself.
 */
package ObnoRix.Mail;

import ObnoRix.Base.ManualResetEvent;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElThread;

import org.freepascal.rtl.FpcBaseProcVarType;

public class TElIMAPIdleThread extends TElThread
{
	protected ManualResetEvent FStart;

	protected ManualResetEvent FStop;

	protected TElIMAPClient FClient;

	protected TElIMAPIdleUpdate FUpdate;

	public TElIMAPIdleThread(TElIMAPClient Client)
	{
		// Created suspended so every field is assigned before execute can run; resume is called
		// once they are ready.
		super(true);
		FStart = new ManualResetEvent(false);
		FStop = new ManualResetEvent(false);
		FUpdate = new TElIMAPIdleUpdate();
		FClient = Client;
		this.resume();

	}

	/**
	 * Marks the thread terminated, then sets FStart so a thread blocked in waitOne wakes, sees the
	 * flag and leaves both loops; then waits for it to end.
	 */
	public final void Destroy()
	{
		terminate();
		start();
		super.Destroy();
	}

	public void execute()
	{
		TSBIMAPToken Token = TSBIMAPToken.imapUnknownToken;
		while (!(getTerminated()))
		{
			// Resetting right after the wait means each round needs its own start() call.
			FStart.waitOne();
			FStart.reset();
			try
			{
				ReceiveLoop:
				while (true)
				{
					if (getTerminated())
					{
						break;
					};
					Token = FClient.receiveResponse(FUpdate);
					// Ordinal 9 reads again without firing events. Ordinals 0, 2, 4, 6 and 8 end
					// the round. Ordinal 16 copies the client's mailbox state into the update
					// before events fire. Every other ordinal goes straight to tryCallEvents.
					switch (Token.fpcOrdinal())
					{
						case 9: 
						{
							continue ReceiveLoop;
						}
						case 0: case 2: case 6: case 4: case 8: 
						{
							break ReceiveLoop;
						}
						case 16: 
						{
							FUpdate.getMailBoxState().copyFrom(FClient.getMailBoxState());
							break;
						}
					};
					tryCallEvents();
				};
			}
			finally
			{
				// Set in finally so a waiter in waitStop is released even if receiveResponse
				// throws.
				FStop.set();
			}
		};
		// Wakes any remaining waiter before the event is freed just below.
		FStop.set();
		Object[] TempObj = new Object[] { FStop };
		SBUtils.freeAndNil(TempObj); 
		FStop = (ManualResetEvent)TempObj[0]; 
		Object[] TempObj0 = new Object[] { FStart };
		SBUtils.freeAndNil(TempObj0); 
		FStart = (ManualResetEvent)TempObj0[0]; 
		Object[] TempObj1 = new Object[] { FUpdate };
		SBUtils.freeAndNil(TempObj1); 
		FUpdate = (TElIMAPIdleUpdate)TempObj1[0]; 
		return;
	}

	public final void start()
	{
		FStart.set();
		return;
	}

	public final void waitStop()
	{
		// The null check is needed because execute frees FStop when the thread exits. The reset
		// makes the next waitStop block until the following round ends.
		if (FStop != null)
		{
			FStop.waitOne();
			FStop.reset();
		};
		return;
	}

	public final void tryCallEvents()
	{
		// Clearing after the callback means each doOnIdle call sees only changes received since
		// the previous one.
		FClient.doOnIdle(FUpdate);
		FUpdate.clear();
		return;
	}

	public TElIMAPIdleThread()
{
	super();
}

	public TElIMAPIdleThread(boolean CreateSuspended)
{
	super(CreateSuspended);
}

	/**
	 * Resumes the new thread only when CreateSuspended is false.
	 */
	public static TElIMAPIdleThread create__fpcvirtualclassmethod__(Class<? extends TElIMAPIdleThread> cls__, boolean CreateSuspended)
{
	TElIMAPIdleThread result = null;
	result = new ObnoRix.Mail.TElIMAPIdleThread(CreateSuspended);
	if (!CreateSuspended)
		result.resume();
	return result;
}
	/**
	 * Looks up create__fpcvirtualclassmethod__ by name on cls__ and invokes it through
	 * CreateFuncRef, so a subclass that declares its own version is the one called.
	 */
	public static TElIMAPIdleThread create(Class<? extends TElIMAPIdleThread> cls__, boolean CreateSuspended)
{
	TElIMAPIdleThread result = null;
	CreateFuncRef staticTempVar = new CreateFuncRef();
	new CreateFuncRef(cls__, "create__fpcvirtualclassmethod__", new Class[] { Class.class, boolean.class }).fpcDeepCopy(staticTempVar);
	result = staticTempVar.invoke(CreateSuspended);
	return result;
}

	/**
	 * Typed wrapper that casts the result of invokeObjectFunc to TElIMAPIdleThread.
	 */
	private static final class CreateFuncRef extends FpcBaseProcVarType
	{
		public CreateFuncRef(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateFuncRef()
		{
		}

		public final TElIMAPIdleThread invoke(boolean _p0)
		{
			TElIMAPIdleThread result = null;
			result = (TElIMAPIdleThread)invokeObjectFunc(new Object[] { _p0 });
			return result;
		}
	}
}
