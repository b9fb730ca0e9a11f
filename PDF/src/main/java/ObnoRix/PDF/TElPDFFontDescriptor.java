/*
 * Holds the values of a font descriptor and, in createDict, turns them into a dictionary with
 * Type, FontName, Flags, FontBBox, ItalicAngle, Ascent, Descent, CapHeight and StemV, in that
 * order.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;

/**
 * Font descriptor (ISO 32000-1, 9.8): the font's name, flags, bounding box and metrics, written
 * with every entry the standard requires.
 */
public class TElPDFFontDescriptor extends TElPDFCustomFontObject
{
	protected String FFontName;
	protected int FFlags;
	/**
	 * Four values passed in index order to the FontBBox rectangle; the constructor's array holds
	 * four zeros.
	 */
	protected int[] FFontBBox;
	protected int FItalicAngle;
	protected int FAscent;
	protected int FDescent;
	protected int FCapHeight;
	protected int FStemV;

	public TElPDFFontDescriptor()
	{
		super();
		// Starts empty rather than null, so a FontName entry is written even when setFontName is
		// never called.
		FFontName = SBStrUtils.EmptyString;
		// nonsymbolic
		FFlags = 32;
		FFontBBox = new int[4];
	}

	@Override
	protected TElPDFDictionary createDict(TElPDFDocument Doc)
	{
		// Doc must not be null, since the dictionary is made for its FPDFFile.
		TElPDFDictionary result = new TElPDFDictionary(Doc.FPDFFile);
		result.setRender(true);
		SBPDFCore.addNameObjectToDictionary(result, "Type", "FontDescriptor");
		SBPDFCore.addNameObjectToDictionary(result, "FontName", FFontName);
		SBPDFCore.addIntObjectToDictionary(result, "Flags", FFlags);
		// A null box or one of another length falls back to four zeros, so the rectangle always
		// gets four numbers; for example, a three-entry array is written as 0 0 0 0.
		int[] B = FFontBBox != null && FFontBBox.length == 4 ? FFontBBox : new int[4];
		SBPDFCore.addRectangleObjectToDictionary(result, "FontBBox", B[0], B[1], B[2], B[3]);
		SBPDFCore.addIntObjectToDictionary(result, "ItalicAngle", FItalicAngle);
		SBPDFCore.addIntObjectToDictionary(result, "Ascent", FAscent);
		SBPDFCore.addIntObjectToDictionary(result, "Descent", FDescent);
		SBPDFCore.addIntObjectToDictionary(result, "CapHeight", FCapHeight);
		SBPDFCore.addIntObjectToDictionary(result, "StemV", FStemV);
		return result;
	}

	public String getFontName()
	{
		return FFontName;
	}

	public void setFontName(String Value)
	{
		FFontName = Value;
	}

	public int getFlags()
	{
		return FFlags;
	}

	public void setFlags(int Value)
	{
		FFlags = Value;
	}
}
