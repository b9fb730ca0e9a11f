package ObnoRix.MIME;

import org.freepascal.rtl.FpcBaseRecordType;

/* shared locals of a nested routine */
final class SBDomainKeysVars1023
    extends FpcBaseRecordType {
    /**
     * No fields are declared, so an instance carries no state of its own.
     */
    public SBDomainKeysVars1023() {
    }
            }
