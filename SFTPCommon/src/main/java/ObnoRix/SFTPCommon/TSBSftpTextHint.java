package ObnoRix.SFTPCommon;

/**
 * The text-hint attribute of SFTP version 6; the ordinal is the byte sent on the wire
 * (SSH_FILEXFER_ATTR_KNOWN_TEXT 0 to SSH_FILEXFER_ATTR_GUESSED_BINARY 3).
 */
public enum TSBSftpTextHint
{
	thKnownText,
	thGuessedText,
	thKnownBinary,
	thGuessedBinary;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
