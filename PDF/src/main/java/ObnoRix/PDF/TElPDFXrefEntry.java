package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * One cross-reference entry: object and generation number, and where the object is - at byte
 * offset Ofs of the file, or at index FStreamIndex of the object stream FStreamObj.
 */
public class TElPDFXrefEntry extends TObject
{
	protected TElPDFFile FOwner;
	public int ObjN;
	public int GenN;
	public long Ofs;
	protected TPDFXrefEntryType FEntryType;
	protected int FStreamObj;
	protected int FStreamIndex;

	public TElPDFXrefEntry(TElPDFFile Owner)
	{
		super();
		FOwner = Owner;
		FEntryType = TPDFXrefEntryType.etNormal;
	}
}
