/*
 * Collects the SFTP client package's shared constants: public transfer block sizes, a public
 * resize error text, package-private error message strings and a static tick counter.
 */
package ObnoRix.SFTPClient;

public final class SBSftp 
{
  public static final String SResizeNotSupported = "New file size must be greater or equal than its current size";
 
  /**
   * Declared as short, and 32512 fits below the short maximum of 32767.
   */
  public static final short SFTP_OPTIMAL_UPLOAD_BLOCK_SIZE = 32512;
  
  public static final int SFTP_OPTIMAL_DOWNLOAD_BLOCK_SIZE = 2096896;
  
  /**
   * Package-private ceiling, larger than the public optimal download size above.
   */
  static final int SFTP_MAX_DOWNLOAD_BLOCK_SIZE = 8388352;
  
  // Internal error messages
  static final String SErrorUnsupportedVersion = "Unsupported Protocol Version";
  static final String SErrorInvalidPacket = "Invalid Packet";
  static final String SErrorTunnelError = "Tunnel Error";
  static final String SErrorConnectionClosed = "Connection closed by lower level protocol";
  static final String SErrorInvalidRequestID = "Invalid request id";
  static final String SNotInSyncMode = "SFTP Client is not in synchronous mode";
  static final String SNotConnected = "SFTP component not connected";
  static final String SUnsupportedOperation = "Unsupported operation";
  static final String SRemovalAlreadyInProgress = "Removal is already in progress";
  static final String SFailedToRemoveFiles = "Failed to remove files:\r\n";
  static final String SNotATextHandle = "The supplied handle is not a text file handle";
  static long G_TickCounter = 0;
  static int tickCounterMaxCount = 16;

  /**
   * Each call adds one to the static G_TickCounter, which every caller shares, and nothing shown
   * resets it.
   */
  static final void tickCounter()
  {
    ++ G_TickCounter;
  }

  public SBSftp()
  {
  }
}
