/*
 * Record type holding only a public TElSSHKey reference in owner.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class KeyScope17
  extends FpcBaseRecordType
{
  public TElSSHKey owner;

  public KeyScope17() {}

}
