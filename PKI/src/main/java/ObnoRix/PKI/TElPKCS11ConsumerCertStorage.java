package ObnoRix.PKI;

/**
 * The consumer through which a TElPKCS11CertStorage holds its sessions.
 */
public class TElPKCS11ConsumerCertStorage extends TElPKCS11Consumer
{
	protected TElPKCS11CertStorage FOwner;

	public TElPKCS11ConsumerCertStorage()
	{
		super();
	}

	public void closeAllSessions(TElPKCS11SlotInfo Slot)
	{
		Slot.removeConsumer(this);
	}
}
