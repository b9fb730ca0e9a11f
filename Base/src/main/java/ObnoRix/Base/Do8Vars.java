package ObnoRix.Base;

/** Frame of SBZCommonUnit.do16Do8: the link to the enclosing frame. */
final class Do8Vars {
	Do16Vars parent;
}
