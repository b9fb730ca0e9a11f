package ObnoRix.Base;

/** Frame of SBZCommonUnit.adler32Do16: the link to the adler32 frame. */
final class Do16Vars {
	Adler32Vars parent;
}
