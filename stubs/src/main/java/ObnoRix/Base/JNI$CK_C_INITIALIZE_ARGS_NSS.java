/*
 * Stand-in for the NSS form of CK_C_INITIALIZE_ARGS of the native PKCS#11 bridge (JNI), whose
 * native library can't be had; the callers set no more than the common arguments.
 */
package ObnoRix.Base;

public class JNI$CK_C_INITIALIZE_ARGS_NSS extends JNI$CK_C_INITIALIZE_ARGS
{
}
