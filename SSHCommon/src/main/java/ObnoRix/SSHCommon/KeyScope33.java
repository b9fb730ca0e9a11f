/*
 * Record type with one public field, a TElSSHKey owner, and no methods.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class KeyScope33
  extends FpcBaseRecordType
{
  public TElSSHKey owner;

  public KeyScope33() {}

}
