/*
 * Keeps an ordered list of TElPDFSignatureWidgetText entries that the list owns. The add overloads
 * build or accept an entry, append it and return its index. delete, clear and Destroy call Free on
 * entries before dropping them. getTextData and delete throw EElPDFError for any index outside
 * 0..getCount()-1.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

public class TElPDFSignatureWidgetTextList extends TObject
{
	
	protected ArrayList FTextDataList = new ArrayList();
	
	/* Returns the number of text entries in the list. */
	public final int getCount() {
		int result = 0;
		result = FTextDataList.getCount();
		return result;
	}
	
	/* Index must be in range 0..Count-1. */
	public final TElPDFSignatureWidgetText getTextData(int Index) {
		TElPDFSignatureWidgetText result = null;
		if ((Index < 0) || (getCount() <= Index))
			throw new EElPDFError(720899, "Index out of bounds (%d)", Index);
		result = (TElPDFSignatureWidgetText)(FTextDataList.getItem(Index));
		return result;
	}
	
	@Override
	public void Destroy() {
	    clear();
	    // freeAndNil works on a one-element holder so it can write nil back, and the field is then
	    // reloaded from the holder; clear runs first so entries are freed before the list itself.
	    Object[] arr = new Object[] {FTextDataList};
	    SBUtils.freeAndNil(arr);
	    FTextDataList = (ArrayList)arr[0];
	    super.Destroy();
	}
	
	
	/* Add Text Data*/
	public final int add(String Text, double X, double Y, double FontSize) {
		int result = 0;
    	// One size serves both axes, e.g. add("Signed", 10, 20, 12) stores FontSizeX 12 and
    	// FontSizeY 12.
    	result = add(Text, X, Y, FontSize, FontSize);
    	return result;
	}

	public final int add(String Text, double X, double Y, double FontSizeX, double FontSizeY) {
		int result = 0;
		TElPDFSignatureWidgetText TextData = null;
    
    	TextData = new TElPDFSignatureWidgetText();
    	TextData.setText(Text);
    	TextData.setX(X);
    	TextData.setY(Y);
    	TextData.setFontSizeX(FontSizeX);
    	TextData.setFontSizeY(FontSizeY);
    	result = add(TextData);
        return result;
	}
    
    public final int add(TElPDFSignatureWidgetText ATextData) {
    	int result = 0;
        // A null entry is not stored, and -1 tells the caller nothing was added, so the result
        // must be checked before it is used as an index.
        if (ATextData == null) {
        	result = -1;
        }
        else {
            result = FTextDataList.add(ATextData);
        }
        return result;
    }
	
	public final int add() {
	    int result = 0;
		result = FTextDataList.add(new TElPDFSignatureWidgetText());
		return result;
	}
	
	public final void delete(int Index) {
		if ((Index < 0) || (getCount() <= Index))
			throw new EElPDFError(720899, "Index out of bounds (%d)", Index);
		((TElPDFSignatureWidgetText)(FTextDataList.getItem(Index))).Free();
		// The entry is freed first and its slot is removed afterwards, so the list never keeps a
		// reference to a freed entry.
		FTextDataList.removeAt(Index);
	}
	
	public final void clear() {
	    int i = 0;
		{
			int ForEndVar4 = FTextDataList.getCount() - 1;
			i = 0;
			if (ForEndVar4 >= i) {
				do {
					((TElPDFSignatureWidgetText)(FTextDataList.getItem(i))).Free();
					// Each slot is nulled right after its entry is freed; the backing list is
					// emptied only after the loop.
					FTextDataList.setItem(i, null);
					i++;
				} while (ForEndVar4 >= i);
			}
		}
		((java.util.ArrayList) FTextDataList).clear();
	}
}
