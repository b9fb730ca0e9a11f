/*
 * An empty package-private record type with no fields and only a public no-argument constructor.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSSHServerDoAuthPublicKeyVars extends FpcBaseRecordType {
  public TSBSSHServerDoAuthPublicKeyVars() {
  }
}
