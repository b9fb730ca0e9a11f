package ObnoRix.Office;

/**
 * The kind of an OpenDocument file, told by the media type in its mimetype entry; unknown for a
 * media type that names no OpenDocument kind.
 */
public enum TSBOpenOfficeDocumentType
{
	odtUnknown,
	odtText,
	odtSpreadsheet,
	odtPresentation,
	odtDrawing,
	odtChart,
	odtFormula,
	odtImage,
	odtTextMaster;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
