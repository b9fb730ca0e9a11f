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
}
