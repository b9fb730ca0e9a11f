/*
 * Lets a TElPKCS11Manager take part in a slot's consumers and passes session notifications on to
 * it.
 */
package ObnoRix.PKI;

/**
 * The consumer through which a TElPKCS11Manager holds its session.
 */
public class TElPKCS11ConsumerManager extends TElPKCS11Consumer
{
	protected TElPKCS11Manager FOwner;

	public TElPKCS11ConsumerManager()
	{
		super();
	}

	public void closeAllSessions(TElPKCS11SlotInfo Slot)
	{
		// The manager's session is closed only when it is on this very slot; otherwise the
		// consumer just leaves that slot's list.
		if (FOwner != null && FOwner.FSession != null && FOwner.FSession.getSlot() == Slot)
			FOwner.closeSession();
		else
			Slot.removeConsumer(this);
	}

	protected long handleNotification(long hSession, long Event)
	{
		return FOwner == null ? 0L : FOwner.handleNotification(hSession, Event);
	}
}
