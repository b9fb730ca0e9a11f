package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A certificate chain: the end-entity certificate first, then each issuer. With CloneCertificates the
 * chain holds copies of the certificates added (with their private keys).
 */
public class TElX509CertificateChain extends TSBBaseObject
{
	protected final java.util.ArrayList<TElX509Certificate> FCertificates = new java.util.ArrayList<TElX509Certificate>();
	protected boolean FCloneCertificates = true;

	public TElX509CertificateChain(TObject Owner)
	{
		super();
	}

	public TElX509CertificateChain()
	{
		this(null);
	}

	public boolean getCloneCertificates()
	{
		return FCloneCertificates;
	}

	public void setCloneCertificates(boolean Value)
	{
		FCloneCertificates = Value;
	}

	public int getCount()
	{
		return FCertificates.size();
	}

	public TElX509Certificate getCertificate(int Index)
	{
		return FCertificates.get(Index);
	}

	/** Appends Certificate (or its copy); returns its index. */
	public int add(TElX509Certificate Certificate)
	{
		TElX509Certificate cert = Certificate;
		if (FCloneCertificates)
		{
			cert = new TElX509Certificate();
			Certificate.clone(cert, true);
		}
		cert.FChain = this;
		FCertificates.add(cert);
		return FCertificates.size() - 1;
	}

	/**
	 * Checks that each certificate is valid at ValidityMoment (now for the empty date) and signed by
	 * the next one; the issuer of the last one is not checked. Reason[0] gets the reason bits (2 not
	 * yet valid, 3 expired, 4 invalid signature). cvSelfSigned for a valid chain that starts with a
	 * self-signed certificate.
	 */
	public TSBCertificateValidity validate(int[] Reason, java.util.Date ValidityMoment)
	{
		Reason[0] = 0;
		for (int i = 0; i < getCount(); i++)
		{
			Reason[0] |= timeReason(getCertificate(i), ValidityMoment);
			if (i + 1 < getCount() && !getCertificate(i).validateWithCA(getCertificate(i + 1)))
				Reason[0] |= 1 << 4;
		}
		if (Reason[0] != 0)
			return TSBCertificateValidity.cvInvalid;
		if (getCount() > 0 && getCertificate(0).getSelfSigned())
			return getCertificate(0).validate() ? TSBCertificateValidity.cvSelfSigned : TSBCertificateValidity.cvInvalid;
		return TSBCertificateValidity.cvOk;
	}

	/** The reason bit 2 (not yet valid) or 3 (expired) of Certificate at Moment (now for the empty date). */
	static int timeReason(TElX509Certificate Certificate, java.util.Date Moment)
	{
		java.util.Date at = SBUtils.isEmptyDateTime(Moment) ? SBUtils.utcNow() : Moment;
		if (Certificate.getValidFrom() != null && at.before(Certificate.getValidFrom()))
			return 1 << 2;
		if (Certificate.getValidTo() != null && at.after(Certificate.getValidTo()))
			return 1 << 3;
		return 0;
	}
}
