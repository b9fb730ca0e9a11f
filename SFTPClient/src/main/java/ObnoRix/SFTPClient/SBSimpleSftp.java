/*
 * Holds package-private message strings for the simple SFTP client's connection, transfer,
 * attribute and cancellation errors. The class has only a public no-argument constructor and no
 * state.
 */
package ObnoRix.SFTPClient;

public final class SBSimpleSftp 
{
  static final String SConnAlreadyEstablished = "SFTP Connection already established";
  static final String SConnClosedByUser = "SFTP Connection closed by user";
  static final String SSftpConnFailed = "Failed to establish SFTP connection";
  static final String STextModeResumeUnsupported = "Resume is not available with ASCII transfers";
  static final String SResumeOffsetTooLarge = "Resume offset is too large";
  static final String SFailedToReadFileAttributes = "Failed to read file attributes";
  static final String SFailedToWriteFileAttributes = "Failed to write file attributes";
  static final String SLocalSourceNotFile = "Source entry exists and is not a file - can not read";
  static final String SLocalTargetNotFile = "Destination entry exists and is not a file - can not override";
  static final String SInterruptedByUser = "Operation interrupted by user";
  static final String SMultiElementOperationCancelledIntl = "Multi-element operation cancelled (internal)";
  /**
   * This is the only entry with a {0} placeholder, so it must be formatted with one argument
   * before use, unlike the plain messages above.
   */
  static final String SSecondaryChannelError = "Command tunnel error {0}";


  public SBSimpleSftp()
  {
  }
}
