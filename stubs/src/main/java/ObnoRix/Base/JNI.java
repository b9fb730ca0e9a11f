package ObnoRix.Base;
public class JNI {}
