/*
 * Holds a PDF comment object whose raw data is the '%' marker, the comment bytes and the file's
 * end-of-line sequence. rCmt reads it back, strips the marker and sets ftypeerr when the marker is
 * absent; wCmt rebuilds the whole data array from new comment bytes.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElPDFComment extends TElPDFObject
{
	/**
	 * Returns every byte after the leading '%' up to the end of the data, so '%ab' followed by an
	 * end-of-line gives 'ab' with that end-of-line. For empty data, or a first byte other than
	 * '%', ftypeerr stays true and the result is empty.
	 */
	protected final byte[] rCmt()
	{
		byte[] result = new byte[0];
		byte[][] resultRef = new byte[][]{result};
		SBUtils.setLength(resultRef, 0);
		result = resultRef[0];
		super.ftypeerr = true;
		if (((super.FData != null) ? super.FData.length : 0) >= 1 && (super.FData[0] & 0xff) == 0x25)
		{
			byte[] data1 = super.FData;
			byte[] data2 = super.FData;
			result = SBStrUtils.copy(data1, 1, (((data2 != null) ? data2.length : 0) - 1));
			super.ftypeerr = false;
		}
		return result;
	}
	
	// Stored as '%' followed by the comment bytes and the file's end-of-line sequence
	protected final void wCmt(byte[] v)
	{
		byte[] eol;
		byte[][] dataRef = new byte[][]{super.FData};
		eol = super.FFile.pdf_eol();
		// The size is 1 + comment length + end-of-line length, so 3 comment bytes with a two-byte
		// end-of-line give 6. A null comment counts as empty.
		SBUtils.setLength(dataRef, 1 + ((v != null) ? v.length : 0) + ((eol != null) ? eol.length : 0));
		super.FData = dataRef[0];
		super.FData[0] = 0x25;
		dataRef = new byte[][]{super.FData};
		SBPDFCore.arrCpy(v, 0, dataRef, 1, ((v != null) ? v.length : 0));
		super.FData = dataRef[0];
		eol = super.FFile.pdf_eol();
		dataRef = new byte[][]{super.FData};
		SBPDFCore.arrCpy(eol, 0, dataRef, 1 + ((v != null) ? v.length : 0), ((eol != null) ? eol.length : 0));
		super.FData = dataRef[0];
	}
	
	public void setData(byte[] d)
	{
		super.setData(d);
		// Called only to re-check the '%' marker and update ftypeerr; the returned bytes are
		// discarded.
		rCmt();
	}
	
	public TElPDFComment(TElPDFFile Owner)
	{
		super(Owner);
		byte[][] afterRef = new byte[][]{super.sp_after};
		SBUtils.setLength(afterRef, 0);
		super.sp_after = afterRef[0];
	}
	
	public TElPDFObject createCopy()
	{
		TElPDFObject result = null;
		result = new TElPDFComment(super.FFile);
		copyBaseProps(result);
		((TElPDFComment)result).setComment(getComment());
		return result;
	}
	
	public final byte[] getComment()
	{
		byte[] result = new byte[0];
		result = rCmt();
		return result;
	}
	
	public final void setComment(byte[] v)
	{
		wCmt(v);
	}
	
	public TElPDFComment()
	{
		
	}
}
