package ObnoRix.Base;

/**
 * Makes certificate retrievers for the locations it supports; registered with the certificate
 * retriever manager, it lets the certificate validator download CA certificates.
 */
public abstract class TElCustomCertificateRetrieverFactory extends TSBBaseObject
{
	public abstract boolean supportsLocation(TSBGeneralName NameType, String Location);

	/** A new retriever; Validator is the validator that asks for it. */
	public abstract TElCustomCertificateRetriever getRetrieverInstance(TElX509CertificateValidator Validator);
}
