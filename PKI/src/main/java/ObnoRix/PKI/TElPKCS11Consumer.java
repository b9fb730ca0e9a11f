package ObnoRix.PKI;

import org.freepascal.rtl.TObject;

/**
 * A user of the sessions of a PKCS#11 slot (a manager or a certificate storage). Each consumer
 * registered with a slot is told to close its sessions there before the slot goes away, and gets
 * the notifications of its sessions.
 */
public abstract class TElPKCS11Consumer extends TObject
{
	/**
	 * Closes the consumer's sessions on Slot and leaves the slot's consumer list.
	 */
	public abstract void closeAllSessions(TElPKCS11SlotInfo Slot);

	/**
	 * A notification of the module for the session hSession (Event is the CKN_* code); returns 1 to
	 * ask the module to cancel the running operation, otherwise 0.
	 */
	protected long handleNotification(long hSession, long Event)
	{
		return 0L;
	}
}
