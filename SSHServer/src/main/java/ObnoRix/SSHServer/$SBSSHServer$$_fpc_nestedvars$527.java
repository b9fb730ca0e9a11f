package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class $SBSSHServer$$_fpc_nestedvars$527 extends FpcBaseRecordType {
  public $SBSSHServer$$_fpc_nestedvars$527() {
  }
}
