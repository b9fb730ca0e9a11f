package ObnoRix.Base;
public class JNI$CK_C_INITIALIZE_ARGS_NSS {}
