/*
 * Stand-in for the CK_C_INITIALIZE_ARGS structure of the native PKCS#11 bridge (JNI), whose native
 * library can't be had: the arguments of C_Initialize that the callers set.
 */
package ObnoRix.Base;

public class JNI$CK_C_INITIALIZE_ARGS
{
	public long flags;
	public long pReserved;
	public boolean useMutexes;
}
