package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

/**
 * Reference to an indirect object, "ObjNumber GenNumber R" (ISO 32000-1, 7.3.10). getObj finds
 * the indirect object in the owner file, loading it on first use.
 */
public class TElPDFRef extends TElPDFObject
{
	protected int FObjNumber;
	protected int FGenNumber;
	/**
	 * The indirect object, once found.
	 */
	protected TElPDFIndirect FObj;

	public TElPDFRef()
	{
		super();
	}

	public TElPDFRef(TElPDFFile Owner)
	{
		super(Owner);
	}

	public TElPDFRef(TElPDFFile Owner, int ObjNumber, int GenNumber)
	{
		super(Owner);
		FObjNumber = ObjNumber;
		FGenNumber = GenNumber;
		wRef();
	}

	protected final void wRef()
	{
		FData = SBUtils.bytesOfString(SBStrUtils.intToStr(FObjNumber) + " " + SBStrUtils.intToStr(FGenNumber) + " R");
	}

	public final int getObjNumber()
	{
		return FObjNumber;
	}

	public final int getGenNumber()
	{
		return FGenNumber;
	}

	/**
	 * The indirect object referred to; null when the file has no such object. An object the file
	 * dropped since it was found (setSecurityHandler) is found again.
	 */
	public final TElPDFIndirect getObj()
	{
		TElPDFRef R = FFile == null ? null : FFile.FObjects.find(FObjNumber, FGenNumber);
		if ((FFile != null) && ((FObj == null) || (R == null) || (R.FObj != FObj)))
			FObj = FFile.getIndirectObject(FObjNumber, FGenNumber);
		return FObj;
	}

	@Override
	public TElPDFObject createCopy()
	{
		TElPDFRef result = new TElPDFRef(FFile, FObjNumber, FGenNumber);
		copyBaseProps(result);
		result.FObj = FObj;
		return result;
	}

	@Override
	public void Destroy()
	{
		FObj = null;
		super.Destroy();
	}
}
