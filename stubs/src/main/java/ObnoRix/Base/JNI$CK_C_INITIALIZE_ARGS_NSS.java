/*
 * The NSS form of CK_C_INITIALIZE_ARGS of the native PKCS#11 bridge (JNI); the callers set no more
 * than the common arguments.
 */
package ObnoRix.Base;

public class JNI$CK_C_INITIALIZE_ARGS_NSS extends JNI$CK_C_INITIALIZE_ARGS
{
}
