package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Downloads a CA certificate from a location named in a certificate's authority information access
 * extension (an URI or a directory name); subclasses know the protocol.
 */
public abstract class TElCustomCertificateRetriever extends TSBBaseObject
{
	protected TObject FOwner;

	public TElCustomCertificateRetriever(TObject Owner)
	{
		super();
		FOwner = Owner;
	}

	public TElCustomCertificateRetriever()
	{
		this(null);
	}

	/** True when this retriever can read a certificate from Location of kind NameType. */
	public abstract boolean supportsLocation(TSBGeneralName NameType, String Location);

	/** The certificate at Location (the CA certificate of Certificate); null when there is none. */
	public abstract TElX509Certificate retrieveCertificate(TElX509Certificate Certificate, TSBGeneralName NameType, String Location);
}
