package ObnoRix.LDAP;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Has no fields; split creates one only to pass it to inArray.
 */
final class SplitNestedVars extends FpcBaseRecordType {
  public SplitNestedVars() {
  }
  
}
