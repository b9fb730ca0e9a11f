/*
 * Wraps a GZip archive-error handler so it can be stored and called like a method pointer. invoke
 * hands the sender, error code, message and TryContinue holder to invokeObjectFunc, in that order.
 * The handler may change TryContinue, and that change is seen through the same holder.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBGZipArchiveErrorEvent extends FpcBaseProcVarType
	{
		public TSBGZipArchiveErrorEvent(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}
		public TSBGZipArchiveErrorEvent(TMethod meth){super(meth);}
		public TSBGZipArchiveErrorEvent(){}

		public final void invoke(TObject Sender, int ErrorCode, String ErrorMessage, TSBBoolean TryContinue)
		{
			@SuppressWarnings("UnusedAssignment") Object[] args = new Object[4]; {Object[] args_1 = args; args_1[0] = Sender; args_1[1] = ErrorCode; args_1[2] = ErrorMessage; args_1[3] = TryContinue;}
			invokeObjectFunc(args);
		}

		/**
		 * Looks up tsbgZipArchiveErrorEventCallback with the four argument classes given here,
		 * then deep-copies that binding into this instance.
		 */
		public TSBGZipArchiveErrorEvent(Callback callback)
		{
			@SuppressWarnings("UnusedAssignment") Class[] argTypes = new Class[4]; {Class[] argTypes_1 = argTypes; argTypes_1[0] = TObject.class; argTypes_1[1] = int.class; argTypes_1[2] = String.class; argTypes_1[3] = TSBBoolean.class;}
			new FpcBaseProcVarType(callback, "tsbgZipArchiveErrorEventCallback", argTypes).method.fpcDeepCopy(method);
		}

		public interface Callback
		{
			void tsbgZipArchiveErrorEventCallback(TObject Sender, int ErrorCode, String ErrorMessage, TSBBoolean TryContinue);
		}
	}
