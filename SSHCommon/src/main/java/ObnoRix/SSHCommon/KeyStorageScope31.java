/*
 * Empty record type with no fields, holding nothing beyond FpcBaseRecordType.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class KeyStorageScope31
  extends FpcBaseRecordType
{
  public KeyStorageScope31() {}

}
