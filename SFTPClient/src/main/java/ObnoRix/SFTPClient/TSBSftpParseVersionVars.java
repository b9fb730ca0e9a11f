/*
 * A record type holding one public field, self, a TElSftpClient reference.
 */
package ObnoRix.SFTPClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSftpParseVersionVars extends FpcBaseRecordType
 {
  public TElSftpClient self;

  public TSBSftpParseVersionVars() {}
}
