/*
 * Collects metrics for CIDs, each a width plus VX and VY, and turns them into a PDF array object.
 * The constructor starts all five arrays empty with FCount 0. add and addRange append an entry at
 * index FCount and grow all five arrays together when FWidth is full. createWidthArray then reads
 * entries 0 to FCount-1 in insertion order and builds a TElPDFArray on the document's file.
 * Destroy releases each array before the base destructor runs.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;

/**
 * Like TElPDFMetricW, but each entry also carries VX and VY. Five parallel arrays share one index
 * and FCount.
 */
public class TElPDFMetricW2 extends org.freepascal.rtl.TObject {
	/**
	 * Starting CID of a range, or the only CID when the matching FCIDLast is 0.
	 */
	protected int[] FCIDFirst;
	/**
	 * Zero marks a single CID, so a range ending at CID 0 cannot be stored here.
	 */
	protected int[] FCIDLast;
	protected int[] FWidth;
	protected int[] FVX;
	protected int[] FVY;
	/**
	 * Number of filled entries; the arrays can be longer, and slots from FCount up are unused
	 * until the next append.
	 */
	protected int FCount;
	/**
	 * Single CIDs are written as "c [w vx vy]" and ranges as "first last w vx vy". Unlike
	 * TElPDFMetricW, consecutive single CIDs are never merged into one array.
	 */
	protected final TElPDFArray createWidthArray(TElPDFDocument Doc) {
		TElPDFArray result = null;
		int i = 0;
		TElPDFArray Arr = null;
		TElPDFReal R = null;
		// No before, after or between separators are set here or on the items, unlike
		// TElPDFMetricW, so the TElPDFArray defaults apply.
		result = new TElPDFArray(Doc.FPDFFile);
		// Rendering stays off while items are added and is turned on once the array is complete.
		result.setRender(false);
		// With FCount 0 the loop is skipped and an empty array is returned.
		for (i = 0;i <= FCount-1;i++) {
			// The test is the reverse of TElPDFMetricW's: a nonzero FCIDLast means a range.
			if (FCIDLast[i] != 0) {
				// A range writes five flat numbers: first 1, last 5, width 1000, VX 500 and VY 880
				// give "1 5 1000 500 880".
				R = new TElPDFReal(Doc.FPDFFile);
				R.setIntValue(FCIDFirst[i]);
				result.add(R);
				R = new TElPDFReal(Doc.FPDFFile);
				R.setIntValue(FCIDLast[i]);
				result.add(R);
				R = new TElPDFReal(Doc.FPDFFile);
				R.setIntValue(FWidth[i]);
				result.add(R);
				R = new TElPDFReal(Doc.FPDFFile);
				R.setIntValue(FVX[i]);
				result.add(R);
				R = new TElPDFReal(Doc.FPDFFile);
				R.setIntValue(FVY[i]);
				result.add(R);
			}
			else {
				R = new TElPDFReal(Doc.FPDFFile);
				R.setIntValue(FCIDFirst[i]);
				result.add(R);
				// CID 10 with width 1000, VX 500 and VY 880 gives "10 [1000 500 880]".
				Arr = new TElPDFArray(Doc.FPDFFile);
				// The inner array is switched to render before its three numbers are added.
				Arr.setRender(true);
				SBPDFCore.addIntObjectToArray(Arr,FWidth[i]);
				SBPDFCore.addIntObjectToArray(Arr,FVX[i]);
				SBPDFCore.addIntObjectToArray(Arr,FVY[i]);
				result.add(Arr);
			}
		}
		result.setRender(true);
return result;
}
	/**
	 * All five arrays start at length 0, so the first append grows each one to length 1.
	 */
	public TElPDFMetricW2() {
		{
				// setLength takes the array through a one-element holder so it can put a resized
				// array in its place, and the field is read back from that holder.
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
		{
				final int[][] vxRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(vxRef,0);
				final int[][] vxRef1 = vxRef;
				vxRef1[0] = FVX;
				SBUtils.setLength(vxRef1, 0);
				FVX = vxRef1[0];
			}
		{
				final int[][] vyRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(vyRef,0);
				final int[][] vyRef1 = vyRef;
				vyRef1[0] = FVY;
				SBUtils.setLength(vyRef1, 0);
				FVY = vyRef1[0];
			}
		FCount = 0;
	}
	/**
	 * Each of the five arrays goes through the same holder pattern with releaseArray, and the base
	 * Destroy is called last.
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
		{
				final int[][] vxRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(vxRef,0);
				final int[][] vxRef1 = vxRef;
				vxRef1[0] = FVX;
				SBUtils.releaseArray(vxRef1);
				FVX = vxRef1[0];
			}
		{
				final int[][] vyRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(vyRef,0);
				final int[][] vyRef1 = vyRef;
				vyRef1[0] = FVY;
				SBUtils.releaseArray(vyRef1);
				FVY = vyRef1[0];
			}
		super.Destroy();
	}
	/**
	 * When full, capacity grows by a quarter plus one, e.g. 4 to 6, 8 to 11, and all five arrays
	 * are resized to the same length.
	 */
	public final void add(int CID, int Width, int VX, int VY) {
		// Only FWidth is measured, so every array must be resized here, or the index writes below
		// go out of bounds.
		if (((FWidth != null) ? FWidth.length : 0) <= FCount) {
		{
				final int[][] firstRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(firstRef,0);
				final int[][] firstRef1 = firstRef;
				firstRef1[0] = FCIDFirst;
				// FCount >>> 2 is an unsigned shift, the same as dividing by 4 for a non-negative
				// count: 0 grows to 1, 1 to 2, and 4 to 6.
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
		{
				final int[][] vxRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(vxRef,0);
				final int[][] vxRef1 = vxRef;
				vxRef1[0] = FVX;
				SBUtils.setLength(vxRef1, FCount + (FCount >>> 2) + 1);
				FVX = vxRef1[0];
			}
		{
				final int[][] vyRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(vyRef,0);
				final int[][] vyRef1 = vyRef;
				vyRef1[0] = FVY;
				SBUtils.setLength(vyRef1, FCount + (FCount >>> 2) + 1);
				FVY = vyRef1[0];
			}
		}
		// All five slots at index FCount are written before the count moves on; the FCIDLast of 0
		// marks the entry as a single CID.
		FCIDFirst[FCount] = CID;
		FCIDLast[FCount] = 0;
		FWidth[FCount] = Width;
		FVX[FCount] = VX;
		FVY[FCount] = VY;
		FCount++;
	}
	/**
	 * A Last of 0 makes this entry a single CID when it is written.
	 */
	public final void addRange(int First, int Last, int Width, int VX, int VY) {
		// Growth here follows the same rule as in add, so both methods keep all five arrays the
		// same length.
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
		{
				final int[][] vxRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(vxRef,0);
				final int[][] vxRef1 = vxRef;
				vxRef1[0] = FVX;
				SBUtils.setLength(vxRef1, FCount + (FCount >>> 2) + 1);
				FVX = vxRef1[0];
			}
		{
				final int[][] vyRef = new int[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(vyRef,0);
				final int[][] vyRef1 = vyRef;
				vyRef1[0] = FVY;
				SBUtils.setLength(vyRef1, FCount + (FCount >>> 2) + 1);
				FVY = vyRef1[0];
			}
		}
		// Values are stored as given, with no check of First against Last and none against earlier
		// entries.
		FCIDFirst[FCount] = First;
		FCIDLast[FCount] = Last;
		FWidth[FCount] = Width;
		FVX[FCount] = VX;
		FVY[FCount] = VY;
		FCount++;
	}
}
