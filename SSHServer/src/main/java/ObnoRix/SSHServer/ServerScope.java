/*
 * A record type that carries a single public reference to a TElSSHServer.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class ServerScope extends FpcBaseRecordType {
  public ServerScope() {
  }

  public TElSSHServer server;
}
