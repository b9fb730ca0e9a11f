package ObnoRix.SFTPCommon;

/**
 * The control byte of an SFTP version 6 realpath request: return the path unchecked, stat it if
 * it exists, or stat it and fail when it does not (SSH_FXP_REALPATH_NO_CHECK 1 to
 * SSH_FXP_REALPATH_STAT_ALWAYS 3).
 */
public enum TSBSftpRealpathControl
{
	rcNoCheck,
	rcStatIf,
	rcStatAlways;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
