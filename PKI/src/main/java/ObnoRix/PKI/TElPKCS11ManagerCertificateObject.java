/*
 * A token certificate object; it adds nothing, so loadProperties reads no attributes.
 */
package ObnoRix.PKI;

/**
 * A certificate object (CKO_CERTIFICATE).
 */
public class TElPKCS11ManagerCertificateObject extends TElPKCS11ManagerObject
{
	public TElPKCS11ManagerCertificateObject(TElPKCS11Manager Owner)
	{
		super(Owner);
	}
}
