/*
 * Wraps a handler that supplies the stream for bzip2 extraction. invoke sends the sender alone
 * through invokeObjectFunc and casts what comes back to TElStream. A null result is returned as
 * null, and a result of another type fails the cast.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBBzip2ExtractionStreamNeededEvent extends FpcBaseProcVarType
	{
		public TSBBzip2ExtractionStreamNeededEvent(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}
		public TSBBzip2ExtractionStreamNeededEvent(TMethod meth){super(meth);}
		public TSBBzip2ExtractionStreamNeededEvent(){}

		public final TElStream invoke(TObject Sender)
		{
			TElStream result = null;
			@SuppressWarnings("UnusedAssignment") Object[] args = new Object[1]; {Object[] args_1 = args; args_1[0] = Sender;}
			result = (TElStream) invokeObjectFunc(args);
			return result;
		}

		/**
		 * Resolves tsbBzip2ExtractionStreamNeededEventCallback on the callback using one TObject
		 * argument class, then deep-copies the binding into this instance's method.
		 */
		public TSBBzip2ExtractionStreamNeededEvent(Callback callback)
		{
			@SuppressWarnings("UnusedAssignment") Class[] argTypes = new Class[1]; {Class[] argTypes_1 = argTypes; argTypes_1[0] = TObject.class;}
			new FpcBaseProcVarType(callback, "tsbBzip2ExtractionStreamNeededEventCallback", argTypes).method.fpcDeepCopy(method);
		}

		public interface Callback
		{
			TElStream tsbBzip2ExtractionStreamNeededEventCallback(TObject Sender);
		}
	}
