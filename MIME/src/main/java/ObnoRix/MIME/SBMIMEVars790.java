package ObnoRix.MIME;

import org.freepascal.rtl.FpcBaseRecordType;

/* shared locals of a nested routine */
final class SBMIMEVars790
    extends FpcBaseRecordType {
    /**
     * Declares no fields; the constructor adds nothing to FpcBaseRecordType.
     */
    public SBMIMEVars790() {
    }
            }
