package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;

/**
 * Indirect object, "ObjNumber GenNumber obj ... endobj" (ISO 32000-1, 7.3.10). An indirect object
 * marked with xrefAdd or xrefAddOnce is written, with a new cross-reference entry, by the owner
 * file's next incremental update.
 */
public class TElPDFIndirect extends TElPDFCpxObj
{
	protected int FObjNumber;
	protected int FGenNumber;
	protected TElPDFObject FObj;
	protected boolean FXrefAdded;

	public TElPDFIndirect()
	{
		super();
	}

	public TElPDFIndirect(TElPDFFile Owner)
	{
		super(Owner);
	}

	public TElPDFIndirect(TElPDFFile Owner, int ObjNumber, int GenNumber)
	{
		super(Owner);
		FObjNumber = ObjNumber;
		FGenNumber = GenNumber;
	}

	public final int getObjNumber()
	{
		return FObjNumber;
	}

	public final int getGenNumber()
	{
		return FGenNumber;
	}

	public final TElPDFObject getObj()
	{
		return FObj;
	}

	public final void setObj(TElPDFObject Value)
	{
		FObj = Value;
		if (Value != null)
			Value.FParent = this;
	}

	/**
	 * Queues the object for the next incremental update, behind every object queued before.
	 */
	public final void xrefAdd()
	{
		FXrefAdded = true;
		if (FFile != null)
			FFile.queueUpdate(this, true);
	}

	/**
	 * Queues the object for the next incremental update unless it is queued already.
	 */
	public final void xrefAddOnce()
	{
		if (!FXrefAdded)
			xrefAdd();
	}

	public final boolean getXrefAdded()
	{
		return FXrefAdded;
	}

	protected final byte[] header()
	{
		return SBUtils.bytesOfString(SBStrUtils.intToStr(FObjNumber) + " " + SBStrUtils.intToStr(FGenNumber) + " obj" + eol());
	}

	protected final String eol()
	{
		return FFile != null ? FFile.getNewLine() : "\n";
	}

	@Override
	public void write(TElStream Stream, boolean Assemble)
	{
		FOffset = Stream.getPosition();
		SBPDFCore.writeArr(Stream, header());
		if (FObj != null)
			FObj.write(Stream, Assemble);
		SBPDFCore.writeArr(Stream, SBUtils.bytesOfString(eol() + "endobj" + eol()));
	}

	@Override
	protected void refresh()
	{
		TElMemoryStream ms = new TElMemoryStream();
		long Ofs = FOffset;
		try
		{
			write(ms, true);
			FData = SBStrUtils.copy(ms.getBuffer(), 0, (int)ms.getLength());
		}
		finally
		{
			FOffset = Ofs;
			ms.Free();
		}
	}

	@Override
	public TElPDFObject createCopy()
	{
		TElPDFIndirect result = new TElPDFIndirect(FFile, FObjNumber, FGenNumber);
		copyBaseProps(result);
		if (FObj != null)
			result.setObj(FObj.createCopy());
		return result;
	}
}
