/*
 * Record holding a message index and its ID string, with value copy and initialisation.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBPOP3MessageID extends FpcBaseRecordType {

	public int Index;
	public String ID;

	/**
	 * Target must be a TSBPOP3MessageID, or the cast throws.
	 */
	public final void fpcDeepCopy(FpcBaseRecordType target) {
		TSBPOP3MessageID copy = null;
		copy = (TSBPOP3MessageID) target;
		copy.Index = Index;
		copy.ID = ID;
	}

	public final void fpcInitializeRec() {
		ID = "";
	}

}
