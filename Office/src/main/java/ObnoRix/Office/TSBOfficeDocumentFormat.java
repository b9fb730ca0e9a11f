package ObnoRix.Office;

/**
 * The format of an opened Office document: binary compound file, OpenXML package, XPS package or
 * OpenDocument; unknown when nothing is opened or the stream is not recognised.
 */
public enum TSBOfficeDocumentFormat
{
	dfUnknown,
	dfBinary,
	dfOpenXML,
	dfOpenXPS,
	dfOpenDocument;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
