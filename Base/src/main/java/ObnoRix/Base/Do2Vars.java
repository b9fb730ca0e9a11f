package ObnoRix.Base;

/** Frame of SBZCommonUnit.do4Do2: the link to the enclosing frame. */
final class Do2Vars {
	Do4Vars parent;
}
