/*
 * Record holding a message index and its size, with a field copy.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBPOP3MessageSize extends FpcBaseRecordType {

	public int Index;
	public long Size;

	public TSBPOP3MessageSize() { }

	/**
	 * Target must be a TSBPOP3MessageSize, or the cast throws.
	 */
	public final void fpcDeepCopy(FpcBaseRecordType target) {
		TSBPOP3MessageSize copy = null;
		copy = (TSBPOP3MessageSize) target;
		copy.Index = Index;
		copy.Size = Size;
	}

}
