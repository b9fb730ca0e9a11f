package ObnoRix.ZIP;

/**
 * The operating system a gzip member was made on, in the order of the codes of RFC 1952 (0 FAT to
 * 13 Acorn RISCOS).
 */
public enum TSBGZipFileSystem
{
	fsFAT,
	fsAmiga,
	fsVMS,
	fsUnix,
	fmVMCMS,
	fsAtariTOS,
	fsHPFS,
	fsMacintosh,
	fdZSystem,
	fsCPM,
	fsTOPS20,
	fsNTFS,
	fsQDOS,
	fsAcornRISCOS,
	fsUnknown;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
