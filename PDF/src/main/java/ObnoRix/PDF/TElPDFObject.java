package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;

/**
 * Base of the PDF objects (ISO 32000-1, 7.3). FData holds the object's bytes as they stand in the
 * file: a number's digits, a name with its '/', a string with its brackets, a whole array or
 * dictionary. sp_after is written behind FData; containers write sp_before behind their opening
 * delimiter and sp_between between their items. FOffset is where the object started when it was
 * last written: relative to its parent's FData when the parent was rendered, or in the stream the
 * object itself was written to.
 */
public class TElPDFObject extends TObject
{
	protected TElPDFFile FFile;
	protected TElPDFObject FParent;
	protected byte[] FData;
	protected long FOffset;
	/**
	 * Set by the subclasses when FData does not hold a valid object of their type.
	 */
	protected boolean ftypeerr;
	protected byte[] sp_before;
	protected byte[] sp_after;
	protected byte[] sp_between;

	public TElPDFObject()
	{
		super();
		FData = SBUtils.emptyArray();
		FOffset = 0;
		ftypeerr = false;
		sp_before = SBUtils.emptyArray();
		// a single space keeps a value apart from whatever follows it
		sp_after = SBUtils.bytesOfString(" ");
		sp_between = SBUtils.emptyArray();
	}

	public TElPDFObject(TElPDFFile Owner)
	{
		this();
		FFile = Owner;
	}

	/**
	 * Brings FData up to date with the object's contents. Plain objects keep FData current in
	 * their setters; containers override it.
	 */
	protected void refresh()
	{
	}

	public void setData(byte[] d)
	{
		FData = d == null ? SBUtils.emptyArray() : d;
		ftypeerr = false;
	}

	/**
	 * Writes FData and sp_after; with Assemble the object is rendered again first, so that
	 * containers pick up changes made deep inside them.
	 */
	public void write(TElStream Stream, boolean Assemble)
	{
		FOffset = Stream.getPosition();
		if (Assemble)
			refresh();
		SBPDFCore.writeArr(Stream, FData);
		SBPDFCore.writeArr(Stream, sp_after);
	}

	/**
	 * Copies the spacing of this object into Dest.
	 */
	protected void copyBaseProps(TElPDFObject Dest)
	{
		Dest.sp_before = SBUtils.cloneArray(sp_before);
		Dest.sp_after = SBUtils.cloneArray(sp_after);
		Dest.sp_between = SBUtils.cloneArray(sp_between);
	}

	public TElPDFObject createCopy()
	{
		TElPDFObject result = new TElPDFObject(FFile);
		copyBaseProps(result);
		result.FData = SBUtils.cloneArray(FData);
		return result;
	}

	/**
	 * The array, dictionary, stream or indirect object that holds this object, or null.
	 */
	public TElPDFObject getParent()
	{
		return FParent;
	}

	public void setAfter(byte[] Value)
	{
		sp_after = Value == null ? SBUtils.emptyArray() : Value;
	}

	public void setBetween(byte[] Value)
	{
		sp_between = Value == null ? SBUtils.emptyArray() : Value;
	}

	@Override
	public void Destroy()
	{
		FParent = null;
		FFile = null;
		super.Destroy();
	}
}
