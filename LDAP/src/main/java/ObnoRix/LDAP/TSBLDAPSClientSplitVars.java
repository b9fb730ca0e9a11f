/*
 * Empty record type; split creates one and passes it to inArray.
 */
package ObnoRix.LDAP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TSBLDAPSClientSplitVars extends FpcBaseRecordType {
  public TSBLDAPSClientSplitVars() {
  }
  
}
