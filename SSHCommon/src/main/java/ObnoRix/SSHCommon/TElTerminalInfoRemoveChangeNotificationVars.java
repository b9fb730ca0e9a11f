/*
 * Empty record type that declares no fields, only an empty constructor.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

final class TElTerminalInfoRemoveChangeNotificationVars
  extends FpcBaseRecordType
{
  public TElTerminalInfoRemoveChangeNotificationVars() {}

}
