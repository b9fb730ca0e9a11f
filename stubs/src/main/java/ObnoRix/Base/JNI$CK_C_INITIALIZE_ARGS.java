/*
 * The CK_C_INITIALIZE_ARGS structure of the native PKCS#11 bridge (JNI): the arguments of
 * C_Initialize that the callers set, which JNI.c_Initialize lays out in native memory.
 */
package ObnoRix.Base;

public class JNI$CK_C_INITIALIZE_ARGS
{
	public long flags;
	public long pReserved;
	public boolean useMutexes;
}
