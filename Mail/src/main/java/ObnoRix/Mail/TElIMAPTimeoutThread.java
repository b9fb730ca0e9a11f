/*
 * Runs an idle timer for an IMAP client on its own thread. start() arms the timer and stop()
 * disarms it. If stop() is not called within the wait derived from the client's FIdleTimeout,
 * execute calls tryIdle and rearms itself. Execute resets both manual-reset events after each
 * wait, which uses up any pending signal. Destroy sets the terminated flag and then wakes both
 * waits.
 */
package ObnoRix.Mail;

import ObnoRix.Base.ManualResetEvent;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElThread;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElIMAPTimeoutThread extends TElThread {

	protected ManualResetEvent FStart;
	protected ManualResetEvent FStop;
	protected TElIMAPClient FClient;
	private final Object FStopLock = new Object();
	

	public TElIMAPTimeoutThread(TElIMAPClient Client) {
		super(true);
		FStart = new ManualResetEvent(false);
		FStop = new ManualResetEvent(false);
		FClient = Client;
		// The thread is created suspended, so the events and client are assigned before execute
		// runs.
		this.resume();
	}

	public final void Destroy() {
		// Terminate first, then signal both events so execute wakes from either wait and sees the
		// flag; the thread is then waited for.
		this.terminate();
		start();
		stop();
		super.Destroy();
	}

	@Override
	public void execute() {
		boolean Timeout = false;
		while (!this.getTerminated()) {
			FStart.waitOne();
			// Manual-reset events stay signalled until reset, so without this the next loop would
			// not block.
			FStart.reset();
			if (this.getTerminated()) {
				break;
			}

			// tryIdle runs only when this wait times out. Otherwise the thread goes back to
			// waiting for start().
			Timeout = !FStop.waitOne(FClient.FIdleTimeout * 1000);
			FStop.reset();
			if (this.getTerminated()) {
				break;
			}

			if (!Timeout) {
				continue;
			}

			try {
				FClient.tryIdle(true, true);
			} finally {
				// Rearms the timer even when tryIdle throws, so another round follows.
				start();
			}
		}
		Object[] startRef = new Object[]{FStart};
		SBUtils.freeAndNil(startRef);
		FStart = (ManualResetEvent) startRef[0];
		// stop() checks FStop under this same lock, so it never signals the event after it is
		// released here.
		synchronized (FStopLock) {
			Object[] stopRef = new Object[]{FStop};
			SBUtils.freeAndNil(stopRef);
			FStop = (ManualResetEvent) stopRef[0];
		}
	}

	public final void start() {
		FStart.set();
	}

	public final void stop() {
		synchronized (FStopLock) {
			if (FStop != null) {
				FStop.set();
			}
		}

	}

	public TElIMAPTimeoutThread() {
	}

	public TElIMAPTimeoutThread(boolean CreateSuspended) {
		super(CreateSuspended);
	}

	/**
	 * Resumes the new thread unless CreateSuspended; this constructor leaves FStart, FStop and
	 * FClient unset.
	 */
	public static TElIMAPTimeoutThread create__fpcvirtualclassmethod__(Class<? extends TElIMAPTimeoutThread> cls, boolean CreateSuspended) {
		TElIMAPTimeoutThread result = new TElIMAPTimeoutThread(CreateSuspended);
		if (!CreateSuspended)
			result.resume();
		return result;
	}

	public static TElIMAPTimeoutThread create(Class<? extends TElIMAPTimeoutThread> cls, boolean CreateSuspended) {
		// dispatches to create__fpcvirtualclassmethod__ of the given class
		CreateProcVar proc = new CreateProcVar();
		Class[] argTypes = new Class[]{Class.class, boolean.class};

		(new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(proc);
		TElIMAPTimeoutThread result = proc.invoke(CreateSuspended);
		return result;
	}

	private static final class CreateProcVar extends FpcBaseProcVarType {

		public CreateProcVar(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }

		public CreateProcVar(TMethod meth) { super(meth); }

		public CreateProcVar() { }

		public final TElIMAPTimeoutThread invoke(boolean CreateSuspended) {
			TElIMAPTimeoutThread result = null;
			Object[] args = new Object[1];
			args[0] = CreateSuspended;
			result = (TElIMAPTimeoutThread) this.invokeObjectFunc(args);
			return result;
		}
	}

}
