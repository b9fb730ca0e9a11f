package ObnoRix.Mail;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Holds the local variables of an SBPOP3Client routine that its nested routines share.
 */
final class TSBPOP3ClientGetMailboxInfoVars extends FpcBaseRecordType {
    /**
     * Starts null and is read and written directly by the routine and its nested routines.
     */
    public String Info;

    public TSBPOP3ClientGetMailboxInfoVars() {
    }
}
