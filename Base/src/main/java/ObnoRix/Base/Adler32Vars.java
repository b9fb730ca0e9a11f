package ObnoRix.Base;

/** Frame of SBZCommonUnit.adler32 that its unrolled nested routines add into. */
final class Adler32Vars {
	int s1;
	int s2;
	int bufIndex;
	byte[] buf;
}
