package ObnoRix.Base;

/** Frame of SBZCommonUnit.do8Do4: the link to the enclosing frame. */
final class Do4Vars {
	Do8Vars parent;
}
