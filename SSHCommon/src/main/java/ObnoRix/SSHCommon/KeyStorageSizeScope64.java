package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * Record type grouping a TElSSHKey owner, a TSBInteger size and a byte buffer. All three are
 * public and stay null until a caller assigns them.
 */
final class KeyStorageSizeScope64
  extends FpcBaseRecordType
{
  public TElSSHKey owner;
  
  public TSBInteger Size;
  
  public byte[] Buffer;

  public KeyStorageSizeScope64() {}

}
