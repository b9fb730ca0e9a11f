/*
 * Record type whose only field is a public TElSSHClass reference, owner.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class ElSSHClassScope786
  extends FpcBaseRecordType
{
  public TElSSHClass owner;

  public ElSSHClassScope786() {}

}
