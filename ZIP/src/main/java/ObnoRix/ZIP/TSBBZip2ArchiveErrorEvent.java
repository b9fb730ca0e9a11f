/*
 * Wraps a bzip2 archive-error handler so it can be stored and called like a method pointer. invoke
 * packs the sender, error code, message and TryContinue, in that order, into an Object array for
 * invokeObjectFunc. TryContinue is a holder object, so a change the handler makes to it stays
 * visible through the same object.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBBZip2ArchiveErrorEvent extends FpcBaseProcVarType
	{
		public TSBBZip2ArchiveErrorEvent(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}
		public TSBBZip2ArchiveErrorEvent(TMethod meth){super(meth);}
		public TSBBZip2ArchiveErrorEvent(){}

		public final void invoke(TObject Sender, int ErrorCode, String ErrorMessage, TSBBoolean TryContinue)
		{
			@SuppressWarnings("UnusedAssignment") Object[] args = new Object[4]; {Object[] args_1 = args; args_1[0] = Sender; args_1[1] = ErrorCode; args_1[2] = ErrorMessage; args_1[3] = TryContinue;}
			invokeObjectFunc(args);
		}

		/**
		 * Binds tsbbZip2ArchiveErrorEventCallback on the callback by name and its four argument
		 * classes, then deep-copies that binding into this instance's method.
		 */
		public TSBBZip2ArchiveErrorEvent(Callback callback)
		{
			@SuppressWarnings("UnusedAssignment") Class[] argTypes = new Class[4]; {Class[] argTypes_1 = argTypes; argTypes_1[0] = TObject.class; argTypes_1[1] = int.class; argTypes_1[2] = String.class; argTypes_1[3] = TSBBoolean.class;}
			new FpcBaseProcVarType(callback, "tsbbZip2ArchiveErrorEventCallback", argTypes).method.fpcDeepCopy(method);
		}

		public interface Callback
		{
			void tsbbZip2ArchiveErrorEventCallback(TObject Sender, int ErrorCode, String ErrorMessage, TSBBoolean TryContinue);
		}
	}
