package ObnoRix.SSHCommon;

import org.freepascal.rtl.TObject;

/**
 * One algorithm (its index in the algorithm table) with its priority, for sorting the algorithm
 * lists by priority (TSSHCipherSortFuncClass).
 */
class TElSSHCipherSortHelper extends TObject
{
	int FIndex;
	int FPriority;

	TElSSHCipherSortHelper(int Index, int Priority)
	{
		super();
		FIndex = Index;
		FPriority = Priority;
	}
}
