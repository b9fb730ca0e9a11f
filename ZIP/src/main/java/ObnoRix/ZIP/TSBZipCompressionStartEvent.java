/*
 * Holds a bound method as a typed event taking a sender, a TElZipArchiveDirectoryEntry and a
 * TSBBoolean; invoke puts the three into an array for invokeObjectFunc of FpcBaseProcVarType.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBZipCompressionStartEvent extends FpcBaseProcVarType {
	public TSBZipCompressionStartEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipCompressionStartEvent(TMethod meth) {
		super(meth);
	}

	public TSBZipCompressionStartEvent() {
	}

	public final void invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry, TSBBoolean Compress) {
		Object[] args;

		args = new Object[3];
		args[0] = Sender;
		args[1] = Entry;
		// Compress goes in as the caller's reference, so whatever the handler changes on it is
		// visible once invoke returns.
		args[2] = Compress;
		this.invokeObjectFunc(args);
	}

	public TSBZipCompressionStartEvent(final Callback callback) {
		// bind the callback through a temporary proc var and copy its method into this one
		new FpcBaseProcVarType(callback, "tsbZipCompressionStartEventCallback",
				new Class[] { TObject.class, TElZipArchiveDirectoryEntry.class, TSBBoolean.class }).method
				.fpcDeepCopy(this.method);
	}

	public interface Callback {
		public void tsbZipCompressionStartEventCallback(TObject Sender, TElZipArchiveDirectoryEntry Entry,
				TSBBoolean Compress);
	}
}
