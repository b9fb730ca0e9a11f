package ObnoRix.ZIP;

/**
 * The states of TElZipProcessor while it reads an archive, and the codes of the structure errors
 * it reports through its OnArchiveError event.
 */
public final class SBZipEntities
{
	public static final int ZIP_STATE_UNKNOWN = 0;
	public static final int ZIP_STATE_CENTRAL_DIRECTORY_SEARCH = 1;
	public static final int ZIP_STATE_CENTRAL_DIRECTORY_SEEK = 2;
	public static final int ZIP_STATE_ZIP64_END_OF_CENTRAL_DIR = 3;
	public static final int ZIP_STATE_ARCHIVE_EXTRA_DATA = 4;
	public static final int ZIP_STATE_CENTRAL_DIRECTORY = 5;
	public static final int ZIP_STATE_CENTRAL_DIR_SIGNATURE = 6;
	public static final int ZIP_STATE_LOCAL_FILE_HEADER = 7;
	public static final int ZIP_STATE_FILE_DATA = 8;
	public static final int ZIP_STATE_DATA_DESCRIPTOR = 9;

	public static final int ZIP_ERROR_CDIR_NOT_FOUND = 1;
	public static final int ZIP_ERROR_CDIR_LOCATOR_CORRUPTED = 2;
	public static final int ZIP_ERROR_ZIP64_LOCATOR_CORRUPTED = 3;
	public static final int ZIP_ERROR_ZIP64_END_OF_CDIR_CORRUPTED = 4;
}
