/*
 * Builds a Type0 font dictionary on top of the base font dictionary, adding an Encoding entry and
 * a DescendantFonts array. Embedded encoding bytes take precedence over an encoding name. A
 * descendant font is written to the document before it is referenced, so its object number is
 * known when the reference is made.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElPDFCompositeFont extends TElPDFCustomFont
{
	protected TElPDFCustomFont FDescendantFonts;
	protected String FEncoding;
	protected byte[] FEncodingData;
	protected TElPDFDictionary createFontDict(TElPDFDocument Doc)
	{
		TElPDFDictionary result = null;
		TElPDFArray Arr = null;
		TElPDFStream Stream = null;
		int lObjNum = 0;
		int lGenNum = 0;
		result = super.createFontDict(Doc);
		lObjNum = 0;
		lGenNum = 0;
		// Nonempty FEncodingData wins and is written as a compressed indirect stream referenced
		// from Encoding. Otherwise a nonempty FEncoding becomes a name entry; with both empty, no
		// Encoding key is written.
		if (((FEncodingData != null) ? FEncodingData.length : 0) <= 0)
		{
			if (((FEncoding == null) ? 0 : FEncoding.length()) > 0)
				SBPDFCore.addNameObjectToDictionary(result, "Encoding", FEncoding);
		}
		else
		{
			Stream = SBPDFCore.createStream(Doc.FPDFFile);
			Stream.setStream(FEncodingData);
			SBPDFCore.compressStream(Stream, true);
			int[] objNumRef = new int[]{lObjNum};
			int[] genNumRef = new int[]{lGenNum};
			Doc.createIndirectObject(Stream, objNumRef, genNumRef);
			lObjNum = objNumRef[0];
			lGenNum = genNumRef[0];
			SBPDFCore.addReferenceToDictionary(result, "Encoding", Doc.createReference(lObjNum, lGenNum));
		}
		if (FDescendantFonts != null)
		{
			// Object number 0 marks a font not yet added. Adding it here fills FObjNum and
			// FGenNum, so the reference below points at a registered object.
			if (FDescendantFonts.FObjNum == 0)
				FDescendantFonts.addToDocument(Doc);
			Arr = new TElPDFArray(Doc.FPDFFile);
			Arr.setRender(true);
			Arr.add(Doc.createReference(FDescendantFonts.FObjNum, FDescendantFonts.FGenNum));
			result.add(SBUtils.bytesOfString("DescendantFonts"), Arr);
		}
		return result;
	}
	
	public TElPDFCompositeFont()
	{
		super.FSubtype = "Type0";
		FEncoding = SBStrUtils.EmptyString;
		FDescendantFonts = null;
		byte[][] dataRef = new byte[][]{FEncodingData};
		SBUtils.setLength(dataRef, 0);
		FEncodingData = dataRef[0];
	}
	
	public void Destroy()
	{
		byte[][] dataRef;
		String[] strRef;
		dataRef = new byte[][]{FEncodingData};
		SBUtils.releaseArray(dataRef);
		FEncodingData = dataRef[0];
		strRef = new String[]{FEncoding};
		SBUtils.releaseString(strRef);
		FEncoding = strRef[0];
		// Only the reference is dropped; the descendant font itself is not destroyed here.
		FDescendantFonts = null;
		super.Destroy();
	}
	
	public TElPDFCustomFont getDescendantFonts()
	{
		TElPDFCustomFont result = null;
		result = FDescendantFonts;
		return result;
	}
	
	public void setDescendantFonts(TElPDFCustomFont Value)
	{
		FDescendantFonts = Value;
	}
	
	public String getEncoding()
	{
		String result = "";
		result = FEncoding;
		return result;
	}
	
	public void setEncoding(String Value)
	{
		FEncoding = Value;
	}
	
	public byte[] getEncodingData()
	{
		byte[] result = new byte[0];
		result = FEncodingData;
		return result;
	}
	
	public void setEncodingData(byte[] Value)
	{
		FEncodingData = Value;
	}
}
