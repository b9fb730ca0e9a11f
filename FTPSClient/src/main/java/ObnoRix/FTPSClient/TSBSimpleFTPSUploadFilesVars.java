/*
 * A record holding two file-system adapter references shared between an upload routine and its
 * nested routines.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.TElCustomFileSystemAdapter;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSimpleFTPSUploadFilesVars extends FpcBaseRecordType
{
  // Local variables shared with nested routines
  public TElCustomFileSystemAdapter FSAdapter;
  public TElCustomFileSystemAdapter hiddenFSAdapter;
}
