/*
 * Stand-in for the notification callback type of the native PKCS#11 bridge (JNI), whose native
 * library can't be had; the stand-in opens no session, so it never calls one.
 */
package ObnoRix.Base;

public class JNI$PKCS11NotifyProc
{
}
