/*
 * Empty record type with no fields; the constructor initialises nothing.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBOfficeSecurityDecryptToEncryptToVars extends FpcBaseRecordType {
  public TSBOfficeSecurityDecryptToEncryptToVars() {}
}
