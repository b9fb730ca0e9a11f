/*
 * A package-private record type holding a single public TElSSHServer reference named self.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSSHServerSsh2DecryptPacketVars extends FpcBaseRecordType {
  public TSBSSHServerSsh2DecryptPacketVars() {
  }

  public TElSSHServer self;
}
