/*
 * Holds the settings of a CID font and, in createFontDict, adds them to the dictionary the
 * superclass builds. The linked system info and descriptor go in as references built from their
 * FObjNum and FGenNum, so those objects must already have numbers; metric entries and the glyph
 * map are added only when set. The constructor creates the two width tables that createFontDict
 * reads, and Destroy frees them, so createFontDict must run before Destroy.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElPDFCIDFont extends TElPDFCustomFont
{
	protected TElPDFCIDSystemInfo FCIDSystemInfo;
	protected TElPDFCIDFontDescriptor FFontDescriptor;
	/**
	 * Default width; written only when positive, so 0 leaves the key out.
	 */
	protected int FDW;
	protected TElPDFMetricW FW;
	/**
	 * Written only when it holds exactly two values; the getter returns this same array, so
	 * changes made through it reach the output.
	 */
	protected int FDW2[];
	protected TElPDFMetricW2 FW2;
	/**
	 * Name written for the CIDToGIDMap key only when FCIDToGIDMapData is empty.
	 */
	protected String FCIDToGIDMap = SBStrUtils.EmptyString;
	/**
	 * Raw map bytes; when non-empty they win over FCIDToGIDMap and go out as a compressed stream
	 * object.
	 */
	protected byte FCIDToGIDMapData[];
	public TElPDFCIDSystemInfo getCIDSystemInfo() 
		{
			TElPDFCIDSystemInfo result = null;
			result = FCIDSystemInfo;
			return result;
		}
		public void setCIDSystemInfo(TElPDFCIDSystemInfo Value) 
		{
			FCIDSystemInfo = Value;
		}




	public TElPDFCIDFontDescriptor getFontDescriptor() 
		{
			TElPDFCIDFontDescriptor result = null;
			result = FFontDescriptor;
			return result;
		}
		public void setFontDescriptor(TElPDFCIDFontDescriptor Value) 
		{
			FFontDescriptor = Value;
		}




	public int getDW() 
		{
			int result = 0;
			result = FDW;
			return result;
		}
		public void setDW(int Value) 
		{
			FDW = Value;
		}




	/**
	 * No setter: the table belongs to the font, created in the constructor and freed in Destroy.
	 */
	public TElPDFMetricW getW() 
		{
			TElPDFMetricW result = null;
			result = FW;
			return result;
		}




	public int[] getDW2() 
		{
			int result[] = new int[0];
			result = FDW2;
			return result;
		}
		public void setDW2(int[] Value) 
		{
			FDW2 = Value;
		}




	public TElPDFMetricW2 getW2() 
		{
			TElPDFMetricW2 result = null;
			result = FW2;
			return result;
		}
		public void setW2(TElPDFMetricW2 Value) 
		{
			FW2 = Value;
		}




	public String getCIDToGIDMap() 
		{
			String result = "";
			result = FCIDToGIDMap;
			return result;
		}
		public void setCIDToGIDMap(String Value) 
		{
			FCIDToGIDMap = Value;
		}




	public byte[] getCIDToGIDMapData() 
		{
			byte result[] = new byte[0];
			result = FCIDToGIDMapData;
			return result;
		}
		public void setCIDToGIDMapData(byte[] Value) 
		{
			FCIDToGIDMapData = Value;
		}




	@Override
	protected TElPDFDictionary createFontDict(TElPDFDocument Doc)
	{
		TElPDFDictionary result = null;
		TElPDFArray Arr = null;
		TElPDFStream Stream = null;
		int lObjNum = 0;
		int lGenNum = 0;
		result = super.createFontDict(Doc);
		/* Create 'CIDSystemInfo' field */
		 lObjNum  = 0;
		 lGenNum  = 0;
		if (FCIDSystemInfo!= null)
		{
			SBPDFCore.addReferenceToDictionary(result, "CIDSystemInfo", Doc.createReference(((TElPDFCustomFontObject)FCIDSystemInfo).FObjNum, ((TElPDFCustomFontObject)FCIDSystemInfo).FGenNum));
		}
		/* Create 'FontDescriptor' field */
		if (FFontDescriptor!= null)
		{
			SBPDFCore.addReferenceToDictionary(result, "FontDescriptor", Doc.createReference(((TElPDFCustomFontObject)FFontDescriptor).FObjNum, ((TElPDFCustomFontObject)FFontDescriptor).FGenNum));
		}
		/* Create 'DW' field */
		if (FDW > 0)
		{
			SBPDFCore.addIntObjectToDictionary(result, "DW", FDW);
		}
		/* Write 'W' field */
		if (FW.FCount > 0)
		{
			result.add(SBUtils.bytesOfString("W"), FW.createWidthArray(Doc));
		}
		/* Write 'DW2' field */
		if ( (FDW2!= null ? FDW2.length : 0) == 2)
		{
			// Rendering is switched on before the adds, so each add refreshes the array and it
			// ends up holding the two integers in order.
			Arr = new TElPDFArray(Doc.FPDFFile);
			Arr.setRender(true);
			SBPDFCore.addIntObjectToArray(Arr, FDW2[0]);
			SBPDFCore.addIntObjectToArray(Arr, FDW2[1]);
			result.add(SBUtils.bytesOfString("DW2"), Arr);
		}
		/* Write 'W2' field */
		if (FW2.FCount > 0)
		{
			result.add(SBUtils.bytesOfString("W2"), FW2.createWidthArray(Doc));
		}
		/* Write 'CIDToGIDMap' field */
		if ( (getCIDToGIDMapData()!= null ? getCIDToGIDMapData().length : 0) > 0)
		{
			Stream = SBPDFCore.createStream(Doc.FPDFFile);
			Stream.setStream(FCIDToGIDMapData);
			SBPDFCore.compressStream(Stream, true);
			{ int[] lObjNum_ = new int[1]; lObjNum_[0] = lObjNum; int[] lGenNum_ = new int[1]; lGenNum_[0] = lGenNum; Doc.createIndirectObject(Stream, lObjNum_, lGenNum_);  lObjNum = lObjNum_[0]; lGenNum = lGenNum_[0]; };
			SBPDFCore.addReferenceToDictionary(result, "CIDToGIDMap", Doc.createReference(lObjNum,lGenNum));
		}
		else if ( (getCIDToGIDMap()== null ? 0 : getCIDToGIDMap().length()) > 0)
		{
			SBPDFCore.addNameObjectToDictionary(result, "CIDToGIDMap", FCIDToGIDMap);
		}
		return result;
	}


	public TElPDFCIDFont()
	{
		super();
		{
			byte[][] data_ = new byte[][] {FCIDToGIDMapData};
			SBUtils.setLength(data_, 0);
			FCIDToGIDMapData = data_[0];
		}
		FW = new TElPDFMetricW();
		FW2 = new TElPDFMetricW2();
		FCIDSystemInfo = null;
		FFontDescriptor = null;
		FDW = 0;
		{
			int[][] dw2_ = new int[][] {FDW2};
			SBUtils.setLength(dw2_, 0);
			FDW2 = dw2_[0];
		}
	}

	/**
	 * Frees the width tables and releases the map and DW2 buffers; the system info and descriptor
	 * are only set to null, not freed.
	 */
	@Override
	public void Destroy()
	{
		Object[] w_ = new Object[] {FW};
		SBUtils.freeAndNil(w_);
		FW = (TElPDFMetricW)w_[0];
		Object[] w2_ = new Object[] {FW2};
		SBUtils.freeAndNil(w2_);
		FW2 = (TElPDFMetricW2)w2_[0];
		String[] map_ = new String[] {FCIDToGIDMap};
		SBUtils.releaseString(map_);
		FCIDToGIDMap = map_[0];
		byte[][] mapData_ = new byte[][] {FCIDToGIDMapData};
		SBUtils.releaseArray(mapData_);
		FCIDToGIDMapData = mapData_[0];
		int[][] dw2_ = new int[][] {FDW2};
		SBUtils.releaseArray(dw2_);
		FDW2 = dw2_[0];
		FCIDSystemInfo = null;
		FFontDescriptor = null;
		super.Destroy();
	}
}
