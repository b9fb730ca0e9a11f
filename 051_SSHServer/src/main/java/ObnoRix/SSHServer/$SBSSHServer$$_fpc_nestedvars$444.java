package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class ServerScope2 extends FpcBaseRecordType {
  public ServerScope2() {
  }

  public TElSSHServer server;
}
