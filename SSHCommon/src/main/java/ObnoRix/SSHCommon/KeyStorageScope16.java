/*
 * Empty record type that declares no members beyond an empty constructor.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class KeyStorageScope16
  extends FpcBaseRecordType
{
  public KeyStorageScope16() {}

}
