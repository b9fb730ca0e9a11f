package ObnoRix.Base;

/**
 * Makes the OCSP clients for the responder locations it supports; registered with the OCSP client
 * manager, it lets the certificate validator reach responders.
 */
public abstract class TElCustomOCSPClientFactory extends TSBBaseObject
{
	public abstract boolean supportsLocation(String Location);

	/** A new client for Location; Validator is the validator that asks for it. */
	public abstract TElOCSPClient getClientInstance(String Location, TElX509CertificateValidator Validator);
}
