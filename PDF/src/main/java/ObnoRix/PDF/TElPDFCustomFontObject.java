/*
 * Abstract base for font-related objects that a subclass turns into a dictionary through
 * createDict. addToDocument registers that dictionary as an indirect object and keeps the assigned
 * object and generation numbers, which start at 0.
 */
package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

public abstract class TElPDFCustomFontObject extends TObject
{
	protected int FObjNum;
	protected int FGenNum;
	protected final TElPDFIndirect addToDocument(TElPDFDocument Doc)
	{
		TElPDFIndirect result = null;
		TElPDFDictionary Dict = null;
		TElPDFIndirect Ind = null;
		Dict = createDict(Doc);
		int[] objNumRef = new int[]{FObjNum};
		int[] genNumRef = new int[]{FGenNum};
		Ind = Doc.createIndirectObject(Dict, objNumRef, genNumRef);
		FObjNum = objNumRef[0];
		FGenNum = genNumRef[0];
		result = Ind;
		return result;
	}
	
	protected abstract TElPDFDictionary createDict(TElPDFDocument Doc);
	
	public TElPDFCustomFontObject()
	{
		FObjNum = 0;
		FGenNum = 0;
	}
}
