package ObnoRix.PDF;

import ObnoRix.Base.TElStringList;

/**
 * Helpers of the document level.
 */
public final class SBPDF
{
	/**
	 * Writes the /Action of FieldMDP transform parameters (ISO 32000-1, 12.8.2.4): 1 All,
	 * 2 Include, 3 Exclude; any other value writes nothing.
	 */
	public static final void addFieldMDPActionToDictionary(TElPDFDictionary Dict, short Action)
	{
		switch (Action)
		{
			case 1:
				SBPDFCore.addNameObjectToDictionary(Dict, "Action", "All");
				break;
			case 2:
				SBPDFCore.addNameObjectToDictionary(Dict, "Action", "Include");
				break;
			case 3:
				SBPDFCore.addNameObjectToDictionary(Dict, "Action", "Exclude");
				break;
			default:
				break;
		}
	}

	/**
	 * Writes the field names as the /Fields array of text strings; nothing when there are none.
	 */
	public static final void addFieldMDPFieldsToDictionary(TElPDFDocument Doc, TElPDFDictionary Dict, TElStringList Fields)
	{
		if ((Fields == null) || (Fields.getCount() == 0))
			return;
		TElPDFArray Arr = new TElPDFArray(Doc.getPDFFile());
		for (int I = 0; I < Fields.getCount(); I++)
		{
			TElPDFString S = new TElPDFString(Doc.getPDFFile());
			S.setStr(ObnoRix.Base.SBUtils.stringOfBytes(SBPDFCore.encodeTextString(Fields.getString(I))));
			Arr.add(S);
		}
		Arr.setRender(true);
		Dict.setItemByName("Fields", Arr);
	}
}
