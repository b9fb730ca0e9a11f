/*
 * Holds one certificate with its trusted flag; TElX509CACertificateList.add builds these entries
 * and, for a duplicate under Unique, only ever raises the flag.
 */
package ObnoRix.Base;

/**
 * A CA certificate candidate of TElX509CACertificateList.
 */
public class TElX509CACertificateEntry extends TSBBaseObject
{
	protected TElX509Certificate FCertificate;
	protected boolean FTrusted;

	public TElX509CACertificateEntry(TElX509Certificate Certificate, boolean Trusted)
	{
		super();
		// Certificate may be null, which the list uses to mean no CA.
		FCertificate = Certificate;
		FTrusted = Trusted;
	}

	public TElX509Certificate getCertificate()
	{
		return FCertificate;
	}

	public boolean getTrusted()
	{
		return FTrusted;
	}
}
