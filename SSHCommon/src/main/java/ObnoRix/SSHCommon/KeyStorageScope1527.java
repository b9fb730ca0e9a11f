/*
 * Empty record type with no fields or methods beyond those of FpcBaseRecordType.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class KeyStorageScope1527
  extends FpcBaseRecordType
{
  public KeyStorageScope1527() {}

}
