package ObnoRix.PDF;

import org.freepascal.rtl.TObject;

/**
 * The usage rights (UR, UR3) transform parameters of a signature reference entry (ISO 32000-1,
 * 12.8.2.3); TElPDFSigRefEntry makes it on first use and frees it.
 */
public class TElPDFURProperties extends TObject
{
	public TElPDFURProperties()
	{
		super();
	}
}
