package ObnoRix.PKI;

/**
 * A public key object (CKO_PUBLIC_KEY).
 */
public class TElPKCS11ManagerPublicKeyObject extends TElPKCS11ManagerObject
{
	public TElPKCS11ManagerPublicKeyObject(TElPKCS11Manager Owner)
	{
		super(Owner);
	}
}
