/*
 * Record type pairing a TElSSHKey owner with a passphrase string, both null initially.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class PassphraseScope66
  extends FpcBaseRecordType
{
  public TElSSHKey owner;
  
  public String Passphrase;

  public PassphraseScope66() {}

}
