/*
 * A field-less record type on FpcBaseRecordType whose constructor does nothing.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class EmptyScope extends FpcBaseRecordType {
  public EmptyScope() {
  }
}
