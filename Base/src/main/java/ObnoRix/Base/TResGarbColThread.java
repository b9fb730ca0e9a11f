/*
 * Runs a resource garbage collector's work on its own background thread. The main constructor
 * creates the thread suspended, lowers its priority and keeps the collector, and execute hands
 * control to the collector's threadProc. The static create routes construction by name through a
 * procedure-variable wrapper to a class-level factory, which resumes the thread unless it was
 * asked to start suspended.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

class TResGarbColThread extends TElThread {
	protected TResourceGarbageCollector fResourceGarbageCollector;
	
	public TResGarbColThread(TResourceGarbageCollector AResourceGarbageCollector) {
		// Passing true, as CreateSuspended does below, keeps the thread from running before the
		// collector field is set.
		super(true);
		this.setPriority(2);
		this.fResourceGarbageCollector = AResourceGarbageCollector;		
	}

	public void execute()
	{
		// All of the thread's work happens in the collector's threadProc.
		this.fResourceGarbageCollector.threadProc();
	}
	
	public TResGarbColThread() {
	}

	public TResGarbColThread(boolean CreateSuspended) {
		super(CreateSuspended);
	}

	public static TResGarbColThread create__fpcvirtualclassmethod__(Class<? extends TResGarbColThread> c,
			boolean CreateSuspended) {
		TResGarbColThread result = null;
		// The result is always a plain TResGarbColThread, whatever c is.
		result = new TResGarbColThread(CreateSuspended);
		if (!CreateSuspended)
			result.resume();
		return result;
	}

	// Dispatches to the virtual class method of the given class via reflection
	public static TResGarbColThread create(Class<? extends TResGarbColThread> c, boolean CreateSuspended) {
		CreateProcVar pv = new CreateProcVar();
		TResGarbColThread result = null;
		Class[] argTypes = new Class[2];
		argTypes[0] = Class.class;
		argTypes[1] = boolean.class;
		// The wrapper is bound by method name on class c, then copied into pv.
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke(CreateSuspended);
		return result;
	}

	private static final class CreateProcVar extends FpcBaseProcVarType {
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth) {
			super(meth);
		}

		public CreateProcVar() {
		}

		public final TResGarbColThread invoke(boolean CreateSuspended) {
			TResGarbColThread result = null;
			Object[] args = new Object[1];
			args[0] = CreateSuspended;
			// The reflective call returns an Object, so it is cast back.
			result = (TResGarbColThread) invokeObjectFunc(args);
			return result;
		}
	}
}
