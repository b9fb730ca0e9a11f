/*
 * Wraps a bzip2 progress handler. invoke boxes Processed and Total as Long, places them after the
 * sender and before the Cancel holder, and calls invokeObjectFunc. The handler can set Cancel on
 * that holder, and the change is seen through the same object.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBBzip2ProgressEvent extends FpcBaseProcVarType
	{
		public TSBBzip2ProgressEvent(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}
		public TSBBzip2ProgressEvent(TMethod meth){super(meth);}
		public TSBBzip2ProgressEvent(){}

		public final void invoke(TObject Sender, long Processed, long Total, TSBBoolean Cancel)
		{
			@SuppressWarnings("UnusedAssignment") Object[] args = new Object[4]; {Object[] args_1 = args; args_1[0] = Sender; args_1[1] = Processed; args_1[2] = Total; args_1[3] = Cancel;}
			invokeObjectFunc(args);
		}

		/**
		 * The argument classes are the primitive long type, matching the handler's signature, and
		 * they are used to look up tsbBzip2ProgressEventCallback before its binding is deep-copied
		 * into this instance.
		 */
		public TSBBzip2ProgressEvent(Callback callback)
		{
			@SuppressWarnings("UnusedAssignment") Class[] argTypes = new Class[4]; {Class[] argTypes_1 = argTypes; argTypes_1[0] = TObject.class; argTypes_1[1] = long.class; argTypes_1[2] = long.class; argTypes_1[3] = TSBBoolean.class;}
			new FpcBaseProcVarType(callback, "tsbBzip2ProgressEventCallback", argTypes).method.fpcDeepCopy(method);
		}

		public interface Callback
		{
			void tsbBzip2ProgressEventCallback(TObject Sender, long Processed, long Total, TSBBoolean Cancel);
		}
	}
