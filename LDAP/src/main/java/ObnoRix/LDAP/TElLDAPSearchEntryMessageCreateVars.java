/*
 * Record type holding a single TElLDAPPartialAttribute reference in its public attribute field.
 */
package ObnoRix.LDAP;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElLDAPSearchEntryMessageCreateVars extends FpcBaseRecordType {
  public TElLDAPPartialAttribute attribute;

  public TElLDAPSearchEntryMessageCreateVars() {
  }
  
}
