package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.freepascal.rtl.TObject;

/**
 * The base of the CRL storages: a list of CRLs, searched for those that can tell whether a
 * certificate is revoked.
 */
public class TElCustomCRLStorage extends TSBBaseObject
{
	protected final java.util.ArrayList<TElCertificateRevocationList> FCRLs =
		new java.util.ArrayList<TElCertificateRevocationList>();
	protected final ReentrantReadWriteLock FLock = new ReentrantReadWriteLock();

	public TElCustomCRLStorage(TObject Owner)
	{
		super();
	}

	public TElCustomCRLStorage()
	{
		this(null);
	}

	public void beginRead()
	{
		FLock.readLock().lock();
	}

	public void endRead()
	{
		FLock.readLock().unlock();
	}

	public int getCount()
	{
		return FCRLs.size();
	}

	public TElCertificateRevocationList getCRL(int Index)
	{
		return FCRLs.get(Index);
	}

	/** Adds a copy of CRL; returns its index. */
	public int add(TElCertificateRevocationList CRL)
	{
		TElCertificateRevocationList copy = new TElCertificateRevocationList();
		copy.assign(CRL);
		FLock.writeLock().lock();
		try
		{
			FCRLs.add(copy);
			return FCRLs.size() - 1;
		}
		finally
		{
			FLock.writeLock().unlock();
		}
	}

	public void remove(int Index)
	{
		FLock.writeLock().lock();
		try
		{
			FCRLs.remove(Index);
		}
		finally
		{
			FLock.writeLock().unlock();
		}
	}

	public void clear()
	{
		FLock.writeLock().lock();
		try
		{
			FCRLs.clear();
		}
		finally
		{
			FLock.writeLock().unlock();
		}
	}

	/** The index of the same CRL (same issuer, number and update times), -1 if none. */
	public int indexOf(TElCertificateRevocationList CRL)
	{
		for (int i = 0; i < getCount(); i++)
			if (getCRL(i) == CRL || getCRL(i).sameCRL(CRL, true))
				return i;
		return -1;
	}

	public void exportTo(TElCustomCRLStorage Storage)
	{
		for (int i = 0, n = getCount(); i < n; i++)
			Storage.add(getCRL(i));
	}

	/**
	 * Adds to List the CRLs issued by Certificate's issuer or, when DistributionPoint names a CRL issuer
	 * by its directory name, by that one.
	 */
	public void findMatchingCRLs(TElX509Certificate Certificate, TElDistributionPoint DistributionPoint, ArrayList List)
	{
		java.util.List<TElRelativeDistinguishedName> issuers = new java.util.ArrayList<TElRelativeDistinguishedName>();
		if (DistributionPoint != null)
			for (int i = 0; i < DistributionPoint.getCRLIssuer().getCount(); i++)
				if (DistributionPoint.getCRLIssuer().getName(i).getNameType() == TSBGeneralName.gnDirectoryName)
					issuers.add(DistributionPoint.getCRLIssuer().getName(i).getDirectoryName());
		if (issuers.isEmpty())
			issuers.add(Certificate.getIssuerRDN());
		beginRead();
		try
		{
			for (int i = 0; i < getCount(); i++)
				for (TElRelativeDistinguishedName n : issuers)
					if (SBRDN.compareRDN(getCRL(i).getIssuer(), n))
					{
						List.add(getCRL(i));
						break;
					}
		}
		finally
		{
			endRead();
		}
	}
}
