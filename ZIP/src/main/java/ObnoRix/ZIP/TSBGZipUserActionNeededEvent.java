/*
 * Adapts a handler that is asked for a user decision during GZip work. invoke passes it the
 * sender, an int event code, a description and a TSBInteger holder, calling whatever target a
 * constructor bound.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBGZipUserActionNeededEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbgZipUserActionNeededEventCallback(TObject Sender, int ForEvent, String Description, TSBInteger UserAction);
	}

	public TSBGZipUserActionNeededEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBGZipUserActionNeededEvent(TMethod meth) {
		super(meth);
	}

	public TSBGZipUserActionNeededEvent() {
	}

	public final void invoke(TObject Sender, int ForEvent, String Description, TSBInteger UserAction) {
		invokeObjectFunc(new Object[]{Sender, ForEvent, Description, UserAction});
	}

	public TSBGZipUserActionNeededEvent(Callback callback) {
		// The target is named by string and by parameter classes. The literal must stay equal to
		// the Callback method's name, and int.class must match its primitive int parameter.
		super(callback, "tsbgZipUserActionNeededEventCallback", new Class[]{TObject.class, int.class, String.class, TSBInteger.class});
	}
}
