package ObnoRix.PKI;

/**
 * A private key object (CKO_PRIVATE_KEY).
 */
public class TElPKCS11ManagerPrivateKeyObject extends TElPKCS11ManagerObject
{
	public TElPKCS11ManagerPrivateKeyObject(TElPKCS11Manager Owner)
	{
		super(Owner);
	}
}
