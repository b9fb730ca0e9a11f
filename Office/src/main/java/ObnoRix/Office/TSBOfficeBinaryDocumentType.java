package ObnoRix.Office;

/**
 * The application of a binary Office document, told by its main stream: WordDocument, Workbook
 * (or Book) or PowerPoint Document.
 */
public enum TSBOfficeBinaryDocumentType
{
	dtUnknown,
	dtDocument,
	dtSpreadsheet,
	dtPresentation;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
