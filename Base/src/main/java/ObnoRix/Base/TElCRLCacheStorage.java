package ObnoRix.Base;

/**
 * The shared cache of downloaded CRLs; expired CRLs (next update passed) are purged from it.
 */
public class TElCRLCacheStorage extends TElMemoryCRLStorage
{
	protected boolean FEnabled = true;

	public TElCRLCacheStorage()
	{
		super();
	}

	public boolean getEnabled()
	{
		return FEnabled;
	}

	public void setEnabled(boolean Value)
	{
		FEnabled = Value;
	}

	/** Adds CRL unless the cache is disabled or holds it already; returns its index or -1. */
	@Override
	public int add(TElCertificateRevocationList CRL)
	{
		if (!FEnabled)
			return -1;
		int i = indexOf(CRL);
		return i >= 0 ? i : super.add(CRL);
	}

	/** Drops the CRLs whose next update is before Moment. */
	void purgeExpired(java.util.Date Moment)
	{
		FLock.writeLock().lock();
		try
		{
			FCRLs.removeIf(c -> c.getNextUpdate().getTime() != 0 && c.getNextUpdate().before(Moment));
		}
		finally
		{
			FLock.writeLock().unlock();
		}
	}
}
