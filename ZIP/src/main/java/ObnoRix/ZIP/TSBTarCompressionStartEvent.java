/*
 * Adapts a handler that is consulted before a Tar entry is compressed. invoke hands it the sender,
 * the entry and a TSBBoolean named Compress.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBTarCompressionStartEvent extends FpcBaseProcVarType {
	public interface Callback {
		void tsbTarCompressionStartEventCallback(TObject Sender, TElTarArchiveDirectoryEntry Entry, TSBBoolean Compress);
	}

	public TSBTarCompressionStartEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBTarCompressionStartEvent(TMethod meth) {
		super(meth);
	}

	public TSBTarCompressionStartEvent() {
	}

	public final void invoke(TObject Sender, TElTarArchiveDirectoryEntry Entry, TSBBoolean Compress) {
		// Compress is an object, not a boolean, so the handler gets the very instance the caller
		// passed, and the caller can read that instance after invoke returns.
		invokeObjectFunc(new Object[]{Sender, Entry, Compress});
	}

	public TSBTarCompressionStartEvent(Callback callback) {
		super(callback, "tsbTarCompressionStartEventCallback", new Class[]{TObject.class, TElTarArchiveDirectoryEntry.class,
			TSBBoolean.class});
	}
}
