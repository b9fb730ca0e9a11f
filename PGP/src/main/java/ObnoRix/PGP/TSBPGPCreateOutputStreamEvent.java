package ObnoRix.PGP;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Asks for the stream to write the literal data of the message read to, given its file name and
 * time stamp; the handler fills Params.
 */
public class TSBPGPCreateOutputStreamEvent extends FpcBaseProcVarType {
	public final void invoke(TObject Sender, String Filename, Date TimeStamp, TElPGPCreateStreamEventParams Params) {
		invokeObjectFunc(new Object[] { Sender, Filename, TimeStamp, Params });
	}

	public static interface Callback {
		public void tsbpgpCreateOutputStreamEventCallback(TObject Sender, String Filename, Date TimeStamp, TElPGPCreateStreamEventParams Params);
	}

	public TSBPGPCreateOutputStreamEvent(Object impl, String methodName, Class[] paramtypes) {
		super(impl, methodName, paramtypes);
	}

	public TSBPGPCreateOutputStreamEvent(TMethod meth) {
		super(meth);
	}

	public TSBPGPCreateOutputStreamEvent() {
		super();
	}

	public TSBPGPCreateOutputStreamEvent(Callback intf) {
		super(intf, "tsbpgpCreateOutputStreamEventCallback", new Class[] { TObject.class, String.class, Date.class, TElPGPCreateStreamEventParams.class });
	}
}
