package ObnoRix.ZIP;

import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Asks for the private key that goes with a recipient certificate of a strongly encrypted entry.
 */
public final class TSBZipPrivateKeyNeededEvent extends FpcBaseProcVarType {
	public TSBZipPrivateKeyNeededEvent(Object inst, String methodName, Class[] argTypes) {
		super(inst, methodName, argTypes);
	}

	public TSBZipPrivateKeyNeededEvent() {
	}

	public final void invoke(TObject Sender, TObject Param, TElX509Certificate Certificate) {
		invokeObjectFunc(new Object[] { Sender, Param, Certificate });
	}
}
