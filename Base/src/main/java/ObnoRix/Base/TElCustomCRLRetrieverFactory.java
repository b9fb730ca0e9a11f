package ObnoRix.Base;

/**
 * Makes CRL retrievers for the locations it supports; registered with the CRL manager, it lets the
 * certificate validator download CRLs.
 */
public abstract class TElCustomCRLRetrieverFactory extends TSBBaseObject
{
	public abstract boolean supports(TSBGeneralName NameType, String Location);

	/** A new retriever; Validator is the validator that asks for it. */
	public abstract TElCustomCRLRetriever getRetrieverInstance(TElX509CertificateValidator Validator);
}
