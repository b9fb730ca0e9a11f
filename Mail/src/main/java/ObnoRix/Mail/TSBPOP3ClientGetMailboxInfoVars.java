package ObnoRix.Mail;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Holds the local variables of an SBPOP3Client routine that its nested routines share.
 */
final class TSBPOP3ClientGetMailboxInfoVars extends FpcBaseRecordType {
    /**
     * Both fields start null and are read and written directly by the routine and its nested
     * routines.
     */
    public String Info;

    public String hiddenInfo;

    public TSBPOP3ClientGetMailboxInfoVars() {
    }
}
