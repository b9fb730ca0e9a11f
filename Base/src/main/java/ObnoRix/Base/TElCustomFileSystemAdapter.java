package ObnoRix.Base;

import java.util.ArrayList;
import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * A file system that components read and write files through. Calls return 0 or an error code of
 * SBCustomFSAdapter. Paths use getPathSeparator; with a base path set, they are taken relative to
 * it. An opened file is a TElStream, which is also the handle passed to fileRead, fileWrite,
 * fileSeek and fileClose; files left open are closed by closeAllFiles.
 *
 * This class keeps no files: its path operations answer SB_VFS_ERROR_NOT_SUPPORTED (or false).
 * Descendants such as TElDiskFileSystemAdapter implement them.
 *
 * Open modes are sums of: 1 read, 2 write, 4 create (a missing file is made; alone, it also
 * empties an existing file), 8 append (start at the end), 16 truncate (empty an existing file).
 */
public class TElCustomFileSystemAdapter extends TObject
{
	protected static final int VFS_OPEN_READ = 1;
	protected static final int VFS_OPEN_WRITE = 2;
	protected static final int VFS_OPEN_CREATE = 4;
	protected static final int VFS_OPEN_APPEND = 8;
	protected static final int VFS_OPEN_TRUNCATE = 16;

	protected static final int VFS_INFO_ATTRIBUTES = 1;
	protected static final int VFS_INFO_DATE_MODIFIED = 2;
	protected static final int VFS_INFO_DATE_CREATED = 4;
	protected static final int VFS_INFO_DATE_ACCESSED = 8;

	protected String FBasePath = "";
	protected final ArrayList<TElStream> FOpenFiles = new ArrayList<TElStream>();

	public TElCustomFileSystemAdapter()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		closeAllFiles();
		super.Destroy();
	}

	/**
	 * A new adapter of the same class with the same base path and no open files.
	 */
	@Override
	public TElCustomFileSystemAdapter clone()
	{
		try
		{
			TElCustomFileSystemAdapter Result = getClass().getDeclaredConstructor().newInstance();
			Result.FBasePath = FBasePath;
			return Result;
		}
		catch (ReflectiveOperationException E)
		{
			throw new EObnoRixError("Can't clone " + getClass().getName() + ": " + E.getMessage());
		}
	}

	public void setBasePath(String Value)
	{
		FBasePath = Value == null ? "" : Value;
	}

	public char getPathSeparator()
	{
		return '/';
	}

	public char getPathSeparator2()
	{
		return '/';
	}

	public String getErrorText(int ErrorCode)
	{
		return SBCustomFSAdapter.errorText(ErrorCode);
	}

	// ---------------------------------------------------------------- paths

	public boolean fileExists(String Path)
	{
		return false;
	}

	public boolean directoryExists(String Path)
	{
		return false;
	}

	public int directoryMake(String Path)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	public int directoryRemove(String Path)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	public int fileDelete(String Path)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	public int fileMove(String OldPath, String NewPath)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	public int fileCopy(String SourcePath, String DestPath)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	/**
	 * Lists the entries of directory Path whose names match Mask (all subdirectories too, with
	 * Recursive); each entry's full name is its path relative to Path.
	 */
	public int enumDirectoryEntries(String Path, String Mask, boolean Recursive, TElVFSEntryInformationList List)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	public int getEntryInformation(String Path, TElVFSEntryInformation Info)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	/**
	 * Applies to Path the parts of Info that Flags (VFS_INFO_...) name.
	 */
	public int setEntryInformation(String Path, TElVFSEntryInformation Info, int Flags)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	public int fileGetTimes(String Path, TElVFSFileTimes Times)
	{
		TElVFSEntryInformation Info = new TElVFSEntryInformation();
		int Result = getEntryInformation(Path, Info);
		if (Result == 0)
		{
			Times.CreationTime = Info.getDateCreated();
			Times.ModificationTime = Info.getDateModified();
			Times.LastAccessTime = Info.getDateAccessed();
		}
		return Result;
	}

	public int fileSetTimes(String Path, Date CreationTime, Date ModificationTime, Date LastAccessTime)
	{
		TElVFSEntryInformation Info = new TElVFSEntryInformation();
		Info.setDateCreated(CreationTime);
		Info.setDateModified(ModificationTime);
		Info.setDateAccessed(LastAccessTime);
		return setEntryInformation(Path, Info, (CreationTime != null ? VFS_INFO_DATE_CREATED : 0)
			| (ModificationTime != null ? VFS_INFO_DATE_MODIFIED : 0) | (LastAccessTime != null ? VFS_INFO_DATE_ACCESSED : 0));
	}

	/**
	 * Named values kept with a file (WebDAV properties); Value gets the value stored under Name.
	 */
	public int readFileTag(String Path, String Name, TSBString Value)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	public int writeFileTag(String Path, String Name, String Value)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	public int deleteFileTag(String Path, String Name)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	/**
	 * Whether Name matches Mask: '*' stands for any characters, '?' for one, case ignored; "*.*"
	 * and an empty mask match every name.
	 */
	public boolean nameMatchesMask(String Name, String Mask)
	{
		return (Mask == null) || Mask.isEmpty() || SBStrUtils.filenameMatchesMask(Name, Mask, false);
	}

	// ---------------------------------------------------------------- files

	/**
	 * Opens Path in Mode (VFS_OPEN_...) and puts its stream into Stream.Stream.
	 */
	public int getFileStream(String Path, int Mode, TSBFileShareMode ShareMode, TElVFSOutputFileStream Stream)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_NOT_SUPPORTED;
	}

	/**
	 * Opens Path in Mode (VFS_OPEN_...) and puts its handle into Handle.Handle.
	 */
	public int fileOpen(String Path, int Mode, TSBFileShareMode ShareMode, TElVFSOutputFileHandle Handle)
	{
		TElVFSOutputFileStream Out = new TElVFSOutputFileStream();
		int Result = getFileStream(Path, Mode, ShareMode, Out);
		Handle.Handle = Result == 0 ? Out.Stream : null;
		return Result;
	}

	/**
	 * Keeps Stream among the open files that closeAllFiles closes.
	 */
	protected final void trackFile(TElStream Stream)
	{
		FOpenFiles.removeIf(S -> !isOpen(S));
		FOpenFiles.add(Stream);
	}

	/**
	 * Whether a stream this adapter opened is still open (the caller may have freed it).
	 */
	protected boolean isOpen(TElStream Stream)
	{
		return true;
	}

	public void closeAllFiles()
	{
		for (TElStream S : FOpenFiles)
			S.Free();
		FOpenFiles.clear();
	}

	public int fileClose(TObject Handle)
	{
		if (!(Handle instanceof TElStream))
			return SBCustomFSAdapter.SB_VFS_ERROR_INVALID_HANDLE;
		FOpenFiles.remove(Handle);
		try
		{
			Handle.Free();
			return 0;
		}
		catch (RuntimeException E)
		{
			return SBCustomFSAdapter.SB_VFS_ERROR_GENERAL;
		}
	}

	/**
	 * Reads up to Count bytes into Buffer at Offset and returns how many; ErrCode gets 0 or the
	 * error code.
	 */
	public int fileRead(TObject Handle, byte[] Buffer, int Offset, int Count, TSBInteger ErrCode)
	{
		ErrCode.value = 0;
		if (!(Handle instanceof TElStream))
		{
			ErrCode.value = SBCustomFSAdapter.SB_VFS_ERROR_INVALID_HANDLE;
			return 0;
		}
		try
		{
			return ((TElStream) Handle).read(Buffer, Offset, Count);
		}
		catch (RuntimeException E)
		{
			ErrCode.value = errorOf(E);
			return 0;
		}
	}

	/**
	 * Writes Count bytes of Buffer from Offset on and returns how many were written; ErrCode gets 0
	 * or the error code.
	 */
	public int fileWrite(TObject Handle, byte[] Buffer, int Offset, int Count, TSBInteger ErrCode)
	{
		ErrCode.value = 0;
		if (!(Handle instanceof TElStream))
		{
			ErrCode.value = SBCustomFSAdapter.SB_VFS_ERROR_INVALID_HANDLE;
			return 0;
		}
		try
		{
			((TElStream) Handle).write(Buffer, Offset, Count);
			return Count;
		}
		catch (RuntimeException E)
		{
			ErrCode.value = errorOf(E);
			return 0;
		}
	}

	/**
	 * Moves to Offset from the start or the end and returns the new position, or -1.
	 */
	public long fileSeek(TObject Handle, long Offset, TSBFileSeekOrigin Origin)
	{
		if (!(Handle instanceof TElStream))
			return -1;
		try
		{
			return ((TElStream) Handle).seek(Offset, Origin == TSBFileSeekOrigin.sfsoEnd ? TSBSeekOrigin.soFromEnd : TSBSeekOrigin.soFromBeginning);
		}
		catch (RuntimeException E)
		{
			return -1;
		}
	}

	public long fileGetPosition(TObject Handle)
	{
		if (!(Handle instanceof TElStream))
			return -1;
		try
		{
			return ((TElStream) Handle).getPosition();
		}
		catch (RuntimeException E)
		{
			return -1;
		}
	}

	public long fileGetSize(TObject Handle)
	{
		if (!(Handle instanceof TElStream))
			return -1;
		try
		{
			return ((TElStream) Handle).getSize();
		}
		catch (RuntimeException E)
		{
			return -1;
		}
	}

	/**
	 * The error code for a failure of a file operation.
	 */
	protected int errorOf(RuntimeException E)
	{
		return SBCustomFSAdapter.SB_VFS_ERROR_GENERAL;
	}
}
