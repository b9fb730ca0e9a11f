/*
 * An empty package-private record type: no fields, only a public no-argument constructor.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSSHServerSsh2FormatSupportedAuthTypesVars extends FpcBaseRecordType {
  public TSBSSHServerSsh2FormatSupportedAuthTypesVars() {
  }
}
