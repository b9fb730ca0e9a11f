package ObnoRix.PKI;

import ObnoRix.Base.JNI$PKCS11NotifyProc;

/**
 * The notification callback (CK_NOTIFY) given to C_OpenSession: the module passed as the
 * application argument finds the session, whose consumer handles the notification.
 */
public class PKCS11NotifyCallback extends JNI$PKCS11NotifyProc
{
	/**
	 * Called for the session hSession with the notification Event (CKN_*); returns CKR_OK (0), or
	 * CKR_CANCEL (1) when the consumer asks to cancel the running operation.
	 */
	public long call(long hSession, long Event, Object Application)
	{
		if (!(Application instanceof TElPKCS11Module))
			return 0L;
		TElPKCS11SessionInfo Session = ((TElPKCS11Module)Application).getSessionByHandle(hSession);
		if (Session == null || Session.FConsumer == null)
			return 0L;
		return Session.FConsumer.handleNotification(hSession, Event);
	}
}
