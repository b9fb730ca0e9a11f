/*
 * Declares an empty record type with no fields and a constructor that does nothing.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBSSHKeyStorageNestedVars extends FpcBaseRecordType {

    public SBSSHKeyStorageNestedVars() {
    }
}
