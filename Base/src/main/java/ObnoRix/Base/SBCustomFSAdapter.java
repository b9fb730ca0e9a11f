package ObnoRix.Base;

/**
 * Error codes of the file system adapters and the errors raised from them. A code is
 * SB_VFS_ERROR_BASE plus the number of the system error it stands for (2 file not found, 3 path
 * not found, 5 access denied...); SB_VFS_ERROR_GENERAL is any other failure.
 */
public final class SBCustomFSAdapter
{
	public static final int SB_VFS_ERROR_BASE = 0x19400;
	public static final int SB_VFS_ERROR_FILE_NOT_FOUND = SB_VFS_ERROR_BASE + 2;
	public static final int SB_VFS_ERROR_PATH_NOT_FOUND = SB_VFS_ERROR_BASE + 3;
	public static final int SB_VFS_ERROR_ACCESS_DENIED = SB_VFS_ERROR_BASE + 5;
	public static final int SB_VFS_ERROR_INVALID_HANDLE = SB_VFS_ERROR_BASE + 6;
	public static final int SB_VFS_ERROR_WRITE_PROTECT = SB_VFS_ERROR_BASE + 19;
	public static final int SB_VFS_ERROR_DISK_FULL = SB_VFS_ERROR_BASE + 32;
	public static final int SB_VFS_ERROR_NOT_SUPPORTED = SB_VFS_ERROR_BASE + 50;
	public static final int SB_VFS_ERROR_FILE_EXISTS = SB_VFS_ERROR_BASE + 80;
	public static final int SB_VFS_ERROR_INVALID_PARAMETER = SB_VFS_ERROR_BASE + 87;
	public static final int SB_VFS_ERROR_DIR_NOT_EMPTY = SB_VFS_ERROR_BASE + 145;
	public static final int SB_VFS_ERROR_GENERAL = 0x19800;

	private SBCustomFSAdapter()
	{
	}

	/**
	 * The text of an adapter error code.
	 */
	public static String errorText(int ErrorCode)
	{
		switch (ErrorCode)
		{
			case SB_VFS_ERROR_FILE_NOT_FOUND:
				return "File not found";
			case SB_VFS_ERROR_PATH_NOT_FOUND:
				return "Path not found";
			case SB_VFS_ERROR_ACCESS_DENIED:
				return "Access denied";
			case SB_VFS_ERROR_INVALID_HANDLE:
				return "Invalid file handle";
			case SB_VFS_ERROR_WRITE_PROTECT:
				return "Write protected";
			case SB_VFS_ERROR_DISK_FULL:
				return "Not enough space";
			case SB_VFS_ERROR_NOT_SUPPORTED:
				return "Operation not supported";
			case SB_VFS_ERROR_FILE_EXISTS:
				return "File already exists";
			case SB_VFS_ERROR_INVALID_PARAMETER:
				return "Invalid parameter";
			case SB_VFS_ERROR_DIR_NOT_EMPTY:
				return "Directory is not empty";
			default:
				return "File system error";
		}
	}

	/**
	 * Raises the error ErrorCode stands for, naming FileName.
	 */
	public static void raiseVFSAdapterError(int ErrorCode, String FileName)
	{
		throw new EObnoRixError(ErrorCode, errorText(ErrorCode) + ": " + FileName);
	}

	/**
	 * Raises the error ErrorCode stands for in Adapter, naming FileName.
	 */
	public static void raiseVFSAdapterErrorEx(TElCustomFileSystemAdapter Adapter, int ErrorCode, String FileName)
	{
		String Text = Adapter != null ? Adapter.getErrorText(ErrorCode) : errorText(ErrorCode);
		throw new EObnoRixError(ErrorCode, Text + ": " + FileName);
	}
}
