/*
 * Describes a simple PDF font, Type1 Helvetica by default, and turns its settings into a font
 * dictionary in createFontDict. The setters only store values. createFontDict adds Name, Encoding,
 * FontDescriptor, FirstChar/LastChar and Widths on top of the base dictionary, each only when its
 * value is set. Encoding and descriptor objects with object number 0 are added to the document
 * before a reference to them is written. Destroy releases the strings and the widths array and
 * nulls the two object references without calling Free on them.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

import org.freepascal.rtl.system;

public class TElPDFSimpleFont extends TElPDFCustomFont
{
	
	protected String FEncoding;
	
	protected TElPDFEncoding FEncodingObject;
	
	protected String FFontName;
	
	protected TElPDFFontDescriptor FFontDescriptor;
	
	protected int FFirstChar;
	
	protected int FLastChar;
	
	protected int[] FWidths;
	
    
    @Override
    protected TElPDFDictionary createFontDict(TElPDFDocument Doc) {
        TElPDFDictionary result = null;
        TElPDFArray widthsArray = null;
        TElPDFReal realValue = null;
        int i = 0;
        
        // Entries below are added on top of the dictionary built by the base class.
        result = super.createFontDict(Doc);
        
        if (((FFontName == null) ? 0 : FFontName.length()) > 0) {
        	SBPDFCore.addNameObjectToDictionary(result, "Name", FFontName);
        }
        
        // An encoding object wins over the encoding name; the name is written only when no object
        // is set and the name is non-empty.
        if (FEncodingObject == null) {
        	if (((FEncoding == null) ? 0 : FEncoding.length()) > 0) {
        		SBPDFCore.addNameObjectToDictionary(result, "Encoding", FEncoding);
        	}
        }
        else {
        	// Object number 0 is taken as not yet in the document, so addToDocument runs before
        	// createReference reads FObjNum and FGenNum.
        	if (FEncodingObject.FObjNum == 0) {
        		FEncodingObject.addToDocument(Doc);
        	}
        	TElPDFRef encodingRef = Doc.createReference(FEncodingObject.FObjNum, FEncodingObject.FGenNum);
        	SBPDFCore.addReferenceToDictionary(result, "Encoding", encodingRef);
        }
        
        if (FFontDescriptor != null) {
        	// This uses the same add-before-reference order as the encoding object.
        	if (FFontDescriptor.FObjNum == 0) {
        		FFontDescriptor.addToDocument(Doc);
        	}
        	TElPDFRef descriptorRef = Doc.createReference(FFontDescriptor.FObjNum, FFontDescriptor.FGenNum);
        	SBPDFCore.addReferenceToDictionary(result, "FontDescriptor", descriptorRef);
        }
        
        // Both keys are written together when either is positive, e.g. FirstChar 0 and LastChar
        // 255 writes both, while 0 and 0 writes neither.
        if ((FFirstChar > 0) || (FLastChar > 0))
        {
        	SBPDFCore.addIntObjectToDictionary(result, "FirstChar", FFirstChar);
        	SBPDFCore.addIntObjectToDictionary(result, "LastChar", FLastChar);
        }
        
        if (((FWidths == null) ? 0 : FWidths.length) > 0) {
        	widthsArray = new TElPDFArray(Doc.FPDFFile);
        	// Rendering is off while items are added; the array is set to put spaces between
        	// items, CRLF after the array and nothing before it.
        	widthsArray.setRender(false);
        	widthsArray.setBetween(TByteArrayConst.assign(SBConstants.SpaceByteArray));
        	widthsArray.setAfter(TByteArrayConst.assign(SBConstants.CRLFByteArray));
        	widthsArray.setBefore(SBUtils.emptyArray());
        	{
        		int ForEndVar5 = ((FWidths == null) ? 0 : FWidths.length) - 1;
                i = 0;
        		if (ForEndVar5 >= i) {
        			do {
        				realValue = new TElPDFReal(Doc.FPDFFile);
        				// Each width goes into a real object through setIntValue, so widths are
        				// written as integers.
        				realValue.setIntValue(FWidths[i]);
        				realValue.setAfter(SBUtils.emptyArray());
        				widthsArray.add(realValue);
        				i++;
        			} while (ForEndVar5 >= i);
        		}
        	}
        	// Rendering is switched back on only after all widths are in the array.
        	widthsArray.setRender(true);
        	result.add(SBUtils.bytesOfString("Widths"), widthsArray);
        }
        return result;
    }

    public TElPDFSimpleFont()
    {
    	super.FSubtype = "Type1";
    	super.FBaseFont = "Helvetica";
        FEncoding = SBStrUtils.EmptyString;
        FFontName = SBStrUtils.EmptyString;
        FEncodingObject = null;
        FFontDescriptor = null;
        FFirstChar = 0;
        FLastChar = 0;
        // FWidths is set to an empty array through a one-element holder, because setLength writes
        // its result back; getWidths then returns an empty array rather than null.
        int[][] array = new int[1][];
        system.fpc_initialize_array_dynarr(array, 0);
        array[0] = FWidths;
        SBUtils.setLength(array, 0);
        FWidths = array[0];
    }

    @Override
    public void Destroy() {
    	// Each string is released through a one-element holder, and the field is reloaded from it
    	// afterwards.
    	String[] str = new String[1];
    	system.fpc_initialize_array_unicodestring(str, 0);
    	str[0] = FEncoding;
    	SBUtils.releaseString(str);
    	FEncoding = str[0];
    	str = new String[1];
    	system.fpc_initialize_array_unicodestring(str, 0);
    	str[0] = FFontName;
    	SBUtils.releaseString(str);
    	FFontName = str[0];
    	int[][] FWidths2Arr = new int[1][];
    	system.fpc_initialize_array_dynarr(FWidths2Arr, 0);
    	FWidths2Arr[0] = FWidths;
    	SBUtils.releaseArray(FWidths2Arr);
    	FWidths = FWidths2Arr[0];
        // Only the references are dropped here; Free is not called on these objects.
        FEncodingObject = null;
        FFontDescriptor = null;
        super.Destroy();
    }
    
    /* Encoding name of a simple font. Not written when an encoding
     * object is set, since the object takes precedence. */
    public String getEncoding() {
		String result = "";
		result = FEncoding;
		return result;
	}
    
    public void setEncoding(String value) {
		FEncoding = value;
	}
	
	public TElPDFEncoding getEncodingObject() {
		TElPDFEncoding result = null;
		result = FEncodingObject;
		return result;
	}
	
	public void setEncodingObject(TElPDFEncoding value) {
		FEncodingObject = value;
	}
	
	/* Font descriptor object. */
	public TElPDFFontDescriptor getFontDescriptor() {
		TElPDFFontDescriptor result = null;
		result = FFontDescriptor;
		return result;
	}
	
	public void setFontDescriptor(TElPDFFontDescriptor value) {
		FFontDescriptor = value;
	}
	
	
	/* Font name, if present. */
	public String getFontName() {
		String result = "";
		result = FFontName;
		return result;
	}
	
	public void setFontName(String value) {
		FFontName = value;
	}
	
	/* First char in the array of widths; FirstChar and LastChar are written only if either is positive. */
	public int getFirstChar() {
		int result = 0;
		result = FFirstChar;
		return result;
	}
	
	public void setFirstChar(int value) {
		FFirstChar = value;
	}
	
	/* Last char in the array of widths; FirstChar and LastChar are written only if either is positive. */
	public int getLastChar() {
		int result = 0;
		result = FLastChar;
		return result;
	}
	
	public void setLastChar(int value) {
		FLastChar = value;
	}
	
	/* Char widths, set empty array to ignore. Index 0 here means that the first char is FirstChar.
	 * Widths values are rendered as integers. */
	public int[] getWidths() {
		int[] result = new int[0];
		result = FWidths;
		return result;
	}
	
	/**
	 * The array is stored as given; createFontDict treats null and empty alike and writes no
	 * Widths entry.
	 */
	public void setWidths(int[] value) {
		FWidths = value;
	}
}
