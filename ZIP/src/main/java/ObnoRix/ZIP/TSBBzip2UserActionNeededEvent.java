/*
 * Wraps a handler that asks for a user decision during bzip2 work. invoke packs the sender, the
 * event code, the description text and a TSBInteger holder for the chosen action, and calls
 * invokeObjectFunc. The handler reports its answer by setting that holder.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBBzip2UserActionNeededEvent extends FpcBaseProcVarType 	{
		public TSBBzip2UserActionNeededEvent(Object inst, String methodName, Class[] argTypes){super(inst, methodName, argTypes);}
		public TSBBzip2UserActionNeededEvent(TMethod meth){super(meth);}
		public TSBBzip2UserActionNeededEvent(){}

		public final void invoke(TObject Sender, int ForEvent, String Description, TSBInteger UserAction)			{
			@SuppressWarnings("UnusedAssignment") Object[] args = new Object[4]; {Object[] args_1 = args; args_1[0] = Sender; args_1[1] = ForEvent; args_1[2] = Description; args_1[3] = UserAction;}
			invokeObjectFunc(args);
		}

		/**
		 * Binds tsbBzip2UserActionNeededEventCallback by name, with the argument classes TObject,
		 * int, String and TSBInteger, then deep-copies the result into this instance's method.
		 */
		public TSBBzip2UserActionNeededEvent(Callback callback)			{
			@SuppressWarnings("UnusedAssignment") Class[] argTypes = new Class[4]; {Class[] argTypes_1 = argTypes; argTypes_1[0] = TObject.class; argTypes_1[1] = int.class; argTypes_1[2] = String.class; argTypes_1[3] = TSBInteger.class;}
			new FpcBaseProcVarType(callback, "tsbBzip2UserActionNeededEventCallback", argTypes).method.fpcDeepCopy(method);
		}

		public interface Callback 		{
			void tsbBzip2UserActionNeededEventCallback(TObject Sender, int ForEvent, String Description, TSBInteger UserAction);
		}
	}
