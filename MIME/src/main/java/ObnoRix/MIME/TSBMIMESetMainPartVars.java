package ObnoRix.MIME;

import org.freepascal.rtl.FpcBaseRecordType;

/* shared locals of a nested routine */
final class TSBMIMESetMainPartVars
    extends FpcBaseRecordType {
    /**
     * Starts null; the empty constructor leaves it for the caller to set.
     */
    public TElMessage self;

    public TSBMIMESetMainPartVars() {
    }
            }
