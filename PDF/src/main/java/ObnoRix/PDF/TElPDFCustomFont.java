/*
 * Holds the common entries of a PDF font and turns them into a Font dictionary registered as an
 * indirect object of a document. addToDocument calls the overridable createFontDict, so subclasses
 * can extend the dictionary. It records the object and generation numbers the document assigns in
 * FObjNum and FGenNum.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElPDFCustomFont extends TObject
{
	protected String FSubtype;
	protected String FBaseFont;
	protected String FResourceName;
	protected byte[] FToUnicode;
	protected int FObjNum;
	protected int FGenNum;
	/**
	 * Passes the current numbers in and keeps what the document returns. Each call builds and
	 * registers a new dictionary.
	 */
	protected final TElPDFIndirect addToDocument(TElPDFDocument Doc)
	{
		TElPDFIndirect result = null;
		TElPDFDictionary Dict = null;
		TElPDFIndirect Ind = null;
		Dict = createFontDict(Doc);
		int[] objNumRef = new int[]{FObjNum};
		int[] genNumRef = new int[]{FGenNum};
		Ind = Doc.createIndirectObject(Dict, objNumRef, genNumRef);
		FObjNum = objNumRef[0];
		FGenNum = genNumRef[0];
		result = Ind;
		return result;
	}
	
	protected TElPDFDictionary createFontDict(TElPDFDocument Doc)
	{
		TElPDFDictionary result = null;
		TElPDFStream Stream = null;
		int lObjNum = 0;
		int lGenNum = 0;
		lObjNum = 0;
		lGenNum = 0;
		result = new TElPDFDictionary(Doc.FPDFFile);
		((TElPDFArray)result).setRender(true);
		SBPDFCore.addNameObjectToDictionary(result, "Type", "Font");
		// Subtype and BaseFont are added without a length check, unlike ToUnicode, which is
		// skipped when empty.
		SBPDFCore.addNameObjectToDictionary(result, "Subtype", FSubtype);
		SBPDFCore.addNameObjectToDictionary(result, "BaseFont", FBaseFont);
		// A nonempty ToUnicode map is stored as its own compressed stream object and linked by
		// reference. The stream's numbers are kept only in locals, not in the font.
		if (((FToUnicode != null) ? FToUnicode.length : 0) > 0)
		{
			Stream = SBPDFCore.createStream(Doc.FPDFFile);
			Stream.setStream(FToUnicode);
			SBPDFCore.compressStream(Stream, true);
			int[] objNumRef = new int[]{lObjNum};
			int[] genNumRef = new int[]{lGenNum};
			Doc.createIndirectObject(Stream, objNumRef, genNumRef);
			lObjNum = objNumRef[0];
			lGenNum = genNumRef[0];
			SBPDFCore.addReferenceToDictionary(result, "ToUnicode", Doc.createReference(lObjNum, lGenNum));
		}
		return result;
	}
	
	public TElPDFCustomFont()
	{
		FSubtype = SBStrUtils.EmptyString;
		FBaseFont = SBStrUtils.EmptyString;
		FResourceName = SBStrUtils.EmptyString;
		byte[][] dataRef = new byte[][]{FToUnicode};
		SBUtils.setLength(dataRef, 0);
		FToUnicode = dataRef[0];
		// 0 means the font has not yet been added to a document; TElPDFCompositeFont tests this
		// before adding a descendant.
		FObjNum = 0;
		FGenNum = 0;
	}
	
	public void Destroy()
	{
		String[] strRef;
		byte[][] dataRef;
		strRef = new String[]{FSubtype};
		SBUtils.releaseString(strRef);
		FSubtype = strRef[0];
		strRef = new String[]{FBaseFont};
		SBUtils.releaseString(strRef);
		FBaseFont = strRef[0];
		strRef = new String[]{FResourceName};
		SBUtils.releaseString(strRef);
		FResourceName = strRef[0];
		dataRef = new byte[][]{FToUnicode};
		SBUtils.releaseArray(dataRef);
		FToUnicode = dataRef[0];
		super.Destroy();
	}
	
	public String getSubtype()
	{
		String result = "";
		result = FSubtype;
		return result;
	}
	
	public void setSubtype(String Value)
	{
		FSubtype = Value;
	}
	
	public String getBaseFont()
	{
		String result = "";
		result = FBaseFont;
		return result;
	}
	
	public void setBaseFont(String Value)
	{
		FBaseFont = Value;
	}
	
	public String getResourceName()
	{
		String result = "";
		result = FResourceName;
		return result;
	}
	
	public void setResourceName(String Value)
	{
		FResourceName = Value;
	}
	
	/**
	 * Returns the stored array itself, not a copy, so writes by the caller change the font's data.
	 */
	public byte[] getToUnicode()
	{
		byte[] result = new byte[0];
		result = FToUnicode;
		return result;
	}
	
	public void setToUnicode(byte[] Value)
	{
		FToUnicode = Value;
	}
}
