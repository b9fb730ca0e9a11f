package ObnoRix.SSHCommon;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Empty record type; only the base record state exists per instance.
 */
final class KeyStorageScope207 
  extends FpcBaseRecordType
{
  public KeyStorageScope207() {}

}
