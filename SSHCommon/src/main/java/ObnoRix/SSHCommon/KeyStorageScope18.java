/*
 * Empty record type with nothing beyond the inherited FpcBaseRecordType members.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class KeyStorageScope18
  extends FpcBaseRecordType
{
  public KeyStorageScope18() {}

}
