package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class EmptyScope4 extends FpcBaseRecordType {
  public EmptyScope4() {
  }
}
