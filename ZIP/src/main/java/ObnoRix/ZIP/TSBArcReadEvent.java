package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * A handler that feeds data to a processing unit.
 */
public final class TSBArcReadEvent extends FpcBaseProcVarType {
	public TSBArcReadEvent() {
	}
}
