/*
 * A final package-private record type with no fields and just a public no-argument constructor.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBSSHServerSsh2KexECDHPowerVars extends FpcBaseRecordType {
  public TSBSSHServerSsh2KexECDHPowerVars() {
  }
}
