package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Downloads a CRL from a location named in a certificate's CRL distribution points (an URI or a
 * directory name); subclasses know the protocol.
 */
public abstract class TElCustomCRLRetriever extends TSBBaseObject
{
	protected TObject FOwner;

	public TElCustomCRLRetriever(TObject Owner)
	{
		super();
		FOwner = Owner;
	}

	public TElCustomCRLRetriever()
	{
		this(null);
	}

	/** True when this retriever can read a CRL from Location of kind NameType. */
	public abstract boolean supports(TSBGeneralName NameType, String Location);

	/** The CRL at Location for Certificate (issued by CACertificate); null when there is none. */
	public abstract TElCertificateRevocationList getCRL(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location);
}
