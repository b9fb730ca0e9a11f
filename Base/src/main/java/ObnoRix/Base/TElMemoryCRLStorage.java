package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A CRL storage in memory.
 */
public class TElMemoryCRLStorage extends TElCustomCRLStorage
{
	public TElMemoryCRLStorage(TObject Owner)
	{
		super(Owner);
	}

	public TElMemoryCRLStorage()
	{
		this(null);
	}
}
