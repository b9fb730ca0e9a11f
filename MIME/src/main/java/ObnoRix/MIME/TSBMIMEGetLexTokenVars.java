package ObnoRix.MIME;

import org.freepascal.rtl.FpcBaseRecordType;

/* shared locals of a nested routine */
final class TSBMIMEGetLexTokenVars
    extends FpcBaseRecordType {
    /**
     * Starts null until the routine sharing this record assigns it.
     */
    public TElParseContext Context;

    public TSBMIMEGetLexTokenVars() {
    }
            }
