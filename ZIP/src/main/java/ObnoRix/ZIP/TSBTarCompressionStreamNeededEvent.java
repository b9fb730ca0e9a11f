/*
 * Adapts a handler that supplies a stream for a Tar entry being compressed. invoke returns the
 * TElStream that the bound target produces for the sender and entry it is given.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarCompressionStreamNeededEvent extends FpcBaseProcVarType {
	public interface Callback {
		TElStream tsbTarCompressionStreamNeededEventCallback(TObject Sender, TElTarArchiveDirectoryEntry Entry);
	}

	public TSBTarCompressionStreamNeededEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarCompressionStreamNeededEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarCompressionStreamNeededEvent() {
	}

	public final TElStream invoke(TObject Sender, TElTarArchiveDirectoryEntry Entry) {
		TElStream result = null;
		// The handler's Object result is cast to TElStream. A null result passes through as null,
		// and a result of any other type raises ClassCastException here.
		result = (TElStream) invokeObjectFunc(new Object[]{Sender, Entry});
		return result;
	}

	public TSBTarCompressionStreamNeededEvent(Callback callback) {
		super(callback, "tsbTarCompressionStreamNeededEventCallback", new Class[]{TObject.class, TElTarArchiveDirectoryEntry.class});
	}
}
