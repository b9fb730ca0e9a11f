package ObnoRix.PKI;

import ObnoRix.Base.TSBBaseObject;

/**
 * An object on the token of the session of a TElPKCS11Manager, known by its handle. The manager
 * makes one for each object it finds (of the subclass that matches its CKA_CLASS) and has it load
 * its attributes.
 */
public class TElPKCS11ManagerObject extends TSBBaseObject
{
	protected TElPKCS11Manager FOwner;
	protected long FHandle;

	public TElPKCS11ManagerObject(TElPKCS11Manager Owner)
	{
		super();
		if (Owner == null)
			throw new EPKCS11ManagerError(SBPKCS11Manager.SObjectOwnerMustBeSpecified);
		FOwner = Owner;
	}

	/**
	 * Reads the attributes of the object from the token; an object of no known class keeps none.
	 */
	protected void loadProperties()
	{
	}

	/** The value of the attribute Attribute (CKA_*) of the object, read through the manager's session. */
	protected final byte[] readAttribute(long Attribute)
	{
		return FOwner.getObjectAttribute(FOwner.FSession.getHandle(), FHandle, Attribute);
	}

	public long getHandle()
	{
		return FHandle;
	}
}
