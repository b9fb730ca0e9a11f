package ObnoRix.SSHCommon;

/**
 * The priority template TElSSHClass.adjustAlgorithmPriorities applies; sapDefault orders every
 * algorithm group by the default prioritized lists.
 */
public enum TSSHStandardAlgorithmPriorityTemplate {
	sapDefault;

	public int fpcOrdinal() {
		return ordinal();
	}
}
