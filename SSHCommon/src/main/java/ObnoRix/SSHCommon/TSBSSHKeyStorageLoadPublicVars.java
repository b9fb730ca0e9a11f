/*
 * Empty record type with no fields or methods of its own.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSSHKeyStorageLoadPublicVars 
  extends FpcBaseRecordType
{
  public TSBSSHKeyStorageLoadPublicVars() {}

}
