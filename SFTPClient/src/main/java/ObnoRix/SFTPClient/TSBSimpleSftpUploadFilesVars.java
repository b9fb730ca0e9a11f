/*
 * A record type carrying two file system adapter references, FSAdapter and hiddenFSAdapter, with
 * no behaviour of its own.
 */
package ObnoRix.SFTPClient;

import ObnoRix.Base.TElCustomFileSystemAdapter;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSimpleSftpUploadFilesVars extends FpcBaseRecordType
 {
  public TElCustomFileSystemAdapter FSAdapter;
  public TElCustomFileSystemAdapter hiddenFSAdapter;

  public TSBSimpleSftpUploadFilesVars() {}
}
