package ObnoRix.SSHServer;

import org.freepascal.rtl.FpcBaseRecordType;

final class EmptyScope2 extends FpcBaseRecordType {
  public EmptyScope2() {
  }
}
