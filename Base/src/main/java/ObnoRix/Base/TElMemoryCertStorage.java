package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A certificate storage in memory.
 */
public class TElMemoryCertStorage extends TElCustomCertStorage
{
	public TElMemoryCertStorage(TObject Owner)
	{
		super(Owner);
	}

	public TElMemoryCertStorage()
	{
		this(null);
	}

	public boolean getCloneCertificates()
	{
		return FCloneCertificates;
	}

	/** With CloneCertificates off, add keeps the certificate object given instead of a copy. */
	public void setCloneCertificates(boolean Value)
	{
		FCloneCertificates = Value;
	}

	/** The certificates as a list (read it under beginRead/endRead when the storage is shared). */
	public ArrayList getCertificateList()
	{
		return new ArrayList(FCertificates);
	}
}
