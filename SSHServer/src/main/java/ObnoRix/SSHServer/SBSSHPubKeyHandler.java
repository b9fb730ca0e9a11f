/*
 * Holds one package-level message reporting that no server was assigned.
 */
package ObnoRix.SSHServer;

public final class SBSSHPubKeyHandler {
  static final String sServerNotAssigned = "Server was not assigned";
}
