/*
 * Declares a package-private, empty record type extending FpcBaseRecordType, with only a
 * no-argument constructor.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSftpCommonCreateVars extends FpcBaseRecordType {

public TSBSftpCommonCreateVars() {
}

}
