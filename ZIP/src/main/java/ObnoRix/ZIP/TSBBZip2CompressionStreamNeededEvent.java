/*
 * Wraps a handler that supplies the stream for bzip2 compression. invoke passes the sender as its
 * only argument through invokeObjectFunc and casts the result to TElStream. A null result comes
 * back as null, and any other type fails the cast.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBBZip2CompressionStreamNeededEvent extends FpcBaseProcVarType
	{
		public TSBBZip2CompressionStreamNeededEvent(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}
		public TSBBZip2CompressionStreamNeededEvent(TMethod meth){super(meth);}
		public TSBBZip2CompressionStreamNeededEvent(){}

		public final TElStream invoke(TObject Sender)
		{
			TElStream result = null;
			@SuppressWarnings("UnusedAssignment") Object[] args = new Object[1]; {Object[] args_1 = args; args_1[0] = Sender;}
			result = (TElStream)invokeObjectFunc(args);
			return result;
		}

		/**
		 * Finds tsbbZip2CompressionStreamNeededEventCallback on the callback by its single TObject
		 * parameter, then deep-copies the binding into this instance.
		 */
		public TSBBZip2CompressionStreamNeededEvent(Callback callback)
		{
			@SuppressWarnings("UnusedAssignment") Class[] argTypes = new Class[1]; {Class[] argTypes_1 = argTypes; argTypes_1[0] = TObject.class;}
			new FpcBaseProcVarType(callback, "tsbbZip2CompressionStreamNeededEventCallback", argTypes).method.fpcDeepCopy(method);
		}

		public interface Callback
		{
			TElStream tsbbZip2CompressionStreamNeededEventCallback(TObject Sender);
		}
	}
