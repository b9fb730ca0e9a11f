package ObnoRix.Base;
public class JNI$PKCS11NotifyProc {}
