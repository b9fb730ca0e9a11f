package ObnoRix.PKI;

/**
 * A secret key object (CKO_SECRET_KEY).
 */
public class TElPKCS11ManagerSecretKeyObject extends TElPKCS11ManagerObject
{
	public TElPKCS11ManagerSecretKeyObject(TElPKCS11Manager Owner)
	{
		super(Owner);
	}
}
