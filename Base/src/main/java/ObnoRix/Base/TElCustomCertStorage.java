package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.freepascal.rtl.TObject;

/**
 * The base of the certificate storages: a list of certificates with lookups, chain building and
 * export. Chains are led by the certificates that hold a private key. Readers and writers of a
 * shared storage take its lock (beginRead/endRead, beginWrite/endWrite).
 */
public class TElCustomCertStorage extends TSBBaseObject
{
	protected final java.util.ArrayList<TElX509Certificate> FCertificates = new java.util.ArrayList<TElX509Certificate>();
	protected boolean FCloneCertificates = true;
	protected final ReentrantReadWriteLock FLock = new ReentrantReadWriteLock();

	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	/** The manager of the cryptographic providers the certificates' keys work with. */
	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	public TElCustomCertStorage(TObject Owner)
	{
		super();
	}

	public TElCustomCertStorage()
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

	public void beginWrite()
	{
		FLock.writeLock().lock();
	}

	public void endWrite()
	{
		FLock.writeLock().unlock();
	}

	public int getCount()
	{
		return FCertificates.size();
	}

	public TElX509Certificate getCertificate(int Index)
	{
		return FCertificates.get(Index);
	}

	/** Adds a copy of Certificate (with its private key when CopyPrivateKey); returns its index. */
	public int add(TElX509Certificate Certificate, boolean CopyPrivateKey)
	{
		TElX509Certificate cert = Certificate;
		if (FCloneCertificates)
		{
			cert = newCertificate();
			Certificate.clone(cert, CopyPrivateKey);
		}
		if (cert.FCertStorage == null)
			cert.FCertStorage = this;
		FCertificates.add(cert);
		return FCertificates.size() - 1;
	}

	protected TElX509Certificate newCertificate()
	{
		return new TElX509Certificate();
	}

	public void remove(int Index)
	{
		FCertificates.remove(Index);
	}

	public void clear()
	{
		FCertificates.clear();
	}

	/** The index of the certificate with the same encoding, -1 if there is none. */
	public int indexOf(TElX509Certificate Certificate)
	{
		for (int i = 0; i < getCount(); i++)
			if (getCertificate(i).equals(Certificate))
				return i;
		return -1;
	}

	public boolean isPresent(TElX509Certificate Certificate)
	{
		return indexOf(Certificate) >= 0;
	}

	/** Adds every certificate (with its private key) to Storage. */
	public void exportTo(TElCustomCertStorage Storage)
	{
		for (int i = 0, n = getCount(); i < n; i++)
			Storage.add(getCertificate(i), true);
	}

	/** Adds the certificates of Chain. */
	public void importFrom(TElX509CertificateChain Chain)
	{
		importFrom(Chain, true);
	}

	/** Adds the certificates of Chain, the end-entity one (the first) only with ImportEndEntity. */
	public void importFrom(TElX509CertificateChain Chain, boolean ImportEndEntity)
	{
		for (int i = ImportEndEntity ? 0 : 1; i < Chain.getCount(); i++)
			add(Chain.getCertificate(i), true);
	}

	/** The number of chains: certificates with a private key. */
	public int getChainCount()
	{
		int n = 0;
		for (int i = 0; i < getCount(); i++)
			if (getCertificate(i).getPrivateKeyExists())
				n++;
		return n;
	}

	/** The index of the certificate that leads chain Index. */
	public int getChain(int Index)
	{
		for (int i = 0; i < getCount(); i++)
			if (getCertificate(i).getPrivateKeyExists() && Index-- == 0)
				return i;
		return -1;
	}

	/** The index of the certificate that issued Certificate, -1 if it isn't here (or is Certificate itself). */
	public int getIssuerCertificate(TElX509Certificate Certificate)
	{
		for (int i = 0; i < getCount(); i++)
			if (!getCertificate(i).equals(Certificate) && SBCustomCertStorage.isIssuerCertificate(Certificate, getCertificate(i), true))
				return i;
		return -1;
	}

	/** Adds to List the certificates here that issued Certificate (see SBCustomCertStorage.isIssuerCertificate). */
	public void getIssuerCertificates(TElX509Certificate Certificate, ArrayList List, boolean CheckKeyIDs)
	{
		for (int i = 0; i < getCount(); i++)
			if (!getCertificate(i).equals(Certificate) && SBCustomCertStorage.isIssuerCertificate(Certificate, getCertificate(i), CheckKeyIDs))
				List.add(getCertificate(i));
	}

	/** The chain of chain Index: its leading certificate, then the issuers found here. */
	public TElX509CertificateChain buildChain(int ChainIndex)
	{
		return buildChain(ChainIndex, true);
	}

	/**
	 * The chain of the certificate Index (a chain index with IsChainIndex): that certificate, then the
	 * issuers found here up to a self-signed one. Null when there is no such certificate.
	 */
	public TElX509CertificateChain buildChain(int Index, boolean IsChainIndex)
	{
		int i = IsChainIndex ? getChain(Index) : Index;
		if (i < 0 || i >= getCount())
			return null;
		TElX509CertificateChain chain = new TElX509CertificateChain(null);
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		while (i >= 0 && seen.add(i))
		{
			TElX509Certificate cert = getCertificate(i);
			chain.add(cert);
			if (cert.getSelfSigned())
				break;
			i = getIssuerCertificate(cert);
		}
		return chain;
	}

	/** The index of the first certificate that matches Lookup, -1 if none. */
	public int findFirst(TElCertificateLookup Lookup)
	{
		Lookup.FLastIndex = -1;
		return findNext(Lookup);
	}

	/** The index of the next certificate that matches Lookup, -1 if none. */
	public int findNext(TElCertificateLookup Lookup)
	{
		for (int i = Lookup.FLastIndex + 1; i < getCount(); i++)
			if (Lookup.isMatching(getCertificate(i)))
			{
				Lookup.FLastIndex = i;
				return i;
			}
		Lookup.FLastIndex = getCount();
		return -1;
	}

	/** The index of the certificate with that SHA-1 fingerprint, -1 if none. */
	public int findByHashSHA1(TMessageDigest160 Hash)
	{
		for (int i = 0; i < getCount(); i++)
		{
			TMessageDigest160 h = getCertificate(i).getHashSHA1();
			if (h.A == Hash.A && h.B == Hash.B && h.C == Hash.C && h.D == Hash.D && h.E == Hash.E)
				return i;
		}
		return -1;
	}

	/**
	 * Adds the certificates of a PKCS#7 (CMS) SignedData message, such as a "certs-only" one; returns 0,
	 * or 1 when the data is not such a message.
	 */
	public int loadFromBufferPKCS7(byte[] Buffer)
	{
		TElASN1ConstrainedTag root = new TElASN1ConstrainedTag();
		try
		{
			if (root.loadFromBufferSingle(Buffer) < 0 || !root.getField(0).checkType((byte) 0x30, true))
				return 1;
			TElASN1ConstrainedTag ci = (TElASN1ConstrainedTag) root.getField(0);
			if (ci.getCount() != 2 || !ci.getField(0).checkType((byte) 6, false) || !ci.getField(1).checkType((byte) 0xA0, true)
				|| !SBStrUtils.oidToStr(((TElASN1SimpleTag) ci.getField(0)).getContent()).equals("1.2.840.113549.1.7.2"))
				return 1;
			TElASN1ConstrainedTag explicit = (TElASN1ConstrainedTag) ci.getField(1);
			if (explicit.getCount() != 1 || !explicit.getField(0).checkType((byte) 0x30, true))
				return 1;
			TElASN1ConstrainedTag sd = (TElASN1ConstrainedTag) explicit.getField(0);
			for (int i = 0; i < sd.getCount(); i++)
				if (sd.getField(i).checkType((byte) 0xA0, true))
				{
					TElASN1ConstrainedTag certs = (TElASN1ConstrainedTag) sd.getField(i);
					for (int j = 0; j < certs.getCount(); j++)
						if (certs.getField(j).checkType((byte) 0x30, true))
						{
							TElX509Certificate cert = newCertificate();
							cert.loadFromBuffer(certs.getField(j).encode());
							FCertificates.add(cert);
							cert.FCertStorage = this;
						}
				}
			return 0;
		}
		catch (EElCertificateError e)
		{
			return 1;
		}
		finally
		{
			root.Free();
		}
	}

	/**
	 * Validates Certificate against the certificates here at ValidityMoment (now for the empty date):
	 * cvOk when it is here or signed by one here, cvSelfSigned when it is self-signed and not here,
	 * cvInvalid otherwise, with the reason bits 2 (not yet valid), 3 (expired), 4 (invalid signature)
	 * or 5 (unknown CA).
	 */
	public TElCertificateValidityInfo validate(TElX509Certificate Certificate, java.util.Date ValidityMoment)
	{
		TElCertificateValidityInfo res = new TElCertificateValidityInfo();
		res.Reason = TElX509CertificateChain.timeReason(Certificate, ValidityMoment);
		if (!isPresent(Certificate))
		{
			int i = getIssuerCertificate(Certificate);
			if (i >= 0)
			{
				if (!Certificate.validateWithCA(getCertificate(i)))
					res.Reason |= 1 << 4;
			}
			else if (Certificate.getSelfSigned())
				res.Validity = Certificate.validate() ? TSBCertificateValidity.cvSelfSigned : TSBCertificateValidity.cvInvalid;
			else
				res.Reason |= 1 << 5;
		}
		if (res.Reason != 0)
			res.Validity = TSBCertificateValidity.cvInvalid;
		return res;
	}
}
