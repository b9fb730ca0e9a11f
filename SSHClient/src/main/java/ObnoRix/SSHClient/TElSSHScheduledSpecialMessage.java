/*
 * Holds a message code and its own copy of Count bytes taken from Buffer at StartIndex. The
 * no-argument constructor leaves both unset.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.SBUtils;

public class TElSSHScheduledSpecialMessage extends org.freepascal.rtl.TObject
{
  protected int FCode;
  protected byte[] FData;
  
  public TElSSHScheduledSpecialMessage() {
    super();
  }
  
  public TElSSHScheduledSpecialMessage(int Code, byte[] Buffer, int StartIndex, int Count) {
    super();
    FCode = Code;
    FData = SBUtils.cloneArray(Buffer, StartIndex, Count);
  }
  
  
}
