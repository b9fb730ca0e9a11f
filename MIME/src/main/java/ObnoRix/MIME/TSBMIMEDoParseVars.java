package ObnoRix.MIME;

import org.freepascal.rtl.FpcBaseRecordType;

/* shared locals of a nested routine */
final class TSBMIMEDoParseVars
    extends FpcBaseRecordType {
    /**
     * Both references start null; nothing in this record assigns them.
     */
    public TElParseContext Context;
    public TElMessageHeaderField self;

    public TSBMIMEDoParseVars() {
    }
            }
