/*
 * Collects glyph widths keyed by CID and turns them into a PDF array in which each single entry
 * becomes "first [w1 w2 ...]" and each range becomes "first last width". add and addRange append
 * to three parallel arrays that share one capacity and the counter FCount. createWidthArray then
 * reads only the first FCount slots in insertion order, so callers must add entries in the order
 * they should appear. A consecutive run of single CIDs is only merged if the CIDs were added one
 * after another.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

public class TElPDFMetricW extends org.freepascal.rtl.TObject {
	/**
	 * FCIDFirst, FCIDLast and FWidth are parallel: slot k of each describes the same entry, and
	 * slots at or beyond FCount are unused spare capacity.
	 */
	protected int[] FCIDFirst;
	/**
	 * A value of 0 here marks a single-CID entry made by add; any other value is the last CID of a
	 * range from addRange.
	 */
	protected int[] FCIDLast;
	protected int[] FWidth;
	protected int FCount;
	/**
	 * Walks the entries once and builds a new array owned by Doc.FPDFFile; the inner while loop
	 * may advance i past several entries, which the outer for loop then skips.
	 */
	protected final TElPDFArray createWidthArray(TElPDFDocument Doc) {
		TElPDFArray result = null;
		TElPDFArray Arr = null;
		TElPDFReal R = null;
		int i = 0;
		int j = 0;
		result = new TElPDFArray(Doc.FPDFFile);
		((TElPDFCpxObj)(result)).setBefore(SBUtils.emptyArray());
		((TElPDFObject)(result)).setAfter(SBUtils.bytesOfString(Doc.FPDFFile.getNewLine()));
		((TElPDFObject)(result)).setBetween(TByteArrayConst.assign(SBConstants.SpaceByteArray));
		// Rendering is switched off while items are appended and switched back on after the loop.
		result.setRender(false);
		for (i = 0;i <= FCount-1;i++) {
			if (FCIDLast[i] == 0) {
				R = new TElPDFReal(Doc.FPDFFile);
				R.setIntValue(FCIDFirst[i]);
				((TElPDFObject)(R)).setAfter(SBUtils.emptyArray());
				result.add(R);
				Arr = new TElPDFArray(Doc.FPDFFile);
				Arr.setRender(true);
				((TElPDFObject)(Arr)).setBetween(TByteArrayConst.assign(SBConstants.SpaceByteArray));
				((TElPDFCpxObj)(Arr)).setBefore(SBUtils.emptyArray());
				((TElPDFObject)(Arr)).setAfter(SBUtils.emptyArray());
				SBPDFCore.addIntObjectToArray(Arr,FWidth[i]);
				// consecutive single CIDs are collected into one width array
				while(((i+1) < FCount) && ((FCIDLast[i+1]) == 0) && ((FCIDFirst[i]+1) == (FCIDFirst[i+1]))){
					i++;
					SBPDFCore.addIntObjectToArray(Arr,FWidth[i]);
				}
				// Each width's trailing bytes are cleared, so only the array's single-space
				// separator lies between widths.
				for (j = 0;j <= ((int)(Arr.getCount()-1));j++) {
					(Arr.getItems(j)).setAfter(SBUtils.emptyArray());
				}
				result.add(Arr);
			}
			else {
				// A range entry such as (30, 40, 1000) is written as the three plain numbers 30 40
				// 1000.
				R = new TElPDFReal(Doc.FPDFFile);
				R.setIntValue(FCIDFirst[i]);
				((TElPDFObject)(R)).setAfter(SBUtils.emptyArray());
				result.add(R);
				R = new TElPDFReal(Doc.FPDFFile);
				R.setIntValue(FCIDLast[i]);
				((TElPDFObject)(R)).setAfter(SBUtils.emptyArray());
				result.add(R);
				R = new TElPDFReal(Doc.FPDFFile);
				R.setIntValue(FWidth[i]);
				((TElPDFObject)(R)).setAfter(SBUtils.emptyArray());
				result.add(R);
			}
		}
		result.setRender(true);
return result;
}
	public TElPDFMetricW() {
		{
				final int[][] firstRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(firstRef,0);
				final int[][] firstRef1 = firstRef;
				firstRef1[0] = FCIDFirst;
				SBUtils.setLength(firstRef1, 0);
				FCIDFirst = firstRef1[0];
			}
		{
				final int[][] lastRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(lastRef,0);
				final int[][] lastRef1 = lastRef;
				lastRef1[0] = FCIDLast;
				SBUtils.setLength(lastRef1, 0);
				FCIDLast = lastRef1[0];
			}
		{
				final int[][] widthRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(widthRef,0);
				final int[][] widthRef1 = widthRef;
				widthRef1[0] = FWidth;
				SBUtils.setLength(widthRef1, 0);
				FWidth = widthRef1[0];
			}
		FCount = 0;
	}
	/**
	 * Releases all three arrays before the base class teardown.
	 */
	@Override public void Destroy() {
		{
				final int[][] firstRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(firstRef,0);
				final int[][] firstRef1 = firstRef;
				firstRef1[0] = FCIDFirst;
				SBUtils.releaseArray(firstRef1);
				FCIDFirst = firstRef1[0];
			}
		{
				final int[][] lastRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(lastRef,0);
				final int[][] lastRef1 = lastRef;
				lastRef1[0] = FCIDLast;
				SBUtils.releaseArray(lastRef1);
				FCIDLast = lastRef1[0];
			}
		{
				final int[][] widthRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(widthRef,0);
				final int[][] widthRef1 = widthRef;
				widthRef1[0] = FWidth;
				SBUtils.releaseArray(widthRef1);
				FWidth = widthRef1[0];
			}
		super.Destroy();
	}
	/**
	 * Capacity is checked through FWidth alone; this works because all three arrays are always
	 * resized together. Growth is count + count/4 + 1, so the capacity goes 0→1, 4→6, 8→11.
	 */
	public final void add(int CID, int Width) {
		if (((FWidth != null) ? FWidth.length : 0) <= FCount) {
		{
				final int[][] firstRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(firstRef,0);
				final int[][] firstRef1 = firstRef;
				firstRef1[0] = FCIDFirst;
				SBUtils.setLength(firstRef1, FCount + (FCount >>> 2) + 1);
				FCIDFirst = firstRef1[0];
			}
		{
				final int[][] lastRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(lastRef,0);
				final int[][] lastRef1 = lastRef;
				lastRef1[0] = FCIDLast;
				SBUtils.setLength(lastRef1, FCount + (FCount >>> 2) + 1);
				FCIDLast = lastRef1[0];
			}
		{
				final int[][] widthRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(widthRef,0);
				final int[][] widthRef1 = widthRef;
				widthRef1[0] = FWidth;
				SBUtils.setLength(widthRef1, FCount + (FCount >>> 2) + 1);
				FWidth = widthRef1[0];
			}
		}
		FCIDFirst[FCount] = CID;
		// Stores 0 as the range end, which createWidthArray reads as a single CID.
		FCIDLast[FCount] = 0;
		FWidth[FCount] = Width;
		FCount++;
	}
	/**
	 * Grows the arrays like add does. A Last of 0 makes the entry indistinguishable from a single
	 * CID.
	 */
	public final void addRange(int First, int Last, int Width) {
		if (((FWidth != null) ? FWidth.length : 0) <= FCount) {
		{
				final int[][] firstRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(firstRef,0);
				final int[][] firstRef1 = firstRef;
				firstRef1[0] = FCIDFirst;
				SBUtils.setLength(firstRef1, FCount + (FCount >>> 2) + 1);
				FCIDFirst = firstRef1[0];
			}
		{
				final int[][] lastRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(lastRef,0);
				final int[][] lastRef1 = lastRef;
				lastRef1[0] = FCIDLast;
				SBUtils.setLength(lastRef1, FCount + (FCount >>> 2) + 1);
				FCIDLast = lastRef1[0];
			}
		{
				final int[][] widthRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(widthRef,0);
				final int[][] widthRef1 = widthRef;
				widthRef1[0] = FWidth;
				SBUtils.setLength(widthRef1, FCount + (FCount >>> 2) + 1);
				FWidth = widthRef1[0];
			}
		}
		FCIDFirst[FCount] = First;
		FCIDLast[FCount] = Last;
		FWidth[FCount] = Width;
		FCount++;
	}
}
