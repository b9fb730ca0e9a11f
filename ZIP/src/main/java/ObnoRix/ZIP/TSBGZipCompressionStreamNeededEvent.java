/*
 * Wraps a handler that supplies the stream for GZip compression. invoke passes only the sender
 * through invokeObjectFunc and casts the returned object to TElStream. A null result is returned
 * as it is, and a result of another type fails the cast.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBGZipCompressionStreamNeededEvent extends FpcBaseProcVarType
	{
		public TSBGZipCompressionStreamNeededEvent(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}
		public TSBGZipCompressionStreamNeededEvent(TMethod meth){super(meth);}
		public TSBGZipCompressionStreamNeededEvent(){}

		public final TElStream invoke(TObject Sender)
		{
			TElStream result = null;
			@SuppressWarnings("UnusedAssignment") Object[] args = new Object[1]; {Object[] args_1 = args; args_1[0] = Sender;}
			result = (TElStream) invokeObjectFunc(args);
			return result;
		}

		/**
		 * Binds tsbgZipCompressionStreamNeededEventCallback on the callback by its one TObject
		 * parameter and deep-copies the binding into this instance's method.
		 */
		public TSBGZipCompressionStreamNeededEvent(Callback callback)
		{
			@SuppressWarnings("UnusedAssignment") Class[] argTypes = new Class[1]; {Class[] argTypes_1 = argTypes; argTypes_1[0] = TObject.class;}
			new FpcBaseProcVarType(callback, "tsbgZipCompressionStreamNeededEventCallback", argTypes).method.fpcDeepCopy(method);
		}

		public interface Callback
		{
			TElStream tsbgZipCompressionStreamNeededEventCallback(TObject Sender);
		}
	}
