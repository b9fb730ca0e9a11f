/*
 * Extends the base descriptor dictionary with two optional entries: Lang, written as a name only
 * when the language string is non-empty, and CIDSet, written only when its bytes are non-empty.
 * CIDSet becomes a compressed stream in its own indirect object, and the dictionary holds a
 * reference to it.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

/**
 * CID font descriptor. It adds Lang and CIDSet to the base descriptor dictionary.
 */
public class TElPDFCIDFontDescriptor extends TElPDFFontDescriptor
{
	protected String FLang = SBStrUtils.EmptyString;
	protected byte FCIDSet[];
	public String getLang() 
		{
			String result = "";
			result = FLang;
			return result;
		}
		public void setLang(String Value) 
		{
			FLang = Value;
		}




	public byte[] getCIDSet() 
		{
			byte result[] = new byte[0];
			result = FCIDSet;
			return result;
		}
		/**
		 * The array is stored as given, without copying, so later changes to it show in the next
		 * createDict.
		 */
		public void setCIDSet(byte[] Value) 
		{
			FCIDSet = Value;
		}




	@Override
	protected TElPDFDictionary createDict(TElPDFDocument Doc)
	{
		TElPDFDictionary result = null;
		TElPDFStream Stream = null;
		int lObjNum = 0;
		int lGenNum = 0;
		 lObjNum  = 0;
		 lGenNum  = 0;
		// The base entries come first, and Lang and CIDSet are added to that dictionary.
		result = super.createDict(Doc);
		/* Create 'Lang' field */
		if ((FLang == null ? 0 : FLang.length()) > 0)
		{
			SBPDFCore.addNameObjectToDictionary(result, "Lang", FLang);
		}
		/* Create 'CIDSet' field */
		if ( (getCIDSet()== null ? 0 : getCIDSet().length) > 0)
		{
			Stream = SBPDFCore.createStream(Doc.FPDFFile);
			Stream.setStream(FCIDSet);
			SBPDFCore.compressStream(Stream, true);
			{ int[] lObjNum_ = new int[1]; lObjNum_[0] = lObjNum; int[] lGenNum_ = new int[1]; lGenNum_[0] = lGenNum; Doc.createIndirectObject(Stream, lObjNum_, lGenNum_);  lObjNum = lObjNum_[0]; lGenNum = lGenNum_[0]; };
			// The reference uses the object and generation numbers read back from
			// createIndirectObject.
			SBPDFCore.addReferenceToDictionary(result, "CIDSet", Doc.createReference(lObjNum,lGenNum));
		}
		return result;
	}


	@Override
	public void Destroy()
	{
		String[] lang_ = new String[] {FLang};
		SBUtils.releaseString(lang_);
		FLang = lang_[0];
		super.Destroy();
	}
}
