package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class EmptyScope3 extends FpcBaseRecordType {
  public EmptyScope3() {
  }
}
