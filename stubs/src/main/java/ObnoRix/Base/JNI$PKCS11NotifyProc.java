/*
 * The notification callback type of the native PKCS#11 bridge (JNI): JNI.c_OpenSession hands call
 * the notifications (CKN_*) that the module sends for the session.
 */
package ObnoRix.Base;

public class JNI$PKCS11NotifyProc
{
	/**
	 * Answers a notification for the session hSession; CKR_OK (0) lets the operation go on.
	 */
	public long call(long hSession, long Event, Object Application)
	{
		return 0L;
	}
}
