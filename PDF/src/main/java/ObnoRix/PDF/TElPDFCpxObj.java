package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;

/**
 * Base of the objects that hold other objects: arrays, dictionaries, streams and indirect
 * objects.
 */
public class TElPDFCpxObj extends TElPDFObject
{
	public TElPDFCpxObj()
	{
		super();
	}

	public TElPDFCpxObj(TElPDFFile Owner)
	{
		super(Owner);
	}

	/**
	 * Spacing written right behind the opening delimiter.
	 */
	public void setBefore(byte[] Value)
	{
		sp_before = Value == null ? SBUtils.emptyArray() : Value;
	}
}
